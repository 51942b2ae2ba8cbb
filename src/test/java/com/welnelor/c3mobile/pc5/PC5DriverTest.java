/*
 * Exercises PC5Driver over a real HidPort connected to StandInUnit, whose FRAM bytes the tests
 * read and change directly. Before each test, connect() opens the port, reads the address tables
 * and then the configurations, because the configurations are found through the addresses in those
 * tables. After each test the driver is disconnected and the port closed. The tests check both
 * directions: the values parsed from the FRAM, and the bytes written back by SendEnableStates,
 * SendUserConfig, SendMapToDevice and ClearNetworkDevices. They also cover blocks whose size field
 * is smaller than the driver's layout, and addresses that do not fit in the memory.
 */
package com.welnelor.c3mobile.pc5;

import static com.welnelor.c3mobile.standin.StandInUnit.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.welnelor.c3mobile.hid.HidPort;
import com.welnelor.c3mobile.map.Map;
import com.welnelor.c3mobile.map.MapDataChannel;
import com.welnelor.c3mobile.map.Table2D;
import com.welnelor.c3mobile.pc5.configurations.ManufacturingConfiguration;
import com.welnelor.c3mobile.pc5.configurations.SystemBootConfiguration;
import com.welnelor.c3mobile.pc5.userConfigurations.AccelPumpUserConfiguration;
import com.welnelor.c3mobile.pc5.userConfigurations.AutoTuneUserConfiguration;
import com.welnelor.c3mobile.pc5.userConfigurations.FuelTrimConfiguration;
import com.welnelor.c3mobile.pc5.userConfigurations.QuickShifterConfiguration;
import com.welnelor.c3mobile.pc5.userConfigurations.QuickShifterKillMode;
import com.welnelor.c3mobile.pc5.userConfigurations.TPSConfiguration;
import com.welnelor.c3mobile.pvm.PVMTable;
import com.welnelor.c3mobile.pvm.PvmWriter;
import com.welnelor.c3mobile.standin.StandInUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * The driver over the real HidPort against the stand-in unit.
 */
@RunWith(RobolectricTestRunner.class)
public class PC5DriverTest {
    private final PC5Driver driver = PC5Driver.GetInstance();
    private StandInUnit unit;
    private HidPort port;

    @Before
    public void connect() {
        unit = StandInUnit.Attach();
        port = new HidPort(StandInUnit.Manager(), unit.device);
        assertTrue(port.Open());
        driver.ConnectDevice(port);
        // The address tables must be read first, because ReadConfigurations locates each block
        // through them; aFailedSizeReadIsAFailureAndNotACrash breaks one table entry to show this.
        assertTrue(driver.ReadAddressTables());
        assertTrue(driver.ReadConfigurations());
    }

    @After
    public void disconnect() {
        driver.DisconnectDevice();
        port.Close();
    }

    @Test
    public void readsTheTablesAndConfigurations() {
        assertEquals(ACCEL_PUMP, driver.featureAddressTable.accelPumpConfigAddress);
        assertEquals(AUTO_TUNE, driver.featureAddressTable.autoTuneConfigAddress);
        // An address of 0 means the unit has no start fuel block.
        assertEquals(0, driver.featureAddressTable.startFuelConfigAddress);
        assertTrue(driver.featureAddressTable.flags.GetAccelPump());
        assertFalse(driver.featureAddressTable.flags.GetQuickShift());
        assertEquals(TPS, driver.framAddressTable.tpsConfigAddress);
        assertEquals(6, driver.systemInfoConfiguration.numGears);
        // The flag value 2 has only bit 1 set, which GetCylinder2 reports and GetCylinder1 does
        // not.
        assertEquals(2, driver.widebandConfiguration.channel2Flags.GetValue());
        assertTrue(driver.widebandConfiguration.channel2Flags.GetCylinder2());
        assertFalse(driver.widebandConfiguration.channel2Flags.GetCylinder1());
        assertEquals(2, driver.networkConfiguration.numberOfDevices);

        AccelPumpUserConfiguration accelPump = driver.GetAccelPumpConfiguration();
        assertEquals(2.5f, accelPump.rateOfChangeTrigger, 0.001f);
        assertEquals(300, accelPump.duration);
        assertTrue(accelPump.enabled);
        QuickShifterConfiguration quickShifter = driver.GetQuickShifterConfiguration();
        assertEquals(3000, quickShifter.minimumRPM);
        assertEquals(0.060f, quickShifter.killTimeShift4to5, 0.0001f);
        assertEquals(0, quickShifter.killMode);
        assertTrue(quickShifter.isIgnitionCapable);
        FuelTrimConfiguration fuelTrims = driver.GetFuelTrimConfiguration();
        assertEquals(-2.0f, fuelTrims.adjustmentHigh, 0.001f);
        assertEquals(6000, fuelTrims.rpmHigh);
        TPSConfiguration tps = driver.GetTPSConfiguration();
        assertEquals(4.2f, tps.translation2Voltage, 0.001f);
    }

