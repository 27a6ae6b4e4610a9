/*
 * Checks how row operations in the memory list keep [n] references pointing at the same rows, in
 * other rows and in the main formula, and how they ask before touching rows that others use. Each
 * test opens the list through openList, which seeds the row formulas and the main formula and then
 * recalculates, so every row starts with a result. formulas() flattens the state into one string,
 * "formula=result;" for each row in order followed by the main formula, so one assertion covers
 * the whole list.
 */
package com.talvotra.imaginarycalculator;

import static com.talvotra.imaginarycalculator.AppDriver.cell;
import static com.talvotra.imaginarycalculator.AppDriver.choose;
import static com.talvotra.imaginarycalculator.AppDriver.rowButton;
import static com.talvotra.imaginarycalculator.AppDriver.rowCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The memory list's row operations: renumbering of [n] references, confirmations and recalculation. */
@RunWith(RobolectricTestRunner.class)
public class MemoryListRulesTest {
    /**
     * Set by openList, so every helper needs it to have run first.
     */
    private AppDriver app;
    private MemoryListActivity list;

    /** Opens the memory list with these row formulas and the main formula [1]+[3], all calculated. */
    private void openList(String... formulas) {
        app = AppDriver.launch();
        for (int i = 0; i < formulas.length; i++) {
            CalcInfo.memoryListDataMap.put("calc[" + (i + 1) + "]", formulas[i]);
        }
        CalcInfo.calculateValue = "[1]+[3]";
        app.menu(R.id.action_open_memory);
        list = app.openSub(MemoryListActivity.class).get();
        AppDriver.click(list, "Other");
        choose("Recalculate");
        app.finishCalculations();
    }

    /** Rows [1] 2, [2] [1]+1, [3] [2]×[1] and [4] 5. */
    private void openList() {
        openList("2", "[1]+1", "[2]×[1]", "5");
    }

    private void rowMenu(int row, String item) {
        // Row button 1 opens the row menu; the calculations the chosen item starts are awaited
        // before returning.
        rowButton(list, row, 1).performClick();
        choose(item);
        app.finishCalculations();
    }

    private String formulas() {
        StringBuilder all = new StringBuilder();
        for (int i = 1; i <= rowCount(list); i++) {
            // Cell 2 is the formula and cell 4 the result, so an empty row adds "=;".
            all.append(cell(list, i, 2).getText()).append('=').append(cell(list, i, 4).getText()).append(';');
        }
        return all.append(CalcInfo.calculateValue).toString();
    }

    @Test
    public void insertBelowThenSwapRenumberReferences() {
        openList();
        assertEquals("2=2;[1]+1=3;[2]×[1]=6;5=5;=;=;=;=;=;=;[1]+[3]", formulas());
        rowMenu(1, "Insert below");
        // Inserting below [1] adds an empty [2], and the rows from the old [2] on move down one.
        // So [2]×[1] becomes [3]×[1], and the main [1]+[3] becomes [1]+[4].
        assertEquals("2=2;=;[1]+1=3;[3]×[1]=6;5=5;=;=;=;=;=;=;[1]+[4]", formulas());
        rowMenu(1, "Swap with");
        assertEquals("Swap [1] with", shadowOf(AppDriver.dialog()).getTitle().toString());
        choose("[5]");
        // Swapping [1] and [5] exchanges the rows and every [1] and [5] reference, while results
        // stay as they were, for example [5]+1 still gives 3.
        assertEquals("5=5;=;[5]+1=3;[3]×[5]=6;2=2;=;=;=;=;=;=;[5]+[4]", formulas());
    }

