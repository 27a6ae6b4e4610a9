/*
 * Evaluates formula strings with Calculate.startCalc and formats the results with
 * changeSignificantDigits, covering operator precedence, functions in degrees and radians, memory
 * references, invalid input and display rounding. The @Before method resets the CalcInfo statics
 * these calls read, then builds a new Calculate; memoryValuesAndAccuracy does the same after
 * raising accuracy. With accuracy 15 the results show 16 significant digits, as in
 * 3.141592653589793. An invalid formula yields null, while an oversized power throws
 * LargeValueException.
 */
package com.talvotra.imaginarycalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;

/** Calculate and CalculateFunction: results, precedence, units, error paths and display rounding. */
@RunWith(RobolectricTestRunner.class)
public class CalculateTest {

    @Before
    public void defaults() {
        CalcInfo.accuracy = 15;
        CalcInfo.addAccuracy = 3;
        CalcInfo.significantDigits = -1;
        CalcInfo.stripTrailingZerosFlg = true;
        CalcInfo.trigonometricFunctionsUnit = "Degree";
        CalcInfo.calcInfoMap = new HashMap<>();
        // Clears any CancelableProcess that an earlier test may have left on Calculate.
        Calculate.setCancelableProcess(null);
        new Calculate();
    }

    /**
     * Returns null for an invalid formula, and otherwise the display string. The false argument
     * selects plain "×10^" exponents instead of the HTML superscript form tested below.
     */
    private static String calc(String formula) throws Exception {
        CalcDecimal result = Calculate.startCalc(formula);
        return result == null ? null : Calculate.changeSignificantDigits(result, false);
    }

    @Test
    public void operatorsFollowPrecedenceAndOrder() throws Exception {
        assertEquals("7", calc("1+2*3"));
        // "2^3^2" giving 512 means power groups to the right, as 2^9. "2・3^2" giving 18 means the
        // middle dot multiplies after the power is taken.
        assertEquals("512", calc("2^3^2"));
        assertEquals("18", calc("2・3^2"));
        assertEquals("2", calc("8/2/2"));
        assertEquals("5", calc("10-2-3"));
        assertEquals("2", calc("-3+5"));
        assertEquals("9", calc("(1+2)*3"));
        // The negative exponent is written as 0-2, and negative arguments further down are written
        // the same way.
        assertEquals("0.25", calc("2^(0-2)"));
        assertEquals("2", calc("4^0.5"));
        assertEquals("1.189207115002721", calc("2^0.25"));
        assertEquals("1", calc("0^0"));
        // Both formulas pass through 10^400 yet display 1×10^200. Intermediate values may
        // therefore exceed the shown result, and a result this large is displayed in exponent
        // form.
        assertEquals("1×10^200", calc("sqrt(10^400)"));
        assertEquals("1×10^200", calc("(10^400)^0.5"));
    }

    @Test
    public void functionsAndConstants() throws Exception {
        assertEquals("0.5", calc("sin(30)"));
        assertEquals("0.5", calc("cos(60)"));
        assertEquals("1", calc("tan(45)"));
        assertEquals("0.5", calc("sin(390)"));
        assertEquals("-0.5", calc("sin(0-30)"));
        // In degrees, sin(200) is sin(180+20), which is the negative of sin(20), so angles past
        // 180 are reduced with the right sign.
        assertEquals("-0.3420201433256687", calc("sin(200)"));
        assertEquals("4", calc("sqrt(16)"));
        assertEquals("1.414213562373095", calc("sqrt(2)"));
        assertEquals("1", calc("log(E)"));
        assertEquals("3", calc("log10(1000)"));
        assertEquals("3.141592653589793", calc("P"));

        CalcInfo.trigonometricFunctionsUnit = "Radian";
        assertEquals("1", calc("sin(P/2)"));
        assertEquals("-1", calc("cos(P)"));
    }

