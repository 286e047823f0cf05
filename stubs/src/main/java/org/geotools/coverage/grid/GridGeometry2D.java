// Stand-in for GeoTools' org.geotools.coverage.grid.GridGeometry2D, written from its caller (TiffFile).
package org.geotools.coverage.grid;

import org.geotools.geometry.jts.ReferencedEnvelope;

/**
 * Where a grid coverage lies.
 */
public class GridGeometry2D {
    private final ReferencedEnvelope envelope;

    public GridGeometry2D(ReferencedEnvelope envelope) {
        this.envelope = envelope;
    }

    public ReferencedEnvelope getEnvelope2D() {
        return envelope;
    }
}
