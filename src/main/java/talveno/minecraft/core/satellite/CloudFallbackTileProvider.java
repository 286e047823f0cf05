package talveno.minecraft.core.satellite;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves tiles from a primary provider and, inside a geographic bounding box,
 * substitutes the fallback provider's tile when the primary tile appears to be
 * obscured by cloud or haze compared with the fallback.
 */
public class CloudFallbackTileProvider implements SatelliteTileProvider {

    /** Minimum value of every channel for a pixel to count as white. */
    static final int WHITE_MIN = 195;

    /** Maximum difference between the brightest and darkest channel of a white pixel. */
    static final int WHITE_MAX_SPREAD = 30;

    static final class Thresholds {
        final double whiteFraction, hazeBrighter, hazeContrastRatio;
        final double greyBrighter, greyColourRatio, veryBrighter;

        Thresholds(double whiteFraction,
                double hazeBrighter, double hazeContrastRatio,
                double greyBrighter, double greyColourRatio, double veryBrighter) {
            this.whiteFraction = whiteFraction;
            this.hazeBrighter = hazeBrighter;
            this.hazeContrastRatio = hazeContrastRatio;
            this.greyBrighter = greyBrighter;
            this.greyColourRatio = greyColourRatio;
            this.veryBrighter = veryBrighter;
        }
    }

    /**
     * Strict uses infinity for veryBrighter, so the tooBright signal can never fire under strict
     * thresholds.
     */
    static final Thresholds STRICT = new Thresholds(0.10d, 10d, 0.50d, 30d, 0.70d, Double.POSITIVE_INFINITY);
    static final Thresholds LOOSE = new Thresholds(0.03d, 5d, 0.70d, 10d, 0.90d, 50d);

    /** Only every second pixel in each direction is sampled. */
    private static final int SAMPLE_STEP = 2;

    private static final int STRICT_CACHE_SIZE = 4096;
    private final SatelliteTileProvider primary;
    private final SatelliteTileProvider fallback;
    private final int fallbackMaxZoom;

