/*
 * Channel kinds, each with a public numeric code from 0 to 3.
 */
package com.welnelor.c3mobile.pvm;

public enum ChannelType {
    Disabled(0),
    Fuel(1),
    Ignition(2),
    ETecFuel(3);
    
    public int type;

    ChannelType(int t) { type = t; }
}
