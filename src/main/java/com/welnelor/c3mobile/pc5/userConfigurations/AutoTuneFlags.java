/*
 * Maps six auto-tune option switches onto numbered flags of one packed integer held in FlagsInt.
 * AutoTuneUserConfiguration uses it to unpack the int at offset 4 of its block and to rebuild that
 * int when serializing.
 */
package com.welnelor.c3mobile.pc5.userConfigurations;

public class AutoTuneFlags {

    FlagsInt flagsInt;

    public AutoTuneFlags() {
        this.flagsInt = new FlagsInt();
    }

    /**
     * Loads a packed value as read from the device, while the no-argument constructor keeps
     * FlagsInt's starting state.
     */
    public AutoTuneFlags(int value) {
        this.flagsInt = new FlagsInt();
        this.flagsInt.SetValue(value);
    }

    public int GetValue() {
        return this.flagsInt.GetValue();
    }

    /**
     * Each accessor pair reads or writes one fixed flag index, 0 through 5. Changing an index
     * changes which part of the packed value the option uses on the device.
     */
    public boolean GetRequireRunTime() { return this.flagsInt.GetFlag((byte)0); }
    public void SetRequireRunTime(boolean value) { this.flagsInt.SetFlag((byte)0, value); }

    public boolean GetRequireTemperature() { return this.flagsInt.GetFlag((byte)1); }
    public void SetRequireTemperature(boolean value) { this.flagsInt.SetFlag((byte)1, value); }

    public boolean GetHardwareSwitch() { return this.flagsInt.GetFlag((byte)2); }
    public void SetHardwareSwitch(boolean value) { this.flagsInt.SetFlag((byte)2, value); }

    public boolean GetTPSFilter() { return this.flagsInt.GetFlag((byte)3); }
    public void SetTPSFilter(boolean value) { this.flagsInt.SetFlag((byte)3, value); }

    public boolean GetSensorCheck() { return this.flagsInt.GetFlag((byte)4); }
    public void SetSensorCheck(boolean value) { this.flagsInt.SetFlag((byte)4, value); }

    public boolean GetInterpolation() { return this.flagsInt.GetFlag((byte)5); }
    public void SetInterpolation(boolean value) { this.flagsInt.SetFlag((byte)5, value); }
}
