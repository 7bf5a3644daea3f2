/*
 * An activity that shows a bottom action sheet built from intent extras: an optional header,
 * description, cancel row and one tappable row per item. Callers build the launching intent with
 * createActionSheet, and onCreate reads those extras back, hiding rows whose key is absent.
 * onEnterAnimationComplete slides the table up and fades in a tint. Back, the tint, the cancel
 * row, item rows and onPause all go through finishActivity. It sets the result once, either
 * RESULT_OK with the tapped row's index under PRESSED_BTN or RESULT_CANCELED.
 */
package com.zaldelio.spyglass;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class ActivityActionSheet extends ActivityBase {
	/**
	 * Result extra key; its int value is the zero-based position of the tapped item in the array
	 * passed to createActionSheet.
	 */
	public static final String PRESSED_BTN = "ACTION_PRESSED_BTN";

	private static final String ACTION_SHEET_HEADER = "ACTION_SHEET_HEADER";
	private static final String ACTION_SHEET_DESCRIPTION = "ACTION_SHEET_DESCRIPTION";
	private static final String ACTION_SHEET_BTN_CANCEL = "ACTION_SHEET_BTN_CANCEL";
	private static final String ACTION_SHEET_BTNS_OTHER = "ACTION_SHEET_BTNS_OTHER";
	private static final String ACTION_SHEET_TEXT_COLOR = "ACTION_SHEET_BTNS_COLOR";

	private TableLayout table;
	private TableRow rowHeader;
	private CoordinatorLayout layoutRoot;
	/**
	 * Stays 0 if the color extra is missing, but createActionSheet always writes it.
	 */
	private int textColor;
	/**
	 * Set by the first finishActivity call so later calls, such as onPause after a tap, cannot
	 * overwrite the result or finish twice.
	 */
	private boolean finished = false;
	/**
	 * Stays -1 unless rowClick runs; it is only sent with RESULT_OK.
	 */
	private int buttonIndex = -1;

	/**
	 * The shorter overloads pass null for the missing message or cancel label and default the item
	 * color to colorTextHeader.
	 */
	public static Intent createActionSheet(Context context, String title, String[] items) {
		return createActionSheet(context, title, null, items, null, context.getResources().getColor(R.color.colorTextHeader));
	}

	public static Intent createActionSheet(Context context, String title, String[] items, String actionButton) {
		return createActionSheet(context, title, null, items, actionButton, context.getResources().getColor(R.color.colorTextHeader));
	}

	public static Intent createActionSheet(Context context, String title, String[] items, String actionButton, int textColor) {
		return createActionSheet(context, title, null, items, actionButton, textColor);
	}

	public static Intent createActionSheet(Context context, String title, String messageText, String[] items, String actionButton) {
		return createActionSheet(context, title, messageText, items, actionButton, context.getResources().getColor(R.color.colorTextHeader));
	}

	/**
	 * Extras are only written for non-null values, and an empty items array is dropped, so
	 * onCreate hides those rows or builds no item rows.
	 */
	public static Intent createActionSheet(Context context, String title, String messageText, String[] items, String actionButton, int textColor) {
		SGLog.d("ActivityActionSheet: createActionSheet");
		Intent activity = new Intent(context, ActivityActionSheet.class);
		if (title != null) {
			activity.putExtra(ACTION_SHEET_HEADER, title);
		}

		if (messageText != null) {
			activity.putExtra(ACTION_SHEET_DESCRIPTION, messageText);
		}

		if (actionButton != null) {
			activity.putExtra(ACTION_SHEET_BTN_CANCEL, actionButton);
		}

		if (items != null && items.length > 0) {
			activity.putExtra(ACTION_SHEET_BTNS_OTHER, items);
		}

		activity.putExtra(ACTION_SHEET_TEXT_COLOR, textColor);
		return activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SGLog.d("ActivityActionSheet: onCreate");
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		setContentView(R.layout.activity_action_sheet);

		overridePendingTransition(R.anim.trans_none, R.anim.trans_none);

		// Bottom padding from SGDeviceInfo keeps the sheet off the screen edge, since the window
		// now lays out without limits.
		findViewById(R.id.layout_root).setPadding(0, 0, 0, SGDeviceInfo.padding_max());

		layoutRoot = findViewById(R.id.layout_root);
		// Starts transparent so the enter animation can fade it to tintColor.
		layoutRoot.setBackgroundColor(0x00000000);

		rowHeader = findViewById(R.id.row_header);
		TableRow rowCancel = findViewById(R.id.row_cancel);
		TextView lblHeader = findViewById(R.id.lbl_header);
		TextView lblCancel = findViewById(R.id.lbl_cancel);
		TableRow rowDescription = findViewById(R.id.row_description);
		TextView lblDescription = findViewById(R.id.lbl_description);

		String[] items = null;

		// With no extras at all, every row keeps its layout text and visibility and no item rows
		// are added.
		Bundle params = getIntent().getExtras();
		if (params != null) {
			if (params.containsKey(ACTION_SHEET_HEADER)) {
				lblHeader.setText(params.getString(ACTION_SHEET_HEADER));
			} else {
				rowHeader.setVisibility(View.GONE);
			}

			if (params.containsKey(ACTION_SHEET_DESCRIPTION)) {
				lblDescription.setText(params.getString(ACTION_SHEET_DESCRIPTION));
			} else {
				rowDescription.setVisibility(View.GONE);
			}

			if (params.containsKey(ACTION_SHEET_BTN_CANCEL)) {
				lblCancel.setText(params.getString(ACTION_SHEET_BTN_CANCEL));
			} else {
				rowCancel.setVisibility(View.GONE);
			}

			if (params.containsKey(ACTION_SHEET_BTNS_OTHER)) {
				items = params.getStringArray(ACTION_SHEET_BTNS_OTHER);
			}

			if (params.containsKey(ACTION_SHEET_TEXT_COLOR)) {
				textColor = params.getInt(ACTION_SHEET_TEXT_COLOR);
			}
		}

		table = findViewById(R.id.layout_table);
		// Hidden until onEnterAnimationComplete, so the sheet is not seen in place before it
		// slides up.
		table.setVisibility(View.INVISIBLE);
		updateTable(items);
	}

	@Override
	protected void onStart() {
		easyStart = true;
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen cancels without animation; if a row was already tapped, the finished
		// guard keeps the RESULT_OK already set.
		finishActivity(false, false);
	}

	@Override
	public void onEnterAnimationComplete() {
		SGLog.d("ActivityActionSheet: onEnterAnimationComplete");
		super.onEnterAnimationComplete();
		table.setVisibility(View.VISIBLE);

		// Moves the table down by its own height, then animates back, e.g. y 800 with height 400
		// jumps to 1200 and returns to 800 over 200 ms.
		float tableY = table.getY();
		table.setY(tableY + table.getHeight());
		table.animate().y(tableY).setDuration(200L);

		// ObjectAnimator drives setBackgroundColor on the root, and ArgbEvaluator blends alpha and
		// color channels.
		ObjectAnimator colorTransition = ObjectAnimator.ofObject(layoutRoot, "backgroundColor", new ArgbEvaluator(), 0x00000000, getResources().getColor(R.color.tintColor));
		colorTransition.setDuration(200L);
		colorTransition.start();
	}

	@Override
	public void onBackPressed() {
		finishActivity(false);
	}

	private void updateTable(String[] items) {
		if (items != null && items.length > 0) {
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			TableRow.LayoutParams layoutParam = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			layoutParam.setMargins(padding, 0, padding, 0);

			int ind = 0;
			int id = 0;
			// Rows are inserted after the first two rows of the table
			int pos = 2;
			int btnBg;
			// Each item row gets a delimiter row before it, except the first row when the header
			// is hidden. With three items and no header, the rows come out top, delimiter, middle,
			// delimiter, bottom.
			boolean hasDelim = true;
			for (String elem : items) {
				// Select background for the row
				if (items.length == 1 && rowHeader.getVisibility() == View.GONE) {
					// A single item with no header is the only row, so it takes the fully rounded
					// background.
					btnBg = R.drawable.cell_clickable_light_all;
					hasDelim = false;
				} else if (ind == 0 && rowHeader.getVisibility() == View.GONE) {
					btnBg = R.drawable.cell_clickable_light_top;
					hasDelim = false;
				} else if (ind == items.length - 1) {
					// With a visible header and one item, index 0 is also the last index, so it
					// takes the bottom style after a delimiter.
					btnBg = R.drawable.cell_clickable_light_bottom;
				} else { // Middle element
					btnBg = R.drawable.cell_clickable_light_middle;
				}

				// Insert row delimiter
				if (hasDelim) {
					TableRow delimRow = (TableRow) LayoutInflater.from(this).inflate(R.layout.cell_button_delimiter, null);
					// pos advances for every inserted row, so delimiters and items keep their
					// array order after the first two rows.
					table.addView(delimRow, pos++);
					delimRow.setLayoutParams(layoutParam);
				}

				// Insert row
				TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.cell_button, null);
				row.setBackground(getDrawable(btnBg));
				TextView textValue = row.findViewById(R.id.lbl_value);
				textValue.setText(elem);
				textValue.setTextColor(textColor);
				// The view id equals the item's array index; rowClick reads it back as the result.
				row.setId(id++);
				table.addView(row, pos++);
				row.setLayoutParams(layoutParam);

				hasDelim = true;
				ind++;
			} // for
		}

		table.requestLayout();
	}

	private void finishActivity(boolean actionPressed) {
		finishActivity(actionPressed, true);
	}

	/**
	 * animated is false only from onPause, where the activity finishes at once with a fade-in exit
	 * transition.
	 */
	private void finishActivity(boolean actionPressed, boolean animated) {
		if (finished) {
			return;
		} else {
			finished = true;
		}

		if (actionPressed) {
			Intent intent = new Intent();
			intent.putExtra(PRESSED_BTN, buttonIndex);
			setResult(Activity.RESULT_OK, intent);
		} else {
			setResult(Activity.RESULT_CANCELED, null);
		}

		if (animated) {
			// Plays the enter animation in reverse; the activity only finishes in onAnimationEnd,
			// after the table has slid off by its height.
			ObjectAnimator colorTransition = ObjectAnimator.ofObject(layoutRoot, "backgroundColor", new ArgbEvaluator(), getResources().getColor(R.color.tintColor), 0x00000000);
			colorTransition.setDuration(200L);
			colorTransition.start();
			table.animate().y(table.getY() + table.getHeight()).setDuration(200L).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					ActivityActionSheet.this.completeFinishActivity();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			});
		} else {
			finish();
			overridePendingTransition(R.anim.trans_none, R.anim.trans_fadein);
		}
	}

	/**
	 * Runs after the slide-out, so no extra transition is played.
	 */
	private void completeFinishActivity() {
		finish();
		overridePendingTransition(R.anim.trans_none, R.anim.trans_none);
	}

	public void btnTintColorPressed(View view) {
		SGLog.d("ActivityActionSheet: btnTintColorPressed");
		finishActivity(false);
	}

	/**
	 * Header taps are logged and swallowed, so they neither close the sheet nor fall through to
	 * the tint handler.
	 */
	public void btnHeaderPressed(View view) {
		SGLog.d("ActivityActionSheet: btnHeaderPressed");
	}

	public void cancelClick(View view) {
		SGLog.d("ActivityActionSheet: cancelClick");
		finishActivity(false);
	}

	public void rowClick(View view) {
		// The id is the item index assigned in updateTable.
		int ind = view.getId();
		SGLog.d("ActivityActionSheet: rowClick: " + ind);
		buttonIndex = ind;
		finishActivity(true);
	}
}
