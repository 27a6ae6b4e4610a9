/*
 * Shows the calculator's memory list: numbered rows, each holding a title, a stored formula and
 * its result, plus buttons to register, use, insert, delete, swap, move and clear rows. Row data
 * lives in shared CalcInfo maps under the keys "title[n]", "calc[n]" and "[n]"; saveData copies
 * the views into those maps, the row operations rewrite the maps, and showMemoryView with
 * setMemoryListData writes them back into the views. Formulas refer to rows by "[n]" tokens, so
 * every insert, delete, swap or move also renumbers those tokens in every row formula and in the
 * main formula CalcInfo.calculateValue. Handlers do nothing while cancelableProcess is running,
 * and results are recomputed through CalculateView.recalculate. Closing saves the rows and returns
 * RESULT_CLOSE, RESULT_USE or RESULT_EDIT to the caller.
 */
package com.talvotra.imaginarycalculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * メモリリストActivity
 */
public class MemoryListActivity extends Activity {
	
	/** リスト表示件数初期値 */
	public static final int DEFAULT_LIST_CNT = 10;
	
	/** 戻る結果 */
	public static final int RESULT_CLOSE = 1000;
	/** 戻る結果(メモリの値を使用した場合) */
	public static final int RESULT_USE = 1001;
	/** 戻る結果(メモリの計算式を編集メイン計算式として設定された場合) */
	public static final int RESULT_EDIT = 1002;
	
	/** リスト */
	private LinearLayout listView = null;
	
	/** 計算処理の実行制御を行うCancelableProcessクラス */
	private CancelableProcess cancelableProcess;

