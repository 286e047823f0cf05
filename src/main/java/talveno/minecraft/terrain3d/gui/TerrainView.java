/*
 * Callbacks through which TerrainController drives the window: showing the 3D canvas, reporting
 * new worlds and player moves, and scrolling the map to a bounding box.
 */
package talveno.minecraft.terrain3d.gui;

import com.jme3.math.Vector3f;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.World;
import talveno.osm.GeoRectangle;

public interface TerrainView {
	void show3DCanvas();
	void newWorld(boolean preserveRoute);
	void terrain3DCreated();
	void scrollToBoundingBox(GeoRectangle geoRectangle);
	void playerMoved(Coordinate position, float groundElevation, Vector3f facingDirection);
	void setLocalWorld(World world);
}
