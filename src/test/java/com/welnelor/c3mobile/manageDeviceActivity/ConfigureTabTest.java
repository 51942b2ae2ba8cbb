/*
 * Drives the configure tab and its three editors through the UI, then checks what each one wrote
 * to the unit's FRAM, read back through unit.Fram(). Every test starts from what Start() sets up,
 * so the defaults asserted (trigger 2.5, duration 300, fuel adjust 10, 1-2 shift 0.075, low trim
 * picker 52) are the unit's initial settings. An editor is opened from a button on the tab,
 * edited, and closed with OK or Cancel. OK sends the settings, and Cancel must send nothing.
 */
package com.welnelor.c3mobile.manageDeviceActivity;

import static com.welnelor.c3mobile.standin.StandInUnit.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Switch;

import com.welnelor.c3mobile.AppTest;
import com.welnelor.c3mobile.R;
import com.welnelor.c3mobile.userConfigurationsActivities.AccelPumpActivity;
import com.welnelor.c3mobile.userConfigurationsActivities.FuelTrimsActivity;
import com.welnelor.c3mobile.userConfigurationsActivities.QuickShifterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class ConfigureTabTest extends AppTest {

    @Before
    public void start() {
        // Start(), inherited from AppTest, runs before each test, and the clicks and unit reads
        // below depend on it.
        Start();
    }

    @Test
    public void checkboxesTurnTheirFeaturesOnAndOff() {
        // The accel pump starts enabled, so this click turns it off and leaves only the auto-tune
        // flag in the flags word at FEATURE_TABLE + 4.
        Click(R.id.accel_pump_checkBox);
        assertEquals(AUTO_TUNE_FLAG, unit.Fram().getInt(FEATURE_TABLE + 4));

        // Turning rev xtend on sets two flags at once, REV_XTEND_FLAG and REV_LIMIT_FLAG.
        Click(R.id.rev_xtend_checkBox);
        assertEquals(AUTO_TUNE_FLAG | REV_XTEND_FLAG | REV_LIMIT_FLAG, unit.Fram().getInt(FEATURE_TABLE + 4));

        Click(R.id.quick_shifter_checkBox);
        // Turning rev xtend off again clears both of its flags, so only auto-tune and quick shift
        // remain.
        Click(R.id.rev_xtend_checkBox);
        ByteBuffer fram = unit.Fram();
        assertEquals(AUTO_TUNE_FLAG | QUICK_SHIFT_FLAG, fram.getInt(FEATURE_TABLE + 4));
        // Toggling flags must leave the feature addresses in the same table untouched; +12, +20
        // and +28 hold the quick shifter, rev xtend and accel pump addresses.
        assertEquals(QUICK_SHIFTER, fram.getInt(FEATURE_TABLE + 12));
        assertEquals(REV_XTEND, fram.getInt(FEATURE_TABLE + 20));
        assertEquals(ACCEL_PUMP, fram.getInt(FEATURE_TABLE + 28));
    }

    @Test
    public void accelPumpEditorSendsTheEditedSettings() {
        Click(R.id.configure_accel_pump_button);
        AccelPumpActivity editor = OpenEditor(AccelPumpActivity.class);
        assertEquals("2.5", Text(editor, R.id.editTextTrigger));
        assertEquals("300", Text(editor, R.id.editTextDuration));

        SetText(editor, R.id.editTextTrigger, "3.5");
        SetText(editor, R.id.editTextDuration, "450");
        SetText(editor, R.id.editTextFuelAdjust, "-5");
        // Finish presses the editor's OK button, which returns the result that makes the app write
        // the block.
        Finish(editor, R.string.OK);

        ByteBuffer fram = unit.Fram();
        // The accel pump block holds the enable byte at +4, the trigger as a short in tenths at +5
        // (3.5 becomes 35), the duration at +7 and a signed fuel adjust byte at +9.
        assertEquals(1, fram.get(ACCEL_PUMP + 4));
        assertEquals(35, fram.getShort(ACCEL_PUMP + 5));
        assertEquals(450, fram.getShort(ACCEL_PUMP + 7));
        assertEquals(-5, fram.get(ACCEL_PUMP + 9));
        // OK also sets the feature's enable flag, which is checked here by masking it out of the
        // flags word.
        assertEquals(ACCEL_PUMP_FLAG, fram.getInt(FEATURE_TABLE + 4) & ACCEL_PUMP_FLAG);
    }

    @Test
    public void quickShifterEditorSendsTheEditedSettings() {
        Click(R.id.configure_quick_shifter_button);
        QuickShifterActivity editor = OpenEditor(QuickShifterActivity.class);
        assertEquals("0.075", Text(editor, R.id.editTextOneTwoShift));

        ((Switch) editor.findViewById(R.id.switchMode)).setChecked(true);
        // The mode switch was turned on above, which lets the editor take its per-gear shift times
        // such as this 5-6 time.
        SetText(editor, R.id.editTextFiveSixShift, "0.05");
        SetText(editor, R.id.editTextMinRPM, "2500");
        ((RadioButton) editor.findViewById(R.id.killModeIgnition)).setChecked(true);
        Finish(editor, R.string.OK);

        ByteBuffer fram = unit.Fram();
        // The mode switch that was turned on lands as 1 in the byte at +6.
        assertEquals(1, fram.get(QUICK_SHIFTER + 6));
        assertEquals(2500, fram.getShort(QUICK_SHIFTER + 7));
        // Shift times typed in seconds are stored as whole thousandths: 0.075 becomes 75 at +11,
        // and the new 5-6 time of 0.05 becomes 50 at +27.
        assertEquals(75, fram.getInt(QUICK_SHIFTER + 11));
        assertEquals(50, fram.getInt(QUICK_SHIFTER + 27));
        // The four bytes from +31 follow the kill mode, and choosing ignition gives 0x01010000
        // here.
        assertEquals(0x01010000, fram.getInt(QUICK_SHIFTER + 31));
    }

    @Test
    public void fuelTrimsEditorSendsTheEditedTrims() {
        Click(R.id.configure_fuel_trims_button);
        FuelTrimsActivity editor = OpenEditor(FuelTrimsActivity.class);
        NumberPicker low = editor.findViewById(R.id.min_fuel_trims_numberPicker);
        // 52 is the picker position that shows the unit's initial low trim.
        assertEquals(52, low.getValue());
        assertEquals("0 - 3000 RPM", Text(editor, R.id.low_fuel_trims_RPM));

        // Trims are stored times 100, as PC5DriverTest shows with 4 becoming 400. Pickers 44 and
        // 59 therefore arrive as -500 and 1000, while the untouched middle trim stays 0.
        low.setValue(44);
        ((NumberPicker) editor.findViewById(R.id.high_fuel_trims_numberPicker)).setValue(59);
        Finish(editor, R.string.OK);

        ByteBuffer fram = unit.Fram();
        assertEquals(-500, fram.getShort(FUEL_TRIMS + 10));
        assertEquals(0, fram.getShort(FUEL_TRIMS + 12));
        assertEquals(1000, fram.getShort(FUEL_TRIMS + 14));
    }

    @Test
    public void editorsRefuseValuesThatDoNotParseOrFit() {
        Click(R.id.configure_accel_pump_button);
        AccelPumpActivity accelPump = OpenEditor(AccelPumpActivity.class);
        // Each call enters one bad value, presses OK, checks the message and then restores a good
        // value, so each field is tested on its own. An empty field and a value out of range are
        // both refused.
        Refuses(accelPump, R.id.editTextTrigger, "", R.string.InvalidTriggerVal, "2.5");
        Refuses(accelPump, R.id.editTextTrigger, "4000", R.string.InvalidTriggerVal, "2.5");
        Refuses(accelPump, R.id.editTextDuration, "40000", R.string.InvalidDurationVal, "300");
        // 10 is the initial fuel adjust, which is put back after the refused 200.
        Refuses(accelPump, R.id.editTextFuelAdjust, "200", R.string.InvalidFuelAdjVal, "10");

        Click(R.id.configure_quick_shifter_button);
        QuickShifterActivity quickShifter = OpenEditor(QuickShifterActivity.class);
        Refuses(quickShifter, R.id.editTextMinRPM, "", R.string.InvalidMinRPM, "3000");
        // "1.5" parses as a number but is still refused for the shift interval, whose good value
        // is the whole number 200.
        Refuses(quickShifter, R.id.editTextShiftInterval, "1.5", R.string.InvalidShift, "200");
        Refuses(quickShifter, R.id.editTextOneTwoShift, "x", R.string.InvalidShiftTime, "0.075");
        ((Switch) quickShifter.findViewById(R.id.switchMode)).setChecked(true);
        // With the mode switch on, the same bad 1-2 time gives a different message, so the editor
        // checks its fields according to the mode.
        Refuses(quickShifter, R.id.editTextOneTwoShift, "x", R.string.Invalid1to2Shift, "0.075");
        Refuses(quickShifter, R.id.editTextFourFiveShift, "", R.string.Invalid4to5Shift, "0.06");
    }

    @Test
    public void cancelSendsNothing() {
        Click(R.id.configure_accel_pump_button);
        AccelPumpActivity editor = OpenEditor(AccelPumpActivity.class);
        SetText(editor, R.id.editTextDuration, "450");
        // requestCount counts the requests the unit has received. Taking it before Cancel lets the
        // test show that Cancel sent none.
        int requests = unit.requestCount;
        Finish(editor, R.string.Cancel);

        assertTrue(editor.isFinishing());
        assertEquals(requests, unit.requestCount);
        // The edited 450 never reaches the FRAM, so the duration stays at the initial 300.
        assertEquals(300, unit.Fram().getShort(ACCEL_PUMP + 7));
    }

    /**
     * OK with one bad field shows its message and keeps the editor open, so no result is returned.
     */
    private void Refuses(Activity editor, int field, String text, int message, String goodText) {
        SetText(editor, field, text);
        ClickText(editor, R.string.OK);
        assertEquals(editor.getString(message), Message());
        // A refused OK keeps the editor open, so isFinishing stays false.
        assertFalse(editor.isFinishing());
        // Putting the good text back keeps later Refuses calls on the same editor from being
        // refused because of this field.
        SetText(editor, field, goodText);
    }

    private static void SetText(Activity editor, int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }
}
