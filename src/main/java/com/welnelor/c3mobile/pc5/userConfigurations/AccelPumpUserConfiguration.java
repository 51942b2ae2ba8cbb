/*
 * Holds one acceleration pump settings block. It converts the block to and from its little-endian
 * byte form and packs it into an Android Parcel so it can pass between components. Deserialize
 * fills the fields at offsets 4 to 9, reading only those that fit within size, or within 10 bytes
 * when size is 0. Serialize writes them back at the same offsets, after the stored size at offset
 * 0.
 */
package com.welnelor.c3mobile.pc5.userConfigurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AccelPumpUserConfiguration implements Parcelable {
    public static final Creator<AccelPumpUserConfiguration> CREATOR = new Creator<AccelPumpUserConfiguration>() {
        @Override
        public AccelPumpUserConfiguration createFromParcel(Parcel in) {
            return new AccelPumpUserConfiguration(in);
        }

        @Override
        public AccelPumpUserConfiguration[] newArray(int size) {
            return new AccelPumpUserConfiguration[size];
        }
    };
    public int size;
    public boolean enabled;
    public float rateOfChangeTrigger;
    public short duration;
    public byte adjustment;
    public static final int defaultSize = 10;
    private byte mode;

    public AccelPumpUserConfiguration() {
        super();
    }

    public void Deserialize(byte[] input)
    {
        // The caller must set size before Deserialize, because it is never read from the input. A
        // size of 7 yields mode and trigger and leaves duration and adjustment at 0.
        int properSize = this.size == 0 ? defaultSize : this.size;

        ByteBuffer srcBuf = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN);

        this.mode = properSize >= 5 ? srcBuf.array()[4] : 0;
        // The trigger is stored in tenths, so a raw 125 reads as 12.5. Serialize multiplies by 10
        // and truncates, so 12.57 goes back as 125.
        this.rateOfChangeTrigger = properSize >= 7 ? srcBuf.getShort(5) / 10.0f : 0.0f;
        this.duration = properSize >= 9 ? srcBuf.getShort(7) : 0;
        this.adjustment = properSize >= 10 ? srcBuf.array()[9] : 0;
    }

    public byte[] Serialize()
    {
        int properSize = this.size == 0 ? defaultSize : this.size;

        // Every field is written into a full-length buffer, and only the block's own bytes are
        // returned, so a block shorter than 10 bytes is written within its size.
        ByteBuffer dstBuf = ByteBuffer.allocate(Math.max(properSize, defaultSize)).order(ByteOrder.LITTLE_ENDIAN);

        dstBuf.putInt(0, this.size);

        dstBuf.put(4, this.mode);
        dstBuf.putShort(5, (short)(this.rateOfChangeTrigger * 10.0f));
        dstBuf.putShort(7, duration);
        dstBuf.put(9, adjustment);

        // A size above 10 pads the result with zero bytes after offset 9.
        return Arrays.copyOf(dstBuf.array(), properSize);
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them, mode last, so that the
     * editor sends back the mode it was given.
     */
    protected AccelPumpUserConfiguration(Parcel in) {
        this.size = in.readInt();
        this.enabled = in.readByte() != 0;
        this.rateOfChangeTrigger = in.readFloat();
        this.duration = (short)in.readValue(short.class.getClassLoader());
        this.adjustment = in.readByte();
        this.mode = in.readByte();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.size);
        dest.writeByte((byte) (this.enabled ? 0x01 : 0x00));
        dest.writeFloat(this.rateOfChangeTrigger);
        dest.writeValue(this.duration);
        dest.writeByte(this.adjustment);
        dest.writeByte(this.mode);
    }

}
