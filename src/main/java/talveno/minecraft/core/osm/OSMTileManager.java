package talveno.minecraft.core.osm;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;

import java.io.IOException;

import talveno.minecraft.core.Coordinate;

/**
 * Supplies the OpenStreetMap data of a world, one tile at a time.
 */
public interface OSMTileManager {
	/**
	 * Returns the roads, tracks and watercourses of the tile holding the coordinate, rastered into
	 * world cells: the key of cell (x, y) is {@code (long) y * world.getWorldWidthWc() + x} and the
	 * value the {@link talveno.minecraft.core.HighwayType} code. Cells without a feature are absent.
	 */
	Long2ByteMap getTile(Coordinate topLeft) throws IOException;

	/**
	 * Returns the OSM XML of the tile holding the coordinate, or null when there is no data for it.
	 */
	String getOSMXMLText(Coordinate topLeft) throws IOException;
}
