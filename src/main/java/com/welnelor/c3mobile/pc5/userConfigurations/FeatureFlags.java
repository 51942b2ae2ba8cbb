/*
 * Gives named boolean access to ten feature switches packed in one int held by FlagsInt.
 * FeatureAddressTable reads that int from offset 4 of the feature table and writes it back through
 * GetValue. Each getter and setter pair works on one fixed flag index, 0 through 9.
 */
package com.welnelor.c3mobile.pc5.userConfigurations;

public class FeatureFlags {

    FlagsInt flagsInt;

    public FeatureFlags() {
        this.flagsInt = new FlagsInt();
    }

    public FeatureFlags(int value) {
        this.flagsInt = new FlagsInt();
        this.flagsInt.SetValue(value);
    }

    public int GetValue() {
        return this.flagsInt.GetValue();
    }

    /**
     * Flag indexes do not follow the address slot order in FeatureAddressTable. Rev limit is index
     * 1 but has the third address slot, while quick shift is index 2 but has the second. Accel
     * pump (4) and start fuel (5) are likewise swapped relative to their slots.
     */
    public boolean GetMapSwitch() {
        return this.flagsInt.GetFlag((byte)0);
    }

    public void SetMapSwitch(boolean value) {
        this.flagsInt.SetFlag((byte)0, value);
    }

    public boolean GetRevLimit() {
        return this.flagsInt.GetFlag((byte)1);
    }

    public void SetRevLimit(boolean value) {
        this.flagsInt.SetFlag((byte)1, value);
    }

    public boolean GetQuickShift() {
        return this.flagsInt.GetFlag((byte)2);
    }

    public void SetQuickShift(boolean value) {
        this.flagsInt.SetFlag((byte)2, value);
    }

    public boolean GetRevXtend() {
        return this.flagsInt.GetFlag((byte)3);
    }

    public void SetRevXtend(boolean value) {
        this.flagsInt.SetFlag((byte)3, value);
    }

    public boolean GetAccelPump() {
        return this.flagsInt.GetFlag((byte)4);
    }

    public void SetAccelPump(boolean value) {
        this.flagsInt.SetFlag((byte)4, value);
    }

    public boolean GetStartFuel() {
        return this.flagsInt.GetFlag((byte)5);
    }

    public void SetStartFuel(boolean value) {
        this.flagsInt.SetFlag((byte)5, value);
    }

    public boolean GetAutoTune() {
        return this.flagsInt.GetFlag((byte)6);
    }

    public void SetAutoTune(boolean value) {
        this.flagsInt.SetFlag((byte)6, value);
    }

    /**
     * Index 7 has no matching address in FeatureAddressTable, and launch control and speed limiter
     * follow at 8 and 9.
     */
    public boolean GetO2ColdOverrideEnabled() {
        return this.flagsInt.GetFlag((byte)7);
    }

    public void SetO2ColdOverrideEnabled(boolean value) {
        this.flagsInt.SetFlag((byte)7, value);
    }

    public boolean GetLaunchControl() {
        return this.flagsInt.GetFlag((byte)8);
    }

    public void SetLaunchControl(boolean value) {
        this.flagsInt.SetFlag((byte)8, value);
    }

    public boolean GetSpeedLimiter() {
        return this.flagsInt.GetFlag((byte)9);
    }

    public void SetSpeedLimiter(boolean value) {
        this.flagsInt.SetFlag((byte)9, value);
    }
}
