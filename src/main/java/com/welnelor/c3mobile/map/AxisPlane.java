/*
 * The three planes an axis can be placed on: X, Y and Z.
 */
package com.welnelor.c3mobile.map;

public enum AxisPlane {
	X,
	Y,
	Z
}
