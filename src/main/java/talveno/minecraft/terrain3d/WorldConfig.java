/*
 * Describes one named world: a key, a description, a country code, a default start coordinate and
 * the geographic rectangle it covers.
 */
package talveno.minecraft.terrain3d;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.GeoRectangle;

public class WorldConfig {

    private String key;

    private String description;

    private Coordinate defaultStartLocation;

    private GeoRectangle bounds;
    private String countryCode;

    public WorldConfig(String key,
                       String description,
                       String countryCode,
                       Coordinate defaultStartLocation,
                       GeoRectangle bounds) {
        this.key = key;
        this.description = description;
        this.countryCode = countryCode;
        this.defaultStartLocation = defaultStartLocation;
        this.bounds = bounds;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public Coordinate getDefaultStartLocation() {
        return defaultStartLocation;
    }

    public GeoRectangle getBounds() {
        return bounds;
    }

    /**
     * Membership depends only on the bounds rectangle, so bounds must be non-null for this check.
     */
    public boolean contains(Coordinate coordinate) {
        return bounds.contains(coordinate);
    }

    public String getCountryCode() {
        return countryCode;
    }
}
