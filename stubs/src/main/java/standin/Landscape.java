/*
 * Part of the stand-in servers (see StandInServer): the computed landscape that stands in for the
 * real elevation survey data and OpenStreetMap features around one place. Every answer of the
 * stand-ins but the place search is computed from the formulas here, so terrain tiles, vegetation,
 * water levels, OSM ways and satellite shading agree with each other.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.CoordinateTranslator;
import talveno.minecraft.core.GeoRectangle;
import talveno.minecraft.core.Point;

/**
 * Hills, a north-south valley with a stream, a dammed lake in the valley south of the site and an
 * east-west road north of it, all laid out in the projected metres of the UTM zone of the site.
 */
public final class Landscape {
	/** Tiles are served this far each way around the site. */
	static final int RADIUS = 4000;
	static final int TILE_METRES = 2000;
	static final int CELL = 2;
	static final int CELLS = TILE_METRES / CELL;

	private static final double BASE = 700;
	private static final int FEATURE_REACH = RADIUS + 1000;
	private static final double LAKE_DY = -1800;
	private static final double LAKE_RX = 350;
	private static final double LAKE_RY = 600;
	private static final double ROAD_DY = 700;

	/** OSM node and way ids of this landscape start here. */
	private final long idBase;
	private final String name;
	private final Coordinate site;
	private final String epsg;
	private final CoordinateTranslator translator;
	private final int siteX;
	private final int siteY;
	private final double lakeX;
	private final double lakeY;
	private final int lakeLevel;

	private List<OsmWay> ways;

	Landscape(String name, Coordinate site, long idBase) {
		this.name = name;
		this.idBase = idBase;
		this.site = site;
		epsg = epsgFor(site.getLatitude(), site.getLongitude());
		translator = CoordinateTranslator.getCoordinateTranslatorFromEPSGCode(epsg);
		Point projected = translator.convertGpsToAsc(site);
		siteX = projected.getX();
		siteY = projected.getY();
		lakeY = siteY + LAKE_DY;
		lakeX = siteX + valleyOffset(LAKE_DY);
		lakeLevel = (int) Math.round(landElevation(lakeX, lakeY)) + 6;
	}

	/**
	 * The UTM zone of the longitude: GDA94 MGA (283zz) in Australia, NAD83 (269zz) in North
	 * America, WGS 84 (326zz north, 327zz south) elsewhere.
	 */
	static String epsgFor(double latitude, double longitude) {
		int zone = Math.min(60, (int) Math.floor((longitude + 180) / 6) + 1);
		int prefix;
		if (latitude < 0) {
			prefix = longitude >= 108 && longitude <= 160 ? 283 : 327;
		} else {
			prefix = longitude >= -170 && longitude <= -50 ? 269 : 326;
		}
		return String.valueOf(prefix * 100 + zone);
	}

	Coordinate getSite() {
		return site;
	}

	String getEpsg() {
		return epsg;
	}

	public CoordinateTranslator getTranslator() {
		return translator;
	}

	/** The lake's surface in metres, a whole number so the PNG stores it exactly. */
	public int getLakeLevel() {
		return lakeLevel;
	}

	/** The middle of the lake in projected metres. */
	public Point getLakeCentre() {
		return new Point((int) Math.round(lakeX), (int) Math.round(lakeY));
	}

	/** West, south, east and north edges in projected metres of the served tiles. */
	int[] getServedArea() {
		int west = Math.floorDiv(siteX - RADIUS, TILE_METRES) * TILE_METRES;
		int south = Math.floorDiv(siteY - RADIUS, TILE_METRES) * TILE_METRES;
		int east = Math.floorDiv(siteX + RADIUS, TILE_METRES) * TILE_METRES + TILE_METRES;
		int north = Math.floorDiv(siteY + RADIUS, TILE_METRES) * TILE_METRES + TILE_METRES;
		return new int[] {west, south, east, north};
	}

	/** The GPS box around the served tiles. */
	GeoRectangle getServedBounds() {
		int[] area = getServedArea();
		return GeoRectangle.getBoundingBox(gps(area[0], area[1]), gps(area[0], area[3]), gps(area[2], area[1]),
				gps(area[2], area[3]));
	}

	/** The lower-left corners of the served tiles. */
	List<Point> getTileCorners() {
		int[] area = getServedArea();
		List<Point> result = new ArrayList<>();
		for (int x = area[0]; x < area[2]; x += TILE_METRES) {
			for (int y = area[1]; y < area[3]; y += TILE_METRES) {
				result.add(new Point(x, y));
			}
		}
		return result;
	}

	/** Whether a tile with this lower-left corner holds part of the lake. */
	boolean tileHoldsLake(Point corner) {
		return lakeX + LAKE_RX > corner.getX() && lakeX - LAKE_RX < corner.getX() + TILE_METRES
				&& lakeY + LAKE_RY > corner.getY() && lakeY - LAKE_RY < corner.getY() + TILE_METRES;
	}

