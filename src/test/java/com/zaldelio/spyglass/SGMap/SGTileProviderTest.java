/*
 * Checks the map tile provider for source 1 against a loopback HTTP server that serves PNGs from a
 * temporary directory, so no real tile service is touched. setUp resets the tile database and
 * device-info singletons, starts the server and writes its address into the URL override
 * preference. Each test then calls getTile or cacheLoad on a fresh provider and checks the
 * returned bytes, the saved cache rows and the server hit count. The caching listener's reports
 * are collected with the thread each one arrived on, and awaitFinalReport drains the main looper
 * until cacheLoad ends.
 */
package com.zaldelio.spyglass.SGMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.sun.net.httpserver.HttpServer;
import com.zaldelio.spyglass.SGDeviceInfo;
import com.zaldelio.spyglass.SGSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SGTileProviderTest {
    /**
     * Bound to the loopback address on a free port; stopped in tearDown, or earlier by the
     * server-down test.
     */
    private HttpServer server;
    /**
     * Served as the document root: a request path maps straight to a file below this directory.
     */
    private File root;
    /**
     * Counts every request the server receives, found or not, so a test can prove a tile came from
     * the cache.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private final List<Object[]> reports = new ArrayList<>(); // {progress, stopped, on main thread}

    @Before
    public void setUp() throws Exception {
        // The app's singletons outlive Robolectric's per-test application: start them afresh.
        reset(SGDeviceInfo.class, "sharedInfo");
        // Clearing the static handle makes initialize open a fresh database, so no tiles carry
        // over from an earlier test.
        reset(SGTilesDBHandler.class, "tiles_db");
        Context app = RuntimeEnvironment.getApplication();
        SGDeviceInfo.initialize(app);
        SGTilesDBHandler.initialize(app);
        // Must match the source passed to the SGTileProvider constructor and the z/x/y.png layout
        // that tileFile writes.
        SGSettings.mapSource = 1;
        SGSettings.setMapType(0); // original colours: tiles pass through unchanged

        root = Files.createTempDirectory("tiles").toFile();
        // Port 0 lets the system choose a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            // The provider's request for /z/x/y.png resolves to root/z/x/y.png, exactly where
            // tileFile put it.
            File f = new File(root, ex.getRequestURI().getPath());
            if (f.isFile()) {
                byte[] b = Files.readAllBytes(f.toPath());
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
            } else {
                // A length of -1 sends no body, so an unwritten tile reads as missing rather than
                // as an empty image.
                ex.sendResponseHeaders(404, -1);
            }
            ex.close();
        });
        server.start();
        // commit writes synchronously, so the override is stored before any provider reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SGTileProvider.URL_OVERRIDE, "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Closes the tile database that setUp opened.
        SGTilesDBHandler.onDestroy();
    }

    /**
     * Sets a private static field to null through reflection so the class's initialize builds it
     * anew.
     */
    private static void reset(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Writes a real 256 px PNG at root/z/x/y.png (the OSM path of source 1) and returns its bytes. */
    private byte[] tileFile(int z, int x, int y) throws Exception {
        File f = new File(root, z + "/" + x + "/" + y + ".png");
        f.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        // One pixel whose place follows x and y and whose colour carries z, so different tiles
        // produce different PNG bytes.
        img.setRGB(x % 256, y % 256, 0xFF0000 | z);
        ImageIO.write(img, "png", f);
        return Files.readAllBytes(f.toPath());
    }

    private SGTileProvider provider() {
        SGTileProvider p = new SGTileProvider(1);
        // Each report records progress, the stopped flag and whether it ran on the main looper.
        p.cachingListener = (progress, stopped) -> reports.add(new Object[]{progress, stopped, Looper.myLooper() == Looper.getMainLooper()});
        return p;
    }

    /** Runs the main looper until a final report (1 or stopped) arrives, at most 10 s. */
    private Object[] awaitFinalReport() throws InterruptedException {
        // 1000 rounds of a 10 ms sleep cap the wait at about 10 seconds.
        for (int i = 0; i < 1000; i++) {
            // Runs callbacks posted to the main thread; without it no report would reach the list.
            shadowOf(Looper.getMainLooper()).idle();
            if (!reports.isEmpty()) {
                Object[] last = reports.get(reports.size() - 1);
                if ((Boolean) last[1] || (Float) last[0] >= 1) return last;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("cacheLoad never finished");
    }

    @Test
    public void cachedTileIsServedWithoutTheServer() throws Exception {
        byte[] cached = {1, 2, 3, 4};
        // Argument order is source, zoom, x, y, bytes; getTile below takes x, y, zoom, so this row
        // is tile 3,7 at zoom 5.
        SGTilesDBHandler.tile_save(1, 5, 3, 7, cached);
        Tile t = provider().getTile(3, 7, 5);
        assertArrayEquals(cached, t.data);
        // No request at all proves the bytes came from the database.
        assertEquals(0, hits.get());
    }

    @Test
    public void missingTileIsFetchedAndSaved() throws Exception {
        byte[] png = tileFile(6, 10, 20);
        Tile t = provider().getTile(10, 20, 6);
        assertArrayEquals(png, t.data);
        assertEquals(256, t.width);
        // The fetched bytes must also be stored under source 1, zoom 6, tile 10,20.
        assertArrayEquals(png, SGTilesDBHandler.tile_load(1, 6, 10, 20));
        assertEquals(1, hits.get());
    }

    @Test
    public void serverDownGivesNoTileAndStopsCaching() throws Exception {
        server.stop(0);
        SGTileProvider p = provider();
        assertSame(TileProvider.NO_TILE, p.getTile(1, 1, 4));
        // The same box as the download test, which would need the server for every tile.
        p.cacheLoad(4, 10, -10, -10, 10);
        // The final report must carry stopped = true rather than progress 1.
        assertTrue((Boolean) awaitFinalReport()[1]);
    }

    @Test
    public void cacheLoadDownloadsTheBoxAndReportsProgressOnTheMainThread() throws Exception {
        // The box ±10° at zooms 3..4: x 3..4, y 3..4 at z3; x 7..8, y 7..8 at z4.
        for (int z = 3; z <= 4; z++) {
            for (int x = 0; x < 2; x++) {
                // Two by two tiles at each of two zooms: 8 files in all.
                for (int y = 0; y < 2; y++) tileFile(z, (z == 3 ? 3 : 7) + x, (z == 3 ? 3 : 7) + y);
            }
        }
        provider().cacheLoad(4, 10, -10, -10, 10);
        Object[] last = awaitFinalReport();
        assertEquals(1f, (Float) last[0], 0f);
        assertFalse((Boolean) last[1]);
        for (Object[] r : reports) assertTrue("reported off the main thread", (Boolean) r[2]);
        // Exactly 8 requests: one per tile in the box, none repeated and none outside it.
        assertEquals(8, hits.get());
        assertNotNull(SGTilesDBHandler.tile_load(1, 4, 8, 8));
    }
}
