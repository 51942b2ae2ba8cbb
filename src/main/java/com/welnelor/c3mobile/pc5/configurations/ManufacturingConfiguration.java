/*
 * Reads a manufacturing block: a 16-byte part number at offset 4, a little-endian int map type at
 * offset 20 and a 16-byte serial number at offset 40.
 */
package com.welnelor.c3mobile.pc5.configurations;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ManufacturingConfiguration {
	
	public String partNumber;
	public int mapType;
	public String serialNumber;
	
	public void Deserialize(byte[] data) {
		ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		
		// Uses the platform default charset; trim strips leading and trailing spaces and NUL
		// padding. data needs at least 56 bytes, or this throws.
		this.partNumber = new String(data, 4, 16).trim();
		this.mapType = bytes.getInt(4+16);
		this.serialNumber = new String(data, 40, 16).trim();
	}
}
