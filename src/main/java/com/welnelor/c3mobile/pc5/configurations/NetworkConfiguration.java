/*
 * Converts the network block between bytes and fields: two mode values, a device count and up to
 * ten device ids, laid out little-endian after a 4-byte size field. The size field decides how
 * much is read or written, and 0 means the default of 23 bytes. Deserialize fills each field only
 * when size reaches past its last byte, otherwise setting 0 or None; Serialize writes the fields
 * back and trims the result to size.
 */
package com.welnelor.c3mobile.pc5.configurations;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class NetworkConfiguration {

	/**
	 * Covers the bytes up to and including device10 at offset 22.
	 */
	public static final int defaultSize=23;

	public int size;
	public int sfmModeVal1;
	public int sfmModeVal2;
	public byte numberOfDevices;
	public NetworkDeviceId device1;
	public NetworkDeviceId device2;
	public NetworkDeviceId device3;
	public NetworkDeviceId device4;
	public NetworkDeviceId device5;
	public NetworkDeviceId device6;
	public NetworkDeviceId device7;
	public NetworkDeviceId device8;
	public NetworkDeviceId device9;
	public NetworkDeviceId device10;

	public void Deserialize(byte[] data) {
		// The block length comes from the size field, which the caller sets before this call;
		// bytes 0 to 3 are not read here.
		int size = this.size;
		if(size == 0) {
			size = defaultSize;
		}

		ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

		// Each field is gated by its end offset: with size 15, device1 and device2 are read and
		// device3 to device10 become None.
		this.sfmModeVal1 = size >= 8 ? bytes.getInt(4) : 0;
		// Reads the single byte at offset 8 as a signed value.
		this.sfmModeVal2 = size >= 12 ? bytes.get(8) : 0;
		// wrap does not copy, so bytes.array() is data itself, and these reads index the caller's
		// array directly.
		this.numberOfDevices = size >= 13 ? bytes.array()[12] : 0;
		// FromByte turns unknown device bytes into None, so they are written back as 0.
		this.device1 = size >= 14 ? NetworkDeviceId.FromByte(bytes.array()[13]) : NetworkDeviceId.None;
		this.device2 = size >= 15 ? NetworkDeviceId.FromByte(bytes.array()[14]) : NetworkDeviceId.None;
		this.device3 = size >= 16 ? NetworkDeviceId.FromByte(bytes.array()[15]) : NetworkDeviceId.None;
		this.device4 = size >= 17 ? NetworkDeviceId.FromByte(bytes.array()[16]) : NetworkDeviceId.None;
		this.device5 = size >= 18 ? NetworkDeviceId.FromByte(bytes.array()[17]) : NetworkDeviceId.None;
		this.device6 = size >= 19 ? NetworkDeviceId.FromByte(bytes.array()[18]) : NetworkDeviceId.None;
		this.device7 = size >= 20 ? NetworkDeviceId.FromByte(bytes.array()[19]) : NetworkDeviceId.None;
		this.device8 = size >= 21 ? NetworkDeviceId.FromByte(bytes.array()[20]) : NetworkDeviceId.None;
		this.device9 = size >= 22 ? NetworkDeviceId.FromByte(bytes.array()[21]) : NetworkDeviceId.None;
		this.device10 = size >= 23 ? NetworkDeviceId.FromByte(bytes.array()[22]) : NetworkDeviceId.None;
	}

	/**
	 * The size field is written as stored, so it is 0 when unset, even though the buffer uses 23.
	 * Every field is written into a full-length buffer, and only the block's own bytes are
	 * returned, so a block shorter than 23 bytes is written within its size.
	 */
	public byte[] Serialize() {
		int size = defaultSize;
		if(this.size != 0) {
			size = this.size;
		}

		// With size 15 the buffer is still 23 bytes, and the final copy keeps bytes 0 to 14, which
		// end at device2.
		ByteBuffer bytes = ByteBuffer.allocate(Math.max(size, defaultSize)).order(ByteOrder.LITTLE_ENDIAN);

		bytes.putInt(0, this.size);
		bytes.putInt(4, sfmModeVal1);
		bytes.putInt(8, sfmModeVal2);
		// This int covers bytes 12 to 15, and the device bytes written next overwrite 13 to 15,
		// leaving byte 12 as the count's low byte; the device writes must come after it.
		bytes.putInt(12, numberOfDevices);
		// All ten device fields must be non-null, so Deserialize or the caller has to set them
		// first.
		bytes.put(13, device1.getDevId());		
		bytes.put(14, device2.getDevId());		
		bytes.put(15, device3.getDevId());		
		bytes.put(16, device4.getDevId());		
		bytes.put(17, device5.getDevId());		
		bytes.put(18, device6.getDevId());		
		bytes.put(19, device7.getDevId());		
		bytes.put(20, device8.getDevId());		
		bytes.put(21, device9.getDevId());
		bytes.put(22, device10.getDevId());

		// When size is above 23, the bytes past offset 22 come back as zeros.
		return Arrays.copyOf(bytes.array(), size);
	}
}
