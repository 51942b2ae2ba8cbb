/*
 * Builds a Map of tuning tables either from a map file or from device memory through the PC5Driver
 * singleton. Both paths read a header count and a header-array address, require the count to lie
 * between 1 and 100, and read that many fixed-size TableHeader records. Each header is then
 * resolved to a MapPosition. An axis or table already decoded at the same address is reused;
 * otherwise a new one is decoded from shorts or encoded bytes. Each header then adds its cylinder
 * bit and table id to its table. The public entry points catch every exception and return null
 * instead.
 */
package com.welnelor.c3mobile.pvm;

import com.welnelor.c3mobile.map.Axis;
import com.welnelor.c3mobile.map.CylinderOptions;
import com.welnelor.c3mobile.map.GearOptions;
import com.welnelor.c3mobile.map.Map;
import com.welnelor.c3mobile.map.MapDataChannel;
import com.welnelor.c3mobile.map.MapPosition;
import com.welnelor.c3mobile.map.Table;
import com.welnelor.c3mobile.map.Table2D;
import com.welnelor.c3mobile.pc5.PC5Driver;
import com.welnelor.c3mobile.pc5.configurations.SystemInfoConfiguration;
import com.welnelor.c3mobile.pc5.configurations.WidebandConfiguration;
import com.welnelor.c3mobile.utils.BinaryReader;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;

public class PvmReader 
{
    /**
     * Inclusive bounds on the header count that both ReadTableHeaders overloads enforce before
     * reading any header records.
     */
    public static final int MinimumNumberOfTableHeaders = 1;
    public static final int MaximumNumberOfTableHeaders = 100;
    /**
     * Reads a whole map file through Read. Any failure, including an unsupported version, is
     * caught, so callers must check for a null result.
     */
    public static Map FromFile(File filePath) 
    {
        Map map = new Map();
        try 
        {
        	BinaryReader reader = new BinaryReader(filePath);
            Read(reader, map);
        } 
        catch (Exception ex) 
        {
            map = null;
        }
        return map;
    }
    
    /**
     * Reads the map from device memory at headerAddress. It returns null if the read fails,
     * returns no data, or gives a header count outside the allowed range.
     */
    public static Map FromDevice(SystemInfoConfiguration sysInfo, WidebandConfiguration wbInfo, int headerAddress) 
    {
        Map map = new Map();
        try 
        {
            ReadTableHeaders(headerAddress, map, sysInfo, wbInfo);
        } 
        catch (Exception ex) 
        {
            map = null;
        }
        return map;
    }
    
    /**
     * Returns only the notes text without building a Map, or null if reading fails.
     */
    public static String ReadNotesFromFile(File filePath) 
    {
        String notes = null;
        try 
        {
        	BinaryReader reader = new BinaryReader(filePath);
            notes = ReadMapNotes(reader);
        } 
        catch (Exception ex) 
        {
            
        }
        return notes;
    }
    
    /**
     * The first 32-bit word of the file selects the layout decoder.
     */
    private static void Read(BinaryReader reader, Map map) throws Exception
    {
        int fileVersion = reader.ReadInt32();
        switch (fileVersion) 
        {
            case 2:
                ReadVersion2(reader, map);
                break;
                
            case 3:
                ReadVersion3(reader, map);
                break;
                
            default:
                throw new Exception("Map file version is not supported");
        }
    }
    
