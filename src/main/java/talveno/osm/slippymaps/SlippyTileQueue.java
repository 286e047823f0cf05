package talveno.osm.slippymaps;

/**
 * Public entry to the package-private BackgroundSlippyFetcher: queued tiles are downloaded in the
 * background and stored in the cache, and the listener hears about each one on a worker thread.
 */
public class SlippyTileQueue {

  private final BackgroundSlippyFetcher fetcher;

  public SlippyTileQueue(SlippyFileCache cache, InternetSlippyTileFetcher tileFetcher, SlippyTileDownloadListener listener) {
    fetcher = new BackgroundSlippyFetcher(cache, tileFetcher, null);
    fetcher.addListener(listener);
  }

  /**
   * Tiles already waiting in the queue are ignored.
   */
  public void queueTileToFetch(SlippyTileNumber tile) {
    fetcher.queueTileToFetch(tile);
  }
}
