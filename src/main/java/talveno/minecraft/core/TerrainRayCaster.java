package talveno.minecraft.core;

import com.jme3.math.Vector3f;

public class TerrainRayCaster {
	/**
	 * Coarse sampling interval along the ray. Ground thinner than this along the ray can fall
	 * between two samples and be missed.
	 */
	private static final float STEP = 4;
	
	/**
	 * Each pass halves the bracket, so a 4 unit step narrows to 4 / 2^6 = 0.0625 units.
	 */
	private static final int BISECTIONS = 6;

	/**
	 * Terrain heights below this mean no data. Such points count as above ground, so the ray
	 * passes over them.
	 */
	private static final float HEIGHT_NOT_AVAILABLE = -1000;

	private final World world;

	public TerrainRayCaster(World world) {
		if (world == null) {
			throw new NullPointerException("world");
		}
		this.world = world;
	}
	
	/**
	 * Moves along a ray until it hits the ground and returns this point of intersection. All units must be in world
	 * coordinates (with Y up).
	 * 
	 * If you start the ray below the terrain, it will bring you back to the surface. 
	 * 
	 * Don't pass too large a distance as every step along the ray looks up the terrain height.
	 * 
	 * @param rayStart the start - you may manipulate this freely with no side effects
	 * @param rayDirection the direction should be a unit vector - again, you may manipulate it
	 * @param maxDistance the maximum distance to go; in same units as rayDirection
	 * @return the position where it hit the ground, or null if the ground wasn't found within maxDistance
	 */
	public Vector3f findGround(Vector3f rayStart, Vector3f rayDirection, float maxDistance) {
		// A start at or below the surface is returned as a copy and no search is done.
		if (!isAboveGround(rayStart)) {
			// simply hit start point
			return rayStart.clone();
		}
		
		// The start was just shown to be above ground, so distance 0 is a valid upper bracket.
		float lastAboveDistance = 0;
		// If maxDistance is below STEP, no sample is taken and null is returned.
		for (float distance = STEP; distance <= maxDistance; distance += STEP) {
			if (!isAboveGround(pointAlongRay(rayStart, rayDirection, distance))) {
				// found rough intersection, now hone in
				return bisectToGround(rayStart, rayDirection, lastAboveDistance, distance);
			} else {
				lastAboveDistance = distance;
			}
		}
		// never hit anything - point not available
		return null;
	}
	
	/**
	 * Bisection method to home in on a point on the ground.
	 * 
	 * @param rayStart start of ray
	 * @param rayDirection direction of ray, unit vector
	 * @param aboveDistance a distance above the intersection
	 * @param belowDistance a distance below the intersection
	 * @return the point on the ray at the refined below-ground distance
	 */
	private Vector3f bisectToGround(Vector3f rayStart, Vector3f rayDirection, float aboveDistance, float belowDistance) {
		for (int i=0; i<BISECTIONS; i++) {
			float middleDistance = (aboveDistance + belowDistance) / 2;
			if (isAboveGround(pointAlongRay(rayStart, rayDirection, middleDistance))) {
				aboveDistance = middleDistance;
			} else {
				belowDistance = middleDistance;
			}
		}
		
		// Returns the below-ground end, so the result never lies above the surface.
		return pointAlongRay(rayStart, rayDirection, belowDistance);
	}

	
	private boolean isAboveGround(Vector3f point) {
		// Only x and z pick the terrain cell, truncated toward zero. Y is compared against the
		// height.
		Point ascCoordinate = world.translateWorldToAscCoordinate((int) point.x, (int) point.z); 
		float realHeight = world.getElevationRepository().getTerrainHeight(ascCoordinate);
		if (realHeight < HEIGHT_NOT_AVAILABLE) {
			return true; // don't dig, just hover above it
		}
		// A point exactly on the surface counts as ground.
		return point.y > world.getElevationRepository().convertRealHeightToWorldHeight(realHeight);
	}

	private static Vector3f pointAlongRay(Vector3f rayStart, Vector3f rayDirection, float distance) {
		// mult builds a new vector and addLocal changes only that one, so the caller's vectors are
		// untouched.
		return rayDirection.mult(distance).addLocal(rayStart);
	}
}
