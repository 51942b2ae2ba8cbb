/*
 * Tests MainActivity's connection paths end to end. They cover a normal attach that builds three
 * tabs showing the unit's feature flags, a launch with no device, and a connection that waits for
 * the permission broadcast. They also cover unplugging during an edit, after which the driver
 * sends nothing, and the analytics event that one click logs.
 */
package com.welnelor.c3mobile.main;

import static com.welnelor.c3mobile.standin.StandInUnit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.CheckBox;

import com.google.android.gms.analytics.Tracker;
import com.welnelor.c3mobile.AppTest;
import com.welnelor.c3mobile.R;
import com.welnelor.c3mobile.pc5.PC5Driver;
import com.welnelor.c3mobile.standin.StandInUnit;
import com.welnelor.c3mobile.userConfigurationsActivities.AccelPumpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTheTabsAndTheUnitsFlags() {
        MainActivity activity = Start();

        PagerAdapter tabs = ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        assertEquals(3, tabs.getCount());
        assertEquals("Configure", tabs.getPageTitle(0));
        assertEquals("Calibrate", tabs.getPageTitle(1));
        assertEquals("Maps", tabs.getPageTitle(2));
        // Startup must mirror the flags the unit holds: accel pump and autotune are set, rev
        // X-tend and quick shifter are not.
        assertTrue(((CheckBox) Find(R.id.accel_pump_checkBox)).isChecked());
        assertFalse(((CheckBox) Find(R.id.rev_xtend_checkBox)).isChecked());
        assertFalse(((CheckBox) Find(R.id.quick_shifter_checkBox)).isChecked());
        assertTrue(((CheckBox) Find(R.id.autotune_checkBox)).isChecked());
    }

    @Test
    public void withNoUnitItSaysSoAndShowsNoTabs() {
        // No device extra and no attached unit leave UsbManager's device list empty, so no
        // connection is attempted.
        MainActivity activity = Start(new Intent(Intent.ACTION_MAIN));

        assertEquals(activity.getString(R.string.NoDeviceAttached), Message());
        assertNull(((ViewPager) activity.findViewById(R.id.pager)).getAdapter());
    }

    @Test
    public void connectsOnceThePermissionIsGranted() {
        unit = StandInUnit.Attach();
        // With permission revoked, onCreate takes the requestPermission path and the pager stays
        // without an adapter.
        shadowOf(Manager()).revokePermission(unit.device, RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Start(new Intent(Intent.ACTION_MAIN));
        assertNull(((ViewPager) activity.findViewById(R.id.pager)).getAdapter());

        // Sends the reply the system would give, using the action string the activity registered.
        activity.sendBroadcast(new Intent("com.welnelor.c3mobile.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, unit.device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        Idle();
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void unpluggingClosesTheEditorAndDisconnects() {
        MainActivity activity = Start();
        Click(R.id.configure_accel_pump_button);
        AccelPumpActivity editor = OpenEditor(AccelPumpActivity.class);

        unit.Detach();
        Idle();

        assertTrue(editor.isFinishing());
        assertEquals(activity.getString(R.string.DeviceDetached), Message());
        // The request count taken after detaching shows that the failed send below reaches the
        // unit with nothing.
        int requests = unit.requestCount;
        assertFalse(PC5Driver.GetInstance().SendEnableStates());
        assertEquals(requests, unit.requestCount);
    }

    @Test
    public void everyClickIsLoggedAsAnEvent() {
        Start();
        Click(R.id.rev_xtend_checkBox);

        // The Tracker logs each hit under its tag, and the first one logged must be this click.
        ShadowLog.LogItem hit = ShadowLog.getLogsForTag(Tracker.TAG).get(0);
        assertEquals(Log.INFO, hit.type);
        assertTrue(hit.msg.contains("category=Action"));
        assertTrue(hit.msg.contains("action=Rev X-tend Check"));
    }
}
