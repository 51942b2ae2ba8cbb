// Part of the stand-in unit (see StandInUnit): a Robolectric shadow of UsbRequest that plugs the
// stand-in unit into the connection on which the app starts reading reports.
package com.welnelor.c3mobile.standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbRequest;

import java.io.OutputStream;
import java.lang.reflect.Field;

@Implements(UsbRequest.class)
public class StandInRequest extends ShadowUsbRequest {

    /**
     * Robolectric's pipe wakes a waiting reader only once a second unless it is flushed, so the
     * unit flushes it after every reply.
     */
    @Implementation
    @Override
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        boolean result = super.initialize(connection, endpoint);
        try {
            Field pipe = ShadowUsbRequest.class.getDeclaredField("incomingDataPipedOutputStream");
            pipe.setAccessible(true);
            StandInUnit.Plug(connection, (OutputStream) pipe.get(this));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
