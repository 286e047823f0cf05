/*
 * Checks tile numbering, tile bounds and the disk cache folder for one Sydney point at zooms 10
 * and 15.
 */
package talveno.osm.slippymaps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

import talveno.osm.GeoRectangle;

class SlippyTileNumberTest {

  @Test
  void sydneyTileAndItsBoundsAndCacheFolder() {
    SlippyTileNumber tile = SlippyTileNumber.getSlippyTileFromLatLng(-33.8688, 151.2093, 10);
    // x = floor((151.2093 + 180) / 360 × 1024) = floor(942.11) = 942.
    assertEquals(new SlippyTileNumber(942, 614, 10), tile);

    GeoRectangle bounds = tile.getBounds().asGeoRectangle();
    assertEquals(151.171875, bounds.getLongitude(), 1e-9);
    assertEquals(151.5234375, bounds.getMaxX(), 1e-9);
    assertEquals(-34.0162419, bounds.getLatitude(), 1e-6);
    assertEquals(-33.7243397, bounds.getMaxY(), 1e-6);

    // A zoom 15 tile is stored in the folder of its zoom 13 ancestor, found through the bounds.
    File base = new File("cache");
    SlippyTileNumber fine = SlippyTileNumber.getSlippyTileFromLatLng(-33.8688, 151.2093, 15);
    assertEquals(new SlippyTileNumber(30147, 19663, 15), fine);
    // Going up two zoom levels divides each index by 4: 30147 / 4 and 19663 / 4 truncate to 7536
    // and 4915.
    assertEquals(DiskSlippyFileCache.getStorageFolder(base, "7536x4915y13"),
        DiskSlippyFileCache.getFile(base, fine).getParentFile());
  }
}
