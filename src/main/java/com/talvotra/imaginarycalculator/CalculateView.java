/*
 * Builds the calculator screen and runs its editing logic on shared state held in CalcInfo: the
 * expression string, a cursor index into it, an undo history and the last answer. A key press goes
 * through pushButton, which edits the expression and cursor and records history. setText1 then
 * redraws the expression with thousands separators at the largest font size that fits, and maps
 * the cursor onto the displayed text. The "=" key tidies the expression, converts it with
 * changeCalculateValue and evaluates it inside a CancelableProcess, whose finish callback shows
 * the answer through setText3; recalculate re-evaluates numbered memory entries in the same way.
 * The views and the process are static fields, so the static methods act on the most recently
 * constructed view, and setCancelableProcess must be called before any key or arrow button is
 * pressed.
 */
package com.talvotra.imaginarycalculator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class CalculateView extends LinearLayout {
	/**
	 * Kept statically so static methods such as recalculate can build dialogs; each constructor
	 * call replaces it.
	 */
	private static Context context;
	/**
	 * Passed to the "=" key below; no other button gets a gesture detector.
	 */
	private GestureDetector gestureDetector;

    /**
     * Expression display: it holds calculateValue with commas, and possibly line breaks, added, so
     * its offsets differ from CalcInfo.cursorPosition and must be mapped both ways.
     */
    private static EditText showView1;
	private static TextView showView3;
    /**
     * The heights of these scroll views bound the font-size search in setText1 and setText3.
     */
    private static ScrollView scrollView1;
	private static ScrollView scrollView3;
    /**
     * Shared by every key and arrow listener; while it reports running, those presses are ignored,
     * so the expression cannot change during an evaluation.
     */
    @SuppressLint("StaticFieldLeak")
	private static CancelableProcess cancelableProcess;

	/**
	 * Keypad dimensions; they must match the labels and colors arrays built in the constructor.
	 */
	private final static int BUTTON_ROW = 6, BUTTON_COL = 5;
	/**
	 * Builds the output area (expression, arrow row, divider, answer) above the keypad, then does
	 * a first render once the views have a size.
	 */
	@SuppressLint("NewApi")
	public CalculateView(Context context, GestureDetector gestureDetector) {
		super(context);
		CalculateView.context = context;
		this.gestureDetector = gestureDetector;
		setOrientation(LinearLayout.VERTICAL);

		// The history must never be empty: addHistoryList compares against its last entry, and
		// undo needs a base value to return to.
		if (CalcInfo.historyList.size() == 0) {
			CalcInfo.historyList.add("");
		}

		LinearLayout outputLayout = new LinearLayout(context);
		outputLayout.setOrientation(VERTICAL);
		outputLayout.setBackgroundColor(Color.WHITE);
		// The output area and the keypad share height by weights 1 and 2, so the keypad gets about
		// two thirds of it.
		addView(outputLayout, new LayoutParams(
				LayoutParams.MATCH_PARENT, 1, 1));

		scrollView1 = new ScrollView(context);
		// Inside the output area the expression, the arrow row and the answer get weights 2, 0.6
		// and 1; the divider is a fixed 2 pixels.
		outputLayout.addView(scrollView1, new LayoutParams(
				LayoutParams.MATCH_PARENT, 2, 2));

		showView1 = new EditText(context);
		showView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * CalcInfo.density);
		showView1.setTextColor(Color.BLACK);
		showView1.setGravity(Gravity.TOP | Gravity.RIGHT);
		showView1.setBackgroundColor(Color.WHITE);
		showView1.setTextColor(Color.BLACK);
		showView1.requestFocus();
		// The 15 dp side padding is the same offset the touch handler subtracts from x.
		showView1.setPadding((int)(15 * CalcInfo.density), 0, (int)(15 * CalcInfo.density), 0);
        showView1.setRawInputType(InputType.TYPE_CLASS_TEXT);
        showView1.setFilters(new InputFilter[] {new WrapTextViewFilter(showView1)});
        showView1.setTextIsSelectable(true);
        // Takes over touches so the cursor lands only on expression positions the editing code
        // understands; returning true keeps the EditText's own touch handling from moving the
        // cursor.
        showView1.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Layout layout = null;
                // Only down, move and up events read the layout; any other action leaves it null
                // and is swallowed without moving the cursor.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    layout = showView1.getLayout();
                    break;
                case MotionEvent.ACTION_MOVE:
                    layout = showView1.getLayout();
                    break;
                case MotionEvent.ACTION_UP:
                    layout = showView1.getLayout();
                    break;
                }
                if (layout == null) {
                    return true;
                }

                // タッチ座標からカーソル位置を求める.
                float x = event.getX() + showView1.getScrollX() - 15 * CalcInfo.density;
                // スクロールも考慮する.
                int line = layout.getLineForVertical((int)(event.getY() + showView1.getScrollY()));
                // 指にフォーカスするので、タッチした位置から決定する
                CalcInfo.cursorPosition = layout.getOffsetForHorizontal(line, x);
                // カーソル位置を選択範囲に設定する.
                String text = showView1.getText().toString();
                // Maps the display offset back to an expression index by dropping the line breaks
                // and commas before it: offset 4 in "1,234" (just after the 3) becomes index 3.
                int newLineCnt = text.substring(0, CalcInfo.cursorPosition).split("\n", -1).length - 1;
                int spacerCntByComma = text.substring(0, CalcInfo.cursorPosition).split(",", -1).length - 1;
                CalcInfo.cursorPosition -= newLineCnt + spacerCntByComma;
                // From here, text and len describe the bare expression that
                // CalcInfo.cursorPosition indexes.
                int len = (text = text.replaceAll("\n", "").replaceAll(",", "")).length();
                // Keep the cursor out of √(, function names and memory references.
                for (int i = 0; i <= len; i++) {
                	String s = text.substring(0, i);
                	// The index just after √ sits inside "√(", so it is never chosen.
                	if (s.endsWith("√")) {
                		continue;
                	}
                	// Jumps to the closing bracket, and the loop increment then lands just after
                	// it, so a memory reference such as [12] is one cursor stop.
                	if (s.endsWith("[")) {
                		i = text.indexOf("]", i);
                		continue;
                	}
                	// Index i lies between the l and the n of "ln"; advancing here and again in
                	// the loop skips both positions inside "ln(".
                	if (i < len && text.substring(0, i + 1).endsWith("ln")) {
                		i++;
                		continue;
                	}
                	// The same rule for three-letter functions: for "2+sin(3" and a touch at index
                	// 3, i=3 sees "sin", jumps to 5, the loop moves it to 6, and the cursor snaps
                	// to just after "sin(".
                	if (i < len - 1) {
                		s = text.substring(0, i + 2);
                		if (s.endsWith("log") || s.endsWith("sin") || s.endsWith("cos") || s.endsWith("tan")) {
                			i += 2;
                			continue;
                		}
                	}
                	// The first allowed index at or beyond the touched one wins, so a touch inside
                	// a token snaps forward.
                	if (CalcInfo.cursorPosition <= i) {
                		CalcInfo.cursorPosition = i;
                        break;
                	}
                }
                // Converts back to a display offset, since the EditText counts the commas and line
                // breaks.
                setSelectionShowView1(CalcInfo.cursorPosition);
                
    			if (!showView1.isFocused()) {
    			    showView1.requestFocus();
    			}
                return true;
            }
        });
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		scrollView1.addView(showView1, params);
		
		LinearLayout cursorLayout = new LinearLayout(context);
		cursorLayout.setBackgroundColor(Color.WHITE);
		outputLayout.addView(cursorLayout, new LayoutParams(
				LayoutParams.MATCH_PARENT, 1, 0.6f));

		View viewLine = new View(context);
		viewLine.setBackgroundColor(Color.BLACK);
		outputLayout.addView(viewLine, new LayoutParams(
				LayoutParams.MATCH_PARENT, 2));

		scrollView3 = new ScrollView(context);
		outputLayout.addView(scrollView3, new LayoutParams(
				LayoutParams.MATCH_PARENT, 1, 1));

		showView3 = new TextView(context);
		showView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * CalcInfo.density);
		showView3.setTextColor(Color.BLACK);
		showView3.setGravity(Gravity.TOP | Gravity.RIGHT);
		showView3.setPadding((int)(15 * CalcInfo.density), 0, (int)(15 * CalcInfo.density), 0);
		// Keeps the end of a long answer in view after the scroll view changes size.
		scrollView3.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				scrollView3.fullScroll(View.FOCUS_DOWN);
			}
		});
		scrollView3.addView(showView3, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		CustomButton backButton;
		// The weighted spacers (6, 0.1 and 0.3) push the two arrow keys to the right end of the
		// row.
		cursorLayout.addView(new View(context),
				new LayoutParams(1, LayoutParams.MATCH_PARENT, 6));

		backButton = new CustomButton(context);
		backButton.setText("←");
		backButton.setBackgroundColor(Color.rgb(255, 255, 255));
		backButton.setButtonColor(Color.rgb(192, 192, 192));
		backButton.setMargin(0, 5 * CalcInfo.density);
		backButton.setStrokeWidth(0, 1 * CalcInfo.density);
		backButton.setShadowWidth(0, 12 * CalcInfo.density);
		backButton.setTextSize(0, 25 * CalcInfo.density);
		backButton.setRound(0, 5 * CalcInfo.density);
		cursorLayout.addView(backButton, new LayoutParams(
				1, LayoutParams.MATCH_PARENT, 1));
		
        // Moves the cursor one step left, treating √(, ln(, a three-letter function with its "(",
        // or a bracketed memory reference as a single step.
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (cancelableProcess.isRunning()) {
                    return;
                }

    			if (CalcInfo.cursorPosition > 0) {
        			int adjustVal = -1;
    			    
        			// Later checks override earlier ones. For "12+sin(" with the cursor at 7, the
        			// character before is "(" and substring 3..6 is "sin", so adjustVal becomes -4
        			// and the cursor moves to 3, before the s.
        			if (CalcInfo.cursorPosition > 1) {
		    			String s = CalcInfo.calculateValue.substring(CalcInfo.cursorPosition - 1, CalcInfo.cursorPosition);
		    			if (s.equals("(")) {
		    				if (CalcInfo.calculateValue.substring(CalcInfo.cursorPosition - 2, CalcInfo.cursorPosition - 1).equals("√")) {
		    					adjustVal = -2;
		    				}
		    				if (CalcInfo.cursorPosition > 2) {
		    					if (CalcInfo.calculateValue.substring(CalcInfo.cursorPosition - 3, CalcInfo.cursorPosition - 1).equals("ln")) {
		    						adjustVal = -3;
		    					}
		    				}
		    				if (CalcInfo.cursorPosition > 3) {
		    					s = CalcInfo.calculateValue.substring(CalcInfo.cursorPosition - 4, CalcInfo.cursorPosition - 1);
		    					if (s.equals("log") || s.equals("sin") || s.equals("cos") || s.equals("tan")) {
		    						adjustVal = -4;
		    					}
		    				}
                        } else if (s.equals("]")) {
                            // Jumps to the matching "[" so the cursor ends up in front of the
                            // memory reference.
                            int pos2 = CalcInfo.calculateValue.lastIndexOf("[", CalcInfo.cursorPosition - 1);
                            adjustVal = pos2 - CalcInfo.cursorPosition;
    			    	}
    				}
    				CalcInfo.cursorPosition += adjustVal;
    				setSelectionShowView1(CalcInfo.cursorPosition);
    			}
    			if (!showView1.isFocused()) {
    			    showView1.requestFocus();
    			}
            }
        });
  		
		cursorLayout.addView(new View(context),
				new LayoutParams(1, LayoutParams.MATCH_PARENT, 0.1f));

		CustomButton forwardButton = new CustomButton(context);
		forwardButton.setText("→");
		forwardButton.setBackgroundColor(Color.rgb(255, 255, 255));
		forwardButton.setButtonColor(Color.rgb(192, 192, 192));
		forwardButton.setMargin(0, 5 * CalcInfo.density);
		forwardButton.setStrokeWidth(0, 1 * CalcInfo.density);
		forwardButton.setShadowWidth(0, 12 * CalcInfo.density);
		forwardButton.setTextSize(0, 25 * CalcInfo.density);
		forwardButton.setRound(0, 5 * CalcInfo.density);
		cursorLayout.addView(forwardButton,
				new LayoutParams(1, LayoutParams.MATCH_PARENT, 1));
  		
        // Mirror of the left arrow: moves right, stepping over √(, ln(, a three-letter function
        // with its "(", or a bracketed memory reference in one go.
        forwardButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (cancelableProcess.isRunning()) {
                    return;
                }

    			if (CalcInfo.cursorPosition < CalcInfo.calculateValue.length()) {
        			int adjustVal = 1;

        			String s = "";
        			// Each token check needs enough characters after the cursor. For "sin(2" with
        			// the cursor at 0, substring 0..3 is "sin", so the cursor moves to 4, after
        			// the "(".
        			if (CalcInfo.cursorPosition < CalcInfo.calculateValue.length() - 1) {
		    			s = CalcInfo.calculateValue.substring(CalcInfo.cursorPosition, CalcInfo.cursorPosition + 1);
		    			if (s.equals("√")) {
		    				adjustVal = 2;
		    			} else if (s.equals("[")) {
		    			    // Steps to just past the closing "]".
		    			    adjustVal = 1 + CalcInfo.calculateValue.indexOf("]", CalcInfo.cursorPosition + 1) - CalcInfo.cursorPosition;
    			    	}
    				}
    				if (CalcInfo.cursorPosition < CalcInfo.calculateValue.length() - 2 &&
		    				CalcInfo.calculateValue.substring(CalcInfo.cursorPosition, CalcInfo.cursorPosition + 2).equals("ln")) {
		    				adjustVal = 3;
		    		}
    				if (CalcInfo.cursorPosition < CalcInfo.calculateValue.length() - 3) {
		    			s = CalcInfo.calculateValue.substring(CalcInfo.cursorPosition, CalcInfo.cursorPosition + 3);
		    			if (s.equals("log") || s.equals("sin") || s.equals("cos") || s.equals("tan")) {
		    				adjustVal = 4;
		    			}
		    		}
    				CalcInfo.cursorPosition += adjustVal;
    				setSelectionShowView1(CalcInfo.cursorPosition);
    			}
    			if (!showView1.isFocused()) {
    			    showView1.requestFocus();
    			}
            }
        });
  		
		cursorLayout.addView(new View(context),
				new LayoutParams(1, LayoutParams.MATCH_PARENT, 0.3f));
		
		// Keypad of six rows of five CustomButtons, all sharing one click listener that passes
		// their label text to pushButton.
		LinearLayout keyLayout = new LinearLayout(context);
		keyLayout.setBackgroundColor(Color.rgb(224, 224, 224));
		keyLayout.setOrientation(LinearLayout.VERTICAL);
		keyLayout.setPadding(0, 15, 0, 15);
		addView(keyLayout, new LayoutParams(
				LayoutParams.MATCH_PARENT, 2, 2));

		CustomButton buttons[][] = new CustomButton[BUTTON_ROW][BUTTON_COL];
		// The labels double as the commands pushButton receives, so changing a label changes what
		// the key does.
		String[][] labels = { { "C", "CE",
				"log", "ln", "↶" }, { "e", "√",
				"(", ")", "^" }, { "π", "7",
				"8", "9", "÷" }, { "sin", "4",
				"5", "6", "×" }, { "cos", "1",
				"2", "3", "-" }, { "tan", ".",
				"0", "=", "+" } };
		// Fill colour of each key, indexed the same way as labels.
		int[][] colors = { {
				Color.rgb(255, 128, 128),
				Color.rgb(255, 192, 128),
				Color.rgb(255, 248, 232),
				Color.rgb(255, 248, 232),
				Color.rgb(192, 255, 192) }, {
				Color.rgb(255, 248, 232),
				Color.rgb(255, 248, 232),
				Color.rgb(255, 248, 232),
				Color.rgb(255, 248, 232),
				Color.rgb(160, 192, 255) }, {
				Color.rgb(255, 248, 232),
				Color.rgb(192, 192, 192),
				Color.rgb(192, 192, 192),
				Color.rgb(192, 192, 192),
				Color.rgb(160, 192, 255) }, {
				Color.rgb(222, 192, 255),
				Color.rgb(192, 192, 192),
				Color.rgb(192, 192, 192),
				Color.rgb(192, 192, 192),
				Color.rgb(160, 192, 255) }, {
				Color.rgb(222, 192, 255),
				Color.rgb(192, 192, 192),
				Color.rgb(192, 192, 192),
				Color.rgb(192, 192, 192),
				Color.rgb(160, 192, 255) }, {
				Color.rgb(222, 192, 255),
				Color.rgb(192, 192, 192),
				Color.rgb(192, 192, 192),
				Color.rgb(255, 222, 222),
				Color.rgb(160, 192, 255) } };
		LinearLayout[] buttonLayout = new LinearLayout[BUTTON_ROW];
				
		for (int i = 0; i < BUTTON_ROW; i++) {
			buttonLayout[i] = new LinearLayout(context);
			buttonLayout[i].setOrientation(LinearLayout.HORIZONTAL);
			keyLayout.addView(buttonLayout[i],
					new LayoutParams(LayoutParams.MATCH_PARENT, 1, 1));
			for (int j = 0; j < BUTTON_COL; j++) {
				buttons[i][j] = new CustomButton(context);
				if (labels[i][j].equals("=")) {
					buttons[i][j].setGestureDetector(gestureDetector);
				}
				buttons[i][j].setText(labels[i][j]);
				buttons[i][j].setBackgroundColor(Color.rgb(224,
						224, 224));
				buttons[i][j].setButtonColor(colors[i][j]);
				buttons[i][j].setMargin(0, 5 * CalcInfo.density);
				buttons[i][j].setStrokeWidth(0, 2 * CalcInfo.density);
				buttons[i][j].setShadowWidth(0, 15 * CalcInfo.density);
				buttons[i][j].setTextSize(0, 35 * CalcInfo.density);
				buttons[i][j].setRound(0, 5 * CalcInfo.density);
				buttonLayout[i].addView(buttons[i][j],
						new LayoutParams(1, LayoutParams.MATCH_PARENT, 1));
				buttons[i][j].setOnClickListener(new CustomButtonClickListener());
			}
		}
		
		// setText1 and setText3 size their text from view widths and heights, which are zero
		// before the first layout, so the first render waits for a global layout pass.
		if (showView1.getWidth() == 0) { 
		    final boolean[] flg = {true};
    		ViewTreeObserver viewTreeObserver = showView1.getViewTreeObserver(); 
    		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    		    @Override
    		    public void onGlobalLayout() {
    		        // The flag limits the work to the first layout callback; the listener itself
    		        // stays registered.
    		        if (flg[0]) {
    		            flg[0] = false;
    		            setText1(false);
    	    	        setText3();
    		        }
    		    }
    		});
		} else {
	        setText1(false);
	        setText3();
		}
	}
	
	/**
	 * Must be called before a key or arrow is pressed, since their listeners call isRunning on
	 * this static field.
	 */
	public void setCancelableProcess(CancelableProcess cancelableProcess) {
	    CalculateView.cancelableProcess = cancelableProcess;
	}

	/**
	 * Click listener shared by every keypad button.
	 */
	private class CustomButtonClickListener implements OnClickListener {
		public void onClick(View view) {
		    
            if (CalculateView.cancelableProcess.isRunning()) {
                return;
            }

			String s = ((CustomButton) view).getText().toString();
	    	pushButton(s);
	    	// Any edit clears the old answer; "=" leaves the answer area alone because the
	    	// evaluation's finish callback fills it.
	    	setText1(!s.equals("="));
			if (!showView1.isFocused()) {
			    showView1.requestFocus();
			}
	    	MainActivity.initOpenMemoryListFlg();
		}
	}

	/**
	 * Replaces the whole expression from outside the keypad: null becomes empty, the cursor goes
	 * to the end, and the answer is cleared.
	 */
	public static void setCalculateValue(String calculateValue) {
		if (calculateValue == null) {
			calculateValue = "";
		}
		CalcInfo.calculateValue = calculateValue;
		CalcInfo.cursorPosition = CalcInfo.calculateValue.length();
		setText1(true);
	}

	/**
	 * Redraws the expression at the largest fitting size between 10 and 35 dp, restores the
	 * selection, and when ansFlg is true clears both the shown answer and CalcInfo.answer.
	 */
	public static void setText1(boolean ansFlg) {

		String addSpCalculateValue = addCommaAll(CalcInfo.calculateValue);
		int width = showView1.getWidth() - showView1.getCompoundPaddingLeft()
				- showView1.getCompoundPaddingRight();
		// Height available for text, leaving 4 dp of slack inside the scroll view.
		float height = scrollView1.getHeight() - 4 * CalcInfo.density;
		float minSize = 10 * CalcInfo.density;
		float maxSize = 35 * CalcInfo.density;
		float size = searchTextSize(showView1.getPaint(), addSpCalculateValue,
				width, height, minSize, maxSize, false);
		showView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		showView1.setText(addSpCalculateValue);
		// Runs after setText so the cursor index is mapped against the new display text.
		setSelectionShowView1(CalcInfo.cursorPosition);

		if (ansFlg) {
			showView3.setText("");
			CalcInfo.answer = null;
		}
	}
	
	/**
	 * Turns an expression index into a display offset by counting only characters that are neither
	 * line breaks nor commas. For display "1,234" and index 3, the third counted character sits at
	 * display index 3, so the selection goes to 4. An index of 0, or one beyond the counted
	 * characters, leaves the selection at 0.
	 */
	private static void setSelectionShowView1(int cursorPosition) {
        String s = showView1.getText().toString();
        int len = s.length();
        int pos = 0, cnt = 0;
        if (cursorPosition > 0) {
            // Line breaks and commas are display only and are not counted.
            for (int i = 0; i < len; i++) {
                String t = s.substring(i, i + 1);
                if (!t.equals("\n") && !t.equals(",")) {
                    cnt++;
                    if (cnt == cursorPosition) {
                        pos = i + 1;
                        break;
                    }
                }
            }
        }
        showView1.setSelection(pos);
	}

    /**
     * Evaluates the current expression after converting it to the evaluator's syntax. answerValue
     * becomes the plain-digit form of the answer, or empty when there is none. Exceptions pass
     * straight to the caller.
     */
    private static void startCalc() throws CancelException, LargeValueException {
        CalcInfo.answer = Calculate.startCalc(changeCalculateValue(CalcInfo.calculateValue));
        CalcInfo.answerValue = "";
        if (CalcInfo.answer != null) {
            CalcInfo.answerValue = CalcInfo.answer.toPlainString();
        }
    }

	/**
	 * Shows CalcInfo.answer as formatted by Calculate.changeSignificantDigits. The result is
	 * parsed as HTML, so the size search measures the plain text while the view gets the styled
	 * text.
	 */
	public static void setText3() {
		Spanned answer = Html.fromHtml(addCommaAll(Calculate
				.changeSignificantDigits(CalcInfo.answer, true)));
		int width = showView3.getWidth() - showView3.getCompoundPaddingLeft()
				- showView3.getCompoundPaddingRight();
		float height = scrollView3.getHeight() - 4 * CalcInfo.density;
		float minSize = 10 * CalcInfo.density;
		float maxSize = 35 * CalcInfo.density;
		// signFlg true adds the rule, in searchTextSize, that the text from "×10" onward must
		// start on the last line.
		float size = searchTextSize(showView3.getPaint(), answer.toString(),
				width, height, minSize, maxSize, true);
		showView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		showView3.setText(answer);
		scrollView3.fullScroll(View.FOCUS_DOWN);
	}

	/**
	 * Inserts thousands separators into each run of integer digits in an expression or answer;
	 * null gives "".
	 */
	public static String addCommaAll(String s) {

		if (s == null) {
			return "";
		}
		
		String prevStr, currentStr;
		String numStr, headStr;
		
		int len = s.length();
		for (int i = 0; i < len; i++) {
			int en = i + 1;
			currentStr = s.substring(i, en);
			prevStr = (i > 0) ? s.substring(i - 1, i) : "";
			// Stops at the first "<", so HTML markup and everything after it is left as it is.
			if (currentStr.equals("<")) {
				break;
			}
			// A run starts only at a digit that does not follow a digit or ".", so fractional
			// digits are never grouped: "1234.5678+12" becomes "1,234.5678+12".
			if (!prevStr.matches("[0-9]") && !prevStr.equals(".") && currentStr.matches("[0-9]")) {
				while (en < len && s.substring(en, en + 1).matches("[0-9]")) {
					en++;
				}
				if (en < len) {
					numStr = s.substring(i, en);
					// Runs that start with 0, such as "0" or "007", are kept unchanged.
					if (!numStr.matches("0[0-9]*")) {
						headStr = s.substring(0, i) + addComma(numStr);
					} else {
						headStr = s.substring(0, i) + numStr;
					}
					s = headStr + s.substring(en);
					len = s.length();
					// Continue at the character that ends the number, so a "<" there stops the loop.
					i = headStr.length() - 1;
				} else {
					// The run reaches the end of the string, so nothing follows it and the result
					// is returned at once.
					if (!s.substring(i, len).matches("0[0-9]*")) {
						s = s.substring(0, i) + addComma(s.substring(i, len));
					}
					return s;
				}
			}
		}
		
		return s;
	}

	private static String addComma(String s) {
		// Grouping is always the comma that the cursor mapping skips, whatever the device's locale.
		// The run holds only digits, so BigDecimal takes it exactly.
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		BigDecimal bd = new BigDecimal(s);
		return nf.format(bd);
	}

	/**
	 * Binary search over font sizes. It tries the midpoint and greedily fills at most as many
	 * lines as the height holds, then recurses into the upper half if all the text fit and into
	 * the lower half if not.
	 */
	private static float searchTextSize(TextPaint paint, String s, float width,
			float height, float minSize, float maxSize, boolean signFlg) {
		// Midpoint rounded down after adding 1; with density 1 the first try for 10..35 is 23.
		float size = (int) ((minSize + maxSize + 1) / 2);
		paint.setTextSize(size);

		// getFontMetrics(null) returns the line spacing, so this is the number of whole lines that
		// fit; with 0 lines, non-empty text stays unconsumed and counts as not fitting.
		int lineCount = (int) (height / paint.getFontMetrics(null));
		String str = s;
		boolean powFlg = false;
		for (int i = 0; i < lineCount; i++) {
		    int pos = searchRowSize(paint, str, width, 0, str.length());
		    // With signFlg set, a row that breaks after "×10" has started marks the size as too
		    // large, even when all the lines fit.
		    if (signFlg && pos != str.length()) {
		        int powPos = str.indexOf("×10");
		        if (powPos != -1 && powPos < pos) {
		            powFlg = true;
		        }
	        }
			str = str.substring(pos);
			if (str.length() == 0) {
				break;
			}
		}

		// Trace with density 1: 23 fits, 29 fails, 26 fits, 28 fails, 27 fits, and in the range
		// 27..28 the size 28 fails again, so the result is 27. Empty text always fits, so it
		// climbs to the maximum.
		if (!powFlg && str.length() <= 0) {
			if (minSize + 1 < maxSize) {
				size = searchTextSize(paint, s, width, height, size, maxSize, signFlg);
			}
		} else {
			if (minSize + 1 < maxSize) {
				size = searchTextSize(paint, s, width, height, minSize, size, signFlg);
			} else {
				// The range is down to one step and this size failed, so the answer is one below
				// it.
				size = (int)size - 1;
			}
		}
		return size;
	}

	/**
	 * Binary search for the longest prefix of s, between st and en characters long, whose measured
	 * width stays within width; each step measures from the start of s. With 10-pixel characters,
	 * "12345" and width 25: 3 characters (30) fail, 2 (20) fit, 3 fails again, result 2. A result
	 * of 0 means not even one character fits.
	 */
	private static int searchRowSize(TextPaint paint, String s, float width, int st, int en) {
		int p = (st + en + 1) / 2;
		float len = paint.measureText(s.substring(0, p));
		if (width >= len) {
			if (st + 1 >= en) {
				return p;
			} else {
				p = searchRowSize(paint, s, width, p, en);
			}
		} else {
			if (st + 1 >= en) {
				p--;
			} else {
				p = searchRowSize(paint, s, width, st, p);
			}
		}
		return p;
	}

	/**
	 * Resets the shared calculator state to its starting values, including the one-entry history
	 * and the cache of computed memory values; the views are not redrawn here.
	 */
	public void clearData() {
		CalcInfo.historyList = new ArrayList<>();
		CalcInfo.historyList.add("");
		CalcInfo.calcInfoMap = new HashMap<>();
		CalcInfo.calculateValue = "";
		CalcInfo.answerValue = "";
		CalcInfo.cursorPosition = 0;
	}

	/**
	 * Empties the expression and records the empty state in history, so undo can bring back what
	 * was there, then redraws and clears the answer.
	 */
	public static void clear() {
		CalcInfo.calculateValue = "";
		CalcInfo.cursorPosition = 0;
		addHistoryList(CalcInfo.calculateValue);
		setText1(true);
	}

	/**
	 * Rewrites a display expression into the evaluator's syntax: inserts "・" where two operands
	 * touch, closes any unclosed "(", and renames symbols and functions.
	 */
	private static String changeCalculateValue(String b) {
		String prevStr;
		String currentStr;
		int len = b.length();
		// The first branch inserts after e, π, ")" or "]" unless an operator, ")" or operand start
		// follows. The second inserts before e, π, √, "(", "[" or a function letter, unless the
		// previous character is an operator, √, "(" or one of g, n, s, o, which keeps sin(, cos(
		// and log( whole. "2π" becomes "2・π" and ")(" becomes ")・(".
		for (int i = 1; i < len; i++) {
			prevStr = b.substring(i - 1, i);
			currentStr = b.substring(i, i + 1);
			if (prevStr.matches("[e\u03c0)\\]]")
					&& !currentStr.matches("[\\^÷・×\\-+)e\u03c0√(lsct]")) {
				b = b.substring(0, i) + "・" + b.substring(i);
				len++;
			} else if (!prevStr.matches("[\\^÷・×\\-+√(gnso]")
					&& currentStr.matches("[e\u03c0√(\\[lsct]")) {
				b = b.substring(0, i) + "・" + b.substring(i);
				len++;
			}
		}
		// Counts net open parentheses; a negative count appends nothing.
		int closeCnt = 0;
		for (int i = 0; i < len; i++) {
			if (b.substring(i, i + 1).equals("(")) {
				closeCnt++;
			}
			if (b.substring(i, i + 1).equals(")")) {
				closeCnt--;
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < closeCnt; i++) {
			sb.append(")");
		}
		b += sb.toString();
		// "log(" is renamed to "log10(" before "ln(" becomes "log(", so the natural log is not
		// then turned into log10.
		return b.replaceAll("×", "*").replaceAll("÷", "/")
				.replaceAll("π", "P").replaceAll("e", "E")
				.replaceAll("√", "sqrt").replaceAll("log\\(", "log10\\(")
				.replaceAll("ln\\(", "log\\(");
	}

	/**
	 * Applies one key press to the expression and cursor. Edits that change the expression go
	 * through addHistoryList so "↶" can step back; rejected presses return without changing
	 * anything.
	 */
	private void pushButton(String btnStr) {
		// Tidies the stored expression (implicit × signs, closing parentheses, empty calls
		// removed), moves the cursor to the end and records it in history before evaluating.
		if (btnStr.equals("=")) {
			CalcInfo.calculateValue = adjustCalculateValue(CalcInfo.calculateValue);
			CalcInfo.cursorPosition = CalcInfo.calculateValue.length();
            addHistoryList(CalcInfo.calculateValue);

            // finish shows the answer on success and an error dialog otherwise; cancelled shows a
            // cancel dialog.
            cancelableProcess.setProcessListener(new ProcessListener() {
                @Override
                void process() throws CancelException, LargeValueException {
                    startCalc();
                }
                @Override
                void finish(Boolean calcCompFlg) {
                    if (calcCompFlg) {
                        setText3();
                    } else {
                        showDialogMessage(R.string.calculate_error_title, R.string.calculate_error_message, context);
                    }
                }
                @Override
                void cancelled() {
                    showDialogMessage(R.string.calculate_cancel_title, R.string.calculate_cancel_message, context);
                }
            });
            cancelableProcess.start();
		} else if (btnStr.equals("C")) {
			CalcInfo.calculateValue = "";
			CalcInfo.cursorPosition = CalcInfo.calculateValue.length();
			addHistoryList(CalcInfo.calculateValue);
		} else if (btnStr.equals("CE")) {
			String s;
			if (CalcInfo.cursorPosition > 0) {
				if (CalcInfo.cursorPosition > 1) {
					s = CalcInfo.calculateValue.substring(CalcInfo.cursorPosition - 1, CalcInfo.cursorPosition);
					if (s.equals("(")) {
    					if (CalcInfo.calculateValue.substring(CalcInfo.cursorPosition - 2, CalcInfo.cursorPosition - 1).equals("√")) {
    						CalcInfo.calculateValue = CalcInfo.calculateValue.substring(0, CalcInfo.cursorPosition - 2) + 
    								CalcInfo.calculateValue.substring(CalcInfo.cursorPosition);
    						CalcInfo.cursorPosition -= 2;
    						addHistoryList(CalcInfo.calculateValue);
    						return;
    					}
    					if (CalcInfo.cursorPosition > 2) {
    						if (CalcInfo.calculateValue.substring(CalcInfo.cursorPosition - 3, CalcInfo.cursorPosition - 1).equals("ln")) {
	    						CalcInfo.calculateValue = CalcInfo.calculateValue.substring(0, CalcInfo.cursorPosition - 3) + 
	    								CalcInfo.calculateValue.substring(CalcInfo.cursorPosition);
	    						CalcInfo.cursorPosition -= 3;
	    						addHistoryList(CalcInfo.calculateValue);
	    						return;
	    					}
    					}
	    				if (CalcInfo.cursorPosition > 3) {
	    					s = CalcInfo.calculateValue.substring(CalcInfo.cursorPosition - 4, CalcInfo.cursorPosition - 1);
	    					if (s.equals("log") || s.equals("sin") || s.equals("cos") || s.equals("tan")) {
		    					CalcInfo.calculateValue = CalcInfo.calculateValue.substring(0, CalcInfo.cursorPosition - 4) + 
		    							CalcInfo.calculateValue.substring(CalcInfo.cursorPosition);
		    					CalcInfo.cursorPosition -= 4;
		    					addHistoryList(CalcInfo.calculateValue);
	    						return;
	    					}
	    				}
    				} else if (s.equals("]")) {
    					// If no "[" comes before it, the "]" is removed as a single character
    					// below.
    					int pos2 = CalcInfo.calculateValue.lastIndexOf("[", CalcInfo.cursorPosition - 1);
    					if (pos2 != -1) {
        					CalcInfo.calculateValue = CalcInfo.calculateValue.substring(0, pos2) + 
        							CalcInfo.calculateValue.substring(CalcInfo.cursorPosition);
        					CalcInfo.cursorPosition = pos2;
        					addHistoryList(CalcInfo.calculateValue);
        					return;
    					}
    				}
				}
				CalcInfo.calculateValue = CalcInfo.calculateValue.substring(0, CalcInfo.cursorPosition - 1) + 
						CalcInfo.calculateValue.substring(CalcInfo.cursorPosition);
				CalcInfo.cursorPosition--;
				addHistoryList(CalcInfo.calculateValue);
			}
		} else if (btnStr.equals("↶")) {
            // Undo drops the newest history entry and restores the one before it, with the cursor
            // at the end: history ["", "1", "12"] becomes ["", "1"] and the expression becomes
            // "1". The base entry is never removed.
            int cnt = CalcInfo.historyList.size();
            if (cnt > 1) {
                CalcInfo.calculateValue = CalcInfo.historyList.get(cnt - 2);
                CalcInfo.historyList.remove(cnt - 1);
                CalcInfo.cursorPosition = CalcInfo.calculateValue.length();
            }
        } else {
			// s1 is the text inserted at the cursor; sn is text placed after it that the cursor
			// does not pass.
			String s1 = btnStr;
			String sn = "";
	        // Operators, constants, parentheses and functions are refused directly after a ".".
	        if (btnStr.matches("[e\u03c0√()^÷×\\-+]") || btnStr.equals("log") || 
	        		btnStr.equals("ln") || btnStr.equals("sin") || btnStr.equals("cos") || btnStr.equals("tan")) {
	            if (CalcInfo.cursorPosition > 0 && CalcInfo.calculateValue.substring(CalcInfo.cursorPosition - 1, CalcInfo.cursorPosition).equals(".")) { return; }
	        }
	        // Typing e, π or ")" in front of an operand appends a "×" after it, and the cursor
	        // stops before that "×".
	        if (btnStr.matches("[e\u03c0)]") && CalcInfo.cursorPosition < CalcInfo.calculateValue.length() && 
	                !CalcInfo.calculateValue.substring(CalcInfo.cursorPosition, CalcInfo.cursorPosition + 1).matches("[e\u03c0√()^÷×\\-+lsct]")) { 
	            sn = "×"; 
	        }
	        // Function keys insert their name followed by an opening parenthesis.
	        if (btnStr.equals("√")) { s1 += "("; }
	        if (btnStr.equals("log")) { s1 += "("; }
	        if (btnStr.equals("ln")) { s1 += "("; }
	        if (btnStr.equals("sin")) { s1 += "("; }
	        if (btnStr.equals("cos")) { s1 += "("; }
	        if (btnStr.equals("tan")) { s1 += "("; }
	        // Binary operators: only "-" may start the expression or follow "(", where it acts as
	        // a sign.
	        if (btnStr.matches("[\\^÷×\\-+]")) {
	            String s2 = "";
	            if (CalcInfo.cursorPosition > 0) {
	                s2 = CalcInfo.calculateValue.substring(CalcInfo.cursorPosition - 1, CalcInfo.cursorPosition);
	            }
	            if (!btnStr.equals("-") && (s2.equals("") || s2.equals("("))) { return; }
	            // Two operators in a row. If the earlier one is a leading sign, "-" replaces it
	            // and any other operator deletes it. After ^, ÷ or ×, a "-" goes in as "(-", so
	            // "3×" becomes "3×(-". Otherwise the new operator replaces the old one, so "3+"
	            // followed by "×" gives "3×".
	            if (s2.matches("[\\^÷×\\-+]")) {
	                String s3 = "";
	                if (CalcInfo.cursorPosition > 1) {
	                    s3 = CalcInfo.calculateValue.substring(CalcInfo.cursorPosition - 2, CalcInfo.cursorPosition - 1);
	                }
	                boolean replaceFlg;
	                if (s3.equals("") || s3.equals("(")) {
	                    if (btnStr.equals("-")) {
	                        replaceFlg = true;
	                    } else {
	                        CalcInfo.calculateValue = CalcInfo.calculateValue.substring(0, CalcInfo.cursorPosition - 1) + 
	                                CalcInfo.calculateValue.substring(CalcInfo.cursorPosition);
	                        CalcInfo.cursorPosition--;
	                        addHistoryList(CalcInfo.calculateValue);
	                        return;
	                    }
	                } else {
	                    if (btnStr.equals("-") && s2.matches("[\\^÷×]")) {
	                        replaceFlg = false;
	                        s1 = "(-";
	                    } else {
	                        replaceFlg = true;
	                    }
	                }
	                if (replaceFlg) { 
	                    CalcInfo.calculateValue = CalcInfo.calculateValue.substring(0, CalcInfo.cursorPosition - 1) + 
	                            s1 + CalcInfo.calculateValue.substring(CalcInfo.cursorPosition);
	                    addHistoryList(CalcInfo.calculateValue);
	                    return;
	                }
	            }
	            // An operator just after the cursor is overwritten rather than doubled.
	            if (CalcInfo.cursorPosition < CalcInfo.calculateValue.length() && 
	                    CalcInfo.calculateValue.substring(CalcInfo.cursorPosition, CalcInfo.cursorPosition + 1).matches("[\\^÷×\\-+]")) {
	                CalcInfo.calculateValue = CalcInfo.calculateValue.substring(0, CalcInfo.cursorPosition) + 
	                        s1 + CalcInfo.calculateValue.substring(CalcInfo.cursorPosition + 1);
	                CalcInfo.cursorPosition++;
	                addHistoryList(CalcInfo.calculateValue);
	                return;
	            }
	        }
	        // A "." is refused if the number around the cursor, meaning the run of digits and dots
	        // on both sides, already contains one.
	        if (btnStr.equals(".")) {
        		int stPos = CalcInfo.cursorPosition;
	            while (stPos > 0 && CalcInfo.calculateValue.substring(stPos - 1, stPos).matches("[0-9.]")) {
	                stPos--;
	            }
        		int enPos = CalcInfo.calculateValue.length();
	            for (int i = CalcInfo.cursorPosition; i < CalcInfo.calculateValue.length(); i++) {
	                if (!CalcInfo.calculateValue.substring(i, i + 1).matches("[0-9.]")) {
	                    enPos = i;
	                    break;
	                }
	            }
	            if (CalcInfo.calculateValue.substring(stPos, enPos).contains(".")) {
	                return;
	            }
	        }
	        // A digit is refused when the digits before the cursor in the same number are all
	        // zeros: "0" followed by "7" stays "0", while "0." followed by "7" gives "0.7".
	        if (btnStr.matches("[0-9]")) {
	            int stPos = CalcInfo.cursorPosition;
	            while (stPos > 0 && CalcInfo.calculateValue.substring(stPos - 1, stPos).matches("[0-9.]")) {
	                stPos--;
	            }
	            if (stPos < CalcInfo.cursorPosition) {
	                boolean zeroFlg = true;
	                for (int i = stPos; i < CalcInfo.cursorPosition; i++) {
	                    if (!CalcInfo.calculateValue.substring(i, i + 1).equals("0")) {
	                        zeroFlg = false;
	                        break;
	                    }
	                }
	                if (zeroFlg) {
	                    return;
	                }
	            }
	        }
	        // Digits and dots get an implicit "×" against e, π, ")" or "]" before them and against
	        // "[" after them.
	        if (btnStr.matches("[0-9.]")) {
	            if (CalcInfo.cursorPosition > 0 && CalcInfo.calculateValue.substring(CalcInfo.cursorPosition - 1, CalcInfo.cursorPosition).matches("[e\u03c0)\\]]")) {
	                s1 = "×" + s1;
	            }
	            if (CalcInfo.cursorPosition < CalcInfo.calculateValue.length() && CalcInfo.calculateValue.substring(CalcInfo.cursorPosition, CalcInfo.cursorPosition + 1).equals("[")) {
	                sn = "×";
	            }
	        }
			// The cursor advances past s1 only, leaving any sn after it.
			CalcInfo.calculateValue = CalcInfo.calculateValue.substring(0, CalcInfo.cursorPosition) + s1 + sn + CalcInfo.calculateValue.substring(CalcInfo.cursorPosition);
			CalcInfo.cursorPosition += s1.length();
			addHistoryList(CalcInfo.calculateValue);
		}
	}
	
	/**
	 * Appends only when the value differs from the newest entry, so repeated identical states
	 * count once; the list must hold at least one entry.
	 */
	public static void addHistoryList(String historyValue) {
		if (!CalcInfo.historyList.get(CalcInfo.historyList.size() - 1).equals(historyValue)) {
			CalcInfo.historyList.add(historyValue);
		}
	}

	/**
	 * Tidies the expression before it is shown and evaluated: inserts "×" after e, π or ")" when
	 * an operand follows, closes unclosed "(", and removes empty parentheses.
	 */
	public static String adjustCalculateValue(String b) {
		String prevStr;
		String currentStr;
		int len = b.length();
		for (int i = 1; i < len; i++) {
			prevStr = b.substring(i - 1, i);
			currentStr = b.substring(i, i + 1);
			if (prevStr.matches("[e\u03c0)]")
					&& !currentStr.matches("[\\^÷×\\-+e\u03c0√()lsct]")) {
				b = b.substring(0, i) + "×" + b.substring(i);
				len++;
			}
		}
		int closeCnt = 0;
		for (int i = 0; i < len; i++) {
			if (b.substring(i, i + 1).equals("(")) {
				closeCnt++;
			}
			if (b.substring(i, i + 1).equals(")")) {
				closeCnt--;
			}
		}
		if (closeCnt > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < closeCnt; i++) {
				sb.append(")");
			}
			b += sb.toString();
		}
		// Removal repeats because dropping one pair can expose another: "2×sin(" becomes "2×sin()"
		// and then "2×", and "(())" becomes "()" and then "".
		while (b.contains("()")) {
			while (b.contains("√()") || b.contains("log()") || b.contains("ln()") || b.contains("sin()") || b.contains("cos()") || b.contains("tan()")) {
				b = b.replaceAll("√\\(\\)", "").replaceAll("log\\(\\)", "").replaceAll("ln\\(\\)", "").replaceAll("sin\\(\\)", "").replaceAll("cos\\(\\)", "").replaceAll("tan\\(\\)", "");
			}
			b = b.replaceAll("\\(\\)", "");
		}
		return b;
	}
	
	/**
	 * Inserts a memory reference at the cursor, adding "×" before it unless an operator or "("
	 * comes first, and after it unless an operator or ")" follows. The cursor moves past the
	 * reference and any leading "×" but stays before a trailing one.
	 */
	public static void addMemoryValue(String memoryValue) {
		String sn = "";

		if (CalcInfo.cursorPosition > 0 && !CalcInfo.calculateValue.substring(CalcInfo.cursorPosition - 1, CalcInfo.cursorPosition).matches("[\\^÷×\\-+(]")) {
			memoryValue = "×" + memoryValue;
		}
		if (CalcInfo.cursorPosition < CalcInfo.calculateValue.length() && !CalcInfo.calculateValue.substring(CalcInfo.cursorPosition, CalcInfo.cursorPosition + 1).matches("[\\^÷×\\-+)]")) { 
			sn = "×"; 
		}
		CalcInfo.calculateValue = CalcInfo.calculateValue.substring(0, CalcInfo.cursorPosition) + memoryValue + sn + CalcInfo.calculateValue.substring(CalcInfo.cursorPosition);
		CalcInfo.cursorPosition += memoryValue.length();
        addHistoryList(CalcInfo.calculateValue);
        setText1(true);
	}

	/**
	 * Re-evaluates numbered memory entries, and the main expression when it is affected, inside
	 * the cancelable process. recalcNoList names the changed entries as "[n]"; null or empty means
	 * everything is recalculated.
	 */
	public static void recalculate(final List<String> recalcNoList, 
	                               final CancelableProcess cancelableProcess, 
	                               final MemoryListActivity memoryListAct, 
	                               final RecalculateListener recalculateListener) {
        // Extends the caller's recalcNoList in place with every entry whose formula mentions a
        // listed one, repeating until a pass adds nothing. If [2] uses [1] and [3] uses [2], the
        // list ["[1]"] grows to ["[1]", "[2]", "[3]"] in one pass, because the inner check sees
        // entries added earlier in that pass; a second pass confirms there is no growth.
        if (recalcNoList != null && recalcNoList.size() > 0) {
            while (true) {
                int befCnt = recalcNoList.size();
                // Scans slots [1] to [99].
                for (int i = 0; i < 99; i++) {
                    String s = "[" + (i + 1) + "]";
                    String calculateData = CalcInfo.memoryListDataMap.get("calc" + s);
                    if (calculateData == null) {
                        continue;
                    }
                    boolean chk = false;
                    for (String recalcNo : recalcNoList) {
                        if (calculateData.contains(recalcNo)) {
                            chk = true;
                            break;
                        }
                    }
                    if (chk && !recalcNoList.contains(s)) {
                        recalcNoList.add(s);
                    }
                }
                if (befCnt == recalcNoList.size()) {
                    break;
                }
            }
        }
        final List<String> largeValueErrorNoList = new ArrayList<>();
        cancelableProcess.setProcessListener(new ProcessListener() {
            @Override
            void process() throws CancelException, LargeValueException {
                // 再計算
                if (recalcNoList != null && recalcNoList.size() > 0) {
                    for (String s : recalcNoList) {
                        // Cached values for the affected entries are dropped so they are
                        // recomputed below; with no list the whole cache is discarded.
                        CalcInfo.calcInfoMap.remove(s);
                    }
                } else {
                    CalcInfo.calcInfoMap = new HashMap<>();
                }
                // Passes repeat until one caches no new value. An entry whose evaluation returns
                // null or throws LargeValueException stays uncached and is tried again on the next
                // pass. Each repeating pass caches at least one more entry, so the loop ends.
                while (true) {
                    boolean retry = false;
                    for (int i = 0; i < CalcInfo.memoryListViewCnt; i++) {
                        String s = "[" + (i + 1) + "]";
                        String calculateData = CalcInfo.memoryListDataMap.get("calc" + s);
                        if (calculateData == null || calculateData.equals("")) {
                            CalcInfo.calcInfoMap.remove(s);
                            continue;
                        }
                        BigDecimal val = CalcInfo.calcInfoMap.get(s);
                        if (val == null) {
                            CalcDecimal calcDecimal = null;
                            try {
                                calcDecimal = Calculate.startCalc(changeCalculateValue(calculateData));
                            } catch (LargeValueException e) {
                                // Each overflowing slot is recorded once, for the error dialog.
                                if (!largeValueErrorNoList.contains(s)) {
                                    largeValueErrorNoList.add(s);
                                }
                            }
                            if (calcDecimal != null) {
                                CalcInfo.calcInfoMap.put(s, calcDecimal);
                                retry = true;
                            } else {
                                CalcInfo.calcInfoMap.remove(s);
                                continue;
                            }
                        }
                    }
                    if (!retry) {
                        break;
                    }
                }
                
                if (CalcInfo.calculateValue == null) {
                    CalcInfo.calculateValue = "";
                }
                // The main answer is recomputed when everything was recalculated or when the
                // expression references one of the changed entries.
                boolean startCalcFlg = (recalcNoList == null || recalcNoList.size() <= 0);
                if (!startCalcFlg) {
                    for (String s : recalcNoList) {
                        if (CalcInfo.calculateValue.contains(s)) {
                            startCalcFlg = true;
                            break;
                        }
                    }
                }
                if (startCalcFlg) {
                    CalcInfo.cursorPosition = CalcInfo.calculateValue.length();
                    startCalc();
                }
            }
            @Override
            void finish(Boolean calcCompFlg) {
                // On success, refreshes the memory list screen if one was given and otherwise the
                // main displays; the listener is told in either case.
                if (calcCompFlg) {
                    // メモリリスト再表示
                    if (memoryListAct != null) {
                        memoryListAct.showMemoryView();
                    } else {
                        setText1(false);
                        setText3();
                    }
                }
                if (recalculateListener != null) {
                    recalculateListener.finish(calcCompFlg);
                }
                setSelectionShowView1(CalcInfo.cursorPosition);
                // エラーメッセージ
                if (!largeValueErrorNoList.isEmpty()) {
                    StringBuilder noListSb = new StringBuilder();
                    List<String> noList = new ArrayList<>();
                    // Orders the failed slots by number, [1] to [99], and joins them with commas
                    // under the error message; the dialog uses the memory list screen's context
                    // when there is one.
                    for (int i = 0; i < 99; i++) {
                        String no = "[" + (i + 1) + "]";
                        if (largeValueErrorNoList.contains(no)) {
                            noList.add(no);
                        }
                    }
                    for (String no : noList) {
                        if (noListSb.length() > 0) {
                            noListSb.append(", ");
                        }
                        noListSb.append(no);
                    }
                    String message = context.getString(R.string.calculate_error_message);
                    if (memoryListAct != null) {
                        showDialogMessage(R.string.calculate_error_title, message + "\n" + noListSb.toString(), memoryListAct);
                    } else {
                        showDialogMessage(R.string.calculate_error_title, message + "\n" + noListSb.toString(), context);
                    }
                }
            }
            // On cancel the main answer is cleared and shown empty, and the memory list and
            // listener are updated as in finish.
            @Override
            void cancelled() {
                // キャンセルメッセージ
                showDialogMessage(R.string.calculate_cancel_title, R.string.calculate_cancel_message, cancelableProcess.getContext());
                CalcInfo.answer = null;
                CalcInfo.answerValue = "";
                setText3();
                // メモリリスト再表示
                if (memoryListAct != null) {
                    memoryListAct.showMemoryView();
                }
                if (recalculateListener != null) {
                    recalculateListener.cancelled();
                }
                setSelectionShowView1(CalcInfo.cursorPosition);
            }
        });
        cancelableProcess.start();
	}

	/**
	 * Shows a one-button dialog styled with DialogTheme; the OK button has no listener and only
	 * dismisses it. This overload takes the message as literal text.
	 */
	private static void showDialogMessage(int titleId, String message, Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogTheme));
        dialog.setTitle(titleId);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.button_ok, null);
        dialog.show();
	}

    /**
     * Same dialog, with the message given as a string resource.
     */
    private static void showDialogMessage(int titleId, int messageId, Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogTheme));
        dialog.setTitle(titleId);
        dialog.setMessage(messageId);
        dialog.setPositiveButton(R.string.button_ok, null);
        dialog.show();
    }
}
