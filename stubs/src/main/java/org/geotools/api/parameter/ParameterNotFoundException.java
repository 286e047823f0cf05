// Stand-in for GeoTools' org.geotools.api.parameter.ParameterNotFoundException, written from its caller (TiffFile).
package org.geotools.api.parameter;

/**
 * Thrown by {@link ParameterValueGroup#parameter(String)} when the group has no parameter of that name.
 */
public class ParameterNotFoundException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public ParameterNotFoundException(String parameterName) {
        super("No parameter named " + parameterName);
    }
}
