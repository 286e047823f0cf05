/*
 * Builds a one-tile local world of flat 100 m ground and an OSM document with three ways and a
 * closed building. Two paths into world cells are then checked. The online tile manager downloads
 * a zip from a local HTTP server, which also feeds creek detection over the .asc cells.
 * OSMFeatureAdder is limited to part of the world. Both must raster each way into the cells along
 * it, stop at the world's edge or the given bounds, and leave the building out.
 */
package talveno.minecraft.core.osm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.minecraft.core.ArcAsciiFile;
import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.CoordinateTranslator;
import talveno.minecraft.core.FileDownloader;
import talveno.minecraft.core.GeoRectangle;
import talveno.minecraft.core.HighwayType;
import talveno.minecraft.core.LocalWorlds;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.World;
import talveno.osm.ServerSetting;

/**
 * A local world of 100 x 100 cells of 10 m at MGA zone 56 (456000, 6788000): world x runs from -32
 * to 67 and y from -51 (north) to 48. A residential road runs along y = 0 from x = -30 to 40, a
 * stream along x = 0 from y = -30 to 30, and a footway along y = 10 from x = 60 to 80, past the
 * world's east edge. A building is not rastered.
 */
class OsmFeaturesTest {
    @TempDir
    static File folder;

    private static World world;
    private static CoordinateTranslator translator;
    private static File ascFile;
    private static String xml;

    @BeforeAll
    static void writeWorldAndXml() throws IOException {
        // The .asc file is kept for the creek reader in the first test.
        ascFile = LocalWorlds.writeTile(folder, 10, (col, row) -> 100);
        world = LocalWorlds.open(folder);
        translator = world.getElevationRepository().getCoordinateTranslator();

        StringBuilder text = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<osm version=\"0.6\">\n");
        // World (x, y) of each node: the road's ends, the stream's ends, the footway's ends and
        // three corners of the building, which way 4 closes by repeating node 7.
        int[][] nodes = {{-30, 0}, {40, 0}, {0, -30}, {0, 30}, {60, 10}, {80, 10}, {5, 5}, {6, 5}, {6, 6}};
        for (int i = 0; i < nodes.length; i++) {
            Coordinate c = centre(nodes[i][0], nodes[i][1]);
            // Node ids start at 1 to match the refs in the ways below.
            text.append(String.format(" <node id=\"%d\" lat=\"%.9f\" lon=\"%.9f\"/>%n", i + 1, c.getLatitude(), c.getLongitude()));
        }
        text.append(" <way id=\"1\"><nd ref=\"1\"/><nd ref=\"2\"/><tag k=\"highway\" v=\"residential\"/></way>\n")
                .append(" <way id=\"2\"><nd ref=\"3\"/><nd ref=\"4\"/><tag k=\"waterway\" v=\"stream\"/></way>\n")
                .append(" <way id=\"3\"><nd ref=\"5\"/><nd ref=\"6\"/><tag k=\"highway\" v=\"footway\"/></way>\n")
                .append(" <way id=\"4\"><nd ref=\"7\"/><nd ref=\"8\"/><nd ref=\"9\"/><nd ref=\"7\"/><tag k=\"building\" v=\"yes\"/></way>\n")
                .append("</osm>\n");
        xml = text.toString();
    }

    private static Coordinate centre(int x, int y) {
        // Goes from a world cell to its .asc corner and adds half of the 10 m cell, so each node
        // sits in the middle of its cell.
        Point corner = world.translateWorldToAscCoordinate(x, y);
        return translator.convertAscToGps(corner.getX() + 5, corner.getY() + 5);
    }

    private static Map<Long, Byte> cells(Map<Long, Byte> into, HighwayType type, int x0, int y0, int x1, int y1) {
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                // Same keying as the world's: y * 100 + x, where 100 is the world width in cells.
                into.put((long) y * 100 + x, type.getCode());
            }
        }
        return into;
    }

    @Test
    void serverZipRastersIntoWorldCellsAndMarksCreeks() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The entry is named after the zip the server serves.
            out.putNextEntry(new ZipEntry("osm15250_2900.xml"));
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        AtomicInteger zipRequests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Any other path gets the listing that names the one zip; only zip fetches are
            // counted.
            boolean isZip = exchange.getRequestURI().getPath().endsWith("/w/osm15250_2900.zip");
            byte[] body = isZip ? zip.toByteArray() : "osm15250_2900.zip\n".getBytes(StandardCharsets.UTF_8);
            zipRequests.addAndGet(isZip ? 1 : 0);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(ServerSetting.PROPERTY, "http://localhost:" + server.getAddress().getPort());
        File cache = new File(folder, "cache");
        cache.mkdir();
        Map<Long, Byte> actual;
        boolean[][] creeks;
        try {
            OnlineOSMTileManager manager = new OnlineOSMTileManager(new FileDownloader("w", List.of()), cache, world);
            // Copied into a HashMap for comparison with the expected map.
            actual = new HashMap<>(manager.getTile(centre(0, 0)));
            // Creek flags per .asc cell, indexed [col][row], for the tile around .asc point
            // (456500, 6788500).
            creeks = new OSMWater(manager, translator, ArcAsciiFile.readArcFile(ascFile)).getCreekData(new Point(456500, 6788500));
        } finally {
            System.clearProperty(ServerSetting.PROPERTY);
            server.stop(0);
        }
        // Both lookups together fetch the zip only once.
        assertEquals(1, zipRequests.get());

        // The road is drawn over the stream; the footway stops at the world's east edge, x = 67.
        Map<Long, Byte> expected = cells(new HashMap<>(), HighwayType.STREAM, 0, -30, 0, 30);
        cells(expected, HighwayType.PAVED_ROAD, -30, 0, 40, 0);
        cells(expected, HighwayType.WALKING_TRACK, 60, 10, 67, 10);
        assertEquals(expected, actual);

        // Column 32 is x = 0; row 51 is y = 0.
        Set<Point> marked = new HashSet<>();
        for (int col = 0; col < 100; col++) {
            for (int row = 0; row < 100; row++) {
                if (creeks[col][row]) {
                    marked.add(new Point(col, row));
                }
            }
        }
        Set<Point> expectedMarks = new HashSet<>();
        // The stream runs from y = -30 to 30, which gives rows 51 - 30 = 21 to 51 + 30 = 81 in
        // column 32; the road gets no marks.
        for (int row = 21; row <= 81; row++) {
            expectedMarks.add(new Point(32, row));
        }
        assertEquals(expectedMarks, marked);
    }

    @Test
    void cellsOutsideTheBoundsAreLeftOut() throws IOException {
        GeoRectangle worldBounds = world.getBounds();
        // Midway between the centres of x = 9 and x = 10, which is the boundary between those two
        // cells.
        double west = (centre(9, 0).getLongitude() + centre(10, 0).getLongitude()) / 2;
        // Runs from that longitude to the world's east edge over the world's full latitude range.
        GeoRectangle eastPart = new GeoRectangle(worldBounds.getLatitude(), west, worldBounds.getMaxX() - west,
                worldBounds.getMaxY() - worldBounds.getLatitude());
        Long2ByteMap actual = new OSMFeatureAdder(world, eastPart).getOsmFeatures(xml);

        // The road keeps only x = 10 to 40; the stream at x = 0 lies west of the bounds, and the
        // footway still stops at 67.
        Map<Long, Byte> expected = cells(new HashMap<>(), HighwayType.PAVED_ROAD, 10, 0, 40, 0);
        cells(expected, HighwayType.WALKING_TRACK, 60, 10, 67, 10);
        assertEquals(expected, new HashMap<>(actual));
    }
}
