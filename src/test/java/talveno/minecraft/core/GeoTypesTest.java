/*
 * Checks the geometry of GeoRectangle and CoordinateImpl. A box is built from its south-west
 * corner plus a width in longitude and a height in latitude, and it yields its corners and centre.
 * Containment includes the edges, intersection needs overlap on both axes, and bounding boxes are
 * taken over unordered points. Distance is measured in metres, and a coordinate's comma text
 * round-trips exactly.
 */
package talveno.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GeoTypesTest {

	@Test
	void rectangleCornersHaveNorthOnTopAndContainmentIsInclusive() {
		// As WorldRegistry.box(S, W, E, N) builds it.
		GeoRectangle box = new GeoRectangle(-34.0, 150.0, 1.0, 0.5);
		// South edge -34 plus height 0.5 gives the top at -33.5; west edge 150 plus width 1 gives
		// the east edge at 151.
		assertEquals(-33.5, box.getTopLeft().getLatitude());
		assertEquals(150.0, box.getTopLeft().getLongitude());
		assertEquals(151.0, box.getBottomRight().getLongitude());
		assertEquals(-34.0, box.getBottomRight().getLatitude());
		// The centre latitude is the mean of -34 and -33.5.
		assertEquals(-33.75, box.getCentreCoordinate().getLatitude());
		// The top-right corner itself counts as inside.
		assertTrue(box.contains(new CoordinateImpl(-33.5, 151.0)));
		assertFalse(box.contains(new CoordinateImpl(-34.01, 150.5)));
		assertFalse(box.contains(new CoordinateImpl(-33.7, 151.01)));
	}

	@Test
	void intersectionNeedsOverlapOnBothAxes() {
		GeoRectangle box = new GeoRectangle(-34.0, 150.0, 1.0, 1.0);
		// Longitudes 150.9 to 152.9 overlap 150 to 151 and the latitudes overlap too; a box
		// starting at 151.1 lies east of the edge, and one spanning -36 to -34.5 lies south of -34
		// although its longitudes overlap.
		assertTrue(box.intersects(new GeoRectangle(-33.5, 150.9, 2.0, 2.0)));
		assertFalse(box.intersects(new GeoRectangle(-33.5, 151.1, 2.0, 2.0)));
		assertFalse(box.intersects(new GeoRectangle(-36.0, 150.5, 1.0, 1.5)));
	}

	@Test
	void boundingBoxOfRotatedCornersHoldsThemAll() {
		Coordinate a = new CoordinateImpl(-33.9, 150.2);
		Coordinate b = new CoordinateImpl(-33.6, 150.1);
		Coordinate c = new CoordinateImpl(-33.7, 150.6);
		// Each minimum and maximum comes from a different point, so none of the three points is a
		// corner on its own.
		GeoRectangle box = GeoRectangle.getBoundingBox(a, b, c);
		assertEquals(-33.9, box.getLatitude(), 1e-12);
		assertEquals(150.1, box.getLongitude(), 1e-12);
		assertEquals(-33.6, box.getMaxY(), 1e-12);
		assertEquals(150.6, box.getMaxX(), 1e-12);
	}

	@Test
	void distanceBetweenSydneyAndMelbourne() {
		Coordinate sydney = new CoordinateImpl(-33.8688, 151.2093);
		Coordinate melbourne = new CoordinateImpl(-37.8136, 144.9631);
		// About 713 km, with 2 km allowed either way; a point's distance to itself is zero.
		assertEquals(713_400, sydney.distanceInMetres(melbourne), 2_000);
		assertEquals(0, sydney.distanceInMetres(sydney), 1e-6);
	}

	@Test
	void coordinateTextRoundTripsAsPreferencesStoreIt() {
		Coordinate original = new CoordinateImpl(-33.712345678, 150.301234567);
		// The comparison is exact, so every decimal printed by toString must come back from the
		// parse.
		Coordinate back = CoordinateImpl.fromCommaString(original.toString());
		assertEquals(original.getLatitude(), back.getLatitude());
		assertEquals(original.getLongitude(), back.getLongitude());
	}
}
