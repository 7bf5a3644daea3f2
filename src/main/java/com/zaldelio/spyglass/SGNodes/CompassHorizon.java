/*
 * Draws a heads-up overlay as sprites cut from one texture atlas: an elevation ruler with degree
 * labels, an optional mil column, edge markers pointing toward points of interest, and an optional
 * rangefinder scale. redrawBitmap must run first, because it paints every glyph and shape into the
 * atlas and fills spritesInfos and fontsInfos. The per-frame methods then look those entries up by
 * string key. UpdateBuffers rebuilds the sprite list on each call from the shared SGAppState and
 * SGSettings values, and draw counter-rotates the whole node by the device roll. Positions and
 * sizes are fractions of the view width, so the layout scales with the screen.
 */
package com.zaldelio.spyglass.SGNodes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.view.View;

import com.zaldelio.spyglass.SGAppState;
import com.zaldelio.spyglass.SGDeviceInfo;
import com.zaldelio.spyglass.SGLog;
import com.zaldelio.spyglass.SGSettings;
import com.zaldelio.spyglass.XFOV;
import com.zaldelio.spyglass.XPoi;
import com.zaldelio.spyglass.glClasses.SpriteBatchNode;
import com.zaldelio.spyglass.glClasses.SpriteInfo;
import com.zaldelio.spyglass.x3d;

import java.util.HashMap;
import java.util.Locale;

/**
 * Sprite batch for the horizon overlay. Its static geometry fields are overwritten by every
 * constructor call, so all instances share the values from the most recent device FOV.
 */
public class CompassHorizon extends SpriteBatchNode {

    /**
     * Radius of the virtual circle the elevation ticks sit on. horizon_get_ready replaces the
     * default with X3D_DISTANCE / cos(11.1°), so ticks more than 11.1° (after zoom) from the
     * current elevation fall behind the X3D_DISTANCE depth cut.
     */
    public static double X_HORIZON_RADIUS = 437.5841836414838;
    /**
     * Half-width, in degrees, of the elevation range that drawScale iterates around the current
     * elevation.
     */
    public static double X_HORIZON_ANGLE_RANGE = 13;
    /**
     * Length of the vector each POI is placed on before rotation and projection in drawMarkers;
     * set from camFov.df.
     */
    private static double X3D_RADIUS   = 517.2840328200806;
    /**
     * Depth cut for scale ticks and projection distance for POI markers; set from camFov.dd.
     */
    private static double X3D_DISTANCE = 429.3981492864234;
    /**
     * Factor that turns the rangefinder's angular size in degrees into a vertical offset before
     * zoom and division by view width; set from camFov.dy.
     */
    private static double X_RF_DPX = 9.6;
    /**
     * X_RF_DX and X_RF_DY place the rangefinder's first division and its size label, in view-width
     * units. X_RF_XS is the horizontal spacing between divisions.
     */
    private static double X_RF_DX = -0.14;
    private static double X_RF_DY = -0.094;
    private static double X_RF_XS = 0.014;
    /**
     * Focal length for both projection helpers. Keeping it equal to X3D_DISTANCE makes a tick's
     * projected offset D·tan(angle).
     */
    private static double X3D_FOCAL_DISTANCE = 429.3981492864234;

    /**
     * Per-frame snapshots taken in UpdateBuffers, so every draw method in one frame uses the same
     * colours and pose.
     */
    private int msColor = 0;
    private int shColor = 0;
    private int pBgColor = 0;
    private float zoom = 1;
    private float azimuth = 0;
    private float elevation = 0;

    /**
     * Indexes into fontsInfos, in the same order as fontSizes and fontFaces in redrawBitmap. They
     * also set the fallback character width in textSize and addText: 0.007 for S, 0.010 for M,
     * 0.013 for L.
     */
    private static final int FONT_INDEX_S = 0;
    private static final int FONT_INDEX_M = 1;
    private static final int FONT_INDEX_L = 2;
    /**
     * Font sizes as fractions of view width.
     */
    private static final float FONT_SIZE_L = 0.034f;
    private static final float FONT_SIZE_M = 0.026f;
    private static final float FONT_SIZE_S = 0.024f;
    private static final String FONT_FACE_L = "Trebuchet-Regular";
    private static final String FONT_FACE_M = "Helvetica-Regular";
    private static final String FONT_FACE_S = "Trebuchet-Bold";
    /**
     * Radial limit in view-width units. Scale ticks beyond it are dropped, and POIs that project
     * beyond it get an edge marker.
     */
    private static final float INNER_RADIUS = 0.29f;
    /**
     * Imperial divisions run from 300 to 1500 in steps of 150, giving nine marks for an object of
     * height 5.6. The metric set, 100 to 500 by 50, also gives nine marks, for height 1.7.
     */
    private static final double X_RF_STP = 150;
    private static final double X_RF_MIN = 300;
    private static final double X_RF_MAX = 1500;
    private static final double X_RF_SIZ = 5.6;
    private static final double X_RF_METRIC_SIZ = 1.7;
    private static final double X_RF_METRIC_MIN = 100;
    private static final double X_RF_METRIC_MAX = 500;
    private static final double X_RF_METRIC_STP = 50;

    /**
     * Static call counter for drawRangefinder; it gates a single debug log line, on the tenth
     * call.
     */
    static int tIndex;

    /**
     * One glyph map per font index, keyed by single character and by character plus "_shadow". It
     * stays null until redrawBitmap runs, so textSize and addText depend on that call happening
     * first.
     */
    protected HashMap<String, SpriteInfo>[] fontsInfos;

    /**
     * The base class is constructed first, then horizon_get_ready reads the device FOV into the
     * static geometry.
     */
    public CompassHorizon(Context context, View view) {
        super(context, view);
        horizon_get_ready();
    }