    /**
     * A version 2 file holds, after the version word, the map id, the table-list address, the
     * notes length and the notes address, followed by the system-info and wideband blocks of fixed
     * size.
     */
    private static void ReadVersion2(BinaryReader reader, Map map) throws Exception 
    {
        map.Id = reader.ReadInt32();
        int tableAddress = reader.ReadInt32();
        int notesLength = reader.ReadInt32();
        int notesAddress = reader.ReadInt32();
        
        SystemInfoConfiguration sysInfo = new SystemInfoConfiguration();
        sysInfo.size = SystemInfoConfiguration.binarySize;
        // The sysInfo and wbInfo blocks are read here only so they can be passed to
        // ApplyCylindersAndGears for each header.
        sysInfo.DeserializeFromFile(reader.ReadBytes(SystemInfoConfiguration.binarySize));
        
        WidebandConfiguration wbInfo = new WidebandConfiguration();
        wbInfo.size = WidebandConfiguration.binarySize;
        wbInfo.DeserializeFromFile(reader.ReadBytes(WidebandConfiguration.binarySize));
        
        reader.Seek(tableAddress, 0);
        ReadTableHeaders(reader, map, sysInfo, wbInfo);
        
        // The notes go to position 1 if it exists, or else to position 2. Positions exist only
        // after ReadTableHeaders has run, so this must come after it.
        reader.Seek(notesAddress, 0);
        if (map.GetPosition(1) != null) 
        {
            // new String with no charset argument decodes with the platform default charset.
            map.GetPosition(1).Notes = new String(reader.ReadBytes(notesLength));
        } else if (map.GetPosition(2) != null) 
        {
            map.GetPosition(2).Notes = new String(reader.ReadBytes(notesLength));
        }
    }
    
    private static void ReadVersion3(BinaryReader reader, Map map) throws Exception
    {
        throw new Exception();
    }
    
    /**
     * Skips the same three leading words that ReadVersion2 consumes (version, id, table address),
     * then reads the notes length and address. The version word is not checked here.
     */
    private static String ReadMapNotes(BinaryReader reader) throws Exception
    {
        reader.ReadInt32();
        reader.ReadInt32();
        reader.ReadInt32();
        
        int notesLength = reader.ReadInt32();
        int notesAddress = reader.ReadInt32();
        
        reader.Seek(notesAddress, 0);
        return new String(reader.ReadBytes(notesLength));
    }
    
    /**
     * The device variant reads one TableHeaderList block. Its first little-endian int is the
     * header count and its second is the address of the header array, which is then read entry by
     * entry.
     */
    private static void ReadTableHeaders(int headerAddress, Map map, SystemInfoConfiguration sysInfo, WidebandConfiguration wbInfo) throws Exception
    {
    	PC5Driver driver = PC5Driver.GetInstance();
    	
        byte[] data = driver.ReadMemory(headerAddress, TableHeaderList.SIZE);
        // A null read is turned into an exception so that FromDevice returns null instead of
        // failing later on the wrap.
        if (data == null) {
            throw new Exception("No data received");
        }
        
        ByteBuffer buf =  ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        map.numHeaders = buf.getInt(0);
        
        map.headersAddress = buf.getInt(4);
        
        if (map.numHeaders < MinimumNumberOfTableHeaders) 
        {
            throw new Exception("Invalid number of table headers");
        }
        
        if (map.numHeaders > MaximumNumberOfTableHeaders) 
        {
            throw new Exception("Invalid number of table headers");
        }
        
        ReadTableHeaders(map.headersAddress, map, map.numHeaders, sysInfo, wbInfo);
    }
    
    /**
     * The file variant reads the count and array address from the current stream position, then
     * seeks to the array before reading the headers.
     */
    private static void ReadTableHeaders(BinaryReader reader, Map map, SystemInfoConfiguration sysInfo, WidebandConfiguration wbInfo) throws Exception
    {
        map.numHeaders = reader.ReadInt32();
        map.headersAddress = reader.ReadInt32();
        
        if (map.numHeaders < MinimumNumberOfTableHeaders) 
        {
            throw new Exception("Invalid number of table headers");
        }
        
        if (map.numHeaders > MaximumNumberOfTableHeaders) 
        {
            throw new Exception("Invalid number of table headers");
        }
        
        reader.Seek(map.headersAddress, 0);
        ReadTableHeaders(reader, map, map.numHeaders, sysInfo, wbInfo);
    }
    
