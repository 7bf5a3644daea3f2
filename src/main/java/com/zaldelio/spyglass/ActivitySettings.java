package com.zaldelio.spyglass;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import com.zaldelio.spyglass.Billing.SGBillingHelper;
import com.zaldelio.spyglass.SGMap.SGTilesDBHandler;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ActivitySettings extends ActivityBase {

    Button btnBuyPro;
    TextView lblVertSpeed;
    TextView lblShortDist;
    TextView lblGeoCoord;
    TextView lblGridCoord;
    TextView lblShowGrid;
    TextView lblMapsSource;
    TextView lblMapsType;
    TextView lblUriScheme;
    TextView lblFilterOpacity = null;
    SeekBar skFilterOpacity = null;
    TextView lblTrackingRange = null;
    SeekBar skTrackingRange = null;
    ImageView imgYellowArrow;
    ScrollView scroll;
    private boolean mapWasEnabled = false;

    Switch swWing, swCrosshair, swGyrocompass, swCarMode, swManual,  swRangefinder, swCompassMode, swHideNavigation;
    Switch swMetric, swNautical;
    String btnBuyProText = "";
    Timer btnBuyUpdateTimer = null;
    boolean scrollToTop = false;
    boolean lockOpacitySlider = true; // otherwise it is triggered during activity creation and shows the alert


    public static final double X_BB_LAT = 51.49940; // BB = Big Ben
    public static final double X_BB_LON = -0.122759;

    private static final int ACTION_SHEET_CLEAR_CACHE = 20;
    private static final int ACTION_SHEET_RESET = 21;

    private static final int ALERT_TYPE_BUY_PRO = 10;
    private static final int PURCHASE_TYPE_BUY_PRO = 11;

    private static final int LIST_VERTICAL_SPEED_UNITS = 30;
    private static final int LIST_SHORT_DISTANCE_UNITS_MTR = 31;
    private static final int LIST_SHORT_DISTANCE_UNITS_IMP = 32;

    private static final int LIST_GEO_COORDINATES = 33;
    private static final int LIST_GRID_COORDINATES = 34;

    private static final int LIST_URI_SHARING_SCHEME = 35;

    private static final int LIST_MAPS = 36;
    private static final int LIST_MAP_TYPE = 37;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        SGSettings.load(this);

        setTitle(Html.fromHtml("<font color=\"#cccccc\">" + getString(R.string.settings) + "</font>", 0));

        setContentView(R.layout.activity_settings);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_none);

        int buttonBarPadding = SGDeviceInfo.padding_max();

        View v = findViewById(R.id.settings_layout);
        v.setPadding(0, 0, 0, buttonBarPadding);


        findViewById(R.id.tableLayout).setPadding(0, buttonBarPadding, 0, 0);

        scroll = (ScrollView) findViewById(R.id.scroll);
        scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                SGAppState.shared.hideSettingsYellowArrow = true;
            }
        });

        imgYellowArrow = (ImageView) findViewById(R.id.img_yellow_arrow);
        if (SGAppState.shared.hideSettingsYellowArrow) {
            imgYellowArrow.setVisibility(View.GONE);
        } else {
            animateImgYellowArrow();
        }

        btnBuyPro = (Button) findViewById(R.id.button_buy_pro);

        lblVertSpeed = (TextView) findViewById(R.id.lbl_vert_speed);
        lblShortDist = (TextView) findViewById(R.id.lbl_short_dist_units);
        lblGeoCoord = (TextView) findViewById(R.id.lbl_geo_coord);
        lblGridCoord = (TextView) findViewById(R.id.lbl_grid_cord);
        lblShowGrid = (TextView) findViewById(R.id.lbl_grid_coord_active);
        lblUriScheme = (TextView) findViewById(R.id.lbl_sharing_scheme);
        lblMapsSource = (TextView) findViewById(R.id.lbl_maps);
        lblMapsType = (TextView) findViewById(R.id.lbl_maps_type);

        TextView lblFeatrures = (TextView) findViewById(R.id.lbl_features);
        lblFeatrures.setText(getString(SGDeviceInfo.hasCamera() ? R.string.camera_plus_ar : R.string.camera_plus_ar_no));
        updateRowVisibility();

        updateProCost();

        updateContent();
        updateVsUnits();
        updateUnits();
        updateGeo();
        updateGrid();
        updateURL();
        updateMaps();
        mapWasEnabled = SGSettings.map;

        View btn = findViewById(R.id.btn_reset);
        btn.setAlpha((float)0.33);
        btn = findViewById(R.id.btn_done);
        btn.setAlpha((float)0.77);


    }

    @Override
    protected void onPause() {
        super.onPause(); // Always call the superclass method first
        lockOpacitySlider = true;
    }
    @Override
    protected void onResume() {
        super.onResume();  // Always call the superclass method first
        lockOpacitySlider = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        SGAppState.shared.settingsScrollTop = scroll.getScrollY();
    }
    @Override
    protected void onStart() {
        super.onStart();
        scroll.scrollTo(0, SGAppState.shared.settingsScrollTop);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            if (scrollToTop) {
                scrollToTop = false;
                scroll.smoothScrollTo(0, 0);
            } else {
                scroll.scrollTo(0, SGAppState.shared.settingsScrollTop);
            }
        } else {
            SGAppState.shared.settingsScrollTop = scroll.getScrollY();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ALERT_TYPE_BUY_PRO:
                if (resultCode == RESULT_OK) {
                    scrollToTop = true;
                }
                break;
            case PURCHASE_TYPE_BUY_PRO:
                if (resultCode == RESULT_OK) {
                    swCompassMode.setChecked(SGSettings.nocamera);
                    swRangefinder.setChecked(SGSettings.rangefinder);
                    lblFilterOpacity.setText(String.format(Locale.US, "%d %%", SGSettings.effectsOpacity));
                    skFilterOpacity.setProgress(SGSettings.effectsOpacity);
                    updateRowVisibility();
                }
                break;

            case LIST_VERTICAL_SPEED_UNITS:
            case LIST_SHORT_DISTANCE_UNITS_MTR:
            case LIST_SHORT_DISTANCE_UNITS_IMP:
            case LIST_GEO_COORDINATES:
            case LIST_GRID_COORDINATES:
            case LIST_URI_SHARING_SCHEME:
                if ((resultCode == RESULT_OK) && data.hasExtra("SELECTED_ROWS_INDEXES")) {
                    int[] selection = data.getIntArrayExtra("SELECTED_ROWS_INDEXES");
                    if ((selection != null) && (selection.length == 1)) {
                        switch (requestCode) {
                            case LIST_VERTICAL_SPEED_UNITS:
                                SGSettings.vsUnits = selection[0];
                                updateVsUnits();
                                break;

                            case LIST_SHORT_DISTANCE_UNITS_MTR:
                                SGSettings.smaller = (char) selection[0];
                                updateUnits();
                                break;
                            case LIST_SHORT_DISTANCE_UNITS_IMP:
                                SGSettings.smaller_us = (char) selection[0];
                                updateUnits();
                                break;

                            case LIST_GEO_COORDINATES:
                                SGSettings.geo = selection[0];
                                updateGeo();
                                break;
                            case LIST_GRID_COORDINATES:
                                SGSettings.grid = selection[0];
                                updateGrid();
                                break;

                            case LIST_URI_SHARING_SCHEME:
                                SGSettings.url = selection[0];
                                updateURL();
                                break;
                        }
                    }
                }
                break;
            case LIST_MAPS:
            case LIST_MAP_TYPE:
                if ((resultCode == RESULT_OK) && data.hasExtra("SELECTED_ROWS_INDEXES")) {
                    int[] selection = data.getIntArrayExtra("SELECTED_ROWS_INDEXES");
                    if ((selection != null) && (selection.length == 1)) {
                        switch (requestCode) {
                            case LIST_MAPS:
                                SGSettings.mapSource = XMapSource.activeSources[selection[0]];
                                updateMaps();
                                updateRowVisibility();
                                break;

                            case LIST_MAP_TYPE:
                                SGSettings.setMapType(selection[0]);
                                updateMaps();
                                break;
                        }
                    }
                }
                break;

            case ACTION_SHEET_CLEAR_CACHE:
                if ((resultCode == RESULT_OK) && (data.getIntExtra("ACTION_PRESSED_BTN", -1) == 0)) {
                    SGTilesDBHandler.tiles_wash();
                }
                break;

            case ACTION_SHEET_RESET:
                if ((resultCode == RESULT_OK) && (data.getIntExtra("ACTION_PRESSED_BTN", -1) == 0)) {
                    SGSettings.reset(this);
                    updateContent();
                    updateVsUnits();
                    updateUnits();
                    updateGeo();
                    updateGrid();
                    updateURL();
                    updateMaps();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (!mapWasEnabled && SGSettings.map && SGDeviceInfo.hasLocations() && !SGAppState.locationsEnabled) {
            SGAppState.locationPermissionAsked = false;
        }
        SGSettings.save(this);

        SGLog.d("ActivitySettings scroll.getScrollY: " + scroll.getScrollY());

        super.onBackPressed();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
        SGAppState.updateAltitudeInfo();
    }

    private int verticalSpeedUnisKey(int units) {
        int[] key = new int[]{
                R.string.kts,
                R.string.kts_no_symbols,
                R.string.fps,
                R.string.fps_no_symbols,
                R.string.fpm,
                R.string.fpm_no_symbols,
                R.string.m_s,
                R.string.m_s_no_symbols
        };
        return key[units];
    }

    private void animateImgYellowArrow() {
        final float v = imgYellowArrow.getAlpha() > 0.5 ? 0F : 1.0F;
        imgYellowArrow.animate().alpha(v).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if ((imgYellowArrow.getAlpha() < 0.5) && SGAppState.shared.hideSettingsYellowArrow) {
                    imgYellowArrow.setVisibility(View.GONE);
                } else {
                    animateImgYellowArrow();
                }
            }
        });
    }

    void updateRowVisibility() {
        int visibility = SGSettings.upgraded ? View.GONE : View.VISIBLE;
        findViewById(R.id.row_no_pro_1).setVisibility(visibility);
        findViewById(R.id.row_no_pro_2).setVisibility(visibility);
        findViewById(R.id.row_no_pro_3).setVisibility(visibility);

        visibility = SGSettings.upgraded ? View.VISIBLE : View.GONE;
        findViewById(R.id.row_pro_1).setVisibility(visibility);
        findViewById(R.id.row_pro_3).setVisibility(visibility);
        findViewById(R.id.row_pro_5).setVisibility(visibility);
        findViewById(R.id.row_pro_7).setVisibility(visibility);

        visibility = SGDeviceInfo.hasNavBar() ? View.VISIBLE : View.GONE;
        findViewById(R.id.row_hide_navigation).setVisibility(visibility);

        findViewById(R.id.row_btn_download).setEnabled(SGSettings.mapSource == 4);
        findViewById(R.id.row_btn__clear_cache).setEnabled(SGSettings.mapSource != 0);

        TableRow rowGyro = (TableRow) findViewById(R.id.row_gyrocompass);
        TableRow rowCar = (TableRow) findViewById(R.id.row_car_mode);

        if (!SGDeviceInfo.hasGyroscope()) {
            rowCar.setBackground(rowGyro.getBackground());
            rowGyro.setVisibility(View.GONE);
        }

    }

    private void updateProCost() {
        if (SGSettings.upgraded) return;

        if (UpdateBtnProText()) return;

        btnBuyUpdateTimer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {

                Handler handler = new Handler(ActivitySettings.this.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        if (UpdateBtnProText()) {
                            if (btnBuyUpdateTimer != null) {
                                btnBuyUpdateTimer.cancel();
                                btnBuyUpdateTimer = null;
                            }
                        }
                    }
                });
            }
        };
        btnBuyUpdateTimer.schedule(doAsynchronousTask, 300, 300); //execute in every 0.3 sec

    }

    private boolean UpdateBtnProText() {
        String price = SGBillingHelper.productPrice("com.zaldelio.spyglass.iap.pro");
        if (null != price) {
            btnBuyPro.setText(price);
            return true;
        } else {
            btnBuyProText = (btnBuyProText.length() < 3) ? btnBuyProText + "." : "";
            btnBuyPro.setText(btnBuyProText);
            return false;
        }
    }

    private void updateVsUnits() {
        lblVertSpeed.setText(getString(R.string.vertical_speed_units) + ": " + getString(verticalSpeedUnisKey(SGSettings.vsUnits)));
    }

    private void updateSmaller() {
        // distance system: 0 = imperial, 1 = metric
        String smallName = (SGSettings.nautical() || !SGSettings.metric()) ? gps.distance_format_to_name_string('\0', SGSettings.smaller_us) :
                gps.distance_format_to_name_string('\u0001', SGSettings.smaller);
        lblShortDist.setText(getString(R.string.short_distance_units) + ": " + smallName);
    }

    private void updateUnits() {
        updateRangeMax();
        updateSmaller();
    }

    private void updateGeo() {
        String format = gps.geo_format_to_name_string((char) SGSettings.geo);
        lblGeoCoord.setText(getString(R.string.geo_coordinates) + ": " + format);
    }

    private void updateGrid() {
        String format = gps.grid_format_to_name_string((char) SGSettings.grid);
        lblGridCoord.setText(getString(R.string.grid_coordinates) + ": " + format);
        lblShowGrid.setText(format);
    }

    private void updateURL() {
        lblUriScheme.setText(getString(R.string.uri_sharing_scheme) + ": " + SGMapURLType.urlTypeName(this, SGSettings.url));
    }

    private boolean canSetMode(int mode) {
        switch (mode) {
            case 0: // compass
                return SGDeviceInfo.hasCompass();
            case 1: // car
                return SGDeviceInfo.hasGps();
            case 2: // manual
                return true;
            case 3: // gyrocompass
                return SGDeviceInfo.hasGyroscope();
        }
        return false;
    }

    private void updateMaps() {
        switch (SGSettings.mapSource) {
            case 0:
                lblMapsSource.setText(getString(R.string.maps) + ": " + getString(R.string.google_maps));
                switch (SGSettings.mapTypeGoogle) {
                    case 0:
                        lblMapsType.setText(getString(R.string.map_type) + ": " + getString(R.string.standard));
                        break;
                    case 1:
                        lblMapsType.setText(getString(R.string.map_type) + ": " + getString(R.string.satellite));
                        break;
                    case 2:
                        lblMapsType.setText(getString(R.string.map_type) + ": " + getString(R.string.hybrid));
                        break;
                    case 3:
                        lblMapsType.setText(getString(R.string.map_type) + ": " + getString(R.string.terrain));
                        break;
                    case 4:
                        lblMapsType.setText(getString(R.string.map_type) + ": " + getString(R.string.night_mode));
                        break;
                }
                break;
            case 1:
                lblMapsSource.setText(getString(R.string.maps) + ": " + getString(R.string.open_street_map));
                switch (SGSettings.mapTypeOSM) {
                    case 0:
                        lblMapsType.setText(getString(R.string.map_type) + ": " + getString(R.string.original));
                        break;
                    case 1:
                        lblMapsType.setText(getString(R.string.map_type) + ": " + getString(R.string.night_mode));
                        break;
                    case 2:
                        lblMapsType.setText(getString(R.string.map_type) + ": " + getString(R.string.black_white));
                        break;
                }
                break;
            case 2:
                lblMapsSource.setText(getString(R.string.maps) + ": " + getString(R.string.open_cycle_map));
                switch (SGSettings.mapTypeOCM) {
                    case 0:
                        lblMapsType.setText(getString(R.string.map_type) + ": " + getString(R.string.original));
                        break;
                    case 1:
                        lblMapsType.setText(getString(R.string.map_type) + ": " + getString(R.string.night_mode));
                        break;
                    case 2:
                        lblMapsType.setText(getString(R.string.map_type) + ": " + getString(R.string.black_white));
                        break;
                }
                break;
            case 3:
                lblMapsSource.setText(getString(R.string.maps) + ": " + getString(R.string.usgs_caltopo));
                switch (SGSettings.mapTypeCTUSGS) {
                    case 0:
                        lblMapsType.setText(getString(R.string.map_type) + ": " + getString(R.string.original));
                        break;
                    case 1:
                        lblMapsType.setText(getString(R.string.map_type) + ": " + getString(R.string.night_mode));
                        break;
                    case 2:
                        lblMapsType.setText(getString(R.string.map_type) + ": " + getString(R.string.black_white));
                        break;
                }
                break;
            case 4:
                lblMapsSource.setText(getString(R.string.maps) + ": " + getString(R.string.osm_zaldelio));
                switch (SGSettings.mapTypeHMCOSM) {
                    case 0:
                        lblMapsType.setText(getString(R.string.map_type) + ": " + getString(R.string.original));
                        break;
                    case 1:
                        lblMapsType.setText(getString(R.string.map_type) + ": " + getString(R.string.night_mode));
                        break;
                    case 2:
                        lblMapsType.setText(getString(R.string.map_type) + ": " + getString(R.string.black_white));
                        break;
                }
                break;
        }


    }

    private void updateContent() {

        Switch sw = (Switch) findViewById(R.id.switch_classic);
        sw.setChecked(SGSettings.classic);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.classic = isChecked;
            }
        });


        sw = (Switch) findViewById(R.id.switch_m_north);
        sw.setChecked(SGSettings.magnetic);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.magnetic = isChecked;
            }
        });

        sw = (Switch) findViewById(R.id.switch_m_declination);
        sw.setChecked(SGSettings.showdecl);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.showdecl = isChecked;
            }
        });


        swGyrocompass = (Switch) findViewById(R.id.switch_gyrocompass);
        swCarMode  = (Switch) findViewById(R.id.switch_car_mode);
        swManual = (Switch) findViewById(R.id.switch_manual);

        // modes: 0 = compass, 1 = car, 2 = manual, 3 = gyrocompass
        if (canSetMode(3)) {
            swGyrocompass.setChecked(SGSettings.mode == 3);
            swGyrocompass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (SGSettings.mode == 1) {
                        swCarMode.setChecked(false);
                    }
                    if (SGSettings.mode == 2) {
                        swManual.setChecked(false);
                    }

                    SGSettings.mode = isChecked ? 3 : 0;

                    if (SGSettings.mode == 3) {
                        showAllert("warning.mode.gyro", getString(R.string.gyrocompass), getString(R.string.touch_the_screen_with_two_fingers));
                    }

                }
            });
        } else {
            swGyrocompass.setChecked(false);
            swGyrocompass.setEnabled(false);
        }

        if (canSetMode(1)) {
            swCarMode.setChecked(SGSettings.mode == 1);
            swCarMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (SGSettings.mode == 3) {
                        swGyrocompass.setChecked(false);
                    }
                    if (SGSettings.mode == 2) {
                        swManual.setChecked(false);
                    }

                    SGSettings.mode = isChecked ? 1 : 0;

                    if (SGSettings.mode == 1) {
                        showAllert("warning.mode.car", getString(R.string.car_mode), getString(R.string.will_use_movement_course_instead_of_bearing));
                    }
                }
            });
        } else {
            swCarMode.setChecked(false);
            swCarMode.setEnabled(false);
        }


        if (canSetMode(2)) {
            swManual.setChecked(SGSettings.mode == 2);
            swManual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (SGSettings.mode == 3) {
                        swGyrocompass.setChecked(false);
                    }
                    if (SGSettings.mode == 1) {
                        swCarMode.setChecked(false);
                    }
                    SGSettings.mode = isChecked ? 2 : 0;

                    if (SGSettings.mode == 2) {
                        showAllert("warning.mode.hand", getString(R.string.manual_orientation), getString(R.string.touch_the_screen_with_two_fingers));
                    }
                }
            });
        } else {
            swManual.setChecked(false);
            swManual.setEnabled(false);
        }


        sw = (Switch) findViewById(R.id.switch_precise);
        sw.setChecked(SGSettings.precise);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.precise = isChecked;
            }
        });
        swMetric = (Switch) findViewById(R.id.switch_metric);
        swMetric.setChecked(SGSettings.metric());
        swMetric.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.setMetric(isChecked);
                processSwitchMetric();
            }
        });

        swNautical = (Switch) findViewById(R.id.switch_nautical);
        swNautical.setChecked(SGSettings.nautical());
        swNautical.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.setNautical(isChecked);
                processSwitchMetric();
            }
        });
        sw = (Switch) findViewById(R.id.switch_milspec);
        sw.setChecked(SGSettings.milspec);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.milspec = isChecked;
            }
        });
        sw = (Switch) findViewById(R.id.switch_grid_coordinates);
        sw.setChecked(SGSettings.mgrs);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.mgrs = isChecked;
            }
        });

        sw = (Switch) findViewById(R.id.switch_destinations);
        sw.setChecked(SGSettings.destinations);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.destinations = isChecked;
            }
        });

        sw = (Switch) findViewById(R.id.switch_rhumb_lines);
        sw.setChecked(SGSettings.rhumblines);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.rhumblines = isChecked;
            }
        });

        sw = (Switch) findViewById(R.id.switch_ask_names);
        sw.setChecked(SGSettings.asknames);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.asknames = isChecked;
            }
        });

        sw = (Switch) findViewById(R.id.switch_big_pointer);
        sw.setChecked(SGSettings.big);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.big = isChecked;
            }
        });
        sw = (Switch) findViewById(R.id.switch_beep);
        sw.setChecked(SGSettings.beep);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              SGSettings.beep = isChecked;
            }
        });
        sw = (Switch) findViewById(R.id.switch_no_elevation);
        sw.setChecked(!SGSettings.elevations);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.elevations = !isChecked;
            }
        });
        sw = (Switch) findViewById(R.id.switch_no_altitude);
        sw.setChecked(!SGSettings.altitudes);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.altitudes = !isChecked;
            }
        });

        sw = (Switch) findViewById(R.id.switch_stars);
        sw.setChecked(SGSettings.stars);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.stars = isChecked;
            }
        });

        sw = (Switch) findViewById(R.id.switch_polaris);
        sw.setChecked(SGSettings.polar);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.polar = isChecked;
            }
        });
        sw = (Switch) findViewById(R.id.switch_graphic_markers);
        sw.setChecked(SGSettings.spectral);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.spectral = isChecked;
            }
        });


        swWing = (Switch) findViewById(R.id.switch_wings);
        swCrosshair = (Switch) findViewById(R.id.switch_crosshair);

        swWing.setChecked(SGSettings.wing);
        swWing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.wing = isChecked;
                if (isChecked) swCrosshair.setChecked(false);
            }
        });
        swCrosshair.setChecked(SGSettings.crosshair);
        swCrosshair.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.crosshair = isChecked;
                if (isChecked) swWing.setChecked(false);
            }
        });
        swRangefinder = (Switch) findViewById(R.id.switch_rangefinder);
        swRangefinder.setChecked(SGSettings.rangefinder);
        swRangefinder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (SGSettings.upgraded) {
                    SGSettings.rangefinder = isChecked;
                } else {
                    suggestBuyPro();
                    SGSettings.rangefinder = false;
                    swRangefinder.setChecked(SGSettings.rangefinder);
                }
            }
        });

        sw = (Switch) findViewById(R.id.switch_time);
        sw.setChecked(SGSettings.showtime);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.showtime = isChecked;
            }
        });


        swCompassMode = (Switch) findViewById(R.id.switch_compass_mode);
        swCompassMode.setChecked(SGSettings.nocamera);
        swCompassMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (SGSettings.upgraded) {
                    SGSettings.nocamera = isChecked;
                    if (SGSettings.nocamera) {
                        showAllert("warning.camera", getString(R.string.compass_mode), getString(R.string.in_compass_mode_the_camera_is_switched_off));
                    }
                } else {
                    suggestBuyPro();
                    SGSettings.nocamera = true;
                    swCompassMode.setChecked(SGSettings.nocamera);
                }
            }
        });

        if (SGDeviceInfo.hasNavBar()) {
            swHideNavigation = (Switch) findViewById(R.id.switch_hide_navigation);
            swHideNavigation.setChecked(SGSettings.hideNavigation);
            swHideNavigation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SGSettings.hideNavigation = isChecked;
                    getWindow().getDecorView().setSystemUiVisibility(SGSettings.uiOptions());
                }
            });
        }
        sw = (Switch) findViewById(R.id.switch_fast_sharing);
        sw.setChecked(SGSettings.fastsharing);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.fastsharing = isChecked;
                getWindow().getDecorView().setSystemUiVisibility(SGSettings.uiOptions());
            }
        });


        sw = (Switch) findViewById(R.id.switch_maps);
        sw.setChecked(SGSettings.map);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.map = isChecked;
                if (SGSettings.map) {
                    showAllert("warning.map", getString(R.string.maps), getString(R.string.in_compass_mode_maps_are_always_on_screen));
                }
            }
        });

        sw = (Switch) findViewById(R.id.switch_location);
        sw.setChecked(SGSettings.mapPin);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.mapPin = isChecked;
            }
        });

        sw = (Switch) findViewById(R.id.switch_locations);
        sw.setChecked(SGSettings.showpois);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.showpois = isChecked;
            }
        });

        lblFilterOpacity = (TextView) findViewById(R.id.lbl_filter_opacity);
        lblFilterOpacity.setText(String.format(Locale.US, "%d %%", SGSettings.effectsOpacity));

        skFilterOpacity = (SeekBar) findViewById(R.id.seek_bar_filter_opacity);
        skFilterOpacity.setProgress(SGSettings.effectsOpacity);
        skFilterOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (SGSettings.upgraded) {
                    SGSettings.effectsOpacity = progress;
                } else {
                    if (!lockOpacitySlider) {
                        lockOpacitySlider = true;
                        ActivitySettings.this.suggestBuyPro();
                    }
                    SGSettings.effectsOpacity = 33;
                    skFilterOpacity.setProgress(SGSettings.effectsOpacity);
                }
                lblFilterOpacity.setText(String.format(Locale.US, "%d %%", SGSettings.effectsOpacity));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        lblTrackingRange = (TextView) findViewById(R.id.lbl_tracking_range);
        updateRangeMax();
        skTrackingRange = (SeekBar) findViewById(R.id.seek_bar_tracking_range);
        skTrackingRange.setProgress(SGSettings.rangeMax - 9); // progress 0 is 9 km

        skTrackingRange.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SGSettings.rangeMax = progress + 9;
                updateRangeMax();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


    }

    private void updateRangeMax() {
        int km = SGSettings.rangeMax;
        String mi;
        if (km >= 999) {
            mi = getString(R.string.unlimited);
        } else if (swNautical.isChecked()) {
            mi = String.format(Locale.US, "%d nmi", (int) (km / 1.852));
        } else if (swMetric.isChecked()) {
            mi = String.format(Locale.US, "%d km", km);
        } else {
            mi = String.format(Locale.US, "%d mi", (int) (km / 1.609344));
        }
        lblTrackingRange.setText(mi);
    }


    private void showAllert(String type, String title, String message) {
        SGAppState.showAllert(this, type, title, message);
    }



    /**
     * Applies a change of the metric or nautical switch.
     * <p>
     * Refreshes the distance units and, unless they were overridden,
     * the vertical speed units.
     */
    public void processSwitchMetric() {
        updateUnits();

        SGSettings.metricOverride(this);
        boolean vsOverridden = SGSettings.vsUnitsOverridden(this);
        if (!vsOverridden) {
            if (SGSettings.metric()) {
                SGSettings.vsUnits = 6; // m/s
            } else {
                SGSettings.vsUnits = 0; // kts
            }
            updateVsUnits();
        }
    }

    public void rowClick(View view) {

        switch (view.getId()) {
            case R.id.row_vertical_speed_units:
                // sample vertical speed in m/s
                double speed = 1.5433333f;
                double knots = speed / 1852.0 * 3600.0;
                double feetPerSecond = speed / 0.3048;
                double feetPerMinute = feetPerSecond * 60.0;

                int count = 8;
                SettingsListRowInfo[] rowsInfo = new SettingsListRowInfo[count];

                rowsInfo[0] = new SettingsListRowInfo(-1,
                        getString(R.string.knots_kts),
                        String.format(Locale.US, "%.1f kts", Math.abs(knots)));
                rowsInfo[1] = new SettingsListRowInfo(-1,
                        getString(R.string.knots_no_symbols),
                        String.format(Locale.US, "%.1f", Math.abs(knots)));
                rowsInfo[2] = new SettingsListRowInfo(-1,
                        getString(R.string.feet_per_second_fps),
                        String.format(Locale.US, "%.1f fps", Math.abs(feetPerSecond)));
                rowsInfo[3] = new SettingsListRowInfo(-1,
                        getString(R.string.feet_per_second_no_symbols),
                        String.format(Locale.US, "%.1f", Math.abs(feetPerSecond)));
                rowsInfo[4] = new SettingsListRowInfo(-1,
                        getString(R.string.feet_per_minute_fpm),
                        String.format(Locale.US, "%.1f fpm", Math.abs(feetPerMinute)));
                rowsInfo[5] = new SettingsListRowInfo(-1,
                        getString(R.string.feet_per_minute_no_symbols),
                        String.format(Locale.US, "%.1f", Math.abs(feetPerMinute)));

                rowsInfo[6] = new SettingsListRowInfo(-1,
                        getString(R.string.meters_per_second_m_s),
                        String.format(Locale.US, "%.1f m/s", Math.abs(1.5433333f)));
                rowsInfo[7] = new SettingsListRowInfo(-1,
                        getString(R.string.meters_per_second_no_symbols),
                        String.format(Locale.US, "%.1f", Math.abs(1.5433333f)));

                Intent intent = ActivitySettingsList.createSettingsList(this, getString(R.string.vertical_speed_units), null, rowsInfo, SGSettings.vsUnits);
                startActivityForResult(intent, LIST_VERTICAL_SPEED_UNITS);
                break;
            case R.id.row_short_distance_units:
                // distance system: 0 = imperial, 1 = metric
                if (SGSettings.nautical() || !SGSettings.metric()) {
                    count = 13;
                    rowsInfo = new SettingsListRowInfo[count];

                    rowsInfo[0] = new SettingsListRowInfo(-1,
                            gps.distance_format_to_name_string((char) 0, (char) 0),
                            gps.distance_to_units_string(gps.units_to_distance(3.33333, (char) 0, (char) 0), (char) 0, (char) 0));
                    rowsInfo[1] = new SettingsListRowInfo(-1,
                            gps.distance_format_to_name_string((char) 0, (char) 1),
                            gps.distance_to_units_string(gps.units_to_distance(3.33333, (char) 0, (char) 1), (char) 0, (char) 1));
                    rowsInfo[2] = new SettingsListRowInfo(-1,
                            gps.distance_format_to_name_string((char) 0, (char) 2),
                            gps.distance_to_units_string(gps.units_to_distance(3.33333, (char) 0, (char) 2), (char) 0, (char) 2));
                    rowsInfo[3] = new SettingsListRowInfo(-1,
                            gps.distance_format_to_name_string((char) 0, (char) 3),
                            gps.distance_to_units_string(gps.units_to_distance(3.33333, (char) 0, (char) 3), (char) 0, (char) 3));
                    rowsInfo[4] = new SettingsListRowInfo(-1,
                            gps.distance_format_to_name_string((char) 0, (char) 4),
                            gps.distance_to_units_string(gps.units_to_distance(3.33333, (char) 0, (char) 4), (char) 0, (char) 4));
                    rowsInfo[5] = new SettingsListRowInfo(-1,
                            gps.distance_format_to_name_string((char) 0, (char) 5),
                            gps.distance_to_units_string(gps.units_to_distance(3.33333, (char) 0, (char) 5), (char) 0, (char) 5));
                    rowsInfo[6] = new SettingsListRowInfo(-1,
                            gps.distance_format_to_name_string((char) 0, (char) 6),
                            gps.distance_to_units_string(gps.units_to_distance(3.33333, (char) 0, (char) 6), (char) 0, (char) 6));
                    rowsInfo[7] = new SettingsListRowInfo(-1,
                            gps.distance_format_to_name_string((char) 0, (char) 7),
                            gps.distance_to_units_string(gps.units_to_distance(3.33333, (char) 0, (char) 7), (char) 0, (char) 7));
                    rowsInfo[8] = new SettingsListRowInfo(-1,
                            gps.distance_format_to_name_string((char) 0, (char) 8),
                            gps.distance_to_units_string(gps.units_to_distance(3.33333, (char) 0, (char) 8), (char) 0, (char) 8));
                    rowsInfo[9] = new SettingsListRowInfo(-1,
                            gps.distance_format_to_name_string((char) 0, (char) 9),
                            gps.distance_to_units_string(gps.units_to_distance(3.33333, (char) 0, (char) 9), (char) 0, (char) 9));
                    rowsInfo[10] = new SettingsListRowInfo(-1,
                            gps.distance_format_to_name_string((char) 0, (char) 10),
                            gps.distance_to_units_string(gps.units_to_distance(3.33333, (char) 0, (char) 10), (char) 0, (char) 10));
                    rowsInfo[11] = new SettingsListRowInfo(-1,
                            gps.distance_format_to_name_string((char) 0, (char) 11),
                            gps.distance_to_units_string(gps.units_to_distance(3.33333, (char) 0, (char) 11), (char) 0, (char) 11));
                    rowsInfo[12] = new SettingsListRowInfo(-1,
                            gps.distance_format_to_name_string((char) 0, (char) 12),
                            gps.distance_to_units_string(gps.units_to_distance(3.33333, (char) 0, (char) 12), (char) 0, (char) 12));

                    intent = ActivitySettingsList.createSettingsList(this, getString(R.string.short_distance_units), null, rowsInfo, SGSettings.smaller_us);
                    startActivityForResult(intent, LIST_SHORT_DISTANCE_UNITS_IMP);

                } else {
                    count = 4;
                    rowsInfo = new SettingsListRowInfo[count];

                    rowsInfo[0] = new SettingsListRowInfo(-1,
                            gps.distance_format_to_name_string((char) 1, (char) 0),
                            gps.distance_to_units_string(gps.units_to_distance(3.33333, (char) 1, (char) 0), (char) 1, (char) 0));
                    rowsInfo[1] = new SettingsListRowInfo(-1,
                            gps.distance_format_to_name_string((char) 1, (char) 1),
                            gps.distance_to_units_string(gps.units_to_distance(3.33333, (char) 1, (char) 1), (char) 1, (char) 1));
                    rowsInfo[2] = new SettingsListRowInfo(-1,
                            gps.distance_format_to_name_string((char) 1, (char) 2),
                            gps.distance_to_units_string(gps.units_to_distance(3.33333, (char) 1, (char) 2), (char) 1, (char) 2));
                    rowsInfo[3] = new SettingsListRowInfo(-1,
                            gps.distance_format_to_name_string((char) 1, (char) 3),
                            gps.distance_to_units_string(gps.units_to_distance(3.33333, (char) 1, (char) 3), (char) 1, (char) 3));

                    intent = ActivitySettingsList.createSettingsList(this, getString(R.string.short_distance_units), null, rowsInfo, SGSettings.smaller);
                    startActivityForResult(intent, LIST_SHORT_DISTANCE_UNITS_MTR);

                }
                break;

            case R.id.row_geo_coordinates:
                count = 10;
                rowsInfo = new SettingsListRowInfo[count];

                rowsInfo[0] = new SettingsListRowInfo(-1,
                        gps.ll_to_geo_format(ActivitySettings.X_BB_LAT, ActivitySettings.X_BB_LON, (char) 0),
                        gps.geo_format_to_name_string((char) 0));
                rowsInfo[1] = new SettingsListRowInfo(-1,
                        gps.ll_to_geo_format(ActivitySettings.X_BB_LAT, ActivitySettings.X_BB_LON, (char) 1),
                        gps.geo_format_to_name_string((char) 1));
                rowsInfo[2] = new SettingsListRowInfo(-1,
                        gps.ll_to_geo_format(ActivitySettings.X_BB_LAT, ActivitySettings.X_BB_LON, (char) 2),
                        gps.geo_format_to_name_string((char) 2));
                rowsInfo[3] = new SettingsListRowInfo(-1,
                        gps.ll_to_geo_format(ActivitySettings.X_BB_LAT, ActivitySettings.X_BB_LON, (char) 3),
                        gps.geo_format_to_name_string((char) 3));
                rowsInfo[4] = new SettingsListRowInfo(-1,
                        gps.ll_to_geo_format(ActivitySettings.X_BB_LAT, ActivitySettings.X_BB_LON, (char) 4),
                        gps.geo_format_to_name_string((char) 4));
                rowsInfo[5] = new SettingsListRowInfo(-1,
                        gps.ll_to_geo_format(ActivitySettings.X_BB_LAT, ActivitySettings.X_BB_LON, (char) 5),
                        gps.geo_format_to_name_string((char) 5));
                rowsInfo[6] = new SettingsListRowInfo(-1,
                        gps.ll_to_geo_format(ActivitySettings.X_BB_LAT, ActivitySettings.X_BB_LON, (char) 6),
                        gps.geo_format_to_name_string((char) 6));
                rowsInfo[7] = new SettingsListRowInfo(-1,
                        gps.ll_to_geo_format(ActivitySettings.X_BB_LAT, ActivitySettings.X_BB_LON, (char) 7),
                        gps.geo_format_to_name_string((char) 7));
                rowsInfo[8] = new SettingsListRowInfo(-1,
                        gps.ll_to_geo_format(ActivitySettings.X_BB_LAT, ActivitySettings.X_BB_LON, (char) 8),
                        gps.geo_format_to_name_string((char) 8));
                rowsInfo[9] = new SettingsListRowInfo(-1,
                        gps.ll_to_geo_format(ActivitySettings.X_BB_LAT, ActivitySettings.X_BB_LON, (char) 9),
                        gps.geo_format_to_name_string((char) 9));

                intent = ActivitySettingsList.createSettingsList(this, getString(R.string.geographic_coordinates), getString(R.string.select_coordinate_format), rowsInfo, SGSettings.geo);
                startActivityForResult(intent, LIST_GEO_COORDINATES);
                break;

            case R.id.row_grid_coordinates:
                count = 7;
                rowsInfo = new SettingsListRowInfo[count];

                rowsInfo[0] = new SettingsListRowInfo(-1,
                        gps.ll_to_grid_format(ActivitySettings.X_BB_LAT, ActivitySettings.X_BB_LON, (char) 0),
                        gps.grid_format_to_name_string((char) 0));
                rowsInfo[1] = new SettingsListRowInfo(-1,
                        gps.ll_to_grid_format(ActivitySettings.X_BB_LAT, ActivitySettings.X_BB_LON, (char) 1),
                        gps.grid_format_to_name_string((char) 1));
                rowsInfo[2] = new SettingsListRowInfo(-1,
                        gps.ll_to_grid_format(ActivitySettings.X_BB_LAT, ActivitySettings.X_BB_LON, (char) 2),
                        gps.grid_format_to_name_string((char) 2));
                rowsInfo[3] = new SettingsListRowInfo(-1,
                        gps.ll_to_grid_format(ActivitySettings.X_BB_LAT, ActivitySettings.X_BB_LON, (char) 3),
                        gps.grid_format_to_name_string((char) 3));
                rowsInfo[4] = new SettingsListRowInfo(-1,
                        gps.ll_to_grid_format(ActivitySettings.X_BB_LAT, ActivitySettings.X_BB_LON, (char) 4),
                        gps.grid_format_to_name_string((char) 4));
                rowsInfo[5] = new SettingsListRowInfo(-1,
                        gps.ll_to_grid_format(ActivitySettings.X_BB_LAT, ActivitySettings.X_BB_LON, (char) 5),
                        gps.grid_format_to_name_string((char) 5));
                rowsInfo[6] = new SettingsListRowInfo(-1,
                        gps.ll_to_grid_format(ActivitySettings.X_BB_LAT, ActivitySettings.X_BB_LON, (char) 6),
                        gps.grid_format_to_name_string((char) 6));

                intent = ActivitySettingsList.createSettingsList(this, getString(R.string.grid_coordinates), getString(R.string.select_coordinate_format), rowsInfo, SGSettings.grid);
                startActivityForResult(intent, LIST_GRID_COORDINATES);
                break;


            case R.id.row_uri_sharing_scheme:
                count = 11;
                rowsInfo = new SettingsListRowInfo[count];

                rowsInfo[0] = new SettingsListRowInfo(-1,
                        SGMapURLType.urlTypeName(this, 0),
                        SGMapURLType.urlTypeComment(this, 0));
                rowsInfo[1] = new SettingsListRowInfo(-1,
                        SGMapURLType.urlTypeName(this, 1),
                        SGMapURLType.urlTypeComment(this, 1));
                rowsInfo[2] = new SettingsListRowInfo(-1,
                        SGMapURLType.urlTypeName(this, 2),
                        SGMapURLType.urlTypeComment(this, 2));
                rowsInfo[3] = new SettingsListRowInfo(-1,
                        SGMapURLType.urlTypeName(this, 3),
                        SGMapURLType.urlTypeComment(this, 3));
                rowsInfo[4] = new SettingsListRowInfo(-1,
                        SGMapURLType.urlTypeName(this, 4),
                        SGMapURLType.urlTypeComment(this, 4));
                rowsInfo[5] = new SettingsListRowInfo(-1,
                        SGMapURLType.urlTypeName(this, 5),
                        SGMapURLType.urlTypeComment(this, 5));
                rowsInfo[6] = new SettingsListRowInfo(-1,
                        SGMapURLType.urlTypeName(this, 6),
                        SGMapURLType.urlTypeComment(this, 6));
                rowsInfo[7] = new SettingsListRowInfo(-1,
                        SGMapURLType.urlTypeName(this, 7),
                        SGMapURLType.urlTypeComment(this, 7));
                rowsInfo[8] = new SettingsListRowInfo(-1,
                        SGMapURLType.urlTypeName(this, 8),
                        SGMapURLType.urlTypeComment(this, 8));
                rowsInfo[9] = new SettingsListRowInfo(-1,
                        SGMapURLType.urlTypeName(this, 9),
                        SGMapURLType.urlTypeComment(this, 9));
                rowsInfo[10] = new SettingsListRowInfo(-1,
                        SGMapURLType.urlTypeName(this, 10),
                        SGMapURLType.urlTypeComment(this, 10));

                intent = ActivitySettingsList.createSettingsList(this, getString(R.string.uri_sharing_scheme), getString(R.string.select_uri_scheme), rowsInfo, SGSettings.url);
                startActivityForResult(intent, LIST_URI_SHARING_SCHEME);
                break;


            case R.id.row_map_source:
                count = XMapSource.activeSources.length;
                rowsInfo = new SettingsListRowInfo[count];

                int sel = -1;
                for (int i = 0; i < count; i++) {
                    int s = XMapSource.activeSources[i];
                    if (SGSettings.mapSource == s) sel = i;
                    rowsInfo[i] = new SettingsListRowInfo(-1,
                            XMapSource.Name(this, s),
                            XMapSource.Description(this, s));
                }

                intent = ActivitySettingsList.createSettingsList(this, getString(R.string.maps), null, rowsInfo, sel);
                startActivityForResult(intent, LIST_MAPS);
                break;

            case R.id.row_map_type:
                if (SGSettings.mapSource == 0) {
                    // Google maps
                    count = 5;
                    rowsInfo = new SettingsListRowInfo[count];

                    rowsInfo[0] = new SettingsListRowInfo(-1, getString(R.string.standard), null);
                    rowsInfo[1] = new SettingsListRowInfo(-1, getString(R.string.satellite), null);
                    rowsInfo[2] = new SettingsListRowInfo(-1, getString(R.string.hybrid), null);
                    rowsInfo[3] = new SettingsListRowInfo(-1, getString(R.string.terrain), null);
                    rowsInfo[4] = new SettingsListRowInfo(-1, getString(R.string.night_mode), null);
                } else {
                    count = 3;
                    rowsInfo = new SettingsListRowInfo[count];

                    rowsInfo[0] = new SettingsListRowInfo(-1, getString(R.string.original), null);
                    rowsInfo[1] = new SettingsListRowInfo(-1, getString(R.string.night_mode), null);
                    rowsInfo[2] = new SettingsListRowInfo(-1, getString(R.string.black_white), null);
                }

                intent = ActivitySettingsList.createSettingsList(this, getString(R.string.map_type), null, rowsInfo, SGSettings.mapType());
                startActivityForResult(intent, LIST_MAP_TYPE);
                break;
        }
    }

    public void buyProClick(View view) {
        SGLog.d("ActivitySettings buyProClick");

        Intent intent = new Intent(this, ActivityPurchase.class);
        intent.putExtra("ACTIVITY_SKU", "com.zaldelio.spyglass.iap.pro");
        startActivityForResult(intent, PURCHASE_TYPE_BUY_PRO);
    }


    private void suggestBuyPro() {

        Intent intent = ActivityInputForm.createAlert(this, getString(R.string.pro_features),
                getString(R.string.upgrade_to_pro_version),
                getString(R.string.upgrade),
                getString(R.string.cancel));
        startActivityForResult(intent, ALERT_TYPE_BUY_PRO);

    }


    public void downloadClick(View view) {
        SGLog.d("ActivitySettings downloadClick");

        if (SGSettings.upgraded) {
            Intent i = new Intent(this, ActivityOfflineMapDownloader.class);
            startActivity(i);
        } else {
            suggestBuyPro();
        }
    }

    public void clearCacheClick(View view) {
        SGLog.d("ActivitySettings clearCacheClick");

        Intent intent = ActivityActionSheet.createActionSheet(this, null, new String[] {getString(R.string.clear_cache)},
                getString(R.string.cancel), getResources().getColor(R.color.colorWarningText));
        startActivityForResult(intent, ACTION_SHEET_CLEAR_CACHE);
    }

    public void resetClick(View view) {
        SGLog.d("ActivitySettings resetClick");

        Intent intent = ActivityActionSheet.createActionSheet(this, null, new String[] {getString(R.string.reset)},
                getString(R.string.cancel), getResources().getColor(R.color.colorWarningText));
        startActivityForResult(intent, ACTION_SHEET_RESET);
    }


    public void doneClick(View view) {
        SGLog.d("ActivitySettings doneClick");
        onBackPressed();
    }


}
