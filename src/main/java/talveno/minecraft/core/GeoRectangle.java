/*
 * A latitude/longitude box kept as its south-west corner plus longitude and latitude spans. Every
 * corner, the centre and the east and north edges are derived from those four values.
 * getBoundingBox builds a box from coordinates, and the containment and overlap tests include the
 * edges.
 */
package talveno.minecraft.core;

/**
 * A latitude/longitude box. (latitude, longitude) is the south-west corner, width is the longitude span and height the
 * latitude span; "top" is north.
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

	/**
	 * The smallest rectangle holding all the given coordinates.
	 */
	public static GeoRectangle getBoundingBox(Coordinate... coordinates) {
		// Starting each bound at the opposite extreme lets the first coordinate set all four. With
		// no coordinates, the corner stays at MAX_VALUE and both spans come out as negative
		// infinity.
		double south = Double.MAX_VALUE, west = Double.MAX_VALUE, north = -Double.MAX_VALUE, east = -Double.MAX_VALUE;
		for (Coordinate c : coordinates) {
			south = Math.min(south, c.getLatitude());
			north = Math.max(north, c.getLatitude());
			west = Math.min(west, c.getLongitude());
			east = Math.max(east, c.getLongitude());
		}
		// Example: (-33, 151) and (-34, 150.5) give south -34, west 150.5, width 0.5 and height 1.
		return new GeoRectangle(south, west, east - west, north - south);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * The east edge's longitude; getMaxY below is the north edge's latitude.
	 */
	public double getMaxX() {
		return longitude + width;
	}

	public double getMaxY() {
		return latitude + height;
	}

	public Coordinate getTopLeft() {
		return new CoordinateImpl(getMaxY(), longitude);
	}

	public Coordinate getTopRight() {
		return new CoordinateImpl(getMaxY(), getMaxX());
	}

	public Coordinate getBottomLeft() {
		return new CoordinateImpl(latitude, longitude);
	}

	public Coordinate getBottomRight() {
		return new CoordinateImpl(latitude, getMaxX());
	}

	public Coordinate getCentreCoordinate() {
		return new CoordinateImpl(latitude + height / 2, longitude + width / 2);
	}

	/**
	 * Points on any edge count as inside.
	 */
	public boolean contains(Coordinate c) {
		return c.getLatitude() >= latitude && c.getLatitude() <= getMaxY()
				&& c.getLongitude() >= longitude && c.getLongitude() <= getMaxX();
	}

	/**
	 * Boxes that only touch at an edge or a corner also count as intersecting.
	 */
	public boolean intersects(GeoRectangle other) {
		return other.longitude <= getMaxX() && other.getMaxX() >= longitude
				&& other.latitude <= getMaxY() && other.getMaxY() >= latitude;
	}

	/**
	 * The box as "south,west,north,east".
	 */
	public String printBoundingBox() {
		return latitude + "," + longitude + "," + getMaxY() + "," + getMaxX();
	}

	@Override
	public String toString() {
		return "GeoRectangle[" + printBoundingBox() + "]";
	}
}
