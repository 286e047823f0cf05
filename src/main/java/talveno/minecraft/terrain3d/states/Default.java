package talveno.minecraft.terrain3d.states;

import java.util.Locale;

import talveno.minecraft.core.StateCoordinateSystem;

/**
 * Any other region: matches every elevation file (.asc, .tif, .tiff, .png, .jxl), so it is the
 * last resort of States.getMatchingState.
 */
public class Default implements StateCoordinateSystem {

    @Override
    public boolean matches(String filename) {
        String name = filename.toLowerCase(Locale.ROOT);
        return name.endsWith(".asc") || name.endsWith(".tif") || name.endsWith(".tiff") ||
                name.endsWith(".png") || name.endsWith(".jxl");
    }
}
