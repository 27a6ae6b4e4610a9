/*
 * Lets the user view and edit the calculator's stored memory data as plain text, in a layout built
 * entirely in code, with Close, Reflect, Copy and Clear buttons. The editor is filled from
 * CalcInfo.memoryData. Each way out, whether the Close or Reflect button, the back key or a dialog
 * choice, goes through hideDataView. That method converts the text with CalcInfo.changeData,
 * stores it back and finishes with RESULT_CLOSE or RESULT_REFLECT; only the Reflect path validates
 * the text with MainActivity.checkData first. Before reflecting, a trigonometric unit header in
 * the text can bring up a dialog whose answer is left in
 * CalcInfo.trigonometricFunctionsUnitChangeFlg, and onPause stores and saves the edited text on
 * every pause, whether or not it was validated.
 */
package com.talvotra.imaginarycalculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MemoryDataActivity extends Activity {

    /**
     * Result codes set before finishing, letting the caller tell a plain close from a Reflect.
     */
    public static final int RESULT_CLOSE    = 2000;
    public static final int RESULT_REFLECT  = 2001;

    /**
     * Created in onCreate and read by the button handlers, hideDataView and onPause; onPause
     * relies on onCreate having built it.
     */
    private EditText editText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory_data);

        // Runs before the CalcInfo values used below, such as density, buttonColor1 and
        // memoryData, are read.
        CalcInfo.loadAllData(this);

        RelativeLayout rl = findViewById(R.id.memoryDataRelativeLayout);
        rl.setBackgroundColor(0xff000000);

        LinearLayout dialogLL = new LinearLayout(this);
        dialogLL.setOrientation(LinearLayout.VERTICAL);
        int backgroundColor = Color.rgb(0xc0, 0xe0, 0xff);
        dialogLL.setBackgroundColor(backgroundColor);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The 3-pixel margins on the left, top and right let the black parent show as a thin frame
        // around the light blue panel; the bottom has none.
        rlp.setMargins(3, 3, 3, 0);
        rl.addView(dialogLL, rlp);

        //Title row
        LinearLayout viewLL = new LinearLayout(this);
        viewLL.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialogLL.addView(viewLL, llp);

        TextView viewTextView = new TextView(this);
        viewTextView.setFocusable(true);
        viewTextView.setFocusableInTouchMode(true);
        viewTextView.setText(R.string.memory_data_title);
        viewTextView.setTextColor(0xff000000);
        // Sizes are given in pixels already multiplied by CalcInfo.density, so 25 here becomes 50
        // pixels at a density of 2.
        viewTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25.0f * CalcInfo.density);
        viewTextView.setGravity(Gravity.CENTER_VERTICAL);
        viewTextView.setPadding((int)(15 * CalcInfo.density), 0, 0, 0);
        // A width of 1 with weights of 4 and 1 splits the row's width about 4 to 1 between the
        // title and the Close button.
        llp = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT, 4f);
        viewLL.addView(viewTextView, llp);

        CustomButton closeButton = new CustomButton(this);
        closeButton.setText(R.string.button_close);
        closeButton.setBackgroundColor(backgroundColor);
        closeButton.setButtonColor(CalcInfo.buttonColor1);
        // Each button gets the same styling in pixels scaled by CalcInfo.density: at a density of
        // 2 that is a 10-pixel margin, a 30-pixel shadowWidth and a 10-pixel corner radius, which
        // leaves 20-pixel shading bands.
        closeButton.setMargin(TypedValue.COMPLEX_UNIT_PX, 5.0f * CalcInfo.density);
        closeButton.setStrokeWidth(TypedValue.COMPLEX_UNIT_PX, 1.0f * CalcInfo.density);
        closeButton.setShadowWidth(TypedValue.COMPLEX_UNIT_PX, 15.0f * CalcInfo.density);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15.0f * CalcInfo.density);
        closeButton.setRound(TypedValue.COMPLEX_UNIT_PX, 5.0f * CalcInfo.density);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing stores the converted text without validating it.
                hideDataView(RESULT_CLOSE);
            }
        });
        llp = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        viewLL.addView(closeButton, llp);

        //Separator line
        View view = new View(this);
        view.setBackgroundColor(0xff000000);
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3);
        dialogLL.addView(view, llp);

        //Memory data editor
        editText = new EditText(this);
        editText.setBackgroundColor(0xffffffff);
        editText.setTextColor(0xff000000);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20.0f * CalcInfo.density);
        editText.setGravity(Gravity.TOP);
        editText.setPadding(10, 10, 10, 10);
        // Long lines scroll sideways instead of wrapping.
        editText.setHorizontallyScrolling(true);
        // The editor is the only weighted child, so its 500-pixel base height is stretched or
        // shrunk to whatever height the fixed rows leave.
        dialogLL.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 500, 1f));

        view = new View(this);
        view.setBackgroundColor(0xff000000);
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3);
        dialogLL.addView(view, llp);

        //Button row
        LinearLayout buttonLL = new LinearLayout(this);
        buttonLL.setOrientation(LinearLayout.HORIZONTAL);
        buttonLL.setPadding(0, 0, 0, 0);
        int height = (int) (40 * CalcInfo.density);
        dialogLL.addView(buttonLL, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

        CustomButton reflectButton = new CustomButton(this);
        reflectButton.setText(R.string.button_reflect);
        reflectButton.setBackgroundColor(backgroundColor);
        reflectButton.setButtonColor(CalcInfo.buttonColor1);
        reflectButton.setMargin(TypedValue.COMPLEX_UNIT_PX, 5.0f * CalcInfo.density);
        reflectButton.setStrokeWidth(TypedValue.COMPLEX_UNIT_PX, 1.0f * CalcInfo.density);
        reflectButton.setShadowWidth(TypedValue.COMPLEX_UNIT_PX, 15.0f * CalcInfo.density);
        reflectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15.0f * CalcInfo.density);
        reflectButton.setRound(TypedValue.COMPLEX_UNIT_PX, 5.0f * CalcInfo.density);

        reflectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = editText.getText().toString();
                String newUnit = getTrigonometricFunctionsUnit(text);

                // Text with no unit header, or with the same unit as the current setting, needs no
                // question: the change flag is cleared and the data is reflected straight away.
                if (newUnit.equals("") || newUnit.equals(CalcInfo.trigonometricFunctionsUnit)) {
                    CalcInfo.trigonometricFunctionsUnitChangeFlg = false;
                    hideDataView(RESULT_REFLECT);
                    return;
                }

                String unit;
                // getTrigonometricFunctionsUnit only returns "Radian", "Degree" or "", and "" was
                // handled above, so any other value here means degrees.
                if (newUnit.equals("Radian")) {
                    unit = getString(R.string.trigonometric_functions_unit_radian);
                } else {
                    unit = getString(R.string.trigonometric_functions_unit_degree);
                }

                //Ask whether to switch to the unit written in the data
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MemoryDataActivity.this, R.style.DialogTheme));
                // The ContextThemeWrapper gives the dialog R.style.DialogTheme. Change sets the
                // flag and No change clears it, and both then reflect through hideDataView.
                builder.setTitle(R.string.trigonometric_functions_unit_change_title);
                builder.setMessage(getString(R.string.trigonometric_functions_unit_change_message, unit));

                builder.setPositiveButton(R.string.button_change, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CalcInfo.trigonometricFunctionsUnitChangeFlg = true;
                        hideDataView(RESULT_REFLECT);
                    }
                });
                builder.setNeutralButton(R.string.button_no_change, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CalcInfo.trigonometricFunctionsUnitChangeFlg = false;
                        hideDataView(RESULT_REFLECT);
                    }
                });
                // Cancel has no listener: the dialog just closes, the activity stays open and the
                // flag keeps its previous value.
                builder.setNegativeButton(R.string.button_cancel, null);

                builder.show();
            }
        });
        buttonLL.addView(reflectButton, new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        CustomButton copyButton = new CustomButton(this);
        copyButton.setText(R.string.button_copy);
        copyButton.setBackgroundColor(backgroundColor);
        copyButton.setButtonColor(CalcInfo.buttonColor1);
        copyButton.setMargin(TypedValue.COMPLEX_UNIT_PX, 5.0f * CalcInfo.density);
        copyButton.setStrokeWidth(TypedValue.COMPLEX_UNIT_PX, 1.0f * CalcInfo.density);
        copyButton.setShadowWidth(TypedValue.COMPLEX_UNIT_PX, 15.0f * CalcInfo.density);
        copyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15.0f * CalcInfo.density);
        copyButton.setRound(TypedValue.COMPLEX_UNIT_PX, 5.0f * CalcInfo.density);

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the editor's current text as it is, without the changeData conversion.
                copyToClipboard(MemoryDataActivity.this, editText.getText().toString());
            }
        });
        buttonLL.addView(copyButton, new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        CustomButton clearButton = new CustomButton(this);
        clearButton.setText(R.string.button_clear);
        clearButton.setBackgroundColor(backgroundColor);
        clearButton.setButtonColor(CalcInfo.buttonColor1);
        clearButton.setMargin(TypedValue.COMPLEX_UNIT_PX, 5.0f * CalcInfo.density);
        clearButton.setStrokeWidth(TypedValue.COMPLEX_UNIT_PX, 1.0f * CalcInfo.density);
        clearButton.setShadowWidth(TypedValue.COMPLEX_UNIT_PX, 15.0f * CalcInfo.density);
        clearButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15.0f * CalcInfo.density);
        clearButton.setRound(TypedValue.COMPLEX_UNIT_PX, 5.0f * CalcInfo.density);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only empties the editor; CalcInfo.memoryData changes later, when the activity
                // exits or pauses.
                editText.setText("");
            }
        });
        buttonLL.addView(clearButton, new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        view = new View(this);
        view.setBackgroundColor(0xff000000);
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3);
        dialogLL.addView(view, llp);

        showDataView();
    }

    private void copyToClipboard(Context context, String text) {
        ClipboardManager clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service, the copy is skipped silently.
        if (clipboardManager == null) return;
        // The clip label is empty; only the text is carried.
        ClipData clipData = ClipData.newPlainText("", text);
        clipboardManager.setPrimaryClip(clipData);
    }

    private void showDataView() {
        editText.setText(CalcInfo.memoryData);
    }

    private void hideDataView(int resultId) {
        // Conversion comes first, so the converted string is both what checkData validates and
        // what is stored.
        String text = CalcInfo.changeData(editText.getText().toString());

        //Data is validated only when it is to be reflected
        if (resultId == RESULT_REFLECT && !MainActivity.checkData(this, text)) {
            // A failed check leaves the activity open and CalcInfo.memoryData untouched, so the
            // user can correct the text.
            return;
        }

        CalcInfo.memoryData = text;

        // The result code is set before finish() so that the caller receives it, and the
        // transition override follows finish() to animate this exit.
        setResult(resultId);
        finish();

        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
    }

    //Returns "Radian" or "Degree" from the unit header line, or "" when there is none
    private String getTrigonometricFunctionsUnit(String text) {

        // Lines are split on CalcInfo.BR and scanned in order; the first header line decides, and
        // any later ones are ignored.
        String[] lines = text.split(CalcInfo.BR);
        for(String line: lines) {
            if (line.startsWith("# 三角関数の単位 : ") || line.startsWith("# Trigonometric function unit : ")) {

                String unit = "";
                if (line.startsWith("# 三角関数の単位 : ")) {
                    // The substring offsets, 12 and 32, equal the lengths of the two prefixes, so
                    // only the value after the colon and space remains, which is then trimmed.
                    unit = line.substring(12).trim();
                }
                if (line.startsWith("# Trigonometric function unit : ")) {
                    unit = line.substring(32).trim();
                }

                // Only the two radian words match, and the English one matches in any letter case.
                // Any other value, even an empty or misspelled one, counts as degrees: "RADIAN"
                // gives Radian, but "rad" gives Degree.
                if (unit.equals("ラジアン") || unit.toLowerCase().equals("radian")) {
                    return "Radian";
                } else {
                    return "Degree";
                }
            }
        }
        return "";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key takes the same path as the Close button, so the text is converted and
            // stored without validation and the exit animation plays.
            hideDataView(RESULT_CLOSE);
            return true;
        }
        // Other keys are reported as not handled, and the inherited handler is not called.
        return false;
    }

    @Override
    public void onPause() {
        // Runs on every pause, including the one after hideDataView finishes, so the text is
        // stored and saved even if it never passed checkData.
        CalcInfo.memoryData = CalcInfo.changeData(editText.getText().toString());
        CalcInfo.saveAllData(this);
        super.onPause();
    }
}
