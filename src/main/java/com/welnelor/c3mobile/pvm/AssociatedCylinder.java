/*
 * Lists four cylinders, each with a zero-based id.
 */
package com.welnelor.c3mobile.pvm;

public enum AssociatedCylinder {
    Cylinder1(0),
    Cylinder2(1),
    Cylinder3(2),
    Cylinder4(3);

    private int id;

    AssociatedCylinder(int Id) { id = Id;}

    public int getId() { return  id; }

    /**
     * Changes the id on the single shared constant, so every user of that constant sees the
     * change.
     */
    public void setId(int i) { id = i; }
}