    /**
     * Each header is read as its own device read, TableHeader.SIZE_ON_DEVICE bytes apart. The
     * lists on map are replaced, so state from an earlier load is dropped.
     */
    private static void ReadTableHeaders(int address, Map map, int numHeaders, SystemInfoConfiguration sysInfo, WidebandConfiguration wbInfo)
    {
        map.pvmTables = new ArrayList<PVMTable>();
        map.pvmAxes = new ArrayList<PVMAxis>();
        map.headers = new ArrayList<TableHeader>();
        
        PC5Driver driver = PC5Driver.GetInstance();
        
        int offset = 0;
        for (int i=0; i<numHeaders; i++) 
        {
            map.headers.add(new TableHeader(driver.ReadMemory(address + offset, TableHeader.SIZE_ON_DEVICE)));
            offset += TableHeader.SIZE_ON_DEVICE;
        }
        
        // Headers that share a DataAddress share one PVMTable. Only the first such header decodes
        // the axes and cells; later ones only add their cylinder and gear bits.
        for (TableHeader head : map.headers) 
        {
            MapPosition position = map.GetPosition(head.PositionNumber);
            if (position == null) 
            {
                position = new MapPosition(head.PositionNumber);
                map.Positions.add(position);
            }
            
            PVMTable matchingTable = null;
            // The loop has no break, but each data address is added to pvmTables at most once, so
            // at most one entry matches.
            for (Iterator<PVMTable> i = map.pvmTables.iterator(); i.hasNext();) 
            {
            	PVMTable pvmTable = i.next();
                if (pvmTable.Address == head.DataAddress) 
                {
                    matchingTable = pvmTable;
                }
            }
            
            if (matchingTable == null) 
            {
                PVMAxis xAxis = null;
                // Axes are shared by address across tables. An axis found again from a different
                // position has its PositionNumber changed to 3.
                for (Iterator<PVMAxis> i = map.pvmAxes.iterator(); i.hasNext();) 
                {
                    PVMAxis axis = i.next();
                    if (axis.Address == head.XAxisAddress) 
                    {
                        xAxis = axis;
                        if (axis.PositionNumber != position.Number) 
                        {
                            axis.PositionNumber = 3;
                        }
                        break;
                    }
                }
                
                if (xAxis == null) 
                {
                    // An axis read for the first time takes the number of the position whose
                    // header first referenced it.
                    Axis axis = PvmReader.ReadAxis(head.XAxisAddress);
                    xAxis = new PVMAxis(head.XAxisAddress, axis, position.Number);
                    map.pvmAxes.add(xAxis);
                }
                
                PVMAxis yAxis = null;
                for (Iterator<PVMAxis> i = map.pvmAxes.iterator(); i.hasNext();) 
                {
                	PVMAxis axis = i.next();
                    if (axis.Address == head.YAxisAddress) 
                    {
                        yAxis = axis;
                        if (axis.PositionNumber != position.Number) 
                        {
                            axis.PositionNumber = 3;
                        }
                        break;
                    }
                }
                
                if (yAxis == null) 
                {
                    Axis axis = PvmReader.ReadAxis(head.YAxisAddress);
                    yAxis = new PVMAxis(head.YAxisAddress, axis, position.Number);
                    map.pvmAxes.add(yAxis);
                }
                
                // ReadTable returns null when the channel's format is not decoded. In that case no
                // PVMTable is added for this header.
                Table2D table = PvmReader.ReadTable(xAxis.Axis, yAxis.Axis, head.DataAddress, head.Channel);
                if (table != null) 
                {
                    matchingTable = new PVMTable(head.DataAddress, table, position.Number);
                    map.pvmTables.add(matchingTable);
                }
            }
            
            PvmReader.ApplyCylindersAndGears(head, matchingTable.Table, sysInfo, wbInfo);
        }
        
        // Each position's notes occupy a 256-byte block in device memory
        for (MapPosition pos : map.Positions) 
        {
            int notesAddress = 0x80007800 + ((pos.Number - 1) * 256);
            byte[] notes = driver.ReadMemory(notesAddress, 256);
            if (notes != null) {
                pos.Notes = new String(notes);
            }
        }
    }
    
