/*
 * Checks the loader of per-cell vegetation heights. From a LAS point cloud it keeps the highest
 * vegetation return in each cell. From a raster finer than the cells it keeps the highest pixel
 * per cell. Each result is cached under its tile key, and a .laz file is refused with a message
 * naming LAZ.
 */
package talveno.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.minecraft.terrain3d.AwtImageReader;

/**
 * Tiles of 10 x 10 cells of 100 m; the tile at (456000, 6788000) has key "4566788".
 */
class ThreadedLasLoaderTest {
    @TempDir
    File folder;

    /**
     * Handed to the loader, so the test can see what the loader stores per tile key.
     */
    private final Map<String, Int2ObjectMap<float[]>> cache = new ConcurrentHashMap<>();
    private final ThreadedLasLoader loader = new ThreadedLasLoader(new AwtImageReader(3), 100, cache);

    @Test
    void lasKeepsHighestVegetationReturnPerCellAndCachesIt() throws IOException {
        // Classes follow the LAS standard: 3 to 5 are low, medium and high vegetation, 2 is ground
        // and 6 is building.
        double[][] points = {
                // x, y, z, class
                {456150, 6788950, 130, 5}, {456160, 6788960, 142.5, 4}, // col 1, row 0
                {456950, 6788050, 121, 3},                               // col 9, row 9
                {456550, 6788550, 300, 2},                               // ground
                {456550, 6788550, 305, 6},                               // building
                {457050, 6788550, 140, 5},                               // east of the tile
        };
        File las = new File(folder, "veg_4566788.las");
        Files.write(las.toPath(), lasBytes(points));

        // 10 cells per side with row 0 north; the index is row * 10 + col, so cell (1, 0) is 1 and
        // cell (9, 9) is 99.
        Int2ObjectMap<float[]> result = loader.getLasData(las, "4566788", 10);

        // Ground, building and the point east of the tile are dropped; of the two returns in cell
        // 1 the higher, 142.5, wins over 130.
        assertEquals(2, result.size());
        assertArrayEquals(new float[] {142.5f}, result.get(1), 1e-3f);
        assertArrayEquals(new float[] {121f}, result.get(99), 1e-3f);
        assertSame(result, cache.get("4566788"));
        // A second call returns the cached map itself.
        assertSame(result, loader.getLasData(las, "4566788", 10));
    }

    @Test
    void vegRasterFinerThanCellsKeepsHighestPixelPerCell() throws IOException {
        // 4 x 4 pixels over a tile of 2 x 2 cells; values are metres x 3, 0 = none.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        // Pixels (0, 0) and (1, 1) both fall in cell (0, 0) of the 2 x 2 tile, two pixels per cell
        // each way.
        image.setRGB(0, 0, 300);
        image.setRGB(1, 1, 301);
        image.setRGB(3, 2, 1500);
        File veg = new File(folder, "veg_4566788.veg");
        ImageIO.write(image, "png", veg);

        Int2ObjectMap<float[]> result = loader.getLasData(veg, "4566788", 2);

        assertEquals(2, result.size());
        // Of 300 and 301 in cell 0, the higher one, divided by 3, is kept.
        assertArrayEquals(new float[] {301 / 3f}, result.get(0), 1e-4f);
        // Pixel (3, 2) falls in cell (1, 1), whose index is computed by TerrainDataTile rather
        // than written out; 1500 / 3 gives 500.
        assertArrayEquals(new float[] {500f}, result.get(TerrainDataTile.calculateVegetationIndex(
                new ArcAsciiFile(new ArcAsciiFileHeader(456000, 6788000, 1000, 2, 2), new float[2][2], 0, 0), 1, 1)), 1e-4f);
        assertSame(result, cache.get("4566788"));
    }

    @Test
    void lazFailsClearly() throws IOException {
        File laz = new File(folder, "veg_4566788.laz");
        // The body is plain LAS, yet the .laz file is still refused.
        Files.write(laz.toPath(), lasBytes(new double[0][]));
        IOException e = assertThrows(IOException.class, () -> loader.getLasData(laz, "4566788", 10));
        assertTrue(e.getMessage().contains("LAZ"));
    }

    /**
     * An uncompressed LAS 1.2 file with point format 0 and coordinates in centimetres.
     */
    private static byte[] lasBytes(double[][] points) {
        // A 227-byte header with no variable-length records, then a 20-byte point-format-0 record
        // for each point.
        ByteBuffer buffer = ByteBuffer.allocate(227 + 20 * points.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("LASF".getBytes());
        // Version 1.2: major version at offset 24, minor at 25.
        buffer.put(24, (byte) 1).put(25, (byte) 2);
        // Header size 227, point data offset 227 and zero variable-length records.
        buffer.putShort(94, (short) 227).putInt(96, 227).putInt(100, 0);
        // Point format 0, record length 20 and the number of points.
        buffer.put(104, (byte) 0).putShort(105, (short) 20).putInt(107, points.length);
        for (int axis = 0; axis < 3; axis++) {
            // A scale of 0.01 on x, y and z makes the stored integers centimetres; the offsets
            // stay 0.
            buffer.putDouble(131 + 8 * axis, 0.01);
        }
        // The extents start inverted so the first point sets them; with no points they stay
        // inverted.
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < points.length; i++) {
            int start = 227 + 20 * i;
            for (int axis = 0; axis < 3; axis++) {
                // Each coordinate is stored as rounded centimetres, so 142.5 m becomes 14250.
                buffer.putInt(start + 4 * axis, (int) Math.round(points[i][axis] * 100));
            }
            // Byte 15 of a format-0 record holds the classification.
            buffer.put(start + 15, (byte) points[i][3]);
            for (int axis = 0; axis < 2; axis++) {
                min[axis] = Math.min(min[axis], points[i][axis]);
                max[axis] = Math.max(max[axis], points[i][axis]);
            }
        }
        // The header bounds are stored as max then min for x, then for y; the z bounds are left at
        // 0.
        buffer.putDouble(179, max[0]).putDouble(187, min[0]).putDouble(195, max[1]).putDouble(203, min[1]);
        return buffer.array();
    }
}
