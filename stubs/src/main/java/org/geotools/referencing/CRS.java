// Stand-in for GeoTools' org.geotools.referencing.CRS, written from its caller (TiffFile).
package org.geotools.referencing;

import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.ReferenceIdentifier;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;

/**
 * EPSG look-up. There is no EPSG database here: only codes the system already carries are found.
 */
public final class CRS {
    private CRS() {
    }

    /**
     * Returns the first numeric identifier of the system, or null when it has none. The full scan of the EPSG
     * database that {@code fullScan} asks for is not available, so the flag is ignored.
     */
    public static Integer lookupEpsgCode(CoordinateReferenceSystem crs, boolean fullScan) throws FactoryException {
        for (ReferenceIdentifier identifier : crs.getIdentifiers()) {
            try {
                return Integer.valueOf(identifier.getCode());
            } catch (NumberFormatException e) {
                // not an EPSG code, try the next
            }
        }
        return null;
    }
}
