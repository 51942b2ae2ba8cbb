/*
 * Finds the unit and connects to it. The device comes from the launching intent's extra, or else
 * from the first entry in UsbManager's device list. When permission is already held it connects at
 * once. Otherwise it requests permission and waits for the broadcast that usbReceiver handles, the
 * same receiver that handles detach. Connect opens a HidPort, hands it to the PC5Driver singleton
 * and reads the address tables, then the configurations. Only when both reads succeed does it
 * attach the tab adapter; any failure disconnects and shows a toast. The static context and
 * fragmentNum let other classes show toasts and choose the tab.
 */
package com.welnelor.c3mobile.main;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.welnelor.c3mobile.R;
import com.welnelor.c3mobile.hid.HidPort;
import com.welnelor.c3mobile.pc5.PC5Driver;
import com.welnelor.c3mobile.tabs.MyFragmentPagerAdapter;

/**
 * Connects to the unit that Android hands over on attach (or finds it attached) and shows the
 * Configure, Calibrate and Maps tabs once its tables and configurations have been read.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Must match the filter registered in onCreate and the Intent wrapped in the permission
     * PendingIntent; the tests broadcast this same string.
     */
    private static final String ACTION_USB_PERMISSION = "com.welnelor.c3mobile.USB_PERMISSION";

    /**
     * The tab to show on resume; each editor sets it to the tab it was opened from.
     */
    public static int fragmentNum = 0;

    /**
     * Set in onCreate, so Show works only after an activity has been created.
     */
    private static Context context;

    private UsbManager usbManager;
    private HidPort hidPort;
    private ViewPager viewPager;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A missing device extra and a refusal both end in the PermissionDenied toast.
                if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Connect(device);
                } else {
                    Show(getString(R.string.PermissionDenied));
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Disconnect does nothing when no port is open, but the detach toast is shown
                // anyway.
                Disconnect();
                Show(getString(R.string.DeviceDetached));
            }
        }
    };

    public static void Show(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        setContentView(R.layout.activity_main);
        viewPager = (ViewPager) findViewById(R.id.pager);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, filter);

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        UsbDevice device = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // Used only when the launching intent carries no device. An empty list leaves device null.
        if (device == null && !usbManager.getDeviceList().isEmpty()) {
            device = usbManager.getDeviceList().values().iterator().next();
        }

        if (device == null) {
            Show(getString(R.string.NoDeviceAttached));
        } else if (usbManager.hasPermission(device)) {
            Connect(device);
        } else {
            // The answer arrives as an ACTION_USB_PERMISSION broadcast that usbReceiver handles.
            usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from an editor shows the tab that fragmentNum names.
        viewPager.setCurrentItem(fragmentNum);
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops a late detach broadcast from reaching a destroyed activity.
        unregisterReceiver(usbReceiver);
        Disconnect();
        super.onDestroy();
    }

    /**
     * The tabs read the driver's tables when they are created, so the adapter is set only after
     * both reads have succeeded.
     */
    private void Connect(UsbDevice device) {
        // Assigned before Open so that Disconnect can clean up whichever step fails.
        hidPort = new HidPort(usbManager, device);
        PC5Driver driver = PC5Driver.GetInstance();
        if (hidPort.Open()) {
            driver.ConnectDevice(hidPort);
            // The && short-circuits, so configurations are read only after the address tables were
            // read.
            if (driver.ReadAddressTables() && driver.ReadConfigurations()) {
                viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), this));
                viewPager.setCurrentItem(fragmentNum);
                return;
            }
        }
        Disconnect();
        Show(getString(R.string.ErrorReadingDevice));
    }

    private void Disconnect() {
        if (hidPort != null) {
            // The driver drops the port before the port is closed, so nothing is sent on a closed
            // connection.
            PC5Driver.GetInstance().DisconnectDevice();
            hidPort.Close();
            hidPort = null;
        }
    }
}
