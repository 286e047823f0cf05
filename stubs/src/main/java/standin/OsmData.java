/*
 * Part of the stand-in servers (see StandInServer): stands in for the OpenStreetMap database behind
 * the Overpass API (overpass-api.de) and behind the OSM zips of the terrain data server, answering
 * with the computed roads and streams of the landscapes.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import talveno.minecraft.core.Coordinate;

/**
 * OSM XML (version 0.6, nodes before ways, ways indented by two spaces as Overpass writes them)
 * of the ways with a node in a box, with all their nodes.
 */
final class OsmData {
	/** Boxes wider than this many 1/8 degree cells only get the worlds' ways. */
	private static final int MAX_CELLS = 64;

	private OsmData() {
	}

	static String xml(double south, double west, double north, double east) {
		List<Landscape> landscapes = new ArrayList<>(Landscapes.worlds());
		long firstColumn = (long) Math.floor(west * 8);
		long lastColumn = (long) Math.floor(east * 8);
		long firstRow = (long) Math.floor(south * 8);
		long lastRow = (long) Math.floor(north * 8);
		if ((lastColumn - firstColumn + 1) * (lastRow - firstRow + 1) <= MAX_CELLS) {
			for (long column = firstColumn; column <= lastColumn; column++) {
				for (long row = firstRow; row <= lastRow; row++) {
					if (!holdsWorldSite(column, row)) {
						landscapes.add(Landscapes.forCell(column, row));
					}
				}
			}
		}

		Map<Long, Coordinate> nodes = new LinkedHashMap<>();
		StringBuilder ways = new StringBuilder();
		for (Landscape landscape : landscapes) {
			for (Landscape.OsmWay way : landscape.getWays()) {
				if (way.nodes().stream().noneMatch(c -> c.getLatitude() >= south && c.getLatitude() <= north
						&& c.getLongitude() >= west && c.getLongitude() <= east)) {
					continue;
				}
				ways.append("  <way id=\"").append(way.id()).append("\" version=\"1\">\n");
				for (int i = 0; i < way.nodes().size(); i++) {
					long id = way.firstNodeId() + i;
					nodes.put(id, way.nodes().get(i));
					ways.append("    <nd ref=\"").append(id).append("\"/>\n");
				}
				ways.append("    <tag k=\"").append(way.key()).append("\" v=\"").append(way.value()).append("\"/>\n");
				ways.append("    <tag k=\"name\" v=\"").append(escape(way.name())).append("\"/>\n");
				ways.append("  </way>\n");
			}
		}

		StringBuilder result = new StringBuilder();
		result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		result.append("<osm version=\"0.6\" generator=\"stand-in\">\n");
		result.append(String.format(Locale.ROOT, "  <bounds minlat=\"%.7f\" minlon=\"%.7f\" maxlat=\"%.7f\" maxlon=\"%.7f\"/>%n",
				south, west, north, east));
		for (Map.Entry<Long, Coordinate> node : nodes.entrySet()) {
			result.append(String.format(Locale.ROOT, "  <node id=\"%d\" lat=\"%.7f\" lon=\"%.7f\" version=\"1\"/>%n",
					node.getKey(), node.getValue().getLatitude(), node.getValue().getLongitude()));
		}
		result.append(ways);
		result.append("</osm>\n");
		return result.toString();
	}

	private static boolean holdsWorldSite(long column, long row) {
		for (Landscape world : Landscapes.worlds()) {
			Coordinate site = world.getSite();
			if ((long) Math.floor(site.getLongitude() * 8) == column && (long) Math.floor(site.getLatitude() * 8) == row) {
				return true;
			}
		}
		return false;
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
