package talveno.minecraft.terrain3d;

import java.math.BigDecimal;
import java.util.List;

import talveno.minecraft.core.Coordinate;

/**
 * A walk as a GPX 1.1 document: one track with one segment holding the points in order.
 */
public class GPXWalk {
    private final List<Coordinate> coordinates;
    private final String name;

    /**
     * @param coordinates the points of the walk, in walking order
     * @param name the track name, or null for none
     */
    public GPXWalk(List<Coordinate> coordinates, String name) {
        this.coordinates = coordinates;
        this.name = name;
    }

    /**
     * @return the GPX XML, to be written as UTF-8
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        result.append("<gpx version=\"1.1\" creator=\"Terrain Explorer\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        result.append("  <trk>\n");
        if (name != null) {
            result.append("    <name>").append(escape(name)).append("</name>\n");
        }
        result.append("    <trkseg>\n");
        for (Coordinate coordinate : coordinates) {
            // Plain decimals: the GPX schema does not allow exponents such as 1.0E-4.
            result.append("      <trkpt lat=\"").append(BigDecimal.valueOf(coordinate.getLatitude()).toPlainString())
                    .append("\" lon=\"").append(BigDecimal.valueOf(coordinate.getLongitude()).toPlainString())
                    .append("\"/>\n");
        }
        result.append("    </trkseg>\n");
        result.append("  </trk>\n");
        result.append("</gpx>\n");
        return result.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
