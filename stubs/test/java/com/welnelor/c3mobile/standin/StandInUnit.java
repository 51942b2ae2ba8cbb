// Stand-in for the engine-control unit, a USB HID device that these machines lack. It is the far
// end of Robolectric's USB host shadows: it reads the app's request reports from the connection's
// outgoing stream, carries out each command on its own flash and FRAM, and answers with reports
// in the same layout. Its memory starts with the tables, configurations and map laid out below.
package com.welnelor.c3mobile.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.welnelor.c3mobile.pc5.PC5USBCommand;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class StandInUnit {
    public static final int PACKET_SIZE = 64;
    public static final int FRAM_BIT = 0x80000000;

    // Flash layout
    public static final int DEFAULT_TABLE = 0x5000;
    public static final int RO_FLASH_TABLE = 0x5100;
    public static final int SYSTEM_INFO = 0x5200;
    public static final int MANUFACTURING_SERIAL = 0x6100;
    public static final int MANUFACTURING_PART = 0x20000;

    // FRAM layout: the map's tables start at 0 and its notes at 0x7800, where the app writes them
    public static final int TABLES = 0x0000;
    public static final int TABLE_LIST = 0x6000;
    public static final int NOTES = 0x7800;
    public static final int FRAM_TABLE = 0x7A00;
    public static final int FEATURE_TABLE = 0x7A50;
    public static final int ACCEL_PUMP = 0x7A80;
    public static final int QUICK_SHIFTER = 0x7A90;
    public static final int FUEL_TRIMS = 0x7AC0;
    public static final int TPS = 0x7AE0;
    public static final int WIDEBAND = 0x7B20;
    public static final int NETWORK = 0x7B30;
    public static final int REV_XTEND = 0x7B50;
    public static final int AUTO_TUNE = 0x7B60;

    // Feature flag bits
    public static final int REV_LIMIT_FLAG = 1 << 1;
    public static final int QUICK_SHIFT_FLAG = 1 << 2;
    public static final int REV_XTEND_FLAG = 1 << 3;
    public static final int ACCEL_PUMP_FLAG = 1 << 4;
    public static final int AUTO_TUNE_FLAG = 1 << 6;

    // The map: two positions, two cylinders, one table of each kind per cylinder
    public static final int[] POSITIONS = {1, 2};
    public static final int[] FUEL_CHANNELS = {-48, -47};
    public static final int[] TARGET_AFR_CHANNELS = {124, 125};
    public static final int[] SHORT_TERM_TRIM_CHANNELS = {122, 123};
    public static final int[] LONG_TERM_TRIM_CHANNELS = {126, 127};
    public static final short[] RPM_AXIS = {1000, 3000, 5000, 7000};
    public static final short[] TPS_AXIS = {0, 50, 100};
    public static final int TABLE_SIZE = RPM_AXIS.length * TPS_AXIS.length;
    public static final int TABLES_PER_POSITION = 8;
    // The kinds of table, in header order within a cylinder
    public static final int FUEL = 0, TARGET_AFR = 1, SHORT_TERM_TRIM = 2, LONG_TERM_TRIM = 3;

    private static volatile StandInUnit current;

    public final byte[] flash = new byte[0x200000];
    public final byte[] fram = new byte[0x8000];
    public final UsbDevice device;
    public volatile short throttleMillivolts = 500;
    public volatile int requestCount;

    private UsbDeviceConnection connection;
    private OutputStream replyPipe;

    private StandInUnit() {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, PACKET_SIZE, 1);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, PACKET_SIZE, 1);
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "unit", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {hid});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x10C4, 0x0001, 0, 0, 0, "Stand-in",
                "Unit", "1.0", new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        LayOutFlash(ByteBuffer.wrap(flash).order(ByteOrder.LITTLE_ENDIAN));
        LayOutFram(ByteBuffer.wrap(fram).order(ByteOrder.LITTLE_ENDIAN));
    }

    /**
     * Plugs a new unit in, with permission granted; a unit plugged in before stops serving.
     */
    public static StandInUnit Attach() {
        StandInUnit unit = new StandInUnit();
        current = unit;
        shadowOf(Manager()).addOrUpdateUsbDevice(unit.device, true);
        return unit;
    }

    /**
     * Unplugs the unit: Android removes it and broadcasts the detach.
     */
    public void Detach() {
        current = null;
        shadowOf(Manager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public static UsbManager Manager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    public ByteBuffer Fram() {
        return ByteBuffer.wrap(fram).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * The FRAM offset of a map table, counted in the order of the table headers.
     */
    public static int TableOffset(int position, int cylinder, int kind) {
        return TABLES + ((position - 1) * TABLES_PER_POSITION + (cylinder - 1) * 4 + kind) * TABLE_SIZE;
    }

    static void Plug(UsbDeviceConnection connection, OutputStream replyPipe) {
        final StandInUnit unit = current;
        unit.connection = connection;
        unit.replyPipe = replyPipe;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                unit.Serve();
            }
        }, "StandInUnit");
        thread.setDaemon(true);
        thread.start();
    }

    private void LayOutFlash(ByteBuffer f) {
        f.putInt(DEFAULT_TABLE, 24);
        f.putInt(DEFAULT_TABLE + 4, FRAM_BIT | TABLE_LIST);
        f.putInt(DEFAULT_TABLE + 12, FRAM_TABLE);
        f.putInt(DEFAULT_TABLE + 20, RO_FLASH_TABLE);

        f.putInt(RO_FLASH_TABLE, 20);
        f.putInt(RO_FLASH_TABLE + 4, SYSTEM_INFO);

        // 4 channels, 2 cylinders, 6 gears; channels 1 and 2 fuel, 3 and 4 ignition
        f.putInt(SYSTEM_INFO, 23);
        f.position(SYSTEM_INFO + 4);
        f.put(new byte[] {4, 2, 6, 0, 1, 0, 1, 1, 1, 2, 2});

        f.position(MANUFACTURING_PART);
        f.put(new byte[] {0x33, 0x22, 0x11, 0x00});
        f.put("C3-1001".getBytes(StandardCharsets.US_ASCII));
        f.putInt(MANUFACTURING_PART + 20, 7);
        f.position(MANUFACTURING_SERIAL + 16);
        f.put("SN0001234".getBytes(StandardCharsets.US_ASCII));
    }

    private void LayOutFram(ByteBuffer f) {
        f.putInt(FRAM_TABLE, 68);
        f.putInt(FRAM_TABLE + 4, FEATURE_TABLE);
        f.putInt(FRAM_TABLE + 8, TPS);
        f.putInt(FRAM_TABLE + 32, WIDEBAND);
        f.putInt(FRAM_TABLE + 48, NETWORK);
        f.putInt(FRAM_TABLE + 64, FUEL_TRIMS);

        // Size 0 stands for the default 44 bytes; start fuel (and the features after it) is absent
        f.putInt(FEATURE_TABLE, 0);
        f.putInt(FEATURE_TABLE + 4, ACCEL_PUMP_FLAG | AUTO_TUNE_FLAG);
        f.putInt(FEATURE_TABLE + 12, QUICK_SHIFTER);
        f.putInt(FEATURE_TABLE + 20, REV_XTEND);
        f.putInt(FEATURE_TABLE + 28, ACCEL_PUMP);
        f.putInt(FEATURE_TABLE + 32, AUTO_TUNE);

        // mode 1, trigger 2.5, duration 300, adjustment 10
        f.putInt(ACCEL_PUMP, 10);
        f.put(ACCEL_PUMP + 4, (byte) 1);
        f.putShort(ACCEL_PUMP + 5, (short) 25);
        f.putShort(ACCEL_PUMP + 7, (short) 300);
        f.put(ACCEL_PUMP + 9, (byte) 10);

        // one kill time for all shifts, min 3000 RPM, interval 200, kill on the fuel channels
        f.putInt(QUICK_SHIFTER, 35);
        f.putShort(QUICK_SHIFTER + 7, (short) 3000);
        f.putShort(QUICK_SHIFTER + 9, (short) 200);
        for (int shift = 0; shift < 5; shift++) {
            f.putInt(QUICK_SHIFTER + 11 + 4 * shift, 75 - 5 * shift);
        }
        f.put(QUICK_SHIFTER + 31, (byte) 1);
        f.put(QUICK_SHIFTER + 32, (byte) 1);

        // bands split at 3000 and 6000 RPM; trims +3, 0 and -2 percent
        f.putShort(FUEL_TRIMS + 4, (short) 3000);
        f.putShort(FUEL_TRIMS + 6, (short) 500);
        f.putShort(FUEL_TRIMS + 8, (short) 6000);
        f.putShort(FUEL_TRIMS + 10, (short) 300);
        f.putShort(FUEL_TRIMS + 14, (short) -200);

        // closed at 0.6 V, open at 4.2 V
        f.putInt(TPS, 52);
        f.put(TPS + 11, (byte) 2);
        f.putShort(TPS + 12, (short) 600);
        f.putShort(TPS + 14, (short) 4200);
        f.putShort(TPS + 34, (short) 1000);

        // two wideband channels on cylinders 1 and 2, stoich 14.70
        f.putInt(WIDEBAND, 15);
        f.put(WIDEBAND + 4, (byte) 2);
        f.putShort(WIDEBAND + 5, (short) 1470);
        f.put(WIDEBAND + 10, (byte) 1);
        f.put(WIDEBAND + 14, (byte) 2);

        // a WB2 and an SFM on the network
        f.putInt(NETWORK, 23);
        f.put(NETWORK + 12, (byte) 2);
        f.put(NETWORK + 13, (byte) 0x08);
        f.put(NETWORK + 14, (byte) 0x02);

        f.putInt(REV_XTEND, 8);
        // run time 2.5 s, positive throttle rate-of-change limit 150 (stored as 15)
        f.putInt(AUTO_TUNE, 46);
        f.putInt(AUTO_TUNE + 10, 2500);
        f.putShort(AUTO_TUNE + 22, (short) 15);

        LayOutMap(f);
    }

    /**
     * Lays the map out as the app writes it: the header list, the headers and the two shared axes
     * at TABLE_LIST, the tables from FRAM 0 in header order, and 256 bytes of notes per position.
     */
    private void LayOutMap(ByteBuffer f) {
        int headers = POSITIONS.length * TABLES_PER_POSITION;
        int xAxis = TABLE_LIST + 8 + 16 * headers;
        int yAxis = xAxis + 4 + 2 * RPM_AXIS.length;
        f.putInt(TABLE_LIST, headers);
        f.putInt(TABLE_LIST + 4, FRAM_BIT | (TABLE_LIST + 8));
        PutAxis(f, xAxis, 0x1C, RPM_AXIS, 1);
        PutAxis(f, yAxis, 0xC5, TPS_AXIS, 10);

        int header = TABLE_LIST + 8;
        for (int position : POSITIONS) {
            for (int cylinder = 1; cylinder <= 2; cylinder++) {
                int[] channels = {FUEL_CHANNELS[cylinder - 1], TARGET_AFR_CHANNELS[cylinder - 1],
                        SHORT_TERM_TRIM_CHANNELS[cylinder - 1], LONG_TERM_TRIM_CHANNELS[cylinder - 1]};
                int[] classes = {0, 2, 3, 4};
                for (int kind = FUEL; kind <= LONG_TERM_TRIM; kind++) {
                    int table = TableOffset(position, cylinder, kind);
                    f.put(header, (byte) (position | 0x40 | 0x80));
                    f.put(header + 1, (byte) classes[kind]);
                    f.put(header + 2, (byte) 0);
                    f.put(header + 3, (byte) channels[kind]);
                    f.putInt(header + 4, FRAM_BIT | xAxis);
                    f.putInt(header + 8, FRAM_BIT | yAxis);
                    f.putInt(header + 12, FRAM_BIT | table);
                    header += 16;
                    for (int y = 0; y < TPS_AXIS.length; y++) {
                        for (int x = 0; x < RPM_AXIS.length; x++) {
                            f.put(table + y * RPM_AXIS.length + x, (byte) Cell(position, cylinder, kind, x, y));
                        }
                    }
                }
            }
            f.position(NOTES + 256 * (position - 1));
            f.put(("Position " + position + " notes").getBytes(StandardCharsets.US_ASCII));
        }
    }

    /**
     * The raw byte of a table cell at first: fuel (stored +100) of 10 per position plus x + y,
     * target AFR of 13.0 to 13.3, no short-term trims, and long-term trims of 5, 10, 15 and 20
     * along x in position 1 and of 4 in position 2.
     */
    public static int Cell(int position, int cylinder, int kind, int x, int y) {
        switch (kind) {
            case FUEL:
                return 100 + 10 * position + x + y;
            case TARGET_AFR:
                return 130 + x;
            case LONG_TERM_TRIM:
                return position == 1 ? 5 * (x + 1) : 4;
            default:
                return 0;
        }
    }

    private static void PutAxis(ByteBuffer f, int address, int channel, short[] values, int scale) {
        f.put(address, (byte) values.length);
        f.put(address + 1, (byte) channel);
        for (int i = 0; i < values.length; i++) {
            f.putShort(address + 4 + 2 * i, (short) (values[i] * scale));
        }
    }

    /**
     * Gathers each request from its reports as UsbV3Message does and answers it. Robolectric's
     * pipe only wakes a blocked reader once a second, so the stream is polled instead.
     */
    private void Serve() {
        try {
            InputStream requests = shadowOf(connection).getOutgoingDataStream();
            byte[] report = new byte[PACKET_SIZE];
            byte[] data = null;
            int route = 0;
            short command = 0;
            int received = 0;
            while (current == this) {
                if (requests.available() < PACKET_SIZE) {
                    Thread.sleep(1);
                    continue;
                }
                int read = 0;
                while (read < PACKET_SIZE) {
                    read += requests.read(report, read, PACKET_SIZE - read);
                }
                ByteBuffer r = ByteBuffer.wrap(report).order(ByteOrder.LITTLE_ENDIAN);
                if (data == null || r.getInt(0) != route) {
                    route = r.getInt(0);
                    command = r.getShort(4);
                    data = new byte[Math.max(0, r.getShort(6) - 4)];
                    received = Math.min(data.length, PACKET_SIZE - 8);
                    System.arraycopy(report, 8, data, 0, received);
                } else {
                    int part = Math.min(data.length - received, PACKET_SIZE - 5);
                    System.arraycopy(report, 5, data, received, part);
                    received += part;
                }
                if (received == data.length) {
                    Answer(route, command, data);
                    data = null;
                }
            }
        } catch (Exception e) {
            // the app closed the connection
        }
    }

    private void Answer(int route, short command, byte[] requestData) throws Exception {
        requestCount++;
        byte[] reply = Handle(PC5USBCommand.FromShort(command), ByteBuffer.wrap(requestData).order(ByteOrder.LITTLE_ENDIAN));
        if (reply == null) {
            return;
        }
        ByteBuffer r = ByteBuffer.allocate(PACKET_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        r.putInt(0, route);
        r.putShort(4, command);
        r.putShort(6, (short) (reply.length + 4));
        System.arraycopy(reply, 0, r.array(), 8, reply.length);
        shadowOf(connection).writeIncomingData(r.array());
        replyPipe.flush();
    }

    private byte[] Handle(PC5USBCommand command, ByteBuffer request) {
        switch (command) {
            case ReadFlash:
                return Read(flash, request.getInt(0), request.getShort(4));
            case ReadFram:
                return Read(fram, request.getInt(0), request.getShort(4));
            case WriteFram:
                System.arraycopy(request.array(), 6, fram, request.getInt(0), request.getShort(4));
                return new byte[4];
            case GetChannelStatus:
                return request.get(0) == 0x12
                        ? ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(0, throttleMillivolts).array()
                        : null;
            case GetBootInfo:
                // status, hardware version 2 at 5, bootloader 2.1.5.0 from byte 12 down to 9
                byte[] boot = new byte[33];
                boot[5] = 2;
                boot[12] = 2;
                boot[11] = 1;
                boot[10] = 5;
                return boot;
            case GetFirmwareInfo:
                // version 1.2.3.4, stored from the last part up
                return new byte[] {4, 3, 2, 1, 0, 0, 0, 0};
            case ClearErrors:
            case UpdateDevice:
                return new byte[4];
            case EnterEditMode:
            case ExitEditMode:
                return new byte[1];
            default:
                return null;
        }
    }

    private static byte[] Read(byte[] memory, int address, int count) {
        byte[] reply = new byte[count + 1];
        System.arraycopy(memory, address, reply, 1, count);
        return reply;
    }
}