    /**
     * Copies the camera field-of-view values into the static geometry so the projection matches
     * the device camera.
     */
    private void horizon_get_ready() {
        XFOV camFov = SGDeviceInfo.fov();
        X3D_DISTANCE = camFov.dd;
        X3D_FOCAL_DISTANCE = camFov.dd;
        X3D_RADIUS   = camFov.df;
        // Dividing by cos(11.1°) makes a tick 11.1° from the view direction land exactly at depth
        // X3D_DISTANCE; see drawScale.
        X_HORIZON_RADIUS = X3D_DISTANCE/Math.cos(Math.toRadians(11.1));
        X_RF_DPX = camFov.dy;
    }

    /**
     * Sets rotation to the negated roll on each frame before the base class draws, so the overlay
     * counter-rotates against device tilt.
     */
    @Override
    public void draw(float[] mvpMatrix, float timeFromLastFrame) {
        this.rotation = -SGAppState.shared.roll;
        super.draw(mvpMatrix, timeFromLastFrame);
    }

    /**
     * Capacity reported to the base class. Each tick, marker and glyph costs two sprites (shadow
     * plus main), so labels use it up quickly.
     */
    @Override
    protected int maxSpritesCount() {
        return 1000;
    }

    @Override
    protected boolean UpdateBuffers(boolean redrawTexture) {
        // Resetting the count makes each call rebuild the whole sprite list instead of appending
        // to it.
        spritesCount = 0;
        msColor = SGSettings.colorMaster();
        shColor = SGSettings.colorShadow();
        pBgColor = SGSettings.colorPoiBg();
        // Azimuth and elevation drive both the ruler placement and the marker rotation.
        azimuth = SGAppState.shared.azimuth;
        elevation = SGAppState.shared.elevation;
        zoom = SGAppState.cameraZoom();
        // This call order fixes the sprite order: scale first, then markers, then the rangefinder
        // when enabled.
        drawScale();
        drawMarkers();
        if (SGSettings.rangefinder) {
            drawRangefinder();
        }
        return true;
    }

    /**
     * Places one tick per whole degree near the current elevation. For a tick d degrees away, r =
     * 90+elevation and s = −(elevation + d·zoom), and the two rotations give iZ = R·cos(d·zoom)
     * and iXX = R·sin(d·zoom). The projected offset is therefore D·tan(d·zoom)/width. Example:
     * elevation 4.6 gives rulerStart −8 and rulerEnd 17, since the int casts truncate toward zero.
     */
    private void drawScale() {
        double rotAngle = (float)Math.toRadians(90 + elevation);
        float rAngleCos = (float)Math.cos(rotAngle);
        float rAngleSin = (float)Math.sin(rotAngle);

        // for elevation
        int rulerStart = ((int)(elevation - X_HORIZON_ANGLE_RANGE)); // visible horizon angular range
        int rulerEnd = ((int)(elevation + X_HORIZON_ANGLE_RANGE));
        for (int ang = rulerStart; ang <= rulerEnd; ang++) {

            // In precise mode every degree is drawn, with multiples of 5 long and the rest short
            // dots. Otherwise only multiples of 5 survive: multiples of 10 are long and the rest
            // are dots. Java's % keeps the sign, so −10 % 10 is 0 and negative angles classify the
            // same way.
            boolean isShort = SGSettings.precise ? ((ang % 5) != 0) : ((ang % 10) != 0);
            if (!SGSettings.precise && isShort && (ang % 5) != 0) {
                continue;
            }
            boolean stepSet = ang % 10 == 0;
            // Zoom stretches the angular distance from the current elevation, so at zoom 2 a tick
            // 3° away is placed at 6°.
            double sAngle = (float)Math.toRadians(-(elevation + (ang - elevation)*zoom));
            float sAngleCos = (float)Math.cos(sAngle);
            float sAngleSin = (float)Math.sin(sAngle);

            double iX = sAngleCos * (float)X_HORIZON_RADIUS;
            double iY = sAngleSin * (float)X_HORIZON_RADIUS;
            double iZ = (float)X3D_ROTATE_Z_BY_X(iX, iY, rAngleCos, rAngleSin);
            // Because R = D/cos(11.1°), this drops every tick where |d·zoom| exceeds 11.1°.
            if (iZ < X3D_DISTANCE) continue; // ignore back side
            double iXX = (float)X3D_ROTATE_Y_BY_X(iX, iY, rAngleCos, rAngleSin);

            // In milspec mode the degree ticks shift left, leaving room for the mil column drawn
            // at +0.015.
            float shift = SGSettings.milspec ? -0.015f : 0f;
            // Worked example: d·zoom = 5° gives iYY = D·tan 5° / width ≈ 0.0875·D / width.
            float iYY = (float)X3D_3DYZ_TO_2DY(iXX, iZ) / (float)viewSize().x;

            // A tick that passes the depth cut can still land outside the inner circle on a narrow
            // view, so it is skipped here as well.
            if (Math.abs(iYY) > INNER_RADIUS) continue;
            String sptype;
            if (isShort) {
                sptype = "bpoint";
            } else {
                boolean milspec = SGSettings.milspec;
                if (stepSet) {
                    if (milspec) {
                        sptype = "llinem";
                    } else {
                        sptype = "lline";
                    }
                } else {
                    if (milspec) {
                        sptype = "slinem";
                    } else {
                        sptype = "sline";
                    }
                }
            }
            // The shadow is added before the main sprite at the same position, so it comes first
            // in the batch.
            addSprite(sptype+"_shadow", new PointF(shift, iYY), 180, shColor);
            addSprite(sptype, new PointF(shift, iYY), 180, msColor);
            if (!isShort) {
                // The degree sign and the "-" of negative values are both in the glyph sets built
                // by redrawBitmap.
                String text = Integer.toString(ang) + "\u00b0";
                float shift2;
                int fi;
                if (stepSet) {
                    shift2 = 0.03f;
                    fi = FONT_INDEX_L;
                } else {
                    shift2 = 0.02f;
                    fi = FONT_INDEX_M;
                }
                // Anchor (1, 0.5) puts the label's right edge at the tick minus shift2 and centres
                // it vertically on the tick. Labels every 10° use the large font and sit farther
                // left.
                addText(text,fi, new PointF(shift - shift2, iYY), new PointF(1.0f, 0.5f));
            }
        }

        // for Milspec
        if (SGSettings.milspec) { drawMilspec(rulerStart, rulerEnd, elevation, zoom, rAngleCos, rAngleSin); }
    }

