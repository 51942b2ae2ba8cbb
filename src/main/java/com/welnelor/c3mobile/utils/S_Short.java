package com.welnelor.c3mobile.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class S_Short {

	/**
	 * Reads the first two bytes; bigEndian false reads them little-endian.
	 */
	public static short byteArrayToShort(byte[] data, boolean bigEndian) {
		ByteOrder order = bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
		// Needs at least two bytes. {0x34,0x12} read little-endian gives 0x1234.
		return ByteBuffer.wrap(data).order(order).getShort(0);
	}
}
