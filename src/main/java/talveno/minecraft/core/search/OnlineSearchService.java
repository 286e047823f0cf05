/*
 * Looks up places by free text through the Nominatim search service and turns each returned place
 * into a SearchResult. search builds the query URL, passes it through ServerSetting.redirect, and
 * reads the XML response on the calling thread. parseResponse then hands each place element to
 * parsePlace, which uses parseBoundingBox for the view window. Every result reports an empty type.
 */
package talveno.minecraft.core.search;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import talveno.minecraft.core.GeoRectangle;
import talveno.minecraft.core.UiThreadGuards;
import talveno.osm.ServerSetting;

public class OnlineSearchService {
    public List<SearchResult> search(String searchString, String countryCode) throws IOException, SAXException {
        UiThreadGuards.check();
        String searchUrl = "https://nominatim.openstreetmap.org/search?"
                + "q="+URLEncoder.encode(searchString, "UTF-8")
                + "&format=xml&polygon=0&addressdetails=0";
        // A null country code leaves the query without a country filter.
        if (countryCode != null) {
            searchUrl += "&countrycodes="+URLEncoder.encode(countryCode, "UTF-8");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerSetting.redirect(searchUrl)).openConnection();
        connection.setRequestMethod("GET");
        // Every request carries the same fixed User-Agent header.
        connection.setRequestProperty("User-Agent", "TerrainExplorer");
        // The try-with-resources closes the response stream, and the finally block disconnects
        // even when parsing throws.
        try (InputStream responseBody = connection.getInputStream()) {
            return parseResponse(responseBody);
        } finally {
            connection.disconnect();
        }
    }

    private List<SearchResult> parseResponse(InputStream inputStream) throws IOException, SAXException {
        List<SearchResult> result = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The response comes from the network, so refuse DTDs and external entities.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(inputStream);
            // getElementsByTagName matches place elements at any depth, in document order, so a
            // response with no places yields an empty list.
            NodeList placeElements = document.getDocumentElement().getElementsByTagName("place");
            for (int i=0; i<placeElements.getLength(); i++) {
                result.add(parsePlace((Element) placeElements.item(i)));
            }
            return result;
        } catch (ParserConfigurationException e) {
            // This also covers a parser that rejects the doctype feature, so callers only ever see
            // IOException or SAXException.
            throw new IOException(e);
        }
    }

    private SearchResult parsePlace(Element element) {
        String boundingBoxString = element.getAttribute("boundingbox");
        GeoRectangle boundingBox = parseBoundingBox(boundingBoxString);
        String name = element.getAttribute("display_name");
        // The anonymous result captures the parsed name and bounding box, so its getters do no
        // further work.
        return new SearchResult() {
            @Override
            public String getName() {
                return name;
            }
            @Override
            public String getType() {
                return "";
            }
            @Override
            public GeoRectangle getViewWindow() {
                return boundingBox;
            }
        };
    }

    private GeoRectangle parseBoundingBox(String boundingBoxString) {
        // Format: [min latitude, max latitude, min longitude, max longitude]
        String[] elements = boundingBoxString.split(",");
        double lat1 = Double.parseDouble(elements[0]);
        double lat2 = Double.parseDouble(elements[1]);
        double lon1 = Double.parseDouble(elements[2]);
        double lon2 = Double.parseDouble(elements[3]);
        // For "10,12,20,25" this gives lat1 10, lat2 12, lon1 20 and lon2 25, so the rectangle is
        // built from (10, 20) with spans 5 and 2. The longitude span comes before the latitude
        // span.
        return new GeoRectangle(lat1, lon1, Math.abs(lon1-lon2), Math.abs(lat1-lat2));
    }
}