    @Test
    public void enableFlagsAreWrittenWithoutLosingTheFeatureAddresses() {
        // Only the quick shift flag changes in memory, because SendEnableStates writes the flags
        // word and leaves the addresses beside it alone.
        driver.featureAddressTable.flags.SetQuickShift(true);
        assertTrue(driver.SendEnableStates());

        ByteBuffer fram = unit.Fram();
        assertEquals(ACCEL_PUMP_FLAG | AUTO_TUNE_FLAG | QUICK_SHIFT_FLAG, fram.getInt(FEATURE_TABLE + 4));
        // The word at FEATURE_TABLE and the addresses at +12 and +28 must keep their values after
        // the flags word is written.
        assertEquals(0, fram.getInt(FEATURE_TABLE));
        assertEquals(QUICK_SHIFTER, fram.getInt(FEATURE_TABLE + 12));
        assertEquals(ACCEL_PUMP, fram.getInt(FEATURE_TABLE + 28));
        // Reading the tables again shows that the flag and the addresses round-trip through the
        // unit.
        assertTrue(driver.ReadAddressTables());
        assertTrue(driver.featureAddressTable.flags.GetQuickShift());
        assertEquals(AUTO_TUNE, driver.featureAddressTable.autoTuneConfigAddress);
    }

    @Test
    public void sendUserConfigWritesEachConfiguration() {
        AccelPumpUserConfiguration accelPump = driver.GetAccelPumpConfiguration();
        // SendUserConfig writes both the block and the feature's enable flag. Setting enabled to
        // false therefore clears ACCEL_PUMP_FLAG as well as writing the duration 450 at +7.
        accelPump.enabled = false;
        accelPump.duration = 450;
        assertTrue(driver.SendUserConfig(PC5Driver.ACCEL_PUMP_REQ_CODE, new Intent().putExtra("accelPump", accelPump)));
        assertEquals(450, unit.Fram().getShort(ACCEL_PUMP + 7));
        assertEquals(0, unit.Fram().getInt(FEATURE_TABLE + 4) & ACCEL_PUMP_FLAG);

        AutoTuneUserConfiguration autoTune = new AutoTuneUserConfiguration();
        // The driver offers no getter for auto-tune here, so the test builds the object itself.
        // Its size is set to the 46 bytes being read before Deserialize parses them, and FRAM_BIT
        // selects the FRAM in the address.
        autoTune.size = 46;
        autoTune.Deserialize(driver.ReadMemory(FRAM_BIT | AUTO_TUNE, 46));
        autoTune.enabled = false;
        autoTune.engineRunTime = 30;
        assertTrue(driver.SendUserConfig(PC5Driver.AUTO_TUNE_REQ_CODE, new Intent().putExtra("autoTune", autoTune)));
        // An engineRunTime of 30 is written as 30000 at +10, a factor of 1000.
        assertEquals(30000, unit.Fram().getInt(AUTO_TUNE + 10));
        // The short at +22 was not edited and keeps 15.
        assertEquals(15, unit.Fram().getShort(AUTO_TUNE + 22));
        assertEquals(0, unit.Fram().getInt(FEATURE_TABLE + 4) & AUTO_TUNE_FLAG);

        QuickShifterConfiguration quickShifter = driver.GetQuickShifterConfiguration();
        quickShifter.enabled = true;
        // Kill mode 2 sets all four bytes from +31, and None clears all four.
        quickShifter.killMode = 2;
        assertTrue(driver.SendUserConfig(PC5Driver.QUICK_SHIFT_REQ_CODE, new Intent().putExtra("quickShifter", quickShifter)));
        assertArrayEquals(new byte[] {1, 1, 1, 1}, Bytes(QUICK_SHIFTER + 31, 4));
        assertEquals(QUICK_SHIFT_FLAG, unit.Fram().getInt(FEATURE_TABLE + 4) & QUICK_SHIFT_FLAG);
        quickShifter.killMode = QuickShifterKillMode.None.GetValue();
        assertTrue(driver.SendUserConfig(PC5Driver.QUICK_SHIFT_REQ_CODE, new Intent().putExtra("quickShifter", quickShifter)));
        assertArrayEquals(new byte[] {0, 0, 0, 0}, Bytes(QUICK_SHIFTER + 31, 4));

        FuelTrimConfiguration fuelTrims = driver.GetFuelTrimConfiguration();
        fuelTrims.adjustmentMid = 4;
        assertTrue(driver.SendUserConfig(PC5Driver.FUEL_TRIMS_REQ_CODE, new Intent().putExtra("fuelTrims", fuelTrims)));
        // Fuel trim adjustments are stored times 100, so 4 becomes 400 at +12.
        assertEquals(400, unit.Fram().getShort(FUEL_TRIMS + 12));

        TPSConfiguration tps = driver.GetTPSConfiguration();
        tps.translation1Voltage = 0.45f;
        assertTrue(driver.SendUserConfig(PC5Driver.TPS_REQ_CODE, new Intent().putExtra("tps", tps)));
        // TPS voltages are stored times 1000: 0.45 becomes 450 at +12, and the unedited 4.2 stays
        // 4200 at +14.
        assertEquals(450, unit.Fram().getShort(TPS + 12));
        assertEquals(4200, unit.Fram().getShort(TPS + 14));
    }

