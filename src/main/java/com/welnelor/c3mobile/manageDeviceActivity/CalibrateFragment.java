/*
 * Shows the device's auto-tune trim and throttle calibration controls and applies the user's
 * choices to the device through the shared PC5Driver instance. onActivityCreated binds the
 * controls, enables them according to the driver's address tables, and reads the device map into
 * mapFromDevice. Accept and Clear either act on position 1 or, when the map has several positions,
 * first ask for a position through a dialog and record the operation in action. Both operations
 * edit the cached map in place, then SendFile writes the whole map back and reloads it. Throttle
 * calibration reads the TPS configuration, edits it in another activity, and forwards the returned
 * intent to the driver.
 */
package com.welnelor.c3mobile.manageDeviceActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welnelor.c3mobile.R;
import com.welnelor.c3mobile.analytics.AnalyticsApplication;
import com.welnelor.c3mobile.main.MainActivity;
import com.welnelor.c3mobile.map.Map;
import com.welnelor.c3mobile.map.MapDataChannel;
import com.welnelor.c3mobile.map.MapPosition;
import com.welnelor.c3mobile.map.Table2D;
import com.welnelor.c3mobile.pc5.PC5Driver;
import com.welnelor.c3mobile.pc5.userConfigurations.TPSConfiguration;
import com.welnelor.c3mobile.pvm.PVMTable;
import com.welnelor.c3mobile.userConfigurationsActivities.ThrottlePositionActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CalibrateFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class CalibrateFragment extends Fragment implements View.OnClickListener {

    private Button throttleConfigureButton;
    private Button autoTuneClearTrimsButton;
    private Button autoTuneAcceptTrimsButton;
    private CheckBox autoTuneCheckBox;
    /**
     * Device map read by RefreshMapFromDevice; AcceptTrims and ClearTrims change its tables in
     * place, and SendFile sends it back to the device whole.
     */
    private Map mapFromDevice;
    /**
     * Holds "accept" or "clear": onMapPositionChosen uses it to choose the operation, and SendFile
     * uses it to choose the success or error message.
     */
    private String action;
    /**
     * Set in onCreate, so SendAnalyticsAction must not run before onCreate has run.
     */
    private Tracker tracker;

    public CalibrateFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment CalibrateFragment.
     */
    public static CalibrateFragment newInstance() {
        CalibrateFragment fragment = new CalibrateFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the hosting application object to be an AnalyticsApplication; any
        // other type throws ClassCastException here.
        AnalyticsApplication application = (AnalyticsApplication)getActivity().getApplication();
        // Obtain the shared Tracker instance.
        tracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_calibrate, container, false);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get buttons and add listeners
        autoTuneCheckBox = (CheckBox) getView().findViewById(R.id.autotune_checkBox);
        // All four controls use this fragment as their listener, and onClick tells them apart by
        // view id.
        autoTuneCheckBox.setOnClickListener(this);
        autoTuneClearTrimsButton = (Button)getView().findViewById(R.id.autotune_clear_trims_button);
        autoTuneClearTrimsButton.setOnClickListener(this);
        autoTuneAcceptTrimsButton = (Button)getView().findViewById(R.id.auto_tune_accept_trims_button);
        autoTuneAcceptTrimsButton.setOnClickListener(this);
        throttleConfigureButton = (Button) getView().findViewById(R.id.configure_throttle_button);
        throttleConfigureButton.setOnClickListener(this);

        // Set properties according to configuration
        PC5Driver driver = PC5Driver.GetInstance();
        // A zero auto-tune config address disables the checkbox and both trim buttons; otherwise
        // the checkbox shows the device's current auto-tune flag.
        if (driver.featureAddressTable.autoTuneConfigAddress == 0) {
            autoTuneCheckBox.setEnabled(false);
            autoTuneClearTrimsButton.setEnabled(false);
            autoTuneAcceptTrimsButton.setEnabled(false);
        } else {
            autoTuneCheckBox.setChecked(driver.featureAddressTable.flags.GetAutoTune());
        }

        // A zero TPS config address leaves the throttle calibration button disabled.
        if (driver.framAddressTable.tpsConfigAddress == 0) {
            throttleConfigureButton.setEnabled(false);
        }

        // This resets the two trim buttons from the map contents, replacing the enabled state set
        // by the auto-tune address check above.
        RefreshMapFromDevice();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes only while the fragment is shown, because RefreshMapFromDevice uses the trim
        // buttons bound in onActivityCreated.
        if (isVisible()) {
            RefreshMapFromDevice();
        }
    }

    @Override
    public void onClick(View v) {
        // Every case logs an analytics event first and then runs its handler; unknown ids do
        // nothing.
        switch ( v.getId() ) {
            case R.id.autotune_checkBox: {
                SendAnalyticsAction("Auto Tune Check");
                AutoTuneCheckboxClicked();
                break;
            }
            case R.id.autotune_clear_trims_button: {
                SendAnalyticsAction("Auto Tune Clear Trims");
                ClearTrimsClicked();
                break;
            }
            case R.id.auto_tune_accept_trims_button: {
                SendAnalyticsAction("Auto Tune Accept Trims");
                AcceptTrimsClicked();
                break;
            }
            case R.id.configure_throttle_button: {
                SendAnalyticsAction("Throttle Calibrate");
                ThrottleConfigureButtonClicked();
                break;
            }
            default:
                break;
        }
    }

    /**
     * By the time onClick runs the checkbox has already toggled, so isChecked gives the new state,
     * which is copied into the driver's shared flags.
     */
    public void AutoTuneCheckboxClicked () {
        PC5Driver driver = PC5Driver.GetInstance();
        driver.featureAddressTable.flags.SetAutoTune(autoTuneCheckBox.isChecked());

        // The flag change stays local until SendEnables sends the enable states; if sending fails,
        // the checkbox and the flag both keep the new value.
        SendEnables();
    }

    public void SendEnables() {
        PC5Driver driver = PC5Driver.GetInstance();
        if (!driver.SendEnableStates()) {
            MainActivity.Show(getString(R.string.ErrorSendingConfig));
        }
    }

    /**
     * Reads the map from the device again and enables Accept and Clear only when at least one
     * auto-tune trim table holds a non-zero value.
     */
    public void RefreshMapFromDevice() {

        // Both buttons start disabled, so a map with no trim tables, or only zero-filled ones,
        // leaves them off.
        autoTuneAcceptTrimsButton.setEnabled(false);
        autoTuneClearTrimsButton.setEnabled(false);

        PC5Driver driver = PC5Driver.GetInstance();
        mapFromDevice = driver.GetMapFromDevice();

        // Check if there is anything in AutoTune trim tables. This enables the accept/clear buttons.
        for (PVMTable table : mapFromDevice.pvmTables) {
            // The first long-term or short-term trim table that is not all zero enables both
            // buttons, and the loop stops there.
            if ((table.Table.Channel == MapDataChannel.AutoTuneLongTermTrim || table.Table.Channel == MapDataChannel.AutoTuneShortTermTrim) && !table.Table.CheckIfZeroTable()) {
                autoTuneAcceptTrimsButton.setEnabled(true);
                autoTuneClearTrimsButton.setEnabled(true);
                break;
            }
        }
    }

    /**
     * With more than one position the user picks one through ChooseMapPosition; otherwise the
     * trims of position 1 are accepted directly and action is left as it was.
     */
    public void AcceptTrimsClicked() {
        if (mapFromDevice.Positions.size() > 1) {
            action = "accept";
            ChooseMapPosition();
        } else {
            AcceptTrims(1);
        }
    }

    /**
     * Same branching as AcceptTrimsClicked, but leads to ClearTrims.
     */
    public void ClearTrimsClicked() {

        if (mapFromDevice.Positions.size() > 1) {
            action = "clear";
            ChooseMapPosition();
        } else {
            ClearTrims( 1);
        }
    }

    /**
     * Builds a single-choice dialog with one entry per position that has a non-zero auto-tune trim
     * table; tapping an entry passes that position number to onMapPositionChosen.
     */
    private void ChooseMapPosition() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.ChooseMapPosition));

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);

        // Only display positions having valid AutoTune tables
        for (MapPosition position : mapFromDevice.Positions) {
            // A position is listed only if some table has its position number, a trim channel, and
            // non-zero data.
            for( PVMTable table : mapFromDevice.pvmTables ) {
                if( table.PositionNumber == position.Number && ( table.Table.Channel == MapDataChannel.AutoTuneLongTermTrim || table.Table.Channel == MapDataChannel.AutoTuneShortTermTrim ) && !table.Table.CheckIfZeroTable() ) {
                    arrayAdapter.add(getString(R.string.Position) + " " + Integer.toString(position.Number));
                    // Stops at the first qualifying table, so each position is listed at most
                    // once.
                    break;
                }
            }
        }

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String pos = arrayAdapter.getItem(which);
                // Parses the number from index 9 of the label, so the label built above must have
                // exactly nine characters before the number.
                onMapPositionChosen( Integer.parseInt(pos.substring(9)) );
                dialog.dismiss();
            }
        });

        builder.setNegativeButton( R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        } );

        // The title divider and title text are looked up only after show(), once the dialog has
        // its views; a missing divider is skipped.
        Dialog d = builder.show();
        int dividerId = d.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = d.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor( getResources().getColor(R.color.apptheme_color) );
        }

        int textViewId = d.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        TextView tv = (TextView) d.findViewById(textViewId);
        tv.setTextColor( getResources().getColor(R.color.apptheme_color) );
    }

    /**
     * Runs the operation whose name was stored in action before the dialog opened; any other value
     * does nothing.
     */
    private void onMapPositionChosen( int mapPosition ) {

        // The action member has been set by the method that initiated the map positional choice
        if( action == "accept" ) {
            AcceptTrims( mapPosition );
        } else if( action == "clear" ) {
            ClearTrims( mapPosition );
        }
    }

    /**
     * Asks for confirmation, then merges each long-term trim table at position pos into its
     * matching fuel adjustment table, zeroes that trim table, and sends the map. If no trim table
     * finds a match, an error is shown and nothing is sent. Short-term trim tables are neither
     * merged nor zeroed here.
     */
    private void AcceptTrims(final int pos) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.AreYouSureAcceptTrims)).setTitle(getString(R.string.AcceptTrims))
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Combine the long term trim table with the fuel table, then zero the trim table
                        boolean foundMatchingTable = false;
                        for( PVMTable trimTable : mapFromDevice.pvmTables ) {

                            // Skips every table that is not a long-term trim table at the chosen
                            // position.
                            if( trimTable.PositionNumber != pos || trimTable.Table.Channel != MapDataChannel.AutoTuneLongTermTrim ) {
                                continue;
                            }

                            for (PVMTable fuelTable : mapFromDevice.pvmTables) {

                                // The fuel table must be at the same position, on the
                                // FuelAdjustment channel, and have the same cylinder and gear
                                // options as the trim table.
                                if( fuelTable.PositionNumber == pos && fuelTable.Table.Channel == MapDataChannel.FuelAdjustment && fuelTable.Table.Cylinders.options == trimTable.Table.Cylinders.options && fuelTable.Table.Gears.options == trimTable.Table.Gears.options ) {

                                    // Change to 2D tables type so we can get the array variable
                                    Table2D t2DTrim = (Table2D)trimTable.Table;
                                    // Both tables are treated as Table2D so that their Data arrays
                                    // and axes can be read.
                                    Table2D t2DFuel = (Table2D)fuelTable.Table;

                                    // Make sure tables are equivalent
                                    if( t2DFuel.XAxis == t2DTrim.XAxis && t2DFuel.YAxis == t2DTrim.YAxis ) {

                                        // We found our matching table
                                        foundMatchingTable = true;

                                        // The Data arrays are indexed [column][row], with columns
                                        // taken from the X axis and rows from the Y axis.
                                        int width = t2DFuel.XAxis.Values.length;
                                        int height = t2DFuel.YAxis.Values.length;

                                        // Accept the long term trim into the fuel table. Note that the percentage is the quantity added to 1 (i.e. a shift of 1) to give a multiplier.
                                        for( int row = 0; row <height; row++ ) {
                                            for( int col = 0; col < width; col++) {

                                                // Make a multiplier then readjust it to a percentage
                                                float value = 1.0F + t2DFuel.Data[col][row] * 0.01F;
                                                value *= 1.0F + t2DTrim.Data[col][row] * 0.01F;
                                                t2DFuel.Data[col][row] = Math.round( ( value - 1.0F ) * 100.0F );
                                            }
                                        }

                                        // Zeroing the merged trim table keeps the same correction
                                        // from being applied to the fuel table a second time.
                                        trimTable.Table.ZeroTable();
                                        // This leaves only the inner loop, so the outer loop goes
                                        // on to other long-term trim tables at this position, such
                                        // as ones for other cylinder or gear options.
                                        break;
                                    }
                                }
                            }
                        }
                        dialog.dismiss();

                        // The map is sent only if at least one trim table was merged.
                        if( foundMatchingTable ) {
                            // Set here again because the single-position path reaches AcceptTrims
                            // without going through the dialog that sets action.
                            action = "accept";
                            SendFile(mapFromDevice);
                        } else {
                            MainActivity.Show(getString(R.string.ErrorAcceptingTrims));
                        }
                    }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog d = builder.show();
        int dividerId = d.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = d.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor( getResources().getColor(R.color.apptheme_color) );
        }

        int textViewId = d.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        TextView tv = (TextView) d.findViewById(textViewId);
        tv.setTextColor( getResources().getColor(R.color.apptheme_color) );
    }

    /**
     * After confirmation, zeroes every long-term and short-term trim table at position pos and
     * always sends the map, even if no such table exists.
     */
    private void ClearTrims(final int pos) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.AreYouSureClearTrims)).setTitle(getString(R.string.ClearTrims))
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Zero the long and short term trim tables
                        for( PVMTable table : mapFromDevice.pvmTables ) {
                            if( table.PositionNumber == pos ) {
                                if( table.Table.Channel == MapDataChannel.AutoTuneLongTermTrim || table.Table.Channel == MapDataChannel.AutoTuneShortTermTrim ) {
                                    table.Table.ZeroTable();
                                }
                            }
                        }
                        dialog.dismiss();

                        // Set here again so that SendFile shows the clear messages even when the
                        // single-position path never set action.
                        action = "clear";
                        SendFile(mapFromDevice);
                    }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog d = builder.show();
        int dividerId = d.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = d.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor( getResources().getColor(R.color.apptheme_color) );
        }

        int textViewId = d.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        TextView tv = (TextView) d.findViewById(textViewId);
        tv.setTextColor( getResources().getColor(R.color.apptheme_color) );
    }

    /**
     * Sends the given map through the driver and reports the result with the message chosen by
     * action.
     */
    public void SendFile(Map mapToSend) {
        PC5Driver driver = PC5Driver.GetInstance();
        if (driver.SendMapToDevice(mapToSend)) {

            if( action == "clear" ) {
                MainActivity.Show( getString( R.string.TrimsClearedSuccessfully ) );
            } else if( action == "accept") {
                MainActivity.Show( getString( R.string.TrimsAcceptedSuccessfully ) );
            }
            // On success the map is read again from the device, which also recomputes whether the
            // trim buttons are enabled.
            RefreshMapFromDevice();

        } else {
            // On failure the cached map still holds the local edits until the next refresh.
            if( action == "clear" ) {
                MainActivity.Show(getString(R.string.ErrorClearingTrims));
            } else if( action == "accept") {
                MainActivity.Show(getString(R.string.ErrorAcceptingTrims));
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // THROTTLE CONFIGURATION
    ////////////////////////////////////////////////////////////////////////////////////

    private void ThrottleConfigureButtonClicked() {
        PC5Driver driver = PC5Driver.GetInstance();

        // A null configuration means it could not be read, so only an error is shown and no
        // activity starts.
        TPSConfiguration tps = driver.GetTPSConfiguration();
        if (tps == null) {
            MainActivity.Show(getString(R.string.ErrorReadingConfig));
        } else {
            Intent intent = new Intent(getActivity(), ThrottlePositionActivity.class);
            // ThrottlePositionActivity receives the configuration under the "tps" key; its result
            // comes back in onActivityResult with TPS_REQ_CODE.
            intent.putExtra("tps", tps);
            startActivityForResult( intent, PC5Driver.TPS_REQ_CODE );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed result from the throttle screen is sent; a cancelled result or another
        // request code is ignored.
        if( resultCode == Activity.RESULT_OK && requestCode == PC5Driver.TPS_REQ_CODE ) {
            PC5Driver driver = PC5Driver.GetInstance();
            // The request code is passed through as-is, so SendUserConfig knows which
            // configuration the intent carries.
            if( !driver.SendUserConfig(requestCode, data) ) {
                MainActivity.Show(getString(R.string.ErrorSendingConfig));
            }
        }
    }

    /**
     * Records a Google Analytics event in the "Action" category, using the given label as the
     * event action.
     */
    private void SendAnalyticsAction(String action) {
        tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction(action).build());

    }
}
