/*
 * Device kinds mapped to fixed numeric ids, where the ids are not contiguous.
 */
package com.welnelor.c3mobile.pvm;

public enum PVMDeviceTypes {
    PC5(1),
    SFM(2),
    IM(3),
    DFC(6);

    private final int id;

    PVMDeviceTypes(int Id) { this.id = Id; }

    public int getId() { return  id; }
}
