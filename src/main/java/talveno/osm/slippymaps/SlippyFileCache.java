package talveno.osm.slippymaps;

import java.io.IOException;

/**
 * Stores the bytes of slippy map tiles.
 */
public interface SlippyFileCache {

  /**
   * @return the tile's bytes, or null if the tile is not stored
   */
  byte[] getTile(SlippyTileNumber slippyTileNumber) throws IOException;

  void addTile(SlippyTileNumber tile, byte[] data) throws IOException;

  boolean exists(SlippyTileNumber slippyTileNumber);

  /**
   * @return when the tile was stored, in milliseconds since the epoch, or 0 if it is not stored
   */
  long getDateAdded(SlippyTileNumber slippyTileNumber);
}
