/*
 * Draws points of interest (bearings, GPS points and stars) as labelled sprites on the camera
 * overlay, using a texture atlas that this class paints itself. UpdateBuffers reads orientation,
 * zoom and colours from SGAppState and SGSettings. drawPois then walks the shared sorted POI list,
 * projects each visible POI into coordinates normalized by view width, and adds a background pill,
 * an icon and glyph sprites for it. redrawBitmap paints the atlas and records each piece's texture
 * rectangle in spritesInfos and fontsInfos. Whenever a label holds a character the atlas lacks,
 * textSize rebuilds it through updateTexture. draw counter-rotates the whole batch by the device
 * roll.
 */
package com.zaldelio.spyglass.SGNodes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.View;

import com.zaldelio.spyglass.SGAppState;
import com.zaldelio.spyglass.SGDeviceInfo;
import com.zaldelio.spyglass.SGLog;
import com.zaldelio.spyglass.SGSettings;
import com.zaldelio.spyglass.StarsCatalog;
import com.zaldelio.spyglass.XFOV;
import com.zaldelio.spyglass.XPoi;
import com.zaldelio.spyglass.x3d;
import com.zaldelio.spyglass.glClasses.SpriteBatchNode;
import com.zaldelio.spyglass.glClasses.SpriteInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class CompassPois extends  SpriteBatchNode {

    /**
     * Projection defaults used until horizon_get_ready runs; the constructor replaces them with
     * the device field of view and screen size, and the static helpers below read them.
     */
    private static double X3D_DISTANCE = 16 * 26.83738433040146;
    private static double X3D_FOCAL_DISTANCE = X3D_DISTANCE;
    private static double X3D_RADIUS = 19.3 * 26.83738433040146;
    private static double X3D_DEVICE_DEGREE_X = 8.533333333333333;
    private static double X3D_DEVICE_DEGREE_Y = 9.056603773584905;
    private static double X3D_SCREEN_WIDTH = 320;
    private static double X3D_SCREEN_HEIGHT = 480;
    private static double X3D_SCREEN_WIDTH_HALF = X3D_SCREEN_WIDTH/2;
    private static double X3D_SCREEN_HEIGHT_HALF = X3D_SCREEN_HEIGHT/2;

    private static double X_RF_DX = -0.12;
    private static double X_RF_DY = -0.094;
    private static double X_RF_DPX = 9.6;
    private static double X_RF_XS = 0.014;
    private static final double X_RF_MAX = 1500.0;
    private static final double X_RF_MIN = 300.0;
    private static final double X_RF_SIZ = 5.6;
    private static final double X_RF_STP = 150.0;
    private static final double X_RF_METRIC_MAX = 500.0;
    private static final double X_RF_METRIC_MIN = 100.0;
    private static final double X_RF_METRIC_SIZ = 1.7;
    private static final double X_RF_METRIC_STP = 50.0;

    public static double X_HORIZON_ANGLE_RANGE = 13;

    // distance to the point of horizon
    public static double X_HORIZON_RADIUS = 437.5841836414838;

    /**
     * True only while drawPois is running, so the vertical stacking of GPS labels in drawPoi
     * applies to one pass over the list and restarts from zero on the next pass.
     */
    private boolean enable_gps_fix;
    private double gps_fix;

    /**
     * Maps each single-character string to its glyph rectangle in the atlas; rebuilt from scratch
     * by each redrawBitmap.
     */
    private HashMap<String, SpriteInfo> fontsInfos;
    private static final float FONT_SIZE = 0.03f;
    private static final String FONT_FACE = "Trebuchet-Regular";

    private int msColor = 0;
    private int shColor = 0;
    private int pBgColor = 0;

    private float zoom = 1;
    private float azimuth = 0;
    private float elevation = 0;

    public CompassPois(Context c, View view) {
        super(c, view);

        horizon_get_ready();
    }

    /**
     * Copies the device field of view into the shared statics; because they are static, every
     * instance and every caller of the helpers below sees the latest device values. The horizon
     * radius is the focal distance divided by cos(11.1°), so it is slightly longer than
     * X3D_DISTANCE.
     */
    private void horizon_get_ready() {
        XFOV fov = SGDeviceInfo.fov();
        X3D_DISTANCE = fov.dd;
        X3D_FOCAL_DISTANCE = fov.dd;
        X3D_RADIUS = fov.df;
        X3D_SCREEN_WIDTH = SGDeviceInfo.screenSize().x;
        X3D_SCREEN_HEIGHT = SGDeviceInfo.screenSize().y;
        X3D_SCREEN_WIDTH_HALF = X3D_SCREEN_WIDTH/2;
        X3D_SCREEN_HEIGHT_HALF = X3D_SCREEN_HEIGHT/2;
        X3D_DEVICE_DEGREE_X = fov.dx;
        X3D_DEVICE_DEGREE_Y = fov.dy;
        X_HORIZON_RADIUS = X3D_DISTANCE / Math.cos(Math.toRadians(11.1));
        X_RF_DPX = fov.dy;
    }

    /**
     * Perspective divide: with focal distance 400, a point at x = 10, z = 100 maps to 40. A z of
     * zero yields an infinite or NaN result, since these are doubles.
     */
    public static double X3D_3DXZ_TO_2DX(double x, double z) { return x * X3D_FOCAL_DISTANCE / z;}
    public static double X3D_3DYZ_TO_2DY(double y, double z) { return y * X3D_FOCAL_DISTANCE / z;}
    /**
     * Pure arithmetic on the passed pair of azimuth factors; only the caller decides what those
     * factors are.
     */
    public static double X3D_ROTATE_Z_BY_X(double z, double x, double z_azi, double x_azi) { return x*z_azi + z*x_azi; }
    public static double X3D_ROTATE_Y_BY_X(double y, double x, double y_azi, double x_azi) { return y*y_azi - x*x_azi; }

    @Override
    protected int maxSpritesCount() {
        return 1000;
    }

    @Override
    public void draw(float[] mVPMatrix, float scale) {
        // Counter-rotates the batch by the device roll before the base class draws it, so the
        // labels stay level with the horizon.
        rotation = -SGAppState.shared.roll;
        super.draw(mVPMatrix, scale);
    }

    @Override
    protected boolean UpdateBuffers(boolean forceCreate) {
        // Resets the sprite count so each update rebuilds the batch from scratch. Colours,
        // azimuth, elevation and zoom are sampled once here, so every POI in one update uses the
        // same values.
        spritesCount = 0;

        msColor = SGSettings.colorMaster();
        shColor = SGSettings.colorShadow();
        pBgColor = SGSettings.colorPoiBg();

        azimuth = SGAppState.shared.azimuth;
        elevation = SGAppState.shared.elevation;
        zoom = SGAppState.cameraZoom();

        drawPois();

        return true;
    }

    /**
     * Rebuilds the whole atlas and uploads it into the existing texture on unit 0. The bitmap is
     * recycled right after the upload, which GLUtils has already copied into GL.
     */
    private void updateTexture() {
        SGLog.d("CompassPois: updateTexture");

        Bitmap tBitmap = redrawBitmap();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, tBitmap, 0);
        tBitmap.recycle();
    }

    private void drawPois() {
        enable_gps_fix = true;
        gps_fix = 0;

        // Holds the list's monitor for the whole pass, so other code synchronizing on the same
        // list cannot change it mid-draw. The list order decides which GPS label gets which
        // offset.
        synchronized (SGAppState.shared.poisSorted) {
            for (XPoi poi: SGAppState.shared.poisSorted) {
                if (poi.visible) {
                    drawPoi(poi);
                }
            }
        }

        enable_gps_fix = false;
    }

    /**
     * Places a unit-radius-scaled vector at the POI's azimuth and elevation, rotates it into the
     * camera's current orientation, and projects it. Points that filter_point flags are skipped
     * entirely.
     */
    private void drawPoi(XPoi poi) {

        Point vSize = viewSize();

        float[] p = new float[3];
        x3d.create_vector_by_azimuth_and_elevation(p, (float)X3D_RADIUS, poi.azimuth, poi.elevation);
        x3d.rotate_vector_to_azimuth_and_elevation(p, azimuth, elevation);
        
        if (!x3d.filter_point(p, (float)X3D_DISTANCE)) {
            PointF p2d = x3d.point_to_2d(p, (float)X3D_FOCAL_DISTANCE);
            // Both axes are divided by the view width, so one unit equals the view width on both
            // axes and the aspect ratio is preserved; zoom scales the offset from centre.
            float x = p2d.x * zoom/vSize.x;
            float y = p2d.y * zoom/vSize.x;

            // type 2 is a GPS point
            if (poi.type() == XPoi.POI_TYPE_GPS && enable_gps_fix) {
                // Consecutive GPS labels are stacked alternately below and above. With step D =
                // X3D_DEVICE_DEGREE_Y·2.3·zoom = 20, the offsets applied are 0, +20, −20, +40,
                // −40, and so on, each divided by the view width.
                y += gps_fix / vSize.x;
                if (gps_fix == 0)
                    gps_fix += X3D_DEVICE_DEGREE_Y * 2.3 * zoom;
                else if (gps_fix> 0)
                    gps_fix = -gps_fix;
                else if (gps_fix < 0)
                    gps_fix = -gps_fix + X3D_DEVICE_DEGREE_Y * 2.3 * zoom;
            }

            drawPoi(poi, new PointF(x,y));
        }
    }
    
    /**
     * Builds a three-part pill: the left half-cap ends at position, a stretched middle spans the
     * label plus 60% of the cap width, and the right cap follows it. The icon is centred on
     * position and the text starts one cap width to the right. Nothing is drawn if any background
     * piece is absent from the atlas.
     */
    private void drawPoi(XPoi poi, PointF position) {

        if (!spritesInfos.containsKey("poibgL") || !spritesInfos.containsKey("poibgM") || !spritesInfos.containsKey("poibgR"))
            return;

        String label = poi.info();
        // textSize may rebuild the atlas and replace spritesInfos, so it must run before the
        // background sprites are looked up below.
        PointF labelSize = textSize(label);

        SpriteInfo bgSpriteInfoL = spritesInfos.get("poibgL");
        bgSpriteInfoL.setAnchor(new PointF(1,0.5f));
        bgSpriteInfoL.position = position;
        bgSpriteInfoL.color = pBgColor;
        addSprite(bgSpriteInfoL);

        SpriteInfo bgSpriteInfoM = spritesInfos.get("poibgM");
        bgSpriteInfoM.setSizeX(labelSize.x + bgSpriteInfoL.getSize().x*0.6f);
        bgSpriteInfoM.setAnchor(new PointF(0,0.5f));
        bgSpriteInfoM.position = position;
        bgSpriteInfoM.color = pBgColor;
        addSprite(bgSpriteInfoM);

        SpriteInfo bgSpriteInfoR = spritesInfos.get("poibgR");
        bgSpriteInfoR.setAnchor(new PointF(0,0.5f));
        // The right cap sits at the end of the middle piece, whose width was just set from the
        // label size.
        bgSpriteInfoR.position = new PointF(position.x + bgSpriteInfoM.getSize().x, position.y);
        bgSpriteInfoR.color = pBgColor;
        addSprite(bgSpriteInfoR);

        SpriteInfo iconSpriteInfo = poiIconSpriteInfo(poi);
        if (iconSpriteInfo != null) {
            iconSpriteInfo.position = position;
            addSprite(iconSpriteInfo);
        }

        PointF labelPosition = new PointF(position.x + bgSpriteInfoL.getSize().x, position.y);
        addText(label, labelPosition, new PointF(0, 0.55f));
    }

    /**
     * Picks an atlas entry by POI type: 1 is bearing, 2 is GPS and 3 is star. In spectral mode,
     * star icons keep their own colours and are tinted white instead of the master colour. Returns
     * null for other types or names missing from the atlas, and the caller then draws no icon.
     */
    private SpriteInfo poiIconSpriteInfo(XPoi poi)  {
        String name = null;
        boolean colorized = true;

        // 1 = bearing, 2 = GPS, 3 = star
        switch (poi.type()) {
            case 1:
                name = "bearing";
                break;

            case 2:
                name = "gps";
                break;

            case 3:
                if (!SGSettings.spectral)
                    name = "star";
                else {
                    colorized = false;
                    // Temporary stars are matched by exact name; every other star gets its icon
                    // name from StarsCatalog.
                    if (poi.temporary) {
                        if (poi.name().equals("Sun"))
                            name = "icon_sun";
                        else if (poi.name().equals("Moon"))
                            name = "icon_moon";
                        else if (poi.name().equals("Polaris"))
                            name = "icon_star_f";
                        else
                            name = "icon_star";
                    }
                    else {
                        name = StarsCatalog.starIconName(poi.name());
                    }
                }
                break;

            default:
                break;
        }

        if (name != null && spritesInfos.containsKey(name)) {
            SpriteInfo spriteInfo = spritesInfos.get(name);
            spriteInfo.color = (colorized) ? msColor : Color.WHITE;
            return spriteInfo;
        }

        return null;
    }

    /**
     * Sums glyph widths, overlapping neighbours by 0.006, and takes the tallest glyph as the
     * height. Two glyphs of width 0.03 give 0.054. A character that is unknown even after
     * rebuilding the atlas adds a fixed 0.01. The result is in view-width units.
     */
    protected PointF textSize(String str) {
        PointF result = new PointF(0, 0);

        for (int i = 0; i < str.length(); i++) {
            String s = str.substring(i, i + 1);
            if (!fontsInfos.containsKey(s)) {
                // characters encountered for the first time
                updateTexture();
            }

            if (fontsInfos.containsKey(s)) {
                SpriteInfo charsInfo = fontsInfos.get(s);
                result.x += charsInfo.getSize().x - 0.006f;
                if (result.y < charsInfo.getSize().y)
                    result.y = charsInfo.getSize().y;
            }
            else
                result.x += 0.01f;
        }
        return result;
    }

    /**
     * The anchor selects which point of the text box lands on position: start = position −
     * size·anchor. With anchor (0, 0.55) the text starts at position.x and is shifted up by 55% of
     * its height. The first pass uses "_shadow" glyphs in the shadow colour; the second pass uses
     * the main colour, with the same advance rules as textSize.
     */
    private void addText(String text, PointF position, PointF anchor) {

        PointF textSize = textSize(text);

        PointF currentPos = new PointF(position.x - textSize.x * anchor.x,
                                       position.y - textSize.y * anchor.y);
        for (int i = 0; i < text.length(); i++) {
            String s = text.substring(i, i + 1);
            if (fontsInfos.containsKey(s + "_shadow")) {
                SpriteInfo charsInfo = fontsInfos.get(s + "_shadow");
                charsInfo.position.x = currentPos.x;
                charsInfo.position.y = currentPos.y;
                charsInfo.color = shColor;
                addSprite(charsInfo);

                currentPos.x += charsInfo.getSize().x - 0.006f;
            } else
                currentPos.x += 0.01f;
        }

        // Restarts at the same origin so the main glyphs overlay the shadow pass exactly.
        currentPos = new PointF(position.x - textSize.x * anchor.x ,
                                position.y - textSize.y * anchor.y);
        for (int i = 0; i < text.length(); i++) {
            String s = text.substring(i, i + 1);
            if (fontsInfos.containsKey(s)) {
                SpriteInfo charsInfo = fontsInfos.get(s);
                charsInfo.position.x = currentPos.x;
                charsInfo.position.y = currentPos.y;
                charsInfo.color = msColor;
                addSprite(charsInfo);

                currentPos.x += charsInfo.getSize().x - 0.006f;
            } else
                currentPos.x += 0.01f;
        }
    }

    @Override
    protected Bitmap redrawBitmap() {
        SGLog.d("CompassPois: redraw Bitmap");

        Point vSize = viewSize();
        Bitmap result = Bitmap.createBitmap(bitmapSize.x, bitmapSize.y, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // Fresh maps replace the old ones, so any sprite looked up before this call belongs to the
        // previous atlas.
        spritesInfos = new HashMap<>(200);

        PointF currentPosition = new PointF(vSize.x * 0.01f, vSize.x * 0.04f);
        float pSize = vSize.x * 0.05f;
        float pTextSize = vSize.x * FONT_SIZE;
        Typeface typeface = SGDeviceInfo.typeface(FONT_FACE);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(pTextSize);;
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.LEFT);

        PointF bgCurrentPosition = new PointF(currentPosition.x, vSize.x * 0.01f);

        fontsInfos = new HashMap<>(200);
        Set<String> nChar = new HashSet<>(200);

        // The glyph set is this fixed list plus every character in the current POI labels, so
        // textSize rarely has to rebuild the atlas mid-draw.
        String allChar = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%^&*()_-+=±§~`{}[]:;\"\\|'<>,./?°1234567890" +
                         "αβδεηγκλΑΒΔΕΗΓΚΛ";
        for (int i=0; i < allChar.length(); i++)
            nChar.add(allChar.substring(i, i+1));

        synchronized (SGAppState.shared.poisSorted) {
            for (XPoi poi : SGAppState.shared.poisSorted) {
                String pInfo = poi.info();

                for (int j=0; j < pInfo.length(); j++)
                    nChar.add(pInfo.substring(j, j+1));
            }
        }

        bgCurrentPosition.x += 0.5f*pSize;
        bgCurrentPosition.y += 0.5f*pSize;
        SpriteInfo bgSpriteInfo = drawPoint(canvas, paint, pSize, bgCurrentPosition, false);
        spritesInfos.put("poibg", bgSpriteInfo);

        // The background disc is split into a left half, a right half and a middle slice. The
        // middle's left edge moves to the centre and its width is zero, so stretching it repeats
        // the centre column.
        SpriteInfo bgSpriteInfoL = bgSpriteInfo.clone();
        bgSpriteInfoL.setSizeX(bgSpriteInfoL.getSize().x * 0.5f);
        bgSpriteInfoL.tRect.right *= 0.5f;
        spritesInfos.put("poibgL", bgSpriteInfoL);

        SpriteInfo bgSpriteInfoM = bgSpriteInfo.clone();
        bgSpriteInfoM.tRect.left += (bgSpriteInfoM.tRect.right * 0.5);
        bgSpriteInfoM.tRect.right = 0;
        spritesInfos.put("poibgM", bgSpriteInfoM);

        SpriteInfo bgSpriteInfoR = bgSpriteInfo.clone();
        bgSpriteInfoR.setSizeX(bgSpriteInfoR.getSize().x * 0.5f);
        bgSpriteInfoR.tRect.right *= 0.5f;
        bgSpriteInfoR.tRect.left += bgSpriteInfoR.tRect.right;
        spritesInfos.put("poibgR", bgSpriteInfoR);
        
        String[] sStarsNames = new String[] {"icon_star_a", "icon_star_b", "icon_star_f", "icon_star_g",
                                             "icon_star_k", "icon_star_m", "icon_star_o", "icon_star_w",
                                             "icon_star", "icon_sun", "icon_moon"};
        // Each icon name takes a pair of values, x at index 2i and y at index 2i+1, so the 11
        // names use 22 values.
        float[] sStarsSize = new float[] {0.045f, 0.045f, 0.045f, 0.045f,
                                          0.045f, 0.045f, 0.045f, 0.045f,
                                          0.045f, 0.045f, 0.045f, 0.045f,
                                          0.045f, 0.045f, 0.045f, 0.045f,
                                          0.045f, 0.045f, 0.045f, 0.045f, 0.045f, 0.045f };

        bgCurrentPosition.x += pSize;
        bgCurrentPosition.y = vSize.x * 0.01f;
        paint.setColor(Color.WHITE);
        for (int i = 0; i < sStarsNames.length; i++) {
            // Icons are loaded by drawable name and wrap to a new row when the next one would pass
            // the atlas edge. Their rectangles are padded one pixel on each side, matching the
            // 2-pixel advance.
            int resId = mContext.getResources().getIdentifier("drawable/" + sStarsNames[i], null, mContext.getPackageName());
            Bitmap spriteBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);

            if (bgCurrentPosition.x + spriteBitmap.getWidth() + 1 >= bitmapSize.x) {
                bgCurrentPosition.x = 1;
                bgCurrentPosition.y += (spriteBitmap.getHeight() + 2);
            }
            canvas.drawBitmap(spriteBitmap, bgCurrentPosition.x, bgCurrentPosition.y, paint);

            int j = i * 2;
            PointF spriteScale = new PointF(sStarsSize[j], sStarsSize[j + 1]);
            RectF tRect = new RectF(
                    (bgCurrentPosition.x - 1.0f)          / bitmapSize.x,
                    (bgCurrentPosition.y - 1.0f)               / bitmapSize.y,
                    (float) (spriteBitmap.getWidth() + 2) / bitmapSize.x,
                    (float) (spriteBitmap.getHeight() + 2)     / bitmapSize.y);
            spritesInfos.put(sStarsNames[i], new SpriteInfo(spriteScale, tRect));

            bgCurrentPosition.x += (spriteBitmap.getWidth() + 2);
            spriteBitmap.recycle();
        }

        PointF sPointSize = new PointF(0.045f, 0.045f);
        PointF sPointPixels = new PointF(sPointSize.x * vSize.x, sPointSize.y * vSize.x);

        // Four nodes scaled by view width form the closed GPS marker outline, drawn centred on the
        // current atlas position.
        float[] gNodes = new float[] {
                vSize.x * 0.000f, vSize.x * -0.002f,
                vSize.x * 0.010f, vSize.x * -0.007f,
                vSize.x * 0.000f, vSize.x *  0.010f,
                vSize.x * -0.010f, vSize.x * -0.007f
        };

        Path gpsPath = new Path();
        gpsPath.moveTo(gNodes[0], gNodes[1]);
        for (int i = 2; i < gNodes.length; i+=2)
            gpsPath.lineTo(gNodes[i], gNodes[i+1]);
        gpsPath.close();
        bgCurrentPosition.x += 0.5f*sPointPixels.x;
        bgCurrentPosition.y += 0.5f*sPointPixels.y;
        SpriteInfo gpsSpriteInfo = drawPath(canvas, paint, sPointSize, null, 0, gpsPath, bgCurrentPosition, false);
        spritesInfos.put("gps", gpsSpriteInfo);

        float bPointSize = vSize.x * 0.021f;
        bgCurrentPosition.x += sPointPixels.x;
        SpriteInfo bearingSpriteInfo = drawPoint(canvas, paint, bPointSize, bgCurrentPosition, false);
        spritesInfos.put("bearing", bearingSpriteInfo);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        bgCurrentPosition.x += sPointPixels.x;
        paint.setStrokeWidth(vSize.x * 0.005f);
        canvas.drawCircle(bgCurrentPosition.x, bgCurrentPosition.y, vSize.x * 0.011f, paint);

        PointF starScale = new PointF(sPointSize.x, sPointSize.y);
        // The star mark is a stroked ring; its rectangle is the full sPointPixels square centred
        // on the ring.
        RectF starRect = new RectF((bgCurrentPosition.x - 0.5f*sPointPixels.x)      / bitmapSize.x,
                                 (bgCurrentPosition.y - 0.5f*sPointPixels.y)      / bitmapSize.y,
                                 sPointPixels.x                             / bitmapSize.x,
                                 sPointPixels.y                             / bitmapSize.y);
        spritesInfos.put("star", new SpriteInfo(starScale, starRect));

        float margin = vSize.x * 0.006f;
        float linespacing = pTextSize * 1.2f;

        paint.setStyle(Paint.Style.FILL);
        bgCurrentPosition.x = currentPosition.x;
        bgCurrentPosition.y = vSize.x * 0.1f;

        // Glyphs are laid out left to right and wrap when one would pass the atlas width. Rows
        // advance by currentPosition.y, which is 0.04 of the view width: 43.2 px on a 1080 px
        // view, against a line spacing of 38.88 px.
        for (String s: nChar) {
            float sWidth = paint.measureText(s);

            if (bgCurrentPosition.x + sWidth + margin > bitmapSize.x) {
                bgCurrentPosition.x = currentPosition.x;
                bgCurrentPosition.y += currentPosition.y;
            }
            float charHeight = linespacing + margin;

            PointF charsScale    = new PointF((sWidth + margin) / vSize.x, charHeight / vSize.x);
            // drawText takes a baseline, so the rectangle's top is one text size above the current
            // y, and its height includes the line spacing plus the margin.
            RectF tRect      = new RectF((bgCurrentPosition.x - margin * 0.5f)  / bitmapSize.x,
                                       (bgCurrentPosition.y - pTextSize)          / bitmapSize.y,
                                       (sWidth + margin)                        / bitmapSize.x,
                                       charHeight                   / bitmapSize.y);
            fontsInfos.put(s, new SpriteInfo(charsScale, tRect, new PointF(0,0)));

            canvas.drawText(s, bgCurrentPosition.x, bgCurrentPosition.y, paint);
            bgCurrentPosition.x += sWidth + margin;
        }

        // Covers the whole texture: width 1 and height equal to the view's height-to-width ratio,
        // in view-width units.
        PointF aSpriteSize = new PointF((float)vSize.x/(float)vSize.x, (float)vSize.y/(float)vSize.x);
        RectF aSpriteRect = new RectF(0, 0, 1, 1);
        spritesInfos.put("sprite", new SpriteInfo(aSpriteSize, aSpriteRect));

        return result;
    }
}
