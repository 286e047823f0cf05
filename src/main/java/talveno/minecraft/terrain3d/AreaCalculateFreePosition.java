package talveno.minecraft.terrain3d;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import talveno.minecraft.core.ElevationRepository;
import talveno.minecraft.core.Point;

/**
 * Measures the area of high ground around a position: the cells at or above a minimum elevation
 * that can be reached from it through edge-sharing neighbours without going below that elevation.
 */
public class AreaCalculateFreePosition {
    private final ElevationRepository elevationRepository;
    private final int cellSize;

    /**
     * @param elevationRepository the heights to read
     * @param cellSize the distance between neighbouring cells, in asc units (metres)
     */
    public AreaCalculateFreePosition(ElevationRepository elevationRepository, int cellSize) {
        this.elevationRepository = elevationRepository;
        this.cellSize = cellSize;
    }

    /**
     * Flood fills from the given cell. Cells without elevation data stop the fill like low ground,
     * so the area is bounded by the data that exists. Heights are read through the repository, so
     * tiles the area touches are loaded (and, for server worlds, downloaded) as needed.
     *
     * @param minElev the minimum elevation in metres; cells at exactly this height count
     * @param asc the starting cell in asc coordinates
     * @return the number of cells in the area, 0 if the starting cell is below the minimum
     */
    public int findArea(int minElev, Point asc) {
        if (!isHighGround(asc.getX(), asc.getY(), minElev)) {
            return 0;
        }
        // Cells are keyed by their column and row, packed into one long.
        int startColumn = Math.floorDiv(asc.getX(), cellSize);
        int startRow = Math.floorDiv(asc.getY(), cellSize);
        LongSet visited = new LongOpenHashSet();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        visited.add(key(startColumn, startRow));
        queue.enqueue(key(startColumn, startRow));
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        int count = 0;
        while (!queue.isEmpty()) {
            long cell = queue.dequeueLong();
            count++;
            int column = (int) (cell >> 32);
            int row = (int) cell;
            for (int[] step : steps) {
                int nextColumn = column + step[0];
                int nextRow = row + step[1];
                long next = key(nextColumn, nextRow);
                if (!visited.contains(next) && isHighGround(nextColumn * cellSize, nextRow * cellSize, minElev)) {
                    visited.add(next);
                    queue.enqueue(next);
                }
            }
        }
        return count;
    }

    private boolean isHighGround(int ascX, int ascY, int minElev) {
        float height = elevationRepository.getTerrainHeight(new Point(ascX, ascY));
        return height != ElevationRepository.ELEVATION_RESULT_NOT_AVAILABLE && height >= minElev;
    }

    private static long key(int column, int row) {
        return ((long) column << 32) | (row & 0xFFFFFFFFL);
    }
}
