/*
 * Base class for Robolectric tests that drive the app as a user would. Start attaches the unit
 * from StandInUnit and launches MainActivity with the attach intent Android would send. After each
 * test, stop runs the activity through destroy, which disconnects the PC5Driver singleton before
 * the next test starts. Every helper that acts idles the main looper, so posted work finishes
 * before the test asserts. Editors go through OpenEditor and then Finish, in that order, because
 * Finish returns its result against the intent that OpenEditor stored.
 */
package com.welnelor.c3mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.welnelor.c3mobile.main.MainActivity;
import com.welnelor.c3mobile.standin.StandInUnit;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android does when the stand-in unit is plugged in, and drives its screens.
 */
public abstract class AppTest {
    /**
     * Tests read this unit's memory and request count to see what the app sent.
     */
    protected StandInUnit unit;
    protected ActivityController<MainActivity> main;
    private Intent startedEditor;

    protected MainActivity Start() {
        unit = StandInUnit.Attach();
        return Start(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, unit.device));
    }

    protected MainActivity Start(Intent intent) {
        // fragmentNum is static, so it is reset here to stop one test's tab choice from leaking
        // into the next.
        MainActivity.fragmentNum = 0;
        // setup runs create, start and resume, so onCreate has already tried to connect by the
        // time it returns.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Idle();
        return main.get();
    }

    @After
    public void stop() {
        if (main != null) {
            // Destroying the activity runs onDestroy, which unregisters the USB receiver and
            // disconnects the driver.
            main.pause().stop().destroy();
        }
    }

    protected static void Idle() {
        // Runs every task queued on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void ShowTab(int tab) {
        ((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(tab);
        Idle();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T Find(int id) {
        return (T) main.get().findViewById(id);
    }

    protected void Click(int id) {
        Find(id).performClick();
        Idle();
    }

    /**
     * Creates the editor that the last click started for a result.
     */
    protected <T extends Activity> T OpenEditor(Class<T> editor) {
        // Takes the next intent started for a result and fails if it targets a different editor
        // class.
        startedEditor = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(editor.getName(), startedEditor.getComponent().getClassName());
        // The editor is built from a parcelled copy, so it reads its extras as they would arrive
        // across activities.
        return Robolectric.buildActivity(editor, Parcelled(startedEditor)).setup().get();
    }

    /**
     * Clicks a button of the editor and hands the editor's result back as Android does.
     */
    protected void Finish(Activity editor, int buttonText) {
        ClickText(editor, buttonText);
        Intent result = shadowOf(editor).getResultIntent();
        // Delivers the editor's code and intent to the main activity's onActivityResult, matched
        // to the stored intent. A null result stays null.
        shadowOf(main.get()).receiveResult(startedEditor, shadowOf(editor).getResultCode(), result == null ? null : Parcelled(result));
        Idle();
    }

    /**
     * Android hands intents between activities as parcels; so does this.
     */
    private static Intent Parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Lets the copy unparcel the app's own Parcelable extras.
        copy.setExtrasClassLoader(AppTest.class.getClassLoader());
        return copy;
    }

    protected static void ClickText(Activity activity, int text) {
        ClickText(activity.getWindow().getDecorView(), activity.getString(text));
        Idle();
    }

    private static boolean ClickText(View view, String text) {
        // Searches the tree depth-first and clicks the first button whose text matches; the result
        // reports whether one was clicked.
        if (view instanceof android.widget.Button && text.contentEquals(((android.widget.Button) view).getText())) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (ClickText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static String Text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static AlertDialog Dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static void ClickDialog(int button) {
        // button is an AlertDialog constant such as BUTTON_POSITIVE.
        Dialog().getButton(button).performClick();
        Idle();
    }

    protected static void ChooseInDialog(int item) {
        shadowOf(Dialog()).clickOnItem(item);
        Idle();
    }

    protected static String Message() {
        // Only the most recent toast is returned, so a test sees the last message shown.
        return ShadowToast.getTextOfLatestToast();
    }
}
