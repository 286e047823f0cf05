package talveno.osm.slippymaps;

/**
 * Told about each background tile download. Both methods are called on the downloading threads.
 */
public interface SlippyTileDownloadListener {

  void tileDownloaded(SlippyTileNumber tile);

  void downloadFailed(SlippyTileNumber tile);
}
