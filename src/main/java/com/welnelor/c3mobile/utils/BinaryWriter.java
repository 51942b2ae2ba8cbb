/*
 * Writes primitive values to a file in little-endian order through a stream opened in the
 * constructor. Each write adds the number of bytes it wrote to index. Callers must call
 * CloseStream when finished to release the file.
 */
package com.welnelor.c3mobile.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BinaryWriter {
	private FileOutputStream stream;
	private long index;

	public BinaryWriter(File file) throws IOException {
		stream = new FileOutputStream(file);
		index = 0;
	}

	public void CloseStream() throws IOException {
		stream.close();
	}

	public void WriteInt(int i) throws IOException {
		// Least significant byte first: WriteInt(1) writes 01 00 00 00.
		ByteBuffer bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		bytes.putInt(i);
		stream.write(bytes.array());
		index += 4;
	}

	public void WriteBytes(byte[] data) throws IOException {
		// The array is written as given, since byte order affects only multi-byte puts and none
		// happen here.
		ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		stream.write(bytes.array());
		index += data.length;
	}

	public void WriteByte(byte b) throws IOException {
		stream.write(b);
		index++;
	}

	public void WriteShort(short s) throws IOException {
		ByteBuffer bytes = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.putShort(s);
		stream.write(bytes.array());
		index += 2;
	}
}
