/*
 * Lets the user edit a quick-shifter configuration that arrives as the "quickShifter" Parcelable
 * extra, and returns the edited object in the same extra with RESULT_OK. onCreate loads the object
 * and, if it is present, SetConfigurationValues binds the views and fills them from it.
 * SetModeValues switches between one shared kill time and five per-shift times, and the mode
 * switch also runs it. onQuickShifterOKClicked reads the views back, checks each number in turn
 * and finishes only if every check passes. A USB detach broadcast, the Up button or Cancel close
 * the screen without returning data.
 */
package com.welnelor.c3mobile.userConfigurationsActivities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.welnelor.c3mobile.R;
import com.welnelor.c3mobile.main.MainActivity;
import com.welnelor.c3mobile.pc5.userConfigurations.QuickShifterConfiguration;
import com.welnelor.c3mobile.pc5.userConfigurations.QuickShifterKillMode;

public class QuickShifterActivity extends Activity {

	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 * Detaching any USB device closes the screen, so unsaved edits are dropped.
	 */
	BroadcastReceiver UsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// Effectively finish Activity
				finish();
			}
		}
	};

	/**
	 * The launching intent is kept so OK can return it with the edited configuration put back
	 * under the same key.
	 */
	private Intent intent;

	/**
	 * Loaded from the extra in onCreate and changed in place by OK; all view binding depends on it
	 * being non-null.
	 */
	private QuickShifterConfiguration quickShifterConfiguration;

	private Switch modeSwitch;
	private EditText oneTwoShiftText;
	private EditText twoThreeShiftText;
	private EditText threeFourShiftText;
	private EditText fourFiveShiftText;
	private EditText fiveSixShiftText;
	private TextView oneTwoShiftTextView;
	private TextView twoThreeShiftTextView;
	private TextView threeFourShiftTextView;
	private TextView fourFiveShiftTextView;
	private TextView fiveSixShiftTextView;

	private EditText minRPMText;
	private EditText shiftIntervalText;

	private Switch inputChanSwitch;

	private Switch styleSwitch;

	private RadioButton killModeFuel;
	private RadioButton killModeIgnition;
	private RadioButton killModeBoth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_shifter);
		// Writes the shared static field on MainActivity; the throttle position screen writes 1
		// here.
		MainActivity.fragmentNum = 0;

		// Register USB detach receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(UsbReceiver, filter);

		// Force the icon to be transparent
		getActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));

		intent = getIntent();
		// If the extra is absent this is null, and the views are neither bound nor filled.
		quickShifterConfiguration = intent.getParcelableExtra("quickShifter");

		if (quickShifterConfiguration != null) {
			SetConfigurationValues();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Remove receivers
		unregisterReceiver(UsbReceiver);
	}

	private void SetConfigurationValues() {
		modeSwitch = (Switch) findViewById(R.id.switchMode);
		// The listener is attached before the text fields are looked up, but it only fires from
		// setChecked below, which runs after they are bound. Each toggle reloads the fields from
		// the stored configuration, so values typed but not yet saved are replaced.
		modeSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						QuickShifterActivity.this.SetModeValues(isChecked);
					}
				});

		oneTwoShiftText = (EditText) findViewById(R.id.editTextOneTwoShift);
		oneTwoShiftTextView = (TextView) findViewById(R.id.textViewOneTwoShift);

		twoThreeShiftText = (EditText) findViewById(R.id.editTextTwoThreeShift);
		twoThreeShiftTextView = (TextView) findViewById(R.id.textViewTwoThreeShift);

		threeFourShiftText = (EditText) findViewById(R.id.editTextThreeFourShift);
		threeFourShiftTextView = (TextView) findViewById(R.id.textViewThreeFourShift);

		fourFiveShiftText = (EditText) findViewById(R.id.editTextFourFiveShift);
		fourFiveShiftTextView = (TextView) findViewById(R.id.textViewFourFiveShift);

		fiveSixShiftText = (EditText) findViewById(R.id.editTextFiveSixShift);
		fiveSixShiftTextView = (TextView) findViewById(R.id.textViewFiveSixShift);

		// mode 0 shows one kill time for all shifts, and any other value shows the per-shift
		// times. setChecked fires the listener only when the state changes, so SetModeValues is
		// also called directly to fill the fields on first load.
		if (quickShifterConfiguration.mode == 0) {
			modeSwitch.setChecked(false);
			SetModeValues(false);
		}
		else {
			modeSwitch.setChecked(true);
			SetModeValues(true);
		}

		minRPMText = (EditText) findViewById(R.id.editTextMinRPM);
		minRPMText.setText(Short.toString(quickShifterConfiguration.minimumRPM));

		shiftIntervalText = (EditText) findViewById(R.id.editTextShiftInterval);
		shiftIntervalText.setText(Short
				.toString(quickShifterConfiguration.filterTime));

		inputChanSwitch = (Switch) findViewById(R.id.switchInput);

		// Any nonzero inputChannel turns the switch on, while OK writes back only 0 or 1;
		// triggerEdge below is handled the same way.
		if (quickShifterConfiguration.inputChannel == 0) {
			inputChanSwitch.setChecked(false);
		}
		else {
			inputChanSwitch.setChecked(true);
		}

		styleSwitch = (Switch) findViewById(R.id.switchStyle);

		if (quickShifterConfiguration.triggerEdge == 0) {
			styleSwitch.setChecked(false);
		}
		else {
			styleSwitch.setChecked(true);
		}

		killModeFuel = (RadioButton) findViewById(R.id.killModeFuel);
		killModeIgnition = (RadioButton) findViewById(R.id.killModeIgnition);
		killModeBoth = (RadioButton) findViewById(R.id.killModeBoth);

		// When the unit cannot kill ignition, fuel kill is forced and the other two choices are
		// greyed out, so OK always saves FuelOnly in that case.
		if (quickShifterConfiguration.isIgnitionCapable != true) {
			// Only fuel kill is available
			killModeFuel.setChecked(true);
			killModeIgnition.setEnabled(false);
			killModeIgnition.setTextColor(Color.GRAY);
			killModeBoth.setEnabled(false);
			killModeBoth.setTextColor(Color.GRAY);
		}
		else {
			if (quickShifterConfiguration.killMode == QuickShifterKillMode.FuelOnly.GetValue()) {
				killModeFuel.setChecked(true);
			}
			else {
				// Any killMode other than FuelOnly or IgnitionOnly is shown as both.
				if (quickShifterConfiguration.killMode == QuickShifterKillMode.IgnitionOnly.GetValue()) {
					killModeIgnition.setChecked(true);
				}
				else {
					killModeBoth.setChecked(true);
				}
			}
		}
	}

	/**
	 * Runs on first load and on every mode toggle. With isChecked false, only the first row stays
	 * visible: it is relabelled for all shifts and filled from killTimeShift1to2. The hidden rows
	 * use INVISIBLE, so they keep their space in the layout.
	 */
	private void SetModeValues(boolean isChecked) {
		if (isChecked == false) {
			// One kill time for all shifts
			oneTwoShiftTextView.setText(getString(R.string.AllShifts));
			oneTwoShiftText.setText(Float
					.toString(quickShifterConfiguration.killTimeShift1to2));
			twoThreeShiftText.setVisibility(View.INVISIBLE);
			twoThreeShiftTextView.setVisibility(View.INVISIBLE);
			threeFourShiftText.setVisibility(View.INVISIBLE);
			threeFourShiftTextView.setVisibility(View.INVISIBLE);
			fourFiveShiftText.setVisibility(View.INVISIBLE);
			fourFiveShiftTextView.setVisibility(View.INVISIBLE);
			fiveSixShiftText.setVisibility(View.INVISIBLE);
			fiveSixShiftTextView.setVisibility(View.INVISIBLE);
		}
		else {
			// Separate kill time per shift
			oneTwoShiftTextView.setText(getString(R.string.OneTwoShift));
			twoThreeShiftText.setVisibility(View.VISIBLE);
			twoThreeShiftTextView.setVisibility(View.VISIBLE);
			threeFourShiftText.setVisibility(View.VISIBLE);
			threeFourShiftTextView.setVisibility(View.VISIBLE);
			fourFiveShiftText.setVisibility(View.VISIBLE);
			fourFiveShiftTextView.setVisibility(View.VISIBLE);
			fiveSixShiftText.setVisibility(View.VISIBLE);
			fiveSixShiftTextView.setVisibility(View.VISIBLE);
			oneTwoShiftText.setText(Float
					.toString(quickShifterConfiguration.killTimeShift1to2));
			twoThreeShiftText.setText(Float
					.toString(quickShifterConfiguration.killTimeShift2to3));
			threeFourShiftText.setText(Float
					.toString(quickShifterConfiguration.killTimeShift3to4));
			fourFiveShiftText.setText(Float
					.toString(quickShifterConfiguration.killTimeShift4to5));
			fiveSixShiftText.setText(Float
					.toString(quickShifterConfiguration.killTimeShift5to6));
		}
	}

	/**
	 * Fields are read and checked in order, and the method returns at the first bad one after
	 * showing its message. Values assigned before that point are already written into the
	 * configuration object, but no result is set and the screen stays open.
	 */
	public void onQuickShifterOKClicked(View view) {

		if (modeSwitch.isChecked()) {
			quickShifterConfiguration.mode = 1;
		}
		else {
			quickShifterConfiguration.mode = 0;
		}
		try {
			// Short.parseShort accepts -32768 to 32767. Empty text, or a value such as 40000,
			// throws NumberFormatException and shows the minimum RPM message.
			quickShifterConfiguration.minimumRPM = Short.parseShort(minRPMText
					.getText().toString());
		}
		catch (NumberFormatException nfe) {
			MainActivity.Show(getString(R.string.InvalidMinRPM));
			return;
		}

		try {
			// The shift interval text fills filterTime, with the same short range and its own
			// message.
			quickShifterConfiguration.filterTime = Short
					.parseShort(shiftIntervalText.getText().toString());
		}
		catch (NumberFormatException nfe) {
			MainActivity.Show(getString(R.string.InvalidShift));
			return;
		}

		if (inputChanSwitch.isChecked()) {
			quickShifterConfiguration.inputChannel = 1;
		}
		else {
			quickShifterConfiguration.inputChannel = 0;
		}

		if (styleSwitch.isChecked()) {
			quickShifterConfiguration.triggerEdge = 1;
		}
		else {
			quickShifterConfiguration.triggerEdge = 0;
		}

		try {
			// Kill time in milliseconds must fit in an int
			if (Float.parseFloat(oneTwoShiftText.getText().toString()) * 1000 > Integer.MAX_VALUE) {
				if (modeSwitch.isChecked()) {
					MainActivity.Show(getString(R.string.Invalid1to2Shift));

				}
				else {
					MainActivity.Show(getString(R.string.InvalidShiftTime));
				}
				return;
			}
			quickShifterConfiguration.killTimeShift1to2 = Float
					.parseFloat(oneTwoShiftText.getText().toString());
		}
		catch (NumberFormatException nfe) {
			if (modeSwitch.isChecked()) {
				MainActivity.Show(getString(R.string.Invalid1to2Shift));
			}
			else {
				MainActivity.Show(getString(R.string.InvalidShiftTime));
			}
			return;
		}

		// In single-time mode only killTimeShift1to2 is saved, and the other four times keep their
		// previous values in the object.
		if (modeSwitch.isChecked()) {

			try {
				if (Float.parseFloat(twoThreeShiftText.getText().toString()) * 1000 > Integer.MAX_VALUE) {
					MainActivity.Show(getString(R.string.Invalid2to3Shift));
					return;
				}
				quickShifterConfiguration.killTimeShift2to3 = Float
						.parseFloat(twoThreeShiftText.getText().toString());
			}
			catch (NumberFormatException nfe) {
				MainActivity.Show(getString(R.string.Invalid2to3Shift));
				return;
			}

			try {
				if (Float.parseFloat(threeFourShiftText.getText().toString()) * 1000 > Integer.MAX_VALUE) {
					MainActivity.Show(getString(R.string.Invalid3to4Shift));
					return;
				}
				quickShifterConfiguration.killTimeShift3to4 = Float
						.parseFloat(threeFourShiftText.getText().toString());
			}
			catch (NumberFormatException nfe) {
				MainActivity.Show(getString(R.string.Invalid3to4Shift));
				return;
			}

			try {
				if (Float.parseFloat(fourFiveShiftText.getText().toString()) * 1000 > Integer.MAX_VALUE) {
					MainActivity.Show(getString(R.string.Invalid4to5Shift));
					return;
				}
				quickShifterConfiguration.killTimeShift4to5 = Float
						.parseFloat(fourFiveShiftText.getText().toString());
			}
			catch (NumberFormatException nfe) {
				MainActivity.Show(getString(R.string.Invalid4to5Shift));
				return;
			}

			try {
				if (Float.parseFloat(fiveSixShiftText.getText().toString()) * 1000 > Integer.MAX_VALUE) {
					MainActivity.Show(getString(R.string.Invalid5to6Shift));
					return;
				}
				quickShifterConfiguration.killTimeShift5to6 = Float
						.parseFloat(fiveSixShiftText.getText().toString());
			}
			catch (NumberFormatException nfe) {
				MainActivity.Show(getString(R.string.Invalid5to6Shift));
				return;
			}
		}

		// The radio buttons map to the kill modes in order; anything other than fuel or ignition
		// saves as Both.
		if (killModeFuel.isChecked()) {
			quickShifterConfiguration.killMode = QuickShifterKillMode.FuelOnly.GetValue();
		}
		else {
			if (killModeIgnition.isChecked()) {
				quickShifterConfiguration.killMode = QuickShifterKillMode.IgnitionOnly.GetValue();
			}
			else {
				quickShifterConfiguration.killMode = QuickShifterKillMode.Both.GetValue();
			}
		}

		// The incoming intent is reused as the result, so the caller reads the edited object back
		// under "quickShifter".
		intent.putExtra("quickShifter", quickShifterConfiguration);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * No data is attached to the cancelled result.
	 */
	public void onQuickShifterCancelClicked(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The Up button closes this activity
				finish();
				return true;
		}
	return super.onOptionsItemSelected(item);
	}
}
