/*
 * Recognises US data files by a "USGS" name prefix and otherwise behaves as Default.
 */
package talveno.minecraft.terrain3d.states;

import talveno.minecraft.core.StateCoordinateSystem;

public class USA extends Default implements StateCoordinateSystem {
    @Override
    public boolean matches(String filename) {
        return filename.startsWith("USGS");
    }
}
