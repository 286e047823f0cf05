/*
 * Builds a one-band GeoTIFF from a column-major float array. It fills a gray raster of the
 * requested sample type and encodes the GeoKeys into the GeoKeyDirectory, with Double and String
 * values moved into their own parameter tags. It then adds pixel scale and tie point tags and
 * writes the image through the JDK TIFF writer, using that directory as the metadata.
 */
package talveno.minecraft.terrain3d;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.plugins.tiff.TIFFTagSet;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes small one-band GeoTIFF files for tests, through the JDK's TIFF writer.
 */
public final class GeoTiffTestWriter {
    private GeoTiffTestWriter() {
    }

    /**
     * Writes {@code data} ([x][y], y = 0 north) with its north-west corner at (west, north) and square cells.
     *
     * @param dataType java.awt.image.DataBuffer.TYPE_FLOAT (Float32) or TYPE_SHORT (Int16)
     * @param geoKeys pairs of GeoKey id and value: an Integer is stored in the directory, a Double in
     *            GeoDoubleParams, a String in GeoAsciiParams; e.g. {@code 1024, 1, 3072, 28356}
     */
    public static void write(File file, int dataType, float[][] data, double west, double north, double cellSize,
            Object... geoKeys) throws IOException {
        // Uses a single band at offset 0 with no alpha; dataType decides whether samples are
        // stored as 32-bit floats or 16-bit signed shorts.
        ImageTypeSpecifier type = ImageTypeSpecifier.createInterleaved(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                new int[] { 0 }, dataType, false, false);
        // Width is data.length (x) and height is data[0].length (y), so every inner array must be
        // as long as the first.
        BufferedImage image = type.createBufferedImage(data.length, data[0].length);
        for (int x = 0; x < data.length; x++) {
            for (int y = 0; y < data[0].length; y++) {
                image.getRaster().setSample(x, y, 0, data[x][y]);
            }
        }

        // This is the directory header: version 1, revision 1.0, then the key count, which is half
        // the varargs length. Each key then appends four shorts.
        List<Integer> keys = new ArrayList<>(List.of(1, 1, 0, geoKeys.length / 2));
        List<Double> doubles = new ArrayList<>();
        StringBuilder ascii = new StringBuilder();
        for (int i = 0; i < geoKeys.length; i += 2) {
            int id = (Integer) geoKeys[i];
            // A Double key points into tag 34736 (GeoDoubleParams) with count 1 and its index
            // there. For example, the second Double gets offset 1.
            if (geoKeys[i + 1] instanceof Double value) {
                keys.addAll(List.of(id, 34736, 1, doubles.size()));
                doubles.add(value);
            } else if (geoKeys[i + 1] instanceof String value) {
                // A String key points into tag 34737 (GeoAsciiParams), with its length plus one
                // for the '|' terminator and its start offset. For example, "Custom TM" written
                // first gives count 10 and offset 0.
                keys.addAll(List.of(id, 34737, value.length() + 1, ascii.length()));
                ascii.append(value).append('|');
            } else {
                // Any other value must be an Integer stored inline: location 0 means the value
                // field holds it directly. For example, 1024, 1 becomes 1024, 0, 1, 1.
                keys.addAll(List.of(id, 0, 1, (Integer) geoKeys[i + 1]));
            }
        }
        char[] keyShorts = new char[keys.size()];
        for (int i = 0; i < keyShorts.length; i++) {
            // TIFF SHORT values are unsigned 16-bit, so each int is narrowed to a char; ids and
            // values must lie in 0..65535.
            keyShorts[i] = (char) (int) keys.get(i);
        }

        GeoTIFFTagSet geo = GeoTIFFTagSet.getInstance();
        TIFFDirectory directory = new TIFFDirectory(
                new TIFFTagSet[] { BaselineTIFFTagSet.getInstance(), geo }, null);
        // ModelPixelScale (33550) holds the x and y cell size, with z unused.
        directory.addTIFFField(new TIFFField(geo.getTag(33550), TIFFTag.TIFF_DOUBLE, 3,
                new double[] { cellSize, cellSize, 0 }));
        // ModelTiepoint (33922) maps raster point (0,0,0) to model (west, north, 0), which anchors
        // the north-west corner.
        directory.addTIFFField(new TIFFField(geo.getTag(33922), TIFFTag.TIFF_DOUBLE, 6,
                new double[] { 0, 0, 0, west, north, 0 }));
        directory.addTIFFField(new TIFFField(geo.getTag(34735), TIFFTag.TIFF_SHORT, keyShorts.length, keyShorts));
        // The parameter tags are added only when at least one key uses them.
        if (!doubles.isEmpty()) {
            double[] values = doubles.stream().mapToDouble(Double::doubleValue).toArray();
            directory.addTIFFField(new TIFFField(geo.getTag(34736), TIFFTag.TIFF_DOUBLE, values.length, values));
        }
        if (ascii.length() > 0) {
            directory.addTIFFField(new TIFFField(geo.getTag(34737), TIFFTag.TIFF_ASCII, 1,
                    new String[] { ascii.toString() }));
        }

        // The JDK ships a TIFF writer, so next() finds one.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        // Deleting first means a rewrite of the same path starts from an empty file. TiffFileTest
        // does this with smaller images.
        file.delete();
        try (ImageOutputStream output = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(output);
            // The null write param means default settings; the directory supplies every tag as
            // image metadata.
            writer.write(null, new IIOImage(image, null, directory.getAsMetadata()), null);
        } finally {
            // Disposing in finally frees the writer even when writing fails.
            writer.dispose();
        }
    }
}
