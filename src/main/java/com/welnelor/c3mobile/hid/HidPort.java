/*
 * Opens a USB device's HID interface to exchange reports with it. Open picks the first HID-class
 * interface that has both an interrupt IN and an interrupt OUT endpoint and claims it. It then
 * starts a daemon thread that queues reads on the IN endpoint and passes a copy of each completed
 * report, with the registered listener, to UsbV3Message.Receive. WriteBytes sends on the OUT
 * endpoint. Close clears the volatile reading flag that the thread polls, then releases the
 * interface. WriteBytes, Close and the packet-size getters all use the endpoints and connection
 * that a successful Open sets, so Open must succeed first.
 */
package com.welnelor.c3mobile.hid;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.welnelor.c3mobile.usbV3.UsbV3Message;

import java.nio.ByteBuffer;

/**
 * The unit's HID interface: reports go out on its interrupt OUT endpoint, and a reader thread
 * hands every report from its interrupt IN endpoint to UsbV3Message.Receive.
 */
public class HidPort
{
    public interface ReportReceivedListener
    {
        void OnReport(UsbV3Message msg);
    }

    /**
     * Kept from the constructor; Open uses it to open the connection.
     */
    private UsbManager manager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface hidInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbRequest inRequest;
    /**
     * Written by Open and Close on the caller's thread and read by the reader thread, so it is
     * volatile to make the change visible across threads.
     */
    private volatile boolean reading;
    /**
     * Passed unchanged to every UsbV3Message.Receive call; it stays null until
     * RegisterReportListener is called.
     */
    private ReportReceivedListener listener;

    public HidPort(UsbManager manager, UsbDevice device)
    {
        this.manager = manager;
        this.device = device;
    }

    /**
     * Claims the first HID interface that has both interrupt endpoints and starts reading. False
     * when the device has no such interface or cannot be opened.
     */
    public boolean Open()
    {
        // The second condition ends the scan at the first interface that qualifies.
        for(int i=0; i<this.device.getInterfaceCount() && this.hidInterface == null; i++)
        {
            UsbInterface intf = this.device.getInterface(i);
            if(intf.getInterfaceClass() != UsbConstants.USB_CLASS_HID)
            {
                continue;
            }
            // Reset for each HID interface, so endpoints found on an earlier interface that was
            // rejected cannot pair with this one.
            this.inEndpoint = null;
            this.outEndpoint = null;
            for(int e=0; e<intf.getEndpointCount(); e++)
            {
                UsbEndpoint endpoint = intf.getEndpoint(e);
                // Endpoints that are not interrupt endpoints are skipped. When there are several
                // interrupt endpoints in one direction, the last one found is kept.
                if(endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
                {
                    if(endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    {
                        this.inEndpoint = endpoint;
                    }
                    else
                    {
                        this.outEndpoint = endpoint;
                    }
                }
            }
            if(this.inEndpoint != null && this.outEndpoint != null)
            {
                this.hidInterface = intf;
            }
        }
        if(this.hidInterface == null)
        {
            return false;
        }

        this.connection = this.manager.openDevice(this.device);
        // The force flag lets the claim take the interface from a kernel driver that holds it.
        if(this.connection == null || !this.connection.claimInterface(this.hidInterface, true))
        {
            return false;
        }

        this.inRequest = new UsbRequest();
        // The one request object is reused for every read and bound to the IN endpoint only.
        this.inRequest.initialize(this.connection, this.inEndpoint);

        this.reading = true;
        Thread readThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ReadReports();
            }
        }, "HidPort");
        // A daemon thread does not keep the process alive on its own.
        readThread.setDaemon(true);
        readThread.start();

        return true;
    }

    /**
     * Stops the reader thread and releases the interface.
     */
    public void Close()
    {
        if(this.reading)
        {
            this.reading = false;
            this.inRequest.close();
            this.connection.releaseInterface(this.hidInterface);
            this.connection.close();
        }
    }

    private void ReadReports()
    {
        // Each read asks for exactly one maximum-size IN packet.
        int size = this.getInPacketSize();
        ByteBuffer buffer = ByteBuffer.allocate(size);
        while(this.reading)
        {
            // Resets the buffer's position so each report fills it from the start.
            buffer.clear();
            if(!this.inRequest.queue(buffer, size))
            {
                break;
            }
            // requestWait returns whichever request completed. The reading check drops a report
            // that completes after Close has begun.
            if(this.connection.requestWait() == this.inRequest && this.reading)
            {
                // The clone is needed because the same buffer is cleared and refilled on the next
                // pass.
                UsbV3Message.Receive(buffer.array().clone(), this.listener);
            }
        }
    }

    public void RegisterReportListener(ReportReceivedListener listener)
    {
        this.listener = listener;
    }

    public void WriteBytes(byte[] data)
    {
        // Sends with a 1000 ms timeout and ignores the transfer's return value.
        this.connection.bulkTransfer(this.outEndpoint, data, data.length, 1000);
    }

    public int getInPacketSize()
    {
        return this.inEndpoint.getMaxPacketSize();
    }

    public int getOutPacketSize()
    {
        return this.outEndpoint.getMaxPacketSize();
    }
}
