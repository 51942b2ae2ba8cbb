/*
 * Holds one map axis as a float array of values plus integer channel and plane codes. GetSize
 * reports 4 plus 2 per value, so 16 values give 36, and a null array gives 4.
 */
package com.welnelor.c3mobile.map;

public class Axis {
	public float[] Values;
    public int numElements;
	public int Channel;
	public int Plane;
	
	public Axis() {}
	
	public Axis(int channel, int plane)
	{
		Channel = channel;
		Plane = plane;
	}
	
	public int GetSize()
	{
		int dataLength = 0;
		if(Values != null)
		{
			dataLength = Values.length;
		}
		
		return 4 + 2*dataLength;
	}
}
