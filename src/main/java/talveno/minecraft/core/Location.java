package talveno.minecraft.core;

/**
 * A point read from a GPX file: a track point or a route point.
 */
public class Location implements Coordinate {
	private final double latitude;

	private final double longitude;

	public Location(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