	/**
	 * Builds the whole screen in code under memoryListLinearLayout: a title bar with menu and
	 * close buttons, a scrolling row list, and a bottom bar with add, delete, initialise and
	 * close. CalcInfo.loadAllData runs first, before any view below reads CalcInfo values such as
	 * density and the button colours. The last step, showMemoryView, creates one row per
	 * CalcInfo.memoryListViewCnt.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memory_list);
		
		// 全データをロード
		CalcInfo.loadAllData(this);
		
		// 処理の実行制御を行うCancelableProcessのインスタンス生成
		cancelableProcess = new CancelableProcess(this);
		
		LinearLayout memoryListLayout = findViewById(R.id.memoryListLinearLayout);
		
		// The black outer background shows through the 3px margins of the light-blue inner layout,
		// which draws a 3px black frame around the screen.
		memoryListLayout.setBackgroundColor(Color.BLACK);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.rgb(192, 224, 255));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.setMargins(3, 3, 3, 3);
		memoryListLayout.addView(layout, params);
		
		// リストタイトル
		LinearLayout titleLayout = new LinearLayout(this);
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout.addView(titleLayout, params1);
		
		// タイトル
		TextView titleTextView = new TextView(this);
		
		titleTextView.setFocusable(true);
		titleTextView.setFocusableInTouchMode(true);
		titleTextView.setText(R.string.memory_list_title);
		titleTextView.setTextColor(Color.BLACK);
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * CalcInfo.density);
		titleTextView.setGravity(Gravity.CENTER_VERTICAL);
		titleTextView.setPadding((int)(10 * CalcInfo.density), 0, 0, 0);
		
		// Each child gets width 1 plus a share of the spare width by weight. In the title bar the
		// title, menu and close weights are 2.7, 0.7 and 1, so the title takes about 2.7/4.4 of
		// the bar. In the bottom bar add, delete and initialise take 1.5 each and close takes 1,
		// out of 5.5.
		final int layoutWidth = 1;
		final int layoutHeight = LayoutParams.MATCH_PARENT;
		final int space = 5;
		if (Locale.getDefault().equals(Locale.JAPAN)) {
			titleLayout.addView(titleTextView, new LinearLayout.LayoutParams(layoutWidth, layoutHeight, 2.7f));
		} else {
			titleLayout.addView(titleTextView, new LinearLayout.LayoutParams(layoutWidth, layoutHeight, 2.7f));
		}
		
		// メニュー
		CustomButton otherButton = new CustomButton(this);
		otherButton.setText(R.string.button_other);
		otherButton.setBackgroundColor(Color.rgb(192, 224, 255));
		otherButton.setButtonColor(CalcInfo.buttonColor1);
		otherButton.setMargin(0, space * CalcInfo.density);
		otherButton.setStrokeWidth(0, 1 * CalcInfo.density);
		otherButton.setShadowWidth(0, 15 * CalcInfo.density);
		otherButton.setTextSize(0, 15 * CalcInfo.density);
		otherButton.setRound(0, space * CalcInfo.density);
		// The menu offers "clear main formula" only while CalcInfo.calculateValue is non-empty,
		// and always offers "recalculate".
		otherButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 計算処理実行中なら処理を実行しない
				if (cancelableProcess.isRunning()) {
					return;
				}
				
				String other1 = getString(R.string.top_other_clear_main_formula);
				String other2 = getString(R.string.top_other_recalculate);
				String[] items;
				if (CalcInfo.calculateValue.equals("")) {
					items = new String[]{other2};
				} else {
					items = new String[]{other1, other2};
				}
				
				Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MemoryListActivity.this, R.style.DialogTheme));
				builder.setTitle(getString(R.string.top_other_title));
				// The choice is found by comparing the label text rather than the position,
				// because the item array has one or two entries.
				final String[] itemArray = items;
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int count = listView.getChildCount();
						if (itemArray[which].equals(other1)) {
							Builder confirm = new AlertDialog.Builder(new ContextThemeWrapper(MemoryListActivity.this, R.style.DialogTheme));
							confirm.setTitle(R.string.confirm_clear_main_formula_title);
							confirm.setMessage(getString(R.string.confirm_clear_main_formula_message, CalcInfo.calculateValue));
							confirm.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Clearing the main formula changes which rows may be
									// registered, so updateRegistButton re-evaluates every row's
									// register button afterwards.
									CalculateView.clear();
									updateRegistButton();
								}
							});
							confirm.setNegativeButton(R.string.button_cancel, null);
							confirm.show();
						} else if (itemArray[which].equals(other2)) {
							// saveData runs first so that titles typed into the rows and the
							// current row count are in the maps before recalculate(null, ...)
							// reads them.
							saveData();
							CalculateView.recalculate(null, cancelableProcess, MemoryListActivity.this, null);
						}
					}
				});
				builder.setNegativeButton(R.string.button_cancel, null);
				builder.create().show();
			}
		});
		titleLayout.addView(otherButton, new LinearLayout.LayoutParams(layoutWidth, layoutHeight, 0.7f));
		
		// 閉じるボタン
		CustomButton closeButton = new CustomButton(this);
		closeButton.setText(R.string.button_close);
		closeButton.setBackgroundColor(Color.rgb(192, 224, 255));
		closeButton.setButtonColor(CalcInfo.buttonColor1);
		closeButton.setMargin(0, space * CalcInfo.density);
		closeButton.setStrokeWidth(0, 1 * CalcInfo.density);
		closeButton.setShadowWidth(0, 15 * CalcInfo.density);
		closeButton.setTextSize(0, 15 * CalcInfo.density);
		closeButton.setRound(0, space * CalcInfo.density);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 計算処理実行中なら処理を実行しない
				if (cancelableProcess.isRunning()) {
					return;
				}
				
				// The close button in the bottom bar repeats this same sequence, then
				// hideMemoryView saves the rows before finishing.
				CalculateView.setText3();
				hideMemoryView(RESULT_CLOSE);
			}
		});
		titleLayout.addView(closeButton, new LinearLayout.LayoutParams(layoutWidth, layoutHeight, 1));
		
		View sep1 = new View(this);
		sep1.setBackgroundColor(Color.BLACK);
		// A 3px black line and a 5px spacer sit above the list, and a 5px spacer and a 3px black
		// line sit below it.
		layout.addView(sep1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 3));
		
		View sep2 = new View(this);
		layout.addView(sep2, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 5));
		
		ScrollView scrollView = new ScrollView(this);
		// Height 1 with weight 1 lets the scroll view take all the height left over after the
		// title bar and the bottom bar.
		layout.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1, 1));
		
		// Child i of listView is the row numbered i+1. Its child count is the row count that
		// saveData writes back to CalcInfo.memoryListViewCnt.
		listView = new LinearLayout(this);
		listView.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(listView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		View sep3 = new View(this);
		layout.addView(sep3, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 5));
		
		View sep4 = new View(this);
		sep4.setBackgroundColor(Color.BLACK);
		layout.addView(sep4, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 3));
		
		LinearLayout buttonLayout = new LinearLayout(this);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The bottom bar has a fixed height of 40 density-scaled pixels, and its buttons share
		// that row by weight.
		layout.addView(buttonLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(40 * CalcInfo.density)));
		
		final CustomButton buttonAdd = new CustomButton(this);
		final CustomButton buttonDelete = new CustomButton(this);
		buttonAdd.setText(R.string.button_add_list);
		buttonAdd.setBackgroundColor(Color.rgb(192, 224, 255));
		buttonAdd.setButtonColor(CalcInfo.buttonColor1);
		buttonAdd.setMargin(0, space * CalcInfo.density);
		buttonAdd.setStrokeWidth(0, 1 * CalcInfo.density);
		buttonAdd.setShadowWidth(0, 15 * CalcInfo.density);
		buttonAdd.setTextSize(0, 12 * CalcInfo.density);
		buttonAdd.setRound(0, space * CalcInfo.density);
		// Appends empty rows at the end of the list, in steps chosen from a dialog, up to 99 rows
		// in total.
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 計算処理実行中なら処理を実行しない
				if (cancelableProcess.isRunning()) {
					return;
				}
				
				// The row count is captured when the button is pressed, and the dialog callback
				// below works from this snapshot.
				final int count = listView.getChildCount();
				// 99 is the row limit. saveData also clears keys only up to row 99.
				if (count >= 99) {
					showDialogMessage(R.string.add_list_failed_title, R.string.add_list_failed_message);
					return;
				}
				
				final int numArray[] = {1, 2, 3, 5, 10, 20, 30, 50};
				// A LinkedHashMap keeps insertion order, so the dialog lists the choices as 1, 2,
				// 3, 5, 10, 20, 30, 50. Each formatted label maps back to its number.
				final Map<String, Integer> listMap = new LinkedHashMap<String, Integer>();
				for (int num : numArray) {
					listMap.put(getString(R.string.add_list_num, num), num);
				}
				
				final String[] itemArray = listMap.keySet().toArray(new String[0]);
				
				Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MemoryListActivity.this, R.style.DialogTheme));
				builder.setTitle(R.string.add_list_title);
				builder.setItems(itemArray, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Integer num = listMap.get(itemArray[which]);
						if (num == null) {
							return;
						}
						// Clamps the request to the limit: with count 95 and a choice of 10, 105 >
						// 99, so num becomes 4 and the list ends at 99 rows.
						if (count + num > 99) {
							num = 99 - count;
						}
						
						// saveData sets CalcInfo.memoryListViewCnt to the current child count, so
						// the new count has to be assigned after it. showMemoryView then appends
						// num rows and fills them.
						saveData();
						CalcInfo.memoryListViewCnt = count + num;
						showMemoryView();
						
						// 99以上にならないようにボタンを制御
						if (count + num >= 99) {
							// v is the add button passed to the outer onClick. It is disabled once
							// the list reaches 99 rows.
							v.setEnabled(false);
						}
						buttonDelete.setEnabled(true);
					}
				});
				builder.setNegativeButton(R.string.button_cancel, null);
				builder.create().show();
			}
		});
		buttonLayout.addView(buttonAdd, new LinearLayout.LayoutParams(layoutWidth, layoutHeight, 1.5f));
		
		buttonDelete.setText(R.string.button_delete_list);
		buttonDelete.setBackgroundColor(Color.rgb(192, 224, 255));
		buttonDelete.setButtonColor(CalcInfo.buttonColor1);
		buttonDelete.setMargin(0, space * CalcInfo.density);
		buttonDelete.setStrokeWidth(0, 1 * CalcInfo.density);
		buttonDelete.setShadowWidth(0, 15 * CalcInfo.density);
		buttonDelete.setTextSize(0, 12 * CalcInfo.density);
		buttonDelete.setRound(0, space * CalcInfo.density);
		// Removes rows from the end of the list, in steps chosen from a dialog, down to zero rows.
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 計算処理実行中なら処理を実行しない
				if (cancelableProcess.isRunning()) {
					return;
				}
				
				final int count = listView.getChildCount();
				if (count <= 0) {
					showDialogMessage(R.string.delete_list_failed_title, R.string.delete_list_failed_message);
					return;
				}
				
				final int numArray[] = {1, 2, 3, 5, 10, 20, 30, 50};
				final Map<String, Integer> listMap = new LinkedHashMap<String, Integer>();
				for (int num : numArray) {
					listMap.put(getString(R.string.delete_list_num, num), num);
				}
				
				final String[] itemArray = listMap.keySet().toArray(new String[0]);
				
				Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MemoryListActivity.this, R.style.DialogTheme));
				builder.setTitle(R.string.delete_list_title);
				builder.setItems(itemArray, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ソフトキーボードが表示されていれば非表示に
						View currentFocus = getCurrentFocus();
						if (currentFocus != null) {
							InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							if (manager != null) {
								manager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							}
						}
						
						Integer num = listMap.get(itemArray[which]);
						if (num == null) {
							return;
						}
						// Clamps the request to the rows that exist: with count 4 and a choice of
						// 5, num becomes 4, leaving 0 rows and disabling the delete button.
						if (count - num <= 0) {
							num = count;
						}
						
						saveData();
						// With count 10 and num 3, rows 8, 9 and 10 are removed, and calcNoList
						// collects "[8]", "[9]" and "[10]" for the recalculation.
						CalcInfo.memoryListViewCnt = count - num;
						List<String> calcNoList = new ArrayList<String>();
						for (int i = (count - num) + 1; i <= count; i++) {
							// 計算式を削除(計算結果データはここで削除しない)
							CalcInfo.memoryListDataMap.remove("calc[" + i + "]");
							calcNoList.add("[" + i+"]");
						}
						
						// 残る行の計算式を更新する
						for (int i = 0; i < (count - num); i++) {
							// The remaining rows 1..count-num each have a calc entry, because
							// saveData has just written one for every row. Any reference to a
							// removed row is replaced, e.g. "[1]+[9]" becomes "[1]+[?]".
							String calculateValue = CalcInfo.memoryListDataMap.get("calc[" + (i + 1) + "]");
							// 削除する行の分の参照を変換する
							for (int j = (count - num) + 1; j <= count; j++) {
								// The pattern needs the closing bracket, so removing row 1
								// rewrites "[1]" but leaves "[10]" alone.
								calculateValue = calculateValue.replaceAll("\\[" + j + "]", "\\[?\\]");
							}
							CalcInfo.memoryListDataMap.put("calc[" + (i + 1) + "]", calculateValue);
						}
						// The formulas that referred to the deleted rows now hold "[?]".
						calcNoList.add("[?]");
						CalculateView.recalculate(calcNoList, cancelableProcess, MemoryListActivity.this, null);
						
						// 0以下にならないようにボタンを制御
						if (count - num <= 0) {
							v.setEnabled(false);
						}
						// Deleting rows makes room below the limit again, so the add button is
						// re-enabled.
						buttonAdd.setEnabled(true);
					}
				});
				builder.setNegativeButton(R.string.button_cancel, null);
				builder.create().show();
			}
		});
		buttonLayout.addView(buttonDelete, new LinearLayout.LayoutParams(layoutWidth, layoutHeight, 1.5f));
		
		CustomButton initButton = new CustomButton(this);
		initButton.setText(R.string.button_init);
		initButton.setBackgroundColor(Color.rgb(192, 224, 255));
		initButton.setButtonColor(CalcInfo.buttonColor1);
		initButton.setMargin(0, space * CalcInfo.density);
		initButton.setStrokeWidth(0, 1 * CalcInfo.density);
		initButton.setShadowWidth(0, 15 * CalcInfo.density);
		initButton.setTextSize(0, 12 * CalcInfo.density);
		initButton.setRound(0, space * CalcInfo.density);
		initButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 計算処理実行中なら処理を実行しない
				if (cancelableProcess.isRunning()) {
					return;
				}
				
				Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MemoryListActivity.this, R.style.DialogTheme));
				builder.setTitle(R.string.confirm_init_title);
				builder.setMessage(R.string.confirm_init_message);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ソフトキーボードが表示されていれば非表示に
						View currentFocus = getCurrentFocus();
						if (currentFocus != null) {
							InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							if (manager != null) {
								manager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							}
						}
						
						// The rows are saved before CalcInfo.clearMemoryList runs. showMemoryView
						// then resizes the list to CalcInfo.memoryListViewCnt as clearMemoryList
						// leaves it and refills every row from the cleared maps.
						saveData();
						CalcInfo.clearMemoryList();
						
						showMemoryView();
						
						// ボタンを制御
						buttonAdd.setEnabled(true);
						buttonDelete.setEnabled(true);
					}
				});
				builder.setNegativeButton(R.string.button_cancel, null);
				builder.show();
			}
		});
		buttonLayout.addView(initButton, new LinearLayout.LayoutParams(layoutWidth, layoutHeight, 1.5f));
		
		CustomButton closeButton2 = new CustomButton(this);
		closeButton2.setText(R.string.button_close);
		closeButton2.setBackgroundColor(Color.rgb(192, 224, 255));
		closeButton2.setButtonColor(CalcInfo.buttonColor1);
		closeButton2.setMargin(0, space * CalcInfo.density);
		closeButton2.setStrokeWidth(0, 1 * CalcInfo.density);
		closeButton2.setShadowWidth(0, 15 * CalcInfo.density);
		closeButton2.setTextSize(0, 12 * CalcInfo.density);
		closeButton2.setRound(0, space * CalcInfo.density);
		closeButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 計算処理実行中なら処理を実行しない
				if (cancelableProcess.isRunning()) {
					return;
				}
				
				CalculateView.setText3();
				hideMemoryView(RESULT_CLOSE);
			}
		});
		buttonLayout.addView(closeButton2, new LinearLayout.LayoutParams(layoutWidth, layoutHeight, 1));
		
		// listView is empty at this point, so showMemoryView adds every row from position 0.
		showMemoryView();
	}
	
	/**
	 * 一覧リストを作成する.<br>
	 * @param index
	 * int形。追加するindex
	 */
	private void addListView(final int index) {
		// Builds one row and inserts it into listView at position index, labelled "[index+1]".
		// Nesting: baseView > black layout > {0 number label, 1 separator, 2 text column {0 title
		// EditText, 1 separator, 2 formula, 3 separator, 4 result}, 3 separator, 4 button column
		// {0 register/use, 1 menu}}. saveData, setMemoryListData, updateRegistButton,
		// showMemoryView and the click handlers find views by these child positions, so reordering
		// children breaks all of them.
		final int no = index + 1;
		
		// 計算結果行
		final LinearLayout baseView = new LinearLayout(this);
		// sp is used as raw pixels for the row padding but is scaled by CalcInfo.density for the
		// button margins and rounding.
		final int sp = 5;
		baseView.setPadding(sp * 2, sp, sp * 2, sp);
		baseView.setOrientation(LinearLayout.HORIZONTAL);
		listView.addView(baseView, index, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		// The black background shows through the 3px padding and around the 1px separator views,
		// drawing the cell borders between the white cells.
		layout.setBackgroundColor(Color.BLACK);
		final int space = 3;
		layout.setPadding(space, space, space, space);
		baseView.addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// No.
		TextView noText = new TextView(this);
		noText.setBackgroundColor(Color.WHITE);
		// The register and menu handlers parse the row number back out of this text, so it must
		// keep the "[n]" form.
		noText.setText("[" + no + "]");
		final int textSize = 20;
		noText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * CalcInfo.density);
		noText.setTextColor(Color.BLACK);
		noText.setGravity(Gravity.CENTER);
		// Across the row, the number, text column and button column share the width by weights
		// 1.2, 7 and 2.
		layout.addView(noText, new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT, 1.2f));
		
