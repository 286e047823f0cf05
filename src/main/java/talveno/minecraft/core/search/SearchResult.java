/*
 * A search hit that exposes a name, a type and a view rectangle, and prints as "name (type)".
 */
package talveno.minecraft.core.search;

import talveno.minecraft.core.GeoRectangle;

public abstract class SearchResult {
    public abstract String getName();

    public abstract String getType();

    public abstract GeoRectangle getViewWindow();

    @Override
    public String toString() {
        return getName() + " (" + getType() + ")";
    }
}
