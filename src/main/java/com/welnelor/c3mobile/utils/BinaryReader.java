/*
 * Reads a whole file into memory at construction and serves reads from that array through a
 * cursor, index. Each Read method advances the cursor by the bytes it consumes, and Seek moves it
 * directly. Reads past the end throw IndexOutOfBoundsException.
 */
package com.welnelor.c3mobile.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BinaryReader {

	FileInputStream stream;
	private long index;
	private byte[] bytes;

	public BinaryReader(File file) throws IOException {
		stream = new FileInputStream(file);
		index = 0;
		bytes = new byte[(int)file.length()];
		try {
			stream.read(bytes);
		} finally {
			stream.close();
		}
	}

	public int ReadInt32() {
		byte[] integer = new byte[4];
		System.arraycopy(bytes, (int)index, integer, 0, 4);
		int ret = S_Integer.byteArrayToInt(integer, false);
		index += 4;
		return ret;
	}

    public short ReadUInt16() {
        byte[] rbytes = new byte[2];
        System.arraycopy(bytes, (int)index, rbytes, 0, 2);
        index = index + 2;
        return S_Short.byteArrayToShort(rbytes, false);
    }

	public byte[] ReadBytes(int numBytes) {
		byte[] rbytes = new byte[numBytes];
		System.arraycopy(bytes, (int)index, rbytes, 0, numBytes);
		index += numBytes;
		return rbytes;
	}
	
	public long Seek(long offset, long origin) {
    	// Clearing the top bit keeps the cursor in int range for the array casts; e.g. Seek(16, 4)
    	// sets index to 20.
    	index = (offset + origin) & 0x7fffffff; //int is signed so get rid of msb
    	return index;
	}
	
	public long GetIndex() {
		return index;
	}

	//TODO: This drops the result to an int
	public int ReadByte() {
		index++;
		// Masking with 0xff gives 0 to 255 rather than a signed byte, so a stored 0xFF returns
		// 255, not -1.
		return bytes[(int)(index-1)] & 0xff;
	}

}
