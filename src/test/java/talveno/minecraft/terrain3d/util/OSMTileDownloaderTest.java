/*
 * Writes a two-node OSM XML file and converts it to PBF with osmium. It then runs
 * OSMTileDownloader.main on the PBF and checks that one zip appears per 1/8 degree cell, each
 * holding a single XML entry with only that cell's node. The test is skipped when osmium cannot be
 * started.
 */
package talveno.minecraft.terrain3d.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OSMTileDownloaderTest {
    @TempDir
    File folder;

    /** Nodes in two neighbouring 1/8 degree cells each land in their own cell's zip. */
    @Test
    void cutsExtractIntoOneZipPerCell() throws Exception {
        Assumptions.assumeTrue(NswTileConverterTest.installed("osmium"), "osmium (osmium-tool) is not installed");
        File osm = new File(folder, "tiny.osm");
        Files.writeString(osm.toPath(), "<?xml version='1.0' encoding='UTF-8'?>\n<osm version=\"0.6\">\n"
                + " <node id=\"1\" version=\"1\" lat=\"-33.8\" lon=\"151.2\"/>\n"
                + " <node id=\"2\" version=\"1\" lat=\"-33.8\" lon=\"151.3\"/>\n</osm>\n");
        File pbf = new File(folder, "tiny.osm.pbf");
        // osmium cat picks the input and output formats from the file extensions, turning the XML
        // into the PBF that the tool reads.
        assertEquals(0, new ProcessBuilder("osmium", "cat", osm.getPath(), "-o", pbf.getPath()).start().waitFor());
        File out = new File(folder, "zips");
        String[] args = {"--box", "box(-33.85, 151.15, 151.3, -33.77)", "--input", pbf.getPath(), "--output",
                out.getPath()};
        // without --output, main prints the usage text and exits
        assertNull(OSMTileDownloader.parseArgs(Arrays.copyOf(args, 4)));
        try {
            OSMTileDownloader.main(args);
            String[] zips = out.list();
            // File.list gives no fixed order, so the names are sorted before they are compared and
            // before west and east are taken by index.
            Arrays.sort(zips);
            assertEquals(List.of("osm15112_3375.zip", "osm15125_3375.zip"), List.of(zips));
            String west = onlyEntry(new File(out, zips[0]));
            String east = onlyEntry(new File(out, zips[1]));
            assertTrue(west.contains("id=\"1\"") && !west.contains("id=\"2\""), west);
            assertTrue(east.contains("id=\"2\"") && !east.contains("id=\"1\""), east);
        } finally {
            // the tool leaves each cell's XML in the working directory
            new File("osm15112_3375.xml").delete();
            new File("osm15125_3375.xml").delete();
        }
    }

    private static String onlyEntry(File zip) throws IOException {
        try (ZipFile file = new ZipFile(zip)) {
            List<? extends ZipEntry> entries = Collections.list(file.entries());
            // Each zip must hold exactly one entry, named like the zip with .xml in place of .zip.
            assertEquals(List.of(zip.getName().replace(".zip", ".xml")), entries.stream().map(ZipEntry::getName).toList());
            // The entry is read whole as UTF-8 text, so the callers can search it for node ids.
            return new String(file.getInputStream(entries.get(0)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
