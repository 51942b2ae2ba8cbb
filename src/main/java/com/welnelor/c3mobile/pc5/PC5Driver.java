/*
 * Drives a PC5 device over a HID port through one shared instance: a caller sends a command as one
 * or more HID reports, then blocks until OnReport, called by the port's listener, has gathered the
 * reply into a shared receive buffer. Memory reads and FRAM writes are split into chunks of at
 * most 50 bytes and use one combined address space, in which FRAM offsets carry the top bit.
 * ReadAddressTables must run first, because its tables locate the blocks that ReadConfigurations,
 * the Get...Configuration readers and the write paths use. Most blocks start with a 4-byte
 * little-endian size, which is read first to learn how many bytes to fetch. The configuration
 * write paths finish by sending ClearErrors and then UpdateDevice.
 */
package com.welnelor.c3mobile.pc5;

import android.app.Activity;
import android.content.Intent;

import com.welnelor.c3mobile.hid.HidPort;
import com.welnelor.c3mobile.hid.HidReport;
import com.welnelor.c3mobile.map.Map;
import com.welnelor.c3mobile.pc5.configurations.ManufacturingConfiguration;
import com.welnelor.c3mobile.pc5.configurations.NetworkConfiguration;
import com.welnelor.c3mobile.pc5.configurations.ROFlashAddressTable;
import com.welnelor.c3mobile.pc5.configurations.SystemBootConfiguration;
import com.welnelor.c3mobile.pc5.configurations.SystemInfoConfiguration;
import com.welnelor.c3mobile.pc5.configurations.WidebandConfiguration;
import com.welnelor.c3mobile.pc5.userConfigurations.AccelPumpUserConfiguration;
import com.welnelor.c3mobile.pc5.userConfigurations.AutoTuneUserConfiguration;
import com.welnelor.c3mobile.pc5.userConfigurations.DefaultAddressTable;
import com.welnelor.c3mobile.pc5.userConfigurations.FeatureAddressTable;
import com.welnelor.c3mobile.pc5.userConfigurations.FramAddressTable;
import com.welnelor.c3mobile.pc5.userConfigurations.FuelTrimConfiguration;
import com.welnelor.c3mobile.pc5.userConfigurations.QuickShifterConfiguration;
import com.welnelor.c3mobile.pc5.userConfigurations.TPSConfiguration;
import com.welnelor.c3mobile.pvm.PvmReader;
import com.welnelor.c3mobile.pvm.PvmWriter;
import com.welnelor.c3mobile.usbV3.UsbV3Message;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements the port's report listener, so replies on the port given to ConnectDevice reach
 * OnReport.
 */
public class PC5Driver implements HidPort.ReportReceivedListener
{
    /**
     * Request codes passed to SendUserConfig; each one picks which configuration is written and
     * which Intent extra key is read, so 1 reads "accelPump".
     */
    public static final int ACCEL_PUMP_REQ_CODE = 1;
    public static final int AUTO_TUNE_REQ_CODE = 2;
    public static final int QUICK_SHIFT_REQ_CODE = 3;
    public static final int FUEL_TRIMS_REQ_CODE = 4;
    public static final int TPS_REQ_CODE = 5;

    /**
     * The public ReadMemory and WriteMemory take FRAM addresses as this base ORed with a FRAM
     * offset. As an int the base is Integer.MIN_VALUE, so the FRAM window runs from MIN_VALUE to
     * MIN_VALUE + 0x7FFF and never overlaps the non-negative flash window; offset 0x0120 becomes
     * 0x80000120.
     */
    private static final int FRAM_START_ADDRESS = 0x80000000;
    private static final int FLASH_START_ADDRESS = 0x00000000;
    /**
     * FRAM_SIZE is 0x8000 (32768) bytes and FLASH_SIZE is 0x200000 (2097152) bytes; the range
     * checks refuse any request whose end would pass these limits.
     */
    private static final int FRAM_SIZE = 0x00008000;
    private static final int FLASH_SIZE = 0x00200000;

    private HidPort hidPort;

    /**
     * readLock serializes chunked reads and writeLock serializes chunked writes; each lock is held
     * for one chunk's request and reply only.
     */
    private Lock readLock = new ReentrantLock();
    private Lock writeLock = new ReentrantLock();

    /**
     * OnReport fills this buffer as replies arrive. A reply can gather at most 4096 bytes, and a
     * message that would overflow it is not copied, although it still wakes the waiting thread.
     */
    private byte[] rxBuffer = new byte[4096];

    /**
     * Receive state shared between the sending thread and OnReport, used only while holding this
     * object's monitor: isReceiving opens the window, rxCmd filters replies by command, bytesRead
     * counts gathered bytes and isSignaled records that a matching message arrived.
     */
    private boolean isReceiving;
    private boolean isSignaled = false;
    private int bytesRead = 0;
    private PC5USBCommand rxCmd;
    /**
     * Set by ConnectDevice and cleared by DisconnectDevice; only some public methods check it.
     */
    private boolean PC5connected;

    /**
     * ReadAddressTables fills these tables and ReadConfigurations fills the configurations. They
     * stay null until those methods succeed, so callers must run them before any method that uses
     * them.
     */
    private DefaultAddressTable defaultAddressTable;
    public FramAddressTable framAddressTable;
    public FeatureAddressTable featureAddressTable;
    public SystemInfoConfiguration systemInfoConfiguration;
    private Activity activity;
    public WidebandConfiguration widebandConfiguration;
    public NetworkConfiguration networkConfiguration;

