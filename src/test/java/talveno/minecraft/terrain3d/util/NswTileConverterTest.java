/*
 * Builds a 1000 × 1000 float GeoTIFF, zips it and runs NswTileConverter.main on the zip. It then
 * reads the resulting PNG tile back to check its corner, size and heights, the EPSG code written
 * to the world's HTML page and the file lists. A second run without --no-jxl happens only when
 * cjxl starts, and checks the JPEG XL file list. installed is shared with OSMTileDownloaderTest
 * for the same tool check.
 */
package talveno.minecraft.terrain3d.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.DataBuffer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.minecraft.core.ArcAsciiFile;
import talveno.minecraft.core.CoordinateTranslator;
import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.minecraft.terrain3d.GeoTiffTestWriter;

class NswTileConverterTest {
    @TempDir
    File folder;

    /**
     * A zip holding a 2 m tile in a sub-folder becomes a PNG world; a second run (with cjxl) skips
     * the PNG and adds the JPEG XL world.
     */
    @Test
    void convertsZippedGeoTiffIntoWorldFolders() throws Exception {
        float[][] data = new float[1000][1000];
        for (int x = 0; x < 1000; x++) {
            for (int y = 0; y < 1000; y++) {
                // Heights rise by 1 per x step and by 0.25 per y step, so cell [500][499] holds
                // 500 + 124.75 = 624.75.
                data[x][y] = x + y / 4f;
            }
        }
        // A negative height, which should read back as 0 from the PNG.
        data[0][0] = -5;
        File tif = new File(folder, "Area-AHD_3186252_56_0002_0002_2m.tif");
        GeoTiffTestWriter.write(tif, DataBuffer.TYPE_FLOAT, data, 318000, 6254000, 2, 1024, 1, 3072, 28356);
        File zip = new File(folder, "tiles.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("sub/" + tif.getName()));
            Files.copy(tif.toPath(), out);
        }
        File world = new File(folder, "world");
        String[] args = {"--input", zip.getPath(), "--output", world.getPath(), "--world", "test", "--no-jxl"};
        // without --world, main prints the usage text and exits
        assertNull(NswTileConverter.parseArgs(Arrays.copyOf(args, 4)));

        NswTileConverter.main(args);
        File png = new File(world, "png/Area-AHD_3186252_56_0002_0002_2m.png");
        ArcAsciiFile tile = new AwtImageReader(3).readPngFile(png);
        // The lower-left northing is the top edge passed to the writer less 1000 rows of 2 m:
        // 6254000 − 2000 = 6252000.
        assertEquals(List.of(318000, 6252000, 1000), List.of(tile.getXllcorner(), tile.getYllcorner(),
                tile.getNumberOfColumns()));
        assertEquals(0f, tile.getData()[0][0]);
        // Heights come back only in whole thirds of a metre, so 624.75 reads as 624.6667.
        assertEquals(624.6667f, tile.getData()[500][499], 1e-3f);
        assertEquals("28356", CoordinateTranslator.getEPSGCodeFromFile(new File(world, "test.html")));
        assertEquals(List.of("test_png.html", png.getName()), lines(new File(world, "png/fileList_test_png.txt")));
        assertFalse(new File(world, "fileList_test.txt").exists());

        Assumptions.assumeTrue(installed("cjxl"), "cjxl (libjxl-tools) is not installed");
        // Keeping the first six arguments drops --no-jxl, so this run writes JPEG XL and its file
        // list at the world's top level.
        NswTileConverter.main(Arrays.copyOf(args, 6));
        assertEquals(List.of("test.html", "Area-AHD_3186252_56_0002_0002_2m.jxl"),
                lines(new File(world, "fileList_test.txt")));
    }

    private static List<String> lines(File file) throws IOException {
        return Files.readAllLines(file.toPath());
    }

    /**
     * A program counts as present when "program --version" starts and exits with 0; its output is
     * discarded, and failing to start counts as absent.
     */
    static boolean installed(String program) throws InterruptedException {
        try {
            return new ProcessBuilder(program, "--version").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
        } catch (IOException e) {
            return false;
        }
    }
}
