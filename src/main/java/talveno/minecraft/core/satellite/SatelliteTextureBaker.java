package talveno.minecraft.core.satellite;

import java.util.HashMap;
import java.util.Map;

/**
 * Bakes satellite imagery onto a rectangular footprint of chunks.
 *
 * <p>The footprint is described by a {@link Footprint}: its position and width
 * in model space plus the imagery pixel coordinates of its four corners.
 *
 * <p>The texture extends one texel further than the footprint in every
 * direction, and the texture coordinate transform offsets the footprint onto
 * the texture's interior.
 */
public final class SatelliteTextureBaker {
    private SatelliteTextureBaker() {
        // utility class
    }

    /** Width in texels of the extra border around the footprint. */
    private static final int BORDER = 1;

    /** The part of the surface to bake, in model space and imagery pixels. */
    public static final class Footprint {
        final double originX;
        final double originZ;
        final double width;
        final double[] pixels;

        /**
         * @param originX model x of the left edge
         * @param originZ model z of the top edge
         * @param width model-space width of the footprint
         * @param pixels imagery pixel x,y pairs of the four corners, ordered
         *        top-left, top-right, bottom-left, bottom-right
         */
        public Footprint(double originX, double originZ, double width, double[] pixels) {
            if (pixels.length != 8) {
                throw new IllegalArgumentException("Expected 4 x,y pairs");
            }
            this.originX = originX;
            this.originZ = originZ;
            this.width = width;
            this.pixels = pixels.clone();
        }

        /** Bilinear interpolation across the quad at normalised coordinates (u, v). */
        double pixelX(double u, double v) {
            return bilinear(pixels[0], pixels[2], pixels[4], pixels[6], u, v);
        }

        double pixelY(double u, double v) {
            return bilinear(pixels[1], pixels[3], pixels[5], pixels[7], u, v);
        }

        private static double bilinear(double p00, double p10, double p01, double p11, double u, double v) {
            return p00 * (1 - u) * (1 - v) + p10 * u * (1 - v) + p01 * (1 - u) * v + p11 * u * v;
        }
    }

    /** A baked RGBA8 texture. */
    public static final class Result {
        private final byte[] rgba;
        private final int size;
        private final boolean fullResolution;

        Result(byte[] rgba, int size, boolean fullResolution) {
            this.rgba = rgba;
            this.size = size;
            this.fullResolution = fullResolution;
        }

        public byte[] getRgba() {
            return rgba;
        }

        public int getSize() {
            return size;
        }

        /**
         * Whether the texture was baked without any tiles of a different zoom
         * level that were not flagged as substitutes.
         */
        public boolean isFullResolution() {
            return fullResolution;
        }
    }

    /** Texture dimensions for a footprint of {@code chunkWidth} chunks. */
    public static int getTextureSize(int chunkWidth, int texelsPerCell) {
        // One texel of border on each side, so 4 chunks at 8 texels per cell give 4 * 8 + 2 = 34
        // texels.
        return chunkWidth * texelsPerCell + 2 * BORDER;
    }

    /**
     * Scale (x, y) and offset (x, y) that map texture coordinates onto the
     * texture's interior.
     */
    public static float[] getTextureCoordinateTransform(int chunkWidth, int texelsPerCell) {
        float size = getTextureSize(chunkWidth, texelsPerCell);
        // One model unit spans texelsPerCell texels. For 4 chunks at 8 texels this is 8 / 34.
        float scale = texelsPerCell / size;
        // This maps model x = -0.5 onto the inner edge of the border, 1/34 for 4 chunks at 8
        // texels, so texture coordinate = model * scale + offset.
        float offset = ((float) BORDER + 0.5f * texelsPerCell) / size;
        return new float[] { scale, scale, offset, offset };
    }

