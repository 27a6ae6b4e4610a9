/*
 * Tests the file menu: save as, overwrite, open, delete, init, share and the how-to-use page, each
 * reached through a toolbar menu item and confirmed in an AlertDialog. Files are written to the
 * activity's files directory as text, with a "[n]" header line and an indented formula line for
 * each memory row. Opening a file recalculates its rows on the background executor. The toolbar
 * subtitle shows the current file name, with a leading "*" once the data has changed.
 */
package com.talvotra.imaginarycalculator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 8 to 11: files, init, share and how to use. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

    /**
     * Enabled states are set when the menu is rebuilt, so the menu is invalidated and the looper
     * run before the toolbar menu is read.
     */
    private static Menu menu(AppDriver app) {
        app.activity().invalidateOptionsMenu();
        AppDriver.idle(java.time.Duration.ofMillis(20));
        return ((Toolbar) app.activity().findViewById(R.id.tool_bar)).getMenu();
    }

    /**
     * A missing subtitle reads as an empty string so it can be compared directly.
     */
    private static String subtitle(AppDriver app) {
        CharSequence subtitle = ((Toolbar) app.activity().findViewById(R.id.tool_bar)).getSubtitle();
        return subtitle == null ? "" : subtitle.toString();
    }

    /**
     * Types the name into the save dialog's EditText and confirms with the positive button.
     */
    private static void saveAs(AppDriver app, String name) {
        assertTrue(app.menu(R.id.action_save_new_file));
        ((EditText) shadowOf(AppDriver.dialog()).getView()).setText(name);
        AppDriver.press(AlertDialog.BUTTON_POSITIVE);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void saveOpenOverwriteAndDeleteFiles() throws Exception {
        AppDriver app = AppDriver.launch();
        File dir = app.activity().getFilesDir();
        Menu menu = menu(app);
        // Save is off while there are no memory rows. Once a row exists, save turns on, while open
        // and overwrite stay off because no file has been saved yet.
        assertFalse(menu.findItem(R.id.action_save_new_file).isEnabled());

        CalcInfo.memoryListDataMap.put("calc[1]", "1+2");
        menu = menu(app);
        assertTrue(menu.findItem(R.id.action_save_new_file).isEnabled());
        assertFalse(menu.findItem(R.id.action_open_file).isEnabled());
        assertFalse(menu.findItem(R.id.action_overwrite_save).isEnabled());

        // An empty name writes nothing, which the empty directory listing shows.
        saveAs(app, "");
        assertEquals(0, dir.list().length);
        saveAs(app, "first");
        assertEquals("The file was saved.", ShadowToast.getTextOfLatestToast());
        // A row without a title is written as "[1]formula(1)", with its formula on the next line
        // indented by four spaces.
        assertEquals("[1]formula(1)\n    1+2\n", read(new File(dir, "first")));
        assertEquals("first", subtitle(app));
        // Saving under a name that already exists is refused with a message and does not overwrite
        // the file.
        saveAs(app, "first");
        assertEquals("A file with this name already exists.", shadowOf(AppDriver.dialog()).getMessage().toString());

        // Changing a row marks the data as changed: the subtitle gains a "*", and both overwrite
        // and open become available.
        CalcInfo.memoryListDataMap.put("calc[1]", "3×4");
        menu = menu(app);
        assertEquals("*first", subtitle(app));
        assertTrue(menu.findItem(R.id.action_overwrite_save).isEnabled());
        assertTrue(menu.findItem(R.id.action_open_file).isEnabled());
        assertTrue(app.menu(R.id.action_overwrite_save));
        assertEquals("Overwrite the file \"first\"?", shadowOf(AppDriver.dialog()).getMessage().toString());
        AppDriver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[1]formula(1)\n    3×4\n", read(new File(dir, "first")));

        // The second file gets a later modification time, and the open list shows it first, so
        // files are listed newest first.
        Files.write(new File(dir, "second").toPath(), "[2]two\n    5÷2\n".getBytes(StandardCharsets.UTF_8));
        new File(dir, "first").setLastModified(1000000000000L);
        new File(dir, "second").setLastModified(1100000000000L);
        assertTrue(app.menu(R.id.action_open_file));
        assertArrayEquals(new CharSequence[]{"second", "first"}, shadowOf(AppDriver.dialog()).getItems());
        AppDriver.choose("second");
        // Opening recalculates the rows on the background executor, here 5÷2 giving 2.5, so the
        // calculations are finished before checking.
        app.finishCalculations();
        assertEquals("The file was opened.", ShadowToast.getTextOfLatestToast());
        assertEquals("second", CalcInfo.dataFileName);
        assertEquals("2.5", Calculate.changeSignificantDigits(CalcInfo.calcInfoMap.get("[2]"), false));
        assertEquals("second", subtitle(app));

        // Opening a file that fails to load shows a format error. The file name, formulas and
        // titles from "second" all stay in place.
        Files.write(new File(dir, "bad").toPath(), "[1]\n    1+x\n".getBytes(StandardCharsets.UTF_8));
        new File(dir, "bad").setLastModified(1200000000000L);
        app.menu(R.id.action_open_file);
        AppDriver.choose("bad");
        assertEquals("Format error", shadowOf(AppDriver.dialog()).getTitle().toString());
        assertEquals("second", CalcInfo.dataFileName);
        assertEquals("5÷2", CalcInfo.memoryListDataMap.get("calc[2]"));
        assertEquals("two", CalcInfo.memoryListDataMap.get("title[2]"));

        // Delete acts on CalcInfo.dataFileName, so pointing it at "first" deletes that file, and
        // the current name is cleared afterwards.
        CalcInfo.dataFileName = "first";
        assertTrue(app.menu(R.id.action_delete_file));
        assertEquals("Delete the file \"first\"?", shadowOf(AppDriver.dialog()).getMessage().toString());
        AppDriver.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(dir, "first").exists());
        assertEquals("The file was deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals("", CalcInfo.dataFileName);
    }

    @Test
    public void initAsksWhenDataChangedThenClearsAll() {
        AppDriver app = AppDriver.launch();
        // With a calculated answer and a memory row in place, init first warns about unsaved
        // changes. Cancelling keeps the rows, and confirming clears the file name, the rows, the
        // formula and the answer.
        app.calculate("8");
        CalcInfo.dataFileName = "old";
        CalcInfo.memoryListDataMap.put("calc[1]", "1+2");
        assertTrue(app.menu(R.id.action_init));
        assertEquals("Unsaved changes", shadowOf(AppDriver.dialog()).getTitle().toString());
        AppDriver.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("1+2", CalcInfo.memoryListDataMap.get("calc[1]"));

        app.menu(R.id.action_init);
        AppDriver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", CalcInfo.dataFileName);
        assertEquals(null, CalcInfo.memoryListDataMap.get("calc[1]"));
        assertEquals("", app.formula());
        assertEquals("", app.answer());
    }

    @Test
    public void shareSendsRowsAndResultsOrReportsFailure() {
        AppDriver app = AppDriver.launch();
        CalcInfo.memoryListDataMap.put("calc[1]", "1+2");
        CalcInfo.calcInfoMap.put("[1]", new CalcDecimal("3"));
        assertTrue(app.menu(R.id.action_share_application));
        Intent sent = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The shared text follows the file layout and adds a "      = " line with the row's
        // calculated value.
        assertEquals("[1]formula(1)\n    1+2\n      = 3\n", sent.getStringExtra(Intent.EXTRA_TEXT));

        // With checkActivities on, no activity resolves the send intent, so sharing fails and a
        // dialog reports the failure.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        app.menu(R.id.action_share_application);
        assertEquals("Share failed", shadowOf(AppDriver.dialog()).getTitle().toString());
    }

    @Test
    public void howToUseOpensThePage() {
        AppDriver app = AppDriver.launch();
        // The help page opens only after the dialog is confirmed, as a view intent whose address
        // ends in a time query parameter.
        assertTrue(app.menu(R.id.action_how_to_use));
        assertEquals("How to use", shadowOf(AppDriver.dialog()).getTitle().toString());
        AppDriver.press(AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://example.com/imaginarycalculator/how-to-use?time="));
    }
}
