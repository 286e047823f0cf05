// Stand-in for GeoTools' org.geotools.api.referencing.crs.CoordinateReferenceSystem, written from its caller
// (TiffFile).
package org.geotools.api.referencing.crs;

import java.util.Set;

import org.geotools.api.referencing.ReferenceIdentifier;

/**
 * A coordinate reference system known by a name and, when the file gives one, its EPSG code.
 */
public interface CoordinateReferenceSystem {
    ReferenceIdentifier getName();

    /** The EPSG codes of this system; empty when unknown. */
    Set<ReferenceIdentifier> getIdentifiers();
}
