package talveno.minecraft.terrain3d.states;

import talveno.minecraft.core.StateCoordinateSystem;

/**
 * Queensland. Its tiles carry "_DEM_" in their names, followed by the easting and northing in
 * metres ("A_B_C_DEM_456000_6789000.png").
 */
public class Queensland implements StateCoordinateSystem {

    @Override
    public boolean matches(String filename) {
        return filename.contains("_DEM_");
    }
}
