package talveno.minecraft.core.osm;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.core.CoordinateTranslator;
import talveno.minecraft.core.GeoRectangle;
import talveno.minecraft.core.HighwayType;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.World;

/**
 * Rasters the roads, tracks and watercourses of OSM XML into the cells of a world, keeping only
 * cells inside the given bounds.
 */
public class OSMFeatureAdder {
	private static final Map<String, HighwayType> HIGHWAY_TYPES = Map.ofEntries(
			Map.entry("motorway", HighwayType.PAVED_ROAD), Map.entry("motorway_link", HighwayType.PAVED_ROAD),
			Map.entry("trunk", HighwayType.PAVED_ROAD), Map.entry("trunk_link", HighwayType.PAVED_ROAD),
			Map.entry("primary", HighwayType.PAVED_ROAD), Map.entry("primary_link", HighwayType.PAVED_ROAD),
			Map.entry("secondary", HighwayType.PAVED_ROAD), Map.entry("secondary_link", HighwayType.PAVED_ROAD),
			Map.entry("tertiary", HighwayType.PAVED_ROAD), Map.entry("tertiary_link", HighwayType.PAVED_ROAD),
			Map.entry("unclassified", HighwayType.PAVED_ROAD), Map.entry("residential", HighwayType.PAVED_ROAD),
			Map.entry("living_street", HighwayType.PAVED_ROAD), Map.entry("service", HighwayType.PAVED_ROAD),
			Map.entry("track", HighwayType.FIRETRAIL),
			Map.entry("path", HighwayType.WALKING_TRACK), Map.entry("footway", HighwayType.WALKING_TRACK),
			Map.entry("bridleway", HighwayType.WALKING_TRACK), Map.entry("steps", HighwayType.WALKING_TRACK));

	private static final Map<String, HighwayType> WATERWAY_TYPES = Map.of(
			"river", HighwayType.RIVER, "canal", HighwayType.RIVER,
			"stream", HighwayType.STREAM, "creek", HighwayType.STREAM,
			"drain", HighwayType.STREAM, "ditch", HighwayType.STREAM);

	private final World world;

	private final GeoRectangle bounds;

	private final CoordinateTranslator coordinateTranslator;

	/**
	 * The world's columns are minX (inclusive) to minX + worldWidthWc (exclusive). The world is
	 * centred near x = 0, so its western half has negative x. Cells beyond this window would share
	 * keys with cells of the rows next to them.
	 */
	private final int minX;

	public OSMFeatureAdder(World world, GeoRectangle bounds) {
		this.world = world;
		this.bounds = bounds;
		coordinateTranslator = world.getElevationRepository().getCoordinateTranslator();
		// The centre of the world's bounds is the centre of its area, whose west edge lies on a
		// cell edge, so rounding finds that edge exactly.
		int cellSize = world.getCellSize();
		double centre = coordinateTranslator.convertGpsToAsc(world.getBounds().getCentreCoordinate()).getX();
		double columnZero = world.translateWorldToAscCoordinate(0, 0).getX();
		minX = (int) Math.round((centre - columnZero) / cellSize - world.getWorldWidthWc() / 2.0);
	}

	/**
	 * Watercourses are drawn first, so a road crossing a stream shows as road.
	 *
	 * @throws IOException if the XML cannot be read
	 */
	public Long2ByteMap getOsmFeatures(String xml) throws IOException {
		Long2ByteMap result = new Long2ByteOpenHashMap();
		List<Way> ways = readWays(xml);
		for (Way way : ways) {
			if (way.isWatercourse()) {
				addWay(way, result);
			}
		}
		for (Way way : ways) {
			if (!way.isWatercourse()) {
				addWay(way, result);
			}
		}
		return result;
	}

	private void addWay(Way way, Long2ByteMap result) {
		long worldWidth = world.getWorldWidthWc();
		byte code = way.type().getCode();
		Point previous = null;
		boolean previousInside = false;
		for (int i = 0; i < way.latitudes().length; i++) {
			Coordinate coordinate = new CoordinateImpl(way.latitudes()[i], way.longitudes()[i]);
			Point point = world.translateGPSToWorldCoordinate(coordinate);
			boolean inside = bounds.contains(coordinate);
			if (previous != null) {
				// A segment with both ends inside the bounds stays inside, so only other segments
				// are checked cell by cell.
				boolean checkEachCell = !(inside && previousInside);
				forEachCellOnLine(previous.getX(), previous.getY(), point.getX(), point.getY(), (x, y) -> {
					if (x < minX || x >= minX + worldWidth) {
						return;
					}
					if (checkEachCell && !bounds.contains(getCellCentre(x, y))) {
						return;
					}
					result.put(y * worldWidth + x, code);
				});
			}
			previous = point;
			previousInside = inside;
		}
	}