    @Test
    public void moveDownThenUpRenumbersReferences() {
        openList();
        rowMenu(1, "Move to");
        choose("[3]");
        // Moving [1] to [3] shifts [2] and [3] up one and renames [1] as [3]. So [2]×[1] becomes
        // [1]×[3], and the main [1]+[3] becomes [3]+[2].
        assertEquals("[3]+1=3;[1]×[3]=6;2=2;5=5;=;=;=;=;=;=;[3]+[2]", formulas());
        rowMenu(3, "Move to");
        choose("[1]");
        // Moving the row back restores the starting state exactly.
        assertEquals("2=2;[1]+1=3;[2]×[1]=6;5=5;=;=;=;=;=;=;[1]+[3]", formulas());
    }

    @Test
    public void deletingReferencedRowsMarksAndRecalculatesTheirReferences() {
        // Rows are [1] 2, [2] 5, [3] [1]+1, [4] [10]+1 and [10] 3, and the main formula is
        // [1]+[3].
        openList("2", "5", "[1]+1", "[10]+1", "", "", "", "", "", "3");
        rowMenu(1, "Delete");
        assertEquals("Other formulas use [1]. Delete it?", shadowOf(AppDriver.dialog()).getMessage().toString());
        AppDriver.press(AlertDialog.BUTTON_POSITIVE);
        app.finishCalculations();
        // Deleting the referenced [1] turns its references into [?], which has no result, and
        // shifts the other rows up. The old [10] becomes [9], so [9]+1 = 3+1 = 4, and the main
        // formula becomes [?]+[2] with no answer.
        assertEquals("5=5;[?]+1=;[9]+1=4;=;=;=;=;=;3=3;[?]+[2]", formulas());
        assertTrue(CalcInfo.answer == null);

        AppDriver.click(list, "Delete");
        // Deleting the last row, now [9], marks its reference in [3] as [?] as well.
        choose("Delete 1");
        app.finishCalculations();
        assertEquals("5=5;[?]+1=;[?]+1=;=;=;=;=;=;[?]+[2]", formulas());
    }

    @Test
    public void clearingAReferencedRowAsksAndRecalculatesItsUsers() {
        openList();
        rowMenu(2, "Clear");
        assertEquals("Clear", shadowOf(AppDriver.dialog()).getTitle().toString());
        AppDriver.press(AlertDialog.BUTTON_POSITIVE);
        app.finishCalculations();
        // Clearing [2] empties it and removes the result of [3], which uses it, and also the main
        // answer. The cleared row's button reads Register again.
        assertEquals("2=2;=;[2]×[1]=;5=5;=;=;=;=;=;=;[1]+[3]", formulas());
        assertEquals("Register", rowButton(list, 2, 0).getText().toString());
        assertTrue(CalcInfo.answer == null);
    }

    @Test
    public void registerFromTheMenuAndEditWithConfirm() {
        openList();
        rowMenu(4, "Register");
        // Register copies the main formula into row [4] with its result, 2 + 6 = 8.
        assertEquals("[1]+[3]=8", formulas().split(";")[3]);
        rowMenu(2, "Edit");
        // Edit asks before replacing a non-empty main formula. On confirmation it closes the list
        // with RESULT_EDIT and makes the row's formula the main formula.
        assertEquals("Replace the main formula [1]+[3] with the formula [1]+1 of this row?",
                shadowOf(AppDriver.dialog()).getMessage().toString());
        AppDriver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(MemoryListActivity.RESULT_EDIT, shadowOf(list).getResultCode());
        assertEquals("[1]+1", CalcInfo.calculateValue);
    }

    @Test
    public void recalculationListsRowsTooLargeToCalculate() {
        // Rows whose values cannot be calculated are named together in one error dialog. [3],
        // which uses [2], is left without a result but is not named.
        openList("1", "2^100000", "[2]+1", "10^(0-6000)");
        assertEquals("Calculation error", shadowOf(AppDriver.dialog()).getTitle().toString());
        assertEquals("The value is too large to calculate.\n[2], [4]", shadowOf(AppDriver.dialog()).getMessage().toString());
        assertEquals("1=1;2^100,000=;[2]+1=;10^(0-6,000)=;=;=;=;=;=;=;[1]+[3]", formulas());
    }
}