    /**
     * Adds a mil column in which 6400 mils make a circle, so 50 mils is 2.8125°. Its 128 steps
     * cover −180° to 177.1875°, labelled −3200 to 3150 mils. Because 2.8125 is exact in binary,
     * the float angle does not drift. Projection and culling follow drawScale.
     */
    private void drawMilspec(int rulerStart, int rulerEnd, float elevation, float zoom, float rAngleCos, float rAngleSin) {
        String sptype;

        int mang = -3200;
        // each step is 50 mils (2.8125 degrees)
        for (float ang = -180; ang < 180; ang += 2.8125f, mang += 50) {
            // Multiples of 100 mils get a big dot and a numeric label; the others get a small dot.
            boolean isShort = mang % 100 != 0;
            sptype = isShort ? "spoint" : "bpoint";
            // The float angle is compared against the integer bounds computed in drawScale.
            if (ang < rulerStart) continue;
            if (ang > rulerEnd) continue;

            double sAngle = (float)Math.toRadians(-(elevation + (ang - elevation)*zoom));
            float sAngleCos = (float)Math.cos(sAngle);
            float sAngleSin = (float)Math.sin(sAngle);

            double iX = sAngleCos * (float)X_HORIZON_RADIUS;
            double iY = sAngleSin * (float)X_HORIZON_RADIUS;
            double iZ = (float)X3D_ROTATE_Z_BY_X(iX, iY, rAngleCos, rAngleSin);
            if (iZ < X3D_DISTANCE) continue; // ignore back side
            double iXX = (float)X3D_ROTATE_Y_BY_X(iX, iY, rAngleCos, rAngleSin);

            float iYY = (float)X3D_3DYZ_TO_2DY(iXX, iZ) / (float) (viewSize().x);
            float shift = 0.015f;

            if (Math.abs(iYY) > INNER_RADIUS) continue;

            // Anchor (0, 0.5) starts the label at its left edge, vertically centred on the dot.
            PointF anchor2 = new PointF(0, 0.5f);
            PointF pPos = (isShort) ? new PointF(shift, iYY) : new PointF(shift, iYY);
            addSprite(sptype+"_shadow", pPos, shColor);
            addSprite(sptype, pPos, msColor);
            if (!isShort) {
                // Moves the label 0.01 to the right of the dot, to x = 0.025.
                pPos.x += 0.01f;
                addText(Integer.toString(mang),FONT_INDEX_M, pPos, anchor2);
            }
        }
    }

    // rangefinder
    private void drawRangefinder() {
        // For each distance, the mark's height is the angle that an object of height rf_size
        // subtends at that distance. Unit choice switches both the object height and the distance
        // range.
        boolean isMetric = SGSettings.metric();
        float rf_size = isMetric ? (float)X_RF_METRIC_SIZ : (float)X_RF_SIZ;
        float div_min = isMetric ? (float)X_RF_METRIC_MIN : (float)X_RF_MIN;
        float div_max = isMetric ? (float)X_RF_METRIC_MAX : (float)X_RF_MAX;
        float div_stp = isMetric ? (float)X_RF_METRIC_STP : (float)X_RF_STP;
        // This counter only drives the debug log below.
        tIndex++;

        int step = 0;
        PointF maxPos = null;
        PointF minPos = null;
        // cur runs from min to max inclusive. The float steps are whole numbers, so the cur ==
        // div_max and cur == div_min checks are met exactly.
        for (float cur = div_min; cur <= div_max; cur += div_stp, step += 1) {
            // dX is the step index times X_RF_XS, so marks for larger distances sit farther left.
            float dX = (float) (X_RF_XS) * (cur - div_min) / div_stp;
            // Full angle 2·atan((h/2)/d) in degrees. Metric, h 1.7: d 100 gives about 0.974° and d
            // 500 about 0.195°. Imperial, h 5.6 at d 300: about 1.07°.
            float rf_angle = (float)Math.toDegrees( Math.atan2(rf_size/2, cur)*2 );
            // Multiplied by zoom like the ruler ticks, then divided by view width.
            float dY = rf_angle * (float)X_RF_DPX * zoom / viewSize().x;
            if (tIndex == 10) {
                SGLog.d("rf drawRangefinder x: " + dX + ", y: " + dY + ", z: " + zoom);
            }
            PointF anchor2 = new PointF(0.5f, 0);
            PointF rfPos;
            // Even steps draw a vertical line from the top point plus a base dot; odd steps draw
            // only top and base dots. Steps 0 and 8 are both even, so both end marks are lines.
            if ((step & 1) == 0) {
                rfPos = new PointF((float) X_RF_DX - dX, (float) X_RF_DY + dY);
                addSprite("vline_shadow", rfPos, anchor2, shColor);
                addSprite("vline", rfPos, anchor2, msColor);
                rfPos = new PointF((float) X_RF_DX - dX, (float) X_RF_DY);
                addSprite("spoint_shadow", rfPos, anchor2, shColor);
                addSprite("spoint", rfPos, anchor2, msColor);
            } else {
                // Odd steps use the same two positions as even ones, with a dot in place of the
                // line.
                rfPos = new PointF((float) X_RF_DX - dX, (float) X_RF_DY + dY);
                addSprite("spoint_shadow", rfPos, anchor2, shColor);
                addSprite("spoint", rfPos, anchor2, msColor);
                rfPos = new PointF((float) X_RF_DX - dX, (float) X_RF_DY);
                addSprite("spoint_shadow", rfPos, anchor2, shColor);
                addSprite("spoint", rfPos, anchor2, msColor);
            }
            // rfPos holds this mark's base point. Moving it by dY + 0.02 places it past the top of
            // the mark, where the end labels go.
            rfPos.y += dY + 0.02F;

            // Only the two end marks keep their positions, for the labels.
            if (cur == div_max) {
                maxPos = rfPos;
            } else if (cur == div_min) {
                minPos = rfPos;
            }
        }

        PointF anchor21 = new PointF(0.5f, 0f);
        // Uses whole-number format with Locale.US so the output does not depend on device locale,
        // for example "500" and "100" in metric.
        addText(String.format(Locale.US, "%1.0f", div_max), FONT_INDEX_S, maxPos, anchor21);
        PointF anchor22 = new PointF(0.5f, 0f);
        addText(String.format(Locale.US, "%1.0f", div_min), FONT_INDEX_S, minPos, anchor22);

        PointF anchor3 = new PointF(0.5f, 1.0f);
        PointF pPos1 = new PointF((float)X_RF_DX, (float)X_RF_DY);
        // The object height, "1.7" or "5.6", is anchored at (0.5, 1): centred on the scale origin
        // horizontally and offset by its full text height.
        String fs = String.format(Locale.US, "%3.1f", rf_size);
        addText(fs, FONT_INDEX_S, pPos1, anchor3);

    }

