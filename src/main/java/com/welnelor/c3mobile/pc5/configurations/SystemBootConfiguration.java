/*
 * Reads the boot block's hardware version, an int at offset 5 covering bytes 5 to 8, and a
 * bootloader version from bytes 9 to 12.
 */
package com.welnelor.c3mobile.pc5.configurations;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SystemBootConfiguration {
	public int hardwareVersion;
	public String bootloaderVersion;

	public void Deserialize(byte[] data) {
		ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		
		this.hardwareVersion = bytes.getInt(5);
		byte major = bytes.get(12);
		byte minor = bytes.get(11);
		byte build = bytes.get(10);
		byte revision = bytes.get(9);
		this.bootloaderVersion = Byte.toString(major) + "." + Byte.toString(minor) + "." + Byte.toString(build) + "." + Byte.toString(revision);
	}
}
