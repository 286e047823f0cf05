// Stand-in for GeoTools' org.geotools.api.referencing.operation.Conversion, written from its caller (TiffFile).
package org.geotools.api.referencing.operation;

import org.geotools.api.parameter.ParameterValueGroup;

/**
 * The projection from a base geographic system, described by its parameters.
 */
public interface Conversion {
    ParameterValueGroup getParameterValues();
}