    // Singleton Constructor and Instance
    private PC5Driver() {}
    /**
     * Holder idiom: the JVM creates INSTANCE the first time INSTANCE_HOLDER is used, so
     * GetInstance is lazy, and class initialization makes creation happen once without explicit
     * locking.
     */
    private static final class INSTANCE_HOLDER { static final PC5Driver INSTANCE = new PC5Driver(); }
    public static PC5Driver GetInstance()
    {
        return INSTANCE_HOLDER.INSTANCE;
    }

    /**
     * Registers this driver so replies arrive at OnReport. It must run before any request, since
     * every send path uses hidPort.
     */
    public synchronized void ConnectDevice(HidPort port)
    {
        this.hidPort = port;
        this.hidPort.RegisterReportListener(this);
        this.PC5connected = true;
    }

    /**
     * Only clears the flag; hidPort and this driver's listener registration are left in place.
     */
    public void DisconnectDevice()
    {
        this.PC5connected = false;
    }

    /**
     * Opens a receive window for cmd and discards anything gathered before. It must run before the
     * request is written, so that a fast reply passes OnReport's isReceiving check. The send loops
     * call it once per report, so only data that arrives after the last report's call is kept.
     */
    private void BeginReceive(PC5USBCommand cmd)
    {
        synchronized(this)
        {
            this.rxCmd = cmd;
            this.bytesRead = 0;
            this.isReceiving = true;
        }
    }

    /**
     * Blocks on this object's monitor until the reply is complete, then returns a copy of the
     * gathered bytes; it returns null on timeout, short data or interruption. With byteCount above
     * 0 it waits in steps of timeout ms, loops while OnReport keeps signaling and stops at the
     * first step with no signal, so a reply can take longer than timeout as long as parts keep
     * arriving. With byteCount 0 it waits once and succeeds on any signal, even one that carried
     * no data.
     */
    private byte[] CompleteReceive(int byteCount, int timeout)
    {
        byte[] retData = null;
        boolean retVal = false;

        try
        {
            synchronized(this)
            {
                if(byteCount != 0)
                {
                    // Bytes that arrived before this call are already counted in bytesRead, so a
                    // reply that came in before the wait started passes without waiting.
                    while(this.bytesRead < byteCount)
                    {
                        // wait releases the monitor so OnReport can append. A return with
                        // isSignaled still false is treated as a timeout and ends the loop.
                        this.wait(timeout);
                        if(this.isSignaled)
                        {
                            this.isSignaled = false;
                        }
                        else
                        {
                            break;
                        }
                    }
                    // With byteCount 51 and replies of 30 and 21 bytes, the loop runs twice and
                    // succeeds with 51 bytes.
                    if(this.bytesRead >= byteCount)
                    {
                        retVal = true;
                    }
                }
                else
                {
                    this.wait(timeout);
                    if(this.isSignaled)
                    {
                        retVal = true;
                    }
                    this.isSignaled = false;
                }

                if(retVal)
                {
                    // Copies exactly bytesRead bytes. This can be more than byteCount when the
                    // last message brings extra, so callers check the length themselves.
                    retData = new byte[this.bytesRead];
                    System.arraycopy(this.rxBuffer, 0, retData, 0, this.bytesRead);
                }

                this.isReceiving = false;
            }
        }
        catch(InterruptedException e) { }

        return retData;
    }

    /**
     * Called when the port delivers a message. The message is accepted only while a receive window
     * is open for the same command, so replies to other commands are ignored. Data is appended
     * after what is already gathered, and isSignaled plus notify wake the thread waiting in
     * CompleteReceive, even when the message carries no data.
     */
    @Override
    public void OnReport(UsbV3Message msg)
    {
        synchronized(this)
        {
            if(this.isReceiving && msg != null && this.rxCmd == msg.command)
            {
                // With 4090 bytes already gathered, a 10-byte message is skipped but a 6-byte one
                // fills the buffer exactly.
                if(msg.GetLength() > 0 && msg.data != null && msg.data.length <= this.rxBuffer.length - this.bytesRead)
                {
                    System.arraycopy(msg.data, 0, this.rxBuffer, this.bytesRead, msg.data.length);
                    this.bytesRead += msg.data.length;
                }
                this.isSignaled = true;
                this.notify();
            }
        }
    }

    /**
     * Reads 16 bytes at flash offset 0x20000 and converts them with toUUID; returns null if the
     * read fails.
     */
    public UUID ReadGuid()
    {
        UUID guid = null;
        byte[] bytes = this.ReadMemory(PC5Driver.FLASH_START_ADDRESS + 0x00020000, 16);
        if(bytes != null)
        {
            guid = this.toUUID(bytes);
        }

        return guid;
    }

    /**
     * Converts a correctly binary encoded GUID to a UUID.
     * @param binaryEncoding the binary encoded guid
     * @return the UUID instance
     */
    public UUID toUUID(byte[] binaryEncoding)
    {
        // Reorders a mixed-endian GUID: the first 4-byte field and the two 2-byte fields are
        // byte-reversed, and the last 8 bytes are copied as they are. Bytes 00 11 22 33 44 55 66
        // 77 88 99 AA BB CC DD EE FF give 33221100-5544-7766-8899-aabbccddeeff. An input shorter
        // than 16 bytes throws BufferUnderflowException.
        ByteBuffer source = ByteBuffer.wrap(binaryEncoding);
        ByteBuffer target = ByteBuffer.allocate(16).order(
                ByteOrder.LITTLE_ENDIAN).putInt(source.getInt())
                .putShort(source.getShort()).putShort(source.getShort())
                .order(ByteOrder.BIG_ENDIAN).putLong(source.getLong());
        ((Buffer)target).rewind();
        // rewind set the position back to 0 and target is now big-endian, so the two longs are
        // read as the most and least significant halves.
        return new UUID(target.getLong(), target.getLong());
    }

