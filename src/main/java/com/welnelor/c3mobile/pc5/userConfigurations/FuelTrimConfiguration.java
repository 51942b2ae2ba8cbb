/*
 * Converts fuel-trim settings between a 25-byte little-endian record and fields, and passes them
 * between Android components as a Parcelable. Deserialize and Serialize both take their length
 * from the size field, with 0 meaning defaultSize, and neither reads the size stored in the
 * record. Trim adjustments are kept as hundredths and the TPS limits as tenths in the record, but
 * as plain floats in the fields and in the parcel.
 */
package com.welnelor.c3mobile.pc5.userConfigurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FuelTrimConfiguration implements Parcelable {
    /**
     * A 4-byte size header, nine shorts (18 bytes) and one mode byte, 25 bytes in all.
     */
    public static final int defaultSize = 4 + 18 + 3;

    public int size;
    public short rpmLow;
    public short rpmWidth;
    public short rpmHigh;
    public float adjustmentLow;
    public float adjustmentMid;
    public float adjustmentHigh;

    private short dontTrimRpmLow;
    private short dontTrimRpmHigh;
    private float dontTrimTpsLow;
    private float dontTrimTpsHigh;
    private byte mode;

    public FuelTrimConfiguration() {
    }

    public void Deserialize(byte[] data) {
        int saveSize = size;

        if(saveSize == 0) {
            saveSize = defaultSize;
        }

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        rpmLow = saveSize >= 6 ? buffer.getShort(4) : 0;
        rpmWidth = saveSize >= 8 ? buffer.getShort(6) : 0;
        rpmHigh = saveSize >= 10 ? buffer.getShort(8) : 0;
        // Stored in hundredths, so a raw value of 1250 becomes 12.5f.
        adjustmentLow = saveSize >= 12 ? buffer.getShort(10) / 100.0f : 0.0f;
        adjustmentMid = saveSize >= 14 ? buffer.getShort(12) / 100.0f : 0.0f;
        adjustmentHigh = saveSize >= 16 ? buffer.getShort(14) / 100.0f : 0.0f;
        // Fields whose offset lies past saveSize stay 0, so a short record loads with the missing
        // settings cleared rather than left from an earlier call.
        dontTrimRpmLow = saveSize >= 18 ? buffer.getShort(16) : 0;
        dontTrimRpmHigh = saveSize >= 20 ? buffer.getShort(18) : 0;
        // TPS limits are stored in tenths: a raw 456 becomes 45.6f.
        dontTrimTpsLow = saveSize >= 22 ? buffer.getShort(20) / 10.0f : 0.0f;
        dontTrimTpsHigh = saveSize >= 24 ? buffer.getShort(22) / 10.0f : 0.0f;
        mode = saveSize >= 25 ? buffer.get(24) : 0;
    }

    public byte[] Serialize() {
        int saveSize = size;

        if(saveSize == 0) {
            saveSize = defaultSize;
        }

        // Every put below is absolute up to offset 24, so a size other than 0 must be at least 25
        // or a put throws IndexOutOfBoundsException.
        ByteBuffer buffer = ByteBuffer.allocate(saveSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // The size field is written as it stands, not saveSize, so a 0 stays 0 in the record.
        buffer.putInt(0, size);
        buffer.putShort(4, rpmLow);
        buffer.putShort(6, rpmWidth);
        buffer.putShort(8, rpmHigh);
        // The float is cast to int, truncating toward zero, then narrowed to short: 12.345f gives
        // 1234 and reads back as 12.34f, while 400.0f gives 40000, which wraps to -25536.
        buffer.putShort(10, (short)(adjustmentLow * 100));
        buffer.putShort(12, (short)(adjustmentMid * 100));
        buffer.putShort(14, (short)(adjustmentHigh * 100));
        buffer.putShort(16, dontTrimRpmLow);
        buffer.putShort(18, dontTrimRpmHigh);
        // Also truncates: 45.67f gives 456. The next line multiplies by the double 10.0, which
        // truncates the same way.
        buffer.putShort(20, (short)(dontTrimTpsLow * 10));
        buffer.putShort(22, (short)(dontTrimTpsHigh * 10.0));
        buffer.put(24, mode);

        return buffer.array();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The shorts travel as boxed
     * Short values through writeValue, so each must be read back with readValue at the same
     * position.
     */
    protected FuelTrimConfiguration(Parcel in) {
        size = in.readInt();
        rpmLow = (short) in.readValue(short.class.getClassLoader());
        rpmWidth = (short) in.readValue(short.class.getClassLoader());
        rpmHigh = (short) in.readValue(short.class.getClassLoader());
        adjustmentLow = in.readFloat();
        adjustmentMid = in.readFloat();
        adjustmentHigh = in.readFloat();
        dontTrimRpmLow = (short) in.readValue(short.class.getClassLoader());
        dontTrimRpmHigh = (short) in.readValue(short.class.getClassLoader());
        dontTrimTpsLow = in.readFloat();
        dontTrimTpsHigh = in.readFloat();
        mode = in.readByte();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size);
        dest.writeValue(rpmLow);
        dest.writeValue(rpmWidth);
        dest.writeValue(rpmHigh);
        dest.writeFloat(adjustmentLow);
        dest.writeFloat(adjustmentMid);
        dest.writeFloat(adjustmentHigh);
        dest.writeValue(dontTrimRpmLow);
        dest.writeValue(dontTrimRpmHigh);
        dest.writeFloat(dontTrimTpsLow);
        dest.writeFloat(dontTrimTpsHigh);
        dest.writeByte(mode);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<FuelTrimConfiguration> CREATOR = new Parcelable.Creator<FuelTrimConfiguration>() {
        @Override
        public FuelTrimConfiguration createFromParcel(Parcel in) {
            return new FuelTrimConfiguration(in);
        }

        @Override
        public FuelTrimConfiguration[] newArray(int size) {
            return new FuelTrimConfiguration[size];
        }
    };
}
