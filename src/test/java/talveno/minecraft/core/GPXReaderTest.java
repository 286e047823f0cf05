/*
 * Checks that the GPX text written for a route parses back to the same points. The reader must
 * also collect routes and tracks in document order, join a track's segments into one list, drop
 * empty tracks, ignore waypoints and refuse a document that declares a DOCTYPE.
 */
package talveno.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

import talveno.minecraft.terrain3d.GPXWalk;

class GPXReaderTest {
    @TempDir
    File folder;

    @Test
    void routeSavedAsGpxReadsBackWithTheSamePoints() throws IOException, SAXException {
        // Many decimals and tiny values near zero show whether precision survives writing and
        // reading; the name holds XML special characters that the writer must escape.
        List<Coordinate> route = List.of(new CoordinateImpl(-33.71234567891, 150.3), new CoordinateImpl(-33.7125, 150.30011),
                new CoordinateImpl(0.00001, -0.00002));
        File file = new File(folder, "walk.gpx");
        Files.writeString(file.toPath(), new GPXWalk(route, "Walk <1> & more").toString(), StandardCharsets.UTF_8);

        List<List<Location>> tracks = GPXReader.getCoordinatesFromGPX(file);

        assertEquals(1, tracks.size());
        assertEquals(route.toString(), tracks.getFirst().toString());
    }

    @Test
    void readsTracksAndRoutesInOrderSkippingEmptyOnesAndRefusesDoctype() throws IOException, SAXException {
        File file = new File(folder, "mixed.gpx");
        Files.writeString(file.toPath(), "<gpx version=\"1.0\" xmlns=\"http://www.topografix.com/GPX/1/0\">"
                + "<wpt lat=\"1\" lon=\"1\"/><rte><rtept lat=\"2\" lon=\"3\"/></rte><trk><trkseg/></trk>"
                + "<trk><trkseg><trkpt lat=\"4\" lon=\"5\"/></trkseg><trkseg><trkpt lat=\"6\" lon=\"7\"/></trkseg></trk></gpx>");
        // The waypoint is skipped, the route gives one list, the empty track gives none, and the
        // two segments of the last track join into a single list.
        assertEquals("[[2.0,3.0], [4.0,5.0, 6.0,7.0]]", GPXReader.getCoordinatesFromGPX(file).toString());

        // A document that declares an external entity must fail to parse with a SAXException.
        Files.writeString(file.toPath(), "<!DOCTYPE gpx [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><gpx>&x;</gpx>");
        assertThrows(SAXException.class, () -> GPXReader.getCoordinatesFromGPX(file));
    }
}
