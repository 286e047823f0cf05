package talveno.minecraft.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the tracks and routes of a GPX file (version 1.0 or 1.1).
 */
public class GPXReader {

	private GPXReader() {
	}

	/**
	 * Returns one list of points for each track (the points of all its segments, in order) and for
	 * each route, in the order they appear in the file. Tracks and routes without points are left
	 * out, so a file with none gives an empty list.
	 *
	 * @throws SAXException if the file is not well-formed XML, has a DOCTYPE, or a point has no
	 *     valid lat and lon
	 */
	public static List<List<Location>> getCoordinatesFromGPX(File file) throws IOException, SAXException {
		Document document = createDocumentBuilder().parse(file);
		List<List<Location>> result = new ArrayList<>();
		for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element element = (Element) node;
			List<Location> points;
			if ("trk".equals(element.getLocalName())) {
				points = readPoints(element, "trkpt");
			} else if ("rte".equals(element.getLocalName())) {
				points = readPoints(element, "rtept");
			} else {
				continue;
			}
			if (!points.isEmpty()) {
				result.add(points);
			}
		}
		return result;
	}

	private static DocumentBuilder createDocumentBuilder() throws SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			// Shuts out external entities and entity expansion along with the DOCTYPE.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	private static List<Location> readPoints(Element parent, String pointName) throws SAXException {
		List<Location> result = new ArrayList<>();
		NodeList points = parent.getElementsByTagNameNS("*", pointName);
		for (int i = 0; i < points.getLength(); i++) {
			Element point = (Element) points.item(i);
			try {
				result.add(new Location(Double.parseDouble(point.getAttribute("lat")), Double.parseDouble(point.getAttribute("lon"))));
			} catch (NumberFormatException e) {
				throw new SAXException("Invalid " + pointName + " lat=\"" + point.getAttribute("lat") + "\" lon=\"" + point.getAttribute("lon") + "\"", e);
			}
		}
		return result;
	}
}