    /**
     * Mirrors the device variant but reads headers back to back from the stream. It always adds a
     * PVMTable, even for channels that ReadTable does not decode.
     */
    private static void ReadTableHeaders(BinaryReader reader, Map map, int numHeaders, SystemInfoConfiguration sysInfo, WidebandConfiguration wbInfo)
    {
        map.pvmTables = new ArrayList<PVMTable>();
        map.pvmAxes = new ArrayList<PVMAxis>();
        map.headers = new ArrayList<TableHeader>();
        
        for (int i=0; i<numHeaders; i++) 
        {
            // The headers are read in one pass before any seeking, because ReadAxis and ReadTable
            // move the stream position.
            map.headers.add(new TableHeader(reader.ReadBytes(TableHeader.SIZE_ON_DEVICE)));
        }
        
        for (TableHeader head : map.headers) 
        {
            MapPosition position = map.GetPosition(head.PositionNumber);
            if (position == null) 
            {
                position = new MapPosition(head.PositionNumber);
                map.Positions.add(position);
            }
            
            PVMTable matchingTable = null;
            for (Iterator<PVMTable> i = map.pvmTables.iterator(); i.hasNext();) 
            {
            	PVMTable pvmTable = i.next();
                if (pvmTable.Address == head.DataAddress) 
                {
                    matchingTable = pvmTable;
                }
            }
            
            if (matchingTable == null) 
            {
                PVMAxis xAxis = null;
                for (Iterator<PVMAxis> i = map.pvmAxes.iterator(); i.hasNext();) 
                {
                	PVMAxis axis = i.next();
                    if (axis.Address == head.XAxisAddress) 
                    {
                        xAxis = axis;
                        if (axis.PositionNumber != position.Number) 
                        {
                            axis.PositionNumber = 3;
                        }
                        break;
                    }
                }
                
                if (xAxis == null) 
                {
                    Axis axis = PvmReader.ReadAxis(reader, head.XAxisAddress);
                    xAxis = new PVMAxis(head.XAxisAddress, axis, position.Number);
                    map.pvmAxes.add(xAxis);
                }
                
                PVMAxis yAxis = null;
                for (Iterator<PVMAxis> i = map.pvmAxes.iterator(); i.hasNext();) 
                {
                	PVMAxis axis = i.next();
                    if (axis.Address == head.YAxisAddress) 
                    {
                        yAxis = axis;
                        if (axis.PositionNumber != position.Number) 
                        {
                            axis.PositionNumber = 3;
                        }
                        break;
                    }
                }
                
                if (yAxis == null) 
                {
                    Axis axis = PvmReader.ReadAxis(reader, head.YAxisAddress);
                    yAxis = new PVMAxis(head.YAxisAddress, axis, position.Number);
                    map.pvmAxes.add(yAxis);
                }
                
                Table2D table = PvmReader.ReadTable(reader, xAxis.Axis, yAxis.Axis, head.DataAddress, head.Channel);
                matchingTable = new PVMTable(head.DataAddress, table, position.Number);
                map.pvmTables.add(matchingTable);
            }
            
            PvmReader.ApplyCylindersAndGears(head, matchingTable.Table, sysInfo, wbInfo);
        }
    }
    
    /**
     * Adds one cylinder bit and one gear option to the table, so a table shared by several headers
     * collects the union of their bits.
     */
    private static void ApplyCylindersAndGears(TableHeader head, Table table, SystemInfoConfiguration sysInfo, WidebandConfiguration wbInfo) 
    {
    	int headerDeviceChannel = GetDeviceChannelIndex(head.Channel);
        
        
        // For the auto-tune channels 122 to 127, the raw bit (1 or 2) is replaced by the wideband
        // configuration's flags for channel 1 or channel 2. For example, channel 125 maps to 2 and
        // so takes channel2Flags.
        if (head.Channel == 122 || head.Channel == 123 ||
        	head.Channel == 124 || head.Channel == 125 ||
            head.Channel == 126 || head.Channel == 127)
        {
            if (headerDeviceChannel == 1) 
            {
                headerDeviceChannel = wbInfo.channel1Flags.GetValue();
            } 
            else if (headerDeviceChannel == 2)
            {
            	headerDeviceChannel = wbInfo.channel2Flags.GetValue();
            }
        }
        
        table.Cylinders.Add(headerDeviceChannel);
        
        // The header's TableId is used directly as the gear option value.
        table.Gears.AddOption(head.TableId);
    }
    
