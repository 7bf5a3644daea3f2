/*
 * Runs the tile database through one sequence: absence, saving, overwriting, loading, dating,
 * dropping with null and washing. The source is part of a tile's key, tile_time is in seconds, and
 * tiles_wash removes even a freshly saved tile.
 */
package com.zaldelio.spyglass.SGMap;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SGTilesDBHandlerTest {

    @Test
    public void savesFindsDatesAndDropsATile() {
        SGTilesDBHandler.initialize(RuntimeEnvironment.getApplication());
        byte[] png = {1, 2, 3};
        assertFalse(SGTilesDBHandler.tile_exists(4, 7, 10, 20));
        assertEquals(0, SGTilesDBHandler.tile_time(4, 7, 10, 20));
        assertTrue(SGTilesDBHandler.tile_save(4, 7, 10, 20, png));
        // A second save under the same key still returns true and replaces the bytes.
        assertTrue(SGTilesDBHandler.tile_save(4, 7, 10, 20, new byte[]{9}));   // update in place
        assertArrayEquals(new byte[]{9}, SGTilesDBHandler.tile_load(4, 7, 10, 20));
        assertNull(SGTilesDBHandler.tile_load(1, 7, 10, 20));                 // other source
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - SGTilesDBHandler.tile_time(4, 7, 10, 20)) < 60);
        assertFalse(SGTilesDBHandler.tile_save(4, 7, 10, 20, null));           // null drops it
        assertFalse(SGTilesDBHandler.tile_exists(4, 7, 10, 20));
        SGTilesDBHandler.tile_save(4, 7, 1, 1, png);
        SGTilesDBHandler.tiles_wash();
        assertNull(SGTilesDBHandler.tile_load(4, 7, 1, 1));
    }
}
