// Stand-in for GeoTools' org.geotools.api.referencing.ReferenceIdentifier, written from its caller (TiffFile).
package org.geotools.api.referencing;

/**
 * A name or code of a reference system, such as "28356" or "GDA94 / MGA zone 56".
 */
public interface ReferenceIdentifier {
    String getCode();
}
