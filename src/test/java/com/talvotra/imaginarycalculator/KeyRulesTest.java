/*
 * Tests the input rules that keep the expression well formed as keys are pressed, the static
 * helpers that tidy and group an expression, and the text filter on the EditText. The key tests
 * read CalcInfo.calculateValue, the stored expression without grouping commas, instead of the
 * displayed text.
 */
package com.talvotra.imaginarycalculator;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The key rules of CalculateView.pushButton, adjustCalculateValue, addCommaAll and WrapTextViewFilter. */
@RunWith(RobolectricTestRunner.class)
public class KeyRulesTest {

    /** Clears, types the keys and returns the expression. */
    private static String typed(AppDriver app, String... keys) {
        // Pressing C first means each case starts from an empty expression.
        app.keys("C");
        app.keys(keys);
        return CalcInfo.calculateValue;
    }

    @Test
    public void keysKeepTheExpressionWellFormed() {
        AppDriver app = AppDriver.launch();
        // A second "." in one number is ignored, and so are an operator or a function typed right
        // after "1.".
        assertEquals("1.2", typed(app, "1", ".", "2", "."));
        assertEquals("1.", typed(app, "1", ".", "+", "sin"));
        // A second operator replaces the first, but "-" after "×" opens "(-" for a negative
        // factor. At the start of the expression, "×" and a second "-" are dropped, "+" after a
        // lone "-" clears it, and "÷" after "(" is ignored.
        assertEquals("2×", typed(app, "2", "+", "×"));
        assertEquals("2×(-", typed(app, "2", "×", "-"));
        assertEquals("-", typed(app, "×", "-", "-"));
        assertEquals("", typed(app, "-", "+"));
        assertEquals("(", typed(app, "(", "÷"));
        // A digit after a leading zero is ignored unless a decimal point follows the zero. A
        // constant followed by a digit gets an explicit "×" between them.
        assertEquals("0", typed(app, "0", "5"));
        assertEquals("0.05", typed(app, "0", ".", "0", "5"));
        assertEquals("π×2", typed(app, "π", "2"));
        assertEquals("log(", typed(app, "log"));
        // With the cursor before "2", typing "e" inserts "e×" and leaves the cursor at 1. In
        // "2+3", with the cursor between "2" and "+", the "×" key replaces the "+" and the cursor
        // ends after it at 2.
        assertEquals("e×2", typed(app, "2", "←", "e"));
        assertEquals(1, CalcInfo.cursorPosition);
        assertEquals("2×3", typed(app, "2", "+", "3", "←", "←", "×"));
        assertEquals(2, CalcInfo.cursorPosition);

        // "[1]" is treated as one token: a digit typed before it gets a "×", two right moves cross
        // "×" and then "[1]", and CE removes "[1]" as a whole.
        CalcInfo.calculateValue = "[1]";
        CalcInfo.cursorPosition = 0;
        app.keys("5");
        assertEquals("5×[1]", CalcInfo.calculateValue);
        app.keys("→", "→", "CE");
        assertEquals("5×", CalcInfo.calculateValue);
    }

    @Test
    public void adjustCalculateValueMakesProductsExplicitAndClosesGroups() {
        // adjustCalculateValue inserts "×" where a constant or closing bracket meets a number, and
        // closes any open brackets. It also drops trailing empty brackets and functions with no
        // argument, back to the last operand.
        assertEquals("π×2", CalculateView.adjustCalculateValue("π2"));
        assertEquals("(1+2)×3", CalculateView.adjustCalculateValue("(1+2)3"));
        assertEquals("(1+(2))", CalculateView.adjustCalculateValue("(1+(2"));
        assertEquals("2", CalculateView.adjustCalculateValue("2("));
        assertEquals("", CalculateView.adjustCalculateValue("((sin()))"));
        assertEquals("1+", CalculateView.adjustCalculateValue("1+√(ln("));
    }

    @Test
    public void addCommaAllGroupsIntegerDigitsOnly() {
        // Only integer digits are grouped. The fraction, a number with a leading zero and the
        // exponent inside sup tags are left as they are, and null gives an empty string.
        assertEquals("1,234.5678+0123", CalculateView.addCommaAll("1234.5678+0123"));
        assertEquals("12,345", CalculateView.addCommaAll("12345"));
        assertEquals("-1,000×10<sup>1234</sup>", CalculateView.addCommaAll("-1000×10<sup>1234</sup>"));
        assertEquals("", CalculateView.addCommaAll(null));

        Locale locale = Locale.getDefault();
        try {
            // The grouping comma and decimal point stay the same under a German default locale.
            Locale.setDefault(Locale.GERMANY);
            assertEquals("12,345.5", CalculateView.addCommaAll("12345.5"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void wrapFilterKeepsTextSetBeforeLayout() {
        // Text set before the view has been laid out must pass through the filter unchanged.
        EditText view = new EditText(RuntimeEnvironment.getApplication());
        view.setFilters(new InputFilter[]{new WrapTextViewFilter(view)});
        view.setText("12+3");
        assertEquals("12+3", view.getText().toString());
    }
}
