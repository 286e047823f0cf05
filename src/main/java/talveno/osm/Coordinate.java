/*
 * A fixed latitude and longitude pair that the map panel uses for its positions.
 */
package talveno.osm;

/**
 * A latitude/longitude position on the map panel.
 */
public class Coordinate {
	private final double latitude;

	private final double longitude;

	public Coordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public String toString() {
		// Latitude comes first, joined by a bare comma, so 1.5 and 2.0 print as 1.5,2.0.
		return latitude + "," + longitude;
	}
}
