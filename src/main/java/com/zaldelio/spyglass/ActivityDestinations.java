/*
 * Shows the stored destinations as a table of rows that can be tapped, dragged to reorder or
 * removed, and offers action sheets for adding, importing, exporting, sorting, mapping and
 * clearing them. Nearly every user action starts another activity with a request code, and
 * onActivityResult dispatches on that code, so the request codes carry control from one step to
 * the next. The rows list follows the store's pois list in the same order, and each row's id is
 * its current index, which is what links a row to its stored point. editablePoi, filesToImport and
 * poisToImport carry data from the moment a child screen opens until its result arrives.
 * shareActionType holds an export choice while the storage permission is still pending. editMode
 * switches the screen between browsing and deleting.
 */
package com.zaldelio.spyglass;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zaldelio.spyglass.contaners.IntContaner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActivityDestinations extends ActivityBase {
    /**
     * Request codes for the action sheets. Each sheet returns the index of the pressed button as
     * "ACTION_PRESSED_BTN", and onActivityResult reads it under the matching code. All request
     * codes in this class must stay distinct. Alerts that need no answer are started with -1, and
     * Android returns no result for a negative request code.
     */
    private static final int ACTION_SHEET_ADD = 0;
    private static final int ACTION_SHEET_EXPORT = 1;
    private static final int ACTION_SHEET_SORT = 2;
    private static final int ACTION_SHEET_MAP = 3;
    private static final int ACTION_SHEET_CLEAR = 4;

    /**
     * Request codes for the screens that add a destination. The editor's result for a bearing, a
     * location or a star is handled by the code its launch used.
     */
    private static final int ADD_DESTINATION_BEARING = 10;
    private static final int ADD_DESTINATION_LOCATION = 11;
    private static final int ADD_DESTINATION_LOCATION_MAP = 12;
    private static final int ADD_DESTINATION_STAR = 13;
    private static final int ADD_DESTINATION_STAR_CATALOG = 14;

    /**
     * LIST_SELECT_FILE_FORMAT asks for one export format. LIST_SELECT_FILE picks the files to
     * import. Both read "SELECTED_ROWS_INDEXES" from the result.
     */
    private static final int LIST_SELECT_FILE_FORMAT = 15;
    private static final int LIST_SELECT_FILE = 16;

    /**
     * Base of a block of four codes, 30 to 33. askExportFileName adds the format index to this
     * base, and onActivityResult subtracts it again. No other code may fall inside that range,
     * which is why the next codes are 40 and 20.
     */
    private static final int INPUT_TYPE_ASK_FILE_NAME = 30;

    private static final int INPUT_TYPE_ASK_ACCEPT_IMPORT = 40;

    private static final int EDIT_DESTINATION = 20;

    /**
     * These values are not request codes. They are stored in shareActionType to remember which
     * export action to run after the storage permission is granted.
     */
    private static final int SHARE_ACTION_TYPE_NONE = 0;
    private static final int SHARE_ACTION_TYPE_MAIL = 1;
    private static final int SHARE_ACTION_TYPE_SAVE = 2;
    private static final int SHARE_ACTION_TYPE_LOAD = 3;

    /**
     * True while every row is in state 2 and the action row offers "clear". Only btnEditClick
     * turns it on, and only btnDoneClick turns it off.
     */
    private boolean editMode = false;
    /**
     * Set only when checkWriteStoragePermission returns false. onPermissionGranted replays the
     * stored action and resets this to NONE. onPermissionDenied resets it without running
     * anything.
     */
    private int shareActionType = SHARE_ACTION_TYPE_NONE;

    private Button btnAdd;
    private Button btnExport;
    private Button btnEdit;
    private Button btnSort;
    private Button btnMap;

    /**
     * Two-layer background for the action row, switching between the light and warning cells.
     * startTransition shows the warning layer when entering edit mode, and reverseTransition
     * restores the light one.
     */
    TransitionDrawable crossfaderRowBtnAction;

    private SGScrollView scroll;
    private TextView lblRowBtnAction;
    private TableRow rowBtnAction;
    private TableLayout table;
    /**
     * Holds one row for each stored point, in the same order as the store, and the same views that
     * are children of table. A row's id equals its position here, so every reorder or removal must
     * update both the list and the ids.
     */
    private List<SGTableRow> rows = new ArrayList<>();
    /**
     * Filled by processLoadDestinations. The indexes returned by the file picker are positions in
     * this list, so it must stay unchanged until loadDestinations reads it, after which it is set
     * to null.
     */
    private List<File> filesToImport = null;
    /**
     * Points parsed from the chosen files. They are held until the confirmation alert returns
     * under INPUT_TYPE_ASK_ACCEPT_IMPORT, and that result handler sets this to null whatever the
     * outcome.
     */
    private List<XPoi> poisToImport = null;
    /**
     * Set by rowClick to the point being edited, and by a map pick to a point that seeds the
     * location editor. The EDIT_DESTINATION result writes the editor's values into it and then
     * clears it.
     */
    private XPoi editablePoi = null;

    /**
     * The dragged row and its index when the drag began. rowMoveEnd compares this index with the
     * row's final id to decide whether the order changed, then resets both to null and -1.
     */
    private SGTableRow rowSelected = null;
    private int rowSelectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SGLog.d("ActivityDestinations: onCreate");
        super.onCreate(savedInstanceState);

        // Lets the window extend past the screen decorations. The padding below is set in code,
        // because the layout no longer gets the system insets.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_destinations);

        String title = getString(R.string.destinations);
        // Wraps the title in a font tag so Html.fromHtml, with flag 0 (legacy mode), renders it in
        // a light grey.
        title = "<font color=\"#cccccc\">" + title + "</font>";
        setTitle(Html.fromHtml(title, 0));

        setContentView(R.layout.activity_destinations);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_none);

        View layoutMain = findViewById(R.id.destinations_layout);
        // The same device padding is applied at the bottom of the main layout and at the top of
        // the table.
        int pad_max = SGDeviceInfo.padding_max();
        layoutMain.setPadding(0, 0, 0, pad_max);

        View layoutTable = findViewById(R.id.layout_table);
        layoutTable.setPadding(0, pad_max, 0, 0);

        // table is the same view as layoutTable, which was padded just above.
        table = (TableLayout) findViewById(R.id.layout_table);
        scroll = (SGScrollView) findViewById(R.id.view_scroll);
        scroll.scrollTo(0, 0);

        Drawable res1 = getDrawable(R.drawable.cell_clickable_light_all);
        Drawable res2 = getDrawable(R.drawable.cell_clickable_warning_all);

        // Crossfade makes the first layer fade out while the second fades in, instead of drawing
        // the second over the first.
        crossfaderRowBtnAction = new TransitionDrawable(new Drawable[]{res1,res2});
        crossfaderRowBtnAction.setCrossFadeEnabled(true);

        lblRowBtnAction = findViewById(R.id.lbl_row_btn_action);
        rowBtnAction = findViewById(R.id.row_btn_action);
        rowBtnAction.setBackground(crossfaderRowBtnAction);

        btnAdd = findViewById(R.id.btn_add);
        btnExport = findViewById(R.id.btn_export);
        btnEdit = findViewById(R.id.btn_edit);
        btnSort = findViewById(R.id.btn_sort);
        btnMap = findViewById(R.id.btn_map);

        // The toolbar buttons are dimmed to one third opacity, and the done button is less dimmed.
        btnAdd.setAlpha(0.33f);
        btnExport.setAlpha(0.33f);
        btnEdit.setAlpha(0.33f);
        btnSort.setAlpha(0.33f);
        btnMap.setAlpha(0.33f);

        Button btnDone = findViewById(R.id.btn_done);
        btnDone.setAlpha(0.77f);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The table is rebuilt on every start, so points added or changed on other screens appear
        // when the user returns.
        updateTable();
    }

    @Override
    protected void onDestroy() {
        SGLog.d("ActivityDestinations: onDestroy");

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch first checks RESULT_OK, so a cancelled child screen changes nothing. The one
        // exception is the import confirmation, which always drops poisToImport.
        switch (requestCode) {
            case ACTION_SHEET_ADD: {
                if (resultCode == RESULT_OK) {
                    // The button index follows the array built in btnAddClick: 0 bearing, 1
                    // location, 2 map location, 3 star, 4 star catalogue, 5 paste. A missing extra
                    // gives -1, which matches no case. The numbers 1, 2 and 3 passed to the editor
                    // are the point types also used in tableImageId.
                    int btnPressed = data.getIntExtra("ACTION_PRESSED_BTN", -1);
                    switch (btnPressed) {
                        case 0: {
                            Intent startActivity = ActivityDestinationEdit.createDestinationEditNew(this, getString(R.string.new_bearing), 1, null);
                            startActivityForResult(startActivity, ADD_DESTINATION_BEARING);
                        } break;
                        case 1: {
                            Intent startActivity = ActivityDestinationEdit.createDestinationEditNew(this, getString(R.string.new_location), 2, null);
                            startActivityForResult(startActivity, ADD_DESTINATION_LOCATION);
                        } break;
                        case 2: {
                            Intent startActivity = ActivityCoordinatePicker.createCoordinatePicker(this);
                            startActivityForResult(startActivity, ADD_DESTINATION_LOCATION_MAP);
                        } break;
                        case 3: {
                            Intent startActivity = ActivityDestinationEdit.createDestinationEditNew(this, getString(R.string.new_star), 3, null);
                            startActivityForResult(startActivity, ADD_DESTINATION_STAR);
                        } break;
                        case 4: {
                            // Builds one list row per catalogue star: its icon, its name, and its
                            // right ascension in hours and declination in degrees. The indexes the
                            // list returns are positions in this same starsList order. The local
                            // array shadows the field rows, so the table is not touched here.
                            List<StarsCatalog.Star> stars = StarsCatalog.starsList();
                            SettingsListRowInfo[] rows = new SettingsListRowInfo[stars.size()];
                            for (int i = 0; i < stars.size(); i++) {
                                StarsCatalog.Star star = stars.get(i);
                                int iconId = StarsCatalog.starIconId(this, star.name);
                                String info = String.format(Locale.US, "%s %s", astro.astro_degrees_to_hms(star.r0), astro.astro_degrees_to_dms(star.d0));
                                rows[i] = new SettingsListRowInfo(iconId, star.name, info);
                            }
                            Intent startActivity = ActivitySettingsList.createSettingsList(this, getString(R.string.stars), rows, true);
                            startActivityForResult(startActivity, ADD_DESTINATION_STAR_CATALOG);
                        } break;
                        case 5: {
                            // Builds a point from the clipboard and opens the editor for its type,
                            // prefilled with that point. A null point, or a type other than 1, 2
                            // or 3, opens nothing.
                            XPoi poi = XPoisDB.createPoiFromClipboard(this);
                            if (poi != null) {
                                switch (poi.type()) {
                                    case 1: {
                                        Intent startActivity = ActivityDestinationEdit.createDestinationEditNew(this, getString(R.string.new_bearing), 1, poi);
                                        startActivityForResult(startActivity, ADD_DESTINATION_BEARING);
                                    } break;
                                    case 2: {
                                        Intent startActivity = ActivityDestinationEdit.createDestinationEditNew(this, getString(R.string.new_location), 2, poi);
                                        startActivityForResult(startActivity, ADD_DESTINATION_LOCATION);
                                    } break;
                                    case 3: {
                                        Intent startActivity = ActivityDestinationEdit.createDestinationEditNew(this, getString(R.string.new_star), 3, poi);
                                        startActivityForResult(startActivity, ADD_DESTINATION_STAR);
                                    } break;
                                }
                            }
                        } break;
                    }
                }
            } break;
            // Buttons follow btnExportClick: 0 load, 1 save, 2 email. When the permission check
            // returns false, the choice is stored and run later by onPermissionGranted.
            case ACTION_SHEET_EXPORT: {
                if (resultCode == RESULT_OK) {
                    int btnPressed = data.getIntExtra("ACTION_PRESSED_BTN", -1);
                    switch (btnPressed) {
                        case 0: {
                            if (checkWriteStoragePermission()) {
                                processLoadDestinations();
                            } else {
                                shareActionType = SHARE_ACTION_TYPE_LOAD;
                            }
                        } break;
                        case 1: {
                            if (checkWriteStoragePermission()) {
                                processSaveDestinations();
                            } else {
                                shareActionType = SHARE_ACTION_TYPE_SAVE;
                            }
                        } break;
                        case 2: {
                            if (checkWriteStoragePermission()) {
                                SGAppState.shareDestinationsViaEmail(this);
                            } else {
                                shareActionType = SHARE_ACTION_TYPE_MAIL;
                            }
                        } break;
                    }
                }
            } break;
            // Index 2 (range and visibility) is only offered by btnSortClick when a user
            // coordinate exists. After any sort, the table is rebuilt so row ids match the new
            // order.
            case ACTION_SHEET_SORT: {
                if (resultCode == RESULT_OK) {
                    int btnPressed = data.getIntExtra("ACTION_PRESSED_BTN", -1);
                    switch (btnPressed) {
                        case 0: {
                            SGSettings.pois(this).sortByName();
                            updateTable();
                        } break;
                        case 1: {
                            SGSettings.pois(this).sortByTypeName();
                            updateTable();
                        } break;
                        case 2: {
                            SGSettings.pois(this).sortByRangeVisibility();
                            updateTable();
                        } break;
                    }
                }
            } break;
            // Only GPS points are kept. Cases 2 and 3 first recompute each point's distance from
            // the current user coordinate, which updates the stored point objects themselves. A
            // rangeMax of 999 disables the limit. For example, with rangeMax 50, a point at
            // distance 42 is kept and one at 60 is dropped. The map is started with -1, so no
            // result comes back.
            case ACTION_SHEET_MAP: {
                if (resultCode == RESULT_OK) {
                    int btnPressed = data.getIntExtra("ACTION_PRESSED_BTN", -1);
                    if (btnPressed >= 0) {
                        List<XPoi> pois = new ArrayList<>();
                        List<XPoi> src = SGSettings.pois(this).pois;
                        switch (btnPressed) {
                            case 0: {
                                for (XPoi poi : src) {
                                    if (poi.type() == XPoi.POI_TYPE_GPS) {
                                        pois.add(poi);
                                    }
                                }
                            } break;
                            case 1: {
                                for (XPoi poi : src) {
                                    if (poi.type() == XPoi.POI_TYPE_GPS && poi.track) {
                                        pois.add(poi);
                                    }
                                }
                            } break;
                            case 2: {
                                for (XPoi poi : src) {
                                    if (poi.type() == XPoi.POI_TYPE_GPS) {
                                        poi.updateAzimuthAndDistance(
                                                SGAppState.userCoordinate());
                                        if (SGSettings.rangeMax == 999 || poi.distance <= SGSettings.rangeMax) {
                                            pois.add(poi);
                                        }
                                    }
                                }
                            } break;
                            case 3: {
                                for (XPoi poi : src) {
                                    if (poi.type() == XPoi.POI_TYPE_GPS && poi.track) {
                                        poi.updateAzimuthAndDistance(SGAppState.userCoordinate());
                                        if (SGSettings.rangeMax == 999 || poi.distance <= SGSettings.rangeMax) {
                                            pois.add(poi);
                                        }
                                    }
                                }
                            } break;
                        }
                        Intent startActivity = ActivityLocationsMapViewer.createLocationsMapViewer(this, pois);
                        startActivityForResult(startActivity, -1);
                    }
                }
            } break;
            // This sheet is only opened from rowBtnActionClick in edit mode, and index 0 is its
            // single "clear" button. btnDoneClick runs while editMode is still true, so it leaves
            // edit mode rather than finishing. updateTable then rebuilds from the now empty store.
            case ACTION_SHEET_CLEAR: {
                if (resultCode == RESULT_OK) {
                    int btnPressed = data.getIntExtra("ACTION_PRESSED_BTN", -1);
                    if (btnPressed == 0) {
                        SGSettings.pois(this).removeAllPois();
                        btnDoneClick(null);
                        updateTable();
                    }
                }
            } break;
            // Every field is copied back from the editor's extras, whatever the point's type. An
            // extra the editor did not set becomes 0 or false. Nothing happens if editablePoi is
            // null.
            case EDIT_DESTINATION: {
                if (resultCode == RESULT_OK) {
                    if (editablePoi != null) {
                        editablePoi.setName(data.getStringExtra("DESTINATION_EDIT_NAME"));
                        editablePoi.track = data.getBooleanExtra("DESTINATION_EDIT_TRACKING", false);
                        editablePoi.setPrimary(data.getBooleanExtra("DESTINATION_EDIT_PRIMARY", false));
                        editablePoi.big = data.getBooleanExtra("DESTINATION_EDIT_BIG_POINT", false);
                        editablePoi.setLatitudeLongitude(data.getFloatExtra("DESTINATION_EDIT_LATITUDE", 0.0f),
                                data.getFloatExtra("DESTINATION_EDIT_LONGITUDE", 0.0f));
                        editablePoi.altitude = data.getFloatExtra("DESTINATION_EDIT_ALTITUDE", 0.0f);
                        editablePoi.r0 = data.getFloatExtra("DESTINATION_EDIT_R0", 0.0f);
                        editablePoi.d0 = data.getFloatExtra("DESTINATION_EDIT_D0", 0.0f);
                        editablePoi.rs = data.getFloatExtra("DESTINATION_EDIT_RS", 0.0f);
                        editablePoi.ds = data.getFloatExtra("DESTINATION_EDIT_DS", 0.0f);
                        editablePoi.azimuth = data.getFloatExtra("DESTINATION_EDIT_AZIMUTH", 0.0f);
                        editablePoi.elevation = data.getFloatExtra("DESTINATION_EDIT_ELEVATION", 0.0f);
                        SGSettings.pois(this).updatePoi(editablePoi);
                        editablePoi = null;
                        updateTable();
                    }
                }
            } break;
            // The create call takes no primary flag, so the new point's id is marked as the
            // primary target afterwards when the editor asked for it. The location and star
            // branches below follow the same pattern.
            case ADD_DESTINATION_BEARING: {
                if (resultCode == RESULT_OK) {
                    String name = data.getStringExtra("DESTINATION_EDIT_NAME");
                    boolean trackingEnabled = data.getBooleanExtra("DESTINATION_EDIT_TRACKING", false);
                    boolean isDefaultTarget = data.getBooleanExtra("DESTINATION_EDIT_PRIMARY", false);
                    boolean isBigPoint = data.getBooleanExtra("DESTINATION_EDIT_BIG_POINT", false);
                    float azimuth = data.getFloatExtra("DESTINATION_EDIT_AZIMUTH", 0.0f);
                    float elevation = data.getFloatExtra("DESTINATION_EDIT_ELEVATION", 0.0f);
                    XPoi poi = SGSettings.pois(this).createPoiBearing(name, trackingEnabled, isBigPoint, azimuth, elevation);
                    updateTable();
                    if (isDefaultTarget) {
                        SGSettings.pois(this).setPrimaryTargetId(poi.id);
                    }
                }
            } break;
            case ADD_DESTINATION_LOCATION: {
                if (resultCode == RESULT_OK) {
                    String name = data.getStringExtra("DESTINATION_EDIT_NAME");
                    boolean trackingEnabled = data.getBooleanExtra("DESTINATION_EDIT_TRACKING", false);
                    boolean isDefaultTarget = data.getBooleanExtra("DESTINATION_EDIT_PRIMARY", false);
                    boolean isBigPoint = data.getBooleanExtra("DESTINATION_EDIT_BIG_POINT", false);
                    float latitude = data.getFloatExtra("DESTINATION_EDIT_LATITUDE", 0.0f);
                    float longitude = data.getFloatExtra("DESTINATION_EDIT_LONGITUDE", 0.0f);
                    float altitude = data.getFloatExtra("DESTINATION_EDIT_ALTITUDE", 0.0f);
                    XPoi poi = SGSettings.pois(this).createPoiGps(name, trackingEnabled, isBigPoint, latitude, longitude, altitude);
                    updateTable();
                    if (isDefaultTarget) {
                        SGSettings.pois(this).setPrimaryTargetId(poi.id);
                    }
                }
            } break;
            case ADD_DESTINATION_LOCATION_MAP: {
                if (resultCode == RESULT_OK) {
                    double latitude = data.getDoubleExtra("LATITUDE", 0.0);
                    double longitude = data.getDoubleExtra("LONGITUDE", 0.0);
                    // Picker doubles are narrowed to float. The point is a temporary one (not
                    // stored) that seeds the editor; the editor's result adds it to the store.
                    editablePoi = SGSettings.pois(this).createPoiGps(true, getString(R.string.gps), true,false,
                            (float)latitude, (float)longitude);
                    updateTable();
                    // The editor is launched under ADD_DESTINATION_LOCATION, so its result creates
                    // the stored point the same way as a location typed by hand.
                    Intent startActivity = ActivityDestinationEdit.createDestinationEditNew(this, getString(R.string.new_location), 2, editablePoi);
                    startActivityForResult(startActivity, ADD_DESTINATION_LOCATION);
                }
            } break;
            case ADD_DESTINATION_STAR: {
                if (resultCode == RESULT_OK) {
                    String name = data.getStringExtra("DESTINATION_EDIT_NAME");
                    boolean trackingEnabled = data.getBooleanExtra("DESTINATION_EDIT_TRACKING", false);
                    boolean isDefaultTarget = data.getBooleanExtra("DESTINATION_EDIT_PRIMARY", false);
                    boolean isBigPoint = data.getBooleanExtra("DESTINATION_EDIT_BIG_POINT", false);
                    float r0 = data.getFloatExtra("DESTINATION_EDIT_R0", 0.0f);
                    float d0 = data.getFloatExtra("DESTINATION_EDIT_D0", 0.0f);
                    float rs = data.getFloatExtra("DESTINATION_EDIT_RS", 0.0f);
                    float ds = data.getFloatExtra("DESTINATION_EDIT_DS", 0.0f);
                    XPoi poi = SGSettings.pois(this).createPoiStar(name, trackingEnabled, isBigPoint, r0, d0, rs, ds);
                    updateTable();
                    if (isDefaultTarget) {
                        SGSettings.pois(this).setPrimaryTargetId(poi.id);
                    }
                }
            } break;
            // Each selected index is a position in starsList, in the same order that built the
            // list. Every chosen star is created with tracking on and the big-point flag off, and
            // the table is rebuilt after each one.
            case ADD_DESTINATION_STAR_CATALOG: {
                if (resultCode == RESULT_OK) {
                    if (data.hasExtra("SELECTED_ROWS_INDEXES")) {
                        int[] rowIndexes = data.getIntArrayExtra("SELECTED_ROWS_INDEXES");
                        if (rowIndexes != null && rowIndexes.length > 0) {
                            List<StarsCatalog.Star> stars = StarsCatalog.starsList();
                            for (int i : rowIndexes) {
                                StarsCatalog.Star star = stars.get(i);
                                SGSettings.pois(this).createPoiStar(star.name, true, false, star.r0, star.d0, star.rs, star.ds);
                                updateTable();
                            }
                        }
                    }
                }
            } break;
            // Exactly one selection is required. The index selects the format: 0 spyglass, 1 txt,
            // 2 kml, 3 gpx.
            case LIST_SELECT_FILE_FORMAT: {
                if (resultCode == RESULT_OK) {
                    if (data.hasExtra("SELECTED_ROWS_INDEXES")) {
                        int[] rowIndexes = data.getIntArrayExtra("SELECTED_ROWS_INDEXES");
                        if (rowIndexes != null && rowIndexes.length == 1) {
                            askExportFileName(rowIndexes[0]);
                        }
                    }
                }
            } break;
            // The indexes only make sense against filesToImport. If it is gone, or nothing was
            // chosen, the list is dropped and nothing is loaded.
            case LIST_SELECT_FILE: {
                if (resultCode == RESULT_OK) {
                    if (data.hasExtra("SELECTED_ROWS_INDEXES")) {
                        int[] rowIndexes = data.getIntArrayExtra("SELECTED_ROWS_INDEXES");
                        if (rowIndexes != null && rowIndexes.length > 0 && filesToImport != null) {
                            loadDestinations(rowIndexes);
                        } else {
                            filesToImport = null;
                        }
                    }
                }
            } break;
            // The format comes from the request code. For example, request code 32 minus 30 gives
            // format 2, which is kml.
            case INPUT_TYPE_ASK_FILE_NAME:
            case INPUT_TYPE_ASK_FILE_NAME + 1:
            case INPUT_TYPE_ASK_FILE_NAME + 2:
            case INPUT_TYPE_ASK_FILE_NAME + 3: {
                if (resultCode == RESULT_OK) {
                    int format = requestCode - INPUT_TYPE_ASK_FILE_NAME;
                    String fileName = data.getStringExtra("RESULT_TEXT");
                    saveDestinations(this, format, fileName);
                }
            } break;
            // An imported point with an empty or null name gets the default name for its type.
            // Types other than 1, 2 or 3 keep the empty name. After storing, the shared state is
            // told to refresh, the table is rebuilt, and an alert reports the count.
            case INPUT_TYPE_ASK_ACCEPT_IMPORT: {
                if (resultCode == RESULT_OK) {
                    if (poisToImport != null && poisToImport.size() > 0) {
                        for (XPoi poi : poisToImport) {
                            String defaultName = poi.name();
                            if (defaultName == null || defaultName.length() == 0) {
                                switch (poi.type()) {
                                    case 1: defaultName = getString(R.string.bearing); break;
                                    case 2: defaultName = getString(R.string.gps); break;
                                    case 3: defaultName = getString(R.string.star); break;
                                }
                            }
                            SGSettings.pois(this).createPoi(poi, defaultName);
                        }

                        SGAppState.shared.updatePois();
                        updateTable();

                        String message = String.format(Locale.US,
                                getString(R.string.d_objects_loaded), poisToImport.size());
                        Intent startActivity = ActivityInputForm.createAlert(this,
                                getString(R.string.import_complete), message, getString(R.string.ok), null);
                        startActivityForResult(startActivity, -1);
                    }
                }
                poisToImport = null;
            } break;
        }
    }

    @Override
    protected void onPermissionGranted(String permission) {
        // Runs the export action remembered when the permission was missing, then resets it so a
        // later grant does not repeat it.
        switch (permission) {
            case "android.permission.WRITE_EXTERNAL_STORAGE": {
                switch (shareActionType) {
                    case SHARE_ACTION_TYPE_LOAD: processLoadDestinations(); break;
                    case SHARE_ACTION_TYPE_MAIL: SGAppState.shareDestinationsViaEmail(this); break;
                    case SHARE_ACTION_TYPE_SAVE: processSaveDestinations(); break;
                }
                shareActionType = SHARE_ACTION_TYPE_NONE;
            } break;
        }

        super.onPermissionGranted(permission);
    }

    @Override
    protected void onPermissionDenied(String permission) {
        switch (permission) {
            case "android.permission.WRITE_EXTERNAL_STORAGE": {
                shareActionType = SHARE_ACTION_TYPE_NONE;
            } break;
        }

        super.onPermissionDenied(permission);
    }

    /**
     * The base class handles the new points first, and then the table is rebuilt to show them.
     */
    @Override
    protected void newPoisWereAdded(int count, XPoi target) {
        super.newPoisWereAdded(count, target);
        updateTable();
    }

    /**
     * Back behaves like the done button: it first leaves edit mode, and only finishes the screen
     * when not in edit mode.
     */
    @Override
    public void onBackPressed() {
        btnDoneClick(null);
    }

    /**
     * Collects the plain files in the home folder whose lowercased names end in .spyglass, .txt,
     * .kml or .gpx, so "Trip.GPX" matches. The list is replaced on every call. Each picker row
     * shows the file name and its last-modified time. When nothing matches, a plain alert is shown
     * instead.
     */
    private void processLoadDestinations() {
        filesToImport = new ArrayList<>();

        File[] files = SGAppState.getHomeFolderFilesList(this);
        if (files != null) {
            for (File file: files) {
                if (!file.isDirectory()) {
                    String fname = file.getName().toLowerCase();
                    if (fname.endsWith(".spyglass")) {
                        filesToImport.add(file);
                    } else if (fname.endsWith(".txt")) {
                        filesToImport.add(file);
                    } else if (fname.endsWith(".kml")) {
                        filesToImport.add(file);
                    } else if (fname.endsWith(".gpx")) {
                        filesToImport.add(file);
                    }
                }
            }
        }

        if (filesToImport.size() > 0) {
            SettingsListRowInfo[] rows = new SettingsListRowInfo[filesToImport.size()];
            for (int i = 0; i < rows.length; i++) {
                File file = filesToImport.get(i);
                String subtitle = DateFormat.getDateTimeInstance().format(new Date(file.lastModified()));
                rows[i] = new SettingsListRowInfo(-1, file.getName(), subtitle);
            }
            Intent startActivity = ActivitySettingsList.createSettingsList(this, getString(R.string.select_files), rows, true);
            startActivityForResult(startActivity, LIST_SELECT_FILE);
        } else {
            Intent startActivity = ActivityInputForm.createAlert(this,
                    getString(R.string.import_coordinates), getString(R.string.no_files_found),
                    getString(R.string.ok), null);
            startActivityForResult(startActivity, -1);
        }
    }

    /**
     * For each chosen index, the whole file is read line by line and rejoined with "\n", then
     * parsed by gps.gps_parse_file into one map per point. A read error is printed and treated
     * like an empty file. Empty files, and files with no points, are skipped, but their names
     * still appear in the message. For example, picking indexes 0 and 2 from a.kml, b.txt and
     * c.gpx names "a.kml, c.gpx". If any points were found, the user confirms through
     * INPUT_TYPE_ASK_ACCEPT_IMPORT.
     */
    private void loadDestinations(int[] rowIndexes) {
        poisToImport = new ArrayList<>();
        StringBuilder sbFileNames = null;

        for (int i: rowIndexes) {
            File file = filesToImport.get(i);

            if (sbFileNames == null) {
                sbFileNames = new StringBuilder(file.getName());
            } else {
                sbFileNames.append(", ").append(file.getName());
            }

            String fileText = null;

            FileInputStream fIn;
            BufferedReader br;
            StringBuilder sbFileText;

            try {
                fIn = new FileInputStream(file);
                br = new BufferedReader(new InputStreamReader(fIn));
                sbFileText = new StringBuilder();
                String str;
                while ((str = br.readLine()) != null) {
                    sbFileText.append(str).append("\n");
                }

                fileText = sbFileText.toString();
                br.close();
                fIn.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (fileText == null || fileText.length() == 0) {
                continue;
            }

            ArrayList<Map<String, String>> points = gps.gps_parse_file(fileText);
            if (points == null || points.size() == 0) {
                continue;
            }

            for (Map<String, String>point: points) {
                XPoi poi = SGSettings.pois(this).createPoiWithData(point);
                poisToImport.add(poi);
            }
        }

        filesToImport = null;

        String files = "";
        if (sbFileNames != null) {
            files = sbFileNames.toString();
        }

        if (poisToImport.size() > 0) {
            String message = String.format(Locale.US,
                    getString(R.string.load_d_objects_from_s), poisToImport.size(), files);
            Intent startActivity = ActivityInputForm.createAlert(this,
                    getString(R.string.import_coordinates), message, getString(R.string.ok), getString(R.string.cancel));
            startActivityForResult(startActivity, INPUT_TYPE_ASK_ACCEPT_IMPORT);
        } else {
            String message = String.format(Locale.US,
                    getString(R.string.no_objects_found_in_s), files);
            Intent startActivity = ActivityInputForm.createAlert(this,
                    getString(R.string.import_coordinates), message,
                    getString(R.string.ok), null);
            startActivityForResult(startActivity, -1);
        }
    }

    /**
     * The row order defines the format indexes 0 to 3 used by askExportFileName and
     * saveDestinations, so reordering these rows changes which format is written.
     */
    private void processSaveDestinations() {
        SettingsListRowInfo[] rows = new SettingsListRowInfo[] {
                new SettingsListRowInfo(-1, getString(R.string.spyglass_waypoints_file), getString(R.string.dot_spyglass), true),
                new SettingsListRowInfo(-1, getString(R.string.text), getString(R.string.dot_txt), false),
                new SettingsListRowInfo(-1, getString(R.string.kml), getString(R.string.dot_kml), false),
                new SettingsListRowInfo(-1, getString(R.string.gpx), getString(R.string.dot_gpx), false)
        };
        Intent startActivity = ActivitySettingsList.createSettingsList(this, getString(R.string.select_file_format), rows);
        startActivityForResult(startActivity, LIST_SELECT_FILE_FORMAT);
    }

    /**
     * The format index is encoded in the request code, giving codes 30 to 33. An index outside 0
     * to 3 leaves the message null.
     */
    private void askExportFileName(int formatIndex) {
        String message = null;
        switch (formatIndex) {
            case 0: message = getString(R.string.export_spyglass); break;
            case 1: message = getString(R.string.export_txt); break;
            case 2: message = getString(R.string.export_kml); break;
            case 3: message = getString(R.string.export_gpx); break;
        }
        Intent startActivity = ActivityInputForm.createInput(this, getString(R.string.enter_file_name),
                null, LZS.getStringP(this, R.string.filename), message);
        startActivityForResult(startActivity, INPUT_TYPE_ASK_FILE_NAME + formatIndex);
    }

    /**
     * Appends the format's extension when the name lacks it, so "trip" with format 2 becomes
     * "trip" plus the kml extension string, while a name already ending in it is left alone.
     * fileDataUsingFormat also receives the geo setting cast to a char and the metric flag, and
     * sets counter.value to the count shown in the success message. saveFile returning null
     * selects the failure message.
     */
    private void saveDestinations(Context ctx, int formatIndex, String fileName) {
        byte[] bytes = null;
        IntContaner counter = new IntContaner();

        switch (formatIndex) {
            case 0: {
                if (!fileName.endsWith(getString(R.string.dot_spyglass))) {
                    fileName += getString(R.string.dot_spyglass);
                }
                bytes = SGSettings.pois(this).fileDataUsingFormat("spyglass", (char)SGSettings.geo, SGSettings.metric(), counter);
            } break;
            case 1: {
                if (!fileName.endsWith(getString(R.string.dot_txt))) {
                    fileName += getString(R.string.dot_txt);
                }
                bytes = SGSettings.pois(this).fileDataUsingFormat("txt", (char)SGSettings.geo, SGSettings.metric(), counter);
            } break;
            case 2: {
                if (!fileName.endsWith(getString(R.string.dot_kml))) {
                    fileName += getString(R.string.dot_kml);
                }
                bytes = SGSettings.pois(this).fileDataUsingFormat("kml", (char)SGSettings.geo, SGSettings.metric(), counter);
            } break;
            case 3: {
                if (!fileName.endsWith(getString(R.string.dot_gpx))) {
                    fileName += getString(R.string.dot_gpx);
                }
                bytes = SGSettings.pois(this).fileDataUsingFormat("gpx", (char)SGSettings.geo, SGSettings.metric(), counter);
            } break;
        }
        File file = SGAppState.saveFile(ctx, fileName, bytes);

        String message;
        if (file == null) {
            message = getString(R.string.saving_file_failed);
        } else {
            message = String.format(Locale.US,
                    getString(R.string.d_objects_saved), counter.value);
        }
        Intent startActivity = ActivityInputForm.createAlert(this,
                getString(R.string.export_complete), message, getString(R.string.ok), null);
        startActivityForResult(startActivity, -1);
    }

    /**
     * Type 1 shows the bearing icon, type 2 the GPS icon, and type 3 the star's own icon looked up
     * by name. A null point or any other type falls back to the GPS icon.
     */
    private int tableImageId(XPoi poi) {
        if (poi != null) {
            switch (poi.type()) {
                case 1: {
                    return R.mipmap.icon_bearing;
                }
                case 2: {
                    return R.mipmap.icon_gps;
                }
                case 3: {
                    return StarsCatalog.starIconId(this, poi.name());
                }
            }
        }

        return R.mipmap.icon_gps;
    }

    /**
     * The table is rebuilt from scratch, so every row id is reassigned from 0 in store order. Each
     * subtitle is computed against the current user coordinate.
     */
    private void updateTable() {
        table.requestLayout();

        rows.clear();
        table.removeAllViews();

        List<XPoi> pois = SGSettings.pois(this).pois;
        for (int i = 0; i < pois.size(); i++) {
            XPoi poi = pois.get(i);
            addRow(poi.name(), poi.comment(SGAppState.userCoordinate()), tableImageId(poi));
        }
    }

    /**
     * Background types by position: 0 for a lone row, 1 for the top of several, 2 for a middle
     * row, 3 for the bottom. Appending changes the previous last row: at index 1 the old row
     * becomes 1, and later it becomes 2. For example, adding a third row sets it to 3 and turns
     * row 1 from 3 into 2. The 1dp top margin is the gap that calculateRowPositionY counts.
     */
    private void addRow(String title, String subtitle, int iconId) {
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(10), dp(1) , dp(10), 0);

        int index = rows.size();
        int type;
        if (index == 0) {
            type = 0;
        } else {
            type = 3;
        }

        if (index > 0) {
            int t;
            if (index == 1) {
                t = 1;
            } else {
                t = 2;
            }

            SGTableRow r = rows.get(index - 1);
            r.setBackgroundType(t);
        }

        SGTableRow row = new SGTableRow(this);
        row.setBackgroundType(type);
        row.setId(index);
        row.setTitle(title);
        row.setSubtitle(subtitle);
        row.setIcon(iconId);
        row.setOnStateListener(new SGTableRow.OnStateListener() {
            @Override
            public void onClick(SGTableRow row) {
                rowClick(row);
            }

            @Override
            public void onStartMoving(SGTableRow row) {
                rowMoveStart(row);
            }

            @Override
            public void onStopMoving(SGTableRow row) {
                rowMoveEnd(row);
            }

            @Override
            public void onMoved(SGTableRow row, float offset) {
                rowMoved(row, offset);
            }

            @Override
            public void onRemoved(SGTableRow row) {
                rowRemove(row);
            }

            @Override
            public void onStateChanged(SGTableRow row) {
                rowStateChanged(row);
            }
        });
        rows.add(row);
        table.addView(row);
        row.setLayoutParams(params);
    }

    /**
     * The row id is its index in the store, so the same point is looked up. A null result opens
     * nothing.
     */
    public void rowClick(View view) {
        int idx = view.getId();

        SGLog.d("ActivitySettingsList: rowClick: " + idx);

        editablePoi = SGSettings.pois(this).lookupPoiAtIndex(idx);
        if (editablePoi != null) {
            Intent intent = ActivityDestinationEdit.createDestinationEdit(this, editablePoi);
            startActivityForResult(intent, EDIT_DESTINATION);
        }
    }

    /**
     * Scrolling is disabled so the drag does not scroll the list. The dragged row is clamped
     * between the tops of the first and last rows. During auto-scroll, the row is shifted by each
     * scrolled amount so it stays under the finger. The row count must not be zero here.
     */
    public void rowMoveStart(SGTableRow row) {
        int idx = row.getId();
        SGLog.d("ActivitySettingsList: rowMoveStart: " + idx);

        scroll.setScrollingEnabled(false);

        SGTableRow first = rows.get(0);
        SGTableRow last = rows.get(rows.size() - 1);
        float minY = first.getY();
        float maxY = last.getY();
        row.setMinMaxPositionY(minY, maxY);

        rowSelected = row;
        rowSelectedIndex = idx;

        scroll.setOnAutoScrollListener(new SGScrollView.OnAutoScrollListener() {
            @Override
            public void onAutoScrolled(SGScrollView scrollView, float offset) {
                rowSelected.updatePositionBy(offset);
            }
        });
    }

    /**
     * Auto-scroll starts when the row passes 15dp inside either edge of the scroll view, at a
     * speed of one tenth of the overshoot. For example, a row top 20px above the upper threshold
     * gives -2.0, which scrolls up. The bottom edge is checked last, so it wins if both apply.
     * Then, for reordering, yDown is the row's midpoint now and yOffsetUp is the midpoint before
     * this step.
     */
    public void rowMoved(SGTableRow row, float yOffset) {
        int idx = row.getId();

        int[] location = new int[2];
        row.getLocationOnScreen(location);
        int topRow = location[1];

        scroll.getLocationOnScreen(location);
        int topScroll = location[1] + dp(15);

        // check autoscrolling

        float autoscrollSpeed = 0.0f;

        if (topRow < topScroll) {
            autoscrollSpeed = (topRow - topScroll) * 0.1f;
        }

        int bottomRow = topRow + row.getHeight();
        int bottomScroll = topScroll + (scroll.getHeight() - dp(30));

        if (bottomRow > bottomScroll) {
            autoscrollSpeed = (bottomRow - bottomScroll) * 0.1f;
        }

        scroll.setAutoScrollingSpeed(autoscrollSpeed);

        // change rows positions

        if (yOffset != 0.0f) {
            float yUp = row.getY();
            float height = row.getHeight();
            float yDown = yUp + (height * 0.5f);
            float yOffsetUp = yDown - yOffset;

            int count = rows.size();

            // Moving up: a row above is swapped when this step carries the midpoint across that
            // row's bottom. The scan stops at the first row whose bottom is still above the
            // midpoint. remove(i) followed by add(idx, r) exchanges the two rows in the list, and
            // both ids are updated. The edge backgrounds are then fixed, and the displaced row
            // slides to its new slot.
            if (yOffset < 0.0f) {
                for (int i = idx - 1; i >= 0; i--) {
                    SGTableRow r = rows.get(i);
                    float rSize = calculateRowPositionY(r) + r.getHeight();
                    if (yOffsetUp > rSize && yDown <= rSize) {
                        rows.remove(i);
                        rows.add(idx, r);

                        r.setId(idx);
                        idx--;
                        row.setId(idx);

                        if (idx == 0) {
                            int t = count == 2 ? 3 : 2;
                            row.setBackgroundType(1);
                            r.setBackgroundType(t);
                        } else if (idx + 1 == count - 1) {
                            int t = count == 2 ? 1 : 2;
                            row.setBackgroundType(t);
                            r.setBackgroundType(3);
                        }

                        boolean animate = true;
                        moveRowOnItsPosition(r, animate);
                    } else {
                        if (yDown > rSize) {
                            break;
                        }
                    }
                }
            } else {
                // Moving down mirrors the case above: a row below is swapped when the midpoint
                // crosses that row's top. The scan stops at the first row whose top is still below
                // the midpoint. The table's child order is not changed during the drag, only the
                // list, the ids and the Y positions.
                for (int i = idx + 1; i < count; i++) {
                    SGTableRow r = rows.get(i);
                    float rSize = calculateRowPositionY(r);
                    if (yOffsetUp < rSize && yDown >= rSize) {
                        rows.remove(i);
                        rows.add(idx, r);

                        r.setId(idx);
                        idx++;
                        row.setId(idx);

                        if (idx == count - 1) {
                            int t = count == 2 ? 1 : 2;
                            row.setBackgroundType(3);
                            r.setBackgroundType(t);
                        } else if (idx - 1 == 0) {
                            int t = count == 2 ? 3 : 2;
                            row.setBackgroundType(t);
                            r.setBackgroundType(1);
                        }

                        boolean animate = true;
                        moveRowOnItsPosition(r, animate);
                    } else {
                        if (yDown < rSize) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives a row's resting Y from its id: the heights of all rows before it, plus 1dp for each
     * gap including the top one. For example, id 2 with two 60px rows and 1dp of 3px gives 120 + 9
     * = 129. The id must already be current.
     */
    private float calculateRowPositionY(SGTableRow row) {
        float py = 0;
        int idx = row.getId();

        for (int i = 0; i < idx; i++) {
            SGTableRow r = rows.get(i);
            py += r.getHeight();
        }

        py += dp(1) * (float)(idx + 1);

        return py;
    }

    /**
     * With animate set, the row slides there over 200ms. Otherwise it jumps at once.
     */
    private void moveRowOnItsPosition(SGTableRow row, boolean animate) {
        float y = calculateRowPositionY(row);
        if (animate) {
            row.animate().y(y).setDuration(200);
        } else {
            row.setY(y);
        }
    }

    /**
     * The dragged row snaps to its slot and scrolling is restored. If its index changed, the store
     * moves the point to match. The list is then put back into pre-drag order, the order the
     * table's children still have, so every row can be stacked again from the top with animations
     * cleared. Only after that is the row placed at its new index, in both the list and the table,
     * so the views and the list agree.
     */
    public void rowMoveEnd(SGTableRow row) {
        int idx = row.getId();
        SGLog.d("ActivitySettingsList: rowMoveEnd: " + idx);

        scroll.setScrollingEnabled(true);
        scroll.setOnAutoScrollListener(null);

        boolean animate = false;
        moveRowOnItsPosition(row, animate);

        if (idx != rowSelectedIndex) {
            SGSettings.pois(this).movePoiFromAtoB(rowSelectedIndex, idx);

            rows.remove(row);
            rows.add(rowSelectedIndex, row);

            float y = dp(1);
            for (int i = 0; i < rows.size(); i++) {
                SGTableRow r = rows.get(i);
                r.clearAnimation();
                r.setY(y);
                y += r.getHeight() + dp(1);
            }

            rows.remove(row);
            rows.add(idx, row);

            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            params.setMargins(dp(10), dp(1) , dp(10), 0);

            table.removeView(row);
            table.addView(row, idx);
            row.setLayoutParams(params);

            table.requestLayout();
        }

        rowSelected = null;
        rowSelectedIndex = -1;
    }

    /**
     * The row and its point are removed at the same index, and the store must hold a point there.
     * The neighbouring backgrounds are fixed, and when the removed row was last (rowIndex ==
     * count) the new last row becomes 3. Later rows get their ids lowered by one and slide up by
     * one row plus the gap, together with the action row, while the removed row fades out.
     */
    public void rowRemove(final SGTableRow row) {
        final int rowIndex = row.getId();
        SGLog.d("ActivitySettingsList: start row removing: " + rowIndex);

        if (rowIndex >= rows.size()) {
            return;
        }

        rows.remove(rowIndex);
        SGSettings.pois(this).removePoiAtIndex(rowIndex);
        final int shift = row.getHeight() + dp(1);
        final float btnActionY = rowBtnAction.getY();

        int count = rows.size();
        if (count > 0) {
            if (count == 1) {
                rows.get(0).setBackgroundType(0);
            } else {
                if (rowIndex == 0) {
                    rows.get(0).setBackgroundType(1);
                } else if (rowIndex == count) {
                    rows.get(count - 1).setBackgroundType(3);
                }
            }
        }

        for (int i = rowIndex; i < count; i++) {
            SGTableRow r = rows.get(i);
            r.setId(i);
            r.animate().yBy(-shift).setDuration(200);
        }

        rowBtnAction.animate().yBy(-shift).setDuration(200);

        row.animate().alpha(0.0f).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                SGLog.d("ActivitySettingsList: remove row from table, thread: " + Thread.currentThread().getId());

                // Before the view is removed, the following rows go back to their original slots
                // and the action row to its saved Y. Removing the view makes the layout close the
                // gap itself, and keeping the animated shift as well would move them up twice.
                float y = row.getY() + row.getHeight() + dp(1);
                for (int i = rowIndex; i < rows.size(); i++) {
                    SGTableRow r = rows.get(i);
                    r.clearAnimation();
                    r.setY(y);
                    y += r.getHeight() + dp(1);
                }

                rowBtnAction.setY(btnActionY);

                row.setVisibility(View.GONE);
                table.removeView(row);

                // Removing the last row in edit mode leaves edit mode automatically.
                if (rows.size() == 0 && editMode) {
                    btnDoneClick(null);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    /**
     * States 1 and 3 belong to one row at a time. When a row enters state 1, all others go to 0.
     * When a row enters state 3, all others go to 2. These are the two states that btnDoneClick
     * and btnEditClick assign to every row.
     */
    public void rowStateChanged(SGTableRow row) {
        int state = row.state();

        switch (state) {
            case 1: {
                for (SGTableRow r : rows) {
                    if (r != row) {
                        r.setState(0);
                    }
                }
            } break;
            case 3: {
                for (SGTableRow r : rows) {
                    if (r != row) {
                        r.setState(2);
                    }
                }
            } break;
        }
    }

    /**
     * In edit mode the action row offers a single "clear" button, shown in the warning colour,
     * whose index 0 is handled under ACTION_SHEET_CLEAR. Otherwise it acts as the add button.
     */
    public void rowBtnActionClick(View view) {
        SGLog.d("ActivityDestinations: rowBtnActionClick");

        if (editMode) {
            String[] btns = new String[] { getString(R.string.clear) };
            Intent intent = ActivityActionSheet.createActionSheet(
                    this, null, btns, getString(R.string.cancel), getResources().getColor(R.color.colorWarningText));
            startActivityForResult(intent, ACTION_SHEET_CLEAR);
        } else {
            btnAddClick(view);
        }
    }

    public void btnAddClick(View view) {
        SGLog.d("ActivityDestinations: btnAddClick");

        // "Paste" is appended as index 5 only when the clipboard holds a bearing, coordinate or
        // star, so the other indexes keep their meaning either way.
        boolean canImport = SGSettings.clipboardContainsBearingInfo(this) ||
                SGSettings.clipboardContainsCoordinateInfo(this) ||
                SGSettings.clipboardContainsStarInfo(this);

        String[] btns;
        if (canImport) {
            btns = new String[]{ getString(R.string.bearing), getString(R.string.location),
                    getString(R.string.map_location), getString(R.string.star),
                    getString(R.string.star_from_catalogue), getString(R.string.paste) };
        } else {
            btns = new String[]{ getString(R.string.bearing), getString(R.string.location),
                    getString(R.string.map_location), getString(R.string.star),
                    getString(R.string.star_from_catalogue) };
        }
        Intent intent = ActivityActionSheet.createActionSheet(
                this, getString(R.string.new_destination), btns, getString(R.string.cancel));
        startActivityForResult(intent, ACTION_SHEET_ADD);
    }

    public void btnExportClick(View view) {
        SGLog.d("ActivityDestinations: btnExportClick");

        // The label order fixes indexes 0 load, 1 save, 2 email, which the ACTION_SHEET_EXPORT
        // handler uses.
        String[] btns = new String[] { getString(R.string.load_from_home_directory),
                getString(R.string.save_to_home_directory),
                getString(R.string.share_via_email) };
        Intent intent = ActivityActionSheet.createActionSheet(
                this, getString(R.string.import_and_export), btns, getString(R.string.cancel));
        startActivityForResult(intent, ACTION_SHEET_EXPORT);
    }

    public void btnEditClick(View view) {
        SGLog.d("ActivityDestinations: btnEditClick");

        // Edit mode starts only when there are rows. It crossfades the action row to the warning
        // background, puts every row into state 2, and slides the toolbar away.
        if (!editMode) {
            if (rows.size() != 0) {
                editMode = true;
                crossfaderRowBtnAction.startTransition(200);
                lblRowBtnAction.setText(getString(R.string.clear_destinations));
                lblRowBtnAction.setTextColor(getResources().getColor(R.color.white));
                for (SGTableRow row : rows) {
                    row.setState(2);
                }
                hideControls();
            }
        }
    }

    public void btnSortClick(View view) {
        SGLog.d("ActivityDestinations: btnSortClick");

        // Sorting by range needs the user's position, so that option, index 2, is only offered
        // when a coordinate exists.
        boolean geo = SGAppState.userCoordinate() != null;

        String[] btns;
        if (geo) {
            btns = new String[]{ getString(R.string.name_2), getString(R.string.type_name), getString(R.string.range_visibility) };
        } else {
            btns = new String[]{ getString(R.string.name_2), getString(R.string.type_name) };
        }
        Intent intent = ActivityActionSheet.createActionSheet(
                this, getString(R.string.sort_by), btns, getString(R.string.cancel));
        startActivityForResult(intent, ACTION_SHEET_SORT);
    }

    public void btnMapClick(View view) {
        SGLog.d("ActivityDestinations: btnMapClick");

        // The in-range options, indexes 2 and 3, need both a range limit (not 999) and a user
        // coordinate, because the handler filters by distance from that coordinate.
        boolean geo = (SGSettings.rangeMax != 999) && (SGAppState.userCoordinate() != null);

        String[] btns;
        if (geo) {
            btns = new String[]{ getString(R.string.all_locations), getString(R.string.tracked_locations),
                    getString(R.string.all_in_range), getString(R.string.tracked_in_range) };
        } else {
            btns = new String[]{ getString(R.string.all_locations), getString(R.string.tracked_locations) };
        }
        Intent intent = ActivityActionSheet.createActionSheet(
                this, getString(R.string.show_on_map), btns, getString(R.string.cancel));
        startActivityForResult(intent, ACTION_SHEET_MAP);
    }

    public void btnDoneClick(View view) {
        SGLog.d("ActivityConverter: btnDoneClick editMode: " + editMode);

        // The button has two roles. In edit mode it restores the light background, the add label
        // and state 0 on every row, and shows the toolbar. Otherwise it closes the screen with the
        // slide-out animation.
        if (editMode) {
            editMode = false;
            crossfaderRowBtnAction.reverseTransition(200);
            lblRowBtnAction.setText(getString(R.string.new_destination));
            lblRowBtnAction.setTextColor(getResources().getColor(R.color.colorTextDescription));
            for (SGTableRow row : rows) {
                row.setState(0);
            }
            showControls();
        } else {
            finish();
            overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
        }
    }

    /**
     * Does nothing if the toolbar is already hidden, which prevents a second downward shift. All
     * buttons slide down by the height of their parent. btnMap becomes GONE when btnAdd's
     * animation ends, and the hidden state is read from btnMap's visibility.
     */
    private void hideControls() {
        if (btnMap.getVisibility() == View.GONE) {
            return;
        }

        ViewGroup vg = (ViewGroup)btnMap.getParent();
        float height = vg.getHeight();

        btnAdd.animate().yBy(height).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                btnMap.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        btnExport.animate().yBy(height).setDuration(200);
        btnEdit.animate().yBy(height).setDuration(200);
        btnSort.animate().yBy(height).setDuration(200);
        btnMap.animate().yBy(height).setDuration(200);
    }

    /**
     * Does nothing if the toolbar is already shown. btnMap is made visible before the buttons
     * slide back up. The listener on btnAdd's animator is cleared because a ViewPropertyAnimator
     * keeps its listener, and otherwise btnMap would be hidden again when this animation ends.
     */
    private void showControls() {
        if (btnMap.getVisibility() == View.VISIBLE) {
            return;
        }

        ViewGroup vg = (ViewGroup)btnMap.getParent();
        float height = vg.getHeight();
        btnMap.setVisibility(View.VISIBLE);

        btnAdd.animate().yBy(-height).setDuration(200).setListener(null);
        btnExport.animate().yBy(-height).setDuration(200);
        btnEdit.animate().yBy(-height).setDuration(200);
        btnSort.animate().yBy(-height).setDuration(200);
        btnMap.animate().yBy(-height).setDuration(200);
    }
}
