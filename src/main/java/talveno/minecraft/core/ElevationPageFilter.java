package talveno.minecraft.core;

import com.simsilica.mathd.Vec3i;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Keeps the pages whose vertical band can hold blocks: the band must meet the column's elevation range, widened by the
 * blocks BlockAdder places around it (a partial block one above the ground, water lowered by up to two with sandstone
 * under it). Columns without terrain data are dropped. It runs on the render thread, so it never loads a tile: a page
 * whose tile is not loaded yet passes (generating it loads the tile), and the ranges of loaded columns are cached.
 */
public class ElevationPageFilter implements Predicate<Vec3i> {

    private static final int BLOCKS_ABOVE_GROUND = 1;
    private static final int BLOCKS_BELOW_GROUND = 2;
    /**
     * Enough for several full grids of columns; the oldest entries go first.
     */
    private static final int MAX_CACHED_COLUMNS = 16384;

    private final ChunkElevations chunkElevations;
    private final int chunkHeight;
    /**
     * Render thread only.
     */
    private final Map<Long, ChunkElevations.ChunkElevationData> elevationsByColumn =
            new LinkedHashMap<Long, ChunkElevations.ChunkElevationData>(256, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, ChunkElevations.ChunkElevationData> eldest) {
                    return size() > MAX_CACHED_COLUMNS;
                }
            };

    /**
     * @param chunkHeight blocks per page along y
     * @param seaLevelWc the sea level in world cells. ChunkElevations already raises its heights to it, so the
     *     filter needs nothing more for water at sea level.
     */
    public ElevationPageFilter(ChunkElevations chunkElevations, int chunkHeight, int seaLevelWc) {
        this.chunkElevations = chunkElevations;
        this.chunkHeight = chunkHeight;
    }

    @Override
    public boolean test(Vec3i page) {
        long key = ((long) page.x << 32) | (page.z & 0xFFFF_FFFFL);
        ChunkElevations.ChunkElevationData elevations = elevationsByColumn.get(key);
        if (elevations == null) {
            try {
                elevations = chunkElevations.getChunkElevations(new Point(page.x, page.z));
            } catch (ElevationRepository.TileNotAvailableYetException e) {
                // Not cached, so the range is read once the tile has been loaded.
                return true;
            }
            elevationsByColumn.put(key, elevations);
        }
        // Without data the minimum stays at Float.MAX_VALUE, so lowest exceeds highest and nothing passes.
        long lowest = (long) Math.floor(elevations.minElevation) - BLOCKS_BELOW_GROUND;
        long highest = (long) Math.floor(elevations.maxElevation) + BLOCKS_ABOVE_GROUND;
        long bottom = (long) page.y * chunkHeight;
        long top = bottom + chunkHeight - 1;
        return bottom <= highest && top >= lowest;
    }
}
