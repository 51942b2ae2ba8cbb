/*
 * Integer codes for a table value's type: the same 0 to 5 as AxisChannelType, plus DS8 as 6.
 */
package com.welnelor.c3mobile.map;

public class TableChannelType {
	public static final int U8 = 0;
	public static final int S8 = 1;
	public static final int U16 = 2;
	public static final int S16 = 3;
	public static final int U32 = 4;
	public static final int S32 = 5;
	public static final int DS8 = 6;
}
