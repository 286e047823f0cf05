/*
 * Writes a 2m-cell Arc ASCII grid from a 1m tile, read from either an Arc ASCII file or a TIFF, by
 * keeping every second cell in both directions. Both public entry points read the source and share
 * one writer, which emits a fixed six-line header and then 1000 rows of 1000 values. main converts
 * each .tif in a fixed source folder into a matching _2m.asc file.
 */
package talveno.minecraft.terrain3d.util;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import talveno.minecraft.core.ArcAsciiFile;
import talveno.minecraft.terrain3d.TiffFile;

public class AscShrinker {

    // converts 1m tiles to 2m ascii tiles by taking every other cell

    public static void shrinkOneMetreAsciiFile(File inputFile, File outputFile) throws IOException {
        ArcAsciiFile arcAsciiFile = ArcAsciiFile.readArcFile(inputFile);
        shrinkOneMetreFile(arcAsciiFile, outputFile);
    }

    public static void shrinkOneMetreTiffFile(File inputFile, File outputFile) throws IOException {
        ArcAsciiFile arcAsciiFile = TiffFile.readTiffFile(inputFile);
        shrinkOneMetreFile(arcAsciiFile, outputFile);
    }

    /**
     * The header is fixed at 1000x1000, so the source must hold at least 2000x2000 cells; the
     * corner coordinates are copied unchanged, because dropping cells does not move the grid's
     * origin.
     */
    private static void shrinkOneMetreFile(ArcAsciiFile arcAsciiFile, File outputFile) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add("ncols 1000");
        lines.add("nrows 1000");
        lines.add("xllcorner " + arcAsciiFile.getXllcorner() + ".000");
        lines.add("yllcorner " + arcAsciiFile.getYllcorner() + ".000");
        lines.add("cellsize 2.0000");
        lines.add("nodata_value -9999");

        float[][] data = arcAsciiFile.getData();
        for (int row = 0; row < 1000; row++) {
            StringBuilder targetData = new StringBuilder();
            for (int col = 0; col < 1000; col++) {
                // Reads data as [column][row], so output row 3, column 5 comes from source cell
                // [10][6]; Locale.ROOT keeps a dot as the decimal separator on every system.
                targetData.append(String.format(Locale.ROOT, "%.3f", data[col * 2][row * 2]));
                targetData.append(' ');
            }
            lines.add(targetData.toString());
        }

        Files.asCharSink(outputFile, StandardCharsets.UTF_8).writeLines(lines);
        System.out.println("Written to " + outputFile);
    }

    public static void main(String[] args) {
        File sourceFolder = new File("/home/user/projects/terrainexplorer/elevationData_tif_1m");
        File targetFolder = new File("/home/user/projects/terrainexplorer/elevationData_tif_2m_out");
        targetFolder.mkdirs();

        File[] sourceFiles = sourceFolder.listFiles((dir, name) -> name.endsWith(".tif"));
        try {
            for (File sourceFile : sourceFiles) {
                // A name without "_1m.tif" is left unchanged, so that file is written to the
                // target folder under its own .tif name.
                shrinkOneMetreTiffFile(sourceFile, new File(targetFolder, sourceFile.getName().replace("_1m.tif", "_2m.asc")));
            }
        } catch (IOException e) {
            // The catch wraps the whole loop, so one failing file stops all the remaining ones.
            e.printStackTrace();
        }
    }
}
