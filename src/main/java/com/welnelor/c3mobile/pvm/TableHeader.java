/*
 * Packs a table's position, validity, dimension, class, id, channel and its X-axis, Y-axis and
 * data addresses into a 16-byte record, and unpacks it again. Serialize writes little-endian, and
 * Deserialize masks the addresses to unsigned 32-bit values, so 0x80000000 reads back as a
 * positive long.
 */
package com.welnelor.c3mobile.pvm;

import com.welnelor.c3mobile.utils.S_Integer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TableHeader
{
   public final static int SIZE_ON_DEVICE = 16;

   public int PositionNumber;
	public Boolean Valid;
	public TableHeaderDimension Dimension;
	public int TableClass;
	public int TableId;
	public int Channel;
	public long XAxisAddress;
	public long YAxisAddress;
	public long DataAddress;

	public TableHeader()
	{
		super();
	}

	public TableHeader(byte[] data)
	{
		Deserialize(data);
	}

	public byte[] Serialize()
	{	   
		byte[] data = new byte[SIZE_ON_DEVICE];

		int header = 0;
		// position starts at 1
		header |= PositionNumber & 0x3F;
		// Valid must be non-null, since unboxing a null Boolean throws. Only the low byte of
		// header is stored: bits 0-5 hold position 1..63, bit 6 validity and bit 7 a
		// two-dimensional table.
		if (Valid) header |= (1 << 6);
		if (Dimension == TableHeaderDimension.Two) header |= (1 << 7);
		header |= (TableClass << 8);
		header |= (TableId << 16);
		header |= (Channel << 24);

		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(0, (byte) header);
		buffer.put(1, (byte) TableClass);
		buffer.put(2, (byte) TableId);
		buffer.put(3, (byte) Channel);
		buffer.putInt(4, (int) XAxisAddress);
		buffer.putInt(8, (int) YAxisAddress);
		buffer.putInt(12, (int) DataAddress);

		return data;
	}

	public void Deserialize(byte[] data)
	{
		int info = S_Integer.byteArrayToInt(data, 0, false);
		PositionNumber = info & 0x0000003F;
		Valid = (info & 0x00000040) != 0;
		Dimension = ((info & 0x00000080) != 0) ? TableHeaderDimension.Two : TableHeaderDimension.One;
		TableClass = (info & 0x0000FF00) >> 8;
		// TableId and Channel are sign-extended by the byte cast, so a stored 0xC5 reads back as
		// -59. Serialize's byte cast writes it back unchanged.
		TableId = (byte) ((info & 0x00FF0000) >> 16);
		Channel = (byte) ((info & 0xFF000000) >> 24);

		XAxisAddress = S_Integer.byteArrayToInt(data, 4, false) & 0x00000000FFFFFFFFL;
		YAxisAddress = S_Integer.byteArrayToInt(data, 8, false) & 0x00000000FFFFFFFFL;
		DataAddress = S_Integer.byteArrayToInt(data, 12, false) & 0x00000000FFFFFFFFL;
	}
}