    @Test
    public void memoryValuesAndAccuracy() throws Exception {
        // Memory values are looked up in CalcInfo.calcInfoMap by their "[n]" key. [3] has no
        // entry, so that formula yields null instead of throwing.
        CalcInfo.calcInfoMap.put("[2]", new CalcDecimal("5"));
        assertEquals("10", calc("[2]*2"));
        assertNull(calc("[3]+1"));

        // After raising accuracy to 30 and rebuilding Calculate, both results grow longer, and pi
        // is rounded up in its last shown digit.
        CalcInfo.accuracy = 30;
        new Calculate();
        assertEquals("0.3333333333333333333333333333333", calc("1/3"));
        assertEquals("3.14159265358979323846264338328", calc("P"));
    }

    @Test
    public void invalidFormulasGiveNoValue() throws Exception {
        // Division by zero, the log of zero, the root of a negative, an unknown function name, an
        // unclosed bracket and a trailing operator each return null rather than throw.
        assertNull(calc("1/0"));
        assertNull(calc("log(0)"));
        assertNull(calc("sqrt(0-1)"));
        assertNull(calc("foo(1)"));
        assertNull(calc("(1+2"));
        assertNull(calc("1+"));
    }

    @Test
    public void tooLargePowersThrow() throws Exception {
        // Each formula must throw LargeValueException. For 2^100000 the exponent times one base
        // digit is far beyond 10000, and for 10^-5001 the two digits of 10 give -10002. The log
        // cases throw even though the argument 10^300 alone stays within the limit.
        for (String formula : new String[]{"2^100000", "10^(0-5001)", "log(10^300)", "log(10^400)"}) {
            try {
                Calculate.startCalc(formula);
                fail(formula);
            } catch (LargeValueException expected) {
            }
        }
    }

    @Test
    public void significantDigitsAndTrailingZerosShapeTheDisplay() {
        // Null formats as an empty string. With trailing-zero stripping on, "1234.500" becomes
        // "1234.5" and 1E+20 switches to exponent form, while 0.00001234 stays plain.
        assertEquals("", Calculate.changeSignificantDigits(null, false));
        assertEquals("0", Calculate.changeSignificantDigits(BigDecimal.ZERO, false));
        assertEquals("1234.5", Calculate.changeSignificantDigits(new BigDecimal("1234.500"), false));
        assertEquals("1×10^20", Calculate.changeSignificantDigits(new BigDecimal("1E+20"), false));
        // Passing true gives the HTML form, with the exponent inside sup and small tags.
        assertEquals("1×10<sup><small>20</small></sup>", Calculate.changeSignificantDigits(new BigDecimal("1E+20"), true));
        assertEquals("0.00001234", Calculate.changeSignificantDigits(new BigDecimal("0.00001234"), false));

        // With stripping off and no digit limit, results are padded with zeros: zero gets 15
        // decimals and 1.2 grows to 16 digits.
        CalcInfo.stripTrailingZerosFlg = false;
        assertEquals("0.000000000000000", Calculate.changeSignificantDigits(BigDecimal.ZERO, false));
        assertEquals("1.200000000000000", Calculate.changeSignificantDigits(new BigDecimal("1.2"), false));

        // A significantDigits of 4 fixes the number of digits shown. With stripping off, 1.5 pads
        // to "1.500" and zero to "0.000". With stripping on, 123.456 rounds to 1.235×10^2 and
        // 0.001234 moves to exponent form.
        CalcInfo.significantDigits = 4;
        assertEquals("0.000", Calculate.changeSignificantDigits(BigDecimal.ZERO, false));
        assertEquals("1.500", Calculate.changeSignificantDigits(new BigDecimal("1.5"), false));
        CalcInfo.stripTrailingZerosFlg = true;
        assertEquals("1.5", Calculate.changeSignificantDigits(new BigDecimal("1.5"), false));
        assertEquals("1.235×10^2", Calculate.changeSignificantDigits(new BigDecimal("123.456"), false));
        assertEquals("1.234×10^-3", Calculate.changeSignificantDigits(new BigDecimal("0.001234"), false));

        // Under a German default locale the decimal separator stays a point, so the output does
        // not follow the locale. The finally block restores the locale for later tests.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            assertEquals("1.235×10^2", Calculate.changeSignificantDigits(new BigDecimal("123.456"), false));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
