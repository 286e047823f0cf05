/*
 * Defines a fixed set of named terrain worlds, each with a start coordinate and a latitude and
 * longitude box, and finds the world that contains a given coordinate. The boxes are built by box
 * from south, west, east and north edges. getWorldConfigForCoordinate scans WORLDS in list order
 * and returns the first world whose bounds contain the point, or null.
 */
package talveno.minecraft.terrain3d;

import java.util.List;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.core.GeoRectangle;

public class WorldRegistry {
    private static final Coordinate ECHO_POINT_LOOKOUT = new CoordinateImpl(-33.732721, 150.312021);
    private static final Coordinate GRAND_HIGH_TOPS = new CoordinateImpl(-31.323335, 149.001399);
    private static final Coordinate LIVERPOOL_RANGES_START = new CoordinateImpl(-31.845312, 150.341909);
    private static final Coordinate FITZGERALD_MOUNTAIN = new CoordinateImpl(-32.935157, 149.900670);

    private static final Coordinate YOSEMITE_COVERAGE_CENTRE = new CoordinateImpl(37.694635,-119.551959);

    // Approximate edges of the NSW coverage
    private static final double NSW_WEST = 141.0;
    private static final double NSW_EAST = 154.0;
    private static final double NSW_SOUTH = -37.5;
    private static final double NSW_NORTH = -28.2;

    private static final double NSW_DIVIDE_LONGITUDE = 150.0;
    private static final double NSW_DIVIDE_LATITUDE = -32.25;


    private static final String CODE_AU = "AU" ;
    private static final String CODE_US = "US" ;

    /**
     * Covers latitudes -37.5 to -28.2 and longitudes 150 to 154, so ECHO_POINT_LOOKOUT at (-33.73,
     * 150.31) lies inside it.
     */
    public static WorldConfig BLUE_MOUNTAINS = new WorldConfig("bluemountains",
            "Greater Blue Mountains", CODE_AU, ECHO_POINT_LOOKOUT, box(NSW_SOUTH, NSW_DIVIDE_LONGITUDE, NSW_EAST, NSW_NORTH));

    public static WorldConfig WARRUMBUNGLES = new WorldConfig("warrumbungles",
            "Warrumbungles", CODE_AU, GRAND_HIGH_TOPS, box(NSW_DIVIDE_LATITUDE, NSW_WEST, NSW_DIVIDE_LONGITUDE, NSW_NORTH));

    private static WorldConfig LIVERPOOL_RANGES = new WorldConfig("liverpoolranges",
            "Liverpool Ranges", CODE_AU, LIVERPOOL_RANGES_START, box(-32.2, 149.9, 150.8, -31.4));

    public static WorldConfig SYDNEY_WEST = new WorldConfig("sydneywest",
            "Sydney West", CODE_AU, FITZGERALD_MOUNTAIN, box(NSW_SOUTH, NSW_WEST, NSW_DIVIDE_LONGITUDE, NSW_DIVIDE_LATITUDE));

    /**
     * The arguments follow box's order of south, west, east, north, so 38.0 is the northern edge.
     */
    public static WorldConfig YOSEMITE = new WorldConfig("yosemite",
            "Yosemite National Park", CODE_US, YOSEMITE_COVERAGE_CENTRE, box(37.6483740941739,-119.6101958963824, -119.49379053301638, 38.0));

    private static final Coordinate GRAND_CANYON_COVERAGE_CENTRE = new CoordinateImpl(36.099284,-112.095383);
    public static WorldConfig GRAND_CANYON = new WorldConfig("grandcanyon",
            "Grand Canyon", CODE_US, GRAND_CANYON_COVERAGE_CENTRE, box(35.953019, -112.406777, -111.684426, 36.318863));

    public static WorldConfig MONUMENT_VALLEY = new WorldConfig("monumentvalley",
            "Monument Valley", CODE_US, new CoordinateImpl(37.003909,-110.173253), box(36.795140, -110.270585, -109.950608, 37.089364));

    public static WorldConfig GRAND_TETON = new WorldConfig("grandteton",
            "Grand Teton", CODE_US, new CoordinateImpl(43.860821,-110.677814), box(43.441800, -111.000000, -110.500400, 44.073100));

    public static WorldConfig ZION = new WorldConfig("zion",
            "Zion", CODE_US, new CoordinateImpl(37.217569,-112.974306), box(37.11707221432180, -113.14878249121072, -112.80105291001493, 37.48306109318709));

    public static WorldConfig GUNNISON = new WorldConfig("gunnison",
            "Gunnison", CODE_US, new CoordinateImpl(38.554909,-107.686532), box(38.36328765846246, -107.8756789018774, -107.40395558968032, 38.733728014583996));

    public static WorldConfig ARCHESNP = new WorldConfig("archesnp",
            "Arches National Park", CODE_US, new CoordinateImpl(38.703749,-109.563474), box(38.567431912841734, -109.73727238489586, -109.38490447228781, 38.93203419901384));



    /**
     * Static fields initialise in textual order, so this list must stay below every world it
     * names; List.of throws on null elements. The list order decides which world
     * getWorldConfigForCoordinate returns when boxes overlap or share an edge, such as longitude
     * 150.
     */
    public static final List<WorldConfig> WORLDS = List.of(
            YOSEMITE,
            BLUE_MOUNTAINS,
            SYDNEY_WEST,
            WARRUMBUNGLES,
            GRAND_CANYON,
            MONUMENT_VALLEY,
            GRAND_TETON,
            ZION,
            GUNNISON,
            ARCHESNP
    );

    /**
     * Linear scan with the first match winning; returns null when no world's box contains the
     * coordinate.
     */
    public WorldConfig getWorldConfigForCoordinate(Coordinate targetCoordinate) {
        for (WorldConfig world : WORLDS) {
            if (world.contains(targetCoordinate)) {
                return world;
            }
        }
        return null;
    }

    /**
     * Converts edges into the GeoRectangle form of south latitude, west longitude, longitude span
     * and latitude span. BLUE_MOUNTAINS gives (-37.5, 150.0, 4.0, 9.3).
     */
    private static GeoRectangle box(double southLatitude, double westLongitude, double eastLongitude, double northLatitude) {
        return new GeoRectangle(southLatitude, westLongitude, eastLongitude - westLongitude, northLatitude - southLatitude);
    }

}
