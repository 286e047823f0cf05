/*
 * Supplies satellite tiles for a tile position, trying four sources in turn: an in-memory LRU of
 * decoded images, then the disk cache, then an optional download, then a cached tile at a lower
 * zoom that covers the same area. Decoded images that look like a grey "no imagery" placeholder
 * are not kept as images; their tile is recorded in a bounded set so later requests skip both disk
 * and network. Downloads for one tile are shared through a per-tile future, so concurrent callers
 * wait on a single request. A connection-level failure sets an offline deadline that blocks
 * network use for a minute. Both LinkedHashMaps are guarded by the instance lock, while the
 * download map is concurrent.
 */
package talveno.minecraft.terrain3d.satellite;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import javax.imageio.ImageIO;

import talveno.minecraft.core.satellite.SatelliteTileProvider;
import talveno.minecraft.core.satellite.TileImage;
import talveno.osm.slippymaps.DiskSlippyFileCache;
import talveno.osm.slippymaps.SlippyFileCache;
import talveno.osm.slippymaps.SlippyTileNumber;
import talveno.osm.slippymaps.StringPatternInternetTileFetcher;

public class DiskCachedSatelliteTileProvider implements SatelliteTileProvider {
	private static final int MEMORY_CACHE_SIZE = 48;
	private static final int MIN_FALLBACK_ZOOM = 10;
	static final long OFFLINE_BACKOFF_MS = 60_000;
	private static final int MAX_UNAVAILABLE_TILES = 10_000;
	private static final int PLACEHOLDER_GREY = 204;

