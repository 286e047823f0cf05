package talveno.minecraft.core.satellite;

/**
 * A decoded satellite imagery tile.
 */
public final class TileImage {
    private final int zoom;
    private final int tileX;
    private final int tileY;
    private final int width;
    private final int height;
    private final int[] rgb;
    private final boolean substitute;

    /**
     * @param rgb the tile's pixels row by row, {@code width * height} entries
     */
    public TileImage(int zoom, int tileX, int tileY, int width, int height, int[] rgb) {
        if (rgb.length != width * height) {
            throw new IllegalArgumentException("Expected " + (width * height) + " pixels, got " + rgb.length);
        }
        this.zoom = zoom;
        this.tileX = tileX;
        this.tileY = tileY;
        this.width = width;
        this.height = height;
        this.rgb = rgb;
        this.substitute = false;
    }

    /**
     * Shares the pixel array with the original and does not copy it.
     */
    private TileImage(TileImage original, boolean substitute) {
        this.zoom = original.zoom;
        this.tileX = original.tileX;
        this.tileY = original.tileY;
        this.width = original.width;
        this.height = original.height;
        this.rgb = original.rgb;
        this.substitute = substitute;
    }

    /**
     * The zoom level of this tile's imagery, which may differ from the zoom
     * level it was requested at.
     */
    public int getZoom() {
        return zoom;
    }

    /** Whether this image is flagged as a stand-in for another tile. */
    public boolean isSubstitute() {
        return substitute;
    }

    /** This image flagged as a stand-in. */
    public TileImage asSubstitute() {
        // Already flagged tiles are returned unchanged, so repeated calls allocate nothing.
        return substitute ? this : new TileImage(this, true);
    }

    /**
     * The colour of a global pixel at the given zoom level, sampled from this
     * tile. The coordinates are converted to this tile's zoom level and
     * clamped to the tile.
     */
    public int getPixel(long globalX, long globalY, int atZoom) {
        // A coarser tile is read by dividing global pixels by 2^shift. For example, pixel 1000 at
        // zoom 18 becomes 250 on a zoom 16 tile.
        int shift = atZoom - zoom;
        int x = (int) ((globalX >> shift) - (long) tileX * width);
        int y = (int) ((globalY >> shift) - (long) tileY * height);
        // Clamping gives rounded or neighbouring coordinates the edge pixel instead of an index
        // outside the array.
        x = Math.max(0, Math.min(width - 1, x));
        y = Math.max(0, Math.min(height - 1, y));
        return rgb[y * width + x];
    }
}
