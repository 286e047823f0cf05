package talveno.minecraft.terrain3d.states;

import talveno.minecraft.core.NSW;
import talveno.minecraft.core.StateCoordinateSystem;

/**
 * Tasmania. Its tiles are named like those of NSW, with the key as the second '_' field (three
 * digits of easting km then four of northing km), and lie between latitudes -44 and -39.2
 * (States.isInTasmania), that is northings of about 5120 to 5660 km.
 */
public class Tasmania implements StateCoordinateSystem {

    private static final int MIN_NORTHING_KM = 5100;
    private static final int MAX_NORTHING_KM = 5700;

    @Override
    public boolean matches(String filename) {
        return NSW.hasKeyWithNorthing(filename, MIN_NORTHING_KM, MAX_NORTHING_KM);
    }
}
