/*
 * Tests the maps tab, which saves the unit's map to a .pvm file in the app's "maps" folder and
 * loads such a file back into the unit. Each test edits the unit's raw FRAM before a step, which
 * shows which data travel through the file.
 */
package com.welnelor.c3mobile.manageDeviceActivity;

import static com.welnelor.c3mobile.standin.StandInUnit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.welnelor.c3mobile.AppTest;
import com.welnelor.c3mobile.R;
import com.welnelor.c3mobile.map.Map;
import com.welnelor.c3mobile.map.Table2D;
import com.welnelor.c3mobile.pc5.PC5Driver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MapsTabTest extends AppTest {
    private File maps;

    @Before
    public void start() {
        Start();
        // Tab 2 is the maps tab that these tests click in.
        ShowTab(2);
        maps = new File(main.get().getFilesDir(), "maps");
    }

    @Test
    public void aSavedPositionLoadsBackIntoTheUnit() {
        // Marks one long-term trim cell with -3, so the copy in the saved file can be checked.
        unit.fram[TableOffset(2, 1, LONG_TERM_TRIM)] = -3;
        Save("stock");
        ChooseInDialog(1);
        assertEquals(main.get().getString(R.string.MapSavedSuccessfully), Message());
        assertTrue(new File(maps, "stock.pvm").isFile());
        Map saved = PC5Driver.GetInstance().GetMapFromFile(new File(maps, "stock.pvm"));
        assertEquals(-3, ((Table2D) saved.pvmTables.get(3).Table).Data[0][0], 0);

        // These FRAM changes come after the save, so the load must overwrite them. The fuel cell
        // reads back as Cell(...) - 100 rather than 150, because fuel values are stored offset by
        // 100.
        unit.fram[TableOffset(2, 1, FUEL)] = (byte) 150;
        unit.fram[NOTES + 256] = 'X';
        ListView files = Find(R.id.map_files_listView);
        assertEquals(1, files.getCount());
        // Clicking a file asks for confirmation and shows the notes stored in that file as the
        // dialog message.
        shadowOf(files).performItemClick(0);
        assertEquals("Position 2 notes", shadowOf(Dialog()).getMessage().toString());
        ClickDialog(AlertDialog.BUTTON_POSITIVE);

        assertEquals(main.get().getString(R.string.MapLoadedSuccessfully), Message());
        Map map = PC5Driver.GetInstance().GetMapFromDevice();
        // The file holds a single position, so the map read back has 8 tables, and position 2 is
        // its first.
        assertEquals(8, map.pvmTables.size());
        assertEquals(2, map.Positions.get(0).Number);
        assertTrue(map.Positions.get(0).Notes.startsWith("Position 2 notes"));
        Table2D fuel = (Table2D) map.pvmTables.get(0).Table;
        assertEquals(Cell(2, 1, FUEL, 0, 0) - 100, fuel.Data[0][0], 0);
        assertEquals(Cell(2, 1, FUEL, 3, 2) - 100, fuel.Data[3][2], 0);
    }

    @Test
    public void anEmptyFileNameWritesNoFile() {
        // A name made only of a space counts as empty.
        Save(" ");

        assertEquals(main.get().getString(R.string.EmptyFileName), Message());
        // maps.list() gives null rather than an empty array when the folder is missing, so this
        // check needs the folder to exist.
        assertEquals(0, maps.list().length);
    }

    private void Save(String name) {
        Click(R.id.save_map_button);
        ((EditText) shadowOf(Dialog()).getView()).setText(name);
        ClickDialog(AlertDialog.BUTTON_POSITIVE);
    }
}