    @Test
    public void readsTheMapAndWritesItBack() {
        Map map = driver.GetMapFromDevice();
        assertEquals(2, map.Positions.size());
        // Two positions of 8 tables give 16, so index TABLES_PER_POSITION below is the first table
        // of position 2.
        assertEquals(16, map.pvmTables.size());
        assertTrue(map.GetPosition(2).Notes.startsWith("Position 2 notes"));

        PVMTable fuel = map.pvmTables.get(TABLES_PER_POSITION);
        assertEquals(2, fuel.PositionNumber);
        assertEquals(MapDataChannel.FuelAdjustment, fuel.Table.Channel);
        Table2D table = (Table2D) fuel.Table;
        assertEquals(5000, table.XAxis.Values[2], 0);
        assertEquals(50, table.YAxis.Values[1], 0);
        // Table data is indexed [x][y], while the FRAM holds it one Y row at a time. Data[2][1]
        // therefore lives at TableOffset + 1 * RPM_AXIS.length + 2.
        assertEquals(23, table.Data[2][1], 0);
        table.Data[2][1] = 40;
        assertTrue(driver.SendMapToDevice(map));

        // Fuel is stored offset by 100 in a byte, so 40 is written as 140. The & 0xFF reads that
        // byte as unsigned.
        assertEquals(140, unit.fram[TableOffset(2, 1, FUEL) + 1 * RPM_AXIS.length + 2] & 0xFF);
        Map again = driver.GetMapFromDevice();
        assertEquals(40, ((Table2D) again.pvmTables.get(TABLES_PER_POSITION).Table).Data[2][1], 0);
        // There is one header per table.
        assertEquals(16, again.headers.size());
    }

