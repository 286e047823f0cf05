// Stand-in for GeoTools' org.geotools.geometry.GeneralBounds, written from its caller (TiffFile).
package org.geotools.geometry;

import java.awt.geom.Rectangle2D;

/**
 * The extent of a coverage in map units (x east, y north).
 */
public class GeneralBounds {
    private final Rectangle2D rectangle;

    public GeneralBounds(Rectangle2D rectangle) {
        this.rectangle = (Rectangle2D) rectangle.clone();
    }

    /** The extent with (x, y) its minimum, i.e. south-west, corner. */
    public Rectangle2D toRectangle2D() {
        return (Rectangle2D) rectangle.clone();
    }
}