	private Coordinate getCellCentre(int x, int y) {
		// The asc point of a world cell is its south-west corner.
		Point corner = world.translateWorldToAscCoordinate(x, y);
		int halfCell = world.getCellSize() / 2;
		return coordinateTranslator.convertAscToGps(corner.getX() + halfCell, corner.getY() + halfCell);
	}

	/**
	 * Visits the cells of a line from one cell to another, both included, stepping one cell
	 * across or along at a time, so the cells form an unbroken path.
	 */
	static void forEachCellOnLine(int x0, int y0, int x1, int y1, CellVisitor visitor) {
		long dx = Math.abs((long) x1 - x0);
		long dy = Math.abs((long) y1 - y0);
		int stepX = x0 < x1 ? 1 : -1;
		int stepY = y0 < y1 ? 1 : -1;
		int x = x0;
		int y = y0;
		visitor.visit(x, y);
		// The next step goes to whichever cell edge the line crosses first: the i-th column edge
		// lies at (2i + 1) / 2dx of the way along, the j-th row edge at (2j + 1) / 2dy.
		for (long i = 0, j = 0; i < dx || j < dy;) {
			if ((1 + 2 * i) * dy < (1 + 2 * j) * dx) {
				x += stepX;
				i++;
			} else {
				y += stepY;
				j++;
			}
			visitor.visit(x, y);
		}
	}

	interface CellVisitor {
		void visit(int x, int y);
	}

	/**
	 * A way whose tags give it a HighwayType, with the positions of its nodes in order.
	 */
	record Way(HighwayType type, double[] latitudes, double[] longitudes) {
		boolean isWatercourse() {
			return type == HighwayType.RIVER || type == HighwayType.STREAM;
		}
	}

	/**
	 * Reads the ways of OSM XML that are roads, tracks or watercourses. Nodes missing from the XML
	 * are skipped.
	 */
	static List<Way> readWays(String xml) throws IOException {
		XMLInputFactory factory = XMLInputFactory.newFactory();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		Long2ObjectMap<double[]> nodes = new Long2ObjectOpenHashMap<>();
		List<Way> result = new ArrayList<>();
		List<double[]> wayNodes = new ArrayList<>();
		HighwayType wayType = null;
		boolean inWay = false;
		try {
			XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(xml));
			while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					switch (reader.getLocalName()) {
						case "node" -> nodes.put(Long.parseLong(reader.getAttributeValue(null, "id")),
								new double[] {Double.parseDouble(reader.getAttributeValue(null, "lat")),
										Double.parseDouble(reader.getAttributeValue(null, "lon"))});
						case "way" -> {
							inWay = true;
							wayType = null;
							wayNodes.clear();
						}
						case "nd" -> {
							double[] node = inWay ? nodes.get(Long.parseLong(reader.getAttributeValue(null, "ref"))) : null;
							if (node != null) {
								wayNodes.add(node);
							}
						}
						case "tag" -> {
							if (inWay) {
								String key = reader.getAttributeValue(null, "k");
								String value = reader.getAttributeValue(null, "v");
								if ("highway".equals(key) && HIGHWAY_TYPES.containsKey(value)) {
									wayType = HIGHWAY_TYPES.get(value);
								} else if ("waterway".equals(key) && WATERWAY_TYPES.containsKey(value)) {
									wayType = WATERWAY_TYPES.get(value);
								}
							}
						}
						default -> {
						}
					}
				} else if (event == XMLStreamConstants.END_ELEMENT && "way".equals(reader.getLocalName())) {
					inWay = false;
					if (wayType != null && !wayNodes.isEmpty()) {
						double[] latitudes = new double[wayNodes.size()];
						double[] longitudes = new double[wayNodes.size()];
						for (int i = 0; i < latitudes.length; i++) {
							latitudes[i] = wayNodes.get(i)[0];
							longitudes[i] = wayNodes.get(i)[1];
						}
						result.add(new Way(wayType, latitudes, longitudes));
					}
				}
			}
			reader.close();
		} catch (XMLStreamException | RuntimeException e) {
			throw new IOException("Could not read OSM XML: " + e.getMessage(), e);
		}
		return result;
	}
}
