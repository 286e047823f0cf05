package talveno.osm;

/**
 * A latitude/longitude box on the map panel: (latitude, longitude) is the south-west corner, width the longitude span
 * and height the latitude span.
 */
public class GeoRectangle {
	private final double latitude;

	private final double longitude;

	private final double width;

	private final double height;

	public GeoRectangle(double latitude, double longitude, double width, double height) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.width = width;
		this.height = height;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getMaxX() {
		return longitude + width;
	}

	public double getMaxY() {
		return latitude + height;
	}

	public Coordinate getCentreCoordinate() {
		return new Coordinate(latitude + height / 2, longitude + width / 2);
	}
}
