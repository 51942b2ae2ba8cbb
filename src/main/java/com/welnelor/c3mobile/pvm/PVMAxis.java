/*
 * Pairs an Axis with a long address and a position number, all public and unchecked.
 */
package com.welnelor.c3mobile.pvm;

import com.welnelor.c3mobile.map.Axis;

public class PVMAxis {
    public Axis Axis;
    public long Address;
    public int PositionNumber;

    public PVMAxis() {}

    public PVMAxis(long address, Axis axis, int pos){
        Address = address;
        Axis = axis;
        PositionNumber = pos;
    }
}
