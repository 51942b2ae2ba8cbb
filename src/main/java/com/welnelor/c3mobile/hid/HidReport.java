package com.welnelor.c3mobile.hid;

import com.welnelor.c3mobile.usbV3.UsbV3Message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

/**
 * One HID report of a UsbV3Message, laid out as UsbV3Message.Receive reads it back.
 */
public class HidReport
{
    public byte[] data;
    public Date timestamp;

    public HidReport(byte[] data)
    {
        this.data = data;
    }

    /**
     * The first report holds the route at 0, the command at 4, the length at 6 and data from 8;
     * each further report holds the route at 0 and data from 5. Little-endian; unused bytes are 0.
     */
    public static HidReport[] GetReports(UsbV3Message message, int packetSize)
    {
        // Each report spends 8 header bytes on the first part and 5 on each further part. With
        // 64-byte packets, 100 data bytes fill 56 in the first report and 44 in a second.
        int firstPart = packetSize - 8;
        int nextPart = packetSize - 5;
        int dataLength = message.data.length;
        int count = 1;
        if(dataLength > firstPart)
        {
            // Ceiling division. For example, 44 remaining bytes at 59 per report gives (44+58)/59
            // = 1 more report.
            count += (dataLength - firstPart + nextPart - 1) / nextPart;
        }

        HidReport[] reports = new HidReport[count];
        int written = 0;
        for(int i=0; i<count; i++)
        {
            ByteBuffer buffer = ByteBuffer.allocate(packetSize).order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(0, message.route);
            int offset = 5;
            int part = nextPart;
            if(i == 0)
            {
                buffer.putShort(4, message.command.GetCommand());
                buffer.putShort(6, message.GetLength());
                offset = 8;
                part = firstPart;
            }
            // The last report takes only the remainder. Empty data still gives one report, with
            // its header alone.
            part = Math.min(part, dataLength - written);
            System.arraycopy(message.data, written, buffer.array(), offset, part);
            written += part;
            reports[i] = new HidReport(buffer.array());
        }

        return reports;
    }
}
