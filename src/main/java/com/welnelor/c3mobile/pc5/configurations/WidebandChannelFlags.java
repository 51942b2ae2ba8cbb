/*
 * Wraps one flags byte for a wideband channel, with bits 0 to 3 standing for cylinders 1 to 4, so
 * a value of 5 reads as cylinders 1 and 3; the no-argument form starts with every bit clear.
 */
package com.welnelor.c3mobile.pc5.configurations;

public class WidebandChannelFlags {
	FlagsByte flags = new FlagsByte();

	public WidebandChannelFlags() {
	}

	public WidebandChannelFlags(byte flags) {
		this.flags.SetValue(flags);
	} 
	
	public byte GetValue() {
		return flags.GetValue();
	}

	public boolean GetCylinder1() {
		return flags.GetFlag((byte) 0);
	}

	public void SetCylinder1(boolean enabled) {
		// Each setter changes only its own bit, so bits above 3 taken from the device byte are
		// kept.
		flags.SetFlag((byte) 0, enabled);
	}

	public boolean GetCylinder2() {
		return flags.GetFlag((byte) 1);
	}

	public void SetCylinder2(boolean enabled) {
		flags.SetFlag((byte) 1, enabled);
	}

	public boolean GetCylinder3() {
		return flags.GetFlag((byte) 2);
	}

	public void SetCylinder3(boolean enabled) {
		flags.SetFlag((byte) 2, enabled);
	}

	public boolean GetCylinder4() {
		return flags.GetFlag((byte) 3);
	}

	public void SetCylinder4(boolean enabled) {
		flags.SetFlag((byte) 3, enabled);
	}
}
