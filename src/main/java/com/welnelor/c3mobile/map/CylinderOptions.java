/*
 * Keeps a byte mask of CylinderOption bits, in which 0 stands for every cylinder, lets callers add
 * and test bits, and renders the mask as "All" or a list such as "1,3". Because the empty mask
 * means all, ContainsOption and ContainsCylinder return false in that case, so callers check IsAll
 * first.
 */
package com.welnelor.c3mobile.map;

public class CylinderOptions {
	public byte options;
	
	public CylinderOptions()
	{
		Clear();
	}
	
	public Boolean IsAll()
	{
		return (options == CylinderOption.All); 
	}
	
	public void Clear()
	{
		this.options = CylinderOption.All;
	}
	
	public Boolean ContainsOption(int option)
	{
		// True when any bit of option is set, so a multi-bit option matches on a partial overlap.
		return ((options & option) != 0);
	}
	
	public Boolean ContainsCylinder(int cylinder)
	{
		// Cylinder numbers here are zero-based: 0 tests bit 1 (Cylinder1) and 7 tests bit 128
		// (Cylinder8).
		return ContainsOption(1 << cylinder);
	}
	
	public void SetToAll()
	{
		Clear();
	}
	
	public void Add(int option)
	{
		// The compound assignment narrows back to byte, so Cylinder8 (128) is stored as the sign
		// bit without a cast.
		this.options |= option;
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
			// Walks bits 0 to 7 and prints one-based numbers, so a mask of 5 gives "1,3".
			for(int cylinderNum = 0; cylinderNum < 8; cylinderNum++)
			{
				int option = 1 << cylinderNum;
				if(ContainsOption(option))
				{
					if(retval != "")
					{
						retval = retval + ",";
					}
					retval = retval + Integer.toString(cylinderNum+1);
				}
			}
		}
		
		return retval;
	}
	
}
