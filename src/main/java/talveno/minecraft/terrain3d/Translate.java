/*
 * Converts core points and boxes into the map panel's types, copying latitude and longitude
 * unchanged.
 */
package talveno.minecraft.terrain3d;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.GeoRectangle;

/**
 * Converts the core geographic types to the map panel's.
 */
public class Translate {
	private Translate() {
	}

	public static talveno.osm.Coordinate toOsm(Coordinate coordinate) {
		return new talveno.osm.Coordinate(coordinate.getLatitude(), coordinate.getLongitude());
	}

	public static talveno.osm.GeoRectangle toOsm(GeoRectangle rectangle) {
		// Maximum edges become spans, so longitude 150 to 151.5 gives width 1.5.
		return new talveno.osm.GeoRectangle(rectangle.getLatitude(), rectangle.getLongitude(),
				rectangle.getMaxX() - rectangle.getLongitude(), rectangle.getMaxY() - rectangle.getLatitude());
	}
}