    @Test
    public void blocksShorterThanTheirLayoutAreReadAndWrittenWithinTheirSize() {
        ByteBuffer fram = unit.Fram();
        // The first int of each block is its size. Shrinking these sizes checks that the driver
        // reads and writes only the bytes a block declares.
        fram.putInt(WIDEBAND, 10);
        fram.putInt(NETWORK, 16);
        fram.putInt(ACCEL_PUMP, 8);
        fram.putInt(QUICK_SHIFTER, 0);
        assertTrue(driver.ReadConfigurations());
        // With a size of 10, the stoich still fits and reads 14.7, but channel2Flags lies beyond
        // the size and reads as 0.
        assertEquals(14.7, driver.widebandConfiguration.stoich.doubleValue(), 0.001);
        assertEquals(0, driver.widebandConfiguration.channel2Flags.GetValue());

        assertTrue(driver.ClearNetworkDevices());
        // The network block is cleared only within its 16 bytes: byte 12 is zeroed and byte 13
        // keeps 0x08.
        assertEquals(0, unit.fram[NETWORK + 12]);
        assertEquals(0x08, unit.fram[NETWORK + 13]);

        AccelPumpUserConfiguration accelPump = driver.GetAccelPumpConfiguration();
        assertEquals(2.5f, accelPump.rateOfChangeTrigger, 0.001f);
        // With a size of 8, the duration short at +7 does not fit whole and reads 0, while the
        // trigger at +5 still reads 2.5.
        assertEquals(0, accelPump.duration);
        accelPump.rateOfChangeTrigger = 3.5f;
        assertTrue(driver.SendUserConfig(PC5Driver.ACCEL_PUMP_REQ_CODE, new Intent().putExtra("accelPump", accelPump)));
        assertEquals(35, fram.getShort(ACCEL_PUMP + 5));
        // The write stays inside the 8 bytes. The trigger becomes 35, but the fuel adjust byte at
        // +9 keeps its 10.
        assertEquals(10, fram.get(ACCEL_PUMP + 9));

        QuickShifterConfiguration quickShifter = driver.GetQuickShifterConfiguration();
        // A size of 0 does not limit this block: the full layout is still read, and below it is
        // written, keeping 55 at +27 and the kill-mode bytes.
        assertEquals(0.060f, quickShifter.killTimeShift4to5, 0.0001f);
        assertEquals(0, quickShifter.killMode);
        quickShifter.minimumRPM = 2500;
        assertTrue(driver.SendUserConfig(PC5Driver.QUICK_SHIFT_REQ_CODE, new Intent().putExtra("quickShifter", quickShifter)));
        assertEquals(2500, fram.getShort(QUICK_SHIFTER + 7));
        assertEquals(55, fram.getInt(QUICK_SHIFTER + 27));
        assertArrayEquals(new byte[] {1, 1, 0, 0}, Bytes(QUICK_SHIFTER + 31, 4));
    }

    @Test
    public void aFailedSizeReadIsAFailureAndNotACrash() {
        ByteBuffer fram = unit.Fram();
        // Pointing the quick shifter and accel pump entries at OUT_OF_RANGE still lets the tables
        // be read, but the getters for those two blocks then return null instead of throwing.
        fram.putInt(FEATURE_TABLE + 12, OUT_OF_RANGE);
        fram.putInt(FEATURE_TABLE + 28, OUT_OF_RANGE);
        assertTrue(driver.ReadAddressTables());
        assertNull(driver.GetAccelPumpConfiguration());
        assertNull(driver.GetQuickShifterConfiguration());

        // FRAM_TABLE + 48 holds an address that ReadConfigurations needs, so an unreadable size
        // there makes the whole read fail.
        fram.putInt(FRAM_TABLE + 48, OUT_OF_RANGE);
        assertTrue(driver.ReadAddressTables());
        assertFalse(driver.ReadConfigurations());

        // An unreadable entry at FRAM_TABLE + 4 makes ReadAddressTables itself fail.
        fram.putInt(FRAM_TABLE + 4, OUT_OF_RANGE);
        assertFalse(driver.ReadAddressTables());
    }