    /**
     * Maps a table channel code to a single bit: 1, 2, 4 or 8. Each fuel code pairs with the
     * ignition code 4 above it (-48 and -44 give 1, -45 and -41 give 8), and the auto-tune codes
     * alternate between 1 and 2. Unknown codes give 0.
     */
    private static int GetDeviceChannelIndex(int channel) 
    {
    	int device = 0;
        
        switch (channel) 
        {
            case -48:
            case -44:
            case 122:
            case 124:
            case 126:
                device = 1;
                break;
                
            case -47:
            case -43:
            case 123:
            case 125:
            case 127:
                device = 2;
                break;
                
            case -46:
            case -42:
                device = 4;
                break;
                
            case -45:
            case -41:
                device = 8;
                break;
                
            default:
                break;
        }
        return device;
    }
    
    /**
     * Decodes cells from device memory into a table sized by the two axis lengths. result starts
     * true, so an unlisted channel still returns a table whose cells are all zero.
     */
    private static Table2D ReadTable(Axis xAxis, Axis yAxis, long address, int channel)
    {
        Table2D table = new Table2D();
        table.XAxis = xAxis;
        table.YAxis = yAxis;
        table.Data = new float[xAxis.Values.length][yAxis.Values.length];
        
        boolean result = true;
        switch (channel) 
        {
        	//Ignition Table
            case -44:
            case -43:
            case -42:
            case -41:
    	        // Each channel group fixes a format and precision. Ignition and trims are signed
    	        // bytes, fuel uses format 6, and target AFR is unsigned bytes with one decimal
    	        // place.
    	        table.Channel = MapDataChannel.IgnitionAdjustment;
    	        result = PvmReader.ReadTableValues(table, address, 1, 0);
                break;
                
                //Fuel Table 
            case -48:
            case -47:
            case -46:
            case -45:
    	        table.Channel = MapDataChannel.FuelAdjustment;
    	        result = PvmReader.ReadTableValues(table, address, 6, 0);
                break;
                
                //Target AFR 
            case 124:
            case 125:
    	        table.Channel = MapDataChannel.AutoTuneTargetAFR;
    	        result = PvmReader.ReadTableValues(table, address, 0, 1);
                break;
                
                //Short Term Trim 
            case 122:
            case 123:
    	        table.Channel = MapDataChannel.AutoTuneShortTermTrim;
    	        result = PvmReader.ReadTableValues(table, address, 1, 0);
                break;
                
                //Long Term Trim 
            case 126:
            case 127:
    	        table.Channel = MapDataChannel.AutoTuneLongTermTrim;
    	        result = PvmReader.ReadTableValues(table, address, 1, 0);
    	        break;
                
            default: 
                break;
        }
        
        if (result == false)
        {
        	table = null;
        }
        
        return table;
    }
    
