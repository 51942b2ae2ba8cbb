package com.welnelor.c3mobile.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class S_Integer {

	/**
	 * Reads the first four bytes. bigEndian false reads them little-endian, as the map files and
	 * the unit store them.
	 */
	public static int byteArrayToInt(byte[] data, boolean bigEndian) {
		return byteArrayToInt(data, 0, bigEndian);
	}

	/**
	 * offset is a byte index and needs four bytes after it, else IndexOutOfBoundsException.
	 * {1,0,0,0} read little-endian gives 1.
	 */
	public static int byteArrayToInt(byte[] data, int offset, boolean bigEndian) {
		ByteOrder order = bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
		return ByteBuffer.wrap(data).order(order).getInt(offset);
	}
}