		View sep1 = new View(this);
		sep1.setBackgroundColor(Color.BLACK);
		layout.addView(sep1, new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT));
		
		// 計算データ
		LinearLayout layout2 = new LinearLayout(this);
		layout2.setOrientation(LinearLayout.VERTICAL);
		layout.addView(layout2, new LinearLayout.LayoutParams(1, LayoutParams.WRAP_CONTENT, 7f));
		
		// タイトルテキスト
		final EditText titleView = new EditText(this);
		titleView.setBackgroundColor(Color.WHITE);
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * CalcInfo.density);
		titleView.setText("");
		titleView.setHintTextColor(Color.GRAY);
		// The hint includes the row number, so an untitled row shows its own number.
		titleView.setHint(getString(R.string.title_hint, no));
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		final int padding = 10;
		titleView.setPadding(padding, 0, 0, 0);
		titleView.setInputType(InputType.TYPE_CLASS_TEXT);
		layout2.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		
		View sep2 = new View(this);
		sep2.setBackgroundColor(Color.BLACK);
		layout2.addView(sep2, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		
		// 計算式テキスト
		final TextView formulaView = new TextView(this);
		formulaView.setBackgroundColor(Color.WHITE);
		formulaView.setTextColor(Color.BLACK);
		formulaView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * CalcInfo.density);
		formulaView.setText("");
		formulaView.setGravity(Gravity.CENTER_VERTICAL);
		formulaView.setPadding(padding, 0, 0, 0);
		// 指定した文字が範囲内に収まるよう制御するためのフィルタ
		formulaView.setFilters(new InputFilter[]{new WrapTextViewFilter(formulaView)});
		layout2.addView(formulaView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		
		View sep3 = new View(this);
		sep3.setBackgroundColor(Color.BLACK);
		layout2.addView(sep3, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));

		// 結果テキスト
		final TextView processView = new TextView(this);
		processView.setBackgroundColor(Color.WHITE);
		processView.setTextColor(Color.BLACK);
		processView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * CalcInfo.density);
		processView.setText("");
		processView.setGravity(Gravity.CENTER_VERTICAL);
		processView.setPadding(padding, 0, 0, 0);
		layout2.addView(processView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		
		View sep4 = new View(this);
		sep4.setBackgroundColor(Color.BLACK);
		layout.addView(sep4, new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT));
		
		// ボタン列
		LinearLayout layout3 = new LinearLayout(this);
		layout3.setOrientation(LinearLayout.VERTICAL);
		layout3.setBackgroundColor(Color.WHITE);
		layout.addView(layout3, new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT, 2f));
		
		// 登録ボタン
		CustomButton registButton = new CustomButton(this);
		registButton.setText(R.string.button_regist);
		registButton.setBackgroundColor(Color.rgb(255, 255, 255));
		registButton.setButtonColor(CalcInfo.buttonColor2);
		registButton.setMargin(0, sp * CalcInfo.density);
		registButton.setStrokeWidth(0, 1 * CalcInfo.density);
		registButton.setShadowWidth(0, 15 * CalcInfo.density);
		registButton.setTextSize(0, 15 * CalcInfo.density);
		registButton.setRound(0, sp * CalcInfo.density);
		registButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 計算処理実行中なら処理を実行しない
				if (cancelableProcess.isRunning()) {
					return;
				}
				
				// The button's parent is the button column, and that column's parent is the black
				// row layout whose child 0 is the number label. no is a string such as "[3]".
				LinearLayout parent = (LinearLayout)v.getParent();
				LinearLayout baseView = (LinearLayout)parent.getParent();
				TextView noView = (TextView)baseView.getChildAt(0);
				String no = noView.getText().toString();
				String text = registButton.getText().toString();
				// The action is chosen by the button's current label, which setMemoryListData and
				// updateRegistButton set to "register" for an empty row and "use" for a stored
				// formula.
				if (text.equals(getString(R.string.button_regist))) {
					regist(no);
				} else if (text.equals(getString(R.string.button_use))) {
					// The row reference "[n]" is passed to the main formula, then the screen
					// closes with RESULT_USE.
					CalculateView.addMemoryValue(no);
					hideMemoryView(RESULT_USE);
				}
			}
		});
		layout3.addView(registButton, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1, 1));
		
		// メニューボタン
		CustomButton otherButton = new CustomButton(this);
		otherButton.setText(R.string.button_other);
		otherButton.setBackgroundColor(Color.rgb(255, 255, 255));
		otherButton.setButtonColor(CalcInfo.buttonColor2);
		otherButton.setMargin(0, sp * CalcInfo.density);
		otherButton.setStrokeWidth(0, 1 * CalcInfo.density);
		otherButton.setShadowWidth(0, 15 * CalcInfo.density);
		otherButton.setTextSize(0, 15 * CalcInfo.density);
		otherButton.setRound(0, sp * CalcInfo.density);
		otherButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 計算処理実行中なら処理を実行しない
				if (cancelableProcess.isRunning()) {
					return;
				}
				
				LinearLayout parent = (LinearLayout)v.getParent();
				LinearLayout baseView = (LinearLayout)parent.getParent();
				TextView noView = (TextView)baseView.getChildAt(0);
				String no = noView.getText().toString();
				// Strips the brackets and converts to a 0-based index: "[12]" gives "12", and 12 -
				// 1 = 11.
				final int index = Integer.parseInt(no.substring(1, no.length() - 1)) - 1;
				
				String mainFormula = CalcInfo.calculateValue;
				String other1 = getString(R.string.other_regist);
				String other2 = getString(R.string.other_edit);
				String other3 = getString(R.string.other_add_up);
				String other4 = getString(R.string.other_add_down);
				String other5 = getString(R.string.other_change);
				String other6 = getString(R.string.other_move);
				String other7 = getString(R.string.other_clear);
				String other8 = getString(R.string.other_delete);
				String calcValue = CalcInfo.memoryListDataMap.get("calc[" + (index + 1) + "]");
				String[] items;
				// An empty row offers only add above, add below, change, move and delete. A stored
				// row adds edit and clear, and also offers register (overwrite) unless the main
				// formula is empty or already contains this row's "[n]". That is the same
				// condition that disables the register button of an empty row in
				// setMemoryListData.
				if (calcValue == null || calcValue.equals("")) {
					items = new String[]{other3, other4, other5, other6, other8};
				} else {
					if (mainFormula.equals("") || mainFormula.contains("[" + (index + 1) + "]")) {
						items = new String[]{other2, other3, other4, other5, other6, other7, other8};
					} else {
						items = new String[]{other1, other2, other3, other4, other5, other6, other7, other8};
					}
				}
				
				Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MemoryListActivity.this, R.style.DialogTheme));
				builder.setTitle(getString(R.string.other_title, index + 1));
				final String[] itemArray = items;
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Row count at the moment an item is picked. The add and change/move
						// choices are bounded by it.
						int count = listView.getChildCount();
						if (itemArray[which].equals(other1)) {
							// Overwrites this row's stored formula with the main formula and
							// recalculates the rows that reference it.
							regist("[" + (index + 1) + "]");
						} else if (itemArray[which].equals(other2)) {
							// An empty main formula is replaced without asking. If the main
							// formula already equals this row's formula, the replacement would
							// change nothing, so only a message is shown. Otherwise the user
							// confirms before the main formula is overwritten.
							if (CalcInfo.calculateValue.equals("")) {
								editCalc(index + 1);
								hideMemoryView(RESULT_EDIT);
							} else {
								String memo = CalcInfo.memoryListDataMap.get("calc[" + (index + 1) + "]");
								if (CalcInfo.calculateValue.equals(memo)) {
									String message = getString(R.string.confirm_edit_failed_message, CalcInfo.calculateValue, memo);
									showDialogMessage(R.string.confirm_edit_failed_title, message);
								} else {
									Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MemoryListActivity.this, R.style.DialogTheme));
									builder.setTitle(R.string.confirm_edit_title);
									builder.setMessage(getString(R.string.confirm_edit_message, CalcInfo.calculateValue, memo));
									builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											editCalc(index + 1);
											hideMemoryView(RESULT_EDIT);
										}
									});
									builder.setNegativeButton(R.string.button_cancel, null);
									builder.show();
								}
							}
						} else if (itemArray[which].equals(other3)) {
							// Add above inserts at this row's own number, e.g. addListNo(3) for
							// row 3, so row 3 becomes row 4. Add below inserts at the next number,
							// addListNo(4).
							if (count >= 99) {
								showDialogMessage(R.string.add_list_failed_title, R.string.add_list_failed_message);
								return;
							}
							addListNo(index + 1);
						} else if (itemArray[which].equals(other4)) {
							if (count >= 99) {
								showDialogMessage(R.string.add_list_failed_title, R.string.add_list_failed_message);
								return;
							}
							addListNo(index + 1 + 1);
						} else if (itemArray[which].equals(other5)) {
							// Lists every row number except this one. The first loop gives
							// 1..index and the second gives index+2..count. For row 2 of 5 (index
							// 1) the choices are 1, 3, 4, 5.
							final Map<String, Integer> listMap = new LinkedHashMap<String, Integer>();
							for (int i = 0; i < index; i++) {
								listMap.put(getString(R.string.change_num, i + 1), i + 1);
							}
							for (int i = index + 1; i < count; i++) {
								listMap.put(getString(R.string.change_num, i + 1), i + 1);
							}
							final String[] itemArray1 = listMap.keySet().toArray(new String[0]);
							
							Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MemoryListActivity.this, R.style.DialogTheme));
							builder.setTitle(getString(R.string.change_title, index + 1));
							builder.setItems(itemArray1, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Integer no = listMap.get(itemArray1[which]);
									if (no == null) {
										return;
									}
									// Swaps the two rows' titles, formulas and results, and
									// exchanges their references in every formula.
									changeListNo(index + 1, no);
								}
							});
							builder.setNegativeButton(R.string.button_cancel, null);
							builder.create().show();
						} else if (itemArray[which].equals(other6)) {
							final Map<String, Integer> listMap = new LinkedHashMap<String, Integer>();
							for (int i = 0; i < index; i++) {
								listMap.put(getString(R.string.move_num, i + 1), i + 1);
							}
							for (int i = index + 1; i < count; i++) {
								listMap.put(getString(R.string.move_num, i + 1), i + 1);
							}
							final String[] itemArray1 = listMap.keySet().toArray(new String[0]);
							
							Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MemoryListActivity.this, R.style.DialogTheme));
							builder.setTitle(getString(R.string.move_title, index + 1));
							builder.setItems(itemArray1, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Integer no = listMap.get(itemArray1[which]);
									if (no == null) {
										return;
									}
									// Moves this row to the chosen number and shifts the rows in
									// between by one.
									moveListNo(index + 1, no);
								}
							});
							builder.setNegativeButton(R.string.button_cancel, null);
							builder.create().show();
						} else if (itemArray[which].equals(other7)) {
							// Confirmation is asked only when some row formula contains this row's
							// "[n]". isUseNo does not look at the main formula.
							if (isUseNo(index + 1)) {
								Builder confirm = new AlertDialog.Builder(new ContextThemeWrapper(MemoryListActivity.this, R.style.DialogTheme));
								confirm.setTitle(R.string.clear_title);
								confirm.setMessage(getString(R.string.clear_message, index + 1));
								confirm.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// clearCalc takes the 0-based index, unlike delListNo,
										// which takes the row number.
										clearCalc(index);
									}
								});
								confirm.setNegativeButton(R.string.button_cancel, null);
								confirm.show();
							} else {
								clearCalc(index);
							}
						} else if (itemArray[which].equals(other8)) {
							// ソフトキーボードが表示されていれば非表示に
							View currentFocus = getCurrentFocus();
							if (currentFocus != null) {
								// Walks row > black layout > text column > child 0 to reach this
								// row's title EditText. The keyboard is hidden only if that field
								// holds the focus.
								LinearLayout parent = (LinearLayout)listView.getChildAt(index);
								LinearLayout parent2 = (LinearLayout)parent.getChildAt(0);
								LinearLayout parent3 = (LinearLayout)parent2.getChildAt(2);
								View titleEditText = parent3.getChildAt(0);
								if (titleEditText == currentFocus) {
									InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
									if (manager != null) {
										manager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
									}
								}
							}
							
							if (isUseNo(index + 1)) {
								Builder confirm = new AlertDialog.Builder(new ContextThemeWrapper(MemoryListActivity.this, R.style.DialogTheme));
								confirm.setTitle(R.string.delete_title);
								confirm.setMessage(getString(R.string.delete_message, index + 1));
								confirm.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// delListNo takes the 1-based row number.
										delListNo(index + 1);
									}
								});
								confirm.setNegativeButton(R.string.button_cancel, null);
								confirm.show();
							} else {
								delListNo(index + 1);
							}
						}
					}
				});
				
				builder.setNegativeButton(R.string.button_cancel, null);
				builder.create().show();
			}
		});
		layout3.addView(otherButton, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1, 1));
	}
	
	
	/**
	 * 一覧表示処理<br>
	 * <br>
	 */
	public void showMemoryView() {
		// 一覧の追加・削除処理
		int count = listView.getChildCount();
		// Grows or shrinks the row views to match CalcInfo.memoryListViewCnt. Added rows go at the
		// end and removed rows are taken from the end, so the number labels stay 1..n in order.
		int viewCnt = CalcInfo.memoryListViewCnt;
		if (count < viewCnt) {
			// 増やす
			for (int i = count; i < viewCnt; i++) {
				// Passing the current child count appends the row, so it is numbered childCount+1.
				addListView(listView.getChildCount());
			}
		} else if (count > viewCnt) {
			// 減らす
			for (int i = viewCnt; i < count; i++) {
				listView.removeViewAt(listView.getChildCount() - 1);
			}
		}
		
		if (listView.getChildCount() > 0) {
			// 最終行の計算式TextView
			LinearLayout layout = (LinearLayout)listView.getChildAt(listView.getChildCount() - 1);
			LinearLayout layout2 = (LinearLayout)layout.getChildAt(0);
			LinearLayout layout3 = (LinearLayout)layout2.getChildAt(2);
			// Walks from the last row to its formula TextView: row > black layout > text column >
			// child 2.
			TextView textView = (TextView)layout3.getChildAt(2);
			// 幅が未確定ならレイアウト完了後にデータを設定する
			if (textView.getWidth() == 0) {
				// A one-element array gives the anonymous listener a flag it can change. The
				// listener stays registered, so the flag makes setMemoryListData run only on the
				// first layout pass.
				final boolean flg[] = new boolean[]{true};
				// レイアウト設定
				OnGlobalLayoutListener layoutListener = new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (flg[0]) {
							flg[0] = false;
							setMemoryListData();
						}
					}
				};
				textView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
			} else {
				// The row views already have a width, so the data is filled in at once.
				setMemoryListData();
			}
		}
	}
	
	/**
	 * リストデータ設定
	 */
	public void setMemoryListData() {
		// Fills each row's title, formula, result and register/use button from the maps. It
		// assumes listView has at least CalcInfo.memoryListViewCnt children, because getChildAt
		// returns null past the last child and the casts below would then fail.
		int count = CalcInfo.memoryListViewCnt;
		for (int i = 0; i < count; i++) {
			String title = CalcInfo.memoryListDataMap.get("title[" + (i + 1) + "]");
			String calcValue = CalcInfo.memoryListDataMap.get("calc[" + (i + 1) + "]");
			// Results are stored under the bare "[n]" key, without the "title" or "calc" prefix
			// used for the text data.
			BigDecimal calcDecimal = CalcInfo.calcInfoMap.get("[" + (i + 1) + "]");
			
			LinearLayout parent = (LinearLayout)listView.getChildAt(i);
			LinearLayout layout = (LinearLayout)parent.getChildAt(0);
			LinearLayout layout2 = (LinearLayout)layout.getChildAt(2);
			LinearLayout layout3 = (LinearLayout)layout.getChildAt(4);
			
			// タイトルEditText
			EditText titleView = (EditText)layout2.getChildAt(0);
			// 計算式TextView
			TextView formulaView = (TextView)layout2.getChildAt(2);
			// 結果TextView
			TextView processView = (TextView)layout2.getChildAt(4);
			// ボタン
			CustomButton button1 = (CustomButton)layout3.getChildAt(0);
			
			// タイトルテキスト
			titleView.setText(title);
			// Commas are added only for display. saveData strips commas and newlines when reading
			// the formula back, so they never reach the stored formula.
			formulaView.setText(CalculateView.addCommaAll(calcValue));
			// The result is reduced to significant digits, given commas, and parsed as HTML for
			// display.
			processView.setText(Html.fromHtml(CalculateView.addCommaAll(Calculate.changeSignificantDigits(calcDecimal, true))));
			// An empty row shows "register", enabled only when the main formula is non-empty and
			// does not contain this row's "[n]". For row 3, a main formula "[3]+1" disables it and
			// "[1]+1" enables it. A stored row shows "use" and is enabled.
			if (calcValue == null || calcValue.equals("")) {
				button1.setText(R.string.button_regist);
				if (CalcInfo.calculateValue.equals("")) {
					button1.setEnabled(false);
				} else if (CalcInfo.calculateValue.contains("[" + (i + 1) + "]")) {
					button1.setEnabled(false);
				} else {
					button1.setEnabled(true);
				}
			} else {
				button1.setText(R.string.button_use);
				button1.setEnabled(true);
			}
		}
	}
	
	/**
	 * 一覧の登録・使用ボタン更新
	 */
	public void updateRegistButton() {
		// Applies the same register/use rule as setMemoryListData but leaves titles, formulas and
		// results untouched. It is used after the main formula changes.
		int count = CalcInfo.memoryListViewCnt;
		for (int i = 0; i < count; i++) {
			String calcValue = CalcInfo.memoryListDataMap.get("calc[" + (i + 1) + "]");
			
			LinearLayout parent = (LinearLayout)listView.getChildAt(i);
			LinearLayout layout = (LinearLayout)parent.getChildAt(0);
			LinearLayout layout2 = (LinearLayout)layout.getChildAt(4);
			
			// ボタン
			CustomButton button1 = (CustomButton)layout2.getChildAt(0);
			
			if (calcValue == null || calcValue.equals("")) {
				button1.setText(R.string.button_regist);
				if (CalcInfo.calculateValue.equals("")) {
					button1.setEnabled(false);
				} else if (CalcInfo.calculateValue.contains("[" + (i + 1) + "]")) {
					button1.setEnabled(false);
				} else {
					button1.setEnabled(true);
				}
			} else {
				button1.setText(R.string.button_use);
				button1.setEnabled(true);
			}
		}
	}
	
	
	/**
	 * 一覧画面を非表示にする
	 * 
	 * @param resultCode
	 * int形。戻る結果
	 */
	private void hideMemoryView(final int resultCode) {
		// Rows are saved before setResult and finish. CalcInfo.openMemoryListMode chooses the
		// transition: mode 1 uses in_anim2/out_anim2, mode 2 uses in_anim1/out_anim1, and any
		// other value uses in_anim/out_anim.
		saveData();
		setResult(resultCode);
		finish();
		
		if (CalcInfo.openMemoryListMode == 1) {
			overridePendingTransition(R.anim.in_anim2, R.anim.out_anim2);
		} else if (CalcInfo.openMemoryListMode == 2) {
			overridePendingTransition(R.anim.in_anim1, R.anim.out_anim1);
		} else {
			overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
		}
	}
	
	/**
	 * 一覧データ保存.<br>
	 * 一覧の状態をMapに反映する。<br>
	 */
	private void saveData() {
		// リスト件数保存
		int count = listView.getChildCount();
		// Copies the views into the maps: the child count becomes CalcInfo.memoryListViewCnt, and
		// each row's title and formula are stored under keys built from its label.
		CalcInfo.memoryListViewCnt = count;
		
		// リスト情報保存
		for (int i = 0; i < count; i++) {
			// 行レイアウト
			LinearLayout layout = (LinearLayout)((LinearLayout)listView.getChildAt(i)).getChildAt(0);
			// No.TextView
			TextView noText = (TextView)layout.getChildAt(0);
			// タイトル・計算式
			LinearLayout layout2 = (LinearLayout)layout.getChildAt(2);
			// タイトルEditText
			EditText titleText = (EditText)layout2.getChildAt(0);
			// 計算式TextView
			TextView formulaText = (TextView)layout2.getChildAt(2);
			
			// The label "[n]" gives the keys "title[n]" and "calc[n]".
			String no = noText.getText().toString();
			String title = titleText.getText().toString();
			String rawCalcValue = formulaText.getText().toString();
			
			// Line breaks are removed from titles. Formulas lose newlines and the display commas,
			// e.g. "1,234+[2]" is stored as "1234+[2]".
			CalcInfo.memoryListDataMap.put("title" + no, title.replaceAll("\r\n", "").replaceAll("\r", "").replaceAll("\n", ""));
			CalcInfo.memoryListDataMap.put("calc" + no, rawCalcValue.replaceAll("\n", "").replaceAll(",", ""));
		}
		
		// 表示されていないリスト情報を削除
		for (int i = count; i < 99; i++) {
			// Clears title and calc keys for rows count+1 through 99, so rows no longer shown
			// leave no text behind. Results in CalcInfo.calcInfoMap are not touched here.
			CalcInfo.memoryListDataMap.remove("title[" + (i + 1) + "]");
			CalcInfo.memoryListDataMap.remove("calc[" + (i + 1) + "]");
		}
	}
	
	
	/**
	 * 計算編集<br>
	 * 
	 * @param index
	 * int形。計算式編集するindex
	 */
	private void editCalc(final int index) {
		// index is the 1-based row number. The row's formula becomes the main formula and is added
		// to the history.
		String calculateValue = CalcInfo.memoryListDataMap.get("calc[" + index + "]");
		
		CalculateView.setCalculateValue(calculateValue);
		CalculateView.addHistoryList(calculateValue);
	}
	
	/**
	 * 計算使用判定処理<br>
	 * 引数で指定した位置のメモリが参照されているかどうかを判定して返す。<br>
	 * 
	 * @param index
	 * int形。メモリ位置
	 * @return
	 * boolean形。参照されている(true) / されていない(false)
	 */
	private boolean isUseNo(final int index) {
		// Scans the formula of every shown row for the token "[index]". contains needs the opening
		// bracket, so "[13]" does not count as a use of row 3.
		boolean isUseNo = false;
		
		// インデックス番号
		String indexStr = "[" + index + "]";
		
		// 参照されているかを判定する
		int count = listView.getChildCount();
		for (int i = 0; i < count; i++) {
			String calcValue = CalcInfo.memoryListDataMap.get("calc[" + (i + 1) + "]");
			if (calcValue == null) {
				continue;
			}
			
			if (calcValue.contains(indexStr)) {
				isUseNo = true;
				break;
			}
		}
		
		return isUseNo;
	}
	
	
	/**
	 * 登録処理.<br>
	 * 
	 * @param no
	 * №文字列。登録するリスト位置
	 */
	private void regist(final String no) {
		// Saves the rows, normalises the main formula, moves the cursor to its end and redraws it
		// before storing it in the row. The current answer is stored as the row's result, or a
		// stale result is removed when there is none. Rows that reference no are then
		// recalculated.
		saveData();
		CalcInfo.calculateValue = CalculateView.adjustCalculateValue(CalcInfo.calculateValue);
		CalcInfo.cursorPosition = CalcInfo.calculateValue.length();
		
		CalculateView.setText1(false);
		
		// メモリに登録する
		CalcInfo.memoryListDataMap.put("calc" + no, CalcInfo.calculateValue);
		if (CalcInfo.answer != null) {
			CalcInfo.calcInfoMap.put(no, CalcInfo.answer);
		} else {
			CalcInfo.calcInfoMap.remove(no);
		}
		
		List<String> calcNoList = new ArrayList<String>();
		calcNoList.add(no);
		CalculateView.recalculate(calcNoList, cancelableProcess, MemoryListActivity.this, null);
	}
	
	/**
	 * リスト追加処理.<br>
	 * 
	 * @param index
	 * int形。追加するindex
	 */
	private void addListNo(final int index) {
		// Inserts an empty row at the 1-based position index, which can be 1..count+1. index =
		// count+1 appends without moving any row.
		saveData();
		
		int count = listView.getChildCount();
		// Assigned after saveData, which resets the count to the current number of views.
		CalcInfo.memoryListViewCnt = count + 1;
		
		// Walks bottom to top, so each row is copied to the next number before that key is
		// overwritten. Rows at or after index move down one, leaving row index empty. With count=5
		// and index=3, rows 3..5 become 4..6 and "[3]" in any formula becomes "[4]".
		for (int i = count - 1; i >= 0; i--) {
			// インデックス番号
			String oldIndexStr = "[" + (i + 1) + "]";
			String newIndexStr = "[" + (i + 2) + "]";
			
			if (index <= (i + 1)) {
				String titleTmp = CalcInfo.memoryListDataMap.get("title" + oldIndexStr);
				CalcInfo.memoryListDataMap.put("title" + oldIndexStr, "");
				CalcInfo.memoryListDataMap.put("title" + newIndexStr, titleTmp);
			}
			
			// Every row's formula is renumbered, not only the rows that move, because any row may
			// refer to a moved row.
			String calcValue = CalcInfo.memoryListDataMap.get("calc" + oldIndexStr);
			calcValue = changeCalcMoveDown(calcValue, index, count);
			if (index <= (i + 1)) {
				CalcInfo.memoryListDataMap.put("calc" + oldIndexStr, "");
				CalcInfo.memoryListDataMap.put("calc" + newIndexStr, calcValue);
			} else {
				CalcInfo.memoryListDataMap.put("calc" + oldIndexStr, calcValue);
			}
			
			if (index <= (i + 1)) {
				// Results move with their rows. The inserted slot ends with no result, because its
				// key was removed when its old row moved down.
				CalcDecimal processValue = CalcInfo.calcInfoMap.get(oldIndexStr);
				CalcInfo.calcInfoMap.remove(oldIndexStr);
				CalcInfo.calcInfoMap.put(newIndexStr, processValue);
			}
		}
		
		// The main formula is renumbered the same way, so its references follow the moved rows.
		CalcInfo.calculateValue = changeCalcMoveDown(CalcInfo.calculateValue, index, count);
		
		CalculateView.setCalculateValue(CalcInfo.calculateValue);
		
		// showMemoryView appends the extra row view and refills every row from the updated maps.
		showMemoryView();
	}
	
	/**
	 * リスト削除処理<br>
	 * 
	 * @param index
	 * int形。削除するindex
	 */
	private void delListNo(final int index) {
		// Removes the row with the 1-based number index. Rows after it move up by one and the last
		// slot is dropped.
		saveData();
		
		int count = listView.getChildCount();
		CalcInfo.memoryListViewCnt = count - 1;
		
		for (int i = 0; i < count; i++) {
			// インデックス番号
			String oldIndexStr = "[" + (i + 1) + "]";
			// Rows numbered above index move up, e.g. with count 5 and index 2, rows 3..5 become
			// 2..4.
			String newIndexStr = "[" + i + "]";
			
			if (index < (i + 1)) {
				String titleTmp = CalcInfo.memoryListDataMap.get("title" + oldIndexStr);
				CalcInfo.memoryListDataMap.put("title" + oldIndexStr, "");
				CalcInfo.memoryListDataMap.put("title" + newIndexStr, titleTmp);
			}
			
			// References to the deleted row become "[?]" before rows index+1..count move up, so
			// no formula ends up pointing at the row that took its number. With count=5 and row 2
			// deleted, "[2]+[3]" becomes "[?]+[2]". This get is not null-checked; saveData has
			// just written a calc entry for every row.
			String calcValue = CalcInfo.memoryListDataMap.get("calc" + oldIndexStr).replaceAll("\\[" + index + "]", "\\[?\\]");
			calcValue = changeCalcMoveUp(calcValue, index + 1, count);
			// The deleted row's own slot is not moved. The row after it then overwrites that slot,
			// unless the deleted row was the last one.
			if (index < (i + 1)) {
				CalcInfo.memoryListDataMap.put("calc" + oldIndexStr, "");
				CalcInfo.memoryListDataMap.put("calc" + newIndexStr, calcValue);
			} else {
				CalcInfo.memoryListDataMap.put("calc" + oldIndexStr, calcValue);
			}
			
			if (index < (i + 1)) {
				CalcDecimal processValue = CalcInfo.calcInfoMap.get(oldIndexStr);
				CalcInfo.calcInfoMap.remove(oldIndexStr);
				CalcInfo.calcInfoMap.put(newIndexStr, processValue);
			}
		}
		
		// After the shift, slot [count] holds only the empty values left by the move, so its keys
		// are removed.
		CalcInfo.memoryListDataMap.remove("title[" + count + "]");
		CalcInfo.memoryListDataMap.remove("calc[" + count + "]");
		CalcInfo.calcInfoMap.remove("[" + count + "]");
		
		// 削除したリスト位置を参照する値は?に変換
		CalcInfo.calculateValue = CalcInfo.calculateValue.replaceAll("\\[" + index + "]", "\\[?\\]");
		// 削除したリスト位置以降の参照をずらす
		CalcInfo.calculateValue = changeCalcMoveUp(CalcInfo.calculateValue, index + 1, count);
		
		// Shows the renumbered main formula, where references to the deleted row now read "[?]".
		CalculateView.setCalculateValue(CalcInfo.calculateValue);
		
		// recalculate receives the deleted number and "[?]", so the formulas that referred to the
		// deleted row are recalculated too.
		List<String> calcNoList = new ArrayList<String>();
		calcNoList.add("[" + index + "]");
		calcNoList.add("[?]");
		CalculateView.recalculate(calcNoList, cancelableProcess, MemoryListActivity.this, null);
	}
	
	/**
	 * リスト位置変更処理<br>
	 * 
	 * @param index1
	 * int形。交換するindex1
	 * @param index2
	 * int型。交換するindex2
	 */
	private void changeListNo(final int index1, final int index2) {
		// Swaps the title, formula and result of rows index1 and index2, then exchanges their
		// references in every row formula and in the main formula.
		saveData();
		
		int count = listView.getChildCount();
		
		String titleTmp1 = CalcInfo.memoryListDataMap.get("title[" + index1 + "]");
		String titleTmp2 = CalcInfo.memoryListDataMap.get("title[" + index2 + "]");
		CalcInfo.memoryListDataMap.put("title[" + index1 + "]", titleTmp2);
		CalcInfo.memoryListDataMap.put("title[" + index2 + "]", titleTmp1);
		
		String calcValue1 = CalcInfo.memoryListDataMap.get("calc[" + index1 + "]");
		String calcValue2 = CalcInfo.memoryListDataMap.get("calc[" + index2 + "]");
		CalcInfo.memoryListDataMap.put("calc[" + index1 + "]", calcValue2);
		CalcInfo.memoryListDataMap.put("calc[" + index2 + "]", calcValue1);
		
		CalcDecimal processValue1 = CalcInfo.calcInfoMap.get("[" + index1 + "]");
		CalcDecimal processValue2 = CalcInfo.calcInfoMap.get("[" + index2 + "]");
		CalcInfo.calcInfoMap.put("[" + index1 + "]", processValue2);
		CalcInfo.calcInfoMap.put("[" + index2 + "]", processValue1);
		
		for (int i = 0; i < count; i++) {
			String calcValue = CalcInfo.memoryListDataMap.get("calc[" + (i + 1) + "]");
			// A temporary token keeps the two numbers apart. With index1 2 and index2 5, "[2]+[5]"
			// becomes "[2tmp]+[5]", then "[2tmp]+[2]", then "[5]+[2]". Swapping directly would
			// turn both into the same number.
			calcValue =
					calcValue.replaceAll("\\[" + index1 + "]", "\\[" + index1 + "tmp\\]").replaceAll("\\[" + index2 + "]", "\\[" + index1 + "\\]")
					.replaceAll("\\[" + index1 + "tmp]", "\\[" + index2 + "\\]");
			CalcInfo.memoryListDataMap.put("calc[" + (i + 1) + "]", calcValue);
		}
		// The main formula goes through the same three replacements.
		CalcInfo.calculateValue = CalcInfo.calculateValue.replaceAll("\\[" + index1 + "]", "\\[" + index1 + "tmp\\]");
		CalcInfo.calculateValue = CalcInfo.calculateValue.replaceAll("\\[" + index2 + "]", "\\[" + index1 + "\\]");
		CalcInfo.calculateValue = CalcInfo.calculateValue.replaceAll("\\[" + index1 + "tmp]", "\\[" + index2 + "\\]");
		
		CalculateView.setCalculateValue(CalcInfo.calculateValue);
		
		showMemoryView();
	}
	
	/**
	 * リスト位置移動処理<br>
	 * 
	 * @param oldIndex
	 * int形。移動元リストno
	 * @param newIndex
	 * int型。移動先リストno
	 */
	private void moveListNo(final int oldIndex, final int newIndex) {
		// Moves row oldIndex to newIndex and shifts the rows in between by one toward the gap it
		// leaves. The source row's title, formula and result are saved first and written to
		// newIndex after the loop.
		saveData();
		
		int count = listView.getChildCount();
		if (oldIndex < newIndex) {
			// 移動元退避処理
			String titleTmp = CalcInfo.memoryListDataMap.get("title[" + oldIndex + "]");
			String calcValueTmp = CalcInfo.memoryListDataMap.get("calc[" + oldIndex + "]");
			CalcDecimal processTmp = CalcInfo.calcInfoMap.get("[" + oldIndex + "]");
			
			// 移動元リストよりも下のリストを移動する
			for (int i = 0; i < count; i++) {
				// Moving down, rows oldIndex+1..newIndex shift up by one. Ascending order copies
				// each row into the slot just vacated, and the first copy lands on the source
				// slot, whose data is already saved.
				if (oldIndex < (i + 1) && (i + 1) <= newIndex) {
					String titleTmp2 = CalcInfo.memoryListDataMap.get("title[" + (i + 1) + "]");
					CalcInfo.memoryListDataMap.put("title[" + (i + 1) + "]", "");
					CalcInfo.memoryListDataMap.put("title[" + i + "]", titleTmp2);
				}
				
				String calcValue2 = CalcInfo.memoryListDataMap.get("calc[" + (i + 1) + "]");
				calcValue2 =
						calcValue2.replaceAll("\\[" + oldIndex + "]", "\\[" + oldIndex + "tmp\\]");
				// References are renumbered as [old] to a temporary token, [old+1..new] down by
				// one, then the token to [new]. Moving 2 to 4: "[2]+[3]+[4]" becomes
				// "[4]+[2]+[3]".
				calcValue2 =
						changeCalcMoveUp(calcValue2, oldIndex + 1, newIndex).replaceAll("\\[" + oldIndex + "tmp]", "\\[" + newIndex + "\\]");
				if (oldIndex < (i + 1) && (i + 1) <= newIndex) {
					CalcInfo.memoryListDataMap.put("calc[" + (i + 1) + "]", "");
					CalcInfo.memoryListDataMap.put("calc[" + i + "]", calcValue2);
				} else {
					CalcInfo.memoryListDataMap.put("calc[" + (i + 1) + "]", calcValue2);
				}
				
				if (oldIndex < (i + 1) && (i + 1) <= newIndex) {
					CalcDecimal processValue2 = CalcInfo.calcInfoMap.get("[" + (i + 1) + "]");
					CalcInfo.calcInfoMap.remove("[" + (i + 1) + "]");
					CalcInfo.calcInfoMap.put("[" + i + "]", processValue2);
				}
			}
			
			// 退避した移動元データを移動先に格納
			CalcInfo.memoryListDataMap.put("title[" + newIndex + "]", titleTmp);
			// The saved formula still has its original numbering, so the renumbering is applied to
			// it once here. It overwrites whatever the loop left at newIndex.
			String calcValue1 = calcValueTmp.replaceAll("\\[" + oldIndex + "]", "\\[" + oldIndex + "tmp\\]");
			calcValue1 = changeCalcMoveUp(calcValue1, oldIndex + 1, newIndex).replaceAll("\\[" + oldIndex + "tmp]", "\\[" + newIndex + "\\]");
			CalcInfo.memoryListDataMap.put("calc[" + newIndex + "]", calcValue1);
			CalcInfo.calcInfoMap.put("[" + newIndex + "]", processTmp);
			
			// メイン計算式を修正してテキストにセット
			CalcInfo.calculateValue = CalcInfo.calculateValue.replaceAll("\\[" + oldIndex + "]", "\\[" + oldIndex + "tmp\\]");
			CalcInfo.calculateValue = changeCalcMoveUp(CalcInfo.calculateValue, oldIndex + 1, newIndex);
			CalcInfo.calculateValue = CalcInfo.calculateValue.replaceAll("\\[" + oldIndex + "tmp]", "\\[" + newIndex + "\\]");
			
			CalculateView.setCalculateValue(CalcInfo.calculateValue);
		} else {
			// 移動元退避処理
			String titleTmp = CalcInfo.memoryListDataMap.get("title[" + oldIndex + "]");
			String calcValueTmp = CalcInfo.memoryListDataMap.get("calc[" + oldIndex + "]");
			CalcDecimal processTmp = CalcInfo.calcInfoMap.get("[" + oldIndex + "]");
			
			// 移動元リストよりも上のリストを移動する
			for (int i = count - 1; i >= 0; i--) {
				// Moving up, rows newIndex..oldIndex-1 shift down by one. Descending order copies
				// each row into the slot below before that slot is overwritten.
				if (newIndex <= (i + 1) && (i + 1) < oldIndex) {
					String titleTmp2 = CalcInfo.memoryListDataMap.get("title[" + (i + 1) + "]");
					CalcInfo.memoryListDataMap.put("title[" + (i + 1) + "]", "");
					CalcInfo.memoryListDataMap.put("title[" + (i + 2) + "]", titleTmp2);
				}
				
				String calcValue2 = CalcInfo.memoryListDataMap.get("calc[" + (i + 1) + "]");
				calcValue2 = calcValue2.replaceAll("\\[" + oldIndex + "]", "\\[" + oldIndex + "tmp\\]");
				// Moving 4 to 2: "[2]+[3]+[4]" becomes "[2]+[3]+[4tmp]", then "[3]+[4]+[4tmp]",
				// then "[3]+[4]+[2]".
				calcValue2 =
						changeCalcMoveDown(calcValue2, newIndex, oldIndex - 1).replaceAll("\\[" + oldIndex + "tmp]", "\\[" + newIndex + "\\]");
				if (newIndex <= (i + 1) && (i + 1) < oldIndex) {
					CalcInfo.memoryListDataMap.put("calc[" + (i + 1) + "]", "");
					CalcInfo.memoryListDataMap.put("calc[" + (i + 2) + "]", calcValue2);
				} else {
					CalcInfo.memoryListDataMap.put("calc[" + (i + 1) + "]", calcValue2);
				}
				
				if (newIndex <= (i + 1) && (i + 1) < oldIndex) {
					CalcDecimal processValue2 = CalcInfo.calcInfoMap.get("[" + (i + 1) + "]");
					CalcInfo.calcInfoMap.remove("[" + (i + 1) + "]");
					CalcInfo.calcInfoMap.put("[" + (i + 2) + "]", processValue2);
				}
			}
			
			// 退避した移動元データを移動先に格納
			CalcInfo.memoryListDataMap.put("title[" + newIndex + "]", titleTmp);
			// As in the downward case, the saved formula is renumbered once and replaces what the
			// loop left at newIndex.
			String calcValue1 = calcValueTmp.replaceAll("\\[" + oldIndex + "]", "\\[" + oldIndex + "tmp\\]");
			calcValue1 = changeCalcMoveDown(calcValue1, newIndex, oldIndex - 1).replaceAll("\\[" + oldIndex + "tmp]", "\\[" + newIndex + "\\]");
			CalcInfo.memoryListDataMap.put("calc[" + newIndex + "]", calcValue1);
			CalcInfo.calcInfoMap.put("[" + newIndex + "]", processTmp);
			
			// メイン計算式を修正してテキストにセット
			CalcInfo.calculateValue = CalcInfo.calculateValue.replaceAll("\\[" + oldIndex + "]", "\\[" + oldIndex + "tmp\\]");
			CalcInfo.calculateValue = changeCalcMoveDown(CalcInfo.calculateValue, newIndex, oldIndex - 1);
			CalcInfo.calculateValue = CalcInfo.calculateValue.replaceAll("\\[" + oldIndex + "tmp]", "\\[" + newIndex + "\\]");
			
			CalculateView.setCalculateValue(CalcInfo.calculateValue);
		}
		
		showMemoryView();
	}
	
	
	/**
	 * クリア処理<br>
	 * 指定したindexの計算式・計算結果を削除する。<br>
	 * 
	 * @param index
	 * int形。インデックス番号
	 */
	private void clearCalc(final int index) {
		// index is 0-based. Only the formula and result are cleared and the title is kept. Rows
		// referring to this row are then recalculated.
		saveData();
		
		// インデックス番号
		String indexStr = "[" + (index + 1) + "]";
		
		CalcInfo.memoryListDataMap.put("calc" + indexStr, "");
		CalcInfo.calcInfoMap.remove(indexStr);
		
		List<String> calcNoList = new ArrayList<String>();
		calcNoList.add(indexStr);
		CalculateView.recalculate(calcNoList, cancelableProcess, MemoryListActivity.this, null);
	}
	
	/**
	 * リスト変換処理<br>
	 * リスト順番移動処理
	 * 
	 * @param calcValue
	 * 文字列形。計算式
	 * @param start
	 * int形。開始リストno
	 * @param end
	 * int型。終了リストno
	 * @return
	 * 文字列形。変換後の計算式
	 */
	private String changeCalcMoveUp(String calcValue, final int start, final int end) {
		// Shifts the references [start..end] down by one. Ascending order is required: at each
		// step the token just produced, [i-1], is below every later target, so it is not shifted
		// twice. "[3]+[4]" with start 3 and end 4 becomes "[2]+[3]".
		for (int i = start; i <= end; i++) {
			// インデックス番号
			String oldIndexStr = "[" + (i) + "]";
			
			// The pattern is "\\[i]", which matches the exact token "[i]". "[1]" does not match
			// inside "[10]" because of the closing bracket.
			calcValue = calcValue.replaceAll("\\" + oldIndexStr, "\\[" + (i - 1) + "\\]");
		}
		
		return calcValue;
	}
	
	/**
	 * リスト変換処理<br>
	 * リスト順番移動処理
	 * 
	 * @param calcValue
	 * 文字列形。計算式
	 * @param start
	 * int形。開始リストno
	 * @param end
	 * int型。終了リストno
	 * @return
	 * 文字列形。変換後の計算式
	 */
	private String changeCalcMoveDown(String calcValue, final int start, final int end) {
		// Shifts the references [start..end] up by one. Descending order keeps a token already
		// raised from being raised again. "[3]+[4]" with start 3 and end 5 becomes "[3]+[5]", then
		// "[4]+[5]".
		for (int i = end; i >= start; i--) {
			// インデックス番号
			String oldIndexStr = "[" + (i) + "]";
			
			calcValue = calcValue.replaceAll("\\" + oldIndexStr, "\\[" + (i + 1) + "\\]");
		}
		
		return calcValue;
	}
	
	
	/**
	 * メッセージのみのダイアログを表示する
	 * 
	 * @param title
	 * int形。タイトル文字列ID
	 * @param message
	 * int形。メッセージ文字列ID
	 */
	private void showDialogMessage(final int title, final int message) {
		// Shows a titled message dialog with a single OK button and no action. This version takes
		// the message as a resource ID.
		Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MemoryListActivity.this, R.style.DialogTheme));
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
	}
	
	/**
	 * メッセージのみのダイアログを表示する
	 * 
	 * @param title
	 * int形。タイトル文字列ID
	 * @param message
	 * 文字列。メッセージ
	 */
	private void showDialogMessage(final int title, final String message) {
		// Same dialog as above, for a message already formatted with arguments.
		Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MemoryListActivity.this, R.style.DialogTheme));
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
	}
	
	
	/**
	 * The back key is consumed while a calculation runs. Otherwise it closes with RESULT_CLOSE.
	 * Unlike the close buttons, it does not call CalculateView.setText3 first.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 計算処理実行中なら処理を実行しない
			if (cancelableProcess.isRunning()) {
				return true;
			}
			
			hideMemoryView(RESULT_CLOSE);
			return true;
		}
		
		// Keys other than back return false without calling super.
		return false;
	}
	
	/**
	 * Rows are copied into the maps before CalcInfo.saveAllData runs, so the saved state includes
	 * edits made since the last row operation.
	 */
	@Override
	public void onPause() {
		// 一覧データを保存
		saveData();
		
		// 全データ保存
		CalcInfo.saveAllData(this);
		
		super.onPause();
	}
	
}
