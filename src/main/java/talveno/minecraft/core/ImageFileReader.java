package talveno.minecraft.core;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.io.File;
import java.io.IOException;

/**
 * Decodes the image-based tile formats, so that this package needs no imaging library.
 */
public interface ImageFileReader {
    /**
     * Reads an elevation tile stored as an image, either a .png or a .jxl.
     */
    ArcAsciiFile readPngFile(File file) throws IOException;

    /**
     * Reads a .veg vegetation tile. Keys are {@link TerrainDataTile#calculateVegetationIndex} of the
     * tile's cells, values are absolute elevations in metres of the vegetation in that cell.
     *
     * @param columnsPerTile the number of cells across the tile
     * @param cellSize the width of a cell in metres
     */
    Int2ObjectMap<float[]> readLidarJxl(File vegFile, int columnsPerTile, int cellSize) throws IOException;

    ArcAsciiFile readTiffFile(File file) throws IOException;

    /**
     * Returns the tile key of a TIF from its contents. It equals
     * {@link ElevationRepository#calculateNumberString} of the points in the tile.
     */
    String extractKeyFromTiff(File file);
}