    /**
     * Each visible POI is placed on a sphere of radius X3D_RADIUS, rotated into the current view,
     * projected and scaled by zoom. A POI that projects outside INNER_RADIUS, or that
     * x3d.filter_point flags, is pulled onto a ring of radius 0.284 along its direction. Any other
     * POI gets no marker here.
     */
    private void drawMarkers() {
        Point viewSize = viewSize();
        // The shared list stays locked for the whole loop, so code synchronizing on the same list
        // cannot change it mid-iteration.
        synchronized (SGAppState.shared.poisSorted) {
            for (XPoi poi : SGAppState.shared.poisSorted) {
                if (!poi.visible) continue;

                float[] markerVector = new float[3];
                x3d.create_vector_by_azimuth_and_elevation(markerVector, (float)X3D_RADIUS, poi.azimuth, poi.elevation);

                x3d.rotate_vector_to_azimuth_and_elevation(markerVector, azimuth, elevation);

                PointF pdp = x3d.point_to_2d(markerVector, (float)X3D_DISTANCE);

                // Both axes divide by view width, so the result is in the same units as
                // INNER_RADIUS.
                float dx = (float) pdp.x * zoom / (float) viewSize.x;
                float dy = (float) pdp.y * zoom / (float) viewSize.x;

                float mr = (float) Math.sqrt(dx * dx + dy * dy);

                if (!(mr < INNER_RADIUS) || x3d.filter_point(markerVector, (float)X3D_DISTANCE)) {
                    // Normalizes to a unit direction. For example, (0.3, 0.4) has mr 0.5, giving
                    // direction (0.6, 0.8) and a marker at (0.170, 0.227).
                    dx = dx/mr;
                    dy = dy/mr;

                    PointF markerPosition = new PointF(dx * 0.284f, 0.284f * dy);
                    // Primary POIs get an arrow rotated to the direction angle. Anchor (1, 0.5)
                    // puts its right edge, the tip side of the atlas arrow, on the ring.
                    if (poi.primary()) {
                        float ang = (float)Math.toDegrees(Math.atan2(dy, dx));
                        PointF anchor = new PointF(1.0f, 0.5f);

                        // Stars and other POIs use different arrow sprites, each in a big and a
                        // small size chosen by SGSettings.big.
                        String type = (poi.type() == XPoi.POI_TYPE_STAR) ? (SGSettings.big ? "mps" : "mss") : (SGSettings.big ? "mpp" : "msp");
                        // ANDing with 0xb2ffffff keeps the RGB and masks the alpha byte with 0xb2,
                        // so an opaque master colour becomes about 70% opaque for big arrows.
                        int mc = SGSettings.big ? (msColor & (int)0xb2ffffff) : msColor;
                        addSprite(type+"_shadow", markerPosition, ang, anchor, shColor);
                        addSprite(type, markerPosition, ang, anchor, mc);
                    } else if (poi.big && SGSettings.big) {
                        float ang = (float)Math.toDegrees(Math.atan2(dy, dx));
                        PointF anchor = new PointF(1.0f, 0.5f);

                        String type = (poi.type() == XPoi.POI_TYPE_STAR) ? "mbs" : "mbp";
                        int mc = (msColor & (int)0xb2ffffff);
                        addSprite(type+"_shadow", markerPosition, ang, anchor, shColor);
                        addSprite(type, markerPosition, ang, anchor, mc);
                    } else {
                        if (poi.type() != XPoi.POI_TYPE_STAR) {
                            addSprite("mPoi_shadow", markerPosition, shColor);
                            addSprite("mPoi", markerPosition, msColor);
                        } else if (poi.temporary) {
                            // A temporary star gets a dedicated sprite only when named Sun, Moon
                            // or Polaris; any other temporary star gets no marker.
                            String type = null;
                            if (poi.name().equals("Sun")) {
                                type = "mSun";
                            } else if (poi.name().equals("Moon")) {
                                type = "mMoon";
                            } else if (poi.name().equals("Polaris")) {
                                type = "mPolaris";
                            }
                            if (type != null) {
                                addSprite(type + "_shadow", markerPosition, shColor);
                                addSprite(type, markerPosition, msColor);
                            }
                        } else {
                            addSprite("mStar_shadow", markerPosition, shColor);
                            addSprite("mStar", markerPosition, msColor);
                        }
                    }

                }
            }
        }
    }