    /**
     * The file counterpart of the device ReadTable, with the same channel-to-format table. It
     * never returns null.
     */
    private static Table2D ReadTable(final BinaryReader reader, Axis xAxis, Axis yAxis, long address, int channel)
    {
        Table2D table = new Table2D();
        table.XAxis = xAxis;
        table.YAxis = yAxis;
        table.Data = new float[xAxis.Values.length][yAxis.Values.length];
        
        switch (channel) 
        {
        	//Ignition Table
            case -44:
            case -43:
            case -42:
            case -41:
    	        table.Channel = MapDataChannel.IgnitionAdjustment;
    	        ReadTableValues(reader, table, address, 1, 0);
                break;
                
                //Fuel Table 
            case -48:
            case -47:
            case -46:
            case -45:
    	        table.Channel = MapDataChannel.FuelAdjustment;
    	        ReadTableValues(reader, table, address, 6, 0);
                break;
                
                //Target AFR 
            case 124:
            case 125:
    	        table.Channel = MapDataChannel.AutoTuneTargetAFR;
    	        ReadTableValues(reader, table, address, 0, 1);
                break;
                
                //Short Term Trim 
            case 122:
            case 123:
    	        table.Channel = MapDataChannel.AutoTuneShortTermTrim;
    	        ReadTableValues(reader, table, address, 1, 0);
                break;
                
                //Long Term Trim 
            case 126:
            case 127:
    	        table.Channel = MapDataChannel.AutoTuneLongTermTrim;
    	        ReadTableValues(reader, table, address, 1, 0);
                break;
                
            default: 
                break;
        }
        
        
        return table;
    }
    
    /**
     * Reads all the cell bytes in one device call of xSize*ySize bytes. Cells are stored with x
     * varying fastest, so byte index = y*xSize + x. For a 3x2 table, cell [2][1] is byte 5.
     * Formats other than 0, 1 and 6 read nothing and return false.
     */
    private static boolean ReadTableValues(Table2D table, long address, int format, int precision)
    {
    	boolean result = false;
    	
    	int xSize = table.XAxis.Values.length;
    	int ySize = 1;
    	// A table with no Y axis is treated as a single row.
    	if (table.YAxis != null)
    	{
    		ySize = table.YAxis.Values.length;
    	}
    	
    	switch (format)
    	{
	    	//Byte
	    	case 1:
	    	case 0:
	    	case 6:
	    	{
	    		int dataSize = xSize * ySize * 1; // Sizeof(Byte);
	    		
	    		PC5Driver driver = PC5Driver.GetInstance();
	    		byte[] data = driver.ReadMemory((int)address, dataSize);
	    		ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	    		int index = 0;
	    		byte dataValue = 0x00;
	    		int dataValueInt = 0;
	    		float dataValueFloat = 0.0f;
	    		float prec = 0;
	    		int y=0, x = 0;
	    		for (y=0; y<ySize; y++) 
	    		{
	    			for (x=0; x<xSize; x++) 
	    			{
	    				switch (format) 
	    				{
	    					case 1: // Sbyte:
	    						dataValue = buf.array()[index++];
	    						dataValueInt = dataValue;
	    						prec = (float)Math.pow(10.0, precision);
	    						// Signed byte with rounding. For example, 0xF6 with precision 0
	    						// gives -10.
	    						table.Data[x][y] = Math.round(dataValueInt / prec);
	    		                break;
	    		                
	    		            case 0: // Byte:
	    		            	dataValue = buf.array()[index++];
	    		            	dataValueInt = dataValue & 0xFF;
	    		            	prec = (float)Math.pow(10.0, precision);
	    		            	// No rounding here, so decimals survive. For example, byte 147
	    		            	// with precision 1 gives 14.7.
	    		            	table.Data[x][y] = dataValueInt / prec;
	    		                break;
	    		                
	    		            case 6: // Byte offset by 100, steps above 60 count double
	    		            	dataValue = buf.array()[index++];
	    		            	dataValueInt = dataValue & 0xFF;
	    		            	// For example, byte 170 gives 70, which becomes 60 + 10*2 = 80.
	    		            	// Byte 50 gives -50, which is unchanged.
	    		            	dataValueFloat = dataValueInt - 100;
	    		            	if (dataValueFloat > 60) 
	    		            	{
	    		            		dataValueFloat = 60 + ((dataValueFloat - 60) * 2);
	    		            	}
	    		            	prec = (float)Math.pow(10.0, precision);
	    		            	table.Data[x][y] = Math.round(dataValueFloat / prec);
	    		            	break;
	    		                
	    				}
	    			}
	    			
	    		}
	    		result = true;
	    		break;
	    	}
    	}
	    		
    	return result;
    }
    
