/*
 * A map position identified by its Number, with free-text notes; Map.GetPosition looks positions
 * up by Number.
 */
package com.welnelor.c3mobile.map;

public class MapPosition {
	public MapPosition(){}
	
	public MapPosition(int number)
	{
		Number = number;
	}
	
	public int Number;
	public String Notes;
}
