/*
 * Loads the EGM96 grid asset straight from the source tree and checks known heights, agreement at
 * the longitude seams, the case with no grid loaded, and rejection of a wrong header. geoid_grid
 * is static and shared by every test, so each test sets it itself and does not depend on run
 * order.
 */
package com.zaldelio.spyglass;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;

// Checks the EGM96 grid asset through geoid_load and geoid_height.
public class GeoidTest {

    private static void load() throws IOException {
        try (InputStream in = new FileInputStream("src/main/assets/pgms/egm96-15.pgm")) {
            // Replaces the shared static grid that geoid_height reads.
            geoid.geoid_grid = geoid.geoid_load(in);
        }
    }

    @Test
    public void heightsMatchEgm96() throws IOException {
        load();
        assertEquals(45.8, geoid.geoid_height(51.5, 0.0), 0.5);
        assertEquals(13.6, geoid.geoid_height(90.0, 0.0), 0.1);
        assertEquals(-29.5, geoid.geoid_height(-90.0, 0.0), 0.1);
    }

    @Test
    public void longitudeWrapsAtTheSeams() throws IOException {
        load();
        // 359.9 and -0.1 name the same meridian, as do 180 and -180, so each pair must give the
        // same height.
        assertEquals(geoid.geoid_height(10.1, 359.9), geoid.geoid_height(10.1, -0.1), 1e-9);
        assertEquals(geoid.geoid_height(-20.3, 180.0), geoid.geoid_height(-20.3, -180.0), 1e-9);
        double west = geoid.geoid_height(30.0, 359.99), east = geoid.geoid_height(30.0, 0.0);
        assertEquals(east, west, 0.05);   // the last column interpolates into column 0
    }

    @Test
    public void noGridGivesZero() {
        // Without a grid the height is exactly 0.
        geoid.geoid_grid = null;
        assertEquals(0.0, geoid.geoid_height(51.5, 0.0), 0.0);
    }

    @Test(expected = IOException.class)
    public void nonPgmIsRejected() throws IOException {
        // A text header with P2 magic must be refused with IOException.
        geoid.geoid_load(new ByteArrayInputStream("P2\n2 2\n255\n".getBytes()));
    }
}
