/*
 * Edits the three fuel trim adjustments for the low, mid and high RPM bands passed in the
 * "fuelTrims" extra. Each adjustment is shown on a number picker whose raw range 0 to 98 stands
 * for -49 to +49. onCreate copies the adjustments into static fields, and SetConfigurationValues
 * pushes them to the pickers and fills the RPM band labels. Reset zeroes the static fields and
 * refreshes the pickers. OK converts the picker positions back, then returns the object with
 * RESULT_OK.
 */
package com.welnelor.c3mobile.userConfigurationsActivities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.NumberPicker.Formatter;
import android.widget.TextView;

import com.welnelor.c3mobile.R;
import com.welnelor.c3mobile.main.MainActivity;
import com.welnelor.c3mobile.pc5.userConfigurations.FuelTrimConfiguration;

import java.lang.reflect.Field;

public class FuelTrimsActivity extends Activity
{
	private FuelTrimConfiguration fuelTrimsConfiguration;
	
	private Intent intent;
	
	private NumberPicker minFuelTrimsPicker;
	private NumberPicker midFuelTrimsPicker;
	private NumberPicker maxFuelTrimsPicker;
	private TextView lowRPM;
	private TextView midRPM;
	private TextView highRPM;
	
	/**
	 * These are static, so values from one instance remain for the next when no extra is supplied.
	 */
	private static float lowValue;
	private static float midValue;
	private static float highValue;

	BroadcastReceiver UsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
			{
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fuel_trims);
		MainActivity.fragmentNum = 0 ;

		IntentFilter usbFilter = new IntentFilter();
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

		registerReceiver(UsbReceiver, usbFilter);

		ActionBar bar = getActionBar();
		bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		
		minFuelTrimsPicker = (NumberPicker) findViewById(R.id.min_fuel_trims_numberPicker);
        minFuelTrimsPicker.setMinValue(0);
        minFuelTrimsPicker.setMaxValue(98);
        minFuelTrimsPicker.setWrapSelectorWheel(false);
		setDividerColor(minFuelTrimsPicker, getResources().getColor(R.color.apptheme_color));
		minFuelTrimsPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Shows raw value minus 49; for example, 0 shows "-49", 49 shows "0" and 60 shows "11".
        minFuelTrimsPicker.setFormatter(new Formatter()
        {
            @Override
            public String format(int value)
            {
                return value == 49 ? "0" : String.valueOf(value - 49);
            }
        });
        
