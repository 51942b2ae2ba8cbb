package com.welnelor.c3mobile.pvm;

/**
 * Corresponds to the TableClass field in TableHeader
 * 
 */
public enum TableClass
{
	/**
	 * Class holds the numeric value stored in the header.
	 */
	FuelAdjustment(0), IgnitionAdjustment(1), AutoTuneTargetAFR(2), AutoTuneIntegrator(3), AutoTuneTrim(4);

	public int Class;

	private TableClass(int i)
	{
		Class = i;
	}
}
