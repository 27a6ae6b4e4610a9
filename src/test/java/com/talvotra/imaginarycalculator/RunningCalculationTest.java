/*
 * Runs a calculation that cannot end by itself and checks how the main screen behaves while it
 * runs and once it is stopped. The AsyncTask executor is replaced by a real single thread.
 * calcInfoMap is replaced by a map that blocks when the calculation looks up 30, so the test
 * decides when the background work can end. AppDriver.idle advances main-looper time past the
 * point at which the progress dialog appears.
 */
package com.talvotra.imaginarycalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** CancelableProcess: progress dialog, Stop, and input ignored while a calculation runs. */
@RunWith(RobolectricTestRunner.class)
public class RunningCalculationTest {

    @Test
    public void longCalculationShowsProgressAndStopCancelsIt() throws Exception {
        AppDriver app = AppDriver.launch();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        CountDownLatch entered = new CountDownLatch(1);
        // Never counted down, so only an interrupt lets the blocked lookup return.
        CountDownLatch never = new CountDownLatch(1);
        // Holds the calculation inside sin(30 until the task is interrupted by Stop.
        CalcInfo.calcInfoMap = new HashMap<String, CalcDecimal>() {
            @Override
            public CalcDecimal get(Object key) {
                if ("30".equals(key)) {
                    entered.countDown();
                    try {
                        never.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the calculation can still see that it was
                        // stopped.
                        Thread.currentThread().interrupt();
                    }
                }
                return super.get(key);
            }
        };
        app.keys("sin", "3", "0", "=");
        // Waits until the background thread is inside the blocked lookup.
        assertTrue(entered.await(10, TimeUnit.SECONDS));

        AlertDialog welcome = AppDriver.dialog();
        // After 500 ms the same dialog is still showing, so no progress dialog has appeared yet.
        // Meanwhile a digit key is ignored, leaving sin(30), and Back is consumed.
        AppDriver.idle(Duration.ofMillis(500));
        assertSame(welcome, AppDriver.dialog());
        app.keys("1");
        assertEquals("sin(30)", app.formula());
        assertTrue(app.activity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertSame(welcome, AppDriver.dialog());

        // By 1100 ms in total a progress dialog titled Calculating is showing, and its negative
        // button stops the task.
        AppDriver.idle(Duration.ofMillis(600));
        assertTrue(AppDriver.dialog() instanceof ProgressDialog);
        assertTrue(AppDriver.dialog().isShowing());
        assertEquals("Calculating", shadowOf(AppDriver.dialog()).getTitle().toString());
        AppDriver.press(AlertDialog.BUTTON_NEGATIVE);
        // The executor ends only after the stopped task leaves the blocked lookup. Idling the main
        // looper then runs the task's completion on the main thread.
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        // A Stopped dialog follows, no answer is shown, and input works again: C clears the
        // formula.
        assertEquals("Stopped", shadowOf(AppDriver.dialog()).getTitle().toString());
        assertEquals("", app.answer());
        app.keys("C");
        assertEquals("", app.formula());
    }
}
