/*
 * Shows a list of rows, each with an optional icon, text, an optional comment and a check mark,
 * and returns the indexes of checked rows to the caller. Callers build the launch intent with the
 * createSettingsList overloads, which unpack SettingsListRowInfo objects into parallel arrays
 * stored as extras. onCreate reads those arrays back, and updateTable inflates one row per value.
 * Row clicks toggle check marks in single or multiple select mode, and the marks' visibility is
 * the only selection state read when finishing. Done and back return RESULT_OK; cancel returns
 * RESULT_CANCELED.
 */
package com.zaldelio.spyglass;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zaldelio.spyglass.contaners.BooleanArrayContaner;
import com.zaldelio.spyglass.contaners.IntArrayContaner;
import com.zaldelio.spyglass.contaners.StringArrayContaner;

import java.util.Arrays;

public class ActivitySettingsList extends ActivityBase {

    /**
     * Extra key: when true, each row toggles on its own; otherwise a click checks only the clicked
     * row.
     */
    private static final String MULTISELECT_ENABLED = "MULTISELECT_ENABLED";

    /**
     * Result extra holding checked row indexes in ascending order; it is absent when no row is
     * checked.
     */
    public static final String SELECTED_ROWS_INDEXES = "SELECTED_ROWS_INDEXES";

    // table viewer parameters
    private static final String SETTINGS_LIST_HEADER = "SETTINGS_LIST_HEADER";
    private static final String SETTINGS_LIST_DESCRIPTION = "SETTINGS_LIST_DESCRIPTION";
    private static final String SETTINGS_LIST_ICONS = "SETTINGS_LIST_ICONS";
    private static final String SETTINGS_LIST_VALUES = "SETTINGS_LIST_VALUES";
    private static final String SETTINGS_LIST_COMMENTS = "SETTINGS_LIST_COMMENTS";
    private static final String SETTINGS_LIST_SELECTED = "SETTINGS_LIST_SELECTED";

    private TableLayout table;
    /**
     * Starts empty, so finishing with no values returns no indexes.
     */
    private TableRow[] rows = new TableRow[0];

    private boolean multiselect = false;
    /**
     * Arrays from the extras, indexed by row. updateTable reads iconIds, comments and selected at
     * every index of values.
     */
    private int[] iconIds = null;
    private String[] values = null;
    private String[] comments = null;
    private boolean[] selected = null;

    public static Intent createSettingsList(
            Context callerActivity, //the listview parent activity
            String header,
            SettingsListRowInfo[] rowsInfo) {
        // No description and single select.
        return createSettingsList(callerActivity, header, null, rowsInfo, false);
    }

    public static Intent createSettingsList(
            Context callerActivity, //the listview parent activity
            String header,
            SettingsListRowInfo[] rowsInfo,
            boolean multiselectEnableButton) {
        return createSettingsList(callerActivity, header, null, rowsInfo, multiselectEnableButton);
    }

    /**
     * Marks the row in the caller's own array; -1 (a value not in the list) marks none. Single
     * select is used.
     */
    public static Intent createSettingsList(
            Context callerActivity, //the listview parent activity
            String header,
            String description,
            SettingsListRowInfo[] rowsInfo,
            int pre_selected_index) {
        if (pre_selected_index >= 0) rowsInfo[pre_selected_index].selected = true;
        return createSettingsList(callerActivity, header, description, rowsInfo, false);
    }

    public static Intent createSettingsList(
            Context callerActivity, //the listview parent activity
            String header,
            String description,
            SettingsListRowInfo[] rowsInfo,
            boolean multiselectEnabled) {
        SGLog.d("ActivitySettingsList: createSettingsList");
        Intent intent = new Intent(callerActivity, ActivitySettingsList.class);

        // A null header or description is left out of the extras; onCreate then sets no title and
        // hides the description row.
        if (header != null)
            intent.putExtra(SETTINGS_LIST_HEADER, header);
        if (description != null)
            intent.putExtra(SETTINGS_LIST_DESCRIPTION, description);

        // prepare rows content
        if (rowsInfo != null && rowsInfo.length > 0) {
            // Null or empty rowsInfo adds no row extras, so the list opens with no rows.
            IntArrayContaner icons = new IntArrayContaner();
            StringArrayContaner values = new StringArrayContaner();
            StringArrayContaner comments = new StringArrayContaner();
            BooleanArrayContaner selected = new BooleanArrayContaner();
            generateListContent(rowsInfo, icons, values, comments, selected);
            intent.putExtra(SETTINGS_LIST_ICONS, icons.values);
            intent.putExtra(SETTINGS_LIST_VALUES, values.values);
            intent.putExtra(SETTINGS_LIST_COMMENTS, comments.values);
            intent.putExtra(SETTINGS_LIST_SELECTED, selected.values);
        }

        // The multiselect flag is always stored, so onCreate finds it even when there are no rows.
        intent.putExtra(MULTISELECT_ENABLED, multiselectEnabled);

        return intent;
    }

