/*
 * Exercises the text form of the memory data through the main screen. MainActivity.checkData
 * checks a whole text and lists each bad line in a "Format error" dialog. Opening a file reads
 * that text into CalcInfo's row maps, recalculates the rows and rewrites the text in the app's own
 * form. Each test launches the app afresh through AppDriver, so the static CalcInfo state it
 * asserts comes from that launch.
 */
package com.talvotra.imaginarycalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** MainActivity.checkData and the memory text read by setMemoryValue and written by getMemoryValue. */
@RunWith(RobolectricTestRunner.class)
public class MemoryDataRulesTest {

    @Test
    public void checkDataAcceptsTheWrittenFormAndFullWidthText() {
        MainActivity activity = AppDriver.launch().activity();
        // Full-width brackets, digits and operators are accepted, as are lines starting with # and
        // blank lines. In row [3] only the first indented line has to be a valid formula, so the
        // prose line after it passes.
        assertTrue(MainActivity.checkData(activity, "[1]a=b\n    1+2\n      = 3\n［２］\n    （１＋２）×３\n# note\n\n"
                + "[3]x\n    2\n    only the first formula is checked"));
        // Text made only of whitespace counts as valid.
        assertTrue(MainActivity.checkData(activity, "  \n"));
    }

    @Test
    public void checkDataListsEveryFaultyLine() {
        MainActivity activity = AppDriver.launch().activity();
        assertFalse(MainActivity.checkData(activity, "[0]\n[100]\n[a]\n[1]\n[1]\n    sin(1)+x\n    y"));
        assertEquals("Format error", shadowOf(AppDriver.dialog()).getTitle().toString());
        assertEquals("・Line 1\n    ・The number must be 1 or more.\n"
                + "・Line 2\n    ・The number must be 99 or less.\n"
                + "・Line 3\n    ・The number is not valid.\n"
                + "・Line 5\n    ・The number 1 is used more than once.\n"
                + "・Line 6\n    ・The formula has characters that cannot be used.\n",
                shadowOf(AppDriver.dialog()).getMessage().toString());
    }

    @Test
    public void openedTextIsReadIntoRowsAndWrittenBackInItsOwnForm() throws Exception {
        AppDriver app = AppDriver.launch();
        File file = new File(app.activity().getFilesDir(), "data");
        // The file mixes full-width and half-width text and a thousands separator. It also holds a
        // stored "= 1002" result line, a row [1] whose formula lacks its closing bracket, and the
        // unit line in Japanese.
        Files.write(file.toPath(), ("［１２］ x\n    １，０００＋２\n      = 1002\n[1]formula(1)\n    sin(30\n\n"
                + "# 三角関数の単位 : ラジアン\n").getBytes(StandardCharsets.UTF_8));
        app.menu(R.id.action_open_file);
        AppDriver.choose("data");
        app.finishCalculations();

        // The full-width [１２] becomes key 12, and the comma in １，０００ is dropped when the formula
        // is stored.
        assertEquals("x", CalcInfo.memoryListDataMap.get("title[12]"));
        assertEquals("1000+2", CalcInfo.memoryListDataMap.get("calc[12]"));
        // Rows missing from the file between the numbers it uses still exist with empty formulas,
        // here [2].
        assertEquals("", CalcInfo.memoryListDataMap.get("calc[2]"));
        // "formula(1)" is the default title, so no title is stored for [1].
        assertNull(CalcInfo.memoryListDataMap.get("title[1]"));
        // The missing closing bracket is added when the formula is read.
        assertEquals("sin(30)", CalcInfo.memoryListDataMap.get("calc[1]"));
        assertEquals("Radian", CalcInfo.trigonometricFunctionsUnit);
        // The row count becomes the highest row number read, 12.
        assertEquals(12, CalcInfo.memoryListViewCnt);
        // [12] is recalculated from its formula, 1000+2, rather than taken from the stored result
        // line.
        assertEquals("1002", CalcInfo.calcInfoMap.get("[12]").toPlainString());
        // The text is written back ordered by row number, with separators restored, without result
        // lines, and with the unit line in English.
        assertEquals("[1]formula(1)\n    sin(30)\n[12]x\n    1,000+2\n\n# Trigonometric function unit : Radian\n",
                CalcInfo.openFileData);
    }
}
