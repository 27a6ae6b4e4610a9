/*
 * Drives the memory list, the data screen and the flick gesture on = through AppDriver, then
 * checks both the widgets and the shared CalcInfo state. Rows are addressed by number from 1. In a
 * row, cell 0 is the title, cell 2 the formula and cell 4 the result; row button 0 is Register/Use
 * and button 1 opens the row menu. Results are asserted only after app.finishCalculations, since
 * registering, recalculating and deleting start calculations that end later. A sub-screen is
 * opened with openSub after a menu item starts it and closed with closeSub, which hands its result
 * back to the main activity.
 */
package com.talvotra.imaginarycalculator;

import static com.talvotra.imaginarycalculator.AppDriver.cell;
import static com.talvotra.imaginarycalculator.AppDriver.choose;
import static com.talvotra.imaginarycalculator.AppDriver.click;
import static com.talvotra.imaginarycalculator.AppDriver.rowButton;
import static com.talvotra.imaginarycalculator.AppDriver.rowCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 7: the memory list, its row menu and buttons, and the data screen. */
@RunWith(RobolectricTestRunner.class)
public class MemoryJobsTest {

    /**
     * Opens the memory list from the main menu; the assertion fails the test if the menu item is
     * not handled.
     */
    private static ActivityController<MemoryListActivity> openList(AppDriver app) {
        assertTrue(app.menu(R.id.action_open_memory));
        return app.openSub(MemoryListActivity.class);
    }

    @Test
    public void registerKeepsTitleAndUseInsertsReference() {
        AppDriver app = AppDriver.launch();
        app.calculate("1", "+", "2");
        ActivityController<MemoryListActivity> sub = openList(app);
        MemoryListActivity list = sub.get();
        // A new list holds 10 rows, and the first child of each row shows its number, [1] to [10].
        assertEquals(10, rowCount(list));
        assertEquals("[10]", ((android.widget.TextView) AppDriver.row(list, 10).getChildAt(0)).getText().toString());

        cell(list, 1, 0).setText("sum");
        // With a calculated main formula, button 0 registers it into the row as formula 1+2 with
        // result 3. The button then reads Use.
        rowButton(list, 1, 0).performClick();
        app.finishCalculations();
        assertEquals("1+2", cell(list, 1, 2).getText().toString());
        assertEquals("3", cell(list, 1, 4).getText().toString());
        assertEquals("Use", rowButton(list, 1, 0).getText().toString());

        // Use closes the list with RESULT_USE, and the main screen appends ×[1] to its formula, so
        // 1+2×[1] gives 1+2×3 = 7.
        rowButton(list, 1, 0).performClick();
        assertEquals(MemoryListActivity.RESULT_USE, shadowOf(list).getResultCode());
        app.closeSub(sub);
        assertEquals("1+2×[1]", app.formula());
        assertEquals("7", app.calculate());

        sub = openList(app);
        // The title typed before registering is still there when the list is reopened.
        assertEquals("sum", cell(sub.get(), 1, 0).getText().toString());
    }

    @Test
    public void flickOnEqualsOpensListWhenSetToUse() {
        AppDriver app = AppDriver.launch();
        CustomButton equals = null;
        // Finds the = key by its text among all text views of the window.
        for (android.widget.TextView view : AppDriver.findTextViews(app.activity().getWindow().getDecorView(), null)) {
            if (view.getText().toString().equals("=")) {
                equals = (CustomButton) view;
            }
        }
        // With the default flick setting the gesture starts no activity.
        flick(equals);
        assertNull(shadowOf(app.activity()).peekNextStartedActivityForResult());

        // Setting leftAndRightFlick to Use makes the same flick open the list, in mode 1.
        CalcInfo.leftAndRightFlick = "Use";
        flick(equals);
        app.openSub(MemoryListActivity.class);
        assertEquals(1, CalcInfo.openMemoryListMode);
    }

    private static void flick(CustomButton button) {
        // A flick is a press at x 300, a move to x 200 and a release at x 50, all at y 10, sliding
        // left across the key over 40 ms.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 200, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 50, 10, 0));
    }

    @Test
    public void rowMenuInsertAboveRenumbersReferences() {
        AppDriver app = AppDriver.launch();
        // Row [2] refers to row [1]. The Recalculate item computes both before the list is
        // checked, giving [2] = 2×3 = 6.
        CalcInfo.memoryListDataMap.put("calc[1]", "2");
        CalcInfo.memoryListDataMap.put("calc[2]", "[1]×3");
        ActivityController<MemoryListActivity> sub = openList(app);
        MemoryListActivity list = sub.get();
        click(list, "Other");
        choose("Recalculate");
        app.finishCalculations();
        assertEquals("6", cell(list, 2, 4).getText().toString());

        // Button 1 opens the row menu, whose title names the row.
        rowButton(list, 1, 1).performClick();
        assertEquals("Row [1]", shadowOf(AppDriver.dialog()).getTitle().toString());
        // Inserting above [1] adds an empty row [1], so the list grows to 11 and the old rows move
        // down one. The old [2], now [3], has its reference renumbered to [2], and its result
        // stays 6.
        choose("Insert above");
        assertEquals(11, rowCount(list));
        assertEquals("", cell(list, 1, 2).getText().toString());
        assertEquals("[2]×3", cell(list, 3, 2).getText().toString());
        assertEquals("6", cell(list, 3, 4).getText().toString());
    }