        // Uses reflection to clear the input filters on the picker's private text field. Any
        // exception is swallowed, leaving the picker's default filters in place.
        try
        {
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText)f.get(minFuelTrimsPicker);
            inputText.setFilters(new InputFilter[0]);
        }
        catch(Exception nfe)
        {}

        // Configured exactly as the low picker: range 0 to 98, no wrapping, themed divider, offset
        // formatter and cleared filters.
        midFuelTrimsPicker = (NumberPicker) findViewById(R.id.mid_fuel_trims_numberPicker);
        midFuelTrimsPicker.setMinValue(0);
        midFuelTrimsPicker.setMaxValue(98);
        midFuelTrimsPicker.setWrapSelectorWheel(false);
		setDividerColor(midFuelTrimsPicker, getResources().getColor(R.color.apptheme_color));
		midFuelTrimsPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		midFuelTrimsPicker.setFormatter(new Formatter()
        {
            @Override
            public String format(int value)
            {
                return value == 49 ? "0" : String.valueOf(value - 49);
            }
        });
        
        try
        {
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText)f.get(midFuelTrimsPicker);
            inputText.setFilters(new InputFilter[0]);
        }
        catch(Exception nfe)
        {}
        
        // Configured exactly as the other two pickers.
        maxFuelTrimsPicker = (NumberPicker) findViewById(R.id.high_fuel_trims_numberPicker);
        maxFuelTrimsPicker.setMinValue(0);
        maxFuelTrimsPicker.setMaxValue(98);
        maxFuelTrimsPicker.setWrapSelectorWheel(false);
		setDividerColor(maxFuelTrimsPicker, getResources().getColor(R.color.apptheme_color));
		maxFuelTrimsPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        maxFuelTrimsPicker.setFormatter(new Formatter()
        {
            @Override
            public String format(int value)
            {
                return value == 49 ? "0" : String.valueOf(value - 49);
            }
        });
        
        try
        {
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText)f.get(maxFuelTrimsPicker);
            inputText.setFilters(new InputFilter[0]);
        }
        catch(Exception nfe)
        {}
        
        lowRPM = (TextView) findViewById(R.id.low_fuel_trims_RPM);
        midRPM = (TextView) findViewById(R.id.mid_fuel_trims_RPM);
        highRPM = (TextView) findViewById(R.id.high_fuel_trims_RPM);
		
		intent = this.getIntent();
		fuelTrimsConfiguration = intent.getParcelableExtra("fuelTrims");
		
		if (fuelTrimsConfiguration != null)
		{
			lowValue = fuelTrimsConfiguration.adjustmentLow;
			midValue = fuelTrimsConfiguration.adjustmentMid;
			highValue = fuelTrimsConfiguration.adjustmentHigh;
		}
		
		SetConfigurationValues();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(UsbReceiver);
	}
	
	/**
	 * Searches NumberPicker's declared fields for "mSelectionDivider" and replaces it with a solid
	 * color drawable. If no such field exists, nothing changes, and a failing set is ignored.
	 */
	@SuppressLint("NewApi")
	private void setDividerColor(NumberPicker picker, int color)
	{
		java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
		for (java.lang.reflect.Field pf : pickerFields) 
		{
			if (pf.getName().equals("mSelectionDivider")) 
			{
				pf.setAccessible(true);
				try 
				{
					ColorDrawable colorDrawable = new ColorDrawable(color);
					pf.set(picker, colorDrawable);
				} 
				catch (Exception e)
				{}
				break;
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void SetConfigurationValues()
	{
		// The cast truncates toward zero before the 49 offset is added, so an adjustment of 12.7
		// becomes 12 and sets the picker to 61.
		minFuelTrimsPicker.setValue((int) lowValue + 49);
        minFuelTrimsPicker.forceLayout();
        midFuelTrimsPicker.setValue((int) midValue + 49);
        maxFuelTrimsPicker.setValue((int) highValue + 49);
        
        // Labels read "0 - low", "low - high" and "high +", each followed by the RPM unit string,
        // taken from rpmLow and rpmHigh.
        lowRPM.setText("0 - " + Short.toString(fuelTrimsConfiguration.rpmLow) + " " + getString(R.string.RPM));
        midRPM.setText(Short.toString(fuelTrimsConfiguration.rpmLow) + " - " + Short.toString(fuelTrimsConfiguration.rpmHigh) + " " + getString(R.string.RPM));
        highRPM.setText(Short.toString(fuelTrimsConfiguration.rpmHigh) + " + " + getString(R.string.RPM));
	}
	
	/**
	 * All three pickers return to 49, shown as "0"; the configuration object changes only when OK
	 * is pressed.
	 */
	public void onResetClicked(View v)
	{
		lowValue = 0;
		midValue = 0;
		highValue = 0;
		SetConfigurationValues();
	}

	public void onFuelTrimsOKClicked(View v)
	{
		// This reverses the display offset, so a picker at 61 stores 12.0 and one at 0 stores
		// -49.0.
		fuelTrimsConfiguration.adjustmentLow = minFuelTrimsPicker.getValue() - 49f;
		fuelTrimsConfiguration.adjustmentMid = midFuelTrimsPicker.getValue() - 49f;
		fuelTrimsConfiguration.adjustmentHigh = maxFuelTrimsPicker.getValue() - 49f;
		
		intent.putExtra("fuelTrims", fuelTrimsConfiguration);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onFuelTrimsCancelClicked(View v)
	{
		// No intent is attached here, so the caller receives RESULT_CANCELED with no extras.
		setResult(RESULT_CANCELED);
		finish();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
