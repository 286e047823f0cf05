// Stand-in for GeoTools' org.geotools.coverage.grid.GridCoverage2D, written from its caller (TiffFile).
package org.geotools.coverage.grid;

import java.awt.image.RenderedImage;

/**
 * A raster image with the extent it covers. Row 0 of the image is the north edge.
 */
public class GridCoverage2D {
    private final RenderedImage image;

    private final GridGeometry2D gridGeometry;

    public GridCoverage2D(RenderedImage image, GridGeometry2D gridGeometry) {
        this.image = image;
        this.gridGeometry = gridGeometry;
    }

    public RenderedImage getRenderedImage() {
        return image;
    }

    public GridGeometry2D getGridGeometry() {
        return gridGeometry;
    }
}
