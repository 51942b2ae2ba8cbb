/*
 * Groups a map's id and title with its numbered positions and with the PVM tables, axes and table
 * headers held for it, along with the headers' address and count. GetPosition finds a position by
 * its number.
 */
package com.welnelor.c3mobile.map;

import com.welnelor.c3mobile.pvm.PVMAxis;
import com.welnelor.c3mobile.pvm.PVMTable;
import com.welnelor.c3mobile.pvm.TableHeader;

import java.util.ArrayList;

public class Map {

	public ArrayList<MapPosition> Positions = new ArrayList<MapPosition>();
	
	public long Id;
	public String Title;
	public ArrayList<PVMTable> pvmTables;
	public ArrayList<PVMAxis> pvmAxes;
	public ArrayList<TableHeader> headers;
	
	public int headersAddress;
	public int numHeaders;
	
	public MapPosition GetPosition(int positionNumber)
	{
		MapPosition pos = null;
		
		for(MapPosition p : Positions)
		{
			if(p.Number == positionNumber)
			{
				pos = p;
				break;
			}
		}
		
		return pos;
	}
}
