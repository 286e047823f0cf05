// Stand-in for GeoTools' org.geotools.api.parameter.ParameterValue, written from its caller (TiffFile).
package org.geotools.api.parameter;

/**
 * One numeric projection parameter.
 */
public interface ParameterValue {
    double doubleValue();
}
