/*
 * Stores a fixed latitude and longitude and turns them into and back from comma-separated text.
 */
package talveno.minecraft.core;

public class CoordinateImpl implements Coordinate {
	private final double latitude;

	private final double longitude;

	public CoordinateImpl(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Reads back what {@link #toString()} writes: "latitude,longitude".
	 */
	public static CoordinateImpl fromCommaString(String text) {
		// Exactly two fields are required; "-33.8, 151.2" parses because each part is trimmed.
		String[] parts = text.split(",");
		if (parts.length != 2) {
			throw new IllegalArgumentException("Expected \"latitude,longitude\" but got " + text);
		}
		return new CoordinateImpl(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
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
		// Double's own text form, such as "-33.8,151.2", parses back to the same values.
		return latitude + "," + longitude;
	}
}