    @Test
    public void listButtonsAddDeleteInitOtherAndClose() {
        AppDriver app = AppDriver.launch();
        app.calculate("4");
        ActivityController<MemoryListActivity> sub = openList(app);
        MemoryListActivity list = sub.get();
        // Each Add 50 adds rows, but the count stops at 99 rather than 10 + 50 + 50 = 110, and Add
        // is then disabled.
        click(list, "Add");
        choose("Add 50");
        click(list, "Add");
        choose("Add 50");
        assertEquals(99, rowCount(list));
        CustomButton add = (CustomButton) AppDriver.findTextViews(list.getWindow().getDecorView(), null).stream()
                .filter(v -> v.getText().toString().equals("Add")).findFirst().get();
        assertFalse(add.isEnabled());

        // Registers the main result 4 into the last row, [99].
        rowButton(list, 99, 0).performClick();
        app.finishCalculations();
        assertEquals("4", cell(list, 99, 4).getText().toString());
        click(list, "Delete");
        // Delete 5 removes the last five rows, 99 - 5 = 94. This includes [99], whose formula
        // entry is then absent from memoryListDataMap, and Add is enabled again below the cap.
        choose("Delete 5");
        app.finishCalculations();
        assertEquals(94, rowCount(list));
        assertNull(CalcInfo.memoryListDataMap.get("calc[99]"));
        assertTrue(add.isEnabled());

        // Init, once confirmed, returns the list to 10 rows.
        click(list, "Init");
        AppDriver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(10, rowCount(list));

        click(list, "Other");
        // Clearing the main formula empties calculateValue, and with nothing to register, button 0
        // of row 1 is disabled.
        choose("Clear the main formula");
        AppDriver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", CalcInfo.calculateValue);
        assertFalse(rowButton(list, 1, 0).isEnabled());

        // Close returns RESULT_CLOSE, and the cleared main formula stays empty.
        click(list, "Close");
        assertEquals(MemoryListActivity.RESULT_CLOSE, shadowOf(list).getResultCode());
        app.closeSub(sub);
        assertEquals("", app.formula());
    }

    @Test
    public void showDataEditsAndReflects() {
        AppDriver app = AppDriver.launch();
        CalcInfo.memoryListDataMap.put("title[1]", "sum");
        CalcInfo.memoryListDataMap.put("calc[1]", "1000+2");
        CalcInfo.memoryListDataMap.put("calc[2]", "sin(30)");
        // The results are put into calcInfoMap directly, so the data screen can show them without
        // running a calculation.
        CalcInfo.calcInfoMap.put("[1]", new CalcDecimal("1002"));
        CalcInfo.calcInfoMap.put("[2]", new CalcDecimal("0.5"));
        assertTrue(app.menu(R.id.action_show_data));
        ActivityController<MemoryDataActivity> sub = app.openSub(MemoryDataActivity.class);
        MemoryDataActivity data = sub.get();
        EditText editor = (EditText) AppDriver.findTextViews(data.getWindow().getDecorView(), "android.widget.EditText").get(0);
        // Each row is written as its number and title, or formula(n) when untitled. Below it come
        // the formula indented by four spaces with thousands separators, and the result after "="
        // indented by six. A blank line and the unit line, Degree by default, end the text.
        assertEquals("[1]sum\n    1,000+2\n      = 1,002\n[2]formula(2)\n    sin(30)\n      = 0.5\n"
                + "\n# Trigonometric function unit : Degree\n", editor.getText().toString());

        // Copy puts the whole editor text on the clipboard; Clear then empties the editor.
        click(data, "Copy");
        ClipboardManager clipboard = (ClipboardManager) data.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(editor.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(data, "Clear");
        assertEquals("", editor.getText().toString());

        editor.setText("[0]x\n    1+b\n");
        // Reflect checks the text the same way checkData does; on a fault it shows the same dialog
        // and keeps the screen open.
        click(data, "Reflect");
        assertEquals("Format error", shadowOf(AppDriver.dialog()).getTitle().toString());
        assertEquals("・Line 1\n    ・The number must be 1 or more.\n・Line 2\n    ・The formula has characters that cannot be used.\n",
                shadowOf(AppDriver.dialog()).getMessage().toString());
        assertFalse(data.isFinishing());

        // Valid text with a different unit line first asks about the trigonometric unit.
        // Confirming it closes the screen, and a toast reports that the data was reflected.
        editor.setText("[3]ten\n    2×5\n[1]\n    sin(π÷2)\n\n# Trigonometric function unit : Radian\n");
        click(data, "Reflect");
        assertEquals("Trigonometric function unit", shadowOf(AppDriver.dialog()).getTitle().toString());
        AppDriver.press(AlertDialog.BUTTON_POSITIVE);
        app.closeSub(sub);
        assertEquals("The data was reflected in the memory list.", ShadowToast.getTextOfLatestToast());
        app.finishCalculations();
        // After the calculations, the unit is Radian, [3] is 2×5 = 10 and sin(π÷2) in radians is
        // 1. Row [2], absent from the text, is emptied.
        assertEquals("Radian", CalcInfo.trigonometricFunctionsUnit);
        assertEquals("ten", CalcInfo.memoryListDataMap.get("title[3]"));
        assertEquals("10", CalcInfo.calcInfoMap.get("[3]").toPlainString());
        assertEquals(0, CalcInfo.calcInfoMap.get("[1]").compareTo(java.math.BigDecimal.ONE));
        assertEquals("", CalcInfo.memoryListDataMap.get("calc[2]"));
    }
}