    /**
     * Splits each row object into four arrays of the same length at the same index, e.g. row 2's
     * icon, text, comment and flag all land at index 2.
     */
    private static void generateListContent(SettingsListRowInfo []rowsInfo, IntArrayContaner icons, StringArrayContaner values, StringArrayContaner comments, BooleanArrayContaner selected) {
        int cnt = rowsInfo.length;
        icons.values = new int[cnt];
        values.values = new String[cnt];
        comments.values = new String[cnt];
        selected.values = new boolean[cnt];

        for (int i = 0; i < cnt; i++) {
            icons.values[i] = rowsInfo[i].iconId;
            values.values[i] = rowsInfo[i].value;
            comments.values[i] = rowsInfo[i].comment;
            selected.values[i] = rowsInfo[i].selected;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout extend under the system bars; the padding set below compensates.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        String header = null;
        String description = null;

        //get parameters
        Bundle extras;
        // Each extra is read only if present, so a missing key leaves the field default: null
        // arrays and single select.
        if ((extras = getIntent().getExtras()) != null) {
            if (extras.containsKey(SETTINGS_LIST_HEADER))
                header = extras.getString(SETTINGS_LIST_HEADER);
            if (extras.containsKey(SETTINGS_LIST_DESCRIPTION))
                description = extras.getString(SETTINGS_LIST_DESCRIPTION);
            if (extras.containsKey(SETTINGS_LIST_ICONS))
                iconIds = extras.getIntArray(SETTINGS_LIST_ICONS);
            if (extras.containsKey(SETTINGS_LIST_VALUES))
                values = extras.getStringArray(SETTINGS_LIST_VALUES);
            if (extras.containsKey(SETTINGS_LIST_COMMENTS))
                comments = extras.getStringArray(SETTINGS_LIST_COMMENTS);
            if (extras.containsKey(SETTINGS_LIST_SELECTED))
                selected = extras.getBooleanArray(SETTINGS_LIST_SELECTED);
            if (extras.containsKey(MULTISELECT_ENABLED))
                multiselect = extras.getBoolean(MULTISELECT_ENABLED);
        }

        // action caption with html
        if (header != null) {
            // The header is wrapped in a light grey font tag and parsed as HTML, so any markup in
            // the header is rendered too.
            Spanned textSpan = Html.fromHtml("<font color=\"#cccccc\">" + header + "</font>", Html.FROM_HTML_MODE_LEGACY);
            setTitle(textSpan);
        }

        //prepare state
        setContentView(R.layout.activity_settings_list);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_none);

        View view = findViewById(R.id.settings_layout);
        // The bottom padding equals the device padding. The table's top padding adds 15 dp only
        // when that padding is non-zero, e.g. 30 px at density 2 becomes 60 px, while 0 stays 0.
        int padding = SGDeviceInfo.padding_max();
        view.setPadding(0, 0, 0, padding);

        if ( padding > 0 ) {
            padding += (int)(SGDeviceInfo.density() * 15);
        }
        findViewById(R.id.tableLayout).setPadding(0, padding, 0, 0);

        if (description != null) {
            ((TextView) findViewById(R.id.lbl_description)).setText(description);
        }
        else {
            // Without a description the whole description row is removed from the layout.
            findViewById(R.id.row_description).setVisibility(View.GONE);
        }

        table = (TableLayout) findViewById(R.id.tableLayout);

        //load style
        View btn_cancel = findViewById(R.id.btn_cancel);
        View btn_done = findViewById(R.id.btn_done);
        btn_cancel.setAlpha(0.33f);
        btn_done.setAlpha(0.77f);

        // Builds the rows once the layout and the table reference are in place.
        updateTable();
    }
    @Override
    public void onBackPressed() {
        // Back counts as acceptance and returns the current check marks, just as Done does.
        finishActivity(true);
    }

