package talveno.minecraft.terrain3d;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.ImageIO;

import talveno.minecraft.core.ArcAsciiFile;
import talveno.minecraft.core.ArcAsciiFileHeader;
import talveno.minecraft.core.ImageFileReader;
import talveno.minecraft.core.TerrainDataTile;

/**
 * Reads the image tile formats with java.awt/ImageIO.
 * <p>
 * <b>Elevation image</b> (.png, as TerrainCompressor writes it, or the same pixels losslessly
 * coded as .jxl): pixel (x, y) is cell (column x, row y), row 0 north. The 24-bit RGB value
 * {@code (r << 16) | (g << 8) | b} is the elevation in metres times the scale, so with scale 3 a
 * value of 1500 is 500 m. The tile's position and cell size come from its name
 * ({@link ArcAsciiFileHeader#getHeaderFromPng}). A .jxl is decoded with libjxl's {@code djxl}.
 * <p>
 * <b>Vegetation (.veg)</b>: a PNG in the same encoding, covering the same tile, whose value is the
 * absolute elevation in metres (scale applied) of the top of the vegetation in that pixel; 0 means
 * no vegetation. The raster may be finer than the terrain cells: pixel (x, y) of a w × h image
 * falls in cell (x * columnsPerTile / w, y * columnsPerTile / h), and a cell keeps its highest
 * pixel.
 */
public class AwtImageReader implements ImageFileReader {
    private final int scale;

    /**
     * @param scale the number of image steps per metre
     */
    public AwtImageReader(int scale) {
        this.scale = scale;
    }

    @Override
    public ArcAsciiFile readPngFile(File file) throws IOException {
        int[][] values = file.getName().toLowerCase(Locale.ROOT).endsWith(".jxl") ? readJxlValues(file) : readValues(file);
        int width = values.length;
        int height = values[0].length;
        float[][] data = new float[width][height];
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                float elevation = values[x][y] / (float) scale;
                data[x][y] = elevation;
                min = Math.min(min, elevation);
                max = Math.max(max, elevation);
            }
        }
        ArcAsciiFileHeader named = ArcAsciiFileHeader.getHeaderFromPng(file.getName());
        ArcAsciiFileHeader header = new ArcAsciiFileHeader(named.getXllcorner(), named.getYllcorner(), named.getCellSize(), width, height);
        return new ArcAsciiFile(header, data, max, min);
    }

    @Override
    public Int2ObjectMap<float[]> readLidarJxl(File vegFile, int columnsPerTile, int cellSize) throws IOException {
        int[][] values = readValues(vegFile);
        int width = values.length;
        int height = values[0].length;
        Int2ObjectMap<float[]> result = new Int2ObjectOpenHashMap<>();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (values[x][y] == 0) {
                    continue;
                }
                float elevation = values[x][y] / (float) scale;
                int index = (int) ((long) y * columnsPerTile / height) * columnsPerTile + (int) ((long) x * columnsPerTile / width);
                float[] heights = result.get(index);
                if (heights == null) {
                    result.put(index, new float[] {elevation});
                } else if (elevation > heights[0]) {
                    heights[0] = elevation;
                }
            }
        }
        return result;
    }

    @Override
    public ArcAsciiFile readTiffFile(File file) throws IOException {
        return TiffFile.readTiffFile(file);
    }

    /**
     * The key of the tile holding the TIF's centre, as ElevationRepository.calculateNumberString
     * makes it, with the tile width rounded to whole kilometres.
     */
    @Override
    public String extractKeyFromTiff(File file) {
        ArcAsciiFileHeader header;
        try {
            header = TiffFile.getHeaderFromTif(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int width = header.getNumberOfColumns() * header.getCellSize();
        int height = header.getNumberOfRows() * header.getCellSize();
        int tileWidth = Math.round(width / 1000f) * 1000;
        int tileHeight = Math.round(height / 1000f) * 1000;
        int x = (header.getXllcorner() + width / 2) / tileWidth * tileWidth / 1000;
        int y = (header.getYllcorner() + height / 2) / tileHeight * tileHeight / 1000;
        return String.valueOf(x) + y;
    }

    /**
     * Returns the 24-bit RGB values indexed [x][y].
     */
    private static int[][] readValues(File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IOException("Not a readable image: " + file);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgb = image.getRGB(0, 0, width, height, null, 0, width);
        int[][] result = new int[width][height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result[x][y] = rgb[y * width + x] & 0xFFFFFF;
            }
        }
        return result;
    }

    /**
     * Decodes the JPEG XL file to a temporary PNG with djxl and reads that.
     */
    private static int[][] readJxlValues(File file) throws IOException {
        File png = File.createTempFile("jxl", ".png");
        try {
            ProcessBuilder builder = new ProcessBuilder("djxl", file.getAbsolutePath(), png.getAbsolutePath());
            // Output is discarded so the child process cannot stall on a full, unread pipe.
            builder.redirectErrorStream(true);
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            int exitCode;
            try {
                exitCode = builder.start().waitFor();
            } catch (IOException e) {
                throw new IOException("Reading " + file.getName() + " needs djxl (libjxl-tools)", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted decoding " + file.getName());
            }
            if (exitCode != 0) {
                throw new IOException("djxl exited with " + exitCode + " for " + file.getName());
            }
            return readValues(png);
        } finally {
            Files.deleteIfExists(png.toPath());
        }
    }
}
