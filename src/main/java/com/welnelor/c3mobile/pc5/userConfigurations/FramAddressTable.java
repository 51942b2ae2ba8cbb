/*
 * Reads a little-endian table of sixteen 4-byte addresses from a byte array into public fields.
 * The record starts with a 4-byte size slot that Deserialize never reads, so the caller sets size
 * before calling, and 0 stands for the full 68-byte layout. Each address is read only when size
 * reaches the end of its slot and is zeroed otherwise.
 */
package com.welnelor.c3mobile.pc5.userConfigurations;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FramAddressTable {
    /**
     * Seventeen 4-byte slots: the leading size slot plus the sixteen addresses, 68 bytes in all.
     */
    public static final int defaultSize = (4 * 17);

    public int size;
    public int featureTableAddress;
    public int tpsConfigAddress;
    public int speedGearConfigAddress;
    public int j1850ConfigAddress;
    public int engineTempConfigAddress;
    public int pressureConfigAddress;
    public int systemVoltageConfigAddress;
    public int widebandConfigAddress;
    public int o2ConfigAddress;
    public int trimPotConfigAddress;
    public int pulseWidthTuningConfigAddress;
    public int networkConfigAddress;
    public int canRxConfigAddress;
    public int canTxConfigAddress;
    public int multiMapConfigAddress;
    public int globalTrimConfigAddress;

    public void Deserialize(byte[] data) {
        int saveSize = size;

        if(saveSize == 0) {
            saveSize = defaultSize;
        }

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Address k sits at offset 4 * k and needs saveSize of at least 4 * k + 4; with size 20
        // only the first four addresses are read and the other twelve become 0. The absolute
        // getInt throws IndexOutOfBoundsException if data is shorter than any offset it reaches.
        featureTableAddress = saveSize >= 8 ? buffer.getInt(4) : 0;
        tpsConfigAddress = saveSize >= 12 ? buffer.getInt(8) : 0;
        speedGearConfigAddress = saveSize >= 16 ? buffer.getInt(12) : 0;
        j1850ConfigAddress = saveSize >= 20 ? buffer.getInt(16) : 0;
        engineTempConfigAddress = saveSize >= 24 ? buffer.getInt(20) : 0;
        pressureConfigAddress = saveSize >= 28 ? buffer.getInt(24) : 0;
        systemVoltageConfigAddress = saveSize >= 32 ? buffer.getInt(28) : 0;
        widebandConfigAddress = saveSize >= 36 ? buffer.getInt(32) : 0;
        o2ConfigAddress = saveSize >= 40 ? buffer.getInt(36) : 0;
        trimPotConfigAddress = saveSize >= 44 ? buffer.getInt(40) : 0;
        pulseWidthTuningConfigAddress = saveSize >= 48 ? buffer.getInt(44) : 0;
        networkConfigAddress = saveSize >= 52 ? buffer.getInt(48) : 0;
        canRxConfigAddress = saveSize >= 56 ? buffer.getInt(52) : 0;
        canTxConfigAddress = saveSize >= 60 ? buffer.getInt(56) : 0;
        multiMapConfigAddress = saveSize >= 64 ? buffer.getInt(60) : 0;
        globalTrimConfigAddress = saveSize >= 68 ? buffer.getInt(64) : 0;
    }
}
