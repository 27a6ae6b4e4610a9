/*
 * Drives the app through AppDriver under Robolectric: the launch with its splash and welcome
 * dialog, calculating from keys, editing with cursor keys and undo, restoring state on the next
 * start, and confirming before closing. Each test starts a fresh activity, while the CalcInfo
 * statics stay alive between starts. stateComesBackOnTheNextStart therefore clears them after
 * destroy, so that the restored values can only come from what was saved.
 */
package com.talvotra.imaginarycalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 2, 3, 14 and 15: start, calculate, edit, keep state and close. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorJobsTest {

    @Test
    public void startShowsSplashThenCalculatorAndFirstRunDialog() {
        // start() returns before the main screen is built, so the first text view is the splash
        // title and no action bar has been set.
        AppDriver app = AppDriver.start();
        MainActivity activity = app.activity();
        assertEquals("Imaginary Calculator",
                AppDriver.findTextViews(activity.getWindow().getDecorView(), null).get(0).getText().toString());
        assertEquals(null, activity.getSupportActionBar());

        // Running the main looper for 20 ms lets the splash give way to the main screen, whose
        // toolbar is the first child of the main layout.
        AppDriver.idle(java.time.Duration.ofMillis(20));
        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        assertEquals("Imaginary Calculator", toolbar.getTitle().toString());
        assertSame(toolbar, ((LinearLayout) activity.findViewById(R.id.mainLinearLayout)).getChildAt(0));
        // The count of 32 covers only CustomButton views, so adding or removing a calculator key
        // changes it.
        int keys = 0;
        for (TextView view : AppDriver.findTextViews(activity.getWindow().getDecorView(), null)) {
            if (view instanceof CustomButton) {
                keys++;
            }
        }
        assertEquals(32, keys);
        LinearLayout main = activity.findViewById(R.id.mainLinearLayout);
        // The ad banner is the last child of the main layout, and its height is 50 dp converted to
        // pixels by the display density.
        View banner = main.getChildAt(main.getChildCount() - 1);
        assertTrue(banner instanceof AdView);
        assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), banner.getLayoutParams().height);

        // The welcome dialog shows on the first run. After the second launch the latest dialog is
        // still that same instance, so no new welcome was shown.
        AlertDialog welcome = AppDriver.dialog();
        assertTrue(welcome.isShowing());
        assertEquals("Welcome", shadowOf(welcome).getTitle().toString());
        AppDriver.press(AlertDialog.BUTTON_NEGATIVE);
        app.main.pause().stop().destroy();

        AppDriver.launch();
        assertSame(welcome, AppDriver.dialog());
    }

    @Test
    public void keysAndEqualsCalculate() {
        AppDriver app = AppDriver.launch();
        // The "×" key appears as "×" in the formula, and the answer is read only after
        // finishCalculations has run the background task.
        assertEquals("7", app.calculate("1", "+", "2", "×", "3"));
        assertEquals("1+2×3", app.formula());

        app.keys("C");
        // 2^100000 is too large to calculate, so the answer stays empty and an error dialog gives
        // the reason.
        assertEquals("", app.calculate("2", "^", "1", "0", "0", "0", "0", "0"));
        assertEquals("Calculation error", shadowOf(AppDriver.dialog()).getTitle().toString());
        assertEquals("The value is too large to calculate.", shadowOf(AppDriver.dialog()).getMessage().toString());
    }

    @Test
    public void editingKeysClearDeleteUndoAndMoveOverTokens() {
        AppDriver app = AppDriver.launch();
        app.keys("1", "2", "sin", "3");
        assertEquals("12sin(3", app.formula());
        // Two left moves from the end of "12sin(3" land at 2, so "sin(" is passed over as a single
        // token; one right move then jumps over it to 6.
        app.keys("←", "←");
        assertEquals(2, CalcInfo.cursorPosition);
        app.keys("→");
        assertEquals(6, CalcInfo.cursorPosition);
        // With the cursor after "sin(", CE removes that whole token and leaves "123"; undo then
        // brings back the text as it was before.
        app.keys("CE");
        assertEquals("123", app.formula());
        app.keys("↶");
        assertEquals("12sin(3", app.formula());

        // A touch at the end of "1,234" puts the cursor after the 4th character, commas aside.
        app.keys("C", "1", "2", "3", "4", "←", "←");
        assertEquals("1,234", app.formula());
        // A touch at the right edge must put the cursor at 4, a position counted in the stored
        // formula without commas rather than in the displayed "1,234". The next digit then lands
        // at the end, and the grouping is redone as "12,345".
        EditText expression = (EditText) AppDriver.findTextViews(app.activity().getWindow().getDecorView(),
                "android.widget.EditText").get(0);
        expression.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, expression.getWidth(), 5, 0));
        assertEquals(4, CalcInfo.cursorPosition);
        app.keys("5");
        assertEquals("12,345", app.formula());

        app.keys("C");
        assertEquals("", app.formula());
    }

    @Test
    public void stateComesBackOnTheNextStart() {
        AppDriver app = AppDriver.launch();
        assertEquals("15", app.calculate("1", "2", "+", "3"));
        CalcInfo.memoryListDataMap.put("calc[1]", "2×4");
        CalcInfo.calcInfoMap.put("[1]", new CalcDecimal("8"));
        CalcInfo.trigonometricFunctionsUnit = "Radian";
        app.main.pause().stop().destroy();
        CalcInfo.calculateValue = "";
        CalcInfo.memoryListDataMap.clear();

        // The second launch must bring back the saved formula and answer, the memory list, the
        // memory values and the angle unit.
        AppDriver again = AppDriver.launch();
        assertEquals("12+3", again.formula());
        assertEquals("15", again.answer());
        assertEquals("2×4", CalcInfo.memoryListDataMap.get("calc[1]"));
        assertEquals("8", CalcInfo.calcInfoMap.get("[1]").toPlainString());
        assertEquals("Radian", CalcInfo.trigonometricFunctionsUnit);
    }

    @Test
    public void backKeyAsksBeforeClosing() {
        AppDriver app = AppDriver.launch();
        MainActivity activity = app.activity();
        // The back key is consumed and opens a Close dialog. The negative button keeps the
        // activity open, and the positive one finishes it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("Close", shadowOf(AppDriver.dialog()).getTitle().toString());
        AppDriver.press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
