/*
 * Builds, in code, a scrolling settings and information screen inside the activity_config_info
 * layout, and keeps it in step with the static settings fields of CalcInfo. onCreate loads those
 * fields, adds one row after another to a vertical list, and ends with showDataView, which copies
 * each field into its row's value text. Tapping a settings row opens a dialog whose OK handler
 * writes the new value both to CalcInfo and to the row's text; onPause saves all CalcInfo data. An
 * accuracy change runs through the shared CancelableProcess. While that process runs, the close
 * button, the back key and every row except the other-app row ignore input. Closing sets
 * RESULT_CLOSE and finishes with a custom animation.
 */
package com.talvotra.imaginarycalculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Each value text view below holds the localized form of a CalcInfo setting. Several click
 * handlers read that text back to preselect a choice or to recover the previous value, so the
 * displayed text also works as state.
 */
public class ConfigInfoActivity extends Activity {
	/**
	 * Shows either a number or the input_significant_digits_no_setting string, which stands for
	 * CalcInfo.significantDigits == -1.
	 */
	private TextView significantDigitsValueTextView;
	private TextView stripTrailingZerosValueTextView;
	/**
	 * Holds the last accuracy that finished applying. cancelled() parses it as the previous
	 * accuracy, so it changes only in finish() when the run completes, or when a cancel falls back
	 * to 15.
	 */
	private TextView accuracyValueTextView;
	private TextView trigonometricFunctionsUnitValueTextView;
	private TextView leftAndRightFlickValueTextView;
	/**
	 * This row and changeDataTextView are read-only: they get their text once from showDataView
	 * and have no click handler.
	 */
	private TextView openFileNameTextView;
	private TextView changeDataTextView;

	/**
	 * Passed to setResult by both the close button and the back key before the activity finishes.
	 */
	public static final int RESULT_CLOSE = 3000;
	/**
	 * One instance serves the whole screen. Its isRunning() is the gate every handler checks, and
	 * each accuracy commit replaces its listener before start().
	 */
	private CancelableProcess cancelableProcess;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout supplies only the container found as infoLinearLayout; every other view on
		// the screen is created and added in code below.
		setContentView(R.layout.activity_config_info);

		// Runs before any row exists, so the CalcInfo fields that showDataView reads at the end of
		// this method hold loaded values.
		CalcInfo.loadAllData(this);

		// Created after loadAllData and before any click handler can run, since every handler
		// dereferences it.
		cancelableProcess = new CancelableProcess(this);

		// The black background shows through the 3-pixel margins of the inner layout and forms a
		// border.
		LinearLayout flm = findViewById(R.id.infoLinearLayout);
		flm.setBackgroundColor(Color.BLACK);

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		// The light blue matches the close button background, so the header band reads as one
		// colour.
		ll.setBackgroundColor(Color.rgb(0xC0, 0xE0, 0xFF));
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// Margins are raw pixels, not scaled by CalcInfo.density, so the border stays 3 physical
		// pixels on every screen.
		p.setMargins(3, 3, 3, 3);
		flm.addView(ll, p);

		/*** ヘッダ領域 ***/

