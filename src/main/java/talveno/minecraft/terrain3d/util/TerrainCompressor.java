/*
 * Converts elevation grids from .asc or .tif files in a fixed folder into PNGs, where each pixel's
 * RGB integer holds the elevation times SCALE. main reads each grid with compressArcFile, which
 * uses compressData to write a plain PNG into a temp folder. compressPngImage then writes an
 * optimized copy of that PNG to the output folder under the same name. A file whose final PNG
 * already exists is skipped, so an interrupted run can be resumed. lookatPrjFiles separately
 * counts the distinct contents of .prj files.
 */
package talveno.minecraft.terrain3d.util;

import com.google.common.io.Files;
import com.googlecode.pngtastic.core.PngImage;
import com.googlecode.pngtastic.core.PngOptimizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import talveno.minecraft.core.ArcAsciiFile;
import talveno.minecraft.terrain3d.TiffFile;

public class TerrainCompressor {

    /**
     * Elevations are multiplied by this before truncation, so the stored steps are one third of a
     * unit. It also names the output and temp folders, so each scale gets its own folders.
     */
    private static final int SCALE = 3;
    private static final int LOWEST_POINT_ON_EARTH = -430;

    public static void main(String[] args) {
        File inputFolder = new File("/home/user/projects/terrainexplorer/elevationData_tif_2m_out");
        File outputFolder = new File(inputFolder.getParentFile(), inputFolder.getName() + "_pngs_scale" + SCALE);
        outputFolder.mkdirs();
        File tempFolder = new File(inputFolder.getParentFile(), inputFolder.getName() + "_temp_scale" + SCALE);
        tempFolder.mkdirs();

        final File[] ascFiles = inputFolder.listFiles((dir, name) -> name.endsWith(".asc") || name.endsWith(".tif"));
        int processed = 0;
        for (File ascFile : ascFiles) {
            processed++;
            // Both replaces act on any occurrence of the text in the name, not only the suffix.
            String pngName = ascFile.getName().replace(".asc", ".png");
            pngName = pngName.replace(".tif", ".png");
            File finalFile = new File(outputFolder, pngName);

            if (finalFile.exists()) {
                System.out.println("Skipping " + ascFile + " as already processed");
                continue;
            }

            final File tempFile = new File(tempFolder, pngName);
            try {
                compressArcFile(ascFile, tempFile);
                compressPngImage(tempFile, new File(outputFolder, tempFile.getName()));
            } catch (IOException e) {
                // A single failing file aborts the remaining batch.
                throw new RuntimeException(e);
            }

            // The processed counter also counts skipped files, so the progress line shows the
            // position in the list.
            System.out.println("Processed " + processed + " out of " + ascFiles.length);
        }
    }

    private static void compressPngImage(File inputFile, File outputFile) throws IOException {
        String logLevel = "error";
        PngImage png = new PngImage(inputFile.getAbsolutePath(), logLevel);
        PngOptimizer optimizer = new PngOptimizer(logLevel);
        // The optimized copy is written to outputFile, and only error-level messages are logged.
        optimizer.setCompressor("ImageOptim", 1);
        optimizer.optimize(png, outputFile.getAbsolutePath(), true, 9);
    }

    private static void compressArcFile(File arcFile, File outputFile) throws IOException {
        ArcAsciiFile arcAsciiFile;
        // Both readers yield an ArcAsciiFile whose getData grid is passed to compressData.
        if (arcFile.getName().endsWith(".asc")) {
            arcAsciiFile = ArcAsciiFile.readArcFile(arcFile);
        } else if (arcFile.getName().endsWith(".tif")){
            arcAsciiFile = TiffFile.readTiffFile(arcFile);
        } else {
            throw new IllegalArgumentException("File not supported: " + arcFile.getName());
        }
        compressData(arcAsciiFile.getData(), outputFile, SCALE);
    }

    public static void compressData(float[][] data, File outputFile, int scale) {
        // The first index is x and the second is y. The grid must have at least one row, or
        // data[0] throws.
        BufferedImage image = new BufferedImage(data.length, data[0].length, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[0].length; j++) {
                double rawValue = Math.max(data[i][j], 0);
                if (rawValue < LOWEST_POINT_ON_EARTH) rawValue = 0;
                // The scaled elevation is stored directly as the pixel's RGB value
                int value = (int) (rawValue * scale);
                // TYPE_INT_RGB keeps 24 bits. For example, 1234.5 at scale 3 becomes 3703, which
                // is 0x000E77: red 0, green 14, blue 119.
                image.setRGB(i, j, value);
            }
        }
        try {
            ImageIO.write(image, "png", outputFile);
        } catch (IOException e) {
            // The exception is wrapped because this public method declares no checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    public static void lookatPrjFiles() {
        File folder = new File("D:\\Projects\\Terrain Explorer\\DataLake");
        final File[] files = folder.listFiles((dir, name) -> name.endsWith(".prj"));
        Set<String> strings = new HashSet<>();
        for (File file : files) {
            String fileString;
            try {
                fileString = Files.asCharSource(file, StandardCharsets.UTF_8).read();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // The HashSet keeps identical file contents once, so the printed size is the number of
            // distinct projection texts.
            strings.add(fileString);
        }
        System.out.println("Size of strings = " + strings.size());
    }
}
