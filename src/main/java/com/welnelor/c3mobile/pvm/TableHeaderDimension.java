/*
 * Two-valued table dimension; TableHeader sets bit 7 of its first byte only for Two.
 */
package com.welnelor.c3mobile.pvm;

public enum TableHeaderDimension
{
	One(0), Two(1);
	private final int dimension;

	TableHeaderDimension(int dimension)
	{
		this.dimension = dimension;
	}

	public int getDimension()
	{
		return this.dimension;
	}
}
