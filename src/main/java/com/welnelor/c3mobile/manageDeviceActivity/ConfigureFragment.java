/*
 * Lets the user switch the device's accel pump, Rev X-tend and quick shifter features on or off,
 * and opens editors for the accel pump, quick shifter and fuel trim settings. onActivityCreated
 * binds the controls and disables those whose config address in the shared PC5Driver is zero. A
 * checkbox click changes the driver's feature flags and then sends all enable states to the
 * device. A configure button reads its configuration from the driver, starts an editor activity
 * with that configuration as an extra, and onActivityResult forwards the returned intent to the
 * driver by request code.
 */
package com.welnelor.c3mobile.manageDeviceActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.welnelor.c3mobile.R;
import com.welnelor.c3mobile.analytics.AnalyticsApplication;
import com.welnelor.c3mobile.main.MainActivity;
import com.welnelor.c3mobile.pc5.PC5Driver;
import com.welnelor.c3mobile.pc5.userConfigurations.AccelPumpUserConfiguration;
import com.welnelor.c3mobile.pc5.userConfigurations.FuelTrimConfiguration;
import com.welnelor.c3mobile.pc5.userConfigurations.QuickShifterConfiguration;
import com.welnelor.c3mobile.userConfigurationsActivities.AccelPumpActivity;
import com.welnelor.c3mobile.userConfigurationsActivities.FuelTrimsActivity;
import com.welnelor.c3mobile.userConfigurationsActivities.QuickShifterActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ConfigureFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class ConfigureFragment extends Fragment implements View.OnClickListener {

    private CheckBox accelPumpCheckBox;
    private CheckBox revXtendCheckBox;
    private CheckBox quickShifterCheckBox;
    private Button accelPumpConfigureButton;
    private Button quickShifterConfigureButton;
    private Button fuelTrimsConfigureButton;
    /**
     * Set in onCreate from the application's shared tracker, and used by SendAnalyticsAction for
     * every click.
     */
    private Tracker tracker;

    public ConfigureFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ConfigureFragment.
     */
    public static ConfigureFragment newInstance() {
        ConfigureFragment fragment = new ConfigureFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the hosting application object to be an AnalyticsApplication.
        AnalyticsApplication application = (AnalyticsApplication)getActivity().getApplication();
        // Obtain the shared Tracker instance.
        tracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_configure, container, false);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get buttons and add listeners
        accelPumpCheckBox = (CheckBox) getView().findViewById(R.id.accel_pump_checkBox);
        // All six controls use this fragment as their listener, and onClick dispatches on view id.
        accelPumpCheckBox.setOnClickListener(this);
        revXtendCheckBox = (CheckBox) getView().findViewById(R.id.rev_xtend_checkBox);
        revXtendCheckBox.setOnClickListener(this);
        quickShifterCheckBox = (CheckBox) getView().findViewById(R.id.quick_shifter_checkBox);
        quickShifterCheckBox.setOnClickListener(this);
        accelPumpConfigureButton = (Button) getView().findViewById(R.id.configure_accel_pump_button);
        accelPumpConfigureButton.setOnClickListener(this);
        quickShifterConfigureButton = (Button) getView().findViewById(R.id.configure_quick_shifter_button);
        quickShifterConfigureButton.setOnClickListener(this);
        fuelTrimsConfigureButton = (Button) getView().findViewById(R.id.configure_fuel_trims_button);
        fuelTrimsConfigureButton.setOnClickListener(this);

        // Set properties according to configuration
        PC5Driver driver = PC5Driver.GetInstance();
        // A zero accel pump address disables both its checkbox and its configure button; otherwise
        // the checkbox shows the current flag.
        if (driver.featureAddressTable.accelPumpConfigAddress == 0) {
            accelPumpCheckBox.setEnabled(false);
            accelPumpConfigureButton.setEnabled(false);
        } else {
            accelPumpCheckBox.setChecked(driver.featureAddressTable.flags.GetAccelPump());
        }

        // Rev X-tend has only a checkbox, so a zero address disables just that checkbox.
        if (driver.featureAddressTable.revXtendConfigAddress == 0) {
            revXtendCheckBox.setEnabled(false);
        } else {
            revXtendCheckBox.setChecked(driver.featureAddressTable.flags.GetRevXtend());
        }

        if (driver.featureAddressTable.quickShifterConfigAddress == 0) {
            quickShifterCheckBox.setEnabled(false);
            quickShifterConfigureButton.setEnabled(false);
        } else {
            quickShifterCheckBox.setChecked(driver.featureAddressTable.flags.GetQuickShift());
        }

        // The fuel trims button is enabled according to the FRAM address table, not the feature
        // address table used above.
        if (driver.framAddressTable.globalTrimConfigAddress == 0) {
            fuelTrimsConfigureButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Each case logs an analytics event and then runs its handler; unknown ids are ignored.
        switch ( v.getId() ) {
            case R.id.accel_pump_checkBox: {
                SendAnalyticsAction("Accel Pump Check");
                AccelPumpCheckBoxClicked();
                break;
            }
            case R.id.configure_accel_pump_button: {
                SendAnalyticsAction("Accel Pump Configure");
                AccelPumpConfigureButtonClicked();
                break;
            }
            case R.id.rev_xtend_checkBox: {
                SendAnalyticsAction("Rev X-tend Check");
                RevXtendCheckBoxClicked();
                break;
            }
            case R.id.quick_shifter_checkBox: {
                SendAnalyticsAction("Quick Shifter Check");
                QuickShifterCheckBoxClicked();
                break;
            }
            case R.id.configure_quick_shifter_button: {
                SendAnalyticsAction("Quick Shifter Configure");
                QuickShifterConfigureButtonClicked();
                break;
            }
            case R.id.configure_fuel_trims_button: {
                SendAnalyticsAction("Fuel Trims Configure");
                FuelTrimsConfigureButtonClicked();
                break;
            }
            default:
                break;
        }
    }

    private void AccelPumpCheckBoxClicked () {
        PC5Driver driver = PC5Driver.GetInstance();
        // The checkbox has already toggled when this runs, so isChecked gives the new state.
        driver.featureAddressTable.flags.SetAccelPump(accelPumpCheckBox.isChecked());

        SendEnables();
    }

    private void RevXtendCheckBoxClicked () {
        PC5Driver driver = PC5Driver.GetInstance();
        driver.featureAddressTable.flags.SetRevXtend(revXtendCheckBox.isChecked());
        // Both flags always get the checkbox value, so turning Rev X-tend off also turns the rev
        // limit off.
        driver.featureAddressTable.flags.SetRevLimit(revXtendCheckBox.isChecked()); // rev limit is included in revXtend

        SendEnables();
    }

    private void QuickShifterCheckBoxClicked () {
        PC5Driver driver = PC5Driver.GetInstance();
        driver.featureAddressTable.flags.SetQuickShift(quickShifterCheckBox.isChecked());

        SendEnables();
    }

    /**
     * Sends every enable flag to the device; if sending fails, an error is shown but the local
     * flag and checkbox keep their new values.
     */
    private void SendEnables() {
        PC5Driver driver = PC5Driver.GetInstance();
        if (!driver.SendEnableStates()) {
            MainActivity.Show(getString(R.string.ErrorSendingConfig));
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // FUEL TRIM
    ////////////////////////////////////////////////////////////////////////////////////

    private void FuelTrimsConfigureButtonClicked() {
        PC5Driver driver = PC5Driver.GetInstance();
        // A null configuration means it could not be read, so the editor is not opened.
        FuelTrimConfiguration fuelTrims = driver.GetFuelTrimConfiguration();
        if (fuelTrims == null) {
            MainActivity.Show(getString(R.string.ErrorReadingConfig));
        } else {
            Intent intent = new Intent(getActivity(), FuelTrimsActivity.class);
            // FuelTrimsActivity reads the configuration under the "fuelTrims" key; its result
            // returns with FUEL_TRIMS_REQ_CODE.
            intent.putExtra("fuelTrims", fuelTrims);
            startActivityForResult(intent, PC5Driver.FUEL_TRIMS_REQ_CODE);
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////
    // ACCEL PUMP
    ////////////////////////////////////////////////////////////////////////////////////

    private void AccelPumpConfigureButtonClicked() {
        PC5Driver driver = PC5Driver.GetInstance();
        // Same flow as the fuel trims editor, using the "accelPump" extra and ACCEL_PUMP_REQ_CODE.
        AccelPumpUserConfiguration accelPump = driver.GetAccelPumpConfiguration();
        if (accelPump == null) {
            MainActivity.Show(getString(R.string.ErrorReadingConfig));
        } else {
            Intent intent = new Intent(getActivity(), AccelPumpActivity.class);
            intent.putExtra("accelPump", accelPump);
            startActivityForResult(intent, PC5Driver.ACCEL_PUMP_REQ_CODE);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // QUICK SHIFTER
    ////////////////////////////////////////////////////////////////////////////////////

    private void QuickShifterConfigureButtonClicked() {
        PC5Driver driver = PC5Driver.GetInstance();
        // Same flow again, using the "quickShifter" extra and QUICK_SHIFT_REQ_CODE.
        QuickShifterConfiguration quickShifter = driver.GetQuickShifterConfiguration();
        if (quickShifter == null) {
            MainActivity.Show(getString(R.string.ErrorReadingConfig));
        } else {
            Intent intent = new Intent(getActivity(), QuickShifterActivity.class);
            intent.putExtra("quickShifter", quickShifter);
            startActivityForResult(intent, PC5Driver.QUICK_SHIFT_REQ_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only confirmed results from the three editors started here are forwarded; any other
        // request code or a cancelled result is dropped.
        if( resultCode == Activity.RESULT_OK
                && ( requestCode == PC5Driver.ACCEL_PUMP_REQ_CODE
                || requestCode == PC5Driver.QUICK_SHIFT_REQ_CODE
                || requestCode == PC5Driver.FUEL_TRIMS_REQ_CODE )
                ) {
            PC5Driver driver = PC5Driver.GetInstance();
            // The request code tells SendUserConfig which configuration the intent carries.
            if( !driver.SendUserConfig(requestCode, data) ) {
                MainActivity.Show(getString(R.string.ErrorSendingConfig));
            }
        }
    }

    /**
     * Sends a Google Analytics event in the "Action" category, using the given label as the event
     * action.
     */
    private void SendAnalyticsAction(String action) {
        tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction(action).build());

    }
}
