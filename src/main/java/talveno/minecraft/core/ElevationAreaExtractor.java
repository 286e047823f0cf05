/*
 * Builds a float grid of elevations covering a GPS rectangle. It converts the rectangle's corners
 * to the repository's coordinates and sizes a cell-aligned grid around their bounding box. It then
 * probes the area once per tile, fetches those tiles on at most four threads, and copies each
 * tile's cells into the grid on the calling thread. Cells no tile covers keep
 * ELEVATION_RESULT_NOT_AVAILABLE. The grid is indexed [column][row], with row 0 at the top
 * (largest y).
 */
package talveno.minecraft.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Assembles elevation data from a {@link ElevationRepository} for an arbitrary {@link GeoRectangle}.
 */
public final class ElevationAreaExtractor {

    private static final int MAX_DOWNLOAD_THREADS = 4;

    private ElevationAreaExtractor() {
    }

    /**
     * Builds an elevation array for the provided rectangle.
     */
    public static float[][] createElevationArray(
            GeoRectangle area, ElevationRepository elevationRepository) {
        CoordinateTranslator coordinateTranslator = elevationRepository.getCoordinateTranslator();
        int cellSize = elevationRepository.getCellSize();

        // All four corners are converted because the projected shape need not be axis-aligned; the
        // grid covers their bounding box.
        Point[] corners = new Point[] {
                coordinateTranslator.convertGpsToAsc(area.getBottomLeft()),
                coordinateTranslator.convertGpsToAsc(area.getBottomRight()),
                coordinateTranslator.convertGpsToAsc(area.getTopLeft()),
                coordinateTranslator.convertGpsToAsc(area.getTopRight())
        };

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for(Point corner : corners) {
            minX = Math.min(minX, corner.getX());
            maxX = Math.max(maxX, corner.getX());
            minY = Math.min(minY, corner.getY());
            maxY = Math.max(maxY, corner.getY());
        }

        // Include partial cells on all edges.
        int firstCol = Math.floorDiv(minX, cellSize);
        // Ceiling division with at least one column. Example: minX 1500, maxX 3200, cellSize 1000
        // gives firstCol 1 and endCol 4, so 3 columns; minX = maxX = 2000 gives 2 and 2, raised to
        // 3.
        int endCol = Math.max(Math.floorDiv(maxX + cellSize - 1, cellSize), firstCol + 1);
        int firstRowY = Math.floorDiv(minY, cellSize);
        int endRowY = Math.max(Math.floorDiv(maxY + cellSize - 1, cellSize), firstRowY + 1);
        // Row index of the top grid row, which becomes result row 0.
        int topY = endRowY - 1;
        // Long arithmetic keeps the size check below from overflowing.
        long width = (long) endCol - firstCol;
        long height = (long) endRowY - firstRowY;

        if(width * height > Integer.MAX_VALUE / 4)
            throw new IllegalArgumentException(
                    "Area is too large: " + width + "x" + height + " cells");

        float[][] result = new float[(int) width][(int) height];
        for(float[] column : result)
            Arrays.fill(column, ElevationRepository.ELEVATION_RESULT_NOT_AVAILABLE);

        // One tile's span in coordinates, rounded to the nearest thousand; if that rounds to zero
        // or less, stepping falls back to one cell.
        int step = ElevationRepository.roundToNearestThousand(
                elevationRepository.getColumnsPerTile() * cellSize);
        if(step <= 0)
            step = cellSize;

        // Sample the area in tile-sized steps, keeping one probe point per tile.
        Map<String, Point> probes = new LinkedHashMap<>();
        // Each axis is clamped to its maximum so the far edge is always probed before the break.
        // Example: minX 0, maxX 2500, step 1000 probes 0, 1000, 2000 and 2500. Long counters keep
        // x + step from overflowing.
        for(long x = minX; true; x = Math.min(x + step, maxX)) {
            for(long y = minY; true; y = Math.min(y + step, maxY)) {
                Point p = new Point((int) x, (int) y);
                probes.putIfAbsent(elevationRepository.calculateNumberString(p), p);
                if(y >= maxY)
                    break;
            }
            if(x >= maxX)
                break;
        }

        // The loops always add at least one probe, so the pool has between one and four threads.
        ExecutorService executor =
                Executors.newFixedThreadPool(Math.min(MAX_DOWNLOAD_THREADS, probes.size()));
        try {
            List<Future<TerrainDataTile>> futures = new ArrayList<>();
            for(Point probe : probes.values())
                futures.add(executor.submit(() -> elevationRepository.getTerrainData(probe, false)));

            // Futures are awaited in submission order and copied one at a time, so the grid is
            // never written concurrently; null tiles are skipped.
            for(Future<TerrainDataTile> future : futures) {
                TerrainDataTile tile = get(future);
                if(tile != null)
                    copyTile(tile.getArcAsciiFile(), cellSize, firstCol, topY, result);
            }
        } finally {
            // Cancels outstanding downloads when a get throws.
            executor.shutdownNow();
        }

        return result;
    }

    private static void copyTile(ArcAsciiFile file, int cellSize, int firstCol, int topY,
                                 float[][] result) {
        float[][] data = file.getData();
        int tileFirstCol = Math.floorDiv(file.getXllcorner(), cellSize);
        int tileRows = file.getNumberOfRows();
        int tileBottomY = Math.floorDiv(file.getYllcorner(), cellSize);
        // Aligns tile rows, counted from the top, with grid rows. Example: topY 9, tileBottomY 5,
        // 3 rows puts the tile's top at 7, so rowOffset is 2 and tile row 0 lands in result row 2;
        // rowStart and rowEnd clip rows falling outside the grid.
        int rowOffset = topY - (tileBottomY + tileRows - 1);
        int rowStart = Math.max(0, -rowOffset);
        int rowEnd = Math.min(tileRows, result[0].length - rowOffset);
        if(rowStart >= rowEnd)
            return;
        for(int c = 0; c < file.getNumberOfColumns(); c++) {
            int i = tileFirstCol + c - firstCol;
            // Columns outside the grid are skipped.
            if(i >= 0 && i < result.length)
                System.arraycopy(data[c], rowStart, result[i], rowStart + rowOffset,
                        rowEnd - rowStart);
        }
    }

    /**
     * Restores the interrupt flag before failing; runtime causes are rethrown unchanged and other
     * causes are wrapped in IllegalStateException.
     */
    private static TerrainDataTile get(Future<TerrainDataTile> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for elevation tiles", e);
        } catch (ExecutionException e) {
            if(e.getCause() instanceof RuntimeException runtimeException)
                throw runtimeException;
            throw new IllegalStateException(e.getCause());
        }
    }
}
