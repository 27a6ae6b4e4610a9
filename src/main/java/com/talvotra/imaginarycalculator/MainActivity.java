/*
 * Drives the main calculator screen: a black title splash is shown until the first layout pass,
 * and then the calculator view, toolbar, touch-blocking overlay and banner are built once. Menu
 * commands share, open, save, overwrite and delete plain-text documents of numbered formulas in
 * the app's private files directory, and open the memory list, data and settings screens for a
 * result. Formula state lives in static fields of CalcInfo that those screens also read.
 * getMemoryValue turns the slots into text, checkData validates text, and setMemoryValue parses it
 * back into the slots. Unsaved changes are found by comparing the current text with
 * CalcInfo.openFileData, which opening, saving and clearing keep in step.
 */
package com.talvotra.imaginarycalculator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Lifecycle order matters: onCreate only builds the splash. The fields toolbar, calculateView,
 * filterView and saveDir stay null until createScreen runs after the first layout, so the menu and
 * result handlers rely on createScreen having run.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them to tell
     * which child screen returned.
     */
    private final static int REQUEST_CODE_MEMORY_LIST = 1;
    private final static int REQUEST_CODE_MEMORY_DATA = 2;
    private final static int REQUEST_CODE_CONFIG_INFO = 3;
    private AdView adView;
    private CalculateView calculateView;
    private Toolbar toolbar = null;
    private View filterView;
    private CancelableProcess cancelableProcess;
    private File saveDir;
    private LinearLayout titleView;

    /**
     * Static, so every instance of this activity shares it: true means the memory list may be
     * opened. moveMemoryList clears it. It is set again by the memory-list result, by a 3000 ms
     * timer, by initData, on exit and in onCreate.
     */
    private static boolean openMemoryListFlg = true;

    /**
     * When true, createScreen adds a banner below the calculator view and requests an ad for it.
     */
    private boolean adFlg = true;//TODO リリース用

    /**
     * Flick limits are in pixels; the velocity limit is in pixels per second, as
     * GestureDetector.onFling reports it.
     */
    private final static int SWIPE_MIN_DISTANCE = 100;//フリックを有効とする最小距離
    private final static int SWIPE_MAX_OFF_PATH = 250;//フリックを有効とする軌跡のY座標の許容範囲
    private final static int SWIPE_THRESHOLD_VELOCITY = 200;//フリックを有効とする最低速度
    private GestureDetector gestureDetector;

    /**
     * Guards createScreen so the screen is built only once, even if the delayed call runs again.
     */
    private boolean createScreenFlg = false;
    /**
     * Milliseconds that onActivityResult sleeps before hiding the overlay.
     */
    private int filterTime = 250;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Loads persisted settings and data into CalcInfo first, because the rest of the setup and
        // the later screens read those fields.
        CalcInfo.loadAllData(this);
        // Reopens the memory-list lock, which is static and may still be held by an earlier
        // instance.
        MainActivity.initOpenMemoryListFlg();
        createScreenFlg = false;

        //フリック検出
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The setting value "Disuse" turns flick navigation off, so no fling opens the
                // list.
                if(CalcInfo.leftAndRightFlick.equals("Disuse")){
                    return false;
                }
                // A vertical drift above 250 px, e.g. 300 px, rejects the gesture as diagonal. Any
                // exception, such as a missing start event, is swallowed and the fling is ignored.
                try {
                    // Y座標の移動距離が大きすぎたらフリックとしての判定をしない
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                        return false;
                    }
                    // 左方向フリック
                    if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        // Example: a drag from x 500 to x 350 covers 150 px (over 100) and, at 800
                        // px/s (over 200), opens the list in mode 1. Speed is compared by absolute
                        // value, so the sign of velocityX does not matter.
                        moveMemoryList(1);
                        // 左フリック
                    } else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        // The mirror case, a drag toward larger x with the same distance and speed
                        // limits, opens mode 2.
                        moveMemoryList(2);
                        // 右フリック
                    }
                } catch (Exception e) {
                    //エラー発生時は処理を行わない
                }
                // Returns false whether or not a flick was recognised, so the fling is not
                // reported as consumed.
                return false;
            }
        });

        //画面密度を取得
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The density is replaced by 2.222222 only when the reported value equals this float
        // exactly; any other device keeps its own density, which later scales text sizes.
        if (metrics.density == 1.3312501f) {
            CalcInfo.density = 2.222222f;
        } else {
            CalcInfo.density = metrics.density;
        }
        RelativeLayout mainRelativeLayout = findViewById(R.id.mainRelativeLayout);

        // The calculator view receives this object, and the menu and back-key handlers check it to
        // refuse input while a calculation runs.
        cancelableProcess = new CancelableProcess(this);

        titleView = new LinearLayout(this);
        // A one-element array lets the anonymous listener flip the flag, so only the first global
        // layout schedules createScreen.
        boolean[] firstFlg = {true};
        titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (firstFlg[0]) {
                    firstFlg[0] = false;
                    // The Handler is created on the main thread, so createScreen runs there 10 ms
                    // after the first global layout. Later layouts do nothing because the flag is
                    // already cleared.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            createScreen();
                        }
                    }, 10);
                }
            }
        });
        titleView.setOrientation(LinearLayout.VERTICAL);
        titleView.setBackgroundColor(Color.BLACK);
        mainRelativeLayout.addView(titleView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Vertical weights 2, 1 and 3 split the height, so the app name fills one sixth of the
        // screen starting a third of the way down. The 1 px base height is negligible next to the
        // weighted share.
        View preSpaceView = new View(this);
        LinearLayout.LayoutParams preSpaceLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1,
                2.0f);
        titleView.addView(preSpaceView, preSpaceLP);

        TextView appTextView = new TextView(this);
        appTextView.setText(R.string.app_name);
        // Size is set in raw pixels scaled by density, so at density 2.0 the name is 60 px.
        appTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30.0f * CalcInfo.density);
        appTextView.setTypeface(Typeface.SERIF, Typeface.ITALIC);
        appTextView.setTextColor(Color.WHITE);
        appTextView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams texLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1,
                1.0f);
        titleView.addView(appTextView, texLP);

        View postSpaceView = new View(this);
        LinearLayout.LayoutParams postSpaceLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1,
                3.0f);
        titleView.addView(postSpaceView, postSpaceLP);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Items are only enabled or disabled, never hidden. Overwrite and delete need an open file
        // name, and an empty dataFileName means the document was never opened or saved.
        MenuItem action_open_file = menu.findItem(R.id.action_open_file);
        MenuItem action_overwrite_save = menu.findItem(R.id.action_overwrite_save);
        MenuItem action_save_new_file = menu.findItem(R.id.action_save_new_file);
        MenuItem action_delete_file = menu.findItem(R.id.action_delete_file);
        MenuItem action_share = menu.findItem(R.id.action_share_application);
        //いずれの場合も表示状態とする
        if (CalcInfo.dataFileName.equals("")) {
            //開いているファイル名が無い場合
            action_overwrite_save.setEnabled(false);
            action_delete_file.setEnabled(false);
        } else {
            action_overwrite_save.setEnabled(true);
            action_delete_file.setEnabled(true);
        }
        // The subtitle shows the open file name, prefixed with an asterisk when the current text
        // differs from what was last opened or saved.
        if (isChangeData()) {
            //ファイルが変更されている場合
            toolbar.setSubtitle("*" + CalcInfo.dataFileName);
        } else {
            toolbar.setSubtitle(CalcInfo.dataFileName);
        }
        // Save-as and share need at least one non-blank slot. getMemoryValue(false) returns an
        // empty string when every slot is empty.
        if (getMemoryValue(false).trim().length() > 0) {
            //スクリーンの内容がある場合
            action_save_new_file.setEnabled(true);
            action_share.setEnabled(true);
        } else {
            action_save_new_file.setEnabled(false);
            action_share.setEnabled(false);
        }
        // Without a files directory, every file command is disabled, which overrides the enables
        // set above; share keeps its state.
        if (saveDir != null && saveDir.exists()) {
            //ファイルディレクトリが読み取れる場合
            String[] saveDataArraySorted = saveDir.list();
            // list() returns null when the directory cannot be read, and that case is treated like
            // an empty directory.
            if (saveDataArraySorted != null && saveDataArraySorted.length > 0) {
                //ファイルが存在している場合
                action_open_file.setEnabled(true);
            } else {
                //ファイルが存在していない場合
                action_open_file.setEnabled(false);
            }
        } else {
            action_open_file.setEnabled(false);
            action_save_new_file.setEnabled(false);
            action_overwrite_save.setEnabled(false);
            action_delete_file.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a cancellable calculation runs, every menu selection is swallowed and reported as
        // handled.
        if (cancelableProcess.isRunning()) {
            return true;
        }

        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_share_application) {
            // Shared text includes the "= result" lines, unlike the text used for saving and
            // change detection.
            String shareText = getMemoryValue(true);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                showDialogMessage(R.string.share_application_failed_title, R.string.share_application_failed_message);
            }
            return true;
        } else if (id == R.id.action_show_data) {
            // Shows the dimming overlay, which blocks touches until onActivityResult hides it.
            filterView.setVisibility(View.VISIBLE);

            // The data screen works on the full text with results through CalcInfo.memoryData.
            CalcInfo.memoryData = getMemoryValue(true);
            // Starts false here and is passed to setMemoryValue on return, where it decides
            // whether a trigonometric unit line in the text is applied.
            CalcInfo.trigonometricFunctionsUnitChangeFlg = false;
            Intent memoryDataIntent = new Intent(this, MemoryDataActivity.class);
            MainActivity.this.startActivityForResult(memoryDataIntent, REQUEST_CODE_MEMORY_DATA);
            overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
            return true;
        } else if (id == R.id.action_open_memory) {
            //メモリー入出力画面へ遷移する
            if (!openMemoryListFlg) {
                // Reports the item as handled without opening anything while another memory-list
                // request is pending.
                return true;
            }
            moveMemoryList(0);
            return true;
        } else if (id == R.id.action_init) {
            // Warns before discarding unsaved changes; when there are none, the document is
            // cleared at once.
            if (isChangeData()) {
                //データの変更がある場合は、注意を促す
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(this, R.style.DialogTheme));
                builder.setTitle(R.string.data_dispose_title);
                builder.setMessage(R.string.data_dispose_init_message);
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        initData();
                    }
                });
                builder.setNegativeButton(R.string.button_cancel, null);
                builder.create().show();
            } else {
                initData();
            }
            return true;
        } else if (id == R.id.action_open_file) {
            //ファイルを開く
            if (saveDir != null && saveDir.exists()) {
                //ファイルディレクトリが読み取れる場合
                if (isChangeData()) {
                    //データの変更がある場合は、注意を促す
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            new ContextThemeWrapper(this, R.style.DialogTheme));
                    builder.setTitle(R.string.data_dispose_title);
                    builder.setMessage(R.string.data_dispose_open_message);
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openFile(saveDir);
                        }
                    });
                    builder.setNegativeButton(R.string.button_cancel, null);
                    builder.create().show();
                } else {
                    openFile(saveDir);
                }
                return true;
            } else {
                showDialogMessage(R.string.open_failed_title, R.string.open_failed_message);
                return true;
            }
        } else if (id == R.id.action_save_new_file) {
            //別名で保存する
            if (saveDir != null && saveDir.exists()) {
                //ファイルディレクトリが読み取れる場合
                final EditText editView = new EditText(this);
                // A single-line text field inside the dialog collects the new file name.
                editView.setBackgroundColor(Color.WHITE);
                editView.setTextColor(Color.BLACK);
                editView.setInputType(InputType.TYPE_CLASS_TEXT);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(this, R.style.DialogTheme));
                builder.setTitle(R.string.input_file_name_message);
                builder.setView(editView);
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes every line break, handling CRLF before lone CR or LF, so the
                        // name stays on one line.
                        String inputText = editView.getText().toString();
                        inputText = inputText.replaceAll("\r\n", "");
                        inputText = inputText.replaceAll("\r", "");
                        inputText = inputText.replaceAll("\n", "");
                        // An empty name closes the dialog with no save and no message. The text is
                        // not trimmed, so a name of only spaces is kept.
                        if (inputText.equals("")) {
                            //入力が無い場合は、何もしない
                            return;
                        }
                        // The duplicate check is an exact, case-sensitive comparison with the
                        // directory entries; a match refuses the save instead of overwriting.
                        boolean sameFlg = false;
                        String[] saveDataArraySorted = saveDir.list();
                        if (saveDataArraySorted != null) {
                            for (String string : saveDataArraySorted) {
                                if (string.equals(inputText)) {
                                    sameFlg = true;
                                }
                            }
                        }
                        if (sameFlg) {
                            //同じファイル名の場合は保存しない
                            showDialogMessage(R.string.save_failed_title, R.string.save_failed_same_message);
                            return;
                        }
                        // saveData writes the current text without results and records it as the
                        // last saved text.
                        if (saveData(saveDir, inputText)) {
                            //保存に成功した場合
                            CalcInfo.dataFileName = inputText;
                            // The new name is now the open document, so the rebuilt menu enables
                            // overwrite and delete for it and the subtitle shows it.
                            invalidateOptionsMenu();
                            Toast.makeText(getBaseContext(), R.string.save_success, Toast.LENGTH_LONG).show();
                        } else {
                            //保存に失敗した場合
                            showDialogMessage(R.string.save_failed_title, R.string.save_failed_message);
                        }
                    }
                });
                builder.setNegativeButton(R.string.button_cancel, null);
                builder.show();
                return true;
            } else {
                showDialogMessage(R.string.save_failed_title, R.string.save_failed_message);
                return true;
            }
        } else if (id == R.id.action_overwrite_save) {
            //上書き保存する
            if (saveDir != null && saveDir.exists()) {
                //ファイルディレクトリが読み取れる場合
                String message = getString(R.string.confirm_overwrite_save_message, CalcInfo.dataFileName);
                // The confirmation message template receives the open file name as its argument.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(this, R.style.DialogTheme));
                builder.setTitle(R.string.confirm_overwrite_save_title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Replaces the whole file content with the current text; nothing from the
                        // old file is merged.
                        if (saveData(saveDir, CalcInfo.dataFileName)) {
                            //保存に成功した場合
                            invalidateOptionsMenu();
                            Toast.makeText(getBaseContext(), R.string.save_success, Toast.LENGTH_LONG).show();
                        } else {
                            //保存に失敗した場合
                            showDialogMessage(R.string.save_failed_title, R.string.save_failed_message);
                        }
                    }
                });
                builder.setNegativeButton(R.string.button_cancel, null);
                builder.show();
                return true;
            } else {
                showDialogMessage(R.string.save_failed_title, R.string.save_failed_message);
                return true;
            }
        } else if (id == R.id.action_delete_file) {
            //ファイルを削除する
            if (saveDir != null && saveDir.exists()) {
                //ファイルディレクトリが読み取れる場合
                String message = getString(R.string.confirm_delete_message, CalcInfo.dataFileName);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(this, R.style.DialogTheme));
                builder.setTitle(R.string.confirm_delete_title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // On success, initData turns the screen into a new unnamed document, which
                        // also clears the on-screen formulas.
                        File file = new File(saveDir, CalcInfo.dataFileName);
                        if (file.delete()) {
                            //成功した場合
                            initData();
                            Toast.makeText(getBaseContext(), R.string.delete_success, Toast.LENGTH_LONG).show();
                        } else {
                            //失敗した場合
                            showDialogMessage(R.string.delete_failed_title, R.string.delete_failed_message);
                        }
                    }
                });
                builder.setNegativeButton(R.string.button_cancel, null);
                builder.show();
                return true;
            } else {
                showDialogMessage(R.string.delete_failed_title, R.string.delete_failed_message);
                return true;
            }
        } else if (id == R.id.action_how_to_use) {
            //使い方画面へ遷移する
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.DialogTheme));
            builder.setTitle(R.string.how_to_use_title);
            builder.setMessage(R.string.how_to_use_message);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The current time in milliseconds is appended as a "time" query parameter, so
                    // each request URL differs.
                    Uri uri = Uri.parse(getString(R.string.how_to_use_url) + "?time=" + System.currentTimeMillis());
                    Intent howToUseIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(howToUseIntent);
                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.create().show();
            return true;
        } else if (id == R.id.action_config_info) {
            //設定画面へ遷移する
            filterView.setVisibility(View.VISIBLE);
            // Snapshots accuracy and trigonometric unit so onActivityResult can tell what the
            // settings screen changed. The change flag reaches that screen through CalcInfo.
            CalcInfo.accuracyBefore = CalcInfo.accuracy;
            CalcInfo.trigonometricFunctionsUnitBefore = CalcInfo.trigonometricFunctionsUnit;
            CalcInfo.changeDataFlg = isChangeData();
            Intent configInfoIntent = new Intent(this, ConfigInfoActivity.class);
            MainActivity.this.startActivityForResult(configInfoIntent, REQUEST_CODE_CONFIG_INFO);
            overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the memory list in a mode: 0 from the menu, 1 for a left flick and 2 for a right
     * flick, each with its own transition. The static lock drops repeated requests until the list
     * returns, initData runs, or 3000 ms pass, whichever comes first.
     */
    private void moveMemoryList(int mode) {
        if (!openMemoryListFlg) {
            return;
        }
        // The lock is taken before the timer is scheduled, so a second flick arriving at once
        // returns at the check above.
        openMemoryListFlg = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initOpenMemoryListFlg();
            }
        }, 3000);
        // The mode reaches the list screen through CalcInfo, not through the Intent.
        CalcInfo.openMemoryListMode = mode;

        filterView.setVisibility(View.VISIBLE);
        Intent intent = new Intent(this, MemoryListActivity.class);
        MainActivity.this.startActivityForResult(intent, REQUEST_CODE_MEMORY_LIST);
        if (mode == 1) {
            overridePendingTransition(R.anim.in_anim1, R.anim.out_anim1);
        } else if (mode == 2) {
            overridePendingTransition(R.anim.in_anim2, R.anim.out_anim2);
        } else {
            overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
        }
    }

    /**
     * Clears the file name and the last saved text first, then the slots and the view. With
     * openFileData empty and no slots left, isChangeData reports no change and the rebuilt menu
     * reflects a blank document.
     */
    private void initData() {
        initOpenMemoryListFlg();
        CalcInfo.dataFileName = "";
        CalcInfo.openFileData = "";
        CalcInfo.clearMemoryList();
        calculateView.clearData();
        CalculateView.setText1(true);
        invalidateOptionsMenu();
    }

    /**
     * Public and static, so it can be called without an instance of this activity.
     */
    public static void initOpenMemoryListFlg() {
        openMemoryListFlg = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is not checked here: any return from the memory list releases the lock, hides
        // the overlay and refreshes the menu.
        if (requestCode == REQUEST_CODE_MEMORY_LIST) {
            //メモリ入出力の場合
            try {
                // Sleeps filterTime (250 ms) on the calling thread before the overlay is hidden.
                Thread.sleep(filterTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            initOpenMemoryListFlg();
            filterView.setVisibility(View.INVISIBLE);
            invalidateOptionsMenu();
        } else if (requestCode == REQUEST_CODE_MEMORY_DATA) {
            //データ表示の場合
            if (resultCode == MemoryDataActivity.RESULT_REFLECT) {
                // Only a RESULT_REFLECT return applies the edited text. If validation fails, the
                // slots stay as they were.
                if (setMemoryValue(CalcInfo.memoryData, CalcInfo.trigonometricFunctionsUnitChangeFlg)) {
                    //反映に成功した場合
                    Toast.makeText(getBaseContext(), R.string.reflect_success, Toast.LENGTH_LONG).show();
                }
                // The view is cleared and recalculated from the slots even when the edited text
                // was rejected. The key list is null here, while the unit-change branch below
                // passes only the affected keys.
                calculateView.clearData();
                CalculateView.recalculate(null, cancelableProcess, null, null);
            }
            try {
                Thread.sleep(filterTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            filterView.setVisibility(View.INVISIBLE);
            invalidateOptionsMenu();
        } else if (requestCode == REQUEST_CODE_CONFIG_INFO) {
            //設定画面の場合
            if (CalcInfo.accuracyBefore < CalcInfo.accuracy) {
                // Raising accuracy triggers a recalculation. On cancel, the listener restores the
                // previous accuracy and reapplies it, so results keep the old setting. Lowering
                // accuracy falls through to the tests below.
                CalculateView.recalculate(null, cancelableProcess, null, new RecalculateListener() {
                    @Override
                    void finish(Boolean calcCompFlg) {
                    }

                    @Override
                    void cancelled() {
                        // Reverts the setting that the settings screen raised; the CancelException
                        // from reapplying it is ignored.
                        CalcInfo.accuracy = CalcInfo.accuracyBefore;
                        try {
                            CalculateFunction.setAccuracy();
                        } catch (CancelException e) {
                        }
                    }
                });
            } else if (!CalcInfo.trigonometricFunctionsUnitBefore.equals(CalcInfo.trigonometricFunctionsUnit)) {
                // A unit change recalculates only slots 1 to 99 whose formula mentions sin, cos or
                // tan. Keys are collected in "[n]" form, e.g. a sine in slot 4 adds "[4]".
                List<String> recalculationFormulaKeyList = new ArrayList<>();
                for (int i = 0; i < 99; i++) {
                    String dataKey = "[" + (i + 1) + "]";
                    String calcString = CalcInfo.memoryListDataMap.get("calc" + dataKey);
                    if (calcString != null) {
                        if (calcString.contains("sin") || calcString.contains("cos") || calcString.contains("tan")) {
                            recalculationFormulaKeyList.add(dataKey);
                        }
                    }
                }
                CalculateView.recalculate(recalculationFormulaKeyList, cancelableProcess, null, null);
            } else {
                // When neither accuracy was raised nor the unit changed, only the display text is
                // refreshed.
                CalculateView.setText3();
            }
            try {
                Thread.sleep(filterTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            filterView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation instead of closing at once; during a running calculation it
        // is swallowed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (cancelableProcess.isRunning()) {
                return true;
            }
            // アラートダイアログ
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.DialogTheme));
            builder.setTitle(R.string.confirm_close_application_title);
            builder.setMessage(R.string.confirm_close_application_message);
            builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //アプリケーションを閉じる
                    MainActivity.initOpenMemoryListFlg();
                    finish();
                }
            });
            builder.setNegativeButton(R.string.button_no, null);
            // ダイアログの表示
            builder.show();
            return true;
        }
        // Other keys return false without calling the superclass handler, so they are not handled
        // here.
        return false;
    }

    /**
     * Builds the working screen after the first layout. It sets the private files directory as
     * saveDir, the toolbar as action bar, the calculator view, and the touch-blocking overlay on
     * top. Then it applies accuracy, hides the splash, and adds the banner and the first-run
     * dialog. The flag makes any later call return at once.
     */
    private void createScreen() {
        if (createScreenFlg) {
            return;
        }
        createScreenFlg = true;

        //ファイルディレクトリ決定
        saveDir = getFilesDir();

        RelativeLayout mainRelativeLayout = findViewById(R.id.mainRelativeLayout);
        LinearLayout mainLinearLayout = findViewById(R.id.mainLinearLayout);
        mainLinearLayout.setBackgroundColor(Color.BLACK);

        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitleTextColor(Color.GRAY);
        setSupportActionBar(toolbar);

        // The gesture detector is passed in so that flicks over the calculator reach onFling.
        calculateView = new CalculateView(this, gestureDetector);
        calculateView.setCancelableProcess(cancelableProcess);
        LinearLayout.LayoutParams clLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1,
                1.0f);
        mainLinearLayout.addView(calculateView, clLP);

        filterView = new View(this);
        // Consumes every touch, so nothing beneath the overlay reacts while it is visible.
        filterView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        filterView.setVisibility(View.INVISIBLE);
        // Black at alpha 128 of 255 dims the screen about halfway.
        filterView.setBackgroundColor(Color.argb(128, 0, 0, 0));
        mainRelativeLayout.addView(filterView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Applies the loaded accuracy; a cancellation here is ignored.
        try {
            CalculateFunction.setAccuracy();
        } catch (CancelException e) {
        }

        // The splash stays in the layout but is invisible from now on.
        titleView.setVisibility(View.INVISIBLE);

        if (adFlg) {
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdSize adSize = getAdSize();
            adView.setAdSize(adSize);
            // The banner row gets exactly the ad's pixel height, which leaves the rest to the
            // weighted calculator view.
            int adViewHeight = adSize.getHeightInPixels(this);
            mainLinearLayout.addView(adView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, adViewHeight));

            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        // The notice appears on every start until the user picks the do-not-show-again button,
        // which stores false; OK only closes it.
        if (CalcInfo.loadDataBoolean(this, "firstDialogFlg", true)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.DialogTheme));
            builder.setTitle(R.string.first_dialog_title);
            builder.setMessage(R.string.first_dialog_message);
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setNegativeButton(R.string.button_do_not_redisplay, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CalcInfo.saveDataBoolean(MainActivity.this, "firstDialogFlg", false);
                }
            });
            builder.create().show();
        }
    }

    private AdSize getAdSize() {
        //Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The adaptive banner width is the screen width in dp, truncated: 1080 px at density 2.75
        // gives 392.7, so 392.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Parses document text back into the slots. A header line starting with "[n]" or its
     * full-width form begins slot n and carries its title. The first formula line after a header
     * becomes that slot's formula, and later ones are dropped. Returns false only when checkData
     * rejects the text.
     */
    private boolean setMemoryValue(String readValue, boolean changeTrigonometricFunctionsUnitFlg) {
        // Validated before slots 1 to 99 are cleared, so a false return from checkData leaves the
        // list as it was.
        if (!checkData(this, readValue)) {
            //検査エラーの場合、処理を中断する
            return false;
        }

        // The visible slot count restarts at 0 and grows to the highest header number seen.
        CalcInfo.memoryListViewCnt = 0;
        String changedMemoryValue;
        // Clears every slot from 1 to 99, with its cached result, before the slots are filled
        // again.
        for (int i = 0; i < 99; i++) {
            int position = i + 1;
            CalcInfo.memoryListDataMap.remove("title" + "[" + position + "]");
            CalcInfo.memoryListDataMap.remove("calc" + "[" + position + "]");
            CalcInfo.calcInfoMap.remove("[" + position + "]");
        }
        // Blank text leaves an empty list of the default length.
        if (readValue.trim().equals("")) {
            CalcInfo.memoryListViewCnt = MemoryListActivity.DEFAULT_LIST_CNT;
            return true;
        }

        // Lines are split on CalcInfo.BR, the same separator that getMemoryValue and readData use.
        String[] memoryValueArray = readValue.split(CalcInfo.BR);
        int vCnt = 0;
        int cCnt = 0;
        for (String memoryValue : memoryValueArray) {
            // Header line, e.g. "[3]Total" or "［3］Total": the number runs from index 1 up to the
            // closing bracket.
            if (memoryValue.matches("[\\[［].*[］\\]].*")) {
                //すべての番号で繰り返し
                int endNumber = Math.max(memoryValue.indexOf("]"), memoryValue.indexOf("］"));
                // When only one bracket style is present, the other gives -1 and max picks the
                // present one. checkData has already rejected headers whose number does not parse,
                // so parseInt is not expected to throw here.
                vCnt = Integer.parseInt(memoryValue.substring(1, endNumber));
                // Fills the gap below the header with empty slots: with memoryListViewCnt 0 and
                // "[3]", slots 1 and 2 get empty title and formula strings and no result.
                for (int j = CalcInfo.memoryListViewCnt; j < vCnt - 1; j++) {
                    int position = j + 1;
                    CalcInfo.memoryListDataMap.put("title" + "[" + position + "]", "");
                    CalcInfo.memoryListDataMap.put("calc" + "[" + position + "]", "");
                    CalcInfo.calcInfoMap.remove("[" + position + "]");
                }

                //titleで繰り返し
                String titleData = memoryValue.substring(endNumber + 1).trim();
                // A default-looking title such as "formula(3)" in slot 3 is dropped, so the output
                // regenerates the default from the string resource instead of storing it.
                if ((titleData.equals("") || titleData.equals("計算式(" + vCnt + ")")
                        || titleData.equals("formula(" + vCnt + ")"))) {
                    CalcInfo.memoryListDataMap.remove("title" + "[" + vCnt + "]");
                } else {
                    CalcInfo.memoryListDataMap.put("title" + "[" + vCnt + "]",
                            memoryValue.substring(endNumber + 1).trim());
                }
                // Headers may arrive out of order; the count keeps the highest number, so [5]
                // followed by [2] leaves 5.
                CalcInfo.memoryListViewCnt = Math.max(CalcInfo.memoryListViewCnt, vCnt);

                //calcで繰り返し
                cCnt = 0;
                continue;
            }
            // The unit line is recognised by two literal prefixes, one Japanese and one English,
            // and it is skipped when the flag is false.
            if (memoryValue.startsWith("# 三角関数の単位 : ")
                    || memoryValue.startsWith("# Trigonometric function unit : ")) {
                if (changeTrigonometricFunctionsUnitFlg) {
                    //三角関数の単位を変更する場合のみ、処理を行う
                    String trigonometricFunctionsUnitStr = "";
                    // 12 and 32 are the lengths of the two prefixes, so the substring is the unit
                    // name that follows.
                    if (memoryValue.startsWith("# 三角関数の単位 : ")) {
                        //日本語の場合
                        trigonometricFunctionsUnitStr = memoryValue.substring(12).trim();
                    }
                    if (memoryValue.startsWith("# Trigonometric function unit : ")) {
                        //英語の場合
                        trigonometricFunctionsUnitStr = memoryValue.substring(32).trim();
                    }
                    // Any value other than the Japanese word or the case-insensitive English
                    // "radian" sets degrees.
                    if (trigonometricFunctionsUnitStr.equals("ラジアン")
                            || trigonometricFunctionsUnitStr.toLowerCase().equals("radian")) {
                        CalcInfo.trigonometricFunctionsUnit = "Radian";
                    } else {
                        CalcInfo.trigonometricFunctionsUnit = "Degree";
                    }
                }
                continue;
            }
            // Blank lines and result lines containing '=' in half- or full-width form are not
            // formulas.
            if (memoryValue.trim().length() == 0 || memoryValue.contains("=") || memoryValue.contains("＝")) {
                continue;
            }
            // Formula lines before the first header have no slot and are ignored.
            if (vCnt != 0) {
                //最初の計算式だけを突っ込む
                if (++cCnt == 1) {
                    // Example: "１２，０００ * 2" becomes "12,000 × 2" through changeCalc, then
                    // "12000×2" once spaces and commas are removed. This also drops the
                    // indentation of the saved form before the calculator's own adjustment.
                    changedMemoryValue = (changeCalc(memoryValue).replaceAll(" ", "")).replaceAll(",", "");
                    changedMemoryValue = CalculateView.adjustCalculateValue(changedMemoryValue);
                    CalcInfo.memoryListDataMap.put("calc" + "[" + vCnt + "]", changedMemoryValue);
                }
            }
        }

        // Raises the visible count to at least DEFAULT_LIST_CNT.
        if (CalcInfo.memoryListViewCnt < MemoryListActivity.DEFAULT_LIST_CNT) {
            CalcInfo.memoryListViewCnt = MemoryListActivity.DEFAULT_LIST_CNT;
        }

        return true;
    }

    /**
     * Validates document text line by line. If any row fails, it shows one dialog listing every
     * bad row with its reasons and returns false. Blank or valid text returns true without a
     * dialog. The Context supplies the strings and hosts the dialog.
     */
    public static boolean checkData(Context mainContext, String readValue) {
        if (!readValue.trim().equals("")) {
            StringBuilder checkErrorSb = new StringBuilder();
            String[] memoryValueArray = readValue.split(CalcInfo.BR);
            int row = 0;
            List<Integer> vNoList = new ArrayList<>();
            int cCnt = 0;
            for (String memoryValue : memoryValueArray) {
                // Rows count every line from 1, including skipped ones, so the reported row
                // matches the line's position in the text.
                row = row + 1;
                StringBuilder errorSb = new StringBuilder();
                // Header checks: the number must be an integer from 1 to 99 that has not appeared
                // before, and every failing rule is reported, e.g. "[0]" gets the
                // not-greater-than-zero message.
                if (memoryValue.matches("[\\[［].*[］\\]].*")) {
                    //すべての番号で繰り返し
                    int endNumber = Math.max(memoryValue.indexOf("]"), memoryValue.indexOf("］"));
                    try {
                        int vNo = Integer.parseInt(memoryValue.substring(1, endNumber));
                        if (vNo <= 0) {
                            errorSb.append("    ・");
                            errorSb.append(mainContext.getString(R.string.format_error_number_is_not_greater_zero));
                            errorSb.append("\n");
                        }
                        if (vNo >= 100) {
                            errorSb.append("    ・");
                            errorSb.append(mainContext.getString(R.string.format_error_number_is_not_less_one_hundred));
                            errorSb.append("\n");
                        }
                        // A repeated number is reported at each repeat, while its first occurrence
                        // stays valid.
                        if (vNoList.contains(vNo)) {
                            errorSb.append("    ・");
                            errorSb.append(mainContext.getString(R.string.format_error_number_is_repetition, vNo));
                            errorSb.append("\n");
                        } else {
                            vNoList.add(vNo);
                        }
                    } catch (NumberFormatException e) {
                        // A header such as "[a]" or "[]" cannot be parsed and gets the
                        // invalid-number message.
                        errorSb.append("    ・");
                        errorSb.append(mainContext.getString(R.string.format_error_number_is_invalid));
                        errorSb.append("\n");
                    }

                    cCnt = 0;
                } else if (memoryValue.startsWith("#") || memoryValue.trim().length() == 0
                        || memoryValue.contains("=") || memoryValue.contains("＝")) {
                    // Unlike setMemoryValue, this skips any line that starts with '#', not only
                    // the unit line.
                    continue;
                } else {
                    // Only the first formula after a header is checked, matching what
                    // setMemoryValue stores. A formula line before any header also counts as a
                    // first one.
                    if (++cCnt == 1) {
                        String changedMemoryValue = changeCalc(memoryValue);
                        // Function names are removed together with their opening parenthesis, so
                        // "sin(30)+2" is checked as "30)+2", while a bare "sin" with no
                        // parenthesis fails.
                        String[] spArray = new String[]{"√\\(", "sin\\(", "cos\\(", "tan\\(", "log\\(", "ln\\("};
                        for (String sp : spArray) {
                            changedMemoryValue = changedMemoryValue.replaceAll(sp, "");
                        }
                        boolean errorFlg = false;
                        int vLength = changedMemoryValue.length();
                        for (int j = 0; j < vLength; j++) {
                            String charStr = changedMemoryValue.substring(j, j + 1);
                            // Each remaining character must be a digit, a half- or full-width
                            // space, a comma, a period, + - × ÷ ^, a round or square bracket, e or
                            // π. The first other character fails the row.
                            if (!charStr.matches("[ 　0-9,.+\\-×÷^()\\[\\]eπ]")) {
                                errorFlg = true;
                                break;
                            }
                        }
                        if (errorFlg) {
                            errorSb.append("    ・");
                            errorSb.append(mainContext.getString(R.string.format_error_formula_is_invalid));
                            errorSb.append("\n");
                        }
                    }
                }
                // Each failing row adds a heading with its row number, followed by its indented
                // reasons.
                if (errorSb.length() > 0) {
                    checkErrorSb.append("・");
                    checkErrorSb.append(mainContext.getString(R.string.format_error_row_number, row));
                    checkErrorSb.append("\n");
                    checkErrorSb.append(errorSb);
                }
            }
            // Only one dialog is shown, however many rows failed.
            if (checkErrorSb.length() > 0) {
                AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(
                        new ContextThemeWrapper(mainContext, R.style.DialogTheme));
                errorDialogBuilder.setTitle(R.string.format_error_title);
                errorDialogBuilder.setMessage(checkErrorSb.toString());
                errorDialogBuilder.setPositiveButton(R.string.button_ok, null);
                errorDialogBuilder.show();
                //エラーがある場合は、処理を中断する
                return false;
            }
        }
        return true;
    }

    /**
     * Normalises full-width spaces, digits, punctuation and brackets to their ASCII forms and
     * turns '*' and '/' into '×' and '÷'; the two tables are paired by position.
     */
    private static String changeCalc(String calc) {
        return changeStr(calc, "　０１２３４５６７８９，．＋－*/＾（）［］",
                " 0123456789,.+-×÷^()[]");
    }

    /**
     * Serialises slots 1 to memoryListViewCnt as text. Each slot gives "[n]title", then its
     * formula indented four spaces with thousands commas, then a "      = result" line when
     * addResultFlg is set. If any formula uses sin, cos or tan, a "# unit" line follows after a
     * blank line. setMemoryValue reads this form back.
     */
    private String getMemoryValue(boolean addResultFlg) {
        StringBuilder outSb = new StringBuilder();

        boolean trigonometricFunctionsFunctionUsedFlg = false;
        // Slots above memoryListViewCnt are not written, even if the maps still hold data for
        // them.
        final int textViewCnt = CalcInfo.memoryListViewCnt;
        for (int i = 0; i < textViewCnt; i++) {
            int position = i + 1;
            String titleValue = CalcInfo.memoryListDataMap.get("title" + "[" + position + "]");
            String calcValue = CalcInfo.memoryListDataMap.get("calc" + "[" + position + "]");
            BigDecimal resultValue = CalcInfo.calcInfoMap.get("[" + position + "]");

            // A slot with neither title nor formula is left out, so numbers in the output can
            // skip, e.g. [1] and then [3].
            if ((titleValue == null || titleValue.equals(""))
                    && (calcValue == null || calcValue.equals(""))) {
                continue;
            }

            if (calcValue != null && (calcValue.contains("sin") || calcValue.contains("cos") || calcValue.contains("tan"))) {
                trigonometricFunctionsFunctionUsedFlg = true;
            }

            // An empty title is written as the default formula title for its slot number.
            if (titleValue == null || titleValue.equals("")) {
                titleValue = getString(R.string.output_formula_title, position);
            }
            outSb.append("[");
            outSb.append(position);
            outSb.append("]");
            outSb.append(CalcInfo.changeData(titleValue));
            outSb.append(CalcInfo.BR);
            outSb.append("    ");
            outSb.append(CalculateView.addCommaAll(calcValue));
            outSb.append(CalcInfo.BR);
            if (addResultFlg) {
                outSb.append("      = ");
                outSb.append(CalculateView.addCommaAll(Calculate.changeSignificantDigits(resultValue, false)));
                outSb.append(CalcInfo.BR);
            }
        }
        // The unit footer depends on the current CalcInfo setting, so the same formulas can
        // serialise differently after a unit change.
        if (trigonometricFunctionsFunctionUsedFlg) {
            outSb.append(CalcInfo.BR);
            outSb.append("# ");
            outSb.append(getString(R.string.output_trigonometric_functions_unit_title));
            outSb.append(" : ");
            if (CalcInfo.trigonometricFunctionsUnit.equals("Radian")) {
                outSb.append(getString(R.string.trigonometric_functions_unit_radian));
            } else {
                outSb.append(getString(R.string.trigonometric_functions_unit_degree));
            }
            outSb.append(CalcInfo.BR);
        }

        return outSb.toString();
    }

    /**
     * Lists the saved files newest first in a dialog. Picking one loads it through readData, and a
     * read failure shows the open-failed dialog.
     */
    private void openFile(File saveDir) {
        final String[] saveDataArraySorted = saveDir.list();
        // A null listing means the directory could not be read.
        if (saveDataArraySorted == null) {
            showDialogMessage(R.string.open_failed_title, R.string.open_failed_message);
            return;
        }
        // Files are keyed by modification time, zero-padded so the keys sort as the times do,
        // followed by the name, so two files with the same timestamp both stay. Inserting each
        // name at index 0 reverses the ascending TreeMap order, so the newest file is listed first.
        Map<String, String> saveDataMap = new TreeMap<>();
        for (String saveData : saveDataArraySorted) {
            File file = new File(saveDir, saveData);
            saveDataMap.put(String.format(Locale.US, "%019d", file.lastModified()) + saveData, saveData);
        }
        Set<String> lastModifiedSet = saveDataMap.keySet();
        List<String> saveDataList = new ArrayList<>();
        for (String lastModified : lastModifiedSet) {
            saveDataList.add(0, saveDataMap.get(lastModified));//降順
        }

        final String[] saveDataArray = saveDataList.toArray(new String[]{});

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.DialogTheme));
        builder.setTitle(R.string.select_open_file_title);
        // which indexes the sorted array built above, so it maps back to the chosen name.
        builder.setItems(saveDataArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!readData(saveDir, saveDataArray[which])) {
                    //読み出しに失敗した場合
                    showDialogMessage(R.string.open_failed_title, R.string.open_failed_message);
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.create().show();

    }

    /**
     * Reads the file into text with CalcInfo.BR after each line, then parses it. Returns false
     * only when the file is missing or reading fails. A format error still returns true after
     * checkData's own dialog, and the slots and file name stay as they were.
     */
    private boolean readData(File saveDir, String fileName) {
        File file = new File(saveDir, fileName);
        if (!file.exists()) {
            return false;
        }

        StringBuilder memorySb = new StringBuilder();

        FileReader fr = null;
        BufferedReader br = null;
        try {
            String str;
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            // readLine strips the line terminators, so CRLF and LF files yield the same text.
            while ((str = br.readLine()) != null) {
                memorySb.append(str);
                memorySb.append(CalcInfo.BR);
            }
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // On a successful parse the file becomes the open document. openFileData is rebuilt from
        // the slots rather than taken from the raw file, so differences of layout alone do not
        // count as a change.
        if (setMemoryValue(memorySb.toString(), true)) {
            CalcInfo.dataFileName = fileName;
            CalcInfo.openFileData = getMemoryValue(false);
            Toast.makeText(getBaseContext(), R.string.open_success, Toast.LENGTH_LONG).show();
        }
        // The view is cleared and recalculated even when parsing failed.
        calculateView.clearData();
        CalculateView.recalculate(null, cancelableProcess, null, null);
        invalidateOptionsMenu();
        return true;
    }

    /**
     * Writes the current text without results to the named file, replacing any existing content.
     * Returns false on any I/O error.
     */
    private boolean saveData(File saveDir, String fileName) {
        FileOutputStream fos = null;

        String memoryValue = getMemoryValue(false);
        File file = new File(saveDir, fileName);
        try {
            fos = new FileOutputStream(file);
            // getBytes() with no argument encodes in the platform default charset.
            fos.write(memoryValue.getBytes());
            fos.close();
            // Recorded only after the write and close succeed, so the document then counts as
            // unchanged.
            CalcInfo.openFileData = memoryValue;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closes the stream on the failure path too; a second close does nothing.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Maps characters one at a time: a character found at index i of before becomes the character
     * at index i of after, and others are copied. after needs at least as many characters as
     * before, so every matched index exists in it.
     */
    private static String changeStr(String inStr, String before, String after) {
        StringBuilder outStrSb = new StringBuilder();
        int sLength = inStr.length();
        for (int i = 0; i < sLength; i++) {
            String val = inStr.substring(i, i + 1);
            int index = before.indexOf(val);
            if (index != -1) {
                val = after.substring(index, index + 1);
            }
            outStrSb.append(val);
        }
        return outStrSb.toString();
    }

    /**
     * Compares the current text without results against openFileData; with nothing opened or
     * saved, any non-empty slot counts as a change.
     */
    private boolean isChangeData() {
        String memoryValue = getMemoryValue(false);
        return !CalcInfo.openFileData.equals(memoryValue);
    }

    /**
     * Shows a one-button dialog built from a title and a message string resource.
     */
    private void showDialogMessage(int titleId, int messageId) {
        AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.DialogTheme));
        errorDialogBuilder.setTitle(titleId);
        errorDialogBuilder.setMessage(messageId);
        errorDialogBuilder.setPositiveButton(R.string.button_ok, null);
        errorDialogBuilder.show();
    }

    @Override
    public void onPause() {
        // Persists CalcInfo whenever the screen leaves the foreground, before the banner and the
        // superclass pause.
        CalcInfo.saveAllData(this);
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the banner before the superclass tears the activity down.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
