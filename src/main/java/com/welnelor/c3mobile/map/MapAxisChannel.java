/*
 * Named input channels for a map axis, from throttle position to mass airflow.
 */
package com.welnelor.c3mobile.map;

public enum MapAxisChannel {
	ThrottlePosition,
	EngineRPM,
	Pressure,
	EngineTemperature,
	MassAirFlow
}
