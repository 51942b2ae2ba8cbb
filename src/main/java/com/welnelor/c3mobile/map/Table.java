/*
 * Base for map tables, holding a data channel plus cylinder and gear masks. The size, zeroing and
 * zero-check methods cast this to Table2D and walk Data[x][y] over the lengths of the X and Y axis
 * values. getTitle maps a channel to a display label.
 */
package com.welnelor.c3mobile.map;

public class Table {
	public MapDataChannel Channel;
	public CylinderOptions Cylinders = new CylinderOptions();
	public GearOptions Gears = new GearOptions();
	
	/**
	 * Switches on the parameter, which hides the field of the same name; a null channel throws
	 * NullPointerException, and a constant without a case falls back to its enum name.
	 */
	public String getTitle(MapDataChannel Channel) {
		String s = "";
		switch (Channel) {
		case FuelAdjustment:
			s = "Fuel Adjustment";
			break;
			
		case IgnitionAdjustment:
			s = "Ignition Adjustment";
			break;
			
		case AutoTuneTargetAFR:
			s = "Target AFR";
			break;
			
		case AutoTuneShortTermTrim:
			s = "Integrator";
			break;
			
		case AutoTuneLongTermTrim:
			s = "Learned Trim";
			break;
			
		default:
			s = Channel.toString();
			break;
		}
		
		return s;
	}
	
	public int GetSize() {
		// Only valid on Table2D instances; any other Table throws ClassCastException here. An X
		// axis of 16 values and a Y axis of 12 give 192 cells.
		Table2D t = (Table2D)this;
		int width = t.XAxis.Values.length;
		int height = t.YAxis.Values.length;
		return width * height;
	}
	
    public void ZeroTable() {
    	Table2D t = (Table2D)this;
		// The bounds come from the axes, so Data must be at least width by height, or the loop
		// throws ArrayIndexOutOfBoundsException.
		int width = t.XAxis.Values.length;
		int height = t.YAxis.Values.length;    	
        for(int h = 0; h < height; h++) {
            for(int w = 0; w < width; w++) {
                t.Data[w][h] = 0;
            }
        }
    }
    
    public boolean CheckIfZeroTable()
    {
    	Table2D t = (Table2D)this;
		int width = t.XAxis.Values.length;
		int height = t.YAxis.Values.length; 
		
		// Returns at the first nonzero cell; empty axes leave the loops unrun, and the result is
		// true.
		for(int h = 0; h < height; h++)
		{
			for(int w = 0; w < width; w++)
			{
				if(t.Data[w][h] != 0)
				{
					return false;
				}
			}
		}
		
    	return true;
    }
}
