package talveno.minecraft.core;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import las.LasFile;

/**
 * Loads the vegetation heights of a tile from a .las point cloud or a .veg raster and stores them
 * in the shared cache. Threads asking for the same key share one load.
 */
public class ThreadedLasLoader {
    /**
     * LAS classes 3, 4 and 5: low, medium and high vegetation.
     */
    private static final int LOW_VEGETATION = 3;
    private static final int HIGH_VEGETATION = 5;

    private final ImageFileReader imageFileReader;
    private final int cellSize;
    private final Map<String, Int2ObjectMap<float[]>> cache;
    private final ConcurrentMap<String, Object> keyLocks = new ConcurrentHashMap<>();

    /**
     * @param cellSize the cell width in metres of the tiles the heights are for
     * @param cache the repository's vegetation cache, which every result is put into
     */
    public ThreadedLasLoader(ImageFileReader imageFileReader, int cellSize, Map<String, Int2ObjectMap<float[]>> cache) {
        this.imageFileReader = imageFileReader;
        this.cellSize = cellSize;
        this.cache = cache;
    }

    /**
     * Returns the vegetation heights of the tile, keyed by
     * {@link TerrainDataTile#calculateVegetationIndex}, and puts them into the cache under the key.
     *
     * @param file a .las, .laz or .veg file
     * @param key the tile key the result is cached under
     * @param columnsPerTile the number of cells across the (square) tile
     * @throws IOException if the file can't be read, always for .laz
     */
    public Int2ObjectMap<float[]> getLasData(File file, String key, int columnsPerTile) throws IOException {
        Object lock = keyLocks.computeIfAbsent(key, k -> new Object());
        synchronized (lock) {
            Int2ObjectMap<float[]> result = cache.get(key);
            if (result != null) {
                return result;
            }
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (name.endsWith(".veg")) {
                result = imageFileReader.readLidarJxl(file, columnsPerTile, cellSize);
            } else if (name.endsWith(".laz")) {
                throw new IOException("Cannot read " + file + ": no LAZ decompressor is available. Decompress it to .las first.");
            } else {
                result = readLas(file, columnsPerTile);
            }
            cache.put(key, result);
            return result;
        }
    }

    /**
     * Each cell gets the height of its highest vegetation return. The tile is the one holding the
     * centre of the cloud's bounds, so a cloud with a buffer around its tile still lands on it.
     */
    private Int2ObjectMap<float[]> readLas(File file, int columnsPerTile) throws IOException {
        LasFile lasFile = new LasFile(file);
        int tileWidth = ElevationRepository.roundToNearestThousand(columnsPerTile * cellSize);
        double originX = Math.floor((lasFile.getMinX() + lasFile.getMaxX()) / 2 / tileWidth) * tileWidth;
        double originY = Math.floor((lasFile.getMinY() + lasFile.getMaxY()) / 2 / tileWidth) * tileWidth;

        Int2ObjectMap<float[]> result = new Int2ObjectOpenHashMap<>();
        lasFile.readPoints((x, y, z, classification) -> {
            if (classification < LOW_VEGETATION || classification > HIGH_VEGETATION) {
                return;
            }
            int col = (int) Math.floor((x - originX) / cellSize);
            // Rows count from the north edge.
            int row = columnsPerTile - 1 - (int) Math.floor((y - originY) / cellSize);
            if (col < 0 || col >= columnsPerTile || row < 0 || row >= columnsPerTile) {
                return;
            }
            int index = row * columnsPerTile + col;
            float[] heights = result.get(index);
            if (heights == null) {
                result.put(index, new float[] {(float) z});
            } else if (z > heights[0]) {
                heights[0] = (float) z;
            }
        });
        return result;
    }
}
