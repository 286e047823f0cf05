// Stand-in for GeoTools' org.geotools.api.parameter.ParameterValueGroup, written from its caller (TiffFile).
package org.geotools.api.parameter;

/**
 * Projection parameters by name (central_meridian, false_easting, false_northing, scale_factor).
 */
public interface ParameterValueGroup {
    ParameterValue parameter(String name) throws ParameterNotFoundException;
}
