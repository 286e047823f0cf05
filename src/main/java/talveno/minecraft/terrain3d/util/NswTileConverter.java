/*
 * Turns a folder or zip of NSW DEM GeoTIFF tiles into 2m PNG terrain tiles, optionally re-encoded
 * to JPEG XL, plus sidecar and file-list files for one world. main parses arguments into a Config;
 * run extracts a zip into a temp folder when needed and removes it afterwards; convertFolder
 * processes the sorted source files one at a time. Each file's projection and cell size are
 * checked against the first file's before its raster is read, so a mismatch stops the run before
 * any later tile. The JXL, sidecar and list steps run only after every tile is handled, and never
 * in a dry run.
 */
package talveno.minecraft.terrain3d.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import talveno.minecraft.core.ArcAsciiFile;
import talveno.minecraft.core.ArcAsciiFileHeader;
import talveno.minecraft.terrain3d.TiffFile;

/**
 * Converts NSW DEM tiles (2000m square, either 1m or 2m source data) into 2m
 * terrain tiles:
 *
 * <ul>
 *   <li>1m tiles are changed to a 2m cell size, 2m sources are used as they are</li>
 *   <li>compressed as PNGs with scale 3</li>
 *   <li>optionally converted to JPEG XL with cjxl at quality 100</li>
 * </ul>
 *
 * Source file names must end in a resolution marker - "..._1m.tif" or
 * "..._2m.tif" - which is replaced by "_2m" in the output name.
 *
 * The source may be a folder of .tif files, or a .zip containing them. A zip is
 * extracted to a temporary folder for the run. Every source tile must share the
 * same cell size and projection.
 */
public class NswTileConverter {

    /**
     * With TILE_METRES this gives 2000 / 2 = 1000 output pixels per side, the same as TILE_PIXELS.
     */
    static final int OUT_CELL = 2;
    static final int TILE_PIXELS = 1000;
    static final int TILE_METRES = 2000;

    /**
     * Passed straight to TerrainCompressor.compressData, which decides its meaning.
     */
    static final int PNG_SCALE = 3;

    /**
     * Case-insensitive, and the greedy first group takes everything before the last
     * "_<digit>m.tif", e.g. "Tile_5m_1m.TIF" gives group 1 "Tile_5m" and digit "1". Only one digit
     * is accepted, so "x_10m.tif" does not match.
     */
    private static final Pattern SOURCE_NAME_PATTERN = Pattern.compile("(?i)^(.*)_(\\d)m\\.tif$");

    /**
     * Parsed command-line options; a null sourceCellSize means the first file sets it, otherwise
     * every file must match the given value.
     */
    record Config(File input, File output, String worldKey, boolean overwrite, boolean dryRun, boolean makeJxl,
                  Integer sourceCellSize) {
    }

    public static void main(String[] args) throws IOException {
        Config config = parseArgs(args);
        // parseArgs returns null only when --input, --output or --world is missing; other bad
        // values throw instead.
        if (config == null) {
            System.err.println("Usage: NswTileConverter --input <zip file, or folder of .tif> --output <folder>\n" +
                    "                        --world <worldKey> [--source-cell 1|2] [--overwrite] [--dry-run] [--no-jxl]");
            // Exit status 2 reports a usage error.
            System.exit(2);
            return;
        }
        run(config);
    }

    static void run(Config config) throws IOException {
        Path extractedTemp = null;
        File sourceFolder = config.input();
        try {
            if (isZipFile(sourceFolder)) {
                extractedTemp = extractTifs(sourceFolder);
                sourceFolder = extractedTemp.toFile();
            }
            convertFolder(sourceFolder, config);
        } finally {
            // Runs in finally, so the extracted copy is removed even when conversion throws; a
            // plain folder input is never deleted.
            if (extractedTemp != null) {
                deleteRecursively(extractedTemp);
            }
        }
    }

