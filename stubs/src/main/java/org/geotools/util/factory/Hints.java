// Stand-in for GeoTools' org.geotools.util.factory.Hints, written from its one caller (TiffFile), which passes an
// empty instance to GeoTiffReader.
package org.geotools.util.factory;

/**
 * Reader hints; TiffFile only ever passes an empty set, so this carries none.
 */
public class Hints {
}
