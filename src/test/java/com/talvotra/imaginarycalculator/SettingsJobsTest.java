/*
 * Checks the settings screen through its visible rows: each setting is found by its title text and
 * changed through the dialog that clicking its row opens. Changed settings reach CalcInfo at once,
 * and the main screen recalculates when the screen is left. The last test follows the link rows to
 * the intents they start.
 */
package com.talvotra.imaginarycalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 12 and 13: the settings screen and its links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The assertion fails the test if the main menu does not handle the item.
     */
    private static ActivityController<ConfigInfoActivity> openSettings(AppDriver app) {
        assertTrue(app.menu(R.id.action_config_info));
        return app.openSub(ConfigInfoActivity.class);
    }

    /** The row whose title shows this text. */
    private static View row(Activity activity, String title) {
        // The title is a child of the clickable row, so its parent is returned; the first view
        // with exactly that text is used.
        for (TextView view : AppDriver.findTextViews(activity.getWindow().getDecorView(), null)) {
            if (view.getText().toString().equals(title)) {
                return (View) view.getParent();
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The value line under a title. */
    private static String value(Activity activity, String title) {
        java.util.List<TextView> views = AppDriver.findTextViews(activity.getWindow().getDecorView(), null);
        // Relies on each value view coming right after its title in the order findTextViews
        // returns.
        for (int i = 0; i < views.size() - 1; i++) {
            if (views.get(i).getText().toString().equals(title)) {
                return views.get(i + 1).getText().toString();
            }
        }
        throw new AssertionError("no title " + title);
    }

    private static String enter(Activity activity, String title, String text) {
        row(activity, title).performClick();
        ((EditText) shadowOf(AppDriver.dialog()).getView()).setText(text);
        AppDriver.press(AlertDialog.BUTTON_POSITIVE);
        // Returns the message of the latest dialog, which a rejected value shows, or "" when that
        // dialog has no message.
        return shadowOf(AppDriver.dialog()).getMessage() == null ? "" : shadowOf(AppDriver.dialog()).getMessage().toString();
    }

    private static void select(Activity activity, String title, int item) {
        row(activity, title).performClick();
        shadowOf(AppDriver.dialog()).clickOnItem(item);
        AppDriver.press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void settingsAreCheckedAppliedAndRecalculatedOnReturn() {
        AppDriver app = AppDriver.launch();
        app.calculate("1", "÷", "3");
        CalcInfo.memoryListDataMap.put("calc[1]", "sin(30)");
        CalcInfo.calcInfoMap.put("[1]", new CalcDecimal("0.5"));
        ActivityController<ConfigInfoActivity> sub = openSettings(app);
        ConfigInfoActivity settings = sub.get();
        // No file has been opened in this run.
        assertEquals("None", value(settings, "Open file"));
        assertEquals("Changed", value(settings, "Changes"));

        // Significant digits above the accuracy, 15 by default, are rejected. The same message is
        // given for a number beyond the int range.
        assertEquals("The significant digits can be 15 (the accuracy) at most.", enter(settings, "Significant digits", "20"));
        assertEquals("The significant digits can be 15 (the accuracy) at most.", enter(settings, "Significant digits", "99999999999"));
        enter(settings, "Significant digits", "5");
        assertEquals("5", value(settings, "Significant digits"));
        // The accuracy must be given, be at most 100 and be no less than the significant digits,
        // here 5.
        assertEquals("Enter the accuracy.", enter(settings, "Accuracy", ""));
        assertEquals("The accuracy can be 100 at most.", enter(settings, "Accuracy", "101"));
        assertEquals("The accuracy cannot be less than the significant digits (5).", enter(settings, "Accuracy", "3"));
        row(settings, "Significant digits").performClick();
        // The neutral button removes the setting, which is stored as -1 and shown as No setting.
        AppDriver.press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("No setting", value(settings, "Significant digits"));
        assertEquals(-1, CalcInfo.significantDigits);

        // Raising the accuracy to 30 starts recalculations, which are awaited before checking.
        enter(settings, "Accuracy", "30");
        app.finishCalculations();
        assertEquals("30", value(settings, "Accuracy"));
        assertEquals(30, CalcInfo.accuracy);

        // Item 1 keeps trailing zeros, and item 1 of the flick setting turns the gesture on.
        select(settings, "Trailing zeros of results", 1);
        assertFalse(CalcInfo.stripTrailingZerosFlg);
        select(settings, "Flick left or right on = to open the memory list", 1);
        assertEquals("Use", CalcInfo.leftAndRightFlick);

        // Back leaves the settings, and the main screen recalculates 1÷3 with the new accuracy and
        // no significant-digit limit.
        settings.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        app.closeSub(sub);
        app.finishCalculations();
        assertEquals("0.3333333333333333333333333333333", app.answer());

        sub = openSettings(app);
        // Switching the unit to Radian and closing recalculates row [1]: sin(30) in radians starts
        // -0.98803, not the 0.5 it gives in degrees.
        select(sub.get(), "Trigonometric function unit", 1);
        assertEquals("Radian", CalcInfo.trigonometricFunctionsUnit);
        AppDriver.click(sub.get(), "Close");
        app.closeSub(sub);
        app.finishCalculations();
        assertTrue(Calculate.changeSignificantDigits(CalcInfo.calcInfoMap.get("[1]"), false).startsWith("-0.98803162409286178998774"));
    }

    @Test
    public void linksOpenStorePrivacyOtherAppAndRecommend() {
        AppDriver app = AppDriver.launch();
        ConfigInfoActivity settings = openSettings(app).get();
        // Each of these three rows asks for confirmation and then opens its address with
        // ACTION_VIEW.
        assertEquals("1.0", value(settings, "Version"));
        String[][] links = {{"Version", "https://play.google.com/store/apps/details?id=com.talvotra.imaginarycalculator"},
                {"Privacy policy", "https://example.com/imaginarycalculator/privacy-policy"},
                {"Perfect pitch training", "https://example.com/other-app"}};
        for (String[] link : links) {
            View row = row(settings, link[0]);
            // Climbs from the title to the nearest ancestor with a click listener, since a row's
            // listener may sit more than one level up.
            while (!row.hasOnClickListeners()) {
                row = (View) row.getParent();
            }
            row.performClick();
            AppDriver.press(AlertDialog.BUTTON_POSITIVE);
            Intent view = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link[1], view.getDataString());
        }

        // Recommend this app sends the app name, a short description and its store page as text
        // with ACTION_SEND, with no confirmation first.
        row(settings, "Recommend this app").performClick();
        Intent send = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Imaginary Calculator\nAn arbitrary-precision scientific calculator.\n"
                + "https://play.google.com/store/apps/details?id=com.talvotra.imaginarycalculator", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