    private static void convertFolder(File sourceFolder, Config config) throws IOException {
        // Uses the same pattern as outputName, so every listed file can be given an output name;
        // null covers a folder that cannot be listed.
        File[] sourceFiles = sourceFolder.listFiles((dir, name) -> SOURCE_NAME_PATTERN.matcher(name).matches());
        if (sourceFiles == null || sourceFiles.length == 0) {
            throw new IllegalArgumentException("No files matching \"<name>_<N>m.tif\" found in " + sourceFolder);
        }
        // Sorting fixes the processing order, so the same first file sets the expected projection
        // and cell size on every run and progress numbers repeat.
        Arrays.sort(sourceFiles);

        File pngFolder = new File(config.output(), "png");
        if (!config.dryRun()) {
            mkdirs(config.output());
            mkdirs(pngFolder);
        }

        // Set from the first file; every later file must report the same code.
        String epsgCode = null;
        Integer sourceCellSize = config.sourceCellSize();
        int written = 0;
        int skipped = 0;
        for (int i = 0; i < sourceFiles.length; i++) {
            File sourceFile = sourceFiles[i];
            System.out.println("[" + (i + 1) + "/" + sourceFiles.length + "] " + sourceFile.getName());

            String fileEpsg = TiffFile.calculateEPSGCode(sourceFile);
            if (fileEpsg == null) {
                throw new IOException("Could not determine an EPSG code for " + sourceFile);
            }
            if (epsgCode == null) {
                epsgCode = fileEpsg;
            } else if (!epsgCode.equals(fileEpsg)) {
                throw new IllegalArgumentException("Source files disagree on projection: " + epsgCode + " vs " +
                        fileEpsg + " in " + sourceFile.getName() + ". A world folder can only hold one EPSG code, so " +
                        "split these into separate worlds.");
            }

            // read only the header first, so the cell size can be validated
            // before a full raster is pulled into memory
            ArcAsciiFileHeader tifHeader = TiffFile.getHeaderFromTif(sourceFile);
            int fileCellSize = tifHeader.getCellSize();
            if (fileCellSize != 1 && fileCellSize != 2) {
                throw new IllegalArgumentException(sourceFile + " has an unsupported cell size of " + fileCellSize +
                        "m - only 1m or 2m NSW DEM tiles are supported");
            }
            // When --source-cell is given, the first file is checked against it too, so a wrong
            // flag fails on file 1.
            if (sourceCellSize == null) {
                sourceCellSize = fileCellSize;
                System.out.println("  detected source cell size: " + sourceCellSize + "m");
            } else if (!sourceCellSize.equals(fileCellSize)) {
                throw new IllegalArgumentException("Source files disagree on cell size: " + sourceCellSize + "m vs " +
                        fileCellSize + "m in " + sourceFile.getName() + ". A zip is expected to contain only one " +
                        "resolution.");
            }

            String pngName = outputName(sourceFile.getName(), ".png");
            File pngFile = new File(pngFolder, pngName);

            // A dry run still checks projection and cell size for every file but reads no raster,
            // so dimensions go unchecked; each would-be tile counts as written.
            if (config.dryRun()) {
                System.out.println("  -> " + pngName);
                written++;
                continue;
            }

            // An existing PNG is skipped before its raster is read, though its projection and cell
            // size were still checked above.
            if (pngFile.exists() && !config.overwrite()) {
                System.out.println("  " + pngName + " already exists - skipping");
                skipped++;
                continue;
            }

            ArcAsciiFile sourceData = TiffFile.readTiffFile(sourceFile);
            // 2000 / 1 = 2000 cells per side for a 1m source, 2000 / 2 = 1000 for a 2m source.
            int expectedPixels = TILE_METRES / sourceCellSize;
            if (sourceData.getNumberOfColumns() != expectedPixels ||
                    sourceData.getNumberOfRows() != expectedPixels) {
                throw new IllegalArgumentException(sourceFile + " is " + sourceData.getNumberOfColumns() + "x" +
                        sourceData.getNumberOfRows() + " cells, expected " + expectedPixels + "x" + expectedPixels +
                        " (a " + TILE_METRES + "m NSW DEM tile at " + sourceCellSize + "m)");
            }

            // 2m sources pass through unchanged; only 1m sources go through changeCellSize.
            ArcAsciiFile twoMetre = sourceCellSize == OUT_CELL ?
                    sourceData :
                    ArcAsciiFile.changeCellSize(sourceData, OUT_CELL);
            TerrainCompressor.compressData(twoMetre.getData(), pngFile, PNG_SCALE);
            written++;
            // The printed range is that of the 2m grid, after any cell-size change.
            System.out.printf("  %s  %.1fm..%.1fm%n", pngName,
                    twoMetre.getMinElevation(), twoMetre.getMaxElevation());
        }

        System.out.println();
        System.out.println("Tiles written: " + written + "   skipped: " + skipped);
        if (config.dryRun()) {
            System.out.println("Dry run - nothing was written.");
            // Returning here keeps a dry run from creating JXL, sidecar or list files, since the
            // output folders were never made.
            return;
        }

        if (config.makeJxl()) {
            // Runs once all tiles are done and lists the whole PNG folder, so it also converts
            // PNGs from earlier runs that were skipped this time.
            convertPngsToJxl(pngFolder, config.output(), config.overwrite());
        }

        // sidecars and file lists go into both the jxl and the png folder
        UsgsTileConverter.writeSidecar(new File(config.output(), config.worldKey() + ".html"), epsgCode);
        // epsgCode is non-null here: the file list had at least one entry, and each pass either
        // set the code or threw.
        UsgsTileConverter.writeSidecar(new File(pngFolder, config.worldKey() + "_png.html"), epsgCode);
        if (config.makeJxl()) {
            UsgsTileConverter.writeFileList(config.output(), config.worldKey(), ".jxl");
        }
        // The PNG list is always written; the .jxl list only when JXL files were made.
        UsgsTileConverter.writeFileList(pngFolder, config.worldKey() + "_png", ".png");
    }

