/*
 * Calibrates the throttle position sensor's closed and open voltages from live readings and
 * returns them as a two-point TPSConfiguration in the "tps" extra. onCreate loads any existing
 * configuration into the closed and open values. It then starts a Runnable on a Handler that reads
 * PC5Driver every 100 ms, widens the min/max range while calibrating and refreshes the labels. The
 * button handlers change the fields that the Runnable reads: Reset starts calibration, and Set
 * Closed or Set Open stops it and pins one endpoint to the current reading. onDestroy stops the
 * polling and the USB detach receiver.
 */
package com.welnelor.c3mobile.userConfigurationsActivities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welnelor.c3mobile.R;
import com.welnelor.c3mobile.main.MainActivity;
import com.welnelor.c3mobile.pc5.PC5Driver;
import com.welnelor.c3mobile.pc5.userConfigurations.TPSConfiguration;

public class ThrottlePositionActivity extends Activity {
	
	private TPSConfiguration tpsConfiguration;
	private Intent intent;
	
	private TextView closedText;
	private TextView openText;
	private TextView currentText;
	private CheckBox checkBoxInverse;
	
	/**
	 * True between Reset and either Set button; only then does each poll move minimumVoltage and
	 * maximumVoltage.
	 */
	private boolean calibrating;
	private float currentVoltage;
	private float maximumVoltage;
	private float minimumVoltage;
	private float closedVoltage;
	private float openVoltage;	
	/**
	 * True when the closed end has the higher voltage, and it decides whether the minimum feeds
	 * the open or the closed end during calibration. It is set only from the loaded configuration,
	 * so it stays false when none was passed.
	 */
	private boolean inverseCorrelation;
	
