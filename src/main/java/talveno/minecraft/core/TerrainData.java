/*
 * Static helpers that check and describe a folder of elevation files before a world is built.
 * validateDirectoryWithFiles reads every .asc header, rejects mixed cell sizes and measures the
 * covered area in cells of the largest cell size. checkForIncompatibleFiles then reports mixed
 * projections or an area over the cell limit, returning a message, or null when there is no
 * problem. createCoordinateTranslator takes the projection from the first .prj file, else the
 * first .html file, else an EPSG code when .tif files are present. Other helpers read headers from
 * .asc files or from image file names.
 */
package talveno.minecraft.core;

import com.google.common.base.Joiner;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TerrainData {

    /**
     * Example: a 20000 by 20000 area is exactly 400 million cells and is allowed, because only a
     * larger count is rejected.
     */
    private static final int CELL_LIMIT = 400000000; //Maximum number of cells in the covered area

    private TerrainData(){} //Non-instantiable

    /**
     * Returns null when the folder holds none of the three kinds of file.
     */
    public static CoordinateTranslator createCoordinateTranslator(File directoryWithFiles, String EPSGCode) throws IOException {
        CoordinateTranslator result = createCoordinateTranslatorFromPrj(directoryWithFiles);
        if(result != null) {
            return result;
        }

        result = createCoordinateTranslatorFromHtml(directoryWithFiles);
        if(result != null) {
            return result;
        }

        result = createCoordinateTranslatorFromTiff(directoryWithFiles, EPSGCode);
        return result;
    }

    /**
     * Uses the given EPSG code when the directory contains .tif files, for data without projection files.
     */
    private static CoordinateTranslator createCoordinateTranslatorFromTiff(File directoryWithFiles, String epsgCode) {

        // File.list returns null when the path is not a directory or cannot be read. That case is
        // handled like an empty folder.
        String[] files = directoryWithFiles.list((dir, name) -> name.endsWith(".tif"));

        if (files == null || files.length == 0) {
            return null;
        }

        return CoordinateTranslator.getCoordinateTranslatorFromEPSGCode(epsgCode);
    }


    public static void printMem(){
        System.out.println("Total Memory = "+formatRam(Runtime.getRuntime().totalMemory()));
        System.out.println("Free Memory = "+formatRam(Runtime.getRuntime().freeMemory()));
        System.out.println("Used Memory = "+formatRam(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        System.out.println();
    }

    private static String formatRam(long bytes){
        // 1048576 is 1024 * 1024 bytes. The division truncates, so 1.9 MB prints as 1MB.
        return (bytes / 1048576) + "MB";
    }

    private static Rectangle getAreaDimensions(Collection<ArcAsciiFileHeader> arcFiles, int cellSize) {

        // Every file is assumed to cover the same ground as the first, and to be square, since
        // its width in cells of cellSize is used for the height too.
        ArcAsciiFileHeader first = arcFiles.iterator().next();
        // Converts the first file's width into cells of the given size. Example: 1000 columns of 1
        // m, in 2 m cells, give 500.
        int columnsInFile = first.getNumberOfColumns() * first.getCellSize() / cellSize;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        for(ArcAsciiFileHeader arcFile : arcFiles) {
            minX = Math.min(minX, arcFile.getXllcorner());
            minY = Math.min(minY, arcFile.getYllcorner());
            maxX = Math.max(maxX, arcFile.getXllcorner());
            maxY = Math.max(maxY, arcFile.getYllcorner());
        }

        // The spread of the corners in cells, plus one file width, because each corner marks the
        // lower-left of its file. Example: corners from 0 to 4000 m, cellSize 2 and 1000 columns
        // of 2 m give 2000 + 1000 = 3000.
        int widthInCells = ((maxX - minX) / cellSize) + columnsInFile;
        int heightInCells = ((maxY - minY) / cellSize) + columnsInFile;

        System.out.println("WidthInCells="+widthInCells +" HeightInCells="+heightInCells);

        // The origin stays in source units, while the width and height are in cells.
        return new Rectangle(minX, minY, widthInCells, heightInCells);
    }

    private static String checkForDifferentProjections(File directoryWithFiles) {

        File[] files = directoryWithFiles.listFiles((dir, name) -> name.endsWith(".prj") || name.endsWith(".html"));

        if(files == null) {
            return null;
        }

        Set<String> epsgCodes = new HashSet<>();

        try {
            for (File file : files) {
                String epsgCode = CoordinateTranslator.getEPSGCodeFromFile(file);
                if (epsgCode != null) {
                    // The set merges repeated codes, so many files in one projection count once.
                    epsgCodes.add(epsgCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A read failure stops the scan, and the failure is returned as the message.
            return "There was a problem reading the files in that directory. " + e.getMessage();
        }

        if(epsgCodes.size() > 1){
            // The codes are listed in HashSet order, which is not fixed.
            String projectionsString = Joiner.on(", ").join(epsgCodes);
            return ".prj and .html files with different projections were found in that folder. " + projectionsString +".";
        }

        return null;

    }

    private static CoordinateTranslator createCoordinateTranslatorFromPrj(File directoryWithFiles) throws IOException {

        String[] files = directoryWithFiles.list((dir, name) -> name.endsWith(".prj"));

        if(files == null || files.length == 0) {
            return null;
        }

        // Only the first matching file is read. Which file comes first depends on File.list, which
        // promises no order.
        return CoordinateTranslator.getTranslatorFromFile(new File(directoryWithFiles, files[0]));
    }

    private static CoordinateTranslator createCoordinateTranslatorFromHtml(File directoryWithFiles) throws IOException {

        String[] files = directoryWithFiles.list((dir, name) -> name.endsWith(".html"));

        if(files == null ||  files.length == 0) {
            return null;
        }

        return CoordinateTranslator.getTranslatorFromFile(new File(directoryWithFiles, files[0]));

    }

    /**
     * Up to two distinct cell sizes are accepted and the larger is returned, so {1, 2} gives 2.
     * Three or more distinct sizes throw.
     */
    public static int calculateCellSize(Collection<ArcAsciiFileHeader> arcFiles) {
        if(arcFiles.isEmpty()){
            throw new IllegalArgumentException("List of arcFiles is empty");
        }
        Set<Integer> cellSizes = new HashSet<>();
        for(ArcAsciiFileHeader arcFile : arcFiles) {
            cellSizes.add(arcFile.getCellSize());
        }

        if(cellSizes.size() > 2) {
            throw new IllegalStateException("Incompatible cell sizes found in that directory: "+cellSizes);
        }

        return Collections.max(cellSizes);
    }

    public static List<ArcAsciiFileHeader> readArcFileHeaders(File directoryWithFiles) throws IOException {
        List<ArcAsciiFileHeader> result = new ArrayList<>();

        if(!directoryWithFiles.exists()) {
            throw new IllegalArgumentException("Directory does not exist: "+directoryWithFiles);
        }

        if(!directoryWithFiles.isDirectory()) {
            throw new IllegalArgumentException("File exists, but is not a directory: "+directoryWithFiles);
        }

        final File[] files = directoryWithFiles.listFiles((dir, name) -> name.endsWith(".asc"));

        if(files == null) {
            throw new RuntimeException("List of files is null (should not happen): "+directoryWithFiles);
        }

        for(File file : files) {
            result.add(ArcAsciiFileHeader.getHeaderFromFile(file));
        }

        return  result;
    }

    public static List<ArcAsciiFileHeader> readArcFilePngHeaders(File directoryWithFiles) {
        List<ArcAsciiFileHeader> result = new ArrayList<>();

        if(!directoryWithFiles.exists()) {
            throw new IllegalArgumentException("Directory does not exist: "+directoryWithFiles);
        }

        if(!directoryWithFiles.isDirectory()) {
            throw new IllegalArgumentException("File exists, but is not a directory: "+directoryWithFiles);
        }

        final File[] files = directoryWithFiles.listFiles((dir, name) -> name.endsWith(".png") || name.endsWith(".jxl"));

        if(files == null) {
            throw new RuntimeException("List of files is null (should not happen): "+directoryWithFiles);
        }

        for(File file : files) {
            // Only the bare name, without the folder, is passed to build the header.
            result.add(ArcAsciiFileHeader.getHeaderFromPng(file.getName()));
        }

        return  result;
    }

    /**
     * @return an error message, or null if there were no problems
     */
    public static String validateDirectoryWithFiles(File directoryWithFiles) {
        if(!directoryWithFiles.exists()) {
            return "Directory "+directoryWithFiles+" does not exist";
        }

        if(!directoryWithFiles.isDirectory()) {
            return directoryWithFiles + " is not a directory";
        }

        File[] files = directoryWithFiles.listFiles((dir, name) -> name.endsWith(".asc"));

        if(files == null) {
            return "List of files is null (should not happen): " + directoryWithFiles;
        }

        if(files.length == 0){
            return "No files with extension \".asc\" were found in that directory: "+directoryWithFiles;
        }

        // The files array is non-empty by now, so calculateCellSize and getAreaDimensions below
        // each get at least one header.
        Set<String> cellSizes = new HashSet<>();
        List<ArcAsciiFileHeader> headers = new ArrayList<>();
        try {
            for (File file : files) {
                ArcAsciiFileHeader header = ArcAsciiFileHeader.getHeaderFromFile(file);
                headers.add(header);
                // Sizes are kept as text with an "m" suffix, so they can be removed by value and
                // joined straight into the message.
                cellSizes.add(header.getCellSize() + "m");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "There was a problem reading the files in that directory. " + e.getMessage();
        }

        // Example: {"1m", "2m"} passes once "1m" is removed, while {"2m", "5m"} is rejected.
        if(cellSizes.size() > 1) {
            cellSizes.remove("1m"); //A 1m cell size is allowed alongside one other
            if(cellSizes.size() > 1){
                String cellSizeString = Joiner.on(", ").join(cellSizes);
                return ".arc files with incompatible cell sizes were found in that folder. "+cellSizeString+".";
            }
        }

        // The area is measured in cells of the largest cell size, which the world uses.
        Rectangle areaShape = getAreaDimensions(headers, calculateCellSize(headers));

        return checkForIncompatibleFiles(directoryWithFiles, areaShape);
    }

    public static String checkForIncompatibleFiles(File directoryWithFiles, Rectangle areaShape) {

        // The projection check runs first, so its message is ready whatever the area size.
        String projectionWarning = checkForDifferentProjections(directoryWithFiles);

        // Example: a 25000 by 20000 area is 500 million cells, which is over the limit.
        long areaSize = ((long)areaShape.height) * ((long)areaShape.width); //Must convert to long, because 50k * 50k = 2.5 billion > INTEGER.MAX_VALUE
        if(areaSize > CELL_LIMIT) {

            // A projection mismatch replaces the size message.
            if(projectionWarning != null) {
                return projectionWarning;
            }

            return "That folder contains map data covering too wide an area. Remove some files and try again.";
        }

        // Within the limit, the projection warning is returned, or null when there is none.
        return projectionWarning;

    }




}
