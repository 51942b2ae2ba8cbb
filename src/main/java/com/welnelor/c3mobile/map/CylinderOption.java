/*
 * Bit flags for cylinders 1 to 8, one bit each from 1 to 128, with 0 meaning all cylinders;
 * callers OR them together into CylinderOptions.
 */
package com.welnelor.c3mobile.map;

public class CylinderOption
{
	public static final int All = 0;
	public static final int Cylinder1 = 1;
	public static final int Cylinder2 = 2;
	public static final int Cylinder3 = 4;
	public static final int Cylinder4 = 8;
	public static final int Cylinder5 = 16;
	public static final int Cylinder6 = 32;
	public static final int Cylinder7 = 64;
	public static final int Cylinder8 = 128;
}
