/*
 * Converts a wideband block between bytes and fields. A device read takes a channel count, a
 * stoich value and, for each of two channels, an extended id, a timeout and a flags byte, all
 * little-endian after a 4-byte header and each gated by size. The file form keeps only the count
 * and the two flags bytes, at their device offsets, in a 15-byte array.
 */
package com.welnelor.c3mobile.pc5.configurations;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WidebandConfiguration {
	public static final int defaultSize = 15;
	public static final int binarySize = 15;

	public int size;
	public byte numChannels;
	public BigDecimal stoich;
	public WidebandChannelFlags channel1Flags;
	public byte channel1ExtendedID;
	public BigDecimal channel1Timeout;
	public WidebandChannelFlags channel2Flags;
	public byte channel2ExtendedID;
	public BigDecimal channel2Timeout;

	public void DeserializeFromDevice(byte[] data) {
		// A size of 0 means the default of 15, the whole block.
		int size = this.size;
		if(size == 0) {
			size = defaultSize;
		}

		ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		this.numChannels = size >= 5 ? bytes.array()[4] : 0;
		// Stoich and timeouts are stored in hundredths
		int num = size >= 7 ? bytes.getShort(5) : 0;
		// The short is signed, so a raw 1470 gives 14.7, while raw values above 32767 turn
		// negative; dividing by 100 always terminates, so divide needs no rounding mode.
		this.stoich = size >= 7 ? new BigDecimal(num).divide(new BigDecimal (100)) : new BigDecimal(0);
		this.channel1ExtendedID = size >= 8 ? bytes.array()[7] : 0;
		num = size >= 10 ? bytes.getShort(8) : 0;
		this.channel1Timeout = size >= 10 ? new BigDecimal(num).divide(new BigDecimal(100)) : new BigDecimal(0);
		// A short block still gets an empty flags object, so after this call neither flags field
		// is null when SerializeToFile reads it.
		this.channel1Flags = size >= 11 ? new WidebandChannelFlags(bytes.array()[10]) : new WidebandChannelFlags();
		this.channel2ExtendedID = size >= 12 ? bytes.array()[11] : 0;
		num = size >= 14 ? bytes.getShort(12) : 0;
		this.channel2Timeout = size >= 14 ? new BigDecimal(num).divide(new BigDecimal(100)) : new BigDecimal(0);
		this.channel2Flags = size >= 15 ? new WidebandChannelFlags(bytes.array()[14]) : new WidebandChannelFlags();
	}

	public void DeserializeFromFile(byte[] data) {
		ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

		// size is used as stored: with size 0 the count is 0 and both flags objects are empty.
		this.numChannels = size >= 5 ? bytes.array()[4] : 0;
		this.channel1Flags = size >= 11 ? new WidebandChannelFlags(bytes.array()[10]) : new WidebandChannelFlags();
		this.channel2Flags = size >= 15 ? new WidebandChannelFlags(bytes.array()[14]) : new WidebandChannelFlags();
	}

	public byte[] SerializeToFile() {
		// Bytes other than 4, 10 and 14 stay 0, so a round trip through the file keeps only those
		// three; both flags objects must be set before this call.
		byte[] data = new byte[binarySize];

		data[4] = numChannels;
		data[10] = channel1Flags.GetValue();
		data[14] = channel2Flags.GetValue();

		return data;
	}
}
