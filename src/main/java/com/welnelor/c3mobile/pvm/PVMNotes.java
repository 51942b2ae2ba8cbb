/*
 * Holds a notes string tied to a position number.
 */
package com.welnelor.c3mobile.pvm;

public class PVMNotes {
    public int position;
    public String notes;

    public PVMNotes() {}
}
