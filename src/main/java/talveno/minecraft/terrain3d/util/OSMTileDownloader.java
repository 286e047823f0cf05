/*
 * Cuts a local OSM .pbf extract into a grid of 1/8-degree tiles and packs each tile as an OSM XML
 * file inside its own zip. The command line is parsed into a Config, which is then passed to
 * downloadTilesFromOSM. For each grid cell, extractFileFromPbf runs the external osmium tool to
 * write that cell's XML, and zip4j then adds the XML to the cell's zip. The tile key from
 * OnlineOSMTileManager names both the XML file and the zip.
 */
package talveno.minecraft.terrain3d.util;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.ZipFile;

import talveno.minecraft.core.GeoRectangle;
import talveno.minecraft.core.osm.OnlineOSMTileManager;

public class OSMTileDownloader {

    /**
     * Grid indices are degrees times 8. Lower bounds are floored and upper bounds are ceiled, with
     * an exclusive upper loop bound, so every partly covered cell is included. For example,
     * longitudes 10.3 to 10.6 give 82 to 85, which is the cells starting at 10.25, 10.375 and
     * 10.5.
     */
    public static void downloadTilesFromOSM(GeoRectangle boundingBox, File inputPbf, File targetFolder) throws IOException {
        final double tileWidth = .125;
        targetFolder.mkdirs();

        int minX = (int) Math.floor(boundingBox.getLongitude() * 8);
        int maxX = (int) Math.ceil(boundingBox.getMaxX() * 8);
        int minY = (int) Math.floor(boundingBox.getLatitude() * 8);
        int maxY = (int) Math.ceil(boundingBox.getMaxY() * 8);
        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                GeoRectangle bounds = new GeoRectangle(y * tileWidth, x * tileWidth, tileWidth, tileWidth);
                String key = OnlineOSMTileManager.getKey(bounds.getTopLeft());
                File targetFile = new File(targetFolder, key + ".zip");

                System.out.println("Going to process " + targetFile.getName());
                System.out.println("Bounds = " + bounds.printBoundingBox());

                // This path is relative to the current working directory, not targetFolder, and
                // osmium overwrites it for each cell.
                File xmlFile = new File(key + ".xml");
                extractFileFromPbf(bounds, inputPbf, xmlFile);

                new ZipFile(targetFile).addFile(xmlFile);
            }
        }
    }

    private static void extractFileFromPbf(GeoRectangle bounds, File inputPbf, File targetFile) throws IOException {
        String bbox = bounds.getLongitude() + "," + bounds.getLatitude() + "," + bounds.getMaxX() + "," + bounds.getMaxY();
        // The bbox string lists longitude, latitude, maxX and maxY, which is the
        // left,bottom,right,top order that osmium's -b option takes. The inheritIO call sends
        // osmium's output to this console.
        Process p = new ProcessBuilder(
            "osmium", "extract", "-b", bbox, inputPbf.getPath(), "-f", "osm,add_metadata=false", "-o", targetFile.getPath(), "--overwrite")
            .inheritIO()
            .start();
        try {
            // This blocks until osmium exits. A non-zero exit code, or an interrupt while waiting,
            // becomes an IOException, which ends the whole tile loop.
            if (p.waitFor() != 0) throw new IOException("osmium extract failed");
        } catch (InterruptedException e) {
            throw new IOException("osmium extract failed", e);
        }
    }

    /**
     * Converts corners to an origin plus spans. For example, south 47, west 8, east 9, north 48
     * gives GeoRectangle(47, 8, 1, 1).
     */
    private static GeoRectangle box(double southLatitude, double westLongitude, double eastLongitude, double northLatitude) {
        return new GeoRectangle(southLatitude, westLongitude, eastLongitude - westLongitude, northLatitude - southLatitude);
    }

    public static void main(String[] args) throws IOException {
        Config config = parseArgs(args);
        if (config == null) {
            System.err.println("Usage: OSMTileDownloader --box <south,west,east,north>\n" +
                "                         --input <filtered .osm.pbf> --output <folder>");
            System.exit(2);
            // This return is never reached after exit, but it lets the compiler see that config is
            // non-null below.
            return;
        }
        downloadTilesFromOSM(config.boundingBox(), config.input(), config.output());
    }

    record Config(GeoRectangle boundingBox, File input, File output) {}

    static Config parseArgs(String[] args) {
        GeoRectangle boundingBox = null;
        File input = null;
        File output = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                // Each flag consumes the next argument through ++i. If a flag is the last
                // argument, the array index overflows, and a repeated flag keeps its last value.
                case "--box" -> boundingBox = parseBox(args[++i]);
                case "--input" -> input = new File(args[++i]);
                case "--output" -> output = new File(args[++i]);
                default -> throw new IllegalArgumentException("Unrecognised argument: " + args[i]);
            }
        }
        // A missing option returns null so that main prints the usage text. The output folder is
        // not checked here because it is created later.
        if (boundingBox == null || input == null || output == null) {
            return null;
        }
        if (!input.isFile()) {
            throw new IllegalArgumentException("--input is not a file: " + input);
        }
        return new Config(boundingBox, input, output);
    }

    private static GeoRectangle parseBox(String value) {
        // An optional box( ) wrapper is stripped, and commas with any surrounding spaces split the
        // values. For example, "box(47.1, 8.2, 9.0, 47.9)" yields the four numbers.
        String[] parts = value.replace("box(", "").replace(")", "").split("\\s*,\\s*");
        if (parts.length != 4) {
            throw new IllegalArgumentException("--box must be south,west,east,north: " + value);
        }
        double south = Double.parseDouble(parts[0].trim());
        double west = Double.parseDouble(parts[1]);
        double east = Double.parseDouble(parts[2]);
        double north = Double.parseDouble(parts[3]);
        // Reversed or zero-width boxes are rejected.
        if (south >= north || west >= east) {
            throw new IllegalArgumentException("--box must be south,west,east,north with south<north and west<east: " + value);
        }
        return box(south, west, east, north);
    }
}