    private void updateTable() {
        // With no values the table stays empty and rows stays the empty array.
        if (values != null && values.length > 0) {
            // 1 dp and 10 dp converted to pixels: every row gets 10 dp side margins, and each row
            // after the first also gets a 1 dp gap above it.
            int px1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
            int px10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

            TableRow.LayoutParams lp1 = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            lp1.setMargins(px10, 0, px10, 0);

            TableRow.LayoutParams lp2 = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            lp2.setMargins(px10, px1, px10, 0);

            int itemCount = values.length;
            rows = new TableRow[itemCount];
            for (int i = 0; i < itemCount; i++) {
                boolean needTopMargin;
                int bkg;
                // Chooses the background by position. A single row gets the 'all' cell; otherwise
                // rows get top, middle and bottom variants, e.g. 3 rows give top, middle, bottom,
                // with top gaps on rows 1 and 2.
                if (itemCount == 1) {
                    needTopMargin = false;
                    bkg = R.drawable.cell_clickable_primary_all;
                }
                else {
                    if (i == 0) {
                        needTopMargin = false;
                        bkg = R.drawable.cell_clickable_primary_top;
                    }
                    else {
                        needTopMargin = true;
                        if (i == (itemCount - 1)) {
                            bkg = R.drawable.cell_clickable_primary_bottom;
                        }
                        else {
                            bkg = R.drawable.cell_clickable_primary_middle;
                        }
                    }
                }

                // Inflated without a parent, so the layout params are applied after the row is
                // added to the table.
                rows[i] = (TableRow) (LayoutInflater.from(this)
                        .inflate(R.layout.cell_settings_list, null));
                Drawable bkgDrw = getDrawable(bkg);
                rows[i].setBackground(bkgDrw);

                // A negative icon id hides the icon view.
                if (iconIds[i] >= 0) {
                    ((ImageView) rows[i].findViewById(R.id.img_icon)).setImageDrawable(getDrawable(iconIds[i]));
                }
                else {
                    // no icon
                    rows[i].findViewById(R.id.img_icon).setVisibility(View.GONE);
                }
                ((TextView) rows[i].findViewById(R.id.lbl_value)).setText(values[i]);

                // A null or empty comment hides the comment line.
                if (comments[i] != null && comments[i].length() > 0) {
                    ((TextView) rows[i].findViewById(R.id.lbl_comment)).setText(comments[i]);
                }
                else {
                    // no comment
                    rows[i].findViewById(R.id.lbl_comment).setVisibility(View.GONE);
                }

                // select icon
                int selectIconVisibility = selected[i] ? View.VISIBLE : View.INVISIBLE;
                // Initial check marks come from the selected array. INVISIBLE keeps the mark's
                // space, so checking a row does not shift its text.
                rows[i].findViewById(R.id.img_check).setVisibility(selectIconVisibility);

                // The view id is the row index, which rowClick reads back to find the row.
                rows[i].setId(i);

                table.addView(rows[i]);
                // lp2 adds the 1 dp gap above every row after the first.
                rows[i].setLayoutParams(needTopMargin ? lp2 : lp1);
            }
        }

        this.table.requestLayout();
    }

    private void finishActivity(boolean accepted) {
        if (accepted) {
            //selected rows list
            int[] checked = new int[rows.length];
            // Collects the indexes of rows whose check mark is visible, e.g. marks on rows 0 and 3
            // of 5 give [0, 3] after trimming to the picked count.
            int picked = 0;
            for (int i = 0; i < rows.length; i++) {
                if (rows[i].findViewById(R.id.img_check).getVisibility() == View.VISIBLE) {
                    checked[picked++] = i;
                }
            }

            //push to caller
            Intent result = new Intent();
            // The extra is omitted when nothing is checked, so the caller receives RESULT_OK
            // without indexes.
            if (picked > 0) {
                result.putExtra(SELECTED_ROWS_INDEXES, Arrays.copyOfRange(checked, 0, picked));
            }
            setResult(RESULT_OK, result);
        }
        else {
            //push nothing
            setResult(RESULT_CANCELED, null);
        }
        finish();
        // Slides out to the right, reversing the entry animation from onCreate.
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    public void cancelClick(View view) {
        finishActivity(false);
    }

    public void doneClick(View view) {
        finishActivity(true);
    }

    public void rowClick(View view) {
        int row = view.getId();
        SGLog.d("ActivitySettingsList: rowClick: " + row);

        //setup selection
        if (!multiselect) {
            // In single select only the clicked row's mark is visible, so clicking an already
            // checked row keeps it checked.
            for (int i = 0; i < rows.length; i++)
                rows[i].findViewById(R.id.img_check).setVisibility(i == row ? View.VISIBLE : View.INVISIBLE);
        }
        else{
            // In multiselect only the clicked row flips, so a row can be unchecked by clicking it
            // again.
            View check = rows[row].findViewById(R.id.img_check);
            int visibility = (check.getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE;
            check.setVisibility(visibility);
        }
    }
}
