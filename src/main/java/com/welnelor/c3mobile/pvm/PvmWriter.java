/*
 * Serializes a map's table headers, axes, tables and position notes either into device memory
 * through the PC5 driver or into a version-2 file through a BinaryWriter. Both paths first
 * reassign addresses with AddressAxes and AddressTables. Those calls rewrite the addresses held in
 * the map's own TableHeader, PVMAxis and PVMTable objects, so headers may only be serialized after
 * that step. Axes and tables then go through WriteAxis and WriteTable, which pick a scale from the
 * channel. The ByteBuffer overloads write at absolute offsets and return the next free offset or
 * -1, while the BinaryWriter overloads write sequentially.
 */
package com.welnelor.c3mobile.pvm;

import com.welnelor.c3mobile.map.Axis;
import com.welnelor.c3mobile.map.Map;
import com.welnelor.c3mobile.map.MapPosition;
import com.welnelor.c3mobile.map.Table2D;
import com.welnelor.c3mobile.pc5.PC5Driver;
import com.welnelor.c3mobile.pc5.configurations.SystemInfoConfiguration;
import com.welnelor.c3mobile.pc5.configurations.WidebandConfiguration;
import com.welnelor.c3mobile.utils.BinaryWriter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class PvmWriter {

	/**
	 * Returns true on success
	 */
	public static boolean ToFile(File filename, Map map, int mapPosition, SystemInfoConfiguration sysInfo, WidebandConfiguration wbInfo)
	{
		boolean result = false;
		try
		{
			BinaryWriter bw = new BinaryWriter(filename);
			result = WriteMapToFile(bw, map, mapPosition, sysInfo, wbInfo);
			bw.CloseStream();
		}
		catch (Exception ex)
		{
			// Any exception thrown while opening, writing or closing the file ends here, so
			// callers see only false and not the cause.
			result = false;
		}
		return result;
	}

	public static boolean ToDevice(Map map, int headerAddress)
	{
		boolean result = false;
		try
		{
			// A failed driver write, or an unknown axis or table channel, surfaces here as an
			// exception and yields false.
			WriteMapToDevice(headerAddress, map);
			result = true;
		}
		catch (Exception ex)
		{
			result = false;
		}
		return result;
	}

	private static void WriteMapToDevice(int headerAddress, Map map) throws Exception
	{
		PC5Driver driver = PC5Driver.GetInstance();

		// memory layout at headerAddress:
		//	header count (4 bytes)
		//	address of the first table header (4 bytes)
		//	Table headers (numHeaders * 16)
		//	Axes (variable)
		// tables are written separately, starting at 0x80000000

		int addr = headerAddress + TableHeaderList.SIZE;
		// get ending address of all axes
		int endAddrAxes = AddressAxes(map, addr + (map.headers.size() * TableHeader.SIZE_ON_DEVICE));
		// get ending address of all tables
		int endAddrTables = AddressTables(map, Integer.MIN_VALUE);

		// headers and axes share a single buffer
		ByteBuffer buf = ByteBuffer.allocate(endAddrAxes - headerAddress).order(ByteOrder.LITTLE_ENDIAN);

		// Buffer offset 0 is headerAddress, so the count and the first-header address
		// (headerAddress + 8) fill the eight bytes of TableHeaderList.SIZE. For headerAddress
		// 0x1000 with 2 headers, headers sit at 0x1008 and axes start at 0x1028.
		buf.putInt(0, map.headers.size());
		buf.putInt(4, addr);
		int pos = TableHeaderList.SIZE;
		// Headers go in with relative puts from offset 8, while pos advances alongside so the
		// absolute-offset axis writes below begin exactly where the headers end.
		buf.position(pos);
		// write headers
		for (TableHeader h : map.headers)
		{
			// Serialize reads the axis addresses that AddressAxes just rewrote, which is why
			// addressing must come before this loop.
			buf.put(h.Serialize());
			pos += TableHeader.SIZE_ON_DEVICE;
		}

		// write axes
		for (PVMAxis a : map.pvmAxes)
		{
			int n = WriteAxis(a, buf, pos);
			// WriteAxis returns -1 for an unsupported channel, and that aborts the whole write
			// before any memory is touched.
			if (n == -1) throw new Exception();
			pos = n;
		}

		// Headers and axes go out in one write, and the tables follow only if it succeeds.
		if (!driver.WriteMemory(headerAddress, buf.array()))
		{
			throw new Exception();
		}

		pos = 0;
		// Subtracting the same base the tables were addressed from yields their total size. For
		// example, tables of 200 and 300 bytes end at MIN_VALUE + 500, which gives a 500-byte
		// buffer, because both ints wrap identically.
		buf = ByteBuffer.allocate(endAddrTables - Integer.MIN_VALUE).order(ByteOrder.LITTLE_ENDIAN);
		for (PVMTable t : map.pvmTables)
		{
			int n = WriteTable(t, buf, pos);
			// An unknown table channel aborts here, but the header and axis block has already been
			// written by then.
			if (n == -1) throw new Exception();
			pos = n;
		}
		if (!driver.WriteMemory(Integer.MIN_VALUE, buf.array()))
		{
			throw new Exception();
		}

		// write notes
		for (MapPosition p : map.Positions)
		{
			if (p.Notes != null)
			{
				// Each position owns a 256-byte slot counted from 1, so position 1 writes at
				// 0x80007800 and position 3 at 0x80007A00. Positions with null notes leave their
				// slot untouched.
				if (!driver.WriteMemory(0x80007800 + (256 * (p.Number - 1)), p.Notes.getBytes()))
				{
					throw new Exception();
				}
			}
		}
	}

	/**
	 * Lays the axes out back to back from startAddress in list order and returns the first address
	 * after the last one. Any header whose X axis, or else Y axis, held an axis's old address is
	 * redirected to the new one, so the old address must be read before a.Address changes.
	 * Starting at 0x1028 with axes of 12 and 8 bytes gives 0x1028, 0x1034 and a return of 0x103C.
	 */
	private static int AddressAxes(Map map, int startAddress)
	{
		int addr = startAddress;
		for (PVMAxis a : map.pvmAxes)
		{
			long oldAddress = a.Address;
			for (TableHeader h : map.headers)
			{
				if (h.XAxisAddress == oldAddress) h.XAxisAddress = addr;
				else if (h.YAxisAddress == oldAddress) h.YAxisAddress = addr;
			}
			a.Address = addr;
			addr += a.Axis.GetSize();
		}
		return addr;
	}

	/**
	 * Same scheme for table data: each table takes the next address, and headers whose DataAddress
	 * matched its old address follow it. Callers start from Integer.MIN_VALUE, so the addresses
	 * begin at 0x80000000.
	 */
	private static int AddressTables(Map map, int startAddress)
	{
		int addr = startAddress;
		for (PVMTable t : map.pvmTables)
		{
			long oldAddress = t.Address;
			for (TableHeader h : map.headers)
			{
				if (h.DataAddress == oldAddress) h.DataAddress = addr;
			}
			t.Address = addr;
			addr += t.Table.GetSize();
		}
		return addr;
	}

	/**
	 * Redirects only the given header list. SaveAsVersion2 passes the position-filtered headers,
	 * which by then are also map.headers.
	 */
	private static int AddressTables(Map map, ArrayList<TableHeader> headers, int startAddress)
	{
		int addr = startAddress;
		for (PVMTable t : map.pvmTables)
		{
			long oldAddress = t.Address;
			for (TableHeader h : headers)
			{
				if (h.DataAddress == oldAddress) h.DataAddress = addr;
			}
			t.Address = addr;
			addr += t.Table.GetSize();
		}
		return addr;
	}

	/**
	 * Writes the element count, the channel byte, two skipped bytes and then one 16-bit value per
	 * element, and returns the offset after the last value, or -1 for an unsupported channel. The
	 * decimals argument sets the scale: channel 28 stores whole numbers, 197 tenths and 119
	 * hundredths, so 2.5 on channel 197 is stored as 25.
	 */
	private static int WriteAxis(PVMAxis a, ByteBuffer buffer, int pos)
	{
		int ret = -1;
		buffer.put(pos++, (byte) a.Axis.numElements);
		buffer.put(pos++, (byte) a.Axis.Channel);

		switch (a.Axis.Channel)
		{
		case 28:
			ret = WriteAxisValues(buffer, pos, a.Axis, a.Axis.numElements, 2, 0);
			break;
		// -59 is 197 read as a signed byte, so a channel that went through a byte cast still
		// matches.
		case -59:
		case 197:
			ret = WriteAxisValues(buffer, pos, a.Axis, a.Axis.numElements, 2, 1);
			break;
		case 119:
			ret = WriteAxisValues(buffer, pos, a.Axis, a.Axis.numElements, 3, 2);
			break;
		default:
			ret = -1;
			break;
		}
		return ret;
	}

	/**
	 * An unknown channel is rejected, as in the device version, since its values cannot be written
	 * in the space reserved for them.
	 */
	private static void WriteAxis(PVMAxis a, BinaryWriter bw) throws Exception
	{
		// Matches the buffer version byte for byte, except that the two skipped bytes become an
		// explicit zero short inside WriteAxisValues.
		bw.WriteByte((byte) a.Axis.numElements);
		bw.WriteByte((byte) a.Axis.Channel);

		switch (a.Axis.Channel)
		{
		case 28:
			WriteAxisValues(a.Axis, a.Axis.numElements, 2, 0, bw);
			break;
		case -59:
		case 197:
			WriteAxisValues(a.Axis, a.Axis.numElements, 2, 1, bw);
			break;
		case 119:
			WriteAxisValues(a.Axis, a.Axis.numElements, 3, 2, bw);
			break;
		default:
			throw new Exception("Unknown axis channel " + a.Axis.Channel);
		}
	}

	/**
	 * Values are scaled by 10^decimals and truncated toward zero by the short cast, not rounded,
	 * so 1.239 with two decimals becomes 123. Both numBytes 2 and 3 store two bytes per value.
	 */
	private static int WriteAxisValues(ByteBuffer stream, int pos, Axis a, int count, int numBytes, int decimals)
	{
		// values start after two unused bytes
		int p = pos + 2;
		for (int i = 0; i < count; i++)
		{
			switch (numBytes)
			{
			case 2:
			case 3:
				// floats represent fixed point decimal values
				float scale = (float) Math.pow(10.0, decimals);
				short rawValue = (short) (a.Values[i] * scale);
				stream.putShort(p, rawValue);
				p += 2;
				break;
			default:
				break;
			}
		}
		return p;
	}

	private static void WriteAxisValues(Axis a, int count, int numBytes, int decimals, BinaryWriter bw) throws Exception
	{
		// These zero bytes fill the gap that the buffer version skips, which keeps the file and
		// device layouts the same size.
		bw.WriteShort((short) 0);
		for (int i = 0; i < count; i++)
		{
			switch (numBytes)
			{
			case 2:
			case 3:
				// floats represent fixed point decimal values
				float scale = (float) Math.pow(10.0, decimals);
				short rawValue = (short) (a.Values[i] * scale);
				bw.WriteShort(rawValue);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Maps each channel to an encoding: fuel adjustment uses the offset encoding (numBytes 6),
	 * target AFR keeps one decimal, and the others store whole values. Any other channel returns
	 * -1, and every table is cast to Table2D.
	 */
	private static int WriteTable(PVMTable t, ByteBuffer buffer, int pos)
	{
		int ret = -1;

		switch (t.Table.Channel)
		{
		case FuelAdjustment:
			ret = WriteTableValues((Table2D) t.Table, buffer, pos, 6, 0);
			break;
		case IgnitionAdjustment:
			ret = WriteTableValues((Table2D) t.Table, buffer, pos, 1, 0);
			break;
		case AutoTuneShortTermTrim:
			ret = WriteTableValues((Table2D) t.Table, buffer, pos, 1, 0);
			break;
		case AutoTuneTargetAFR:
			ret = WriteTableValues((Table2D) t.Table, buffer, pos, 0, 1);
			break;
		case AutoTuneLongTermTrim:
			ret = WriteTableValues((Table2D) t.Table, buffer, pos, 1, 0);
			break;
		default:
			ret = -1;
			break;
		}
		return ret;
	}

	/**
	 * Here an unknown channel writes nothing and raises no error.
	 */
	private static void WriteTable(PVMTable t, BinaryWriter bw) throws Exception
	{
		switch (t.Table.Channel)
		{
		case FuelAdjustment:
			WriteTableValues((Table2D) t.Table, bw, 6, 0);
			break;
		case IgnitionAdjustment:
			WriteTableValues((Table2D) t.Table, bw, 1, 0);
			break;
		case AutoTuneShortTermTrim:
			WriteTableValues((Table2D) t.Table, bw, 1, 0);
			break;
		case AutoTuneTargetAFR:
			WriteTableValues((Table2D) t.Table, bw, 0, 1);
			break;
		case AutoTuneLongTermTrim:
			WriteTableValues((Table2D) t.Table, bw, 1, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Writes one byte per cell, with Y outer and X inner, so Data is indexed [x][y]. A table
	 * without a Y axis is one column of XAxis length. Returns the offset after the last cell.
	 */
	private static int WriteTableValues(Table2D t, ByteBuffer buffer, int pos, int numBytes, int decimals)
	{
		int p = pos;
		int width = 1;
		int height = t.XAxis.Values.length;
		if (t.YAxis != null) width = t.YAxis.Values.length;

		for (int i = 0; i < width; i++)
		{
			for (int j = 0; j < height; j++)
			{
				switch (numBytes)
				{
				case 6:
				{
					// only fuel adjustments have an offset
					float value = t.Data[j][i];
					// Fuel values above 60 keep only half their excess before the 100 offset is
					// added: 80 becomes 70 and then 170, while -20 becomes 80.
					if (value > 60)
					{
						value = (float) (60 + ((t.Data[j][i] - 60) / 2.0));
					}
					value += 100;

					float scale = (float) Math.pow(10, decimals);
					// Rounds to nearest, so a target AFR of 14.7 with one decimal becomes 147. The
					// byte cast keeps only the low 8 bits.
					int rawValue = Math.round(value * scale);
					buffer.put(p++, (byte) rawValue);
					break;
				}
				case 1:
				case 0:
				{
					float value = t.Data[j][i];
					float scale = (float) Math.pow(10, decimals);
					int rawValue = Math.round(value * scale);
					buffer.put(p++, (byte) rawValue);
					break;
				}
				default:
					break;
				}
			}
		}
		return p;
	}

	/**
	 * Same cell order and encoding as the buffer version, streamed through the writer.
	 */
	private static void WriteTableValues(Table2D t, BinaryWriter bw, int numBytes, int decimals) throws Exception
	{
		int width = 1;
		int height = t.XAxis.Values.length;
		if (t.YAxis != null) width = t.YAxis.Values.length;

		for (int i = 0; i < width; i++)
		{
			for (int j = 0; j < height; j++)
			{
				switch (numBytes)
				{
				case 6:
				{
					// only fuel adjustments have an offset
					float value = t.Data[j][i];
					if (value > 60)
					{
						value = (float) (60 + ((t.Data[j][i] - 60) / 2.0));
					}
					value += 100;

					float scale = (float) Math.pow(10, decimals);
					int rawValue = Math.round(value * scale);
					bw.WriteByte((byte) rawValue);
					break;
				}
				case 1:
				case 0:
				{
					float value = t.Data[j][i];
					float scale = (float) Math.pow(10, decimals);
					int rawValue = Math.round(value * scale);
					bw.WriteByte((byte) rawValue);
					break;
				}
				default:
					break;
				}
			}
		}
	}

	private static boolean WriteMapToFile(BinaryWriter bw, Map map, int position, SystemInfoConfiguration sysInfo, WidebandConfiguration wbInfo) throws Exception
	{
		SaveAsVersion2(bw, map, position, sysInfo, wbInfo);
		return true;
	}


	private static void SaveAsVersion2(BinaryWriter bw, Map map, int position, SystemInfoConfiguration sysInfo, WidebandConfiguration wbInfo) throws Exception
	{
		ArrayList<TableHeader> headers = new ArrayList<TableHeader>();
		for (TableHeader h : map.headers)
		{
			if (h.PositionNumber == position)
			{
				headers.add(h);
			}
		}

		// From here on the map's own lists are replaced, so the caller's map keeps only this
		// position's entries after saving.
		map.headers = headers;

		ArrayList<PVMTable> pvmTables = new ArrayList<PVMTable>();
		for (PVMTable t : map.pvmTables)
		{
			if (t.PositionNumber == position)
			{
				pvmTables.add(t);
			}
		}

		map.pvmTables = pvmTables;

		ArrayList<PVMAxis> axes = new ArrayList<PVMAxis>();
		for (PVMAxis a : map.pvmAxes)
		{
			// Axes tagged with position 3 are kept for every position, alongside the selected
			// position's own.
			if (a.PositionNumber == position || a.PositionNumber == 3)
			{
				axes.add(a);
			}
		}

		map.pvmAxes = axes;

		// version
		bw.WriteInt(2);
		// map id
		bw.WriteInt((int) map.Id);
		// pTableHeaderList
		int tableHeaderListAddress = 48;
		// pTableHeaderStart
		int tableHeadersAddress = tableHeaderListAddress + TableHeaderList.SIZE;

		// Offsets count from the start of the file. With 3 headers, the headers start at 56 and
		// the axes at 56 + 48 = 104. Tables follow the axes, and endAddr, after the last table,
		// becomes the notes address.
		int endAddr = AddressAxes(map, tableHeadersAddress + (headers.size() * TableHeader.SIZE_ON_DEVICE));
		endAddr = AddressTables(map, headers, endAddr);

		// address of the TableHeaderList
		bw.WriteInt(tableHeaderListAddress);
		// notes length
		bw.WriteInt(256);
		// notes address, the end of the data
		bw.WriteInt(endAddr);
		// write system info
		bw.WriteBytes(sysInfo.SerializeToFile());
		// write wideband info
		bw.WriteBytes(wbInfo.SerializeToFile());
		bw.WriteShort((short) 0);

		// write table header list
		bw.WriteInt(headers.size());
		// the address of the first table header
		bw.WriteInt(tableHeadersAddress);

		// write headers
		for (TableHeader h : map.headers)
		{
			// Serialized after the readdressing above, so the axis and data addresses are file
			// offsets.
			bw.WriteBytes(h.Serialize());
		}

		// write axes
		for (PVMAxis a : map.pvmAxes)
		{
			WriteAxis(a, bw);
		}

		// write tables
		for (PVMTable t : map.pvmTables)
		{
			WriteTable(t, bw);
		}

		// write notes
		for (MapPosition p : map.Positions)
		{
			if (p.Number == position)
			{
				// Notes for the position are written without a length or a terminator. Null notes
				// are written as an empty block of the 256 bytes that the header gives.
				bw.WriteBytes(p.Notes != null ? p.Notes.getBytes() : new byte[256]);
			}
		}
	}
}
