/*
 * Splits and reassembles length-prefixed messages carried over HID reports. Each incoming report
 * goes to Receive, which either starts a new message or appends to the one in progress when its
 * route matches. State for that message lives in static fields shared by every caller. When enough
 * data bytes arrive, the finished message goes to the listener passed with the report, and the
 * state is cleared.
 */
package com.welnelor.c3mobile.usbV3;

import com.welnelor.c3mobile.hid.HidPort;
import com.welnelor.c3mobile.hid.HidReport;
import com.welnelor.c3mobile.pc5.PC5USBCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Random;

public class UsbV3Message
{
    public UsbV3Message() { data = new byte[0]; }

    public UsbV3Message(int dataLength) {
        data = new byte[dataLength];
    }

    public UsbV3Message(PC5USBCommand command)
    {
        this.command = command;
    }

    /**
     * The reported length counts a 4-byte header plus the data, so 96 data bytes give 100.
     */
    public short GetLength() { return (short)(data != null ? data.length + 4 : 4); }

    /**
     * Only the data array is resized here, to length minus 4, with zero or less giving an empty
     * array; the length field is not written.
     */
    public void SetLength(short length)
    {
        int dataLength = length - 4 ;
        if(dataLength > 0) {
            data = new byte[dataLength];
        } else {
            data = new byte[0];
        }
    }

    public int route;
    private short length;
    public PC5USBCommand command;
    public int dataLength ;
    public byte[] data;

    /**
     * Each call makes a new Random and returns any int, negative values included.
     */
    static public int RandomRoute() { return (new Random()).nextInt(); }

    /**
     * Returns a copy of the report's bytes and stamps the report with the current time; a null
     * report gives null.
     */
    public byte [] ToBytes(HidReport report) {
        byte[] reportData = null;
        if(report != null) {
            reportData = new byte[report.data.length];
            report.timestamp = new Date();
            System.arraycopy(report.data, 0, reportData, 0, report.data.length);
        }
        return reportData;
    }

    /**
     * The listener is replaced on every call, so the one passed with the final report is the one
     * told of completion.
     */
    static public void Receive(byte[] reportData, HidPort.ReportReceivedListener listener)
    {
        reportListener = listener;
        if (reportData != null)
        {
            if (receivingMessage != null)
            {
                ByteBuffer buffer = ByteBuffer.wrap(reportData).order(ByteOrder.LITTLE_ENDIAN);
                // Bytes 0 to 3 hold the route in little-endian order; a report whose route differs
                // from the message in progress drops that message and starts over.
                int route = buffer.getInt(0);
                if (route == receivingMessage.route)
                {
                    ContinueReceivingMessage(reportData);
                }
                else
                {
                    StartReceivingMessage(reportData);
                }
            }
            else
            {
                StartReceivingMessage(reportData);
            }
        }
    }

    static private UsbV3Message receivingMessage;
    static private int receivingDataLength;

    static private HidPort.ReportReceivedListener reportListener;

    static private void StartReceivingMessage(byte[] reportData)
    {

        // The first report holds the route at 0, the command at 4, the total length at 6, and data
        // from byte 8. That leaves room for at most 56 data bytes.
        ByteBuffer buffer = ByteBuffer.wrap(reportData).order(ByteOrder.LITTLE_ENDIAN) ;
        receivingMessage = new UsbV3Message(PC5USBCommand.FromShort(buffer.getShort(4))) ;
        receivingMessage.route = buffer.getInt(0) ;
        receivingMessage.SetLength(buffer.getShort(6));
        // Lengths above 4096 return before any data is copied.
        if (receivingMessage.GetLength() < 4 || receivingMessage.GetLength() > 1024 * 4) return;
        int dataPart = receivingMessage.data.length;
        if (dataPart > 56)
            dataPart = 56;
        System.arraycopy(reportData, 8, receivingMessage.data, 0, dataPart);
        receivingDataLength = dataPart;
        if (receivingDataLength >= receivingMessage.data.length)
        {
            // A message with 56 or fewer data bytes is complete after this single report.
            CompleteReceivingMessage();
        }
    }

    /**
     * Later reports copy up to 60 data bytes from offset 5. For example, a length of 100 gives 96
     * data bytes: 56 arrive in the first report and the remaining 40 in the next.
     */
    static private void ContinueReceivingMessage(byte[] reportData)
    {
        int dataPart = receivingMessage.data.length - receivingDataLength;
        if (dataPart > 60)
            dataPart = 60;
        System.arraycopy(reportData, 5, receivingMessage.data, receivingDataLength, dataPart);
        receivingDataLength += dataPart;
        if (receivingDataLength >= receivingMessage.data.length)
        {
            CompleteReceivingMessage();
        }
    }

    /**
     * The state is reset only when a listener is set; with no listener the finished message stays
     * in place.
     */
    static private void CompleteReceivingMessage()
    {
        if(reportListener != null) {
            reportListener.OnReport(receivingMessage);
            receivingMessage = null;
            reportListener = null;
            receivingDataLength = 0;
        }
    }
}
