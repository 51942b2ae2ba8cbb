/*
 * Tests the Calibrate tab, which is page 1, against the unit's memory. Each test starts the app
 * and shows that tab first. The tests cover turning autotune off, accepting trims into a chosen
 * position's fuel tables, clearing trims until the buttons turn off, and the chooser under a theme
 * whose dialogs lack a title divider. Further tests check that No on the confirmation sends
 * nothing, the throttle calibration values written, and that the throttle editor cancels without a
 * configuration.
 */
package com.welnelor.c3mobile.manageDeviceActivity;

import static com.welnelor.c3mobile.standin.StandInUnit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.welnelor.c3mobile.AppTest;
import com.welnelor.c3mobile.R;
import com.welnelor.c3mobile.userConfigurationsActivities.ThrottlePositionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CalibrateTabTest extends AppTest {

    @Before
    public void start() {
        Start();
        ShowTab(1);
    }

    @Test
    public void autoTuneCheckboxTurnsAutoTuneOff() {
        Click(R.id.autotune_checkBox);
        // Startup sets accel pump and autotune, so after autotune is unchecked only the accel pump
        // flag remains in the feature word.
        assertEquals(ACCEL_PUMP_FLAG, unit.Fram().getInt(FEATURE_TABLE + 4));
    }

    @Test
    public void acceptFoldsAPositionsLongTermTrimsIntoItsFuelTables() {
        Click(R.id.auto_tune_accept_trims_button);
        // Row 1 is the second position in the chooser, so position 2's tables change and position
        // 1's must not.
        ChooseInDialog(1);
        ClickDialog(AlertDialog.BUTTON_POSITIVE);

        assertEquals(main.get().getString(R.string.TrimsAcceptedSuccessfully), Message());
        for (int cylinder = 1; cylinder <= 2; cylinder++) {
            for (int cell = 0; cell < TABLE_SIZE; cell++) {
                // Cells are stored row by row, so cell = y * RPM_AXIS.length + x.
                int x = cell % RPM_AXIS.length, y = cell / RPM_AXIS.length;
                // fuel 20 to 25 percent times a 4 percent trim gives 5 more
                assertEquals(Cell(2, cylinder, FUEL, x, y) + 5, Raw(2, cylinder, FUEL, cell));
                // Accepting zeroes the accepted position's long-term trims.
                assertEquals(0, Raw(2, cylinder, LONG_TERM_TRIM, cell));
                assertEquals(Cell(1, cylinder, FUEL, x, y), Raw(1, cylinder, FUEL, cell));
                assertEquals(Cell(1, cylinder, LONG_TERM_TRIM, x, y), Raw(1, cylinder, LONG_TERM_TRIM, cell));
            }
        }
    }

    @Test
    public void clearZeroesAPositionsTrimsAndTheButtonsGoOffWithTheLast() {
        Click(R.id.autotune_clear_trims_button);
        ChooseInDialog(0);
        ClickDialog(AlertDialog.BUTTON_POSITIVE);

        assertEquals(main.get().getString(R.string.TrimsClearedSuccessfully), Message());
        // Row 0 cleared position 1's trims, while position 2 keeps its trim of 4 and its fuel.
        assertEquals(0, Raw(1, 2, LONG_TERM_TRIM, 3));
        assertEquals(Cell(1, 2, FUEL, 3, 0), Raw(1, 2, FUEL, 3));
        assertEquals(4, Raw(2, 1, LONG_TERM_TRIM, 3));
        assertTrue(Find(R.id.autotune_clear_trims_button).isEnabled());

        Click(R.id.autotune_clear_trims_button);
        // The cleared position has left the chooser, so only position 2 is offered.
        assertEquals(1, Dialog().getListView().getCount());
        ChooseInDialog(0);
        ClickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, Raw(2, 1, LONG_TERM_TRIM, 3));
        // Once no position has trims, both trim buttons are disabled.
        assertFalse(Find(R.id.autotune_clear_trims_button).isEnabled());
        assertFalse(Find(R.id.auto_tune_accept_trims_button).isEnabled());
    }

    @Test
    public void theChooserOpensWhereDialogsHaveNoTitleDivider() {
        // Switches to a theme whose dialogs have no title divider; the chooser must still list
        // both positions.
        main.get().setTheme(android.R.style.Theme_Material_Light);
        Click(R.id.auto_tune_accept_trims_button);

        assertEquals(2, Dialog().getListView().getCount());
    }

    @Test
    public void noOnTheConfirmationSendsNothing() {
        int requests = unit.requestCount;
        Click(R.id.auto_tune_accept_trims_button);
        ChooseInDialog(0);
        ClickDialog(AlertDialog.BUTTON_NEGATIVE);

        assertEquals(requests, unit.requestCount);
    }

    @Test
    public void throttleCalibrationSendsTheClosedAndOpenVoltages() {
        unit.throttleMillivolts = 2500;
        Click(R.id.configure_throttle_button);
        ThrottlePositionActivity editor = OpenEditor(ThrottlePositionActivity.class);
        // The 2500 mV reading is shown in volts as "2.5".
        assertEquals("2.5", Text(editor, R.id.textViewCurrentValue));

        ClickText(editor, R.string.Reset);
        Throttle(400);
        Throttle(4600);
        // After Reset, the closed value tracks the lowest reading seen, 400 mV shown as "0.4".
        assertEquals("0.4", Text(editor, R.id.textViewClosedValue));
        Throttle(500);
        // Sets the closed point to the current 500 mV reading, replacing the 400 mV minimum.
        ClickText(editor, R.string.SetClosed);
        Finish(editor, R.string.OK);

        ByteBuffer fram = unit.Fram();
        // Closed is stored as 500 and open as the highest reading, 4600. The shorts at 32 and 34
        // are expected to be 0 and 1000.
        assertEquals(500, fram.getShort(TPS + 12));
        assertEquals(4600, fram.getShort(TPS + 14));
        assertEquals(0, fram.getShort(TPS + 32));
        assertEquals(1000, fram.getShort(TPS + 34));
    }

    @Test
    public void throttleEditorWithoutAConfigurationClosesOnOk() {
        // Built without an intent, so the editor has no configuration to edit.
        ThrottlePositionActivity editor = Robolectric.buildActivity(ThrottlePositionActivity.class).setup().get();
        ClickText(editor, R.string.OK);

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    /**
     * Moves the throttle and lets the editor take its next reading.
     */
    private void Throttle(int millivolts) {
        unit.throttleMillivolts = (short) millivolts;
        // Advances the main looper by 100 ms so that delayed tasks due in that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private int Raw(int position, int cylinder, int kind, int cell) {
        // Masking turns the signed byte into 0 to 255; a stored byte of -1 reads as 255.
        return unit.fram[TableOffset(position, cylinder, kind) + cell] & 0xFF;
    }
}
