// Stand-in for GeoTools' org.geotools.api.referencing.FactoryException, written from its caller (TiffFile).
package org.geotools.api.referencing;

/**
 * A failed lookup of a coordinate reference system. The stand-in CRS.lookupEpsgCode never throws it.
 */
public class FactoryException extends Exception {
    private static final long serialVersionUID = 1L;
}