    /**
     * Seeks to the table data and reads one byte per cell, in the same x-fastest order as the
     * device variant. An unknown format leaves the cells at zero but still consumes no bytes.
     */
    private static void ReadTableValues(final BinaryReader reader, Table2D table, long address, int format, int precision)
    {
    	long pos = address;
    	reader.Seek(pos, 0);
    	
    	int xSize = table.XAxis.Values.length;
    	int ySize = 1;
    	if (table.YAxis != null)
    	{
    		ySize = table.YAxis.Values.length;
    	}
    	
    	int y=0, x = 0;
		for (y=0; y<ySize; y++) 
		{
			for (x=0; x<xSize; x++) 
			{
				switch (format) 
				{
					case 1: // Sbyte:
						
						// ReadByte gives 0 to 255, so the cast back to byte restores the sign.
						int sbyteValue = (byte) reader.ReadByte();
						float prec = (float)Math.pow(10.0, precision);
						table.Data[x][y] = Math.round(sbyteValue / prec);
		                break;
		                
		            case 0: // Byte:
		            	
		            	// ReadByte is taken as 0 to 255 here, so no mask is needed, unlike the
		            	// device ByteBuffer path.
		            	int byteValue = reader.ReadByte();
		            	prec = (float)Math.pow(10.0, precision);
		            	table.Data[x][y] = byteValue / prec;
		                break;
		                
		            case 6: // Byte offset by 100, steps above 60 count double
		            	
		            	// Same encoding as format 6 on the device: subtract 100, then double any
		            	// excess above 60.
		            	int adLogValue = reader.ReadByte();
		            	adLogValue = adLogValue - 100;

		            	if (adLogValue > 60) 
		            	{
		            		adLogValue = 60 + (adLogValue - 60) * 2;
		            	}
		            	
		            	prec = (float)Math.pow(10.0, precision);
		                table.Data[x][y] = Math.round(adLogValue / prec);
		            	break;
		            	
		            default:
		            	break;
		                
				}
			}
			
		}
    }
    
    /**
     * Reads a fixed 192-byte block. Byte 0 is the element count, byte 1 is the channel code, and
     * the values start at offset 4. With 2-byte values, that block holds at most 94 elements.
     */
    private static Axis ReadAxis(long address)
    {
        Axis axis = new Axis();
        
        PC5Driver driver = PC5Driver.GetInstance();
        
        byte[] data = driver.ReadMemory((int)address, 192);
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        
        // These are raw signed bytes from the array, so the switch below must use signed
        // constants.
        axis.numElements = buf.array()[0];
        axis.Channel = buf.array()[1];

        switch (axis.Channel)
        {
        	case 0x1C:
	        	PvmReader.ReadAxisValues(buf, axis, axis.numElements, 2, 0);
	        	break;
	        
        	case 0x77:
        		PvmReader.ReadAxisValues(buf, axis, axis.numElements, 3, 2);
        		break;
        	
        	// 0xC5 as a signed byte
        	case -59:
        		PvmReader.ReadAxisValues(buf, axis, axis.numElements, 2, 1);
        		break;
	        
        	default:
        		break;
        }
        
        return axis;
    }
    
    /**
     * Reads the same 4-byte axis prefix as the device version from the stream. It then seeks
     * relative to the current index to step over the two bytes after the channel, so the values
     * start 4 bytes after the address.
     */
    private static Axis ReadAxis(final BinaryReader reader, long address)
    {
        Axis axis = new Axis();
        
        reader.Seek(address, 0);

        axis.numElements = reader.ReadByte();
        axis.Channel = reader.ReadByte();
        
        int skippedBytes = 2;
        reader.Seek(skippedBytes, reader.GetIndex());
        
        switch (axis.Channel)
        {
	        case 0x1C:
	        	PvmReader.ReadAxisValues(reader, axis, axis.numElements, 2, 0);
	        	break;
	        
        	case 0x77:
        		PvmReader.ReadAxisValues(reader, axis, axis.numElements, 3, 2);
        		break;
        	
        	case 0xC5:
        		PvmReader.ReadAxisValues(reader, axis, axis.numElements, 2, 1);
        		break;
	        
        	default:
        		break;
        }
        	
        return axis;
    }
	    