    private Handler valueUpdateHandler;
    private Runnable valueUpdateRunnable;
	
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

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_throttle_position);
        MainActivity.fragmentNum = 1;

        // Register USB detach receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(UsbReceiver, filter);

        // Force the icon to be transparent
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

    	closedText = (TextView) findViewById(R.id.textViewClosedValue);
    	openText = (TextView) findViewById(R.id.textViewOpenValue);
    	currentText = (TextView) findViewById(R.id.textViewCurrentValue);
    	checkBoxInverse = (CheckBox) findViewById(R.id.checkBoxInverse);
    	// Display only; the polling loop sets it from inverseCorrelation on every pass.
    	checkBoxInverse.setEnabled(false);
    	
    	intent = getIntent();
    	tpsConfiguration = intent.getParcelableExtra("tps");
    	 	
    	if (tpsConfiguration != null) {
    		SetConfigurationValues();
    	}
    	
        // Create the channel reading handler & set it running
        valueUpdateHandler = new Handler();
        // Runs on the thread that created the Handler, here the UI thread, so it may update views
        // directly, and it reschedules itself after each pass.
        valueUpdateRunnable = new Runnable() {
            @Override
            public void run() {

            	PC5Driver driver = PC5Driver.GetInstance();

            	currentVoltage = driver.GetTPSChannelValue();
            	
            	if (calibrating == true) 
            	{
            		// Example with inverseCorrelation false: after a reset at 0.6, readings of 4.3
            		// then 0.5 give open 4.3 and closed 0.5. An endpoint moves only when a new
            		// extreme is reached.
            		if (currentVoltage < minimumVoltage)
            		{
            			minimumVoltage = currentVoltage;
            			
            			if (inverseCorrelation == true) 
            			{
            				openVoltage = minimumVoltage;
            			}
            			else 
            			{
            				closedVoltage = minimumVoltage;	
            			}
            		}
                	if (currentVoltage > maximumVoltage)
                	{
                		maximumVoltage = currentVoltage;
                		if (inverseCorrelation == true) 
                		{
                			closedVoltage = maximumVoltage;
                		}
                		else 
                		{
                			openVoltage = maximumVoltage;                		
                		}
            		}
            	}
            	
	        	// Each pass overwrites the labels that SetConfigurationValues filled with the
	        	// current closed and open values.
	        	currentText.setText(Float.toString(currentVoltage));
	        	closedText.setText(Float.toString(closedVoltage));
	        	openText.setText(Float.toString(openVoltage));
	        	checkBoxInverse.setChecked(inverseCorrelation);
               
                valueUpdateHandler.postDelayed(this, 100);
            }
        };
        
        // Initial kickoff of the periodic handler
        valueUpdateHandler.postDelayed(valueUpdateRunnable, 0);
    }

	@Override
	protected void onDestroy() {
		// Removing the callbacks ends the loop; otherwise the Runnable would keep reposting itself
		// and touching views after the screen is gone.
		super.onDestroy();
		
		// Remove the channel reading handler
		valueUpdateHandler.removeCallbacks(valueUpdateRunnable);
		
		// Remove receivers
		unregisterReceiver(UsbReceiver);
	}       
       
	private void SetConfigurationValues() {		
		float firstVoltage = tpsConfiguration.translation1Voltage;
    	float firstPercentage = tpsConfiguration.translation1TPS;
    	float secondVoltage = tpsConfiguration.translation2Voltage;
    	float secondPercentage = tpsConfiguration.translation2TPS;
    	
    	// The translation point with the larger TPS percentage is taken as open, and equal
    	// percentages fall to the else branch. For example, (0.6 V, 0%) and (4.2 V, 100%) give
    	// closed 0.6, open 4.2 and not inverse, while (4.4 V, 0%) and (0.8 V, 100%) give closed
    	// 4.4, open 0.8 and inverse.
    	if (firstPercentage > secondPercentage) 
    	{
    		openVoltage = firstVoltage;
    		closedVoltage = secondVoltage;
    	}
    	else 
    	{
    		openVoltage = secondVoltage;
    		closedVoltage = firstVoltage;    		
    	}
    	
    	// Seeds the range so a later calibration poll only extends it.
    	minimumVoltage = closedVoltage < openVoltage ? closedVoltage : openVoltage;
    	maximumVoltage = closedVoltage < openVoltage ? openVoltage : closedVoltage;
    	
    	if (closedVoltage > openVoltage) 
    	{
    		inverseCorrelation = true;
    	}
    	else
    	{
    		inverseCorrelation = false;
    	}
    		    		    	
    	closedText.setText(Float.toString(minimumVoltage));
    	openText.setText(Float.toString(maximumVoltage));
	}

	/**
	 * Stops calibration so later polls cannot move this endpoint again; inverseCorrelation is not
	 * recomputed here.
	 */
	public void onSetClosedClicked(View view) {
		calibrating = false;
		closedVoltage = currentVoltage;
	}

	/**
	 * Starts from a zero-width range at the current reading, so the following polls widen it in
	 * both directions.
	 */
	public void onResetVoltageClicked(View view) {
		calibrating = true;
		minimumVoltage = currentVoltage;
		maximumVoltage = currentVoltage;
	}

	public void onSetOpenClicked(View view) {
		calibrating = false;
		openVoltage = currentVoltage;
	}
		
	
	public void onTPSOKClicked(View view)
	{		
		// Started without a configuration there is nothing to save, so OK closes as Cancel does.
		if (tpsConfiguration == null) {
			onTPSCancelClicked(view);
			return;
		}
		// Always writes exactly two points, closedVoltage at 0% and openVoltage at 100%, whichever
		// of the two is the higher voltage.
		tpsConfiguration.numberOfTranslations = 2;	
		tpsConfiguration.translation1Voltage = closedVoltage;
		tpsConfiguration.translation1TPS = 0;
		tpsConfiguration.translation2Voltage = openVoltage;
		tpsConfiguration.translation2TPS = 100;
		intent.putExtra("tps", tpsConfiguration);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onTPSCancelClicked(View view) {
		// Returns the launching intent with the cancelled result.
		setResult(RESULT_CANCELED,intent);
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