    /**
     * Builds the 56-byte manufacturing block from two flash reads placed back to back: 24 bytes
     * from offset 0x20000, starting with the 16 GUID bytes, then 32 bytes from offset 0x6100.
     * Returns null, without calling Deserialize, if either read fails.
     */
    public ManufacturingConfiguration ReadManufacturing()
    {
        ManufacturingConfiguration manufacturing = null;

        ByteBuffer bytes = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
        byte[] part = this.ReadMemory(PC5Driver.FLASH_START_ADDRESS + 0x00020000, 24);
        if(part != null)
        {
            bytes.put(part);
            part = this.ReadMemory(PC5Driver.FLASH_START_ADDRESS + 0x00006100, 32);
            if(part != null)
            {
                bytes.put(part);
                manufacturing = new ManufacturingConfiguration();
                manufacturing.Deserialize(bytes.array());
            }
        }

        return manufacturing;
    }

    /**
     * Sends GetBootInfo and accepts only a 33-byte reply whose first byte is 0; the whole reply,
     * status byte included, goes to Deserialize.
     */
    public SystemBootConfiguration ReadSystemBootInfo()
    {
        SystemBootConfiguration systemBootInfo = null;

        UsbV3Message request = new UsbV3Message();
        request.route = UsbV3Message.RandomRoute();
        request.command = PC5USBCommand.GetBootInfo;

        HidReport[] reports = HidReport.GetReports(request, this.hidPort.getOutPacketSize());
        for(int i=0; i<reports.length; i++)
        {
            this.BeginReceive(PC5USBCommand.GetBootInfo);
            this.hidPort.WriteBytes(request.ToBytes(reports[i]));
        }

        // CompleteReceive(1) returns as soon as any data has arrived, so the length check below
        // decides whether the reply is complete; a reply split over several messages fails here
        // instead of being waited for.
        int reportCount = 1;
        byte[] readBuffer = this.CompleteReceive(reportCount, 1000);

        if(readBuffer != null && readBuffer.length == reportCount * 32 + 1 && readBuffer[0] == 0x00)
        {
            systemBootInfo = new SystemBootConfiguration();
            systemBootInfo.Deserialize(readBuffer);
        }

        return systemBootInfo;
    }

    public String ReadFirmwareInfo()
    {
        String firmwareInfo = null;

        UsbV3Message request = new UsbV3Message();
        request.route = UsbV3Message.RandomRoute();
        request.command = PC5USBCommand.GetFirmwareInfo;

        HidReport[] reports = HidReport.GetReports(request, this.hidPort.getOutPacketSize());
        for(int i=0; i<reports.length; i++)
        {
            this.BeginReceive(PC5USBCommand.GetFirmwareInfo);
            this.hidPort.WriteBytes(request.ToBytes(reports[i]));
        }

        int reportCount = 1;
        byte[] readBuffer = this.CompleteReceive(reportCount, 1000);

        if(readBuffer != null && readBuffer.length == 8)
        {
            // & 0xFF turns each signed byte into a value from 0 to 255, so 0xFF prints as 255 and
            // not -1.
            firmwareInfo = (readBuffer[3] & 0xFF) + "." + (readBuffer[2] & 0xFF) + "." + (readBuffer[1] & 0xFF) + "." + (readBuffer[0] & 0xFF);
        }

        return firmwareInfo;
    }