	/**
	 * The elevation in metres at a projected position: the land, with the lake's flat surface and
	 * its shore (a dam where the valley falls away) replacing it near the lake.
	 */
	double elevation(double x, double y) {
		double land = landElevation(x, y);
		double r = lakeDistance(x, y);
		if (r < 1) {
			return lakeLevel;
		}
		if (r < 1.6) {
			double s = (r - 1) / 0.6;
			s = s * s * (3 - 2 * s);
			return Math.max(lakeLevel + (land - lakeLevel) * s, lakeLevel + 0.5);
		}
		return land;
	}

	/** The elevation of the cell holding the projected point, as the PNG tiles give it before rounding. */
	public double cellElevation(int x, int y) {
		return elevation(Math.floorDiv(x, CELL) * CELL + CELL / 2.0, Math.floorDiv(y, CELL) * CELL + CELL / 2.0);
	}

	boolean isLake(double x, double y) {
		return lakeDistance(x, y) < 1;
	}

	private double lakeDistance(double x, double y) {
		double ex = (x - lakeX) / LAKE_RX;
		double ey = (y - lakeY) / LAKE_RY;
		return Math.sqrt(ex * ex + ey * ey);
	}

	private double landElevation(double x, double y) {
		double dx = x - siteX;
		double dy = y - siteY;
		double hills = 70 * Math.sin(dx / 830) * Math.cos(dy / 1070) + 35 * Math.sin((dx + 0.6 * dy) / 1900)
				+ 15 * Math.cos((dx - dy) / 530);
		double fromValley = (dx - valleyOffset(dy)) / 520;
		double valley = 110 * Math.exp(-fromValley * fromValley);
		double region = 350 * Math.sin(x / 37000) * Math.cos(y / 53000);
		return BASE + region + hills - valley + 0.012 * dy;
	}

	/** The valley floor's east offset from the site at a north offset. */
	private static double valleyOffset(double dy) {
		return 900 + 350 * Math.sin(dy / 1600);
	}

	private double roadY(double x) {
		return siteY + ROAD_DY + 250 * Math.sin((x - siteX) / 1300);
	}

	/** Whether a tree may grow here: dry land off the road and stream. */
	boolean isOpenLand(double x, double y) {
		return lakeDistance(x, y) >= 1.1 && Math.abs(y - roadY(x)) > 6 && !isStream(x, y, 4);
	}

	boolean isRoad(double x, double y, double halfWidth) {
		return Math.abs(y - roadY(x)) <= halfWidth && Math.abs(x - siteX) <= FEATURE_REACH;
	}

	boolean isStream(double x, double y, double halfWidth) {
		double dy = y - siteY;
		return Math.abs(x - siteX - valleyOffset(dy)) <= halfWidth && dy >= LAKE_DY + LAKE_RY && dy <= FEATURE_REACH;
	}

	/**
	 * The height of the tree top in the cell at (column, row) of the grid of 2 m cells, or 0 for
	 * none: a pseudo-random fifth of the open cells, 5 to 17 m tall, placed at the cell's middle.
	 */
	double treeTop(long column, long row) {
		double x = column * CELL + CELL / 2.0;
		double y = row * CELL + CELL / 2.0;
		long hash = mix(column * 0x9E3779B97F4A7C15L + row);
		if ((hash & 0xFF) >= 50 || !isOpenLand(x, y)) {
			return 0;
		}
		return elevation(x, y) + 5 + ((hash >>> 8) & 0xFFF) / 4096.0 * 12;
	}

	private static long mix(long z) {
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return z ^ (z >>> 31);
	}

	/** The road and the stream, with their nodes every 100 m, in GPS coordinates. */
	public synchronized List<OsmWay> getWays() {
		if (ways == null) {
			List<Coordinate> road = new ArrayList<>();
			for (int dx = -FEATURE_REACH; dx <= FEATURE_REACH; dx += 100) {
				road.add(gps(siteX + dx, roadY(siteX + dx)));
			}
			List<Coordinate> stream = new ArrayList<>();
			// From the north down the valley into the lake.
			for (double dy = FEATURE_REACH; dy >= LAKE_DY + LAKE_RY * 0.9; dy -= 100) {
				stream.add(gps(siteX + valleyOffset(dy), siteY + dy));
			}
			ways = List.of(
					new OsmWay(idBase + 1, "highway", "unclassified", name + " Road", road, idBase + 100),
					new OsmWay(idBase + 2, "waterway", "stream", name + " Creek", stream, idBase + 5000));
		}
		return ways;
	}

	/** A projected point in GPS coordinates. */
	Coordinate gps(double x, double y) {
		return translator.convertAscToGps((int) Math.round(x), (int) Math.round(y));
	}

	/** One OSM way: its tag, name and nodes, whose ids start at firstNodeId. */
	public record OsmWay(long id, String key, String value, String name, List<Coordinate> nodes, long firstNodeId) {
	}
}
