/*
 * Round-trips CalcInfo's static fields through saveAllData and loadAllData against the Robolectric
 * application context, and checks the text clean-up done by changeData. Each test first assigns
 * the statics and saves them. It then overwrites some of them before loading, so a passing assert
 * must come from what was stored and not from a value left in memory.
 */
package com.talvotra.imaginarycalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** CalcInfo: saving and loading every value, the clamps on load, and text normalisation. */
@RunWith(RobolectricTestRunner.class)
public class CalcInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedStateLoadsBack() {
        // The empty history item and the null "[2]" entry are edge cases: the asserts below
        // require both to come back, the null as a key that is present with no value.
        CalcInfo.historyList = new ArrayList<>(Arrays.asList("", "1", "1+"));
        CalcInfo.calcInfoMap = new HashMap<>();
        // A CalcDecimal carries a valid scale besides its BigDecimal value. "1.50" with scale 2
        // must return with both its trailing zero and its scale, while answer, set without a
        // scale, must load with a null one.
        CalcDecimal scaled = new CalcDecimal("1.50");
        scaled.setValidScale(2);
        CalcInfo.calcInfoMap.put("[1]", scaled);
        CalcInfo.calcInfoMap.put("[2]", null);
        CalcInfo.calculateValue = "1+#";
        CalcInfo.answerValue = "3";
        CalcInfo.answer = new CalcDecimal("3");
        CalcInfo.cursorPosition = 2;
        CalcInfo.memoryListDataMap = new HashMap<>();
        CalcInfo.memoryListDataMap.put("calc[1]", "1.50");
        CalcInfo.memoryListViewCnt = 12;
        CalcInfo.dataFileName = "file";
        CalcInfo.changeDataFlg = true;
        CalcInfo.accuracy = 40;
        CalcInfo.significantDigits = 7;
        CalcInfo.stripTrailingZerosFlg = false;
        CalcInfo.trigonometricFunctionsUnit = "Radian";
        CalcInfo.leftAndRightFlick = "Use";
        CalcInfo.openMemoryListMode = 2;
        CalcInfo.saveAllData(context);

        // Nulling the collections, emptying the expression and changing accuracy before the load
        // means each assert below can only pass if loadAllData read the saved values.
        CalcInfo.historyList = null;
        CalcInfo.calcInfoMap = null;
        CalcInfo.memoryListDataMap = null;
        CalcInfo.calculateValue = "";
        CalcInfo.accuracy = 15;
        CalcInfo.loadAllData(context);

        assertEquals(Arrays.asList("", "1", "1+"), CalcInfo.historyList);
        assertEquals("1.50", CalcInfo.calcInfoMap.get("[1]").toPlainString());
        assertEquals(Integer.valueOf(2), CalcInfo.calcInfoMap.get("[1]").getValidScale());
        assertTrue(CalcInfo.calcInfoMap.containsKey("[2]"));
        assertNull(CalcInfo.calcInfoMap.get("[2]"));
        assertEquals("1+#", CalcInfo.calculateValue);
        assertEquals("3", CalcInfo.answer.toPlainString());
        assertNull(CalcInfo.answer.getValidScale());
        assertEquals(2, CalcInfo.cursorPosition);
        assertEquals("1.50", CalcInfo.memoryListDataMap.get("calc[1]"));
        assertEquals(12, CalcInfo.memoryListViewCnt);
        assertEquals("file", CalcInfo.dataFileName);
        assertTrue(CalcInfo.changeDataFlg);
        assertEquals(40, CalcInfo.accuracy);
        assertEquals(7, CalcInfo.significantDigits);
        assertFalse(CalcInfo.stripTrailingZerosFlg);
        assertEquals("Radian", CalcInfo.trigonometricFunctionsUnit);
        assertEquals("Use", CalcInfo.leftAndRightFlick);
        assertEquals(2, CalcInfo.openMemoryListMode);
    }

    @Test
    public void loadClampsOutOfRangeValues() {
        // A cursorPosition of 9 lies past the end of the two-character expression "12", so the
        // load clamps it to 2. Likewise memoryListViewCnt 120 loads as 99 and accuracy 150 loads
        // as 100.
        CalcInfo.calculateValue = "12";
        CalcInfo.cursorPosition = 9;
        CalcInfo.memoryListViewCnt = 120;
        CalcInfo.accuracy = 150;
        // A significantDigits of 0 loads back as -1, the same value CalculateTest uses for its
        // default with no digit limit.
        CalcInfo.significantDigits = 0;
        CalcInfo.answer = null;
        CalcInfo.saveAllData(context);
        CalcInfo.loadAllData(context);
        assertEquals(2, CalcInfo.cursorPosition);
        assertEquals(99, CalcInfo.memoryListViewCnt);
        assertEquals(100, CalcInfo.accuracy);
        assertEquals(-1, CalcInfo.significantDigits);
        assertNull(CalcInfo.answer);

        // With accuracy 10, a significantDigits of 20 loads as 10, so the loaded digit count is
        // kept no higher than the accuracy.
        CalcInfo.accuracy = 10;
        CalcInfo.significantDigits = 20;
        CalcInfo.saveAllData(context);
        CalcInfo.loadAllData(context);
        assertEquals(10, CalcInfo.significantDigits);
    }

    @Test
    public void changeDataNormalisesMarksAndLineEnds() {
        // The input starts with a byte-order mark and mixes a no-break space with CR LF and lone
        // CR line ends. changeData must drop the mark, turn the no-break space into a plain space
        // and turn both line-end forms into "\n".
        assertEquals("a b\nc\nd\ne", CalcInfo.changeData("\uFEFFa\u00A0b\r\nc\rd\ne"));
    }
}
