/*
 * Declares a latitude and longitude pair, and derives the great-circle distance between two of
 * them on a spherical Earth.
 */
package talveno.minecraft.core;

/**
 * A GPS position in decimal degrees.
 */
public interface Coordinate {
	double EARTH_RADIUS_METRES = 6371008.8;

	double getLatitude();

	double getLongitude();

	/**
	 * The great-circle (haversine) distance to another coordinate.
	 */
	default double distanceInMetres(Coordinate other) {
		double lat1 = Math.toRadians(getLatitude());
		double lat2 = Math.toRadians(other.getLatitude());
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(other.getLongitude() - getLongitude());
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Clamping at 1 keeps asin defined when rounding lifts the root slightly above 1 near
		// antipodal points.
		return 2 * EARTH_RADIUS_METRES * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