    /**
     * Walks a chain of tables: the 24-byte default table at flash offset 0x5000 gives the FRAM
     * table's offset, and the FRAM table gives the feature table's offset. Each step runs only if
     * the one before it succeeded. On a false return, the fields set so far keep whatever was
     * filled, which can be a new, unfilled object.
     */
    public boolean ReadAddressTables()
    {
        boolean result = false;

        byte[] data = this.ReadMemory(FLASH_START_ADDRESS + 0x00005000, 24);
        if(data != null)
        {
            this.defaultAddressTable = new DefaultAddressTable();
            this.defaultAddressTable.Deserialize(data);

            this.framAddressTable = new FramAddressTable();

            // get FRAM address table size (only if different than defined structure size...)
            data = this.ReadMemory(FRAM_START_ADDRESS | this.defaultAddressTable.framTableAddress, 4);
            if(data == null)
            {
                return false;
            }
            // Each table begins with its own 4-byte little-endian size. A stored size of 0 means
            // the built-in default length. The raw value, including 0, is kept in
            // the size field for Deserialize.
            ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            int size = bytes.getInt(0);
            this.framAddressTable.size = size;
            if(size == 0)
            {
                size = FramAddressTable.defaultSize;
            }

            // read FRAM address table data
            data = this.ReadMemory(FRAM_START_ADDRESS | this.defaultAddressTable.framTableAddress, size);
            if(data != null)
            {
                this.framAddressTable.Deserialize(data);

                this.featureAddressTable = new FeatureAddressTable();

                // get feature address table size (only if different than defined structure size...)
                data = this.ReadMemory(FRAM_START_ADDRESS | this.framAddressTable.featureTableAddress, 4);
                if(data == null)
                {
                    return false;
                }
                bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                size = bytes.getInt(0);
                this.featureAddressTable.size = size;
                if(size == 0)
                {
                    size = FeatureAddressTable.defaultSize;
                }

                // read feature address table data
                data = this.ReadMemory(FRAM_START_ADDRESS | this.framAddressTable.featureTableAddress, size);
                if(data != null)
                {
                    this.featureAddressTable.Deserialize(data);

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Reads the read-only flash address table, then the system info block it points to, then the
     * optional wideband and network blocks from FRAM. It needs defaultAddressTable and
     * framAddressTable from ReadAddressTables and returns false without them or on any failed
     * read. Each block uses the same size-prefix scheme: a 4-byte size, where 0 means the class
     * default, then a read of that many bytes from the same address.
     */
    public boolean ReadConfigurations()
    {
        boolean result = false;

        if(this.defaultAddressTable != null)
        {
            ROFlashAddressTable flashAddressTable = new ROFlashAddressTable();

            // get ROM address table size (only if different than defined structure size...)
            byte[] data = this.ReadMemory(this.defaultAddressTable.roFlashTableAddress, 4);
            if(data == null)
            {
                return false;
            }
            ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            int size = bytes.getInt(0);
            flashAddressTable.size = size;
            if(size == 0)
            {
                size = ROFlashAddressTable.defaultSize;
            }

            // read ROM address table
            data = this.ReadMemory(this.defaultAddressTable.roFlashTableAddress, size);
            if(data != null)
            {
                flashAddressTable.Deserialize(data);

                // get system info config size
                data = this.ReadMemory(flashAddressTable.systemInfoConfigAddress, 4);
                if(data == null)
                {
                    return false;
                }
                bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                size = bytes.getInt(0);
                this.systemInfoConfiguration = new SystemInfoConfiguration();
                this.systemInfoConfiguration.size = size;
                if(size == 0)
                {
                    size = SystemInfoConfiguration.defaultSize;
                }

                // read system info config
                data = this.ReadMemory(flashAddressTable.systemInfoConfigAddress, size);
                if(data != null)
                {
                    this.systemInfoConfiguration.DeserializeFromDevice(data);

                    // System info is already stored at this point, so a missing FRAM table returns
                    // false with systemInfoConfiguration filled.
                    if(this.framAddressTable != null)
                    {
                        // get wideband config data
                        if(this.framAddressTable.widebandConfigAddress != 0)
                        {
                            // get wideband config size
                            data = this.ReadMemory(FRAM_START_ADDRESS | this.framAddressTable.widebandConfigAddress, 4);
                            if(data == null)
                            {
                                return false;
                            }
                            bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                            size = bytes.getInt(0);
                            this.widebandConfiguration = new WidebandConfiguration();
                            this.widebandConfiguration.size = size;
                            if(size == 0)
                            {
                                size = WidebandConfiguration.defaultSize;
                            }

                            data = this.ReadMemory(FRAM_START_ADDRESS | this.framAddressTable.widebandConfigAddress, size);
                            if(data != null)
                            {
                                this.widebandConfiguration.DeserializeFromDevice(data);
                            }
                            else // error reading wideband config
                            {
                                return false;
                            }
                        }

                        // get network configuration data
                        if(this.framAddressTable.networkConfigAddress != 0)
                        {
                            // get network config size
                            data = this.ReadMemory(FRAM_START_ADDRESS | this.framAddressTable.networkConfigAddress, 4);
                            if(data == null)
                            {
                                return false;
                            }
                            bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                            size = bytes.getInt(0);
                            this.networkConfiguration = new NetworkConfiguration();
                            this.networkConfiguration.size = size;
                            if(size == 0)
                            {
                                size = NetworkConfiguration.defaultSize;
                            }

                            data = this.ReadMemory(FRAM_START_ADDRESS | this.framAddressTable.networkConfigAddress, size);
                            if(data != null)
                            {
                                this.networkConfiguration.Deserialize(data);
                            }
                            else // error reading network config
                            {
                                return false;
                            }
                        }
                    }
                    else // error reading fram address table
                    {
                        return false;
                    }

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Writes one user configuration, chosen by requestCode, from the Intent extra with the
     * matching key, then sends ClearErrors and UpdateDevice; returns true only if every write and
     * both commands succeed. For the accel pump, auto tune and quick shifter codes, the enable
     * flag is set in the cached feature table and the whole table is written before the block
     * itself; fuel trims and TPS write only their block. An unknown code writes nothing but still
     * sends both commands.
     */
    public boolean SendUserConfig(int requestCode, Intent data)
    {
        boolean result = false;

        if(this.PC5connected)
        {
            if(requestCode == PC5Driver.ACCEL_PUMP_REQ_CODE)
            {
                AccelPumpUserConfiguration accelPump = data.getParcelableExtra("accelPump");

                // write enabled flag
                this.featureAddressTable.flags.SetAccelPump(accelPump.enabled);
                // The whole feature table is serialized, so every flag and offset in the cached
                // copy is written back, not only this flag.
                if(!this.WriteMemory(FRAM_START_ADDRESS | this.framAddressTable.featureTableAddress, this.featureAddressTable.Serialize()))
                {
                    return false;
                }

                // write accel pump config
                if(!this.WriteMemory(FRAM_START_ADDRESS | this.featureAddressTable.accelPumpConfigAddress, accelPump.Serialize()))
                {
                    return false;
                }
            }
            else if(requestCode == PC5Driver.AUTO_TUNE_REQ_CODE)
            {
                AutoTuneUserConfiguration autoTune = data.getParcelableExtra("autoTune");

                // write enabled flag
                this.featureAddressTable.flags.SetAutoTune(autoTune.enabled);
                if(!this.WriteMemory(FRAM_START_ADDRESS | this.framAddressTable.featureTableAddress, this.featureAddressTable.Serialize()))
                {
                    return false;
                }

                // write auto tune config
                if(!this.WriteMemory(FRAM_START_ADDRESS | this.featureAddressTable.autoTuneConfigAddress, autoTune.Serialize()))
                {
                    return false;
                }
            }
            else if(requestCode == PC5Driver.QUICK_SHIFT_REQ_CODE)
            {
                QuickShifterConfiguration quickShifter = data.getParcelableExtra("quickShifter");

                // write enabled flag
                this.featureAddressTable.flags.SetQuickShift(quickShifter.enabled);
                if(!this.WriteMemory(FRAM_START_ADDRESS | this.framAddressTable.featureTableAddress, this.featureAddressTable.Serialize()))
                {
                    return false;
                }

                // write quick shifter config
                if(!this.WriteMemory(FRAM_START_ADDRESS | this.featureAddressTable.quickShifterConfigAddress, quickShifter.Serialize(this.systemInfoConfiguration)))
                {
                    return false;
                }
            }
            else if(requestCode == PC5Driver.FUEL_TRIMS_REQ_CODE)
            {
                FuelTrimConfiguration fuelTrims = data.getParcelableExtra("fuelTrims");

                // write fuel trims config
                if(!this.WriteMemory(FRAM_START_ADDRESS | this.framAddressTable.globalTrimConfigAddress, fuelTrims.Serialize()))
                {
                    return false;
                }
            }
            else if(requestCode == PC5Driver.TPS_REQ_CODE)
            {
                TPSConfiguration tps = data.getParcelableExtra("tps");

                // write TPS config
                if(!this.WriteMemory(FRAM_START_ADDRESS | this.framAddressTable.tpsConfigAddress, tps.Serialize()))
                {
                    return false;
                }
            }

            // UpdateDevice is sent only if ClearErrors first returned 0.
            if(this.ClearErrors())
            {
                if(this.UpdateDevice())
                {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Loads the map from the table list address given by the default table; returns null when not
     * connected or when that address is 0. The system info and wideband configurations are passed
     * as they are, which is null if ReadConfigurations did not fill them.
     */
    public Map GetMapFromDevice()
    {
        Map map = null;

        if(this.PC5connected)
        {
            if(this.defaultAddressTable.tableListAddress != 0)
            {
                map = PvmReader.FromDevice(this.systemInfoConfiguration, this.widebandConfiguration, this.defaultAddressTable.tableListAddress);
            }
        }

        return map;
    }

    /**
     * Reads a map file through PvmReader. The only condition is the connected flag, and this
     * method sends no request itself.
     */
    public Map GetMapFromFile(File fileOpened)
    {
        Map map = null;

        if(this.PC5connected)
        {
            map = PvmReader.FromFile(fileOpened);
        }

        return map;
    }

    /**
     * Writes the map inside an edit-mode session: EnterEditMode, then the table write at the
     * default table's table list address, then ExitEditMode. Returns true only if all three
     * succeed. It does not check the connected flag and needs defaultAddressTable to be set.
     */
    public boolean SendMapToDevice(Map map)
    {
        boolean result = false;

        if(this.defaultAddressTable.tableListAddress != 0)
        {
            if(this.EnterEditMode())
            {
                if(PvmWriter.ToDevice(map, this.defaultAddressTable.tableListAddress))
                {
                    //  exitEditMode request
                    if(this.ExitEditMode())
                    {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Sets the device count to 0 in the cached network configuration, writes it back, then sends
     * ClearErrors and UpdateDevice. If no network configuration was read, there is nothing to
     * clear and it returns true.
     */
    public boolean ClearNetworkDevices()
    {
        boolean result = false;

        if(this.networkConfiguration != null)
        {
            // Only the count changes; the rest of the cached configuration is written back as it
            // was read.
            this.networkConfiguration.numberOfDevices = 0;

            if(this.WriteMemory(FRAM_START_ADDRESS | this.framAddressTable.networkConfigAddress, this.networkConfiguration.Serialize()))
            {
                if(this.ClearErrors())
                {
                    if(this.UpdateDevice())
                    {
                        result = true;
                    }
                }
            }
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * Writes the cached feature table, carrying whatever enable flags callers set in
     * featureAddressTable.flags, then sends ClearErrors and UpdateDevice.
     */
    public boolean SendEnableStates()
    {
        boolean result = false;

        if(this.PC5connected)
        {
            if(this.WriteMemory(FRAM_START_ADDRESS | this.framAddressTable.featureTableAddress, this.featureAddressTable.Serialize()))
            {
                if(this.ClearErrors())
                {
                    if(this.UpdateDevice())
                    {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Thin wrappers over SendCommand, which checks the reply format that each command expects.
     */
    private boolean EnterEditMode()
    {
        return this.SendCommand(PC5USBCommand.EnterEditMode);
    }

    private boolean ExitEditMode()
    {
        return this.SendCommand(PC5USBCommand.ExitEditMode);
    }

    private boolean ClearErrors()
    {
        return this.SendCommand(PC5USBCommand.ClearErrors);
    }

    private boolean UpdateDevice()
    {
        return this.SendCommand(PC5USBCommand.UpdateDevice);
    }

    /**
     * Sends a command with no payload and checks the reply according to the command. EnterEditMode
     * and ExitEditMode need a single byte equal to 0; ClearErrors and UpdateDevice need a 4-byte
     * little-endian integer equal to 0, such as 00 00 00 00. Any other command yields false. Each
     * wait step lasts up to 1000 ms.
     */
    private boolean SendCommand(PC5USBCommand cmd)
    {
        boolean success = false;

        UsbV3Message request = new UsbV3Message();
        request.route = UsbV3Message.RandomRoute();
        request.command = cmd;

        HidReport[] reports = HidReport.GetReports(request, this.hidPort.getOutPacketSize());
        for(int i=0; i<reports.length; i++)
        {
            this.BeginReceive(cmd);
            this.hidPort.WriteBytes(request.ToBytes(reports[i]));
        }

        int reportCount = 1;
        byte[] readBuffer = this.CompleteReceive(reportCount, 1000);

        if(cmd == PC5USBCommand.EnterEditMode || cmd == PC5USBCommand.ExitEditMode)
        {
            if(readBuffer != null && readBuffer.length == reportCount && readBuffer[0] == 0x00)
            {
                success = true;
            }
        }
        else if(cmd == PC5USBCommand.ClearErrors || cmd == PC5USBCommand.UpdateDevice)
        {
            if(readBuffer != null && readBuffer.length == (reportCount * 4))
            {
                ByteBuffer bytes = ByteBuffer.wrap(readBuffer).order(ByteOrder.LITTLE_ENDIAN);
                if(bytes.getInt() == 0)
                {
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Maps a combined address to a memory and an offset: FRAM addresses drop the base, so
     * 0x80000120 reads FRAM offset 0x120, while flash addresses from 0 to 0x1FFFFF pass through
     * unchanged. Returns null when the address is in neither window or the range would run past
     * the end; FRAM offset 0x7FF0 with count 0x20 would end at 0x8010, so it is refused.
     */
    public byte[] ReadMemory(int address, int count)
    {
        byte[] memory = null;

        // FRAM is tested first. Every non-negative address lies above the end of the FRAM window,
        // so it falls through to the flash test.
        if(address >= FRAM_START_ADDRESS && address < (FRAM_START_ADDRESS + FRAM_SIZE))
        {
            if((address + count) <= (FRAM_START_ADDRESS + FRAM_SIZE))
            {
                memory = this.ReadMemory(PC5MemoryType.FRAM, address - FRAM_START_ADDRESS, count);
            }
        }
        else if(address >= FLASH_START_ADDRESS && address < (FLASH_START_ADDRESS + FLASH_SIZE))
        {
            if((address + count) <= (FLASH_START_ADDRESS + FLASH_SIZE))
            {
                memory = this.ReadMemory(PC5MemoryType.FLASH, address, count);
            }
        }

        return memory;
    }

    /**
     * Uses the same address mapping and range checks as ReadMemory; returns true only when the
     * chunked write reports success. A null data array throws.
     */
    public boolean WriteMemory(int address, byte[] data)
    {
        boolean result = false;

        if(address >= FRAM_START_ADDRESS && address < (FRAM_START_ADDRESS + FRAM_SIZE))
        {
            if((address + data.length) <= (FRAM_START_ADDRESS + FRAM_SIZE))
            {
                result = this.WriteMemory(PC5MemoryType.FRAM, address - FRAM_START_ADDRESS, data);
            }
        }
        else if(address >= FLASH_START_ADDRESS && address < (FLASH_START_ADDRESS + FLASH_SIZE))
        {
            if((address + data.length) <= (FLASH_START_ADDRESS + FLASH_SIZE))
            {
                result = this.WriteMemory(PC5MemoryType.FLASH, address, data);
            }
        }

        return result;
    }

    /**
     * Reads count bytes with ReadFlash or ReadFram requests of at most 50 bytes each and appends
     * each reply in order. Each request payload is 6 little-endian bytes, the start offset and
     * then the chunk length. Each reply must be exactly chunk length + 1 bytes, with a leading
     * status byte of 0 that is dropped. A chunk whose reply is missing, has the wrong length or
     * has a non-zero status is not counted and is requested again; an exception returns null.
     */
    private byte[] ReadMemory(PC5MemoryType memoryType, int address, int count)
    {
        byte[] memory = new byte[count];

        // Local count of bytes already placed in memory, separate from the receive field with the
        // same name.
        int bytesRead = 0;

        // read request; failed chunks are requested again
        while(bytesRead < count)
        {
            try
            {
                int readSize = (count - bytesRead);

                // read size can only be 50 bytes at a time
                if(readSize > 50)
                {
                    // With count 101, the reads are 50, then 49 instead of 50 because 51 remain,
                    // then the last 2.
                    if(readSize == 51)
                    {
                        // avoid leaving a single byte for the last read
                        readSize = 49;
                    }
                    else
                    {
                        // otherwise 50 limit
                        readSize = 50;
                    }
                }

                // Held only for this chunk and released in finally, so chunks of different reads
                // can interleave.
                this.readLock.lock();

                UsbV3Message request = new UsbV3Message(6);
                request.route = UsbV3Message.RandomRoute();
                request.command = (memoryType == PC5MemoryType.FLASH) ? PC5USBCommand.ReadFlash : PC5USBCommand.ReadFram;

                ByteBuffer bytes = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
                bytes.putInt(0, address + bytesRead);
                bytes.putShort(4, (short)readSize);

                request.data = bytes.array();

                HidReport[] reports = HidReport.GetReports(request, this.hidPort.getOutPacketSize());
                for(int i=0; i<reports.length; i++)
                {
                    // we should only have a single report...
                    if(memoryType == PC5MemoryType.FRAM)
                    {
                        this.BeginReceive(PC5USBCommand.ReadFram);
                    }
                    else // FLASH
                    {
                        this.BeginReceive(PC5USBCommand.ReadFlash);
                    }

                    this.hidPort.WriteBytes(request.ToBytes(reports[i]));
                }

                // Waits until chunk length + 1 bytes have gathered: the status byte plus the data.
                byte[] readBuffer = this.CompleteReceive(readSize + 1, 1000);

                // The length must match exactly; a longer reply counts as a failed chunk and that
                // chunk is requested again.
                if(readBuffer != null && readBuffer.length == readSize + 1 && readBuffer[0] == 0x00)
                {
                    //copy data into bytearray
                    System.arraycopy(readBuffer, 1, memory, (bytesRead), readSize);
                    bytesRead += readSize;
                }
            }
            catch(Exception e)
            {
                // Setting bytesRead to count ends the loop, so the null result is returned at
                // once.
                memory = null;
                bytesRead = count;
            }
            finally
            {
                this.readLock.unlock();
            }
        }

        return memory;
    }

    /**
     * Writes data to FRAM in chunks of at most 50 bytes, each sent as a WriteFram request; a flash
     * write returns false without sending anything. A chunk is counted only when a 4-byte reply
     * with a first byte of 0 arrives within a 2000 ms wait step; otherwise the same chunk is sent
     * again. Returns true once every chunk is acknowledged, and false on an exception.
     */
    private boolean WriteMemory(PC5MemoryType memoryType, int address, byte[] data)
    {
        boolean result = true;

        if(memoryType == PC5MemoryType.FLASH)
        {
            // TODO -- write FLASH
            result = false;
        }
        else // FRAM
        {
            int bytesWritten = 0;

            // failed chunks are written again
            while(bytesWritten < data.length)
            {
                int writeLength = (data.length - bytesWritten);

                // write size can only be 50 bytes at a time
                if(writeLength > 50)
                {
                    // 120 bytes go out as 50, 50 and 20; unlike reads, a final single byte is not
                    // adjusted.
                    writeLength = 50;
                }

                byte[] buffer = new byte[writeLength];
                System.arraycopy(data, bytesWritten, buffer, 0, writeLength);

                try
                {
                    this.writeLock.lock();

                    // write request data format
                    // (bytes 0-3) address
                    // (bytes 4-5) write size
                    UsbV3Message request = new UsbV3Message(buffer.length + 6);
                    request.route = UsbV3Message.RandomRoute();
                    request.command = PC5USBCommand.WriteFram;

                    // The buffer is 6 bytes longer than the chunk, so a 20-byte chunk gives 26
                    // bytes. The absolute puts leave the position at 0, so position(6) places the
                    // chunk right after the header.
                    ByteBuffer bytes = ByteBuffer.allocate(buffer.length + 6).order(ByteOrder.LITTLE_ENDIAN);
                    bytes.putInt(0, address + bytesWritten);
                    bytes.putShort(4, (short)buffer.length);

                    ((Buffer)bytes).position(6);
                    bytes.put(buffer);

                    request.data = bytes.array();

                    HidReport[] reports = HidReport.GetReports(request, this.hidPort.getInPacketSize());
                    for(int i=0; i<reports.length; i++)
                    {
                        this.BeginReceive(PC5USBCommand.WriteFram);
                        this.hidPort.WriteBytes(request.ToBytes(reports[i]));
                    }

                    // reply has four bytes; byte 0 is the error code (0 = success)

                    int reportCount = 1;
                    byte[] readBuffer = this.CompleteReceive(reportCount * 4, 2000);

                    if(readBuffer != null && readBuffer.length == reportCount * 4)
                    {
                        if(readBuffer[0] == 0x00)
                        {
                            bytesWritten += writeLength;
                        }
                    }
                }
                catch(Exception e)
                {
                    // Setting bytesWritten to the full length ends the loop, so false is returned
                    // at once.
                    result = false;
                    bytesWritten = data.length;
                }
                finally
                {
                    this.writeLock.unlock();
                }
            }
        }

        return result;
    }

    /**
     * Requests the status of channel 0x12 and returns its 2-byte little-endian signed reply
     * divided by 1000, so 0x1388 (5000) gives 5.0. Without a 2-byte reply it returns 0, the same
     * value as a real zero reading.
     */
    public float GetTPSChannelValue()
    {
        float channelValue = 0;

        UsbV3Message request = new UsbV3Message(1);
        request.route = UsbV3Message.RandomRoute();
        request.command = PC5USBCommand.GetChannelStatus;
        request.data[0] = (byte)0x12; // TPS channel

        HidReport[] reports = HidReport.GetReports(request, this.hidPort.getInPacketSize());
        for(int i=0; i<reports.length; i++)
        {
            this.BeginReceive(PC5USBCommand.GetChannelStatus);
            this.hidPort.WriteBytes(request.ToBytes(reports[i]));
        }

        int reportCount = 1;
        byte[] readBuffer = this.CompleteReceive(reportCount * 2, 2000);

        if(readBuffer != null && readBuffer.length == reportCount * 2)
        {
            ByteBuffer bytes = ByteBuffer.wrap(readBuffer).order(ByteOrder.LITTLE_ENDIAN);
            channelValue = bytes.getShort();
        }

        // channelValue is a float, so the division is floating-point and 1234 gives 1.234 rather
        // than 1.
        return channelValue / 1000;
    }

    /**
     * Reads the accel pump block with the size-prefix scheme, from the FRAM offset in the feature
     * table. Returns null if the feature table is not loaded or either read fails. The enabled
     * field comes from the cached feature table flags, not from this block.
     */
    public AccelPumpUserConfiguration GetAccelPumpConfiguration()
    {
        AccelPumpUserConfiguration accelPump = new AccelPumpUserConfiguration();

        if(this.featureAddressTable != null)
        {
            // get accel pump config size
            byte[] data = this.ReadMemory(FRAM_START_ADDRESS | this.featureAddressTable.accelPumpConfigAddress, 4);
            if(data == null)
            {
                return null;
            }
            ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

            int size = bytes.getInt();
            accelPump.size = size;
            // A stored size of 0 means the default length.
            if(size == 0)
            {
                size = AccelPumpUserConfiguration.defaultSize;
            }

            data = this.ReadMemory(FRAM_START_ADDRESS | this.featureAddressTable.accelPumpConfigAddress, size);
            if(data != null)
            {
                accelPump.enabled = this.featureAddressTable.flags.GetAccelPump();
                accelPump.Deserialize(data);
            }
            else // error reading user config data
            {
                accelPump = null;
            }
        }
        else
        {
            accelPump = null;
        }

        return accelPump;
    }

    /**
     * Works like the accel pump reader, but the quick shifter block also needs
     * systemInfoConfiguration to decode, which is null until ReadConfigurations fills it.
     */
    public QuickShifterConfiguration GetQuickShifterConfiguration()
    {
        QuickShifterConfiguration quickShifter = new QuickShifterConfiguration();

        if(this.featureAddressTable != null)
        {
            // get quick shifter config size
            byte[] data = this.ReadMemory(FRAM_START_ADDRESS | this.featureAddressTable.quickShifterConfigAddress, 4);
            if(data != null)
            {
                ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

                int size = bytes.getInt();
                quickShifter.size = size;
                if(size == 0)
                {
                    size = QuickShifterConfiguration.defaultSize;
                }

                data = this.ReadMemory(FRAM_START_ADDRESS | this.featureAddressTable.quickShifterConfigAddress, size);
                if(data != null)
                {
                    quickShifter.enabled = this.featureAddressTable.flags.GetQuickShift();
                    quickShifter.Deserialize(data, this.systemInfoConfiguration);
                }
                else // error reading user config data
                {
                    quickShifter = null;
                }
            }
            else // error reading user config data
            {
                quickShifter = null;
            }
        }
        else
        {
            quickShifter = null;
        }

        return quickShifter;
    }

    /**
     * Reads the global trim block from its offset in the FRAM table rather than the feature table;
     * returns null if that table is missing or a read fails. No enable flag is involved.
     */
    public FuelTrimConfiguration GetFuelTrimConfiguration()
    {
        FuelTrimConfiguration fuelTrims = new FuelTrimConfiguration();

        if(this.framAddressTable != null)
        {
            // get fuel trims config size
            byte[] data = this.ReadMemory(FRAM_START_ADDRESS | this.framAddressTable.globalTrimConfigAddress, 4);
            if(data != null)
            {
                ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

                int size = bytes.getInt();
                fuelTrims.size = size;
                // A stored size of 0 means the default length.
                if(size == 0)
                {
                    size = FuelTrimConfiguration.defaultSize;
                }

                data = this.ReadMemory(FRAM_START_ADDRESS | this.framAddressTable.globalTrimConfigAddress, size);
                if(data != null)
                {
                    fuelTrims.Deserialize(data);
                }
                else // error reading user config data
                {
                    fuelTrims = null;
                }
            }
            else // error reading user config data
            {
                fuelTrims = null;
            }
        }
        else
        {
            fuelTrims = null;
        }

        return fuelTrims;
    }

    /**
     * Reads the TPS block the same way, from the TPS offset in the FRAM table; returns null if the
     * table is missing or a read fails.
     */
    public TPSConfiguration GetTPSConfiguration()
    {
        TPSConfiguration tps = new TPSConfiguration();

        if(this.framAddressTable != null)
        {
            // get tps config size
            byte[] data = this.ReadMemory(FRAM_START_ADDRESS | this.framAddressTable.tpsConfigAddress, 4);
            if(data != null)
            {
                ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

                int size = bytes.getInt();
                tps.size = size;
                // A stored size of 0 means the default length.
                if(size == 0)
                {
                    size = TPSConfiguration.defaultSize;
                }

                data = this.ReadMemory(FRAM_START_ADDRESS | this.framAddressTable.tpsConfigAddress, size);
                if(data != null)
                {
                    tps.Deserialize(data);
                }
                else // error reading user config data
                {
                    tps = null;
                }
            }
            else // error reading  user config data
            {
                tps = null;
            }
        }
        else
        {
            tps = null;
        }

        return tps;
    }
}