	private final SlippyFileCache fileCache;
	private final TileDownloader downloader;
	private final LongSupplier clock;
	/**
	 * Access-ordered map (third argument true): each get moves the entry to the end, and
	 * removeEldestEntry drops the least recently used tile once more than 48 are held. The map is
	 * not thread-safe, so every access is made inside synchronized(this).
	 */
	private final Map<SlippyTileNumber, TileImage> memoryCache = new LinkedHashMap<>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<SlippyTileNumber, TileImage> eldest) {
			return size() > MEMORY_CACHE_SIZE;
		}
	};
	/**
	 * Only key presence matters, and the value is always TRUE. Once more than 10,000 tiles are
	 * recorded, the least recently used is evicted and may then be read from disk or downloaded
	 * again.
	 */
	private final Map<SlippyTileNumber, Boolean> unavailableTiles = new LinkedHashMap<>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<SlippyTileNumber, Boolean> eldest) {
			return size() > MAX_UNAVAILABLE_TILES;
		}
	};
	/**
	 * Holds only downloads in flight, because downloadOnce removes each entry when it finishes.
	 */
	private final Map<SlippyTileNumber, CompletableFuture<TileImage>> downloads = new ConcurrentHashMap<>();
	/**
	 * Written by whichever thread hits a connection failure and read by others without the lock,
	 * hence volatile.
	 */
	private volatile long offlineUntil;

	public DiskCachedSatelliteTileProvider(File mapCacheRoot, String sourceName, String urlPattern) {
		this(new DiskSlippyFileCache(createSourceFolder(mapCacheRoot, sourceName)), createDownloader(urlPattern), System::currentTimeMillis);
	}

	public DiskCachedSatelliteTileProvider(SlippyFileCache fileCache, TileDownloader downloader, LongSupplier clock) {
		this.fileCache = fileCache;
		this.downloader = downloader;
		this.clock = clock;
	}

	@Override
	public TileImage getTile(int zoom, int x, int y, boolean allowNetwork) {
		SlippyTileNumber tile = new SlippyTileNumber(x, y, zoom);
		TileImage result = getCachedTile(tile);
		if (result != null) {
			return result;
		}
		// The network is tried only when allowed, when a downloader exists, when the offline
		// deadline has passed and when the tile is not known to be a placeholder.
		if (allowNetwork && downloader != null && clock.getAsLong() >= offlineUntil && !isUnavailable(tile)) {
			result = downloadOnce(tile);
			if (result != null) {
				return result;
			}
		}
		// Fall back to a cached lower-zoom tile that covers the same area
		for (int ancestorZoom = zoom - 1; ancestorZoom >= MIN_FALLBACK_ZOOM; ancestorZoom--) {
			// Each zoom step halves the tile grid. For example, zoom 15 with x=20000 becomes
			// x=10000 at zoom 14 and x=2500 at zoom 12. Only cached tiles are used, and requests
			// at zoom 10 or below skip the loop.
			int shift = zoom - ancestorZoom;
			result = getCachedTile(new SlippyTileNumber(x >> shift, y >> shift, ancestorZoom));
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	public boolean isOffline() {
		return clock.getAsLong() < offlineUntil;
	}

	private synchronized boolean isUnavailable(SlippyTileNumber tile) {
		return unavailableTiles.containsKey(tile);
	}

	private TileImage getCachedTile(SlippyTileNumber tile) {
		synchronized (this) {
			TileImage result = memoryCache.get(tile);
			// A tile known to be unavailable returns null without reading the disk, so a stored
			// placeholder is not decoded again. The lock is released before the disk read, so file
			// I/O does not block other callers.
			if (result != null || unavailableTiles.containsKey(tile)) {
				return result;
			}
		}
		try {
			byte[] bytes = fileCache.getTile(tile);
			if (bytes == null) {
				return null;
			}
			return decodeAndRemember(tile, bytes);
		} catch (IOException e) {
			System.out.println("Could not read cached satellite tile " + tile + ": " + e.getMessage());
			return null;
		}
	}

	private TileImage downloadOnce(SlippyTileNumber tile) {
		CompletableFuture<TileImage> download = new CompletableFuture<>();
		// putIfAbsent makes the first caller the owner. Later callers for the same tile block in
		// join and get the owner's result, or its exception wrapped in a CompletionException.
		CompletableFuture<TileImage> existing = downloads.putIfAbsent(tile, download);
		if (existing != null) {
			return existing.join();
		}
		try {
			TileImage result;
			// Rechecks the caches because another owner may have finished this tile between the
			// caller's cache miss and registering this future.
			synchronized (this) {
				result = memoryCache.get(tile);
			}
			if (result == null && !isUnavailable(tile)) {
				result = downloadTile(tile);
			}
			download.complete(result);
			return result;
		} catch (RuntimeException e) {
			download.completeExceptionally(e);
			throw e;
		} finally {
			// Removal happens in finally, so a failed download leaves no stale future and the next
			// caller tries again.
			downloads.remove(tile);
		}
	}

	private TileImage downloadTile(SlippyTileNumber tile) {
		try {
			byte[] bytes = downloader.download(tile);
			TileImage result = decodeAndRemember(tile, bytes);
			// Bytes are stored on disk only if they decoded to a real image or to a placeholder.
			// Bytes that ImageIO cannot read are not stored.
			if (result != null || isUnavailable(tile)) {
				fileCache.addTile(tile, bytes);
			}
			return result;
		} catch (UnknownHostException | SocketException | SocketTimeoutException e) {
			System.out.println("Could not download satellite tile " + tile + ", using cached imagery only for 60s: " + e);
			offlineUntil = clock.getAsLong() + OFFLINE_BACKOFF_MS;
			return null;
		} catch (IOException e) {
			System.out.println("Could not download satellite tile " + tile + ": " + e);
			return null;
		}
	}

	private TileImage decodeAndRemember(SlippyTileNumber tile, byte[] bytes) throws IOException {
		// ImageIO.read returns null when no registered reader recognises the data.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
		if (image == null) {
			return null;
		}
		if (isPlaceholder(image)) {
			synchronized (this) {
				unavailableTiles.put(tile, Boolean.TRUE);
			}
			return null;
		}
		TileImage result = toTileImage(tile.getZoom(), tile.getX(), tile.getY(), image);
		synchronized (this) {
			memoryCache.put(tile, result);
		}
		return result;
	}

	static TileImage toTileImage(int zoom, int tileX, int tileY, BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		// getRGB returns packed ARGB ints row by row with a scanline stride of width.
		return new TileImage(zoom, tileX, tileY, width, height, image.getRGB(0, 0, width, height, null, 0, width));
	}

	// Detects a mostly grey tile with a little white text, as served when no imagery exists
	static boolean isPlaceholder(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		int background = 0;
		int text = 0;
		for (int rgb : pixels) {
			int r = (rgb >> 16) & 0xFF;
			int g = (rgb >> 8) & 0xFF;
			int b = rgb & 0xFF;
			// A pixel counts as background when each channel is within 6 of grey 204. It counts as
			// text when all channels are at least 240.
			if (Math.abs(r - PLACEHOLDER_GREY) <= 6 && Math.abs(g - PLACEHOLDER_GREY) <= 6 && Math.abs(b - PLACEHOLDER_GREY) <= 6) {
				background++;
			} else if (r >= 240 && g >= 240 && b >= 240) {
				text++;
			}
		}
		// For a 256×256 tile (65536 pixels), this needs at least 55706 background pixels and at
		// least 132 text pixels. Requiring some text means a plain grey image is not taken for a
		// placeholder.
		return background >= pixels.length * 0.85 && text >= pixels.length * 0.002;
	}

	private static File createSourceFolder(File mapCacheRoot, String sourceName) {
		File folder = new File(mapCacheRoot, sourceName);
		// A failure is only logged, and the folder is returned anyway.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			System.out.println("Could not create satellite tile cache folder " + folder);
		}
		return folder;
	}

	private static TileDownloader createDownloader(String urlPattern) {
		StringPatternInternetTileFetcher fetcher = new StringPatternInternetTileFetcher(urlPattern);
		// try-with-resources closes the stream. A null stream becomes an IOException, which
		// downloadTile handles as a single-tile failure rather than going offline.
		return tile -> {
			try (InputStream inputStream = fetcher.getTile(tile)) {
				if (inputStream == null) {
					throw new IOException("No content");
				}
				return inputStream.readAllBytes();
			}
		};
	}

	/**
	 * Source of raw tile bytes for the three-argument constructor. Any IOException it throws is
	 * sorted by downloadTile into offline or single-tile failures.
	 */
	interface TileDownloader {
		byte[] download(SlippyTileNumber tile) throws IOException;
	}
}
