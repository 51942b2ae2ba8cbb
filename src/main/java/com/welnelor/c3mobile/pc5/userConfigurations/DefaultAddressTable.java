/*
 * Reads a table of six little-endian ints at four-byte steps from a block of at least 24 bytes:
 * the block's own size, then five addresses. Unlike the other blocks, size here is taken from the
 * data.
 */
package com.welnelor.c3mobile.pc5.userConfigurations;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DefaultAddressTable {
    public int size;
    public int tableListAddress;
    public int exemptTableListAddress;
    public int framTableAddress;
    public int rwFlashTableAddress;
    public int roFlashTableAddress;

    public void Deserialize(byte[] value)
    {
        ByteBuffer srcBuf = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);

        this.size = srcBuf.getInt(0);
        this.tableListAddress = srcBuf.getInt(4);
        this.exemptTableListAddress = srcBuf.getInt(8);
        this.framTableAddress = srcBuf.getInt(12);
        this.rwFlashTableAddress = srcBuf.getInt(16);
        this.roFlashTableAddress = srcBuf.getInt(20);
    }
}