    // Bounds in degrees; only tiles whose centre lies inside may use the fallback.
    private final double south, west, east, north;
    /**
     * Access order plus removeEldestEntry makes this an LRU cache that drops the least recently
     * used entry once it holds more than 4096. Even get() reorders entries in this mode, so every
     * access is synchronized.
     */
    private final Map<Long, Boolean> strictResults =
            new LinkedHashMap<Long, Boolean>(16, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<Long, Boolean> eldest) {
                    return size() > STRICT_CACHE_SIZE;
                }
            };

    public CloudFallbackTileProvider(SatelliteTileProvider primary,
        SatelliteTileProvider fallback, int fallbackMaxZoom,
        double south, double west, double east, double north) {
        this.primary = primary;
        this.fallback = fallback;
        this.fallbackMaxZoom = fallbackMaxZoom;
        this.south = south;
        this.west = west;
        this.east = east;
        this.north = north;
    }

    /** Esri with USGS fallback, limited to the contiguous United States. */
    public static CloudFallbackTileProvider esriWithUsgsFallback(
            SatelliteTileProvider esri, SatelliteTileProvider usgs, int usgsMaxZoom) {
        return new CloudFallbackTileProvider(esri, usgs, usgsMaxZoom,
                24.4d, -125.0d, -66.9d, 49.4d);
    }

    @Override
    public TileImage getTile(int zoom, int x, int y, boolean allowNetwork) {
        TileImage result = primary.getTile(zoom, x, y, allowNetwork);
        if (!isCovered(zoom, x, y)) return result;
        if (result == null) return getFallbackTile(zoom, x, y, allowNetwork);
        // The statistics are compared only when the primary tile is at the requested zoom.
        if (result.getZoom() != zoom) return result;

        TileImage fb = getExactFallbackTile(zoom, x, y, allowNetwork);
        if (fb == null) return result;

        // Strict results are cached even when false, so that neighbouring tiles checking this one
        // can reuse the verdict without recomputing it.
        boolean strict = isObscured(Stats.of(result, zoom, x, y),
                Stats.of(fb, zoom, x, y), STRICT);
        rememberStrict(zoom, x, y, strict);
        if (strict) return fb.asSubstitute();
        // A loose match (whole tile or one 128-pixel quadrant) only counts when a
        // neighbouring tile is strictly obscured.
        if (isLooselyObscured(result, fb, zoom, x, y)
                && isNextToStrictlyObscured(zoom, x, y, allowNetwork)) {
            return fb.asSubstitute();
        }
        return result;
    }

    static boolean isObscured(Stats resultStats, Stats fallbackStats, Thresholds t) {
        double brighter = resultStats.meanBrightness
                - fallbackStats.meanBrightness;

        // Noticeably more white pixels than the fallback.
        boolean washedOutByWhite = resultStats.whiteFraction >= t.whiteFraction
                && (resultStats.whiteFraction - fallbackStats.whiteFraction) >= t.whiteFraction;
        // Brighter and flatter than the fallback.
        boolean haze = brighter >= t.hazeBrighter
                && resultStats.contrast <= t.hazeContrastRatio * fallbackStats.contrast;

        // Brighter and less colourful than the fallback.
        boolean bleachedLightCover =
                brighter >= t.greyBrighter
                && resultStats.colourfulness <= t.greyColourRatio * fallbackStats.colourfulness;

        // Much brighter than the fallback, regardless of other signals.
        boolean tooBright = brighter >= t.veryBrighter;

        return washedOutByWhite || haze || bleachedLightCover || tooBright;
    }

    /** Checks the whole tile and then each of its four quadrants against the loose thresholds. */
    private static boolean isLooselyObscured(TileImage result, TileImage fallback,
            int zoom, int x, int y) {
        final int size = WebMercator.TILE_SIZE;
        final int half = size / 2;

        if (isObscured(Stats.of(result, zoom, x, y),
                Stats.of(fallback, zoom, x, y), LOOSE)) {
            return true;
        }

        // The quadrants are at offsets (0,0), (128,0), (0,128) and (128,128). The whole tile is
        // tested first.
        for (int top = 0; top < size; top += half) {
            for (int left = 0; left < size; left += half) {
                Stats resultStats = Stats.of(
                        result, zoom, x, y, left, top, half);
                Stats fallbackStats = Stats.of(
                        fallback, zoom, x, y, left, top, half);
                if (isObscured(resultStats, fallbackStats, LOOSE)) return true;
            }
        }
        return false;
    }

    private boolean isNextToStrictlyObscured(int zoom, int x, int y, boolean allowNetwork) {
        // Neighbours outside 0..2^zoom-1 are skipped and do not wrap across the antimeridian. Each
        // neighbour may trigger tile fetches.
        int max = (1 << zoom) - 1;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int nx = x + dx;
                int ny = y + dy;
                if ((dx == 0 && dy == 0) || nx < 0 || ny < 0 || nx > max || ny > max) {
                    continue;
                }
                if (isStrictlyObscured(zoom, nx, ny, allowNetwork)) return true;
            }
        }
        return false;
    }

    /** Strict evidence only; results are cached per tile. */
    private boolean isStrictlyObscured(int zoom, int x, int y, boolean allowNetwork) {
        long key = key(zoom, x, y);
        synchronized (strictResults) {
            Boolean cached = strictResults.get(key);
            if (cached != null) return cached;
        }

        // The lock is released before computing, so two threads may evaluate the same tile. The
        // later put simply overwrites the earlier one.
        if (!isCovered(zoom, x, y)) return false;
        TileImage result = primary.getTile(zoom, x, y, allowNetwork);
        if (result == null || result.getZoom() != zoom) return false;

        TileImage fb = getExactFallbackTile(zoom, x, y, allowNetwork);
        if (fb == null) return false;
        boolean strict = isObscured(Stats.of(result, zoom, x, y),
                Stats.of(fb, zoom, x, y), STRICT);
        rememberStrict(zoom, x, y, strict);
        return strict;
    }

    private void rememberStrict(int zoom, int x, int y, boolean obscured) {
        synchronized (strictResults) {
            strictResults.put(key(zoom, x, y), obscured);
        }
    }

    /**
     * Packs zoom into the top 6 bits and x and y into 29 bits each. Keys stay distinct only while
     * x and y are below 2^29. For example, zoom 3, x 5, y 2 gives (3<<58)|(5<<29)|2.
     */
    private static long key(int zoom, int x, int y) {
        return ((long) zoom << 58) | ((long) x << 29) | (long) y;
    }

    /** Requests the fallback tile containing this tile, capped at the fallback's maximum zoom. */
    private TileImage getFallbackTile(int zoom, int x, int y, boolean allowNetwork) {
        // The tile is mapped to its ancestor at the capped zoom. For example, zoom 18 with a
        // maximum of 16 gives shift 2, so x 1000 becomes 250.
        int fallbackZoom = Math.min(zoom, fallbackMaxZoom);
        int shift = zoom - fallbackZoom;
        return fallback.getTile(fallbackZoom, x >> shift, y >> shift, allowNetwork);
    }

    private TileImage getExactFallbackTile(int zoom, int x, int y, boolean allowNetwork) {
        TileImage fb = getFallbackTile(zoom, x, y, allowNetwork);
        // A fallback tile at any zoom other than the capped zoom is treated as absent.
        return fb != null && fb.getZoom() == Math.min(zoom, fallbackMaxZoom) ? fb : null;
    }

    /** Standard Web Mercator inverse for the centre of a slippy tile. */
    boolean isCovered(int zoom, int x, int y) {
        // Coverage is judged at the tile centre. At zoom 0 the single tile's centre is longitude
        // 0, latitude 0.
        double n = 1L << zoom;
        double longitude = ((x + 0.5d) / n) * 360d - 180d;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(
                Math.PI * (1d - 2d * (y + 0.5d) / n))));
        return latitude >= south && latitude <= north
                && longitude >= west && longitude <= east;
    }

    /** Bright in every channel and nearly neutral in hue. */
    static boolean isWhite(int r, int g, int b) {
        int min = Math.min(r, Math.min(g, b));
        int max = Math.max(r, Math.max(g, b));
        // For example, (200,210,220) is white, with a minimum of 200 and a spread of 20.
        // (200,210,240) is not, because its spread is 40.
        return min >= WHITE_MIN && (max - min) <= WHITE_MAX_SPREAD;
    }

    /** Pixel statistics over a tile or a square part of it. */
    static final class Stats {
        final double whiteFraction;
        final double meanBrightness;
        final double contrast;      // standard deviation of per-pixel brightness
        final double colourfulness; // mean of (max channel - min channel)

        Stats(double whiteFraction, double meanBrightness, double contrast, double colourfulness) {
            this.whiteFraction = whiteFraction;
            this.meanBrightness = meanBrightness;
            this.contrast = contrast;
            this.colourfulness = colourfulness;
        }

        static Stats of(TileImage tile, int zoom, int tileX, int tileY) {
            return of(tile, zoom, tileX, tileY, 0, 0, WebMercator.TILE_SIZE);
        }

        /** Measures the square of the given size starting at (left, top) within the tile. */
        static Stats of(TileImage tile, int zoom, int tileX, int tileY,
                int left, int top, int size) {
            long firstX = (long) tileX * WebMercator.TILE_SIZE + left;
            long firstY = (long) tileY * WebMercator.TILE_SIZE + top;
            int white = 0;
            int count = 0;
            double sum = 0.0d;
            double sumSquares = 0.0d;
            double spread = 0.0d;

            // With a step of 2, a full tile yields 128×128 = 16384 samples and a 128-pixel
            // quadrant yields 4096. A size of 0 or less leaves count at 0, and the divisions then
            // give NaN.
            for (int y = 0; y < size; y += SAMPLE_STEP) {
                for (int x = 0; x < size; x += SAMPLE_STEP) {
                    int pixel = tile.getPixel(firstX + x, firstY + y, zoom);
                    // Only the RGB bytes of the packed pixel are read, and alpha is ignored.
                    int r = (pixel >> 16) & 0xFF;
                    int g = (pixel >> 8) & 0xFF;
                    int b = pixel & 0xFF;
                    if (isWhite(r, g, b)) white++;
                    double brightness = (r + g + b) / 3.0d;
                    sum += brightness;
                    sumSquares += brightness * brightness;
                    spread += Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
                    count++;
                }
            }

            double meanBrightness = sum / count;
            // The variance is clamped at 0 because floating-point rounding can make it slightly
            // negative.
            double variance = Math.max(0.0d, sumSquares / count - meanBrightness * meanBrightness);
            return new Stats((double) white / count, meanBrightness,
                    Math.sqrt(variance), spread / count);
        }
    }
}
