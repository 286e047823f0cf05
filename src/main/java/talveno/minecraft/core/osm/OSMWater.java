package talveno.minecraft.core.osm;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import talveno.minecraft.core.ArcAsciiFile;
import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.core.CoordinateTranslator;
import talveno.minecraft.core.Point;

/**
 * Finds the cells of an elevation tile that rivers and streams run through.
 */
public class OSMWater {
	private final OSMTileManager osmTileManager;

	private final CoordinateTranslator coordinateTranslator;

	private final ArcAsciiFile arcFile;

	public OSMWater(OSMTileManager osmTileManager, CoordinateTranslator coordinateTranslator, ArcAsciiFile arcFile) {
		this.osmTileManager = osmTileManager;
		this.coordinateTranslator = coordinateTranslator;
		this.arcFile = arcFile;
	}

	/**
	 * Returns the watercourse cells of the tile, laid out like its data: [col][row] with row 0 at
	 * the north edge. The OSM data is that of the OSM tiles holding the tile's four corners, so an
	 * OSM tile must be larger than an elevation tile.
	 *
	 * @param asc a point in the tile; the tile's extent comes from its file
	 * @return the grid, or null when no watercourse crosses the tile or there is no OSM data
	 */
	public boolean[][] getCreekData(Point asc) throws IOException {
		int cellSize = arcFile.getCellSize();
		int columns = arcFile.getNumberOfColumns();
		int rows = arcFile.getNumberOfRows();
		int west = arcFile.getXllcorner();
		int south = arcFile.getYllcorner();
		int east = west + columns * cellSize;
		int north = south + rows * cellSize;

		// Corners sharing an OSM tile yield equal text, which the set keeps once.
		Set<String> xmlTexts = new LinkedHashSet<>();
		int[][] corners = {{west, north}, {east, north}, {west, south}, {east, south}};
		for (int[] corner : corners) {
			String xml = osmTileManager.getOSMXMLText(coordinateTranslator.convertAscToGps(corner[0], corner[1]));
			if (xml != null) {
				xmlTexts.add(xml);
			}
		}

		boolean[][] result = new boolean[columns][rows];
		boolean found = false;
		for (String xml : xmlTexts) {
			for (OSMFeatureAdder.Way way : OSMFeatureAdder.readWays(xml)) {
				if (!way.isWatercourse()) {
					continue;
				}
				Point previous = null;
				for (int i = 0; i < way.latitudes().length; i++) {
					Point point = coordinateTranslator.convertGpsToAsc(new CoordinateImpl(way.latitudes()[i], way.longitudes()[i]));
					// Column counted east from the west edge, row counted south from the north edge.
					Point cell = new Point(Math.floorDiv(point.getX() - west, cellSize),
							rows - 1 - Math.floorDiv(point.getY() - south, cellSize));
					if (previous != null) {
						found |= markLine(result, previous, cell);
					}
					previous = cell;
				}
			}
		}
		return found ? result : null;
	}

	private static boolean markLine(boolean[][] grid, Point from, Point to) {
		// A segment wholly beyond one edge of the tile is skipped without walking its cells.
		if (Math.max(from.getX(), to.getX()) < 0 || Math.min(from.getX(), to.getX()) >= grid.length
				|| Math.max(from.getY(), to.getY()) < 0 || Math.min(from.getY(), to.getY()) >= grid[0].length) {
			return false;
		}
		boolean[] marked = {false};
		OSMFeatureAdder.forEachCellOnLine(from.getX(), from.getY(), to.getX(), to.getY(), (col, row) -> {
			if (col >= 0 && col < grid.length && row >= 0 && row < grid[col].length) {
				grid[col][row] = true;
				marked[0] = true;
			}
		});
		return marked[0];
	}
}
