// Stand-in for GeoTools' org.geotools.geometry.jts.ReferencedEnvelope, written from its caller (TiffFile).
package org.geotools.geometry.jts;

/**
 * A two-dimensional extent in map units.
 */
public class ReferencedEnvelope {
    private final double minX;

    private final double maxX;

    public ReferencedEnvelope(double minX, double maxX) {
        this.minX = minX;
        this.maxX = maxX;
    }

    public double getWidth() {
        return maxX - minX;
    }
}
