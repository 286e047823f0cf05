/*
 * Downloads tiles on six daemon worker threads, which are started in the constructor. Each worker
 * takes from a priority queue, fetches the tile, stores the bytes in the cache and notifies
 * listeners. allQueue holds every queued or retrying tile so that duplicate requests are dropped.
 * On failure, listeners are told, the tile is queued again and that worker sleeps 15 seconds.
 * Listeners sit in a copy-on-write list, so they can be added while workers iterate.
 */
package talveno.osm.slippymaps;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Downloads slippy maps etc in the background. Call queueTileToFetch() for each
 * tile you want to download. Tiles that are already queued are ignored. Each
 * queued tile is downloaded using the provided InternetSlippyTileFetcher and
 * stored in the SlippyFileCache; failed downloads are queued again. Six threads
 * do the actual downloading
 */
 class BackgroundSlippyFetcher {
  private static final int MAX_THREADS = 6; 
  private static final int THREAD_SLEEP_INTERVAL_WHEN_DOWNLOAD_FAILED = 15000;
  private static final int INITIAL_CAPACITY = 20;

  private BlockingQueue<SlippyTileNumber> queue; 
  private InternetSlippyTileFetcher internetSlippyTileFetcher;
  private SlippyFileCache slippyFileCache;
  private List<SlippyTileDownloadListener> tileDownloadListeners;
  private Set<SlippyTileNumber> allQueue;
    
  BackgroundSlippyFetcher(SlippyFileCache slippyFileCache, InternetSlippyTileFetcher internetSlippyTileFetcher, Comparator<SlippyTileNumber> priority) {
    this.internetSlippyTileFetcher = internetSlippyTileFetcher;
    // Without a comparator the queue uses natural ordering, which PriorityBlockingQueue needs the
    // elements to be Comparable for.
    queue = new PriorityBlockingQueue<>();
    if (priority != null) {
      queue = new PriorityBlockingQueue<>(INITIAL_CAPACITY, priority);
    }
    allQueue = Collections.newSetFromMap(new ConcurrentHashMap<>());
    tileDownloadListeners = new CopyOnWriteArrayList<>();
    this.slippyFileCache = slippyFileCache;
    
    // The workers start immediately and block in take until a tile is queued.
    for(int i=0;i<MAX_THREADS;i++) {
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          fetchTiles();
        }
      });
      // Daemon threads do not keep the JVM alive.
      thread.setDaemon(true);
      thread.setName("BackgroundSlippyFetcher_"+i);
      thread.start();    
    }
  }
  
  private void fetchTiles() {
    try {
      while(true) {
        boolean failure = true;
        SlippyTileNumber nextTile = queue.take();
        try (InputStream inputStream = internetSlippyTileFetcher.getTile(nextTile)) {
          // A null stream counts as a failure, just like an IOException.
          if (inputStream != null) {
            byte[] data = ByteStreams.toByteArray(inputStream);
            slippyFileCache.addTile(nextTile, data);
            failure = false;
            // The tile leaves allQueue only after it is cached, so it can be requested again once
            // downloaded.
            allQueue.remove(nextTile);
            notifyGotNewTile(nextTile);
          }
        } catch (IOException e) {
          //ignore
        }

        // The tile goes back into the queue by priority, and the 15000 ms sleep holds only this
        // worker.
        if (failure) {
          notifyDownloadFailed(nextTile);
          queue.add(nextTile);
          Thread.sleep(THREAD_SLEEP_INTERVAL_WHEN_DOWNLOAD_FAILED);
        }
      }      
    } catch (InterruptedException e) {
      // Interruption ends this worker's loop and restores the interrupt flag.
      Thread.currentThread().interrupt();
    }
  }

  private void notifyDownloadFailed(SlippyTileNumber tileNumber) {
    for(SlippyTileDownloadListener listener : tileDownloadListeners) {
      listener.downloadFailed(tileNumber);
    }
  }

  private void notifyGotNewTile(SlippyTileNumber tileNumber) {
    for(SlippyTileDownloadListener listener : tileDownloadListeners) {
      listener.tileDownloaded(tileNumber);
    }
  }

  public void queueTileToFetch(SlippyTileNumber slippyTileNumber) {
    // Tiles the fetcher rejects are dropped without notice.
    if (!internetSlippyTileFetcher.isLegalTileCoordinate(slippyTileNumber)) {
      return;
    }
    
    // Tiles already waiting, including ones being retried after failure, are not queued twice.
    if (allQueue.contains(slippyTileNumber)) {
      // this slippy tile is already queued
      return;
    }
   
    allQueue.add(slippyTileNumber);
    queue.add(slippyTileNumber); 
  }

  public void addListener(SlippyTileDownloadListener listener) {
    tileDownloadListeners.add(listener);
  }

}