    @Test
    public void aPositionSavedToAFileReadsBack() {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "position.pvm");
        Map map = driver.GetMapFromDevice();
        // Null notes must not stop the position from being written.
        map.GetPosition(2).Notes = null;
        assertTrue(PvmWriter.ToFile(file, map, 2, driver.systemInfoConfiguration, driver.widebandConfiguration));
        Map saved = driver.GetMapFromFile(file);
        // Index 4 of the saved one-position file is compared with Cell(2, 2, FUEL, 3, 2), less the
        // fuel offset of 100.
        assertEquals(Cell(2, 2, FUEL, 3, 2) - 100, ((Table2D) saved.pvmTables.get(4).Table).Data[3][2], 0);

        map = driver.GetMapFromDevice();
        // An axis channel that the writer does not accept makes ToFile return false.
        map.pvmAxes.get(0).Axis.Channel = 0x1D;
        assertFalse(PvmWriter.ToFile(file, map, 2, driver.systemInfoConfiguration, driver.widebandConfiguration));
    }

    @Test
    public void readsTheUnitDetailsAndClearsItsNetwork() {
        // Only the top 32 bits of the GUID's most significant half are checked.
        assertEquals(0x00112233, (int) (driver.ReadGuid().getMostSignificantBits() >>> 32));
        ManufacturingConfiguration manufacturing = driver.ReadManufacturing();
        assertEquals("C3-1001", manufacturing.partNumber);
        assertEquals(7, manufacturing.mapType);
        assertEquals("SN0001234", manufacturing.serialNumber);
        SystemBootConfiguration boot = driver.ReadSystemBootInfo();
        assertEquals(2, boot.hardwareVersion);
        assertEquals("2.1.5.0", boot.bootloaderVersion);
        assertEquals("1.2.3.4", driver.ReadFirmwareInfo());
        unit.throttleMillivolts = 2500;
        // The throttle channel is reported in volts, so 2500 from the unit becomes 2.5.
        assertEquals(2.5f, driver.GetTPSChannelValue(), 0.0001f);

        assertTrue(driver.ClearNetworkDevices());
        assertEquals(0, unit.fram[NETWORK + 12]);
        assertEquals(0x08, unit.fram[NETWORK + 13]);
    }

    @Test
    public void refusesWhatItCannotSend() {
        int requests = unit.requestCount;
        // Neither read fits within its memory, and the write to 0x1000 is refused. The unchanged
        // requestCount at the end shows that none of them sent a request.
        assertNull(driver.ReadMemory(FRAM_BIT | 0x7FFC, 8));
        assertNull(driver.ReadMemory(0x1FFFFC, 8));
        assertFalse(driver.WriteMemory(0x1000, new byte[4]));

        // After disconnecting, each call below fails with false or null without reaching the unit.
        driver.DisconnectDevice();
        assertFalse(driver.SendEnableStates());
        assertFalse(driver.SendUserConfig(PC5Driver.FUEL_TRIMS_REQ_CODE, new Intent()));
        assertNull(driver.GetMapFromDevice());
        assertNull(driver.GetMapFromFile(new File("any.pvm")));
        assertEquals(requests, unit.requestCount);
    }

    /**
     * An address whose 4-byte size does not fit the FRAM, so the driver cannot read it.
     */
    private static final int OUT_OF_RANGE = 0x7FFE;

    /**
     * Copies the raw FRAM bytes, so multi-byte fields are compared byte by byte with no byte order
     * applied.
     */
    private byte[] Bytes(int offset, int count) {
        byte[] bytes = new byte[count];
        System.arraycopy(unit.fram, offset, bytes, 0, count);
        return bytes;
    }
}
