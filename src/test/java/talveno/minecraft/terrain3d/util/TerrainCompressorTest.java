/*
 * Encodes a 2 × 3 height grid as a PNG with TerrainCompressor and converts it to JPEG XL with cjxl
 * at quality 100. It then reads the JXL back through AwtImageReader to check corner, size, heights
 * and extremes. The test is skipped when cjxl is unavailable.
 */
package talveno.minecraft.terrain3d.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.minecraft.core.ArcAsciiFile;
import talveno.minecraft.terrain3d.AwtImageReader;

class TerrainCompressorTest {
    @TempDir
    File folder;

    /**
     * [x][y], y = 0 north. Whole thirds of a metre survive; negatives are stored as 0.
     */
    private static final float[][] DATA = {{0f, 8848f, 12.5f}, {-5f, 1000f / 3, 2000f}};

    @Test
    void jxlTileReadsBackToItsHeights() throws Exception {
        File png = new File(folder, "tile_4566788_2m.png");
        File jxl = new File(folder, "tile_4566788_2m.jxl");
        TerrainCompressor.compressData(DATA, png, 3);
        int exitCode;
        try {
            exitCode = new ProcessBuilder("cjxl", png.getPath(), jxl.getPath(), "-q", "100")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        } catch (IOException e) {
            // A cjxl that cannot be started counts as a failed run, so the assumption below skips
            // the test instead of failing it.
            exitCode = -1;
        }
        Assumptions.assumeTrue(exitCode == 0, "cjxl (libjxl-tools) is not installed");
        assertReadsBack(new AwtImageReader(3).readPngFile(jxl));
    }

    private static void assertReadsBack(ArcAsciiFile file) {
        assertEquals(456000, file.getXllcorner());
        assertEquals(6788000, file.getYllcorner());
        assertEquals(2, file.getCellSize());
        assertEquals(2, file.getNumberOfColumns());
        assertEquals(3, file.getNumberOfRows());
        // 12.5 comes back rounded down to a whole third, 12.333.
        assertArrayEquals(new float[] {0f, 8848f, 12.333333f}, file.getData()[0], 1e-4f);
        // -5 reads as 0, which also makes 0 the minimum elevation, and 1000/3 keeps its third.
        assertArrayEquals(new float[] {0f, 333.33334f, 2000f}, file.getData()[1], 1e-4f);
        assertEquals(0f, file.getMinElevation());
        assertEquals(8848f, file.getMaxElevation());
    }
}
