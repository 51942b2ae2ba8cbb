/*
 * Holds the feature table: a packed FeatureFlags word and the addresses of nine per-feature
 * settings blocks. The table is read from and written to a little-endian layout of up to 44 bytes.
 * Each address has a fixed four-byte slot and is handled only when the block length covers that
 * slot. A shorter table therefore leaves later addresses at 0 and omits them when written.
 */
package com.welnelor.c3mobile.pc5.userConfigurations;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FeatureAddressTable {
    public int size;
    public FeatureFlags flags;
    public int mapSwitchConfigAddress;
    public int quickShifterConfigAddress;
    public int revLimiterConfigAddress;
    public int revXtendConfigAddress;
    public int startFuelConfigAddress;
    public int accelPumpConfigAddress;
    public int autoTuneConfigAddress;
    public int launchControlConfigAddress;
    public int speedLimiterConfigAddress;
    public static final int defaultSize = 44;

    public FeatureAddressTable() {
        this.launchControlConfigAddress = 0;
    }

    public void Deserialize(byte[] value)
    {
        // Size is not taken from the input, so the caller sets it first, and 0 means all 44 bytes.
        // With a size of 36, the launch control and speed limiter addresses stay 0.
        int dataSize = this.size == 0 ? defaultSize : this.size;
        ByteBuffer srcBuf = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);

        // Flags is always assigned here, either from offset 4 or as a default FeatureFlags.
        this.flags = dataSize >= 8 ? new FeatureFlags(srcBuf.getInt(4)) : new FeatureFlags();
        this.mapSwitchConfigAddress = dataSize >= 12 ? srcBuf.getInt(8) : 0;
        this.quickShifterConfigAddress = dataSize >= 16 ? srcBuf.getInt(12) : 0;
        this.revLimiterConfigAddress = dataSize >= 20 ? srcBuf.getInt(16) : 0;
        this.revXtendConfigAddress = dataSize >= 24 ? srcBuf.getInt(20) : 0;
        this.startFuelConfigAddress = dataSize >= 28 ? srcBuf.getInt(24) : 0;
        this.accelPumpConfigAddress = dataSize >= 32 ? srcBuf.getInt(28) : 0;
        this.autoTuneConfigAddress = dataSize >= 36 ? srcBuf.getInt(32) : 0;
        this.launchControlConfigAddress = dataSize >= 40 ? srcBuf.getInt( 36) : 0;
        this.speedLimiterConfigAddress = dataSize >= 44 ? srcBuf.getInt(40) : 0;
    }

    public byte[] Serialize()
    {
        // A size of 0 means the full 44-byte layout, as in Deserialize; the stored size is written
        // back as it was.
        int dataSize = this.size == 0 ? defaultSize : this.size;
        ByteBuffer dstBuf = ByteBuffer.allocate(dataSize).order(ByteOrder.LITTLE_ENDIAN);

        if(dataSize >= 4) { dstBuf.putInt(0, this.size); }
        // Flags must already be set, normally by Deserialize, whenever the length is 8 or more.
        if(dataSize >= 8) { dstBuf.putInt(4, this.flags.GetValue()); }
        if(dataSize >= 12) { dstBuf.putInt(8, this.mapSwitchConfigAddress); }
        if(dataSize >= 16) { dstBuf.putInt(12, this.quickShifterConfigAddress); }
        if(dataSize >= 20) { dstBuf.putInt(16, this.revLimiterConfigAddress); }
        if(dataSize >= 24) { dstBuf.putInt(20, this.revXtendConfigAddress); }
        if(dataSize >= 28) { dstBuf.putInt(24, this.startFuelConfigAddress); }
        if(dataSize >= 32) { dstBuf.putInt(28, this.accelPumpConfigAddress); }
        if(dataSize >= 36) { dstBuf.putInt(32, this.autoTuneConfigAddress); }
        if(dataSize >= 40) { dstBuf.putInt(36, this.launchControlConfigAddress); }
        if(dataSize >= 44) { dstBuf.putInt(40, this.speedLimiterConfigAddress); }

        return dstBuf.array();
    }
}
