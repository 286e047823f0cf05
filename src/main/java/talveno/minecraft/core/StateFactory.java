package talveno.minecraft.core;

import java.io.File;

/**
 * Picks the region of a folder of elevation data from its file names.
 */
public interface StateFactory {

    StateCoordinateSystem getMatchingState(File folder);
}
