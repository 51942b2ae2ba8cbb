/*
 * Bit flags for gears 1 to 6, one bit each from 1 to 32, with 0 meaning all gears.
 */
package com.welnelor.c3mobile.map;

public class GearOption {
	public static final int All = 0;
	public static final int Gear1 = 1;
	public static final int Gear2 = 2;
	public static final int Gear3 = 4;
	public static final int Gear4 = 8;
	public static final int Gear5 = 16;
	public static final int Gear6 = 32;
}
