/*
 * Edits the acceleration pump settings passed in the "accelPump" extra: a rate-of-change trigger,
 * a duration and a fuel adjustment. onCreate fills three text fields from that object. The OK
 * handler parses and checks each field in turn, writes the values back and returns the object in
 * the same extra with RESULT_OK. Cancel, the home button and a detached USB device close the
 * screen without returning changes.
 */
package com.welnelor.c3mobile.userConfigurationsActivities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.welnelor.c3mobile.R;
import com.welnelor.c3mobile.main.MainActivity;
import com.welnelor.c3mobile.pc5.userConfigurations.AccelPumpUserConfiguration;

public class AccelPumpActivity extends Activity
{
	private EditText triggerText;
	private EditText durationText;
	private EditText adjustmentText;

	private AccelPumpUserConfiguration accelPumpUserConfiguration;

	private Intent intent;

	/**
	 * Closes the screen when any USB device is detached; it is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	BroadcastReceiver UsbReceiver = new BroadcastReceiver()
	{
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
		setContentView(R.layout.activity_accel_pump);
		MainActivity.fragmentNum = 0 ;

		IntentFilter usbFilter = new IntentFilter();
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

		registerReceiver(UsbReceiver, usbFilter);

		ActionBar bar = getActionBar();
		bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

		intent = this.getIntent();
		accelPumpUserConfiguration = intent.getParcelableExtra("accelPump");

		triggerText = (EditText) findViewById(R.id.editTextTrigger);
		durationText = (EditText) findViewById(R.id.editTextDuration);
		adjustmentText = (EditText) findViewById(R.id.editTextFuelAdjust);

		// With no extra, the fields are left as the layout defines them.
		if (accelPumpUserConfiguration != null)
		{
			SetTrigger(accelPumpUserConfiguration.rateOfChangeTrigger);
			SetDuration(accelPumpUserConfiguration.duration);
			SetAdjustment(accelPumpUserConfiguration.adjustment);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(UsbReceiver);
	}

	private void SetTrigger(float trigger)
	{
		triggerText.setText(Float.toString(trigger));
	}

	private void SetDuration(short duration)
	{
		durationText.setText(Short.toString(duration));
	}

	private void SetAdjustment(byte adjust)
	{
		adjustmentText.setText(Byte.toString(adjust));
	}

	public void onAccelPumpOKClicked(View v)
	{
		// Empty or non-numeric text throws NumberFormatException and shows the same message as an
		// out-of-range trigger.
		try
		{
			// The trigger times 10 must fit a short, so 3276.7 and -3276.8 pass and 3276.8 and
			// -3276.9 fail.
			if (10f*Float.parseFloat(triggerText.getText().toString()) > Short.MAX_VALUE
					|| 10f*Float.parseFloat(triggerText.getText().toString()) < Short.MIN_VALUE)
			{
				MainActivity.Show(getString(R.string.InvalidTriggerVal));
				return;
			}
			accelPumpUserConfiguration.rateOfChangeTrigger = Float.parseFloat(triggerText.getText().toString());
		}
		catch (NumberFormatException e)
		{
            MainActivity.Show(getString(R.string.InvalidTriggerVal));
			return;
		}

		// Short.parseShort accepts only whole numbers from -32768 to 32767; anything else shows
		// the duration error.
		try
		{
            accelPumpUserConfiguration.duration = Short.parseShort(durationText.getText().toString());
		}
		catch(NumberFormatException e)
		{
            MainActivity.Show(getString(R.string.InvalidDurationVal));
			return;
		}

		// Byte.parseByte accepts only -128 to 127, so an entry of 128 shows the fuel adjustment
		// error.
		try
		{
            accelPumpUserConfiguration.adjustment = Byte.parseByte(adjustmentText.getText().toString());
		}
		catch(NumberFormatException e)
		{
            MainActivity.Show(getString(R.string.InvalidFuelAdjVal));
			return;
		}
		
		// Each earlier failure returns before this point, so no result is set and the screen stays
		// open for correction.
		intent.putExtra("accelPump", accelPumpUserConfiguration);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onAccelPumpCancelClicked(View v)
	{
		// The unchanged intent is returned with RESULT_CANCELED.
		setResult(RESULT_CANCELED, intent);
		finish();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            // The home button finishes without calling setResult, so the caller receives the
            // default RESULT_CANCELED.
            case android.R.id.home:
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