		LinearLayout hll = new LinearLayout(this);
		// Header row: the title gets layout weight 4 and the close button weight 1, so with width
		// 0 they split the width 4:1.
		hll.setOrientation(LinearLayout.HORIZONTAL);
		ll.addView(hll, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// タイトル表示
		TextView infoTitleTextView = new TextView(this);
		infoTitleTextView.setFocusable(true);
		infoTitleTextView.setFocusableInTouchMode(true);
		infoTitleTextView.setText(R.string.info_title);
		infoTitleTextView.setTextColor(Color.BLACK);
		// Sizes use COMPLEX_UNIT_PX multiplied by CalcInfo.density, so 25 scales with the screen;
		// for example, density 2.0 gives a 50-pixel font. The same pattern sets every text size
		// and padding below.
		infoTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25
				* CalcInfo.density);
		infoTitleTextView.setGravity(Gravity.CENTER_VERTICAL);
		infoTitleTextView.setPadding((int) (15 * CalcInfo.density), 0, 0, 0);
		hll.addView(infoTitleTextView, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 4));

		CustomButton closeButton = new CustomButton(this);
		closeButton.setText(R.string.button_close);
		closeButton.setBackgroundColor(Color.rgb(0xC0, 0xE0, 0xFF));
		closeButton.setButtonColor(CalcInfo.buttonColor1);
		closeButton.setMargin(0, 5 * CalcInfo.density);
		closeButton.setStrokeWidth(0, 1 * CalcInfo.density);
		closeButton.setShadowWidth(0, 15 * CalcInfo.density);
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * CalcInfo.density);
		closeButton.setRound(0, 5 * CalcInfo.density);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignoring the tap while the accuracy process runs keeps the activity open until
				// that run finishes or is cancelled.
				if (cancelableProcess.isRunning()) {
					return;
				}
				hideInfoView(RESULT_CLOSE);
			}
		});
		hll.addView(closeButton, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1));

		// A 3-pixel black rule separates the header from the scrolling body.
		View hlineView = new View(this);
		hlineView.setBackgroundColor(Color.BLACK);
		ll.addView(hlineView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 3));

		/*** リスナー ***/

		final OnTouchListener listener = new OnTouchListener() {
			// Shared press feedback for every clickable row. ACTION_DOWN paints the row light
			// gray, and ACTION_UP, ACTION_CANCEL or a move outside its bounds restore white.
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.LTGRAY);
					break;

				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.WHITE);
					break;

				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.WHITE);
					break;

				// The bounds test uses view-local coordinates. With a 200-pixel-wide row, x = -5
				// or x = 210 counts as outside and clears the highlight. Moving back inside does
				// not repaint gray.
				case MotionEvent.ACTION_MOVE:
					float posX = event.getX();
					float posY = event.getY();
					if (posX < 0 || v.getWidth() < posX || posY < 0
							|| v.getHeight() < posY) {
						v.setBackgroundColor(Color.WHITE);
					}
					break;
				}

				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still runs and the row's click listener still fires.
				return false;
			}
		};

		/*** 本体領域 ***/

		final InputFilter numberFilter = new InputFilter() {
			// Used by both numeric dialogs. It drops a lone "0" inserted at position 0, so a value
			// cannot begin with zero. Typing 0 into an empty box yields nothing, while 1 then 0
			// gives "10". Any other insert passes through unchanged.
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// The test needs source to equal exactly "0" and the insert point to be the start.
				// The filter is set after setText, so the initial text is never filtered.
				if ((dstart == 0) && (source.toString().equals("0"))) {
					return "";
				}

				return source;
			}
		};

		// The ScrollView takes the rest of the inner layout below the header. It holds a single
		// vertical layout, fl, to which every row and separator is appended in screen order.
		ScrollView sv = new ScrollView(this);
		sv.setBackgroundColor(Color.WHITE);
		ll.addView(sv, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		// fl must be final because the click handlers below capture nothing from it, but it is
		// referenced after many anonymous classes in the same method.
		final LinearLayout fl = new LinearLayout(this);
		fl.setOrientation(LinearLayout.VERTICAL);

		FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		sv.addView(fl, flParams);

		// =====//
		// 有効桁数
		// =====//

		final LinearLayout significantDigitsLinearLayout = new LinearLayout(this);
		// Significant digits row. Tapping opens a number entry whose OK accepts an empty value (no
		// setting) or any value up to CalcInfo.accuracy. The neutral button clears the setting.
		significantDigitsLinearLayout.setOrientation(LinearLayout.VERTICAL);
		significantDigitsLinearLayout.setBackgroundColor(Color.WHITE);
		significantDigitsLinearLayout.setOnTouchListener(listener);
		significantDigitsLinearLayout
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (cancelableProcess.isRunning()) {
							return;
						}

						final EditText editView = new EditText(
								ConfigInfoActivity.this);
						editView.setBackgroundColor(Color.WHITE);
						editView.setTextColor(Color.BLACK);
						// The current value is taken from the text view, not from CalcInfo, so the
						// view must always match the field.
						String significantDigits = significantDigitsValueTextView
								.getText().toString();
						// The no-setting text maps back to an empty box, so pressing OK without
						// typing keeps "no setting".
						if (significantDigits
								.equals(getString(R.string.input_significant_digits_no_setting))) {
							editView.setText("");
						} else {
							editView.setText(significantDigits);
						}
						// The number input type limits the keyboard to digits, and the shared
						// filter blocks a leading zero, so 0 cannot be entered as a count.
						editView.setInputType(InputType.TYPE_CLASS_NUMBER);
						editView.setFilters(new InputFilter[] { numberFilter });
						AlertDialog.Builder builder = new AlertDialog.Builder(
								new ContextThemeWrapper(ConfigInfoActivity.this,
										R.style.DialogTheme));
						builder.setTitle(R.string.input_significant_digits_message);
						builder.setView(editView);
						builder.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// This local shadows the outer significantDigits string
										// and is reassigned in the catch, so the view shows either
										// the parsed digits or the no-setting text.
										String significantDigits = editView
												.getText().toString();
										// Empty input skips the upper-bound check and falls into
										// the catch below, which stores -1 ("no setting"). A
										// non-empty value must not exceed the current
										// CalcInfo.accuracy; it is compared as a BigInteger, so
										// a run of digits too long for an int is refused too.
										if (!significantDigits.equals("")
												&& new BigInteger(significantDigits)
														.compareTo(BigInteger.valueOf(CalcInfo.accuracy)) > 0) {
											// The refusal message is formatted with the current
											// accuracy. For example, with accuracy 30 an entry of
											// 40 is rejected and CalcInfo.significantDigits stays
											// unchanged.
											String message = getString(
													R.string.input_significant_digits_failed_message,
													CalcInfo.accuracy);
											showDialogMessage(
													R.string.input_significant_digits_failed_title,
													message);
										} else {
											// 未入力の場合は設定なしとする
											try {
												// A non-empty string reaching here is at most
												// CalcInfo.accuracy, an int, so it parses. Only the
												// empty string throws and takes the catch path.
												CalcInfo.significantDigits = Integer
														.parseInt(significantDigits);
											} catch (Exception e) {
												CalcInfo.significantDigits = -1;
												// The display is replaced with the no-setting text
												// so showDataView and the next dialog seed read the
												// same state as -1.
												significantDigits = getString(R.string.input_significant_digits_no_setting);
											}

											significantDigitsValueTextView
													.setText(significantDigits);
										}
									}
								});
						// The neutral button sets the same -1 and display text as an empty OK,
						// without any range check.
						builder.setNeutralButton(R.string.button_no_setting,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										CalcInfo.significantDigits = -1;
										significantDigitsValueTextView
												.setText(getString(R.string.input_significant_digits_no_setting));
									}
								});
						// A null listener lets Cancel just dismiss the dialog, leaving CalcInfo
						// and the view untouched.
						builder.setNegativeButton(R.string.button_cancel, null);
						builder.create().show();
					}
				});
		fl.addView(significantDigitsLinearLayout,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView significantDigitsTitleTextView = new TextView(this);
		significantDigitsTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				20 * CalcInfo.density);
		significantDigitsTitleTextView.setTextColor(Color.BLACK);
		significantDigitsTitleTextView.setGravity(Gravity.BOTTOM);
		significantDigitsTitleTextView
				.setText(R.string.input_significant_digits_title);
		significantDigitsTitleTextView.setPadding(
				(int) (10 * CalcInfo.density), (int) (10 * CalcInfo.density),
				0, 0);
		significantDigitsLinearLayout.addView(significantDigitsTitleTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		significantDigitsValueTextView = new TextView(this);
		significantDigitsValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				18 * CalcInfo.density);
		significantDigitsValueTextView.setTextColor(Color.GRAY);
		significantDigitsValueTextView.setGravity(Gravity.TOP);
		significantDigitsValueTextView.setPadding(
				(int) (30 * CalcInfo.density), 0, 0,
				(int) (10 * CalcInfo.density));
		significantDigitsLinearLayout.addView(significantDigitsValueTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		// 区切り線
		addLine(fl);

		// =====//
		// 計算精度
		// =====//
		final LinearLayout accuracyLinearLayout = new LinearLayout(this);
		// Accuracy row. A valid entry is not stored directly; it is applied through
		// cancelableProcess so a long recomputation can be cancelled.
		accuracyLinearLayout.setOrientation(LinearLayout.VERTICAL);
		accuracyLinearLayout.setBackgroundColor(Color.WHITE);
		accuracyLinearLayout.setOnTouchListener(listener);
		accuracyLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cancelableProcess.isRunning()) {
					return;
				}

				final EditText editView = new EditText(ConfigInfoActivity.this);
				editView.setBackgroundColor(Color.WHITE);
				editView.setTextColor(Color.BLACK);
				// The box is seeded from the view text, which always holds the committed accuracy.
				editView.setText(accuracyValueTextView.getText().toString());
				editView.setInputType(InputType.TYPE_CLASS_NUMBER);
				editView.setFilters(new InputFilter[] { numberFilter });
				AlertDialog.Builder builder = new AlertDialog.Builder(
						new ContextThemeWrapper(ConfigInfoActivity.this,
								R.style.DialogTheme));
				builder.setTitle(R.string.input_accuracy_message);
				builder.setView(editView);
				builder.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Final because the process listener below parses it again in
								// process() and compares it in cancelled().
								final String accuracy = editView.getText()
										.toString();
								// Unlike significant digits, an empty accuracy is refused with its
								// own message rather than mapped to a default.
								if (accuracy.equals("")) {
									showDialogMessage(
											R.string.input_accuracy_failed_title,
											R.string.input_accuracy_failed_required_message);
								} else {
									int accuracyInt;
									try {
										// With digits-only input, parseInt fails only when the
										// value is too large for an int. That case shows the
										// invalid message and returns without changing anything.
										accuracyInt = Integer
												.parseInt(accuracy);
									} catch (Exception e) {
										showDialogMessage(
												R.string.input_accuracy_failed_title,
												R.string.input_accuracy_failed_invalid_message);
										return;
									}
									// Validation order is required, then parse, then upper bound
									// CalcInfo.accuracyMax, then the lower bound set by
									// significant digits; the first failure shows its message and
									// stops.
									if (accuracyInt > CalcInfo.accuracyMax) {
										String message = getString(
												R.string.input_accuracy_failed_over_message,
												CalcInfo.accuracyMax);
										showDialogMessage(
												R.string.input_accuracy_failed_title,
												message);
									} else if (CalcInfo.significantDigits != -1
											&& CalcInfo.significantDigits > accuracyInt) {
										// A set significant-digits count is a floor for accuracy;
										// -1 skips this check. For example, with significantDigits
										// 20, an entry of 15 is refused and the message shows 20.
										String message = getString(
												R.string.input_accuracy_failed_message,
												CalcInfo.significantDigits);
										showDialogMessage(
												R.string.input_accuracy_failed_title,
												message);
									} else {
										// The listener must be set before start(). Each commit
										// builds a fresh listener that captures this dialog's
										// accuracy string.
										cancelableProcess
												.setProcessListener(new ProcessListener() {
													@Override
													void process()
															throws CancelException {
														// CalcInfo.accuracy is written before
														// CalculateFunction.setAccuracy runs, so setAccuracy
														// sees the new value; the display still shows the
														// old one.
														CalcInfo.accuracy = Integer
																.parseInt(accuracy);
														CalculateFunction
																.setAccuracy();
													}

													@Override
													void finish(Boolean calcCompFlg) {
														// The view takes the new value only when calcCompFlg
														// is true. Until then it keeps the old value that
														// cancelled() relies on.
														if (calcCompFlg) {
															accuracyValueTextView
																	.setText(accuracy);
														}
													}

													@Override
													void cancelled() {
														// On cancel, CalcInfo.accuracy already holds the new
														// value. The view text is the only remaining record
														// of the one before.
														try {
															// The view still shows the accuracy from before this
															// change.
															final String previousAccuracy = accuracyValueTextView
																	.getText()
																	.toString();
															// Chooses the fallback by direction. For example,
															// with a previous value of 30, a cancelled change to
															// 20 resets accuracy to 15 and shows 15. A cancelled
															// change to 50 restores 30 and leaves the view as it
															// was.
															if (Integer
																	.parseInt(accuracy) < Integer
																	.parseInt(previousAccuracy)) {
																// The downward case writes 15 to both CalcInfo and
																// the view, so they agree again even though 15 is
																// neither the old nor the new value.
																CalcInfo.accuracy = 15;
																CalculateFunction
																		.setAccuracy();
																accuracyValueTextView
																		.setText(String.valueOf(CalcInfo.accuracy));
															} else {
																// Re-applying the previous value runs setAccuracy
																// again, so the calculation state follows the
																// restored field.
																CalcInfo.accuracy = Integer
																		.parseInt(previousAccuracy);
																CalculateFunction
																		.setAccuracy();
															}

															// 処理中断されました
															showDialogMessage(
																	R.string.calculate_cancel_title,
																	R.string.calculate_cancel_message);
														} catch (CancelException e) {
															// If setAccuracy throws CancelException here, the
															// method returns before the cancellation dialog.
															// CalcInfo.accuracy then holds the fallback already
															// assigned, and the view may not have been updated.
															return;
														}
													}
												});
										// Starting the process makes isRunning() true, which
										// blocks the other rows, the close button and the back key
										// until it ends.
										cancelableProcess.start();
									}
								}
							}
						});
				builder.setNegativeButton(R.string.button_cancel, null);
				builder.create().show();

			}
		});
		fl.addView(accuracyLinearLayout,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView accuracyTitleTextView = new TextView(this);
		accuracyTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				20 * CalcInfo.density);
		accuracyTitleTextView.setTextColor(Color.BLACK);
		accuracyTitleTextView.setGravity(Gravity.BOTTOM);
		accuracyTitleTextView.setText(R.string.input_accuracy_title);
		accuracyTitleTextView.setPadding((int) (10 * CalcInfo.density),
				(int) (10 * CalcInfo.density), 0, 0);
		accuracyLinearLayout.addView(accuracyTitleTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		accuracyValueTextView = new TextView(this);
		accuracyValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				18 * CalcInfo.density);
		accuracyValueTextView.setTextColor(Color.GRAY);
		accuracyValueTextView.setGravity(Gravity.TOP);
		accuracyValueTextView.setPadding((int) (30 * CalcInfo.density), 0, 0,
				(int) (10 * CalcInfo.density));
		accuracyLinearLayout.addView(accuracyValueTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		// 区切り線
		addLine(fl);

		// =====//
		// 計算結果の末尾の余分な0(浮動小数点の概数値を整数で表示)
		// =====//
		final LinearLayout stripTrailingZerosLinearLayout = new LinearLayout(
				this);
		// Trailing-zeros row: a two-item single-choice dialog. Index 0 is the no-display string
		// and index 1 the display string.
		stripTrailingZerosLinearLayout.setOrientation(LinearLayout.VERTICAL);
		stripTrailingZerosLinearLayout.setBackgroundColor(Color.WHITE);
		stripTrailingZerosLinearLayout.setOnTouchListener(listener);
		stripTrailingZerosLinearLayout
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (cancelableProcess.isRunning()) {
							return;
						}

						// Final so the OK handler can map the chosen index back to its string.
						final String[] str = {
								getString(R.string.strip_trailing_zeros_value_no_display),
								getString(R.string.strip_trailing_zeros_value_display) };
						// Preselects from the current text: the display string gives 1, and
						// anything else, including the no-display string, gives 0.
						int num = stripTrailingZerosValueTextView
								.getText()
								.toString()
								.equals(getString(R.string.strip_trailing_zeros_value_display)) ? 1
								: 0;
						// A final list lets the anonymous item listener record the choice. It is
						// seeded with the preselected index, and each tap clears and refills it,
						// so it holds exactly one index when OK is pressed.
						final List<Integer> selectedList = new ArrayList<Integer>();
						selectedList.add(num);

						AlertDialog.Builder builder = new AlertDialog.Builder(
								new ContextThemeWrapper(ConfigInfoActivity.this,
										R.style.DialogTheme));
						builder.setTitle(R.string.input_strip_trailing_zeros_value_message);
						builder.setSingleChoiceItems(
								str,
								num,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										selectedList.clear();
										selectedList.add(Integer
												.valueOf(which));
									}
								});
						builder.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The empty branch cannot be reached from the shown
										// handlers, since the list always holds one entry.
										if (selectedList.isEmpty()) {

										} else {
											int wh = selectedList.get(0);
											String selected = str[wh];
											// The flag is true when the no-display string is
											// chosen, matching showDataView, which shows
											// no-display when the flag is true.
											CalcInfo.stripTrailingZerosFlg = selected
													.equals(getString(R.string.strip_trailing_zeros_value_no_display));
											stripTrailingZerosValueTextView
													.setText(selected);
										}
									}
								});
						builder.setNegativeButton(R.string.button_cancel, null);
						builder.create().show();
					}
				});
		fl.addView(stripTrailingZerosLinearLayout,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView stripTrailingZerosTitleTextView = new TextView(this);
		stripTrailingZerosTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				20 * CalcInfo.density);
		stripTrailingZerosTitleTextView.setTextColor(Color.BLACK);
		stripTrailingZerosTitleTextView.setGravity(Gravity.BOTTOM);
		stripTrailingZerosTitleTextView
				.setText(R.string.input_strip_trailing_zeros_value_title);
		stripTrailingZerosTitleTextView.setPadding(
				(int) (10 * CalcInfo.density), (int) (10 * CalcInfo.density),
				0, 0);
		stripTrailingZerosLinearLayout.addView(
				stripTrailingZerosTitleTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		stripTrailingZerosValueTextView = new TextView(this);
		stripTrailingZerosValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				18 * CalcInfo.density);
		stripTrailingZerosValueTextView.setTextColor(Color.GRAY);
		stripTrailingZerosValueTextView.setGravity(Gravity.TOP);
		stripTrailingZerosValueTextView.setPadding(
				(int) (30 * CalcInfo.density), 0, 0,
				(int) (10 * CalcInfo.density));
		stripTrailingZerosLinearLayout.addView(
				stripTrailingZerosValueTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		// 区切り線
		addLine(fl);

		// =====//
		// 三角関数の単位(degree/radian)
		// =====//
		final LinearLayout trigonometricFunctionsUnitLinearLayout = new LinearLayout(
				this);
		// Trigonometric unit row. CalcInfo stores the fixed tokens "Radian" or "Degree" while the
		// view shows localized strings, and showDataView maps the tokens back.
		trigonometricFunctionsUnitLinearLayout.setOrientation(LinearLayout.VERTICAL);
		trigonometricFunctionsUnitLinearLayout.setBackgroundColor(Color.WHITE);
		trigonometricFunctionsUnitLinearLayout.setOnTouchListener(listener);
		trigonometricFunctionsUnitLinearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (cancelableProcess.isRunning()) {
							return;
						}

						// Both localized strings are fetched once per tap and captured by the OK
						// handler to compare against the choice.
						final String degree = getString(R.string.trigonometric_functions_unit_degree);
						final String radian = getString(R.string.trigonometric_functions_unit_radian);
						final String[] str = {
								degree,
								radian };
						// Only a view text equal to the radian string preselects index 1; any
						// other text selects degree.
						int num = trigonometricFunctionsUnitValueTextView
								.getText()
								.toString()
								.equals(radian) ? 1
								: 0;
						final List<Integer> selectedList = new ArrayList<Integer>();
						selectedList.add(num);

						AlertDialog.Builder builder = new AlertDialog.Builder(
								new ContextThemeWrapper(ConfigInfoActivity.this,
										R.style.DialogTheme));
						builder.setTitle(R.string.input_trigonometric_functions_unit_message);
						builder.setSingleChoiceItems(
								str,
								num,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										selectedList.clear();
										selectedList.add(Integer
												.valueOf(which));
									}
								});
						builder.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (selectedList.isEmpty()) {

										} else {
											int wh = selectedList.get(0);
											String selected = str[wh];
											// Any choice other than the radian string stores
											// "Degree". This mirrors showDataView, where anything
											// but "Radian" shows degree.
											if (selected
													.equals(radian)) {
												CalcInfo.trigonometricFunctionsUnit = "Radian";
											} else {
												CalcInfo.trigonometricFunctionsUnit = "Degree";
											}
											trigonometricFunctionsUnitValueTextView
													.setText(selected);
										}
									}
								});
						builder.setNegativeButton(R.string.button_cancel, null);
						builder.create().show();
					}
				});
		fl.addView(trigonometricFunctionsUnitLinearLayout,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView trigonometricFunctionsTitleTextView = new TextView(this);
		trigonometricFunctionsTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				20 * CalcInfo.density);
		trigonometricFunctionsTitleTextView.setTextColor(Color.BLACK);
		trigonometricFunctionsTitleTextView.setGravity(Gravity.BOTTOM);
		trigonometricFunctionsTitleTextView
				.setText(R.string.input_trigonometric_functions_unit_title);
		trigonometricFunctionsTitleTextView.setPadding(
				(int) (10 * CalcInfo.density), (int) (10 * CalcInfo.density),
				0, 0);
		trigonometricFunctionsUnitLinearLayout.addView(
				trigonometricFunctionsTitleTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		trigonometricFunctionsUnitValueTextView = new TextView(this);
		trigonometricFunctionsUnitValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				18 * CalcInfo.density);
		trigonometricFunctionsUnitValueTextView.setTextColor(Color.GRAY);
		trigonometricFunctionsUnitValueTextView.setGravity(Gravity.TOP);
		trigonometricFunctionsUnitValueTextView.setPadding(
				(int) (30 * CalcInfo.density), 0, 0,
				(int) (10 * CalcInfo.density));
		trigonometricFunctionsUnitLinearLayout.addView(
				trigonometricFunctionsUnitValueTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		// 区切り線
		addLine(fl);

		// =====//
		// 左右フリック
		// =====//
		final LinearLayout leftAndRightFlickLinearLayout = new LinearLayout(
				this);
		// Left/right flick row, built like the unit row. It stores the tokens "Use" or "Disuse"
		// and shows the localized strings.
		leftAndRightFlickLinearLayout.setOrientation(LinearLayout.VERTICAL);
		leftAndRightFlickLinearLayout.setBackgroundColor(Color.WHITE);
		leftAndRightFlickLinearLayout.setOnTouchListener(listener);
		leftAndRightFlickLinearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (cancelableProcess.isRunning()) {
							return;
						}

						final String disuse = getString(R.string.left_and_right_flick_disuse);
						final String use = getString(R.string.left_and_right_flick_use);
						final String[] str = {
								disuse,
								use };
						// Preselects 1 only when the view shows the use string; otherwise disuse
						// at index 0 is selected.
						int num = leftAndRightFlickValueTextView
								.getText()
								.toString()
								.equals(use) ? 1
								: 0;
						final List<Integer> selectedList = new ArrayList<Integer>();
						selectedList.add(num);

						AlertDialog.Builder builder = new AlertDialog.Builder(
								new ContextThemeWrapper(ConfigInfoActivity.this,
										R.style.DialogTheme));
						builder.setTitle(R.string.input_left_and_right_flick_message);
						builder.setSingleChoiceItems(
								str,
								num,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										selectedList.clear();
										selectedList.add(Integer
												.valueOf(which));
									}
								});
						builder.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (selectedList.isEmpty()) {

										} else {
											int wh = selectedList.get(0);
											String selected = str[wh];
											// Any choice other than the use string stores
											// "Disuse". This matches showDataView, which shows use
											// only for "Use".
											if (selected
													.equals(use)) {
												CalcInfo.leftAndRightFlick = "Use";
											} else {
												CalcInfo.leftAndRightFlick = "Disuse";
											}
											leftAndRightFlickValueTextView
													.setText(selected);
										}
									}
								});
						builder.setNegativeButton(R.string.button_cancel, null);
						builder.create().show();
					}
				});
		fl.addView(leftAndRightFlickLinearLayout,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView leftAndRightFlickTitleTextView = new TextView(this);
		leftAndRightFlickTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				15 * CalcInfo.density);
		leftAndRightFlickTitleTextView.setTextColor(Color.BLACK);
		leftAndRightFlickTitleTextView.setGravity(Gravity.BOTTOM);
		leftAndRightFlickTitleTextView
				.setText(R.string.input_left_and_right_flick_title);
		leftAndRightFlickTitleTextView.setPadding(
				(int) (10 * CalcInfo.density), (int) (10 * CalcInfo.density),
				0, 0);
		leftAndRightFlickLinearLayout.addView(
				leftAndRightFlickTitleTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		leftAndRightFlickValueTextView = new TextView(this);
		leftAndRightFlickValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				18 * CalcInfo.density);
		leftAndRightFlickValueTextView.setTextColor(Color.GRAY);
		leftAndRightFlickValueTextView.setGravity(Gravity.TOP);
		leftAndRightFlickValueTextView.setPadding(
				(int) (30 * CalcInfo.density), 0, 0,
				(int) (10 * CalcInfo.density));
		leftAndRightFlickLinearLayout.addView(
				leftAndRightFlickValueTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		// 区切り線
		addLine(fl);

		// The file-name and changed-data rows are plain text views added straight to fl, with no
		// touch or click listener.
		TextView openFileNameTitleTextView = new TextView(this);
		openFileNameTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				20 * CalcInfo.density);
		openFileNameTitleTextView.setBackgroundColor(Color.WHITE);
		openFileNameTitleTextView.setTextColor(Color.BLACK);
		openFileNameTitleTextView.setGravity(Gravity.BOTTOM);
		openFileNameTitleTextView.setText(R.string.open_data_file_name_title);
		openFileNameTitleTextView.setPadding((int) (10 * CalcInfo.density),
				(int) (10 * CalcInfo.density), 0, 0);
		fl.addView(openFileNameTitleTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		// Filled by showDataView from CalcInfo.dataFileName, or with the nothing string when that
		// name is empty.
		openFileNameTextView = new TextView(this);
		openFileNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				18 * CalcInfo.density);
		openFileNameTextView.setBackgroundColor(Color.WHITE);
		openFileNameTextView.setTextColor(Color.GRAY);
		openFileNameTextView.setGravity(Gravity.TOP);
		openFileNameTextView.setPadding((int) (30 * CalcInfo.density), 0, 0,
				(int) (10 * CalcInfo.density));
		fl.addView(openFileNameTextView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		addLine(fl);

		TextView changeDataTitleTextView = new TextView(this);
		changeDataTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				20 * CalcInfo.density);
		changeDataTitleTextView.setBackgroundColor(Color.WHITE);
		changeDataTitleTextView.setTextColor(Color.BLACK);
		changeDataTitleTextView.setGravity(Gravity.BOTTOM);
		changeDataTitleTextView.setText(R.string.change_or_no_change_title);
		changeDataTitleTextView.setPadding((int) (10 * CalcInfo.density),
				(int) (10 * CalcInfo.density), 0, 0);
		fl.addView(changeDataTitleTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		// Filled by showDataView from CalcInfo.changeDataFlg, as changed or not changed.
		changeDataTextView = new TextView(this);
		changeDataTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				18 * CalcInfo.density);
		changeDataTextView.setBackgroundColor(Color.WHITE);
		changeDataTextView.setTextColor(Color.GRAY);
		changeDataTextView.setGravity(Gravity.TOP);
		changeDataTextView.setPadding((int) (30 * CalcInfo.density), 0, 0,
				(int) (10 * CalcInfo.density));
		fl.addView(changeDataTextView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		addLine(fl);

		// Read once when the screen is built; getVersionName returns an empty string if the
		// package lookup fails.
		String versionName = getVersionName();
		final LinearLayout versionInfoLinearLayout = new LinearLayout(this);
		versionInfoLinearLayout.setOrientation(LinearLayout.VERTICAL);
		versionInfoLinearLayout.setBackgroundColor(Color.WHITE);
		versionInfoLinearLayout.setOnTouchListener(listener);
		versionInfoLinearLayout
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (cancelableProcess.isRunning()) {
							return;
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(
								new ContextThemeWrapper(ConfigInfoActivity.this,
										R.style.DialogTheme));
						builder.setTitle(R.string.google_store_title);
						builder.setMessage(R.string.google_store_message);
						builder.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The store URL comes from a string resource and opens
										// through ACTION_VIEW only after the user confirms with
										// OK.
										Uri uri = Uri
												.parse(getString(R.string.google_store_url));
										startActivity(new Intent(
												Intent.ACTION_VIEW, uri));
									}
								});
						builder.setNegativeButton(R.string.button_cancel, null);
						builder.create().show();
					}
				});
		fl.addView(versionInfoLinearLayout,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView versionTitleTextView = new TextView(this);
		versionTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				20 * CalcInfo.density);
		versionTitleTextView.setTextColor(Color.BLACK);
		versionTitleTextView.setGravity(Gravity.BOTTOM);
		versionTitleTextView.setText(R.string.version_title);
		versionTitleTextView.setPadding((int) (10 * CalcInfo.density),
				(int) (10 * CalcInfo.density), 0, 0);
		versionInfoLinearLayout.addView(versionTitleTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView versionValueTextView = new TextView(this);
		versionValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				18 * CalcInfo.density);
		versionValueTextView.setTextColor(Color.GRAY);
		versionValueTextView.setGravity(Gravity.TOP);
		versionValueTextView.setText(versionName);
		versionValueTextView.setPadding((int) (30 * CalcInfo.density), 0, 0,
				(int) (10 * CalcInfo.density));
		versionInfoLinearLayout.addView(versionValueTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		addLine(fl);

		// アプリケーションを共有
		final LinearLayout recommendThisAppLinearLayout = new LinearLayout(this);
		// Share row: sends plain text through ACTION_SEND, letting the system pick the receiving
		// app.
		recommendThisAppLinearLayout.setOrientation(LinearLayout.VERTICAL);
		recommendThisAppLinearLayout.setBackgroundColor(Color.WHITE);
		recommendThisAppLinearLayout.setOnTouchListener(listener);
		recommendThisAppLinearLayout
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 計算処理中は操作できない
						if (cancelableProcess.isRunning()) {
							return;
						}

						// The body joins the title, the message and the store URL with newlines,
						// giving three lines of text.
						String subject = getString(R.string.recommend_this_app_subject);
						String text = getString(R.string.recommend_this_app_title)
								+ "\n"
								+ getString(R.string.recommend_this_app_message)
								+ "\n"
								+ getString(R.string.google_store_url);

						// インテントのインスタンスを作成
						Intent intent = new Intent();
						// アクションを設定
						intent.setAction(Intent.ACTION_SEND);
						// タイプを設定
						intent.setType("text/plain");
						// 件名を追加
						intent.putExtra(Intent.EXTRA_SUBJECT, subject);
						// テキストを追加
						intent.putExtra(Intent.EXTRA_TEXT, text);

						// アプリを選択（インテントを起動）
						try {
							// startActivity throws ActivityNotFoundException when no installed app
							// accepts ACTION_SEND text/plain. The catch turns that into a message
							// dialog.
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							showDialogMessage(
									R.string.share_application_failed_title,
									R.string.share_application_failed_message);
						}
					}
				});
		fl.addView(recommendThisAppLinearLayout,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView recommendThisAppTitleTextView = new TextView(this);
		recommendThisAppTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				20 * CalcInfo.density);
		recommendThisAppTitleTextView.setTextColor(Color.BLACK);
		recommendThisAppTitleTextView.setGravity(Gravity.BOTTOM);
		recommendThisAppTitleTextView.setText(R.string.recommend_this_app);
		recommendThisAppTitleTextView.setPadding((int) (10 * CalcInfo.density),
				(int) (10 * CalcInfo.density), 0, 0);
		recommendThisAppLinearLayout.addView(recommendThisAppTitleTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView recommendThisAppDescriptionTextView = new TextView(this);
		recommendThisAppDescriptionTextView.setTextSize(
				TypedValue.COMPLEX_UNIT_PX, 18 * CalcInfo.density);
		recommendThisAppDescriptionTextView.setTextColor(Color.GRAY);
		recommendThisAppDescriptionTextView.setGravity(Gravity.TOP);
		recommendThisAppDescriptionTextView
				.setText(R.string.recommend_this_app_description);
		recommendThisAppDescriptionTextView.setPadding(
				(int) (30 * CalcInfo.density), 0, 0,
				(int) (10 * CalcInfo.density));
		recommendThisAppLinearLayout.addView(recommendThisAppDescriptionTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		// 区切り線
		addLine(fl);

		final LinearLayout privacyPolicyLinearLayout = new LinearLayout(this);
		privacyPolicyLinearLayout.setOrientation(LinearLayout.VERTICAL);
		privacyPolicyLinearLayout.setBackgroundColor(Color.WHITE);
		privacyPolicyLinearLayout.setOnTouchListener(listener);
		privacyPolicyLinearLayout
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 計算処理中は操作できない
						if (cancelableProcess.isRunning()) {
							return;
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(
								new ContextThemeWrapper(ConfigInfoActivity.this,
										R.style.DialogTheme));
						builder.setTitle(R.string.privacy_policy_title);
						builder.setMessage(R.string.privacy_policy_message);
						builder.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Uri uri = Uri
												.parse(getString(R.string.privacy_policy_url));
										startActivity(new Intent(
												Intent.ACTION_VIEW, uri));
									}
								});
						builder.setNegativeButton(R.string.button_cancel, null);
						builder.create().show();
					}
				});
		fl.addView(privacyPolicyLinearLayout,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView privacyPolicyTitleTextView = new TextView(this);
		privacyPolicyTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				20 * CalcInfo.density);
		privacyPolicyTitleTextView.setTextColor(Color.BLACK);
		privacyPolicyTitleTextView.setGravity(Gravity.BOTTOM);
		privacyPolicyTitleTextView.setText(R.string.privacy_policy);
		privacyPolicyTitleTextView.setPadding((int) (10 * CalcInfo.density),
				(int) (10 * CalcInfo.density), 0, 0);
		privacyPolicyLinearLayout.addView(privacyPolicyTitleTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView privacyPolicyDescriptionTextView = new TextView(this);
		privacyPolicyDescriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				18 * CalcInfo.density);
		privacyPolicyDescriptionTextView.setTextColor(Color.GRAY);
		privacyPolicyDescriptionTextView.setGravity(Gravity.TOP);
		privacyPolicyDescriptionTextView
				.setText(R.string.privacy_policy_description);
		privacyPolicyDescriptionTextView.setPadding(
				(int) (30 * CalcInfo.density), 0, 0,
				(int) (10 * CalcInfo.density));
		privacyPolicyLinearLayout.addView(privacyPolicyDescriptionTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		// A heavier rule sets the other-app section apart from the settings rows above.
		addLargeLine(fl);

		TextView otherTitleTextView = new TextView(this);
		otherTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				20 * CalcInfo.density);
		// The light violet band marks the section heading, which is not clickable.
		otherTitleTextView.setBackgroundColor(Color.rgb(0xC0, 0xC0, 0xFF));
		otherTitleTextView.setTextColor(Color.BLACK);
		otherTitleTextView.setGravity(Gravity.CENTER_VERTICAL);
		otherTitleTextView.setText(R.string.other_app_title);
		otherTitleTextView.setPadding((int) (10 * CalcInfo.density),
				(int) (5 * CalcInfo.density), 0, (int) (5 * CalcInfo.density));
		fl.addView(otherTitleTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		addLargeLine(fl);

		// ---------------------------
		// その他アプリケーション1
		// ---------------------------
		final LinearLayout otherAppLayout = new LinearLayout(this);
		// Other-app row, laid out horizontally. A weighted text column takes the free width and a
		// fixed 72-by-72 icon, scaled by density, sits at the right.
		otherAppLayout.setOrientation(LinearLayout.HORIZONTAL);
		otherAppLayout.setBackgroundColor(Color.WHITE);

		otherAppLayout.setOnTouchListener(listener);
		// Unlike the other clickable rows, this handler has no isRunning check, so it opens even
		// while an accuracy change is running.
		otherAppLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses the store title and message, but the confirmed URL comes from
				// other_app_google_store_url1.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						new ContextThemeWrapper(ConfigInfoActivity.this,
								R.style.DialogTheme));
				builder.setTitle(R.string.google_store_title);
				builder.setMessage(R.string.google_store_message);
				builder.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Uri uri = Uri
										.parse(getString(R.string.other_app_google_store_url1));
								startActivity(new Intent(Intent.ACTION_VIEW,
										uri));
							}
						});
				builder.setNegativeButton(R.string.button_cancel, null);
				builder.create().show();
			}
		});

		fl.addView(otherAppLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		final LinearLayout otherAppTextLayout = new LinearLayout(this);
		otherAppTextLayout.setOrientation(LinearLayout.VERTICAL);

		// Width 0 with weight 1 lets the text column fill whatever the icon leaves.
		otherAppLayout.addView(otherAppTextLayout,
				new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		TextView perfectPitchTrainingTitleTextView = new TextView(this);
		perfectPitchTrainingTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				20 * CalcInfo.density);
		perfectPitchTrainingTitleTextView.setTextColor(Color.BLACK);
		perfectPitchTrainingTitleTextView.setGravity(Gravity.BOTTOM);
		perfectPitchTrainingTitleTextView
				.setText(R.string.other_app_title1);
		perfectPitchTrainingTitleTextView.setPadding(
				(int) (10 * CalcInfo.density), (int) (10 * CalcInfo.density),
				0, 0);
		otherAppTextLayout.addView(perfectPitchTrainingTitleTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView perfectPitchTrainingTextView = new TextView(this);
		perfectPitchTrainingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				16 * CalcInfo.density);
		perfectPitchTrainingTextView.setTextColor(Color.GRAY);
		perfectPitchTrainingTextView.setGravity(Gravity.TOP);
		perfectPitchTrainingTextView
				.setText(R.string.other_app_message1);
		perfectPitchTrainingTextView.setPadding((int) (30 * CalcInfo.density),
				0, 0, (int) (10 * CalcInfo.density));
		otherAppTextLayout.addView(perfectPitchTrainingTextView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		ImageView perfectPitchTrainingImageView = new ImageView(this);
		perfectPitchTrainingImageView.setImageResource(R.drawable.perfect_pitch_training_icon);
		perfectPitchTrainingImageView.setPadding(10, 10, 10, 10);
		// The icon padding of 10 is raw pixels, while the icon box itself is scaled by density.
		otherAppLayout.addView(perfectPitchTrainingImageView,
				new LinearLayout.LayoutParams((int) (72 * CalcInfo.density),
						(int) (72 * CalcInfo.density)));

		addLine(fl);

		// Must run last, after every value text view has been created, since it calls setText on
		// each of them.
		showDataView();
	}

	@Override
	public void onPause() {
		// Saving on every pause stores the settings changed on this screen, including when closing
		// calls finish(), before the superclass pause runs.
		CalcInfo.saveAllData(this);

		super.onPause();
	}

	private void addLine(LinearLayout layout) {
		// Thin separator: a 1-pixel gray view across the full width.
		View lineView = new View(this);
		lineView.setBackgroundColor(Color.GRAY);
		layout.addView(lineView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 1));
	}

	private void addLargeLine(LinearLayout layout) {
		// 区切り線
		View lineView1 = new View(this);
		// Double rule made of three 2-pixel bands, gray, white and gray, 6 pixels tall in total.
		lineView1.setBackgroundColor(Color.GRAY);
		layout.addView(lineView1,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 2));
		View viewBlank = new View(this);
		viewBlank.setBackgroundColor(Color.WHITE);
		layout.addView(viewBlank,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 2));
		View line2View = new View(this);
		line2View.setBackgroundColor(Color.GRAY);
		layout.addView(line2View,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 2));
	}

	private void showDataView() {
		// Maps each CalcInfo setting to its display form. -1 stands for no significant-digits
		// setting, and the click handlers later read these texts back.
		if (CalcInfo.significantDigits == -1) {
			significantDigitsValueTextView
					.setText(R.string.input_significant_digits_no_setting);
		} else {
			significantDigitsValueTextView
					.setText(String.valueOf(CalcInfo.significantDigits));
		}
		// A true flag shows the no-display string, the same mapping the trailing-zeros OK handler
		// uses when writing the flag.
		if (CalcInfo.stripTrailingZerosFlg) {
			stripTrailingZerosValueTextView
					.setText(R.string.strip_trailing_zeros_value_no_display);
		} else {
			stripTrailingZerosValueTextView
					.setText(R.string.strip_trailing_zeros_value_display);
		}
		accuracyValueTextView.setText(String.valueOf(CalcInfo.accuracy));
		// Only the exact token "Radian" shows radian; any other stored value shows degree.
		if (CalcInfo.trigonometricFunctionsUnit.equals("Radian")) {
			trigonometricFunctionsUnitValueTextView
					.setText(getString(R.string.trigonometric_functions_unit_radian));
		} else {
			trigonometricFunctionsUnitValueTextView
			.setText(getString(R.string.trigonometric_functions_unit_degree));
		}
		if (CalcInfo.leftAndRightFlick.equals("Use")) {
			leftAndRightFlickValueTextView
					.setText(getString(R.string.left_and_right_flick_use));
		} else {
			leftAndRightFlickValueTextView
			.setText(getString(R.string.left_and_right_flick_disuse));
		}
		// An empty file name shows the open_data_file_name_nothing string instead of a blank line.
		openFileNameTextView
				.setText(CalcInfo.dataFileName.equals("") ? getString(R.string.open_data_file_name_nothing)
						: CalcInfo.dataFileName);
		// The flag chooses between the changed and not-changed string resources.
		changeDataTextView
		.setText(CalcInfo.changeDataFlg ? R.string.change_or_no_change_change
				: R.string.change_or_no_change_no_change);
	}

	/**
	 * バージョン名の取得
	 * 
	 * @return バージョン名。取得に失敗した場合は空文字
	 */
	private String getVersionName() {
		// Starts empty so a failed lookup still returns a string that can be shown.
		String versionName = "";

		PackageManager packageManager = getPackageManager();

		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			// Reads this app's own package entry with flags 0, which is enough for versionName.
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			// A missing package is only logged; the method then returns the empty default.
			e.printStackTrace();
		}

		return versionName;
	}

	private void hideInfoView(int resultCode) {
		// The result code must be set before finish() so the calling activity receives it.
		setResult(resultCode);
		finish();
		// Called right after finish() so the in and out animations replace the default exit
		// transition.
		overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
	}

	private void showDialogMessage(int titleResource, int messageResource) {
		// Overload for a message given as a string resource; it shows a titled dialog with a
		// single OK that only dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.DialogTheme));
		builder.setTitle(titleResource);
		builder.setMessage(messageResource);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
	}

	private void showDialogMessage(int titleResource, String message) {
		// Overload for a message already formatted with getString arguments, such as the accuracy
		// limits in the refusal texts.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.DialogTheme));
		builder.setTitle(titleResource);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// While the accuracy process runs, the back key is consumed and ignored, the same gate
			// the close button uses.
			if (cancelableProcess.isRunning()) {
				return true;
			}
			hideInfoView(RESULT_CLOSE);
			return true;
		}

		// Keys other than back return false, reported as not handled, without calling the
		// superclass handler.
		return false;
	}
}
