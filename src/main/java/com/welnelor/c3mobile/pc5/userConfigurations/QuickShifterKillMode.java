/*
 * Numbers the quick-shifter kill modes as bytes; QuickShifterConfiguration stores and compares
 * these in killMode, where None is 3.
 */
package com.welnelor.c3mobile.pc5.userConfigurations;

public enum QuickShifterKillMode {
    FuelOnly((byte)0),
    IgnitionOnly((byte)1),
    Both((byte)2),
    None((byte)3);

    private byte value;

    QuickShifterKillMode(byte value) {
        this.value = value;
    }

    public byte GetValue() {
        return value;
    }
}
