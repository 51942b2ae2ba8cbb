/*
 * A Table with X and Y axes and a grid indexed Data[x][y], sized by the axes' value counts.
 */
package com.welnelor.c3mobile.map;

public class Table2D extends Table {
	public Axis XAxis;
	public Axis YAxis;
	public float[][] Data;
}
