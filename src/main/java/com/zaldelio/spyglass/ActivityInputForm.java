/*
 * Shows a modal form that either displays a message with up to two buttons or collects one line of
 * text, and hands the outcome back as the activity result. The static builders pack header,
 * description, hint, initial text and button labels into Intent extras. onCreate reads those
 * extras and hides each view whose extra is absent, so leaving out INPUT_TEXT gives an alert with
 * no text field. A global layout listener detects the soft keyboard appearing or disappearing and
 * re-centres the popup in the visible height. Every exit (done action, OK, cancel, back or pause)
 * goes through finishActivity, whose finished flag lets the result be set only once.
 */
package com.zaldelio.spyglass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class ActivityInputForm extends ActivityBase {
    public static final String INPUT_HEADER = "INPUT_HEADER";
    public static final String INPUT_DESCRIPTION = "INPUT_DESCRIPTION";
    public static final String INPUT_HINT = "INPUT_HINT";
    public static final String INPUT_TEXT = "INPUT_TEXT";

    public static final String INPUT_BTN_CANCEL = "INPUT_BTN_CANCEL";
    public static final String INPUT_BTN_OK = "INPUT_BTN_OK";

    public static final String RESULT_TEXT = "RESULT_TEXT";

    /**
     * Single-button alert: btnBack becomes the OK label, and with no cancel label the cancel
     * button is hidden.
     */
    public static Intent createAlert(Context packageContext, String header, String text, String btnBack) {
        return createAlert(packageContext, header, text, btnBack, null);
    }

    /**
     * Sets no INPUT_TEXT, so the form shows no text field and its result never carries
     * RESULT_TEXT. btnBack labels the OK button and btnNext labels the cancel button; a null label
     * leaves that button hidden.
     */
    public static Intent createAlert(Context packageContext, String header, String text, String btnBack, String btnNext) {
        Intent alert = new Intent(packageContext, ActivityInputForm.class);
        if (header != null) alert.putExtra(INPUT_HEADER, header);
        if (text != null) alert.putExtra(INPUT_DESCRIPTION, text);
        if (btnNext != null) alert.putExtra(INPUT_BTN_CANCEL, btnNext);
        if (btnBack != null) alert.putExtra(INPUT_BTN_OK, btnBack);
        return alert;
    }

    /**
     * btnBack is the initial field text, and null is stored as "", so INPUT_TEXT is always present
     * and the input block stays visible. Both button labels come from string resources, not
     * parameters.
     */
    public static Intent createInput(Context packageContext, String header, String text, String hint, String btnBack) {
        Intent input = new Intent(packageContext, ActivityInputForm.class);
        if (header != null) input.putExtra(INPUT_HEADER, header);
        if (text != null) input.putExtra(INPUT_DESCRIPTION, text);
        if (hint != null) input.putExtra(INPUT_HINT, hint);
        if (btnBack != null) {
            input.putExtra(INPUT_TEXT, btnBack);
        } else {
            input.putExtra(INPUT_TEXT, "");
        }


        input.putExtra(INPUT_BTN_CANCEL, packageContext.getString(R.string.cancel));
        input.putExtra(INPUT_BTN_OK, packageContext.getString(R.string.done));

        return input;
    }

    /**
     * Set by the first finishActivity call so later calls return at once; this keeps the onPause
     * that follows an OK from overwriting RESULT_OK with RESULT_CANCELED.
     */
    private boolean                   finished                = false;
    private ViewGroup                 rootLayout              = null;
    private LinearLayout              popup                   = null;
    private CoordinatorLayout         inputBlock              = null;
    private EditText                  txtInput                = null;
    /**
     * kActive holds the last detected keyboard state, so onLayoutChanged runs only on a show/hide
     * transition and not on every layout pass.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        boolean kActive = false;

        public void onGlobalLayout() {
            Rect r = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

            // Whole hierarchy height, reduced below by the navigation bar height when there is
            // one, so it matches the visible frame's bottom when nothing covers the window.
            float rootHeight = rootLayout.getRootView().getHeight();
            SGLog.d("ActivityInputForm: Layout changed: " + r.height() + ", rootLayout Height: " + rootHeight);
            if (SGDeviceInfo.hasNavBar()) rootHeight -= SGDeviceInfo.navigationBarHeight();

            // Example: a root height of 2000 minus a 100 nav bar gives 1900; a frame bottom of
            // 1200 means the lower 700 pixels are covered, so the keyboard counts as shown.
            if (r.bottom < rootHeight) {
                if (!kActive) {
                    kActive = true;
                    SGLog.d("ActivityInputForm: Keyboard showed");
                    onLayoutChanged(r.height());
                }
            } else {
                if (kActive) {
                    kActive = false;
                    SGLog.d("ActivityInputForm: Keyboard hidden");
                    onLayoutChanged(r.height());
                }
            }
        }
    };

    TextView.OnEditorActionListener     eActionListener         = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            SGLog.d("ActivityInputForm: onEditorAction: " + actionId);
            // Only the IME done action submits; returning false for other actions leaves them to
            // the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                finishActivity(true);
                return true;
            }

            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_input_form);

        overridePendingTransition(R.anim.trans_fadeout, R.anim.trans_none);

        rootLayout = this.findViewById(R.id.root_layout);
        ViewTreeObserver vto = rootLayout.getViewTreeObserver();
        // Removed again in onDestroy.
        vto.addOnGlobalLayoutListener(keyboardLayoutListener);

        popup               = findViewById(R.id.popup);
        inputBlock          = findViewById(R.id.l_input_block);
        TextView lblHeader  = findViewById(R.id.lbl_header);
        TextView lblInfo    = findViewById(R.id.lbl_description);
        txtInput            = findViewById(R.id.txt_input);
        txtInput.setOnEditorActionListener(eActionListener);
        Button btnCancel  = findViewById(R.id.btn_cancel);
        btnCancel.setAlpha(0.33f);
        Button btnDone      = findViewById(R.id.btn_ok);
        btnDone.setAlpha(0.77f);

        String textContent = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String header      = (extras.containsKey(INPUT_HEADER))      ? extras.getString(INPUT_HEADER) : null;
            String info        = (extras.containsKey(INPUT_DESCRIPTION)) ? extras.getString(INPUT_DESCRIPTION) : null;
            // A missing hint defaults to ""; a missing header, description, text or label stays
            // null and hides its view below.
            String hint        = (extras.containsKey(INPUT_HINT))        ? extras.getString(INPUT_HINT): "";
            String text        = (extras.containsKey(INPUT_TEXT))        ? extras.getString(INPUT_TEXT): null;
            String btnToCancel = (extras.containsKey(INPUT_BTN_CANCEL))  ? extras.getString(INPUT_BTN_CANCEL): null;
            String btnToDone   = (extras.containsKey(INPUT_BTN_OK))      ? extras.getString(INPUT_BTN_OK): null;

            if (header != null) lblHeader.setText(header);
            else lblHeader.setVisibility(View.GONE);
            // The text field is shown only when INPUT_TEXT was supplied, which createAlert never
            // does.
            if (text != null) {
                textContent = text;
                txtInput.setText(text);
                txtInput.setHint(hint);
            } else {
                inputBlock.setVisibility(View.GONE);
            }
            if (info != null)   lblInfo.setText(info);
            else lblInfo.setVisibility(View.GONE);
            if (btnToCancel != null) btnCancel.setText(btnToCancel);
            else btnCancel.setVisibility(View.GONE);
            if (btnToDone != null) btnDone.setText(btnToDone);
            else btnDone.setVisibility(View.GONE);

        }

        // Puts the cursor after the initial text, e.g. at position 5 for "hello", so typing
        // appends to it.
        if (inputBlock.getVisibility() == View.VISIBLE && textContent != null) {
            int length = textContent.length();
            txtInput.setSelection(length);
        }
    }


    @Override
    protected void onStart() {
        // Set before super.onStart() so the base class already sees it when it runs.
        easyStart = true;
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Focus and keyboard are requested only when there is a field to type into.
        if (inputBlock.getVisibility() == View.VISIBLE) {
            txtInput.requestFocus();
            showKeyboard();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the form in any way, such as switching apps, cancels it; after an OK or cancel
        // the finished flag makes this call do nothing.
        finishActivity(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The anonymous listener holds a reference to this activity, and unregistering it stops
        // further layout callbacks.
        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
    }

    @Override
    public void onBackPressed() {
        // Back yields RESULT_CANCELED and uses the same fade transition as the buttons.
        finishActivity(false);
    }


    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * kHeight is the visible frame height, and targetY centres the popup in it. Example: a frame
     * of 1200 and a popup of 400 give y = 400, with 400 above and 400 below, animated over 200 ms.
     */
    protected void onLayoutChanged(int kHeight) {
        SGLog.d("ActivityInputForm: onLayoutChanged: " + kHeight);
        float targetY = 0.5f * (kHeight - popup.getHeight());
        popup.animate().y(targetY).setDuration(200);
    }

    public void textClearClick(View view) {
        // The field's hint shows again once it is empty.
        txtInput.setText("");
    }

    private void finishActivity(boolean isDone) {
        if (finished) return;
        finished = true;
        hideKeyboard();
        if (isDone) {
            Intent result = new Intent();
            // An alert returns RESULT_OK with an empty intent, so callers must check whether
            // RESULT_TEXT is present.
            if (inputBlock.getVisibility() == View.VISIBLE) {
                result.putExtra(ActivityInputForm.RESULT_TEXT, txtInput.getText().toString());
            }

            this.setResult(Activity.RESULT_OK, result);
        } else {
            this.setResult(Activity.RESULT_CANCELED, null);
        }
        // The transition is overridden right after finish() so it applies to this closing.
        this.finish();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_fadein);
    }

    public void btnOkClick(View view) {
        finishActivity(true);
    }

    public void btnCancelClick(View view) {
        finishActivity(false);
    }


}
