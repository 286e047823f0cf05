package talveno.minecraft.terrain3d.states;

import com.google.common.base.Splitter;

import java.util.List;

import talveno.minecraft.core.StateCoordinateSystem;

/**
 * Tasmania. Its tiles are named like those of NSW, with the key as the second '_' field (seven
 * digits of easting km then northing km), and lie between latitudes -44 and -39.2
 * (States.isInTasmania), that is northings of about 5120 to 5660 km.
 */
public class Tasmania implements StateCoordinateSystem {

    private static final int MIN_NORTHING_KM = 5100;
    private static final int MAX_NORTHING_KM = 5700;

    @Override
    public boolean matches(String filename) {
        List<String> fields = Splitter.on('_').splitToList(filename);
        if (fields.size() < 2 || !fields.get(1).matches("\\d{7}")) {
            return false;
        }
        int northingKm = Integer.parseInt(fields.get(1).substring(3));
        return northingKm >= MIN_NORTHING_KM && northingKm < MAX_NORTHING_KM;
    }
}
