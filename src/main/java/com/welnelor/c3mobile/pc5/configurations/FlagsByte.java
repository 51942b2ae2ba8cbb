/*
 * Holds one byte and reads or sets its bits by number, 0 to 7, with bit 0 the lowest.
 */
package com.welnelor.c3mobile.pc5.configurations;

public class FlagsByte {

	private byte value;

	public FlagsByte() {
	}

	public void SetValue(byte value) {
		this.value = value;
	}

	public byte GetValue() {
		return value;
	}

	public boolean GetFlag(byte bitNumber) {
		int flag = 1 << bitNumber;
		return (value & flag) != 0;
	}

	public void SetFlag(byte bitNumber, boolean enabled) {
		// For bit 7 the flag is (byte)0x80, which is -128, and ~flag is 0x7F, so clearing still
		// touches only that bit.
		byte flag = (byte) (1 << bitNumber);
		if (enabled) {
			value |= flag;
		} else {
			value &= ~(flag);
		}
	}
}
