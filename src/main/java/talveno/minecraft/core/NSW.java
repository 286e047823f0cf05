package talveno.minecraft.core;

import com.google.common.base.Splitter;

import java.util.List;

/**
 * New South Wales. Its tiles are named with the key as the second '_' field, three digits of
 * easting km then four of northing km ("NAME_3186250_2m.png"), and lie between latitudes
 * -37.5 and -28.2 (States.isInNsw), that is northings of about 5840 to 6880 km.
 */
public class NSW implements StateCoordinateSystem {

    private static final int MIN_NORTHING_KM = 5800;
    private static final int MAX_NORTHING_KM = 6900;

    @Override
    public boolean matches(String filename) {
        return hasKeyWithNorthing(filename, MIN_NORTHING_KM, MAX_NORTHING_KM);
    }

    /**
     * True when the name has an NSW-style key whose northing in km lies from min (inclusive) to
     * max (exclusive). Tasmania names its tiles the same way.
     */
    public static boolean hasKeyWithNorthing(String filename, int minNorthingKm, int maxNorthingKm) {
        List<String> fields = Splitter.on('_').splitToList(filename);
        if (fields.size() < 2 || !fields.get(1).matches("\\d{7}")) {
            return false;
        }
        int northingKm = Integer.parseInt(fields.get(1).substring(3));
        return northingKm >= minNorthingKm && northingKm < maxNorthingKm;
    }
}