    /**
     * The output filename: the source name with its "_&lt;N&gt;m" resolution marker
     * replaced by "_2m". The source must carry a marker.
     */
    static String outputName(String sourceName, String extension) {
        // E.g. "Tile_A_1m.tif" with ".png" becomes "Tile_A_2m.png"; a 2m source keeps the same
        // stem and marker.
        Matcher matcher = SOURCE_NAME_PATTERN.matcher(sourceName);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Expected a filename ending \"_<N>m.tif\": " + sourceName);
        }
        return matcher.group(1) + "_" + OUT_CELL + "m" + extension;
    }

    static boolean isZipFile(File file) {
        // Only an existing regular file whose name ends in .zip, in any case, counts; a folder
        // named x.zip does not.
        return file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".zip");
    }

    /**
     * Extracts the zip's .tif entries (flattened to their file names) into a
     * fresh temp folder.
     */
    static Path extractTifs(File zipFile) throws IOException {
        // Each call gets a new, uniquely named folder, so runs do not share extracted files.
        Path tempDir = Files.createTempDirectory("nsw-tile-converter-");
        int count = 0;
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Directories and non-.tif entries are skipped; the suffix test ignores case, so
                // "A_1M.TIF" is extracted.
                if (entry.isDirectory() || !entry.getName().toLowerCase(Locale.ROOT).endsWith(".tif")) {
                    continue;
                }
                // Keeps only the last path part, e.g. "sheets/north/a_1m.tif" becomes "a_1m.tif".
                String name = new File(entry.getName()).getName();
                File target = new File(tempDir.toFile(), name);
                if (target.exists()) {
                    throw new IOException("Zip contains two .tif entries named \"" + name +
                            "\" - cannot flatten into one folder: " + zipFile);
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target.toPath());
                }
                count++;
            }
        } catch (IOException e) {
            // Nothing is returned, so run() can't remove the folder: it goes here.
            deleteRecursively(tempDir);
            throw e;
        }
        if (count == 0) {
            // An empty zip gets the same cleanup as a failed extraction before throwing.
            deleteRecursively(tempDir);
            throw new IOException("No .tif entries found in " + zipFile);
        }
        System.out.println("Extracted " + count + " .tif file" + (count == 1 ? "" : "s") +
                " from " + zipFile.getName());
        return tempDir;
    }

    private static void deleteRecursively(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            // reverse order deletes contents before their folders
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.delete(path);
                } catch (IOException e) {
                    // Files.delete throws a checked IOException, which a forEach lambda cannot
                    // throw, so it is wrapped here and unwrapped below; the first failure stops
                    // the walk.
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            // Rethrows the original IOException so callers see the declared type.
            throw e.getCause();
        }
    }

    private static void convertPngsToJxl(File pngFolder, File outputFolder, boolean overwrite) throws IOException {
        File[] pngFiles = pngFolder.listFiles((dir, name) -> name.endsWith(".png"));
        // null only when the folder cannot be listed; then no JXL is made and no error is raised.
        if (pngFiles == null) {
            return;
        }
        Arrays.sort(pngFiles);
        for (File pngFile : pngFiles) {
            File jxlFile = new File(outputFolder, pngFile.getName().replace(".png", ".jxl"));
            // Existing JXL files are kept unless overwrite is set, the same flag that controls PNG
            // overwriting.
            if (!jxlFile.exists() || overwrite) {
                ProcessBuilder builder = new ProcessBuilder(
                        "cjxl", pngFile.getAbsolutePath(), jxlFile.getAbsolutePath(), "-q", "100");
                builder.redirectErrorStream(true);
                // stdout and stderr are merged and then discarded, so the child cannot block on a
                // full pipe and only its exit code is checked.
                builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                try {
                    int exitCode = builder.start().waitFor();
                    // A non-zero exit stops the loop, leaving the later PNGs unconverted.
                    if (exitCode != 0) {
                        throw new IOException("cjxl exited with " + exitCode + " for " + pngFile.getName());
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, which waitFor cleared when it threw, before
                    // turning the interrupt into an IOException.
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while running cjxl", e);
                }
            }
        }
        System.out.println("Converted " + pngFiles.length + " png files to jxl");
    }

    private static void mkdirs(File folder) throws IOException {
        // An existing path passes without any check that it is a folder.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Could not create " + folder);
        }
    }

    static Config parseArgs(String[] args) {
        File input = null;
        File output = null;
        String worldKey = null;
        boolean overwrite = false;
        boolean dryRun = false;
        boolean makeJxl = true;
        Integer sourceCellSize = null;

        // Each option that takes a value consumes the next argument by advancing i inside the
        // switch; a repeated option overrides the earlier value.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--input":
                    input = new File(args[++i]);
                    break;
                case "--output":
                    output = new File(args[++i]);
                    break;
                case "--world":
                    worldKey = args[++i];
                    break;
                case "--overwrite":
                    overwrite = true;
                    break;
                case "--dry-run":
                    dryRun = true;
                    break;
                case "--no-jxl":
                    makeJxl = false;
                    break;
                case "--source-cell":
                    sourceCellSize = Integer.parseInt(args[++i]);
                    break;
                default:
                    throw new IllegalArgumentException("Unrecognised argument: " + args[i]);
            }
        }

        // Missing required options yield null so main can print usage; the checks below throw
        // instead.
        if (input == null || output == null || worldKey == null) {
            return null;
        }
        // World keys may not contain "_"; output names join the key to suffixes such as "_png".
        if (worldKey.contains("_")) {
            throw new IllegalArgumentException("--world must contain no underscores: \"" + worldKey + "\"");
        }
        if (!input.isDirectory() && !isZipFile(input)) {
            throw new IllegalArgumentException(
                    "--input must be a directory of NSW DEM .tif files or a .zip file containing them: " + input);
        }
        // Checked here as well as per file, so a bad value fails before any file is opened.
        if (sourceCellSize != null && sourceCellSize != 1 && sourceCellSize != 2) {
            throw new IllegalArgumentException("--source-cell must be 1 or 2: " + sourceCellSize);
        }

        return new Config(input, output, worldKey, overwrite, dryRun, makeJxl, sourceCellSize);
    }
}