    /**
     * Width is the sum of glyph widths minus 0.006 per glyph, because cells include shadow padding
     * and neighbours overlap. Height is the tallest glyph. A character with no glyph, such as a
     * space, adds the font's fallback width. Example: "10°" in the large font is three glyph
     * widths minus 0.018.
     */
    protected PointF textSize(String str, int fontIndex) {
        float spaceWidth = fontIndex*0.003f+0.007f;
        PointF res = new PointF(0,0);
        for(int i=0; i<str.length(); i++) {
            String s = str.substring(i,i+1);
            if(fontsInfos[fontIndex].containsKey(s)) {
                SpriteInfo si = fontsInfos[fontIndex].get(s);
                res.x += si.getSize().x - 0.006f;
                if (res.y < si.getSize().y) res.y = si.getSize().y;
            } else res.x += spaceWidth;
        }
        return res;
    }

    /**
     * Lays the string out twice from the same start, so all of its shadow glyphs go into the batch
     * before any main glyph.
     */
    protected void addText(String str, int fontIndex, PointF position, PointF anchor) {
        float spaceWidth = fontIndex*0.003f+0.007f;
        PointF size = textSize(str, fontIndex);
        // first pass draws the shadow glyphs, second pass the main glyphs
        for(int j=0; j<2; j++) {
            // The anchor is a fraction of the text size: (1, 0.5) ends the text at the position
            // and centres it vertically, while (0, 0) starts it there.
            PointF pos = new PointF(position.x - size.x * anchor.x, position.y - size.y * anchor.y);
            for(int i=0; i<str.length(); i++) {
                String s = str.substring(i,i+1);
                String key = (j==0) ? s + "_shadow" : s;
                if(fontsInfos[fontIndex].containsKey(key)) {
                    SpriteInfo si = fontsInfos[fontIndex].get(key);
                    // The glyph SpriteInfo from the map is shared by every occurrence of that
                    // character, and its position and colour are overwritten just before
                    // addSprite.
                    si.position.x = pos.x;
                    si.position.y = pos.y;
                    si.color = (j==0) ? shColor : msColor;
                    addSprite(si);
                    // The advance matches textSize exactly, so anchoring by the computed size
                    // lines up with the glyphs.
                    pos.x += si.getSize().x - 0.006f;
                } else pos.x += spaceWidth;
            }
        }
    }

