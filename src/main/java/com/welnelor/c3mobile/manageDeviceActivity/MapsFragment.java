/*
 * Manages map files on the Maps tab. A list shows the .pvm names in the app's maps folder, sorted.
 * Tapping a name shows that file's notes, and Yes reads the file through PC5Driver and sends the
 * map to the unit. The save button first reads the map from the unit and then asks for a name. If
 * the map has more than one position it also asks which one, before PvmWriter writes it together
 * with the driver's system-info and wideband configurations. Every click is sent as an event to
 * the Tracker shared through AnalyticsApplication, and the device and file work runs inside the
 * click handlers.
 */
package com.welnelor.c3mobile.manageDeviceActivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelor.c3mobile.R;
import com.welnelor.c3mobile.analytics.AnalyticsApplication;
import com.welnelor.c3mobile.main.MainActivity;
import com.welnelor.c3mobile.map.Map;
import com.welnelor.c3mobile.map.MapPosition;
import com.welnelor.c3mobile.pc5.PC5Driver;
import com.welnelor.c3mobile.pvm.PvmReader;
import com.welnelor.c3mobile.pvm.PvmWriter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.Arrays;

/**
 * Saves one position of the unit's map to a .pvm file in the app's maps folder, and loads a
 * chosen file back into the unit.
 * Use the {@link MapsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class MapsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Button saveMapButton;
    /**
     * Holds bare file names; onItemClick joins the chosen name to GetMapsFolder to rebuild the
     * path.
     */
    private ArrayAdapter<String> mapFiles;
    private Tracker tracker;

    public MapsFragment() {
        // Required empty public constructor
    }

    public static MapsFragment newInstance() {
        MapsFragment fragment = new MapsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the app's Application class to be AnalyticsApplication.
        AnalyticsApplication application = (AnalyticsApplication)getActivity().getApplication();
        // Obtain the shared Tracker instance.
        tracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_maps, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView is available here because onCreateView has already returned the inflated layout.
        saveMapButton = (Button) getView().findViewById(R.id.save_map_button);
        saveMapButton.setOnClickListener(this);

        mapFiles = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        ListView mapFilesList = (ListView) getView().findViewById(R.id.map_files_listView);
        mapFilesList.setAdapter(mapFiles);
        mapFilesList.setOnItemClickListener(this);

        // Fills the list as soon as the views exist.
        RefreshMapFiles();
    }

    /**
     * The folder in the app's own storage that holds the map files.
     */
    public File GetMapsFolder() {
        File folder = new File(getActivity().getFilesDir(), "maps");
        // Creates the folder on first use and ignores the result, so every caller gets the same
        // path whether or not it already existed.
        folder.mkdirs();
        return folder;
    }

    private void RefreshMapFiles() {
        mapFiles.clear();
        // File.list returns null when the path is not a readable directory, and the null check
        // then leaves the list empty.
        String[] names = GetMapsFolder().list();
        if (names != null) {
            // String order is case-sensitive, so "Zed.pvm" sorts before "alpha.pvm".
            Arrays.sort(names);
            for (String name : names) {
                // The suffix test is case-sensitive too, so "a.PVM" is left out.
                if (name.endsWith(".pvm")) {
                    mapFiles.add(name);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save_map_button) {
            SendAnalyticsAction("Save Map");
            SaveMapClicked();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SendAnalyticsAction("Load Map");
        // position indexes the same adapter that backs the list, so it always names the row that
        // was tapped.
        LoadMapClicked(new File(GetMapsFolder(), mapFiles.getItem(position)));
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // LOAD
    ////////////////////////////////////////////////////////////////////////////////////

    /**
     * Shows the file's notes and loads the file into the unit on Yes.
     */
    private void LoadMapClicked(final File file) {
        // A null result gives the dialog an empty message.
        String notes = PvmReader.ReadNotesFromFile(file);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.LoadMap) + " " + file.getName())
                .setMessage(notes == null ? "" : notes.trim())
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        LoadMap(file);
                    }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Styled after show, because the title views exist only once the dialog has been shown.
        StyleDialog(builder.show());
    }

    private void LoadMap(File file) {
        PC5Driver driver = PC5Driver.GetInstance();
        Map map = driver.GetMapFromFile(file);
        // A null map skips the send, and both cases show the same error toast.
        if (map != null && driver.SendMapToDevice(map)) {
            MainActivity.Show(getString(R.string.MapLoadedSuccessfully));
        } else {
            MainActivity.Show(getString(R.string.ErrorLoadingMap));
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // SAVE
    ////////////////////////////////////////////////////////////////////////////////////

    /**
     * Reads the unit's map, then asks for a file name and, when the map has more than one
     * position, for the position to save.
     */
    private void SaveMapClicked() {
        // The map is read before the name dialog, so a read failure shows its toast without asking
        // for a name.
        final Map map = PC5Driver.GetInstance().GetMapFromDevice();
        if (map == null) {
            MainActivity.Show(getString(R.string.ErrorReadingMap));
            return;
        }

        final EditText nameText = new EditText(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.MapFileName))
                .setView(nameText)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The name is trimmed, so a name of only spaces counts as empty and
                        // nothing is saved.
                        String name = nameText.getText().toString().trim();
                        if (name.isEmpty()) {
                            MainActivity.Show(getString(R.string.EmptyFileName));
                        } else if (map.Positions.size() > 1) {
                            ChooseMapPosition(map, name);
                        } else {
                            SaveMap(map, map.Positions.get(0).Number, name);
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        StyleDialog(builder.show());
    }

    private void ChooseMapPosition(final Map map, final String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.ChooseMapPosition));

        // Rows are added in map.Positions order, so the index the click handler receives picks the
        // matching entry.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
        for (MapPosition position : map.Positions) {
            arrayAdapter.add(getString(R.string.Position) + " " + Integer.toString(position.Number));
        }

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // which is the row index, and it is turned into that position's Number before
                // saving.
                SaveMap(map, map.Positions.get(which).Number, name);
            }
        });

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        StyleDialog(builder.show());
    }

    private void SaveMap(Map map, int position, String name) {
        PC5Driver driver = PC5Driver.GetInstance();
        // The .pvm suffix added here is what RefreshMapFiles filters on.
        File file = new File(GetMapsFolder(), name + ".pvm");
        if (PvmWriter.ToFile(file, map, position, driver.systemInfoConfiguration, driver.widebandConfiguration)) {
            MainActivity.Show(getString(R.string.MapSavedSuccessfully));
        } else {
            // Deletes whatever the failed write left behind, so a partial file does not appear in
            // the list.
            file.delete();
            MainActivity.Show(getString(R.string.ErrorSavingMap));
        }
        // Runs after both success and failure, so the list matches the folder.
        RefreshMapFiles();
    }

    /**
     * Colours the title and its divider like the Calibrate tab's dialogs.
     */
    private void StyleDialog(Dialog d) {
        // Looks up the framework's title-divider id by name. Themes without one get no divider,
        // and the null check lets those dialogs open unstyled there.
        int dividerId = d.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = d.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor( getResources().getColor(R.color.apptheme_color) );
        }

        int textViewId = d.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        TextView tv = (TextView) d.findViewById(textViewId);
        tv.setTextColor( getResources().getColor(R.color.apptheme_color) );
    }

    private void SendAnalyticsAction(String action) {
        // Every event has category "Action" and the label that the caller passes.
        tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction(action).build());
    }
}