    /**
     * @param allowNetwork passed on to the tile provider
     * @return the baked texture, or {@code null} if some tile could not be
     *         obtained from the provider
     */
    public static Result bake(Footprint footprint, int zoom, int chunkWidth, int texelsPerCell,
            SatelliteTileProvider provider, boolean allowNetwork) {
        int size = getTextureSize(chunkWidth, texelsPerCell);
        byte[] rgba = new byte[size * size * 4];
        TileLookup tiles = new TileLookup(provider, zoom, allowNetwork);
        int index = 0;
        for (int j = 0; j < size; j++) {
            // Inverse of the coordinate transform taken at texel centres. Border texels land
            // outside the footprint, so v falls outside 0..1 and the corner quad is extrapolated.
            double modelZ = (j + 0.5 - BORDER) / texelsPerCell - 0.5;
            double v = (modelZ - footprint.originZ) / footprint.width;
            for (int i = 0; i < size; i++) {
                double modelX = (i + 0.5 - BORDER) / texelsPerCell - 0.5;
                double u = (modelX - footprint.originX) / footprint.width;
                int colour = tiles.sampleBilinear(footprint.pixelX(u, v), footprint.pixelY(u, v));
                // Any unavailable tile aborts the whole bake rather than leaving black texels.
                if (tiles.missing) {
                    return null;
                }
                // Colours are packed as 0xRRGGBB. Alpha is always written as opaque.
                rgba[index++] = (byte) (colour >> 16);
                rgba[index++] = (byte) (colour >> 8);
                rgba[index++] = (byte) colour;
                rgba[index++] = (byte) 0xff;
            }
        }
        return new Result(rgba, size, tiles.fullResolution);
    }

    /**
     * Caches tiles for one bake, including null results, so each tile is requested from the
     * provider at most once.
     */
    private static final class TileLookup {
        private final SatelliteTileProvider provider;
        private final int zoom;
        private final boolean allowNetwork;
        private final Map<Long, TileImage> tiles = new HashMap<Long, TileImage>();
        boolean missing;
        boolean fullResolution = true;

        TileLookup(SatelliteTileProvider provider, int zoom, boolean allowNetwork) {
            this.provider = provider;
            this.zoom = zoom;
            this.allowNetwork = allowNetwork;
        }

        int sampleBilinear(double pixelX, double pixelY) {
            // Pixel centres sit at +0.5, so blend the four nearest pixels.
            double x = pixelX - 0.5;
            double y = pixelY - 0.5;
            // Math.floor rather than a cast, so negative coordinates round down and not towards
            // zero.
            long x0 = (long) Math.floor(x);
            long y0 = (long) Math.floor(y);
            double fx = x - x0;
            double fy = y - y0;
            int c00 = getPixel(x0, y0);
            int c10 = getPixel(x0 + 1, y0);
            int c01 = getPixel(x0, y0 + 1);
            int c11 = getPixel(x0 + 1, y0 + 1);

            // Interpolate each colour channel separately.
            int result = 0;
            // Only the three colour bytes are blended, so the top byte of the result is always
            // zero.
            for (int shift = 0; shift <= 16; shift += 8) {
                double top = ((c00 >> shift) & 0xff) * (1 - fx)
                        + ((c10 >> shift) & 0xff) * fx;
                double bottom = ((c01 >> shift) & 0xff) * (1 - fx)
                        + ((c11 >> shift) & 0xff) * fx;
                int channel = (int) Math.round(top * (1 - fy) + bottom * fy);
                result |= channel << shift;
            }
            return result;
        }

        private int getPixel(long pixelX, long pixelY) {
            // floorDiv keeps pixels left of or above the origin in tile -1 and not in tile 0.
            int tileX = (int) Math.floorDiv(pixelX, WebMercator.TILE_SIZE);
            int tileY = (int) Math.floorDiv(pixelY, WebMercator.TILE_SIZE);
            // tileY is masked so that sign extension of a negative tileY cannot overwrite tileX in
            // the high word.
            long key = ((long) tileX << 32) | (tileY & 0xffffffffL);
            TileImage tile;
            // containsKey is needed because null tiles are cached too.
            if (tiles.containsKey(key)) {
                tile = tiles.get(key);
            } else {
                tile = provider.getTile(zoom, tileX, tileY, allowNetwork);
                tiles.put(key, tile);
                // Checked only on first fetch, which the cache makes once per tile.
                if (tile != null && tile.getZoom() != zoom && !tile.isSubstitute()) {
                    fullResolution = false;
                }
            }
            if (tile == null) {
                missing = true;
                return 0;
            }
            return tile.getPixel(pixelX, pixelY, zoom);
        }
    }
}
