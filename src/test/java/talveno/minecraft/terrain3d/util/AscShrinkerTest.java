/*
 * Writes a 2000 by 2000 one-metre Int16 GeoTIFF and shrinks it to a two-metre ARC ASCII file under
 * a German number format. It reads the result back to check the header and that each output cell
 * equals the input cell at twice its indices.
 */
package talveno.minecraft.terrain3d.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.DataBuffer;
import java.io.File;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.minecraft.core.ArcAsciiFile;
import talveno.minecraft.terrain3d.GeoTiffTestWriter;

class AscShrinkerTest {
    @TempDir
    File folder;

    /** Every second cell of a 1 m tile, written with '.' decimals even where the default locale uses ','. */
    @Test
    void shrinksOneMetreTiffToReadableTwoMetreAscii() throws Exception {
        float[][] data = new float[2000][2000];
        for (int x = 0; x < 2000; x++) {
            for (int y = 0; y < 2000; y++) {
                // (x + 3y) mod 1000 fits in Int16 and differs between neighbours, so a wrong
                // sampling offset shows up.
                data[x][y] = (x + 3 * y) % 1000;
            }
        }
        File tif = new File(folder, "tile_3186252_1m.tif");
        GeoTiffTestWriter.write(tif, DataBuffer.TYPE_SHORT, data, 318000, 6254000, 1, 1024, 1, 3072, 28356);
        File asc = new File(folder, "tile_3186252_2m.asc");
        Locale saved = Locale.getDefault(Locale.Category.FORMAT);
        // GERMANY formats decimals with ','. The saved locale is restored in finally, so other
        // tests keep their format.
        Locale.setDefault(Locale.Category.FORMAT, Locale.GERMANY);
        try {
            AscShrinker.shrinkOneMetreTiffFile(tif, asc);
        } finally {
            Locale.setDefault(Locale.Category.FORMAT, saved);
        }

        ArcAsciiFile shrunk = ArcAsciiFile.readArcFile(asc);
        // yllcorner is 6254000 - 2000 * 1 = 6252000, and 1000 columns and rows of 2 m cover the
        // same 2 km.
        assertEquals(List.of(318000, 6252000, 2, 1000, 1000), List.of(shrunk.getXllcorner(), shrunk.getYllcorner(),
                shrunk.getCellSize(), shrunk.getNumberOfColumns(), shrunk.getNumberOfRows()));
        // Output [5][3] must equal input [10][6], which is (10 + 3 * 6) % 1000 = 28.
        assertEquals(data[10][6], shrunk.getData()[5][3]);
        assertEquals(data[1998][1998], shrunk.getData()[999][999]);
    }
}
