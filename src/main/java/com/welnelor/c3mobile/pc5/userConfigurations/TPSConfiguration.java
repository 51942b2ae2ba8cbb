/*
 * Converts a TPS configuration between a fixed little-endian byte record and an Android Parcel.
 * Deserialize and Serialize both take their record length from the size field: when size is 0 they
 * use defaultSize, otherwise size, so size must be set before either call. Up to ten translation
 * points each pair a voltage with a TPS value. In the byte record these are shorts, voltages in
 * thousandths and TPS values in tenths; in memory and in Parcels they are floats.
 */
package com.welnelor.c3mobile.pc5.userConfigurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TPSConfiguration implements Parcelable
{
    /**
     * Byte length of the record, where 0 selects defaultSize. Serialize writes this raw value into
     * the first four bytes.
     */
    public int size;
    private byte mode;
    private byte analog;
    private short sampleSpeed;
    private byte averageCount;
    private short rateOfChangeInterval;
    /**
     * Holds the count as read from byte 11, but both decoders still fill all ten points whatever
     * its value.
     */
    public byte numberOfTranslations;
    public float translation1Voltage;
    public float translation1TPS;
    public float translation2Voltage;
    public float translation2TPS;
    private float translation3Voltage;
    private float translation3TPS;
    private float translation4Voltage;
    private float translation4TPS;
    private float translation5Voltage;
    private float translation5TPS;
    private float translation6Voltage;
    private float translation6TPS;
    private float translation7Voltage;
    private float translation7TPS;
    private float translation8Voltage;
    private float translation8TPS;
    private float translation9Voltage;
    private float translation9TPS;
    private float translation10Voltage;
    private float translation10TPS;

    /**
     * Full record length: 12 header bytes, then ten 2-byte voltages at offsets 12-31 and ten
     * 2-byte TPS values at 32-51, so 12 + 20 + 20 = 52.
     */
    public static final int defaultSize = 52;

    public TPSConfiguration() {}

    /**
     * Takes the length from size, not from buf.length, and reads each field only when that length
     * covers its last byte, setting it to 0 otherwise. buf must hold at least that many bytes or
     * the reads throw. The first four bytes are never copied back into size.
     */
    public void Deserialize(byte[] buf)
    {
        int len = size == 0 ? defaultSize : size;

        ByteBuffer buffer = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);

        // Single bytes are read straight from the backing array. With size 10, mode, analog,
        // sampleSpeed and averageCount are read, while rateOfChangeInterval (which needs 11) and
        // every later field become 0.
        mode = len >= 5 ? buffer.array()[4] : 0;
        analog = len >= 6 ? buffer.array()[5] : 0;
        sampleSpeed = len >= 8 ? buffer.getShort(6) : 0;
        averageCount = len >= 9 ? buffer.array()[8] : 0;
        // This 2-byte value starts at odd offset 9 because the record is packed with no alignment
        // padding.
        rateOfChangeInterval = len >= 11 ? buffer.getShort(9) : 0;
        numberOfTranslations = len >= 12 ? buffer.array()[11] : 0;
        // Converts millivolts to volts, so a stored 2500 becomes 2.5.
        translation1Voltage = len >= 14 ? (float)buffer.getShort(12) / 1000 : 0;
        translation2Voltage = len >= 16 ? (float)buffer.getShort(14) / 1000 : 0;
        translation3Voltage = len >= 18 ? (float)buffer.getShort(16) / 1000 : 0;
        translation4Voltage = len >= 20 ? (float)buffer.getShort(18) / 1000 : 0;
        translation5Voltage = len >= 22 ? (float)buffer.getShort(20) / 1000 : 0;
        translation6Voltage = len >= 24 ? (float)buffer.getShort(22) / 1000 : 0;
        translation7Voltage = len >= 26 ? (float)buffer.getShort(24) / 1000 : 0;
        translation8Voltage = len >= 28 ? (float)buffer.getShort(26) / 1000 : 0;
        translation9Voltage = len >= 30 ? (float)buffer.getShort(28) / 1000 : 0;
        translation10Voltage = len >= 32 ? (float)buffer.getShort(30) / 1000 : 0;
        // Converts tenths to whole TPS units, so a stored 1000 becomes 100.0.
        translation1TPS = len >= 34 ? (float)buffer.getShort(32) / 10 : 0;
        translation2TPS = len >= 36 ? (float)buffer.getShort(34) / 10 : 0;
        translation3TPS = len >= 38 ? (float)buffer.getShort(36) / 10 : 0;
        translation4TPS = len >= 40 ? (float)buffer.getShort(38) / 10 : 0;
        translation5TPS = len >= 42 ? (float)buffer.getShort(40) / 10 : 0;
        translation6TPS = len >= 44 ? (float)buffer.getShort(42) / 10 : 0;
        translation7TPS = len >= 46 ? (float)buffer.getShort(44) / 10 : 0;
        translation8TPS = len >= 48 ? (float)buffer.getShort(46) / 10 : 0;
        translation9TPS = len >= 50 ? (float)buffer.getShort(48) / 10 : 0;
        translation10TPS = len >= 52 ? (float)buffer.getShort(50) / 10 : 0;
    }

    /**
     * Fills a zeroed buffer of size bytes, or defaultSize bytes when size is 0, at the same
     * offsets Deserialize reads. It has no length guards, so a nonzero size below 52 makes a put
     * throw IndexOutOfBoundsException.
     */
    public byte[] Serialize()
    {
        int len = size == 0 ? defaultSize : size;

        ByteBuffer buffer = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);

        // Writes size itself, not len, so a default-length record carries 0 here.
        buffer.putInt(0, size);
        buffer.put(4, mode);
        buffer.put(5, analog);
        buffer.putShort(6, sampleSpeed);
        buffer.put(8, averageCount);
        buffer.putShort(9, rateOfChangeInterval);
        buffer.put(11, numberOfTranslations);
        // Adding half a millivolt before the truncating cast rounds non-negative values to the
        // nearest unit, so 2.4996 V gives 2500.1, stored as 2500. Values above 32.767 V exceed the
        // short range and wrap when narrowed.
        buffer.putShort(12, (short)((translation1Voltage+.0005f) * 1000));
        buffer.putShort(14, (short)((translation2Voltage+.0005f) * 1000));
        buffer.putShort(16, (short)((translation3Voltage+.0005f) * 1000));
        buffer.putShort(18, (short)((translation4Voltage+.0005f) * 1000));
        buffer.putShort(20, (short)((translation5Voltage+.0005f) * 1000));
        buffer.putShort(22, (short)((translation6Voltage+.0005f) * 1000));
        buffer.putShort(24, (short)((translation7Voltage+.0005f) * 1000));
        buffer.putShort(26, (short)((translation8Voltage+.0005f) * 1000));
        buffer.putShort(28, (short)((translation9Voltage+.0005f) * 1000));
        buffer.putShort(30, (short)((translation10Voltage+.0005f) * 1000));
        // Applies the same rounding in tenths: 55.46 + 0.05 = 55.51, times 10 is 555.1, stored as
        // 555.
        buffer.putShort(32, (short)((translation1TPS+.05f) * 10));
        buffer.putShort(34, (short)((translation2TPS+.05f) * 10));
        buffer.putShort(36, (short)((translation3TPS+.05f) * 10));
        buffer.putShort(38, (short)((translation4TPS+.05f) * 10));
        buffer.putShort(40, (short)((translation5TPS+.05f) * 10));
        buffer.putShort(42, (short)((translation6TPS+.05f) * 10));
        buffer.putShort(44, (short)((translation7TPS+.05f) * 10));
        buffer.putShort(46, (short)((translation8TPS+.05f) * 10));
        buffer.putShort(48, (short)((translation9TPS+.05f) * 10));
        buffer.putShort(50, (short)((translation10TPS+.05f) * 10));

        return buffer.array();
    }

    /**
     * Parcelable needs this so the platform can rebuild instances through the protected Parcel
     * constructor.
     */
    public static final Creator<TPSConfiguration> CREATOR = new Creator<TPSConfiguration>() {
        @Override
        public TPSConfiguration createFromParcel(Parcel in) {
            return new TPSConfiguration(in);
        }

        @Override
        public TPSConfiguration[] newArray(int size) {
            return new TPSConfiguration[size];
        }
    };

    /**
     * Returns 0 because nothing in this object is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor read for read. Each point is written TPS
     * first and then voltage, which differs from the byte record. The two shorts go through
     * writeValue, which also writes a type tag.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(size);
        dest.writeByte(mode);
        dest.writeByte(analog);
        dest.writeValue(sampleSpeed);
        dest.writeByte(averageCount);
        dest.writeValue(rateOfChangeInterval);
        dest.writeByte(numberOfTranslations);
        dest.writeFloat(translation1TPS);
        dest.writeFloat(translation1Voltage);
        dest.writeFloat(translation2TPS);
        dest.writeFloat(translation2Voltage);
        dest.writeFloat(translation3TPS);
        dest.writeFloat(translation3Voltage);
        dest.writeFloat(translation4TPS);
        dest.writeFloat(translation4Voltage);
        dest.writeFloat(translation5TPS);
        dest.writeFloat(translation5Voltage);
        dest.writeFloat(translation6TPS);
        dest.writeFloat(translation6Voltage);
        dest.writeFloat(translation7TPS);
        dest.writeFloat(translation7Voltage);
        dest.writeFloat(translation8TPS);
        dest.writeFloat(translation8Voltage);
        dest.writeFloat(translation9TPS);
        dest.writeFloat(translation9Voltage);
        dest.writeFloat(translation10TPS);
        dest.writeFloat(translation10Voltage);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. readValue returns a boxed Short,
     * which the cast unboxes.
     */
    protected TPSConfiguration(Parcel in)
    {
        size = in.readInt();
        mode = in.readByte();
        analog = in.readByte();
        sampleSpeed = (short)in.readValue(short.class.getClassLoader());
        averageCount = in.readByte();
        rateOfChangeInterval = (short)in.readValue(short.class.getClassLoader());
        numberOfTranslations = in.readByte();
        translation1TPS = in.readFloat();
        translation1Voltage = in.readFloat();
        translation2TPS = in.readFloat();
        translation2Voltage = in.readFloat();
        translation3TPS = in.readFloat();
        translation3Voltage = in.readFloat();
        translation4TPS = in.readFloat();
        translation4Voltage = in.readFloat();
        translation5TPS = in.readFloat();
        translation5Voltage = in.readFloat();
        translation6TPS = in.readFloat();
        translation6Voltage = in.readFloat();
        translation7TPS = in.readFloat();
        translation7Voltage = in.readFloat();
        translation8TPS = in.readFloat();
        translation8Voltage = in.readFloat();
        translation9TPS = in.readFloat();
        translation9Voltage = in.readFloat();
        translation10TPS = in.readFloat();
        translation10Voltage = in.readFloat();
    }
}
