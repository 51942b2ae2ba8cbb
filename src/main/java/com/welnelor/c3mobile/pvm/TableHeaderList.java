/*
 * Holds the header count and first-header address read from the 8-byte list record that PvmWriter
 * writes ahead of the headers.
 */
package com.welnelor.c3mobile.pvm;

import com.welnelor.c3mobile.utils.S_Integer;

public class TableHeaderList
{
	public final static int SIZE = 8;

	private boolean valid;
	private int numHeaders;
	private int pTableHeaderStart;

	public TableHeaderList()
	{
		numHeaders = 0;
		pTableHeaderStart = 0;
		valid = false;
	}

	public void deserialize(byte[] data)
	{
		numHeaders = S_Integer.byteArrayToInt(data, false);
		pTableHeaderStart = S_Integer.byteArrayToInt(data, 4, false);
		// Only counts from 1 to 99 mark the list valid. Otherwise, and before any deserialize
		// call, both getters return 0.
		if (numHeaders < 100 && numHeaders > 0)
		{
			valid = true;
		}
		else
		{
			valid = false;
		}
	}

	public int getNumHeaders()
	{
		return isValid() ? numHeaders : 0;
	}

	public int getpTableHeaderStart()
	{
		return isValid() ? pTableHeaderStart : 0;
	}

	public boolean isValid()
	{
		return valid;
	}
}
