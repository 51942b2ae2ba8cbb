/*
 * Converts system info between two layouts. The device layout has a 4-byte header, then channel,
 * cylinder and gear counts at offsets 4 to 6, four cylinder bytes at 7 to 10, four channel bytes
 * at 11 to 14 and two little-endian int flag words at 15 and 19. The file layout is 11 bytes with
 * no header, puts the channel bytes before the cylinder bytes and carries no flags. In both cases
 * size is the block length and gates each read.
 */
package com.welnelor.c3mobile.pc5.configurations;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SystemInfoConfiguration {
	
	public static final int defaultSize = 23;
	/**
	 * Length of the file layout that SerializeToFile writes.
	 */
	public static final int binarySize = 11;
	
	public int size;
	public byte numChannels;
	public byte numCylinders;
	public byte numGears;
	public byte systemInfo1Cylinder;
	public byte systemInfo2Cylinder;
	public byte systemInfo3Cylinder;
	public byte systemInfo4Cylinder;
	public byte systemInfo1Channel;
	public byte systemInfo2Channel;
	public byte systemInfo3Channel;
	public byte systemInfo4Channel;
	public int flagsA;
	public int flagsB;
	
	public void DeserializeFromDevice(byte[] data) {
		// A size of 0 means the default of 23; each field is read only when size reaches past its
		// bytes, so a size of 19 leaves flagsB at 0.
		int size = this.size;
		if(size == 0) {
			size = defaultSize;
		}

		ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		this.numChannels = size >= 5 ? bytes.array()[4] : 0;
		this.numCylinders = size >= 6 ? bytes.array()[5] : 0;
		this.numGears = size >= 7 ? bytes.array()[6] : 0;
		this.systemInfo1Cylinder = size >= 8 ? bytes.array()[7] : 0;
		this.systemInfo2Cylinder = size >= 9 ? bytes.array()[8] : 0;
		this.systemInfo3Cylinder = size >= 10 ? bytes.array()[9] : 0;
		this.systemInfo4Cylinder = size >= 11 ? bytes.array()[10] : 0;
		this.systemInfo1Channel = size >= 12 ? bytes.array()[11] : 0;
		this.systemInfo2Channel = size >= 13 ? bytes.array()[12] : 0;
		this.systemInfo3Channel = size >= 14 ? bytes.array()[13] : 0;
		this.systemInfo4Channel = size >= 15 ? bytes.array()[14] : 0;
		this.flagsA = size >= 19 ? bytes.getInt(15) : 0;
		this.flagsB = size >= 23 ? bytes.getInt(19) : 0;
	}

	public void DeserializeFromFile(byte[] data) {
		// size is used as stored, with no default, so a caller must set it first; with size 0
		// every field becomes 0.
		this.numChannels = size >= 1 ? data[0] : 0;
		this.numCylinders = size >= 2 ? data[1] : 0;
		this.numGears = size >= 3 ? data[2] : 0;
		this.systemInfo1Channel = size >= 4 ? data[3] : 0;
		this.systemInfo2Channel = size >= 5 ? data[4] : 0;
		this.systemInfo3Channel = size >= 6 ? data[5] : 0;
		this.systemInfo4Channel = size >= 7 ? data[6] : 0;
		this.systemInfo1Cylinder = size >= 8 ? data[7] : 0;
		this.systemInfo2Cylinder = size >= 9 ? data[8] : 0;
		this.systemInfo3Cylinder = size >= 10 ? data[9] : 0;
		this.systemInfo4Cylinder = size >= 11 ? data[10] : 0;
	}

	public byte[] SerializeToFile() {
		// The order matches DeserializeFromFile, so reading this array back with size 11 or more
		// restores the same fields; flagsA and flagsB are not included.
		byte[] data = {
				numChannels,
				numCylinders,
				numGears,
				systemInfo1Channel,
				systemInfo2Channel,
				systemInfo3Channel,
				systemInfo4Channel,
				systemInfo1Cylinder,
				systemInfo2Cylinder,
				systemInfo3Cylinder,
				systemInfo4Cylinder
		};

		return data;
	}
}
