package talveno.minecraft.core;

/**
 * A point read from a GPX file: a track point or a route point.
 */
public class Location extends CoordinateImpl {
	public Location(double latitude, double longitude) {
		super(latitude, longitude);
	}
}