    /**
     * Builds the texture atlas and every sprite lookup entry, each as a shadow/main pair. Glyphs
     * are painted in white, with shadows in low-alpha white, and colour is assigned per sprite
     * when it is added.
     */
    @Override
    protected Bitmap redrawBitmap() {
        SGLog.d("CompassHorizon: redraw Bitmap");
        Point sz = viewSize();

        // ARGB_4444 stores 4 bits per channel. bitmapSize comes from the base class.
        Bitmap res = Bitmap.createBitmap(bitmapSize.x, bitmapSize.y, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(res);
        c.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        // The map is replaced on each redraw, so every key used by the draw methods must be
        // registered again below.
        spritesInfos = new HashMap<String, SpriteInfo>(200);

        // All stroke sizes are fractions of view width (1.4%, 0.5% and 0.9%), so the atlas scales
        // with the view.
        float strokeW1 = sz.x * 0.014f;
        float strokeW2 = sz.x * 0.005f;
        float strokeW3 = sz.x * 0.009f;
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(0xffffffff);
        p.setStyle(Paint.Style.FILL);

        float[] fontSizes = { FONT_SIZE_S, FONT_SIZE_M, FONT_SIZE_L };
        String[] fontFaces = { FONT_FACE_S, FONT_FACE_M, FONT_FACE_L };
        int VALID_CHARS_COUNT = 4;
        fontsInfos = new HashMap[3];
        for(int i=0; i<fontsInfos.length; i++) fontsInfos[i] = new HashMap<String, SpriteInfo>(200);
        // Four character sets per font: lower case, upper case, punctuation including the degree
        // sign used by scale labels, and digits plus Greek letters. There is no space, so spaces
        // take the fallback width in textSize and addText.
        String[] VALID_CHARS = new String[]{
                "abcdefghijklmnopqrstuvwxyz",
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
                "!@#$%^&*()_-+=" + (char) 0x00b1 + (char) 0x00a7 + "~`{}[]:;\"\\|'<>,./?" + (char) 0x00b0,
                "1234567890" + (char) 0x03b1 + (char) 0x03b2 + (char) 0x03b4 + (char) 0x03b5 + (char) 0x03b7 + (char) 0x03b3 + (char) 0x03ba + (char) 0x03bb + (char) 0x0391 + (char) 0x0392 + (char) 0x0394 + (char) 0x0395 + (char) 0x0397 + (char) 0x0393 + (char) 0x039a + (char) 0x039b
        };
        float shadowWidth = sz.x * 0.006f;
        float shadowWidth2 = sz.x * 0.005f;
        p.setTextAlign(Paint.Align.LEFT);
        PointF textPos = new PointF(0,0);
        // textPos.y is never reset between fonts, so the three fonts stack vertically in the
        // atlas.
        for(int i=0; i<3; i++) {
            p.setTypeface(SGDeviceInfo.typeface(fontFaces[i]));

            float fontSize = sz.x * fontSizes[i];
            // Row height is 1.3 times the font size plus shadow padding. Each character set takes
            // two rows, with the shadow glyphs one row above the main ones.
            float sH = fontSize * 1.3f;
            p.setTextSize(fontSize);
            for(int j=0; j<VALID_CHARS_COUNT; j++) {
                textPos.x = shadowWidth;
                float lineH = sH + shadowWidth;
                textPos.y += lineH * 2;
                for(int k=0; k<VALID_CHARS[j].length(); k++) {
                    String s = VALID_CHARS[j].substring(k, k + 1);
                    float sw = p.measureText(s);
                    PointF pos = new PointF(textPos.x, textPos.y - lineH);
                    // The shadow is a low-alpha white stroke drawn twice, at full and half width,
                    // at the upper row position.
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(shadowWidth2);
                    p.setColor(0x10ffffff);
                    c.drawText(s, pos.x, pos.y, p);
                    p.setStrokeWidth(shadowWidth2*0.5F);
                    p.setColor(0x10ffffff);
                    c.drawText(s, pos.x, pos.y, p);
                    // The size is in view-width units. The texture rect starts half a shadow width
                    // left of the pen and fontSize above the baseline. Its last two values are the
                    // cell width and height as bitmap fractions.
                    SpriteInfo si = new SpriteInfo(new PointF((sw + shadowWidth) / sz.x, lineH / sz.x),
                            new RectF((pos.x - shadowWidth*0.5f) / bitmapSize.x, (pos.y - fontSize) / bitmapSize.y, (sw + shadowWidth) / bitmapSize.x, lineH / bitmapSize.y),
                            new PointF(0,0));
                    fontsInfos[i].put(s+"_shadow", si);
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(0xffffffff);
                    // The main glyph is filled in opaque white on the lower row, at the same x as
                    // its shadow.
                    c.drawText(s, textPos.x, textPos.y, p);
                    si = new SpriteInfo(new PointF((sw + shadowWidth) / sz.x, lineH / sz.x),
                            new RectF((textPos.x - shadowWidth*0.5f) / bitmapSize.x, (textPos.y - fontSize) / bitmapSize.y, (sw + shadowWidth) / bitmapSize.x, lineH / bitmapSize.y),
                            new PointF(0,0));
                    fontsInfos[i].put(s, si);
                    // The pen advances by glyph width plus shadow width, so atlas cells do not
                    // overlap.
                    textPos.x += sw + shadowWidth;
                }
            }
        }

        // Leaves a gap below the glyph rows before the shapes start.
        textPos.y += sz.x * fontSizes[FONT_INDEX_S];

        // Each pair puts the shadow at horLinePos and the main version to its right, with rows
        // strokeW2·6 apart. The first boolean is true for the "m" variants used in milspec mode,
        // and the second for shadows.
        PointF horLinePos = new PointF(strokeW2 * 4, textPos.y + strokeW2 * 6);
        spritesInfos.put("lline_shadow", drawLine(c, p, strokeW2, strokeW1, horLinePos, false, true));
        spritesInfos.put("lline", drawLine(c, p, strokeW2, strokeW1, new PointF(horLinePos.x + strokeW2 * 4 + 2*strokeW1, horLinePos.y), false, false));
        horLinePos.y += strokeW2 * 6;
        spritesInfos.put("llinem_shadow", drawLine(c, p, strokeW2, strokeW1, horLinePos, true, true));
        spritesInfos.put("llinem", drawLine(c, p, strokeW2, strokeW1, new PointF(horLinePos.x + strokeW2 * 4 + 2*strokeW1, horLinePos.y), true, false));
        horLinePos.y += strokeW2 * 6;
        float lineSize = strokeW3;
        spritesInfos.put("sline_shadow", drawLine(c, p, strokeW2, lineSize, horLinePos, false, true));
        spritesInfos.put("sline", drawLine(c, p, strokeW2, lineSize, new PointF(horLinePos.x + strokeW2 * 4 + 2*lineSize, horLinePos.y), false, false));
        horLinePos.y += strokeW2 * 6;
        spritesInfos.put("slinem_shadow", drawLine(c, p, strokeW2, lineSize, horLinePos, true, true));
        spritesInfos.put("slinem", drawLine(c, p, strokeW2, lineSize, new PointF(horLinePos.x + strokeW2 * 4 + 2*lineSize, horLinePos.y), true, false));
        horLinePos.y += strokeW2 * 6;

        // bpoint uses strokeW2 as its size; spoint uses the smaller 0.4% of view width.
        spritesInfos.put("bpoint_shadow", drawPoint(c, p, strokeW2, horLinePos, true));
        spritesInfos.put("bpoint", drawPoint(c, p, strokeW2, new PointF(horLinePos.x + strokeW2 * 4, horLinePos.y), false));
        horLinePos.y += strokeW2 * 6;
        lineSize = sz.x * 0.004f;
        spritesInfos.put("spoint_shadow", drawPoint(c, p, lineSize, horLinePos, true));
        spritesInfos.put("spoint", drawPoint(c, p, lineSize, new PointF(horLinePos.x + lineSize * 4, horLinePos.y), false));
        horLinePos.y += lineSize * 10;
        // vline is the line used by the even rangefinder marks.
        spritesInfos.put("vline_shadow", drawVLine(c, p, lineSize, strokeW3, horLinePos, true, true));
        spritesInfos.put("vline", drawVLine(c, p, lineSize, strokeW3, new PointF(horLinePos.x + lineSize * 4, horLinePos.y), true, false));
        horLinePos.y += lineSize * 10;

        // Each arrow marker is a four-point notched arrowhead pointing along +x: back notch, upper
        // corner, tip, lower corner. Arrows are laid out left to right in cells of markerSize
        // times view width.
        PointF markerSize = new PointF(0.100f, 0.100f);
        PointF markerPixelSize = new PointF(markerSize.x*sz.x, markerSize.y*sz.x);

        float[] vertices = new float[] {
                -0.018f * sz.x, 0f, -0.034f * sz.x, -0.044f * sz.x,
                0.034f * sz.x, 0f, -0.034f  * sz.x, 0.044f * sz.x
        };
        // The row starts half a cell in, so the path drawn around its origin stays inside the
        // first cell.
        horLinePos.x = markerPixelSize.x*0.5f;
        horLinePos.y += markerPixelSize.y*0.5f;
        Path pathP = new Path();
        pathP.moveTo(vertices[0], vertices[1]);
        for(int i=2; i<vertices.length; i+=2) {
            pathP.lineTo(vertices[i], vertices[i+1]);
        }
        pathP.close();
        spritesInfos.put("mpp_shadow", drawFilledPath(c, p, markerSize, pathP, horLinePos, true));
        horLinePos.x += markerPixelSize.x;
        spritesInfos.put("mpp", drawFilledPath(c, p, markerSize, pathP, horLinePos, false));
        horLinePos.x += markerPixelSize.x;

        // Medium arrow, used for big non-primary POIs.
        markerSize = new PointF(0.080f, 0.080f);
        markerPixelSize = new PointF(markerSize.x*sz.x, markerSize.y*sz.x);

        vertices = new float[] {
                -0.012f * sz.x, 0f, -0.024f * sz.x, -0.026f * sz.x,
                        0.024f * sz.x, 0f, -0.024f  * sz.x, 0.026f * sz.x
        };
        Path pathP1 = new Path();
        pathP1.moveTo(vertices[0], vertices[1]);
        for(int i=2; i<vertices.length; i+=2) {
            pathP1.lineTo(vertices[i], vertices[i+1]);
        }
        pathP1.close();
        spritesInfos.put("mbp_shadow", drawFilledPath(c, p, markerSize, pathP1, horLinePos, true));
        horLinePos.x += markerPixelSize.x;
        spritesInfos.put("mbp", drawFilledPath(c, p, markerSize, pathP1, horLinePos, false));
        horLinePos.x += markerPixelSize.x;

        // Small arrow, used for primary non-star POIs when the big setting is off.
        markerSize = new PointF(0.04f, 0.04f);
        markerPixelSize = new PointF(markerSize.x*sz.x, markerSize.y*sz.x);

        vertices = new float[] {
                -0.004f * sz.x, 0f, -0.009f * sz.x, -0.012f * sz.x,
                        0.009f * sz.x, 0f, -0.009f  * sz.x, 0.012f * sz.x
        };
        Path pathP2 = new Path();
        pathP2.moveTo(vertices[0], vertices[1]);
        for(int i=2; i<vertices.length; i+=2) {
            pathP2.lineTo(vertices[i], vertices[i+1]);
        }
        pathP2.close();
        spritesInfos.put("msp_shadow", drawFilledPath(c, p, markerSize, pathP2, horLinePos, true));
        horLinePos.x += markerPixelSize.x;
        spritesInfos.put("msp", drawFilledPath(c, p, markerSize, pathP2, horLinePos, false));
        horLinePos.x += markerPixelSize.x;

        // Star arrows use the drawFilledPath overload that also takes a line width, in the same
        // three sizes, on a new row one full cell lower.
        lineSize = sz.x * 0.005f;
        markerSize = new PointF(0.100f, 0.100f);
        markerPixelSize = new PointF(markerSize.x*sz.x, markerSize.y*sz.x);

        vertices = new float[] {
                -0.016f * sz.x, 0f, -0.030f * sz.x, -0.038f * sz.x,
                        0.030f * sz.x, 0f, -0.030f  * sz.x, 0.038f * sz.x
        };
        horLinePos.x = markerPixelSize.x*0.5f;
        horLinePos.y += markerPixelSize.y;
        Path pathP3 = new Path();
        pathP3.moveTo(vertices[0], vertices[1]);
        for(int i=2; i<vertices.length; i+=2) {
            pathP3.lineTo(vertices[i], vertices[i+1]);
        }
        pathP3.close();
        spritesInfos.put("mps_shadow", drawFilledPath(c, p, markerSize, pathP3, lineSize, horLinePos, true));
        horLinePos.x += markerPixelSize.x;
        spritesInfos.put("mps", drawFilledPath(c, p, markerSize, pathP3, lineSize, horLinePos, false));
        horLinePos.x += markerPixelSize.x;

        markerSize = new PointF(0.080f, 0.080f);
        markerPixelSize = new PointF(markerSize.x*sz.x, markerSize.y*sz.x);

        vertices = new float[] {
                -0.009f * sz.x, 0f, -0.02f * sz.x, -0.022f * sz.x,
                        0.02f * sz.x, 0f, -0.02f  * sz.x, 0.022f * sz.x
        };
        Path pathP4 = new Path();
        pathP4.moveTo(vertices[0], vertices[1]);
        for(int i=2; i<vertices.length; i+=2) {
            pathP4.lineTo(vertices[i], vertices[i+1]);
        }
        pathP4.close();
        spritesInfos.put("mbs_shadow", drawFilledPath(c, p, markerSize, pathP4, lineSize, horLinePos, true));
        horLinePos.x += markerPixelSize.x;
        spritesInfos.put("mbs", drawFilledPath(c, p, markerSize, pathP4, lineSize, horLinePos, false));
        horLinePos.x += markerPixelSize.x;

        lineSize = sz.x * 0.0025f;
        markerSize = new PointF(0.04f, 0.04f);
        markerPixelSize = new PointF(markerSize.x*sz.x, markerSize.y*sz.x);

        vertices = new float[] {
                -0.003f * sz.x, 0f, -0.008f * sz.x, -0.010f * sz.x,
                        0.008f * sz.x, 0f, -0.008f  * sz.x, 0.010f * sz.x
        };
        Path pathP5 = new Path();
        pathP5.moveTo(vertices[0], vertices[1]);
        for(int i=2; i<vertices.length; i+=2) {
            pathP5.lineTo(vertices[i], vertices[i+1]);
        }
        pathP5.close();
        spritesInfos.put("mss_shadow", drawFilledPath(c, p, markerSize, pathP5, lineSize, horLinePos, true));
        horLinePos.x += markerPixelSize.x;
        spritesInfos.put("mss", drawFilledPath(c, p, markerSize, pathP5, lineSize, horLinePos, false));
        horLinePos.x += markerPixelSize.x;

        // Round dot, rings and line markers follow in 5%-wide cells on a further row.
        markerPixelSize = new PointF(0.05f, 0.05f);
        markerPixelSize = new PointF(markerPixelSize.x*sz.x, markerPixelSize.y*sz.x);
        horLinePos.y += sz.x * 0.1f;
        horLinePos.x = markerPixelSize.x*0.5f;
        float radius = sz.x * 0.012f;
        // The mPoi dot has a radius of 1.2% of view width.
        spritesInfos.put("mPoi_shadow", drawPoint(c, p, radius, horLinePos, true));
        horLinePos.x += markerPixelSize.x;
        spritesInfos.put("mPoi", drawPoint(c, p, radius, horLinePos, false));
        horLinePos.x += markerPixelSize.x;

        float strokeWidth = sz.x * 0.003f;
        radius = sz.x * 0.005f;
        // The Moon ring has radius 0.5% and the star ring 0.65%, both with a 0.3% stroke.
        spritesInfos.put("mMoon_shadow", drawRing(c, p, radius, strokeWidth, horLinePos, true));
        horLinePos.x += markerPixelSize.x;
        spritesInfos.put("mMoon", drawRing(c, p, radius, strokeWidth, horLinePos, false));
        horLinePos.x += markerPixelSize.x;

        strokeWidth = sz.x * 0.003f;
        radius = sz.x * 0.0065f;
        spritesInfos.put("mStar_shadow", drawRing(c, p, radius, strokeWidth, horLinePos, true));
        horLinePos.x += markerPixelSize.x;
        spritesInfos.put("mStar", drawRing(c, p, radius, strokeWidth, horLinePos, false));
        horLinePos.x += markerPixelSize.x;

        // Two segments given as endpoint pairs, one horizontal and one vertical, form a plus for
        // Polaris.
        float[] vertices2 = new float[] {
                -0.0056f * sz.x, 0f, 0.0056f * sz.x, 0f,
                0f, -0.0056f * sz.x, 0f, 0.0056f * sz.x
        };
        markerSize = new PointF(0.02f, 0.02f);
        lineSize = sz.x * 0.003f;
        spritesInfos.put("mPolaris_shadow", drawLines(c, p, markerSize, null, lineSize, vertices2, horLinePos, true));
        horLinePos.x += markerPixelSize.x;
        spritesInfos.put("mPolaris", drawLines(c, p, markerSize, null, lineSize, vertices2, horLinePos, false));
        horLinePos.x += markerPixelSize.x;

        // Two diagonal segments form an X for the Sun.
        float[] vertices3 = new float[] {
                -0.004f * sz.x, -0.004f * sz.x, 0.004f * sz.x, 0.004f * sz.x,
                0.004f * sz.x, -0.004f * sz.x, -0.004f * sz.x, 0.004f * sz.x
        };
        markerSize = new PointF(0.02f, 0.02f);
        lineSize = sz.x * 0.003f;
        spritesInfos.put("mSun_shadow", drawLines(c, p, markerSize, null, lineSize, vertices3, horLinePos, true));
        horLinePos.x += markerPixelSize.x;
        spritesInfos.put("mSun", drawLines(c, p, markerSize, null, lineSize, vertices3, horLinePos, false));
        horLinePos.x += markerPixelSize.x;

        // A full-texture entry spanning the whole atlas, with size 1 by height/width in view-width
        // units.
        spritesInfos.put("sprite", new SpriteInfo(new PointF((float) sz.x / sz.x, (float) sz.y / sz.x), new RectF(0f, 0f, 1f, 1f)));

        return res;
    }

    /**
     * First coordinate of a planar rotation given the angle's cosine and sine: x·cos − y·sin.
     */
    static public double X3D_ROTATE_Y_BY_X(double x, double y, double x_cos, double x_sin) {
        return x * x_cos - y * x_sin;
    }

    /**
     * Second coordinate of the same rotation: y·cos + x·sin. drawScale treats a result below
     * X3D_DISTANCE as behind the cut.
     */
    static public double X3D_ROTATE_Z_BY_X(double x, double y, double x_cos, double x_sin) {
        return y * x_cos + x * x_sin;
    }

    /**
     * Perspective divide that scales by focal distance over depth, so zz must be non-zero.
     * Example: xx 100 at zz 2·D projects to 50.
     */
    static public double X3D_3DXZ_TO_2DX(double xx, double zz) {
        return xx * X3D_FOCAL_DISTANCE / zz;
    }

    /**
     * The same projection for the vertical axis; drawScale passes it the rotated coordinate and
     * its depth.
     */
    static public double X3D_3DYZ_TO_2DY(double yy, double zz) {
        return yy * X3D_FOCAL_DISTANCE / zz;
    }

}
