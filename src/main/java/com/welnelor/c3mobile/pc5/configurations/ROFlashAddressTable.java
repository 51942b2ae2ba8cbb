/*
 * Reads four little-endian int addresses at offsets 4, 8, 12 and 16 of an address table block.
 * Each one is read only when the block size held in size reaches past it, and a size of 0 means
 * the default of 20 bytes.
 */
package com.welnelor.c3mobile.pc5.configurations;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ROFlashAddressTable {
	
	public static final int defaultSize = 20;

	public int size;
	public int systemInfoConfigAddress;
	public int analogConfigAddress;
	public int digitalConfigAddress;
	public int exConfigAddress;
	
	public void Deserialize(byte[] data) {
		int size = this.size;
		if(size == 0) {
			size = defaultSize;
		}
		ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

		// With size 12 only the system-info and analog addresses are read; the digital and
		// extended addresses become 0.
		this.systemInfoConfigAddress = size >= 8 ? bytes.getInt(4) : 0;
		this.analogConfigAddress = size >= 12 ? bytes.getInt(8) : 0;
		this.digitalConfigAddress = size >= 16 ? bytes.getInt(12) : 0;
		this.exConfigAddress = size >= 20 ? bytes.getInt(16) : 0;
	}
}
