/*
 * Named data channels a table can hold; Table.getTitle turns each one into a display title.
 */
package com.welnelor.c3mobile.map;

public enum MapDataChannel {
	FuelAdjustment,
	IgnitionAdjustment,
	AutoTuneTargetAFR,
	AutoTuneShortTermTrim,
	AutoTuneLongTermTrim,
}
