package talveno.minecraft.core;

/**
 * A region whose elevation data has its own file naming, map sources and projection.
 */
public interface StateCoordinateSystem {

    /**
     * @return true if a file of this name belongs to this region's data
     */
    boolean matches(String filename);
}
