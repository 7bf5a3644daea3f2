/*
 * Drives the app's map screens under Robolectric with native graphics, against a loopback HTTP
 * server that answers every request with the same solid 256 by 256 PNG and counts each request.
 * setUp clears static singletons by reflection, resets the settings, starts the server and points
 * the tile URL override preference at it. tearDown takes every screen started through start
 * through pause, stop and destroy, then resets shared state. Tests drive screens through click
 * handlers and synthetic touch events, and pump the main looper with await until a condition
 * holds. They read results from drawn pixels, camera positions, label text, the tile cache and
 * private fields read by reflection.
 */
package com.zaldelio.spyglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.sun.net.httpserver.HttpServer;
import com.zaldelio.spyglass.SGMap.SGMarkerInfo;
import com.zaldelio.spyglass.SGMap.SGTileProvider;
import com.zaldelio.spyglass.SGMap.SGTilesDBHandler;
import com.zaldelio.spyglass.SGMap.SGViewMap;
import com.zaldelio.spyglass.SGMap.SGViewMapForPicker;
import com.zaldelio.spyglass.contaners.CLLocationCoordinate2D;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The map screens started as their callers start them, over a local tile server that answers every
 * z/x/y tile with one blue PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapScreensTest {
    /**
     * The opaque fill of every served tile; tests compare sampled map pixels against it to know
     * that a tile has been drawn.
     */
    private static final int BLUE = 0xFF2060C0;

    private Context ctx;
    private HttpServer server;
    /**
     * Number of requests the tile server has answered; the offline check compares it before and
     * after a read to show that no request reached the server.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Controllers started through start, kept so tearDown can wind each one down; the input form
     * is never added.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each pair is a simple class name and one of its static fields; nulling them means no
        // instance built by an earlier test carries into this one.
        for (String[] f : new String[][]{{"SGDeviceInfo", "sharedInfo"}, {"LZS", "instance"}, {"SGAppState", "shared"}})
            set(null, Class.forName("com.zaldelio.spyglass." + f[0]), f[1], null);
        set(null, SGTilesDBHandler.class, "tiles_db", null);
        ctx = RuntimeEnvironment.getApplication();
        SGDeviceInfo.initialize(ctx);
        AppStart.connectNetworks();
        SGSettings.upgraded = false;
        // Source 4 is the HTTP tile source drawn through SGTileProvider, which is what the local
        // server feeds.
        SGSettings.mapSource = 4;
        SGSettings.setMapType(0);
        SGSettings.asknames = true;
        SGAppState.resetManualCoordinate();
        SGAppState.updateCoordinate(null);

        // Builds the one tile body once: a bitmap filled with BLUE, compressed to PNG at quality
        // 100; every request gets these same bytes.
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default;
        // binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            // A kept-alive connection would wait out a delayed ACK (40 ms) between headers and body.
            ex.getResponseHeaders().set("Connection", "close");
            // The length is sent with the headers, so the client reads exactly bytes.length bytes
            // of body.
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        // The override holds the scheme, host and the port the server actually got; commit writes
        // it synchronously, so it is stored before any screen asks for tiles.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("tiles.url.override", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : screens) c.pause().stop().destroy(); // ends the map's tile threads
        // server is still null if setUp failed before creating it.
        if (server != null) server.stop(0);
        SGTilesDBHandler.onDestroy();
        SGAppState.updateCoordinate(null);
        SGSettings.upgraded = false;
        // Puts the settings back to their defaults so the values this class set do not reach the
        // next test.
        SGSettings.reset(ctx);
    }

    /**
     * Writes the field of that name declared on c itself, private or not, on object o (null for a
     * static field); getDeclaredField does not search superclasses, so callers name the declaring
     * class, such as SGViewMap.class, rather than the runtime class.
     */
    private static void set(Object o, Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    /**
     * Reads a field the same way set writes one, with the same rule about naming the declaring
     * class.
     */
    private static Object get(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The controller is registered right after create, so tearDown winds the screen down even when
     * a later lifecycle step throws; idling the main looper afterwards runs whatever those steps
     * posted before the activity is returned.
     */
    private <T extends Activity> T start(Class<T> cls, Intent intent) throws Exception {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).create();
        if (cls != ActivityInputForm.class) screens.add(c);
        T a = c.start().postCreate(null).resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Runs the main looper until the condition holds, at most 20 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 2000 rounds of idle plus a 10 ms sleep give the 20 s bound; the sleep gives the tile
        // server and background threads time to deliver before the next check.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks once more after the loop, so a condition that came true during the last sleep
        // still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The map view's colour off its centre (the cross), once its tiles have loaded. */
    private static int mapPixel(View map) {
        // Pre-filling with MAGENTA means any pixel the map leaves undrawn reads as MAGENTA, which
        // the tests take as nothing loaded yet.
        Bitmap b = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.MAGENTA);
        map.draw(new Canvas(b));
        // Samples 60 px right of and 60 px below the centre, so the cross drawn at the centre does
        // not cover the sample.
        return b.getPixel(map.getWidth() / 2 + 60, map.getHeight() / 2 + 60);
    }

    private static String label(Activity a) {
        return ((TextView) a.findViewById(R.id.txt_location_coordinates)).getText().toString();
    }

    /** Starts the input form with the intent the screen started, types text and returns its result to the screen. */
    private void answer(Activity a, String text) throws Exception {
        // Pops started intents in order until the first one aimed at ActivityInputForm; intents
        // popped before it are dropped.
        Intent asked = shadowOf(a).getNextStartedActivity();
        while (asked != null && !asked.getComponent().getClassName().endsWith("ActivityInputForm")) asked = shadowOf(a).getNextStartedActivity();
        ActivityInputForm form = start(ActivityInputForm.class, asked);
        ((EditText) form.findViewById(R.id.txt_input)).setText(text);
        form.findViewById(R.id.btn_ok).performClick();
        // Hands the form's result code and intent back to the screen as if the form had returned,
        // so the screen's result handling runs.
        shadowOf(a).receiveResult(asked, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    /**
     * Moves one finger from the view's centre by dx, dy in three events 10 ms apart; the shared
     * down time t makes them a single gesture.
     */
    private static void drag(View v, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // The touch starts at the centre of the view, e.g. (180, 320) for a 360 by 640 view.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Two fingers on a line through the view's centre, spread from apart px to apart * ratio px. */
    private static void pinch(View v, float apart, float ratio) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            // Both fingers stay on the vertical line through the centre; only their y changes from
            // event to event.
            at[i].x = x;
        }
        // Finger spread for each event: second finger down and one move at apart, then one move
        // and the second finger up at apart * ratio; with apart 400 and ratio 0.5 that is 400,
        // 400, 200, 200.
        float[] spreads = {apart, apart, apart * ratio, apart * ratio};
        // Putting index 1 in the bits above ACTION_POINTER_INDEX_SHIFT makes the POINTER_DOWN and
        // POINTER_UP events refer to the second finger.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        // The first finger goes down alone, apart / 2 above the centre.
        at[0].y = y - apart / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        for (int i = 0; i < actions.length; i++) {
            at[0].y = y - spreads[i] / 2;
            at[1].y = y + spreads[i] / 2;
            // Each event carries both fingers, placed symmetrically about the centre, at t + 10
            // through t + 40.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i + 10, actions[i], 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The gesture ends with the first finger lifting at t + 60.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    // source 4's tiles come through SGTileProvider into the cache and onto the map; night and
    // black-and-white rebuild the provider; Google (source 0) turns the overlay off and styles night.
    @Test
    public void mapSourcesTypesAndTints() throws Exception {
        // Starts the picker with the intent its factory builds from the context alone.
        ActivityCoordinatePicker a = start(ActivityCoordinatePicker.class, ActivityCoordinatePicker.createCoordinatePicker(ctx));
        SGViewMapForPicker map = a.findViewById(R.id.map_view);
        // The sampled pixel turns BLUE only once a tile from the server has been drawn.
        await(() -> mapPixel(map) == BLUE);
        assertTrue(hits.get() > 0);
        CameraPosition cam = map.cameraPosition();
        assertEquals(16, cam.zoom, 0); // source 4's top zoom
        // At zoom 16 there are 2^16 tiles per side, so the tile holding (0, 0) is x = y = 2^15 =
        // 32768.
        assertTrue(SGTilesDBHandler.tile_exists(4, 16, 1 << 15, 1 << 15)); // under the cross at (0, 0)

        // Keeps the current provider so the check below can tell that updateMap built a new one.
        Object provider = get(map, SGViewMap.class, "tileProvider");
        SGSettings.setMapType(2); // black and white
        map.updateMap();
        assertNotSame(provider, get(map, SGViewMap.class, "tileProvider"));
        // Grey means equal red, green and blue; ruling out MAGENTA makes sure something was drawn
        // there at all.
        await(() -> { int c = mapPixel(map); return c != Color.MAGENTA && Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c); });
        SGSettings.setMapType(1); // night, tinted green by the lite night-vision effect
        map.updateMap();
        // Accepts only a pixel whose colour is entirely in the green channel.
        await(() -> { int c = mapPixel(map); return c != Color.MAGENTA && Color.red(c) == 0 && Color.blue(c) == 0 && Color.green(c) > 0; });
        SGSettings.upgraded = true; // the pro effects choose the tint: red for "terminator"
        SGSettings.effects = SGSettings.XEffectsTypeTerminator;
        map.updateMap();
        // Accepts a pixel with red more than twice green and equal green and blue.
        await(() -> { int c = mapPixel(map); return c != Color.MAGENTA && Color.red(c) > 2 * Color.green(c) && Color.green(c) == Color.blue(c); });

        SGSettings.mapSource = 0;
        SGSettings.setMapType(4); // Google night style
        map.updateMap();
        Object google = get(map, SGViewMap.class, "googleMap");
        // After the switch to source 0 there is no tile provider and the GoogleMap holds no
        // overlay; the remaining fields are read from the GoogleMap's runtime class.
        assertNull(get(map, SGViewMap.class, "tileProvider"));
        assertEquals(0, ((List<?>) get(google, google.getClass(), "overlays")).size());
        assertNotNull(get(google, google.getClass(), "style"));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, get(google, google.getClass(), "mapType"));
        // On Google, type 1 drops the custom style and uses satellite imagery.
        SGSettings.setMapType(1);
        map.updateMap();
        assertNull(get(google, google.getClass(), "style"));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, get(google, google.getClass(), "mapType"));
    }

    // ActivityMain's "add map location" opens the picker asking for a name.
    @Test
    public void coordinatePickerPansTypesNamesAndReturns() throws Exception {
        // These three settings set the label's layout: geographic line in DMS with hemisphere
        // letters, then a grid line in UTM.
        SGSettings.geo = SGSettings.XGeoFormatDMSH;
        SGSettings.mgrs = true;
        SGSettings.grid = SGSettings.XGridFromatUTM;
        SGAppState.updateCoordinate(new CLLocationCoordinate2D(51.5, -0.125));
        ActivityCoordinatePicker a = start(ActivityCoordinatePicker.class, ActivityCoordinatePicker.createCoordinatePicker(ctx, true));
        SGViewMapForPicker map = a.findViewById(R.id.map_view);
        // 51.5 gives 51°30'00"N; -0.125 degrees is 7.5 minutes, so 0°07'30"W; UTM zone
        // floor((-0.125 + 180) / 6) + 1 = 30.
        assertTrue(label(a), label(a).startsWith("51°30'00\"N 0°07'30\"W\n30N "));

        drag(map, -200, 0); // the map follows the finger: the cross moves east
        CameraPosition c = map.cameraPosition();
        // A purely horizontal drag leaves the latitude unchanged.
        assertEquals(51.5, c.target.latitude, 1e-6);
        assertTrue(c.target.longitude > -0.125);
        String[] lines = label(a).split("\n");
        // The first label line must equal the gps formatter's output for the camera target.
        assertEquals(gps.ll_to_geo_format(c.target.latitude, c.target.longitude, (char) 0), lines[0]);
        assertEquals(3, lines.length); // geo, grid, distance and azimuth from the user
        assertTrue(lines[2], lines[2].endsWith("°E"));

        // The coordinates tap asks for text through the input form; answer types a DMS position
        // into it.
        a.coordinatesClick(null);
        answer(a, "48°51'30\"N 2°17'40\"E");
        // 48 + 51/60 + 30/3600 = 48.858333; the longitude 2.2944 falls in zone floor(182.2944 / 6)
        // + 1 = 31.
        assertEquals(48.858333, map.cameraPosition().target.latitude, 1e-5);
        assertTrue(label(a).startsWith("48°51'30\"N 2°17'40\"E\n31N "));

        // UTM with a hemisphere letter: "56S" is south here, not latitude band S of the northern rows.
        String sydney = gps.ll_to_grid_format(-33.8568, 151.2153, (char) SGSettings.XGridFromatUTM);
        // Types back the UTM text that gps produced for Sydney, so the parse must land within 1e-4
        // degree of the source point.
        a.coordinatesClick(null);
        answer(a, sydney);
        assertEquals(-33.8568, map.cameraPosition().target.latitude, 1e-4);
        assertEquals(151.2153, map.cameraPosition().target.longitude, 1e-4);

        // Done asks for a caption through the input form; once it is answered, the screen finishes
        // with RESULT_OK and returns the position and caption as extras.
        a.btnDoneClick(null);
        answer(a, "Opera");
        assertTrue(a.isFinishing());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(-33.8568, r.getDoubleExtra(ActivityCoordinatePicker.LATITUDE, 0), 1e-4);
        assertEquals(151.2153, r.getDoubleExtra(ActivityCoordinatePicker.LONGITUDE, 0), 1e-4);
        assertEquals("Opera", r.getStringExtra(ActivityCoordinatePicker.CAPTION));
    }

    /**
     * Builds a GPS-type point of interest with a name, a position and the primary flag, as a
     * caller would pass it to the viewer.
     */
    private static XPoi poi(String name, float lat, float lon, boolean primary) {
        XPoi p = new XPoi();
        p.setType(XPoi.POI_TYPE_GPS);
        p.setName(name, true);
        p.setLatitudeLongitude(lat, lon);
        p.setPrimary(primary);
        return p;
    }

    // ActivityDestinations shows its tracked GPS points this way.
    @Test
    public void locationsViewerShowsPointsAndUserFitted() throws Exception {
        // The user's position lies between the two points, so fitting must cover all three.
        SGAppState.updateCoordinate(new CLLocationCoordinate2D(46.2, 7.2));
        ActivityLocationsMapViewer a = start(ActivityLocationsMapViewer.class, ActivityLocationsMapViewer.createLocationsMapViewer(ctx,
                Arrays.asList(poi("Matterhorn", 45.9763f, 7.6586f, true), poi("Eiger", 46.5775f, 8.0053f, false))));
        SGViewMapForPicker map = a.findViewById(R.id.map_view);
        // One marker per point plus the user's, with the user first and then the points in list
        // order.
        assertEquals(3, map.markers.size());
        assertEquals(ctx.getString(R.string.you), map.markers.get(0).title);
        assertEquals("Matterhorn", map.markers.get(1).title);
        assertEquals(0xFFB90E00, map.markers.get(1).annotation);
        GoogleMap g = (GoogleMap) get(map, SGViewMap.class, "googleMap");
        float zoom = map.cameraPosition().zoom;
        // A camera that fits all three markers sits between these zoom levels.
        assertTrue("zoom " + zoom, zoom > 6 && zoom < 12);
        for (SGMarkerInfo m : map.markers) {
            assertNotNull(m.marker);
            // Every marker must project strictly inside the view's bounds, which shows the camera
            // fitted them all.
            Point p = g.getProjection().toScreenLocation(new LatLng(m.latitude, m.longitude));
            assertTrue(m.title + " " + p, p.x > 0 && p.x < map.getWidth() && p.y > 0 && p.y < map.getHeight());
        }
    }

    // ActivitySettings' download row (pro, source 4) opens the downloader.
    @Test
    public void offlineDownloaderWorldPausesAreaCachesAndServesOffline() throws Exception {
        // Loads, changes and saves the settings so the settings screen reads source 4 from the
        // stored preferences.
        SGSettings.load(ctx);
        SGSettings.mapSource = 4;
        SGSettings.save(ctx);
        // Created only: under Robolectric its blinking arrow's animation never lets the looper idle.
        ActivitySettings s = Robolectric.buildActivity(ActivitySettings.class).create().get();
        s.downloadClick(null);
        // started returns null once no started intent names the downloader.
        assertNull(started(s, ActivityOfflineMapDownloader.class)); // lite: offers the upgrade instead
        SGSettings.setProSettings(ctx); // what ActivityMain saves once billing reports the purchase
        // A fresh settings screen, built after the pro settings were saved, so it reads them.
        s = Robolectric.buildActivity(ActivitySettings.class).create().get();
        s.downloadClick(null);
        // The downloader starts with the very intent the settings screen issued.
        ActivityOfflineMapDownloader d = start(ActivityOfflineMapDownloader.class, started(s, ActivityOfflineMapDownloader.class));

        View pause = d.findViewById(R.id.btn_pause), world = d.findViewById(R.id.btn_world), bar = d.findViewById(R.id.progress_bar);
        View value = d.findViewById(R.id.progress_bar_value);
        // Starting the whole-world download shows the pause button and the progress bar.
        world.performClick();
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The filled part of the bar grows above 0 once tiles begin to arrive.
        await(() -> value.getLayoutParams().width > 0);
        pause.performClick();
        assertEquals(View.VISIBLE, world.getVisibility());
        // After the pause the filled part is redrawn from solid_red, and the world button is back.
        await(() -> shadowOf(value.getBackground()).getCreatedFromResId() == R.drawable.solid_red);
        // At zoom 3 there are 8 by 8 tiles, so (7, 7) is the last corner tile; it is already in
        // the cache when the download is paused.
        assertTrue(SGTilesDBHandler.tile_exists(4, 3, 7, 7));

        // fingers pinched together to half their spread: one zoom level out, twice the area each way
        SGViewMapForPicker map = d.findViewById(R.id.map_view);
        GoogleMap g = (GoogleMap) get(map, SGViewMap.class, "googleMap");
        // span is the latitude between screen rows 0 and 400 at the left edge, before the pinch.
        double span = g.getProjection().fromScreenLocation(new Point(0, 0)).latitude - g.getProjection().fromScreenLocation(new Point(0, 400)).latitude;
        pinch(map, 400, 0.5f);
        // Halving the finger spread halves the scale, which is one zoom level: 15 is the level
        // asserted after the pinch.
        assertEquals(15, map.cameraPosition().zoom, 1e-4);
        // At half the scale the same 400 px strip covers twice the latitude, within 0.1% of span.
        assertEquals(2 * span, g.getProjection().fromScreenLocation(new Point(0, 0)).latitude - g.getProjection().fromScreenLocation(new Point(0, 400)).latitude, span * 1e-3);
        // The area download is complete when the filled part is as wide as the bar; it then turns
        // solid_green and the world button shows again.
        d.findViewById(R.id.btn_area).performClick();
        await(() -> bar.getWidth() > 0 && value.getLayoutParams().width == bar.getWidth());
        assertEquals(View.VISIBLE, world.getVisibility());
        assertEquals(R.drawable.solid_green, shadowOf(value.getBackground()).getCreatedFromResId());

        // With the server stopped, a tile read through a new provider for source 4 must come from
        // the local cache: it decodes to a 256 px image and the hit count does not move.
        server.stop(0);
        int served = hits.get();
        Tile t = new SGTileProvider(4).getTile(1 << 15, 1 << 15, 16);
        assertNotNull(t.data);
        assertEquals(256, BitmapFactory.decodeByteArray(t.data, 0, t.data.length).getWidth());
        assertEquals(served, hits.get());
    }

    /**
     * Pops started intents in order until one names cls; the ones popped before it are lost, and
     * null comes back once none are left.
     */
    private static Intent started(Activity a, Class<?> cls) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }
}
