/*
 * Keeps an int mask of GearOption bits, in which 0 stands for every gear, and renders it as "All"
 * or as a one-based list. Unlike CylinderOptions, ContainsOption needs every bit of the option to
 * be set.
 */
package com.welnelor.c3mobile.map;

public class GearOptions {
	public int options;
	
	public GearOptions()
	{
		Clear();
	}
	
	public Boolean IsAll()
	{
		return (options == GearOption.All);
	}

	public void Clear()
	{
		options = GearOption.All;
	}
	
	public Boolean ContainsGear(int gear)
	{
		// Gear numbers here are zero-based: gear 0 tests GearOption.Gear1.
		int setting = 1 << gear;
		return ContainsOption(setting);
	}
	
	public Boolean ContainsOption(int option)
	{
		// With option 0 this is always true; with 3 it needs both Gear1 and Gear2.
		return ((options & option) == option);
	}
	
	public void SetToAll()
	{
		Clear();
	}
	
	public void AddOption(int option)
	{
		options = options | option;
	}

	public String ToString()
	{
		String retval = "";
		
		if(IsAll())
		{
			retval = "All";
		}
		else
		{
			// Bits 0 to 7 are scanned and printed one-based, so a mask of 6 gives "2,3".
			for(int gearNum = 0; gearNum < 8; ++gearNum)
			{
				int setting = 1 << gearNum;
			    if(ContainsOption(setting))
			    {
				    if(retval != "")
				    {
					    retval = retval + ",";
				    }
				    retval = retval + Integer.toString(gearNum+1);
			    }
			}
		}
		
		return retval;
	}
}
