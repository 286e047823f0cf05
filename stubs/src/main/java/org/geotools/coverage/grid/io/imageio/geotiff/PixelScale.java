// Stand-in for GeoTools' org.geotools.coverage.grid.io.imageio.geotiff.PixelScale, written from its caller
// (TiffFile).
package org.geotools.coverage.grid.io.imageio.geotiff;

/**
 * The GeoTIFF ModelPixelScale: map units per pixel.
 */
public class PixelScale {
    private final double scaleX;

    public PixelScale(double scaleX) {
        this.scaleX = scaleX;
    }

    /** Map units per pixel along a row. */
    public double getScaleX() {
        return scaleX;
    }
}