    /**
     * Reads little-endian 16-bit values starting at offset 4 of the axis block, advancing 2 bytes
     * per element. An unknown format leaves the remaining values at zero without advancing.
     */
    private static void ReadAxisValues(ByteBuffer reader, Axis axis, int numElements, int format, int precision)
    {
    	int pos = 4;
    	
    	axis.Values = new float[numElements];
    	
    	float prec = 0;
    	short shortValue = 0;
    	
	   	for (int i=0; i<numElements; i++) 
		{
	   		switch (format) 
	   		{
	   			case 2: // Short:
	   		     	shortValue = reader.getShort(pos);
	   		     	prec = (float)Math.pow(10.0, precision);
	   		     	// For example, 0x1C axes use precision 0, so the value is kept as a whole
	   		     	// number. 0xC5 axes use precision 1, so 250 becomes 25.
	   		     	axis.Values[i] = Math.round(shortValue / prec);
	   		     	pos += 2;
	   		       	break;
	   		       	
	   			case 3: // UShort:
	   				// getShort is signed, so the word is masked to read it unsigned.
	   				shortValue = reader.getShort(pos);
	   		     	prec = (float)Math.pow(10.0, precision);
	   		     	// For example, 0x77 axes divide by 100 and round, so 0xFDE8 (65000) becomes
	   		     	// 650.
	   		     	axis.Values[i] = Math.round((shortValue & 0xFFFF) / prec);
	   		     	pos += 2;
	   		       	break;
	   		}
	   	}
	     
    }
    
    /**
     * Stream counterpart that reads consecutive 16-bit words. Both format cases go through
     * ReadUInt16.
     */
    private static void ReadAxisValues(final BinaryReader reader, Axis axis, int numElements, int format, int precision)
    {
    	axis.Values = new float[numElements];
    	
    	float prec = 0;
    	int shortValue;
    	
	   	for (int i=0; i<numElements; i++) 
		{
	   		switch (format) 
	   		{
		        case 2: // Short:
		        	shortValue = reader.ReadUInt16();
		        	prec = (float)Math.pow(10.0, precision);
		        	axis.Values[i] = Math.round(shortValue / prec);
		            break;
		            
		        case 3: // UShort:
		        	shortValue = reader.ReadUInt16() & 0xFFFF;
		        	prec = (float)Math.pow(10.0, precision);
		        	axis.Values[i] = Math.round(shortValue / prec);
		            break;
	   		}
	   	}
	     
    }
    
    /**
     * Switches the options to all only when the bits for each of the four configured cylinders (1
     * shifted by each systemInfo cylinder index) are already present.
     */
    private static void ApplyAllCylinders(SystemInfoConfiguration sysInfo, CylinderOptions cyl) 
    {
        if (cyl.ContainsCylinder(1 << sysInfo.systemInfo1Cylinder) &&
            cyl.ContainsCylinder(1 << sysInfo.systemInfo2Cylinder) &&
            cyl.ContainsCylinder(1 << sysInfo.systemInfo3Cylinder) &&
            cyl.ContainsCylinder(1 << sysInfo.systemInfo4Cylinder)) 
        {
            cyl.SetToAll();
        }
    }
    
    /**
     * Checks gear bits 1<<0 up to 1<<(numGears-1), capped at six gears, and returns early on the
     * first missing bit. For example, with numGears 4, bits 1, 2, 4 and 8 must all be set. With
     * numGears 0 the loop exits at once and SetToAll runs.
     */
    private static void ApplyAllGears(SystemInfoConfiguration sysInfo, GearOptions gears) 
    {
        for (int i=0; i<6; i++) 
        { //max number of gears
            if (i >= sysInfo.numGears) 
            {
                break;
            }
            if (!gears.ContainsOption(1 << i)) 
            {
                return;
            }
        }
        gears.SetToAll();
    }


}
