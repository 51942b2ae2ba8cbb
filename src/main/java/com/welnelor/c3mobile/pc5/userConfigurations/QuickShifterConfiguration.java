/*
 * Converts quick-shifter settings between a 35-byte little-endian record and fields, and passes
 * them between Android components as a Parcelable. The record holds four per-channel kill bytes,
 * while callers work with one killMode. Deserialize folds the channel bytes into killMode using
 * the channel types from SystemInfoConfiguration, and Serialize expands killMode back into channel
 * bytes with the same types. The channel bytes persist between these calls, so a killMode outside
 * the four enum values writes back whatever Deserialize last read. enabled is never read from or
 * written to the byte record; it travels only in the parcel.
 */
package com.welnelor.c3mobile.pc5.userConfigurations;

import android.os.Parcel;
import android.os.Parcelable;

import com.welnelor.c3mobile.pc5.configurations.SystemInfoConfiguration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class QuickShifterConfiguration implements Parcelable {
    /**
     * Size int at 0, three bytes at 4 to 6, two shorts at 7 to 10, five ints at 11 to 30, and four
     * channel bytes at 31 to 34.
     */
    public static final int defaultSize = 35;

    public int size;
    public boolean enabled;
    public byte inputChannel;
    public byte triggerEdge;
    public byte mode;
    public short minimumRPM;
    public short filterTime;
    public float killTimeShift1to2;
    public float killTimeShift2to3;
    public float killTimeShift3to4;
    public float killTimeShift4to5;
    public float killTimeShift5to6;

    /**
     * A value of 1 marks a channel as used to cut on a shift. These bytes are private and are
     * rebuilt from killMode on Serialize.
     */
    private byte channelMode1;
    private byte channelMode2;
    private byte channelMode3;
    private byte channelMode4;
    /**
     * Holds a QuickShifterKillMode byte value; it is computed on Deserialize rather than read from
     * the record.
     */
    public byte killMode;

    /**
     * True when any channel has type 2, whether or not that channel is selected.
     */
    public boolean isIgnitionCapable;

    public QuickShifterConfiguration() {
    }

    /**
     * A size of 0 falls back to defaultSize, the full 35-byte layout. killMode is derived from the
     * channel bytes, so it must be computed after they are read.
     */
    public void Deserialize(byte[] data, SystemInfoConfiguration systemInfoSettings) {
        int saveSize = size;

        if (saveSize == 0) {
            saveSize = defaultSize;
        }

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // buffer.array()[n] indexes the wrapped array directly, so it reads the same byte as
        // get(n), and the byte order plays no part.
        inputChannel = (saveSize >= 5) ? buffer.array()[4] : 0;
        triggerEdge = (saveSize >= 6) ? buffer.array()[5] : 0;
        mode = (saveSize >= 7) ? buffer.array()[6] : 0;
        minimumRPM = (saveSize >= 9) ? buffer.getShort(7) : 0;
        filterTime = (saveSize >= 11) ? buffer.getShort(9) : 0;
        // Kill times are stored as whole thousandths: a raw 75 becomes 0.075f.
        killTimeShift1to2 = (saveSize >= 15) ? buffer.getInt(11) / 1000.0f : 0.0f;
        killTimeShift2to3 = (saveSize >= 19) ? buffer.getInt(15) / 1000.0f : 0;
        killTimeShift3to4 = (saveSize >= 23) ? buffer.getInt(19) / 1000.0f : 0;
        killTimeShift4to5 = (saveSize >= 27) ? buffer.getInt(23) / 1000.0f : 0;
        killTimeShift5to6 = (saveSize >= 31) ? buffer.getInt(27) / 1000.0f : 0;
        channelMode1 = (saveSize >= 32) ? buffer.array()[31] : 0;
        channelMode2 = (saveSize >= 33) ? buffer.array()[32] : 0;
        channelMode3 = (saveSize >= 34) ? buffer.array()[33] : 0;
        channelMode4 = (saveSize >= 35) ? buffer.array()[34] : 0;
        killMode = GetKillMode(systemInfoSettings);
        isIgnitionCapable = GetIfIgnitionCapable(systemInfoSettings);
    }

    /**
     * Walks channels 1 to 4 and folds each selected channel (byte 1) of type 1 or 2 into the
     * result. Once both a fuel and an ignition channel are seen, the result is Both and stays
     * Both. Channels of any other type are ignored. Example: channel 1 selected with type 1 gives
     * FuelOnly, then channel 3 selected with type 2 turns it into Both. A null systemInfoSettings,
     * or no selected fuel or ignition channel, gives None.
     */
    private byte GetKillMode(SystemInfoConfiguration systemInfoSettings) {
        QuickShifterKillMode killSetting = QuickShifterKillMode.None;

        if (systemInfoSettings != null) {
            if (channelMode1 == 1 && systemInfoSettings.systemInfo1Channel == 1 /* Fuel */) {
                killSetting = QuickShifterKillMode.FuelOnly;
            } else if (channelMode1 == 1 && systemInfoSettings.systemInfo1Channel == 2 /* Ignition */) {
                killSetting = QuickShifterKillMode.IgnitionOnly;
            }

            if (channelMode2 == 1 && systemInfoSettings.systemInfo2Channel == 1 /* Fuel */) {
                if (killSetting == QuickShifterKillMode.FuelOnly || killSetting == QuickShifterKillMode.None) {
                    killSetting = QuickShifterKillMode.FuelOnly;
                } else if (killSetting == QuickShifterKillMode.IgnitionOnly) {
                    killSetting = QuickShifterKillMode.Both;
                }
            } else if (channelMode2 == 1 && systemInfoSettings.systemInfo2Channel == 2 /* Ignition */) {
                if (killSetting == QuickShifterKillMode.FuelOnly) {
                    killSetting = QuickShifterKillMode.Both;
                } else if (killSetting == QuickShifterKillMode.IgnitionOnly || killSetting == QuickShifterKillMode.None) {
                    killSetting = QuickShifterKillMode.IgnitionOnly;
                }
            }

            // The branches that keep Both leave the value unchanged, so Both absorbs any later
            // channel.
            if (channelMode3 == 1 && systemInfoSettings.systemInfo3Channel == 1) /* Fuel */ {
                if (killSetting == QuickShifterKillMode.FuelOnly || killSetting == QuickShifterKillMode.None) {
                    killSetting = QuickShifterKillMode.FuelOnly;
                } else if (killSetting == QuickShifterKillMode.IgnitionOnly) {
                    killSetting = QuickShifterKillMode.Both;
                } else if (killSetting == QuickShifterKillMode.Both) {
                    killSetting = QuickShifterKillMode.Both;
                }
            } else if (channelMode3 == 1 && systemInfoSettings.systemInfo3Channel == 2) /* Ignition */ {
                if (killSetting == QuickShifterKillMode.FuelOnly) {
                    killSetting = QuickShifterKillMode.Both;
                } else if (killSetting == QuickShifterKillMode.IgnitionOnly || killSetting == QuickShifterKillMode.None) {
                    killSetting = QuickShifterKillMode.IgnitionOnly;
                } else if (killSetting == QuickShifterKillMode.Both) {
                    killSetting = QuickShifterKillMode.Both;
                }
            }

            if (channelMode4 == 1 && systemInfoSettings.systemInfo4Channel == 1) /* Fuel */ {
                if (killSetting == QuickShifterKillMode.FuelOnly || killSetting == QuickShifterKillMode.None) {
                    killSetting = QuickShifterKillMode.FuelOnly;
                } else if (killSetting == QuickShifterKillMode.IgnitionOnly) {
                    killSetting = QuickShifterKillMode.Both;
                } else if (killSetting == QuickShifterKillMode.Both) {
                    killSetting = QuickShifterKillMode.Both;
                }
            } else if (channelMode4 == 1 && systemInfoSettings.systemInfo4Channel == 2) /* Ignition */ {
                if (killSetting == QuickShifterKillMode.FuelOnly) {
                    killSetting = QuickShifterKillMode.Both;
                } else if (killSetting == QuickShifterKillMode.IgnitionOnly || killSetting == QuickShifterKillMode.None) {
                    killSetting = QuickShifterKillMode.IgnitionOnly;
                } else if (killSetting == QuickShifterKillMode.Both) {
                    killSetting = QuickShifterKillMode.Both;
                }
            }
        }

        return killSetting.GetValue();
    }

    /**
     * Public and static in effect, so callers can check a SystemInfoConfiguration without
     * deserializing. A null argument gives false.
     */
    public boolean GetIfIgnitionCapable(SystemInfoConfiguration systemInfoSettings) {
        return (systemInfoSettings != null && (systemInfoSettings.systemInfo1Channel == 2 ||
                systemInfoSettings.systemInfo2Channel == 2 || systemInfoSettings.systemInfo3Channel == 2 ||
                systemInfoSettings.systemInfo4Channel == 2));
    }

    /**
     * Rewrites the channel bytes from killMode before writing them. SetKillMode dereferences
     * systemInfoSettings without a null check. A stored size other than 0 must be at least 35.
     */
    public byte[] Serialize(SystemInfoConfiguration systemInfoSettings) {
        int saveSize = size;

        if (saveSize == 0) {
            saveSize = defaultSize;
        }

        ByteBuffer buffer = ByteBuffer.allocate(saveSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Writes the size field itself, so a size of 0 is stored as 0 even though the buffer uses
        // 35 bytes.
        buffer.putInt(0, size);
        buffer.put(4, inputChannel);
        buffer.put(5, triggerEdge);
        buffer.put(6, mode);
        buffer.putShort(7, minimumRPM);
        buffer.putShort(9, filterTime);
        // Adding 0.0005 before scaling rounds to the nearest thousandth instead of truncating:
        // 0.0749f gives 75.4, which is stored as 75, where truncation alone gives 74.
        buffer.putInt(11, (int) ((killTimeShift1to2 + 0.0005f) * 1000.0f));
        buffer.putInt(15, (int) ((killTimeShift2to3 + 0.0005f) * 1000.0f));
        buffer.putInt(19, (int) ((killTimeShift3to4 + 0.0005f) * 1000.0f));
        buffer.putInt(23, (int) ((killTimeShift4to5 + 0.0005f) * 1000.0f));
        buffer.putInt(27, (int) ((killTimeShift5to6 + 0.0005f) * 1000.0f));

        // Must run before the channel bytes are put, or they would hold the values from the last
        // Deserialize. Serialize selects every channel of the chosen type, so a record with only
        // one of two fuel channels selected comes back with both selected.
        SetKillMode(systemInfoSettings);
        buffer.put(31, channelMode1);
        buffer.put(32, channelMode2);
        buffer.put(33, channelMode3);
        buffer.put(34, channelMode4);

        return buffer.array();
    }

    /**
     * Sets each channel to 1 when its type matches killMode. Fuel means type 1, ignition means
     * type 2, and Both accepts either. None clears every channel. For any other value, the channel
     * bytes from the last Deserialize stay as they are.
     */
    private void SetKillMode(SystemInfoConfiguration systemInfoSettings) {
        // Example: with channel types 1, 2, 0 and 1 and FuelOnly, the channel bytes become 1, 0, 0
        // and 1.
        if (killMode == QuickShifterKillMode.FuelOnly.GetValue()) {
            if (systemInfoSettings.systemInfo1Channel == 1) {
                channelMode1 = 1;
            } else {
                channelMode1 = 0;
            }

            if (systemInfoSettings.systemInfo2Channel == 1) {
                channelMode2 = 1;
            } else {
                channelMode2 = 0;
            }

            if (systemInfoSettings.systemInfo3Channel == 1) {
                channelMode3 = 1;
            } else {
                channelMode3 = 0;
            }

            if (systemInfoSettings.systemInfo4Channel == 1) {
                channelMode4 = 1;
            } else {
                channelMode4 = 0;
            }
        } else if (killMode == QuickShifterKillMode.IgnitionOnly.GetValue()) {
            if (systemInfoSettings.systemInfo1Channel == 2) {
                channelMode1 = 1;
            } else {
                channelMode1 = 0;
            }

            if (systemInfoSettings.systemInfo2Channel == 2) {
                channelMode2 = 1;
            } else {
                channelMode2 = 0;
            }

            if (systemInfoSettings.systemInfo3Channel == 2) {
                channelMode3 = 1;
            } else {
                channelMode3 = 0;
            }

            if (systemInfoSettings.systemInfo4Channel == 2) {
                channelMode4 = 1;
            } else {
                channelMode4 = 0;
            }
        } else if (killMode == QuickShifterKillMode.Both.GetValue()) {
            if (systemInfoSettings.systemInfo1Channel == 1 || systemInfoSettings.systemInfo1Channel == 2) {
                channelMode1 = 1;
            } else {
                channelMode1 = 0;
            }

            if (systemInfoSettings.systemInfo2Channel == 1 || systemInfoSettings.systemInfo2Channel == 2) {
                channelMode2 = 1;
            } else {
                channelMode2 = 0;
            }

            if (systemInfoSettings.systemInfo3Channel == 1 || systemInfoSettings.systemInfo3Channel == 2) {
                channelMode3 = 1;
            } else {
                channelMode3 = 0;
            }

            if (systemInfoSettings.systemInfo4Channel == 1 || systemInfoSettings.systemInfo4Channel == 2) {
                channelMode4 = 1;
            } else {
                channelMode4 = 0;
            }
        } else if (killMode == QuickShifterKillMode.None.GetValue()) {
            channelMode1 = 0;
            channelMode2 = 0;
            channelMode3 = 0;
            channelMode4 = 0;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Booleans travel as bytes 0 or
     * 1, and killMode is restored as stored rather than recomputed, since no
     * SystemInfoConfiguration is at hand.
     */
    protected QuickShifterConfiguration(Parcel in) {
        size = in.readInt();
        enabled = (in.readByte() != 0);
        inputChannel = in.readByte();
        triggerEdge = in.readByte();
        mode = in.readByte();
        minimumRPM = (short) in.readValue(short.class.getClassLoader());
        filterTime = (short) in.readValue(short.class.getClassLoader());
        killTimeShift1to2 = in.readFloat();
        killTimeShift2to3 = in.readFloat();
        killTimeShift3to4 = in.readFloat();
        killTimeShift4to5 = in.readFloat();
        killTimeShift5to6 = in.readFloat();
        channelMode1 = in.readByte();
        channelMode2 = in.readByte();
        channelMode3 = in.readByte();
        channelMode4 = in.readByte();
        // killMode comes from the parcel rather than GetKillMode, so it keeps any change made
        // since Deserialize.
        killMode = in.readByte();
        isIgnitionCapable = (in.readByte() != 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte(inputChannel);
        dest.writeByte(triggerEdge);
        dest.writeByte(mode);
        // The shorts are boxed by writeValue, so the constructor must read them back with
        // readValue at the same position.
        dest.writeValue(minimumRPM);
        dest.writeValue(filterTime);
        dest.writeFloat(killTimeShift1to2);
        dest.writeFloat(killTimeShift2to3);
        dest.writeFloat(killTimeShift3to4);
        dest.writeFloat(killTimeShift4to5);
        dest.writeFloat(killTimeShift5to6);
        dest.writeByte(channelMode1);
        dest.writeByte(channelMode2);
        dest.writeByte(channelMode3);
        dest.writeByte(channelMode4);
        dest.writeByte(killMode);
        dest.writeByte((byte) (isIgnitionCapable ? 1 : 0));
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<QuickShifterConfiguration> CREATOR = new Parcelable.Creator<QuickShifterConfiguration>() {
        @Override
        public QuickShifterConfiguration createFromParcel(Parcel in) {
            return new QuickShifterConfiguration(in);
        }

        @Override
        public QuickShifterConfiguration[] newArray(int size) {
            return new QuickShifterConfiguration[size];
        }
    };
}
