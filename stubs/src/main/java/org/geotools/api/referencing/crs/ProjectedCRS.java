// Stand-in for GeoTools' org.geotools.api.referencing.crs.ProjectedCRS, written from its caller (TiffFile).
package org.geotools.api.referencing.crs;

import org.geotools.api.referencing.operation.Conversion;

/**
 * A map projection of a geographic (base) system.
 */
public interface ProjectedCRS extends CoordinateReferenceSystem {
    Conversion getConversionFromBase();

    /** The geographic system projected, identified by its datum's EPSG code (e.g. 4283 for GDA94). */
    CoordinateReferenceSystem getBaseCRS();
}
