/*
 * Holds an auto-tune settings block as typed fields. It decodes the block from a little-endian
 * layout of up to 46 bytes, encodes it back, and copies it through an Android Parcel. Deserialize
 * reads each field only when the block length covers its whole offset range; the length is size,
 * or 46 when size is 0. Shorter blocks therefore leave later fields at 0. Six option flags travel
 * packed in one int at offset 4 through AutoTuneFlags, and the rest sit at fixed offsets from 8 to
 * 45. Several values are scaled between the device's integers and the floats used here.
 */
package com.welnelor.c3mobile.pc5.userConfigurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AutoTuneUserConfiguration implements Parcelable {
    public static final Creator<AutoTuneUserConfiguration> CREATOR = new Creator<AutoTuneUserConfiguration>() {
        @Override
        public AutoTuneUserConfiguration createFromParcel(Parcel in) {
            return new AutoTuneUserConfiguration(in);
        }

        @Override
        public AutoTuneUserConfiguration[] newArray(int size) {
            return new AutoTuneUserConfiguration[size];
        }
    };
    /**
     * Carried through the Parcel only; neither Deserialize nor Serialize reads or writes it.
     */
    public boolean enabled;
    public static final int defaultSize = 46;
    /**
     * Block length in bytes, written at offset 0 by Serialize. The caller sets it before
     * Deserialize, where 0 means the full 46 bytes.
     */
    public int size;
    public boolean flagsRequireRunTime;
    public boolean flagsRequireTemperature;
    public boolean flagsUseHWSwitch;
    private boolean flagsTPSFilter;
    private boolean flagsSensorCheck;
    private boolean flagsInterpolation;
    private byte closedLoopRate;
    private byte minimumClosedLoopRate;
    public float engineRunTime;
    public float engineTemperature;
    public byte maximumFuelEnrichment;
    public byte maximumFuelEnleanment;
    private byte maximumTargetAFR;
    private byte minimumTargetAFR;
    private byte maximumSampleAFR;
    private byte minimumSampleAFR;
    private float tpsFilterMaxPosROC;
    private float tpsFilterMaxNegROC;
    private float tpsFilterTime;
    private byte enrichmentAggressivenessMinIntegrator;
    private byte enrichmentAggressivenessMaxIntegrator;
    private byte enrichmentAggressivenessThreshold;
    private byte enrichmentAggressivenessSlope;
    private byte enleanmentAggressivenessMinIntegrator;
    private byte enleanmentAggressivenessMaxIntegrator;
    private byte enleanmentAggressivenessThreshold;
    private byte enleanmentAggressivenessSlope;
    private short sensorCheckRPMRange;
    private short sensorCheckTPSRange;
    private byte sensorCheckAdjustmentTrigger;
    private byte sensorCheckAdjustmentCheck;
    public byte hardwareSwitchInputChannel;
    private byte hardwareSwitchTriggerState;
    private short hardwareSwitchFilterTime;

    public AutoTuneUserConfiguration() {
        super();
    }

    public void Deserialize(byte[] input)
    {
        // Size is not read from the input, so it must already be set. A nonzero value below 46
        // limits which fields are read.
        int properSize = this.size == 0 ? defaultSize : this.size;

        ByteBuffer srcBuf = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN);

        // With fewer than 8 bytes, the flags come from a default AutoTuneFlags instead of the
        // input.
        AutoTuneFlags flags = properSize >= 8 ? new AutoTuneFlags(srcBuf.getInt(4)) : new AutoTuneFlags();
        // The packed word is split into six separate booleans, which Serialize repacks.
        this.flagsRequireRunTime = flags.GetRequireRunTime();
        this.flagsRequireTemperature = flags.GetRequireTemperature();
        this.flagsUseHWSwitch = flags.GetHardwareSwitch();
        this.flagsTPSFilter = flags.GetTPSFilter();
        this.flagsSensorCheck = flags.GetSensorCheck();
        this.flagsInterpolation = flags.GetInterpolation();
        // Single bytes are taken straight from the wrapped input array, so the input must begin at
        // the block's first byte, the size int.
        this.closedLoopRate = properSize >= 9 ? srcBuf.array()[8] : 0;
        this.minimumClosedLoopRate = properSize >= 10 ? srcBuf.array()[9] : 0;
        // Run time arrives as an int in thousandths, so 45000 reads as 45.0.
        this.engineRunTime = properSize >= 14 ? srcBuf.getInt(10) / 1000.0f : 0.0f;
        // Temperature is a signed short in tenths, so 855 reads as 85.5 and -200 reads as -20.0.
        this.engineTemperature = properSize >= 16 ? srcBuf.getShort(14) / 10.0f : 0.0f;
        this.maximumFuelEnrichment = properSize >= 17 ? srcBuf.array()[16] : 0;
        // Enleanment is stored as a positive byte and held negated, so a raw 10 becomes -10 and
        // Serialize negates it back. A raw -128 stays -128, because 128 does not fit in a byte.
        this.maximumFuelEnleanment = properSize >= 18 ? (byte)(srcBuf.array()[17] * -1) : 0;
        this.maximumTargetAFR = properSize >= 19 ? srcBuf.array()[18] : 0;
        this.minimumTargetAFR = properSize >= 20 ? srcBuf.array()[19] : 0;
        this.maximumSampleAFR = properSize >= 21 ? srcBuf.array()[20] : 0;
        this.minimumSampleAFR = properSize >= 22 ? srcBuf.array()[21] : 0;
        // Both rate-of-change limits are stored divided by 10, so a raw 25 reads as 250.0.
        // Serialize divides by 10 and truncates, so 255.0 is written as 25 and reads back as
        // 250.0.
        this.tpsFilterMaxPosROC = properSize >= 24 ? srcBuf.getShort(22) * 10.0f : 0.0f;
        this.tpsFilterMaxNegROC = properSize >= 26 ? srcBuf.getShort(24) * 10.0f : 0.0f;
        // Filter time is the raw short as a float, with no scaling.
        this.tpsFilterTime = properSize >= 28 ? srcBuf.getShort(26) : 0.0f;
        this.enrichmentAggressivenessMinIntegrator = properSize >= 29 ? srcBuf.array()[28] : 0;
        this.enrichmentAggressivenessMaxIntegrator = properSize >= 30 ? srcBuf.array()[29] : 0;
        this.enrichmentAggressivenessThreshold = properSize >= 31 ? srcBuf.array()[30] : 0;
        this.enrichmentAggressivenessSlope = properSize >= 32 ? srcBuf.array()[31] : 0;
        this.enleanmentAggressivenessMinIntegrator = properSize >= 33 ? srcBuf.array()[32] : 0;
        this.enleanmentAggressivenessMaxIntegrator = properSize >= 34 ? srcBuf.array()[33] : 0;
        this.enleanmentAggressivenessThreshold = properSize >= 35 ? srcBuf.array()[34] : 0;
        this.enleanmentAggressivenessSlope = properSize >= 36 ? srcBuf.array()[35] : 0;
        this.sensorCheckRPMRange = properSize >= 38 ? srcBuf.getShort(36) : 0;
        this.sensorCheckTPSRange = properSize >= 40 ? srcBuf.getShort(38) : 0;
        this.sensorCheckAdjustmentTrigger = properSize >= 41 ? srcBuf.array()[40] : 0;
        this.sensorCheckAdjustmentCheck = properSize >= 42 ? srcBuf.array()[41] : 0;
        this.hardwareSwitchInputChannel = properSize >= 43 ? srcBuf.array()[42] : 0;
        this.hardwareSwitchTriggerState = properSize >= 44 ? srcBuf.array()[43] : 0;
        // The last field needs all 46 bytes, so a size of 45 leaves it at 0.
        this.hardwareSwitchFilterTime = properSize >= 46 ? srcBuf.getShort(44) : 0;
    }

    public byte[] Serialize()
    {
        // Same length rule as Deserialize, and the stored size, even 0, is what lands at offset 0.
        int properSize = this.size == 0 ? defaultSize : this.size;

        // In a block longer than 46 bytes, everything past offset 45 comes out as zero.
        ByteBuffer dstBuf = ByteBuffer.allocate(properSize).order(ByteOrder.LITTLE_ENDIAN);

        dstBuf.putInt(0, this.size);

        // A fresh AutoTuneFlags is filled from the six booleans, so the int at offset 4 holds only
        // these flags.
        AutoTuneFlags flags = new AutoTuneFlags();
        flags.SetRequireRunTime(this.flagsRequireRunTime);
        flags.SetRequireTemperature(this.flagsRequireTemperature);
        flags.SetHardwareSwitch(this.flagsUseHWSwitch);
        flags.SetTPSFilter(this.flagsTPSFilter);
        flags.SetSensorCheck(this.flagsSensorCheck);
        flags.SetInterpolation(this.flagsInterpolation);

        dstBuf.putInt(4, flags.GetValue());
        dstBuf.array()[8] = this.closedLoopRate;
        dstBuf.array()[9] = this.minimumClosedLoopRate;
        // This mirrors the scaling in Deserialize, so 45.0 becomes 45000. A product beyond the int
        // range saturates under Java's float-to-int cast.
        dstBuf.putInt(10, (int)(this.engineRunTime * 1000.0f));
        // Temperature 85.5 becomes 855. The cast goes float to int to short, so larger values
        // wrap: 4000.0 gives 40000, which is stored as -25536.
        dstBuf.putShort(14, (short)(this.engineTemperature * 10.0f));
        dstBuf.array()[16] = this.maximumFuelEnrichment;
        dstBuf.array()[17] = (byte)(this.maximumFuelEnleanment * -1);
        dstBuf.array()[18] = this.maximumTargetAFR;
        dstBuf.array()[19] = this.minimumTargetAFR;
        dstBuf.array()[20] = this.maximumSampleAFR;
        dstBuf.array()[21] = this.minimumSampleAFR;
        dstBuf.putShort(22, (short)(this.tpsFilterMaxPosROC / 10.0f));
        dstBuf.putShort(24, (short)(this.tpsFilterMaxNegROC / 10.0f));
        dstBuf.putShort(26, (short)this.tpsFilterTime);
        dstBuf.array()[28] = this.enrichmentAggressivenessMinIntegrator;
        dstBuf.array()[29] = this.enrichmentAggressivenessMaxIntegrator;
        dstBuf.array()[30] = this.enrichmentAggressivenessThreshold;
        dstBuf.array()[31] = this.enrichmentAggressivenessSlope;
        dstBuf.array()[32] = this.enleanmentAggressivenessMinIntegrator;
        dstBuf.array()[33] = this.enleanmentAggressivenessMaxIntegrator;
        dstBuf.array()[34] = this.enleanmentAggressivenessThreshold;
        dstBuf.array()[35] = this.enleanmentAggressivenessSlope;
        dstBuf.putShort(36, this.sensorCheckRPMRange);
        dstBuf.putShort(38, this.sensorCheckTPSRange);
        dstBuf.array()[40] = this.sensorCheckAdjustmentTrigger;
        dstBuf.array()[41] = this.sensorCheckAdjustmentCheck;
        dstBuf.array()[42] = this.hardwareSwitchInputChannel;
        dstBuf.array()[43] = this.hardwareSwitchTriggerState;
        dstBuf.putShort(44, this.hardwareSwitchFilterTime);

        // The backing array is returned directly, so its length equals the block length.
        return dstBuf.array();
    }

    /**
     * Reads in exactly the order writeToParcel writes, with enabled last. The shorts come back
     * through readValue as the boxed values writeValue stored.
     */
    protected AutoTuneUserConfiguration(Parcel in) {
        this.size = in.readInt();
        this.flagsRequireRunTime = in.readByte() != 0;
        this.flagsRequireTemperature = in.readByte() != 0;
        this.flagsUseHWSwitch = in.readByte() != 0;
        this.flagsTPSFilter = in.readByte() != 0;
        this.flagsSensorCheck = in.readByte() != 0;
        this.flagsInterpolation = in.readByte() != 0;
        this.closedLoopRate = in.readByte();
        this.minimumClosedLoopRate = in.readByte();
        this.engineRunTime = in.readFloat();
        this.engineTemperature = in.readFloat();
        this.maximumFuelEnrichment = in.readByte();
        this.maximumFuelEnleanment = in.readByte();
        this.maximumTargetAFR = in.readByte();
        this.minimumTargetAFR = in.readByte();
        this.maximumSampleAFR = in.readByte();
        this.minimumSampleAFR = in.readByte();
        this.tpsFilterMaxPosROC = in.readFloat();
        this.tpsFilterMaxNegROC = in.readFloat();
        this.tpsFilterTime = in.readFloat();
        this.enrichmentAggressivenessMinIntegrator = in.readByte();
        this.enrichmentAggressivenessMaxIntegrator = in.readByte();
        this.enrichmentAggressivenessThreshold = in.readByte();
        this.enrichmentAggressivenessSlope = in.readByte();
        this.enleanmentAggressivenessMinIntegrator = in.readByte();
        this.enleanmentAggressivenessMaxIntegrator = in.readByte();
        this.enleanmentAggressivenessThreshold = in.readByte();
        this.enleanmentAggressivenessSlope = in.readByte();
        this.sensorCheckRPMRange = (short)in.readValue(short.class.getClassLoader());
        this.sensorCheckTPSRange = (short)in.readValue(short.class.getClassLoader());
        this.sensorCheckAdjustmentTrigger = in.readByte();
        this.sensorCheckAdjustmentCheck = in.readByte();
        this.hardwareSwitchInputChannel = in.readByte();
        this.hardwareSwitchTriggerState = in.readByte();
        this.hardwareSwitchFilterTime = (short)in.readValue(short.class.getClassLoader());
        this.enabled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Scaled values travel here as the floats held in the fields, not as device integers, and
     * enabled rides along although Serialize never writes it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.size);
        dest.writeByte((byte) (this.flagsRequireRunTime ? 0x01 : 0x00));
        dest.writeByte((byte) (this.flagsRequireTemperature ? 0x01 : 0x00));
        dest.writeByte((byte) (this.flagsUseHWSwitch ? 0x01 : 0x00));
        dest.writeByte((byte) (this.flagsTPSFilter ? 0x01 : 0x00));
        dest.writeByte((byte) (this.flagsSensorCheck ? 0x01 : 0x00));
        dest.writeByte((byte) (this.flagsInterpolation ? 0x01 : 0x00));
        dest.writeByte(this.closedLoopRate);
        dest.writeByte(this.minimumClosedLoopRate);
        dest.writeFloat(this.engineRunTime);
        dest.writeFloat(this.engineTemperature);
        dest.writeByte(this.maximumFuelEnrichment);
        dest.writeByte(this.maximumFuelEnleanment);
        dest.writeByte(this.maximumTargetAFR);
        dest.writeByte(this.minimumTargetAFR);
        dest.writeByte(this.maximumSampleAFR);
        dest.writeByte(this.minimumSampleAFR);
        dest.writeFloat(this.tpsFilterMaxPosROC);
        dest.writeFloat(this.tpsFilterMaxNegROC);
        dest.writeFloat(this.tpsFilterTime);
        dest.writeByte(this.enrichmentAggressivenessMinIntegrator);
        dest.writeByte(this.enrichmentAggressivenessMaxIntegrator);
        dest.writeByte(this.enrichmentAggressivenessThreshold);
        dest.writeByte(this.enrichmentAggressivenessSlope);
        dest.writeByte(this.enleanmentAggressivenessMinIntegrator);
        dest.writeByte(this.enleanmentAggressivenessMaxIntegrator);
        dest.writeByte(this.enleanmentAggressivenessThreshold);
        dest.writeByte(this.enleanmentAggressivenessSlope);
        dest.writeValue(this.sensorCheckRPMRange);
        dest.writeValue(this.sensorCheckTPSRange);
        dest.writeByte(this.sensorCheckAdjustmentTrigger);
        dest.writeByte(this.sensorCheckAdjustmentCheck);
        dest.writeByte(this.hardwareSwitchInputChannel);
        dest.writeByte(this.hardwareSwitchTriggerState);
        dest.writeValue(this.hardwareSwitchFilterTime);
        dest.writeByte((byte) (this.enabled ? 0x01 : 0x00));
    }
}
