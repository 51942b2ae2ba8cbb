/*
 * Holds an int of bit flags: GetFlag tests bit n by masking with 1 shifted left n, and SetFlag
 * either ORs that mask in or ANDs its complement to clear it.
 */
package com.welnelor.c3mobile.pc5.userConfigurations;

public class FlagsInt {
    private int value;
    public FlagsInt() {
    }

    public void SetValue(int value) {
        this.value = value;
    }

    public int GetValue() {
        return value;
    }

    public boolean GetFlag(byte bitNumber) {
        return (value & (0x01 << bitNumber)) != 0;
    }

    public void SetFlag(byte bitNumber, boolean enabled) {
        if(enabled) {
            value |= (1 << bitNumber);
        }
        else {
            value &= ~(1 << bitNumber);
        }
    }
}
