package com.talvotra.imaginarycalculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app as a user does under Robolectric: the launcher intent starts MainActivity, keys,
 * menu items and dialog buttons are clicked, sub-screens are started from the intents the app sends
 * and their results handed back.
 */
final class AppDriver {
    final ActivityController<MainActivity> main;
    /** Runs the AsyncTask work of CancelableProcess when the test says so. */
    final PausedExecutorService background = new PausedExecutorService();
    private ShadowActivity.IntentForResult lastRequest;

    private AppDriver(ActivityController<MainActivity> main) {
        this.main = main;
    }

    /** Starts the launcher activity from the manifest and waits for the calculator screen. */
    static AppDriver launch() {
        AppDriver driver = start();
        idle(Duration.ofMillis(20));
        return driver;
    }

    /** Starts the launcher activity from the manifest; the splash is up, the screen not yet built. */
    @SuppressWarnings("unchecked")
    static AppDriver start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> controller;
        try {
            controller = Robolectric.buildActivity(
                    (Class<MainActivity>) Class.forName(launch.getComponent().getClassName()), launch);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        AppDriver driver = new AppDriver(controller.setup());
        ShadowPausedAsyncTask.overrideExecutor(driver.background);
        return driver;
    }

    MainActivity activity() {
        return main.get();
    }

    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Lets queued calculations run to their end, then delivers their results on the main thread. */
    void finishCalculations() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks each key of the calculator by its label. */
    void keys(String... labels) {
        for (String label : labels) {
            click(activity(), label);
        }
    }

    /** Types the keys, presses "=" and waits for the answer. */
    String calculate(String... labels) {
        keys(labels);
        keys("=");
        finishCalculations();
        return answer();
    }

    String formula() {
        return findTextViews(activity().getWindow().getDecorView(), "android.widget.EditText").get(0)
                .getText().toString();
    }

    String answer() {
        List<TextView> views = findTextViews(activity().getWindow().getDecorView(), "android.widget.TextView");
        for (TextView view : views) {
            if (view.getParent() instanceof android.widget.ScrollView) {
                return view.getText().toString();
            }
        }
        throw new AssertionError("no answer view");
    }

    boolean menu(int id) {
        return shadowOf(activity()).clickMenuItem(id);
    }

    /** Pauses the calculator and starts the screen it asked for, as the system would. */
    <T extends Activity> ActivityController<T> openSub(Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(activity()).getNextStartedActivityForResult();
        if (started == null || !started.intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("not started: " + type.getSimpleName());
        }
        main.pause();
        ActivityController<T> sub = Robolectric.buildActivity(type, started.intent).setup();
        main.stop();
        idle(Duration.ofMillis(20));
        lastRequest = started;
        return sub;
    }

    /** Hands the finished sub-screen's result back to the calculator and resumes it. */
    void closeSub(ActivityController<? extends Activity> sub) {
        Activity activity = sub.get();
        if (!activity.isFinishing()) {
            throw new AssertionError("sub-screen still open");
        }
        sub.pause();
        shadowOf(activity()).receiveResult(lastRequest.intent, shadowOf(activity).getResultCode(), null);
        main.resume();
        sub.stop().destroy();
        idle(Duration.ofMillis(20));
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a dialog button (AlertDialog.BUTTON_*) and lets the main looper run. */
    static void press(int whichButton) {
        dialog().getButton(whichButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the dialog list item with this text. */
    static void choose(String item) {
        AlertDialog dialog = dialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(item)) {
                shadowOf(dialog).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Clicks the first view showing this text within the activity. */
    static void click(Activity activity, String text) {
        for (TextView view : findTextViews(activity.getWindow().getDecorView(), null)) {
            if (view.getText().toString().equals(text)) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no view " + text);
    }

    /** Every TextView under root, in layout order; with a class name, only that exact class. */
    static List<TextView> findTextViews(View root, String className) {
        List<TextView> found = new ArrayList<>();
        collect(root, className, found);
        return found;
    }

    private static void collect(View view, String className, List<TextView> found) {
        if (view instanceof TextView && (className == null || view.getClass().getName().equals(className))) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), className, found);
            }
        }
    }

    /** Row n (from 1) of the memory list: 0 the "[n]" label, 2 the title/formula/result column, 4 the buttons. */
    static ViewGroup row(Activity list, int n) {
        ViewGroup root = list.findViewById(R.id.memoryListLinearLayout);
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(3)).getChildAt(0);
        return (ViewGroup) ((ViewGroup) rows.getChildAt(n - 1)).getChildAt(0);
    }

    static int rowCount(Activity list) {
        return ((ViewGroup) row(list, 1).getParent().getParent()).getChildCount();
    }

    /** Title (0), formula (2) or result (4) of row n. */
    static TextView cell(Activity list, int n, int which) {
        return (TextView) ((ViewGroup) row(list, n).getChildAt(2)).getChildAt(which);
    }

    /** Register/use (0) or menu (1) button of row n. */
    static CustomButton rowButton(Activity list, int n, int which) {
        return (CustomButton) ((ViewGroup) row(list, n).getChildAt(4)).getChildAt(which);
    }
}
