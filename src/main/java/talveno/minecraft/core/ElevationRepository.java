/*
 * Resolves terrain heights and vegetation data for projected coordinates by turning each point
 * into a tile key and looking that key up in indexes of elevation files (png/jxl, tif, asc). A
 * matching file is loaded into a TerrainDataTile and held in an access-ordered cache that drops
 * the least recently used tile once it grows past maxCacheSize. The downloader constructor builds
 * its indexes from the server's file list and fetches missing files on first use. The folder
 * constructor indexes files already on disk. All tile loading goes through ThreadedTileBuilder,
 * whose in-progress set makes concurrent callers for one key wait instead of building it twice.
 */
package talveno.minecraft.core;

import com.google.common.base.Splitter;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.io.CharStreams;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import talveno.minecraft.core.osm.OSMTileManager;
import talveno.minecraft.core.osm.OSMWater;

/**
 * Reads in chunks of terrain elevation data.
 * Read in tile files and read height from them.
 *
 */
public class ElevationRepository {
    /**
     * Sentinel height returned when no indexed file covers the point, or when the tile is not
     * loaded yet.
     */
    public static int ELEVATION_RESULT_NOT_AVAILABLE = -3000;
    /**
     * Eviction only runs while maxCacheSize > 0, so passing this value (or 0) to setTileCacheSize
     * keeps every loaded tile.
     */
    public static int UNLIMITED_CACHE_SIZE = -1;

    private final File folder;
    private File vegetationFolder; // Can be same as folder

    /**
     * Each index maps a tile key, as produced by extractKey, to a file name. The lookups work
     * because calculateNumberString yields the same key string for any point inside that tile.
     */
    private Map<String, String> availableArcFiles; // Key is X Y from filename
    private Map<String, String> availablePngFiles;
    private Map<String, String> availableLasFiles;
    private Map<String, String> availableVegFiles;
    private Map<String, String> availableTifFiles;

    /* Maps from number strings to data by grid square. Access must always be synchronised */
    private final Map<String, TerrainDataTile> dataTileCache;
    /**
     * Handed to ThreadedLasLoader in the constructor; veg-file results are put here directly by
     * getVegetationData.
     */
    private Map<String, Int2ObjectMap<float[]>> vegetationDataCache;

    /**
     * Tile key to water level values read from waterlevels.txt; empty when built from a local
     * folder.
     */
    private Multimap<String, Float> waterLevels;

    private final ImageFileReader imageFileReader;
    private final int cellSize;
    private final int columnsPerTile;
    private final int rowsPerTile;

    private int maxCacheSize = 50;

    private FileDownloader fileDownloader;

    private OSMTileManager osmTileManager;
    private final CoordinateTranslator coordinateTranslator;
    private StateCoordinateSystem state;
    private ThreadedDownloader threadedDownloader;
    private ThreadedLasLoader threadedLasLoader;
    private ThreadedTileBuilder threadedTileBuilder;

    /**
     * Runs the shared private constructor first, so the directory check happens after the fields
     * are set. From the server list it indexes only png/jxl and veg names; the arc, tif and las
     * indexes stay empty. Any IOException while reading water levels leaves an empty multimap in
     * place of throwing.
     */
    public ElevationRepository(ImageFileReader imageFileReader, FileDownloader fileDownloader, CoordinateTranslator coordinateTranslator,
                               File cacheLocation, final int cellSize, final int columnsPerTile, final int rowsPerTile) {
        this(cacheLocation, imageFileReader, coordinateTranslator, cellSize, columnsPerTile, rowsPerTile);
        if (!cacheLocation.isDirectory()) {
            throw new IllegalArgumentException("File is not a directory: " + cacheLocation);
        }
        this.fileDownloader = fileDownloader;

        // Two listed names with the same key make Collectors.toMap throw IllegalStateException.
        availablePngFiles = compileAvailablePngs(fileDownloader.getAvailableFiles());
        availableVegFiles = compileAvailableVeg(fileDownloader.getAvailableFiles());
        try {
            waterLevels = compileWaterLevels(fileDownloader);
        } catch (IOException e) {
            System.out.println("INFO: Water levels could not be downloaded");
            waterLevels = HashMultimap.create();
        }

        threadedDownloader = new ThreadedDownloader(fileDownloader);
    }

    /**
     * Indexes only files already present in folder. No downloader is set, so fileDownloader and
     * threadedDownloader stay null, water levels stay empty and no veg files are indexed.
     */
    public ElevationRepository(final ImageFileReader imageFileReader, final CoordinateTranslator coordinateTranslator,
                               File folder, final int cellSize, final int columnsPerTile, final int rowsPerTile) throws IOException {
        this(folder, imageFileReader, coordinateTranslator, cellSize, columnsPerTile, rowsPerTile);

        waterLevels = HashMultimap.create();
        availablePngFiles = findAvailableFiles(folder, ".jxl", ".png");
        availableArcFiles = findAvailableFiles(folder, ".asc");
        availableTifFiles = findAvailableFiles(folder, ".tif");
        availableLasFiles = findAvailableFiles(folder, ".laz", ".las");
    }

    /**
     * Shared setup for both public constructors; the vegetation folder defaults to the cache
     * location.
     */
    private ElevationRepository(File cacheLocation, final ImageFileReader imageFileReader, final CoordinateTranslator coordinateTranslator,
                                final int cellSize, final int columnsPerTile, final int rowsPerTile) {
        this.imageFileReader = imageFileReader;
        this.coordinateTranslator = coordinateTranslator;
        this.folder = cacheLocation;
        this.cellSize = cellSize;
        this.columnsPerTile = columnsPerTile;
        this.rowsPerTile = rowsPerTile;
        vegetationFolder = cacheLocation;

        availableLasFiles = new HashMap<>();
        availableArcFiles = new HashMap<>();
        availableTifFiles = new HashMap<>();
        availableVegFiles = new HashMap<>();
        vegetationDataCache = new ConcurrentHashMap<>();
        // The access-order flag (true) makes every get move its entry to the end. After a put
        // pushes the size above maxCacheSize, removeEldestEntry then drops the least recently used
        // tile; with the default of 50, the 51st distinct tile evicts one. Because even get
        // reorders the map, callers lock it for each lookup.
        dataTileCache = Collections.synchronizedMap(new LinkedHashMap<String, TerrainDataTile>(0, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return (maxCacheSize > 0 && size() > maxCacheSize);
            }
        });

        threadedLasLoader = new ThreadedLasLoader(imageFileReader, cellSize, vegetationDataCache);
        threadedTileBuilder = new ThreadedTileBuilder();
    }

    /**
     * A non-directory argument is ignored without error. Otherwise the LAS index is rebuilt from
     * the new folder, and it includes .veg names as well.
     */
    public void setLocalVegetationDataFolder(File vegetationFolder) throws IOException {
        if (!vegetationFolder.isDirectory()) {
            return;
        }
        this.vegetationFolder = vegetationFolder;
        availableLasFiles = findAvailableFiles(vegetationFolder, ".las", ".laz", ".veg");
    }

    public void setTileCacheSize(int cacheSize) {
        maxCacheSize = cacheSize;
    }

    /**
     * Expects one "key value" pair per line, separated by a single space. For example, "5606234
     * 12.5" adds 12.5 under key 5606234. A line that does not split into exactly two fields is
     * logged and skipped, so a double space also skips the line. Repeated identical pairs collapse
     * in the HashMultimap. A non-numeric value makes Float.parseFloat throw NumberFormatException,
     * which is not an IOException.
     */
    private Multimap<String, Float> compileWaterLevels(FileDownloader fileDownloader) throws IOException {
        String filename = "waterlevels.txt";
        Multimap<String, Float> result = HashMultimap.create();
        if (!fileDownloader.getAvailableFiles().contains(filename)) {
            return result;
        }
        byte[] data = fileDownloader.downloadFile(filename);
        InputStream stream = new BufferedInputStream(new ByteArrayInputStream(data));
        // InputStreamReader decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        Splitter splitter = Splitter.on(' ');
        List<String> lines = CharStreams.readLines(reader);
        for (String line : lines) {
            List<String> values = splitter.splitToList(line);
            if (values.size() != 2) {
                System.out.println("Ignoring line \"" + line + "\"");
                continue;
            }
            result.put(values.get(0), Float.parseFloat(values.get(1)));
        }
        return result;
    }

    public void setOsmTileManager(OSMTileManager osmTileManager) {
        this.osmTileManager = osmTileManager;
    }

    public int getColumnsPerTile() {
        return columnsPerTile;
    }

    public File getVegetationFolder() {
        return vegetationFolder;
    }

    public Map<String, String> getAvailableLasFiles() {
        return availableLasFiles;
    }

    private Map<String, String> compileAvailablePngs(List<String> availableFiles) {
        return availableFiles.stream().filter(name -> name.endsWith(".png") || name.endsWith(".jxl")).collect(Collectors.toMap(ElevationRepository::extractKey, name -> name));
    }

    private Map<String, String> compileAvailableVeg(List<String> availableFiles) {
        return availableFiles.stream().filter(name -> name.endsWith(".veg")).collect(Collectors.toMap(ElevationRepository::extractKey, name -> name));
    }

    /**
     * Extensions are compared against the lower-cased name, so "TILE.PNG" matches ".png".
     * listFiles returns null when the folder cannot be read, which is turned into an IOException.
     * Keys come from the instance extractKey, so tif files are keyed by their contents.
     */
    private Map<String, String> findAvailableFiles(File folder, String...extensions) throws IOException {
        File[] files = folder.listFiles((dir, name) -> {
            for (String extension : extensions) {
                if (name.toLowerCase().endsWith(extension)) {
                    return true;
                }
            }
            return false;
        });
        if (files == null) {
            throw new IOException("files could not be listed in folder: " + folder);
        }
        return Stream.of(files).collect(Collectors.toMap(file -> extractKey(file), File::getName));
    }

    /**
     * Tif keys come from imageFileReader reading the file itself; the check is a substring test,
     * so ".tiff" names take this path too. All other files are keyed by name alone.
     */
    private String extractKey(File file) {
        if (file.getName().toLowerCase(Locale.ROOT).contains(".tif")) {
            return imageFileReader.extractKeyFromTiff(file);
        }
        return ElevationRepository.extractKey(file.getName());
    }

    /**
     * A name containing "_DEM_" is parsed by the Queensland layout; every other name is parsed by
     * the NSW/Tasmania layout.
     */
    private static String extractKey(String fileName) {
        // There are two different formats supported, one used by NSW, Tasmania etc, the other used by Queensland
        if (fileName.contains("_DEM_")) {
            return extractKeyQueensland(fileName);
        }
        return extractKeyNSWTasmania(fileName);
    }

    /**
     * The key is the first three characters of the fifth underscore field plus the first four of
     * the sixth. For example, "a_b_DEM_c_123456_78901234.png" gives "123" + "7890" = "1237890". A
     * field shorter than its prefix makes substring throw StringIndexOutOfBoundsException. Fewer
     * than six fields returns null.
     */
    private static String extractKeyQueensland(String fileName) {
        List<String> fields = Splitter.on('_').splitToList(fileName);

        if (fields.size() < 6) {
            System.out.println("Could not extract fields from filename: " + fileName);
            return null;
        }

        String result = fields.get(4).substring(0,3) + fields.get(5).substring(0,4);

        if (result.length() != 7) {
            System.out.println("Key does not look right: " + result);
        }
        return result;
    }

    /**
     * The key is the whole second underscore field; for example, "x_5606234_y.png" gives
     * "5606234". A length other than 7 is only logged, and the key is kept.
     */
    private static String extractKeyNSWTasmania(String fileName) {
        List<String> fields = Splitter.on('_').splitToList(fileName);
        if (fields.size() < 2) {
            System.out.println("Could not extract fields from filename: " + fileName);
            return null;
        }
        String result = fields.get(1);
        if (result.length() != 7) {
            System.out.println("Key does not look right: " + result);
        }
        return result;
    }

    /**
     * Returns the cached tile if one exists. Returns null when no elevation file is indexed for
     * the key. When the caller asked not to wait, it throws before any build starts, so in that
     * mode only cached tiles come back. Otherwise it builds on the calling thread and then rereads
     * the cache. That reread can still be null if the build failed or the entry was already
     * evicted.
     */
    public TerrainDataTile getTerrainData(Point ascCoordinate, boolean throwExceptionIfTileNotAvailableYet) {
        String numberString = calculateNumberString(ascCoordinate);
        synchronized (dataTileCache) {
            TerrainDataTile terrainDataTile = dataTileCache.get(numberString);
            if (terrainDataTile != null) {
                // Data already loaded
                return terrainDataTile;
            }
        }

        if (!availableArcFiles.containsKey(numberString) && !availablePngFiles.containsKey(numberString)
                && !availableTifFiles.containsKey(numberString)) {
            return null;
        }

        if (throwExceptionIfTileNotAvailableYet) {
            throw new TileNotAvailableYetException();
        }

        // The flag is false here, so buildTile waits for any build already running instead of
        // throwing.
        threadedTileBuilder.buildTile(numberString, ascCoordinate, throwExceptionIfTileNotAvailableYet);
        synchronized (dataTileCache) {
            return dataTileCache.get(numberString);
        }
    }

    /**
     * Needs both a vegetation source (las/laz or veg) and an elevation file for the key; LAS data
     * is preferred over a veg file. The terrain tile for the same point is built or fetched
     * without the exception flag so the vegetation data can be attached to it. Any IOException
     * yields null.
     */
    public Int2ObjectMap<float[]> getVegetationData(Point ascCoordinate) {
        String numberString = calculateNumberString(ascCoordinate);
        Int2ObjectMap<float[]> vegetationDataTile = vegetationDataCache.get(numberString);
        if (vegetationDataTile != null) {
            return vegetationDataTile;
        }

        if (!availableLasFiles.containsKey(numberString) && !availableVegFiles.containsKey(numberString))
            return null;

        if (!availableArcFiles.containsKey(numberString) && !availablePngFiles.containsKey(numberString)
                && !availableTifFiles.containsKey(numberString))
            return null;

        if (availableLasFiles.containsKey(numberString)) {
            try {
                String fileName = availableLasFiles.get(numberString);
                File lasFile = new File(getVegetationFolder(), fileName);
                Int2ObjectMap<float[]> result = threadedLasLoader.getLasData(lasFile, numberString, columnsPerTile);
                TerrainDataTile terrainDataTile = getTerrainData(ascCoordinate, false);
                if (terrainDataTile != null) {
                    terrainDataTile.setVegetationData(result);
                }
                return result;
            } catch (IOException e) {
                return null;
            }
        } else if (availableVegFiles.containsKey(numberString)) {
            try {
                // Veg data passes false, so a missing file is downloaded rather than causing a
                // throw.
                Int2ObjectMap<float[]> result = getVegFile(numberString, false);
                if (result == null) {
                    return null;
                }
                vegetationDataCache.put(numberString, result);
                TerrainDataTile terrainDataTile = getTerrainData(ascCoordinate, false);
                if (terrainDataTile != null) {
                    terrainDataTile.setVegetationData(result);
                }
                return result;
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * A missing file either throws (when the caller asked not to wait) or is downloaded into
     * folder. Existence is checked again after the download, since a failed transfer returns null
     * here. Both png and jxl go through readPngFile.
     */
    private ArcAsciiFile getPngFile(String numberString, boolean throwExceptionIfTileNotAvailableYet) throws IOException {
        File pngFile = new File(folder, availablePngFiles.get(numberString));
        if (!pngFile.exists()) {
            if (throwExceptionIfTileNotAvailableYet) {
                throw new TileNotAvailableYetException();
            }
            downloadFile(availablePngFiles.get(numberString), pngFile);
            if (!pngFile.exists()) {
                System.out.println("Png File " + pngFile + " for " + numberString + " does not exist after downloading");
                return null;
            }
        }
        return imageFileReader.readPngFile(pngFile);
    }

    private Int2ObjectMap<float[]> getVegFile(String numberString, boolean throwExceptionIfTileNotAvailableYet) throws IOException {
        // Veg files are resolved against folder, not vegetationFolder. They are decoded with
        // readLidarJxl using the tile's column count and cell size.
        File vegFile = new File(folder, availableVegFiles.get(numberString));
        if (!vegFile.exists()) {
            if (throwExceptionIfTileNotAvailableYet) {
                throw new TileNotAvailableYetException();
            }
            downloadFile(availableVegFiles.get(numberString), vegFile);
            if (!vegFile.exists()) {
                System.out.println("Veg File " + vegFile + " for " + numberString + " does not exist after downloading");
                return null;
            }
        }
        return imageFileReader.readLidarJxl(vegFile, columnsPerTile, cellSize);
    }

    /**
     * Unlike png, there is no exception flag here: a missing tif is downloaded straight away.
     */
    private ArcAsciiFile getTiffFile(String numberString) throws IOException {
        File tifFile = new File(folder, availableTifFiles.get(numberString));
        if (!tifFile.exists()) {
            downloadFile(availableTifFiles.get(numberString), tifFile);
            if (!tifFile.exists()) {
                System.out.println("Tif File " + tifFile + " for point " + numberString + " does not exist after downloading");
                return null;
            }
        }
        return imageFileReader.readTiffFile(tifFile);
    }

    /**
     * Asc files are never downloaded; a missing one returns null, so the tile is not built.
     */
    private ArcAsciiFile getAscFile(String numberString) throws IOException {
        File ascFile = new File(folder, availableArcFiles.get(numberString));
        if (!ascFile.exists()) {
            System.out.println("File " + ascFile + " for point " + numberString + " does not exist");
            return null;
        }
        return ArcAsciiFile.readArcFile(ascFile);
    }

    /**
     * Integer division snaps the point down to its tile's south-west corner. The corner is
     * expressed in kilometres, and x and y are joined with no separator. For example, with 1000
     * columns and rows of 2 m cells, each tile spans 2000 m. Then x=561234 gives 561234/2000=280,
     * times 2000 = 560000, which is 560 km. And y=6234567 gives 6234 km. The key is "5606234".
     */
    public String calculateNumberString(Point ascCoordinate) {
        // A tile span under 500 m rounds to 0, and the division below then throws
        // ArithmeticException.
        int widthInMetres = roundToNearestThousand(columnsPerTile * cellSize);
        int heightInMetres = roundToNearestThousand(rowsPerTile * cellSize);

        // The number in the file is the SW corner of the file
        int x = ascCoordinate.getX() / widthInMetres * widthInMetres / 1000;
        int y = ascCoordinate.getY() / heightInMetres * heightInMetres / 1000;
        return String.valueOf(x) + y;
    }

    /**
     * Math.round rounds halves up: 1500 becomes 2000 and 2499 becomes 2000.
     */
    static int roundToNearestThousand(int metres) {
        return Math.round(metres / 1_000f) * 1_000;
    }

    private void addWaterLevels(final TerrainDataTile result, final String numberString) {
        // A Guava Multimap returns an empty collection for a key with no water levels.
        result.setWaterLevels(waterLevels.get(numberString));
    }

    /**
     * Skipped when no OSM tile manager is set. A failed read is logged, and the tile is kept
     * without watercourse data.
     */
    private void addWatercourseData(TerrainDataTile dataTile, Point ascCoordinate) {
        if (osmTileManager == null) {
            return;
        }
        OSMWater water = new OSMWater(osmTileManager, coordinateTranslator, dataTile.getArcAsciiFile());
        try {
            boolean[][] data = water.getCreekData(ascCoordinate);
            dataTile.setWaterCourseData(data);
        } catch (IOException e) {
            System.out.println("Warning: exception reading waterCourse data for coordinate: " + ascCoordinate);
        }
    }

    private void downloadFile(String filepath, File targetFile) throws IOException {
        // threadedDownloader is null when the repository was built from a local folder.
        threadedDownloader.downloadFile(filepath, targetFile);
    }

    @PublicApi
    public float getTerrainHeight(double latitude, double longitude, boolean throwExceptionIfTileNotAvailableYet) {
        // The GPS position is converted into the projected coordinates that tile keys and heights
        // are based on.
        Point ascCoordinate = coordinateTranslator.convertGpsToAsc(new CoordinateImpl(latitude, longitude));
        return getTerrainHeight(ascCoordinate, throwExceptionIfTileNotAvailableYet);
    }

    /**
     * Returns the terrain height at the given asc coordinates.
     * Will return ELEVATION_RESULT_NOT_AVAILABLE for points outside available tiles.
     *
     * This method will download the data if required. If you want to just return any available data that has been
     * previously downloaded, use {@link ElevationRepository#getTerrainHeightIfDownloadedLocally(Point)}
     */
    public float getTerrainHeight(Point ascCoordinate) {
        return getTerrainHeight(ascCoordinate, false);
    }

    /**
     * Passing true here returns heights only from cached tiles and throws
     * TileNotAvailableYetException when a file exists but is not loaded.
     */
    public float getTerrainHeight(Point ascCoordinate, boolean throwExceptionIfTileNotAvailableYet) {
        final TerrainDataTile terrainData = getTerrainData(ascCoordinate, throwExceptionIfTileNotAvailableYet);
        if (terrainData == null) {
            return ELEVATION_RESULT_NOT_AVAILABLE;
        }
        return extractHeight(terrainData, ascCoordinate);
    }

    /**
     * Returns the terrain height at the supplied coordinates, if the tile is already loaded.
     * If the tile file exists locally but is not loaded yet, it is loaded in the background.
     *
     * ELEVATION_RESULT_NOT_AVAILABLE is returned if data is not loaded for the supplied coordinates.
     *
     * @return The terrain height, or ELEVATION_RESULT_NOT_AVAILABLE if no suitable data is available.
     */
    public float getTerrainHeightIfDownloadedLocally(Point ascCoordinate) {
        // On a cache miss, a new thread builds the tile only if its file is already on disk, so a
        // later call can hit the cache. Every miss starts another thread. The later threads wait
        // inside buildTile while the first build is running.
        String numberString = calculateNumberString(ascCoordinate);
        synchronized (dataTileCache) {
            TerrainDataTile cached = dataTileCache.get(numberString);
            if (cached != null) {
                return extractHeight(cached, ascCoordinate);
            }
        }
        if (isTileDownloadedLocally(numberString)) {
            new Thread(() -> getTerrainData(ascCoordinate, false)).start();
        }
        return ELEVATION_RESULT_NOT_AVAILABLE;
    }

    /**
     * Checks png/jxl, then asc, then tif; vegetation files are not considered.
     */
    private boolean isTileDownloadedLocally(String numberString) {
        if (availablePngFiles.containsKey(numberString) && new File(folder, availablePngFiles.get(numberString)).exists()) {
            return true;
        }
        if (availableArcFiles.containsKey(numberString) && new File(folder, availableArcFiles.get(numberString)).exists()) {
            return true;
        }
        if (availableTifFiles.containsKey(numberString) && new File(folder, availableTifFiles.get(numberString)).exists()) {
            return true;
        }
        return false;
    }

    /**
     * The offset from the tile's lower-left corner, divided by the cell size, gives a column and a
     * row counted from the south. Data rows are stored north first, so the row index is flipped.
     * For example: corner (560000, 6234000), 2 m cells, 1000 rows, point (561234, 6234567). That
     * gives column 617 and row 283, which reads data[617][1000-1-283] = data[617][716].
     */
    private float extractHeight(TerrainDataTile terrainData, Point ascCoordinate) {
        ArcAsciiFile ascFile = terrainData.getArcAsciiFile();
        int ascX = (ascCoordinate.getX() - ascFile.getXllcorner()) / cellSize;
        int ascY = (ascCoordinate.getY() - ascFile.getYllcorner()) / cellSize;
        return ascFile.getData()[ascX][ascFile.getNumberOfRows() - 1 - ascY];
    }

    /**
     * Metres become block units by dividing by the cell size, with negatives clamped to 0. For
     * example, 37 m with 2 m cells gives 18.5; -5 and the -3000 sentinel both give 0.
     */
    public float convertRealHeightToWorldHeight(float rawHeight) {
        float cellHeight = rawHeight / cellSize;
        return Math.max(cellHeight, 0.0f);
    }

    public FileDownloader getFileDownloader() {
        return fileDownloader;
    }

    /**
     * Without a downloader, this lists every name in the local folder, not only indexed tiles.
     */
    public Collection<String> getAvailableFiles() {
        if (fileDownloader != null) {
            return fileDownloader.getAvailableFiles();
        }
        return Arrays.asList(folder.list());
    }

    public CoordinateTranslator getCoordinateTranslator() {
        return coordinateTranslator;
    }

    public int getCellSize() {
        return cellSize;
    }

    public void setState(StateCoordinateSystem state) {
        this.state = state;
    }

    public StateCoordinateSystem getState() {
        return state;
    }

    public OSMTileManager getOsmTileManager() {
        return osmTileManager;
    }

    public int getTileBuildsInProgressCount() {
        // Counts the tile keys being built at this moment by any thread.
        return threadedTileBuilder.tileBuildsInProgress.size();
    }

    /**
     * Unchecked, so it passes through getTerrainHeight and getTerrainData to callers that asked
     * not to wait.
     */
    public static class TileNotAvailableYetException extends RuntimeException {
    }

    /**
     * Despite its name, it builds on the caller's thread. Its only shared state is the set of keys
     * in progress, which lets concurrent callers for one key find each other.
     */
    class ThreadedTileBuilder {
        private Set<String> tileBuildsInProgress = ConcurrentHashMap.newKeySet();

        /**
         * If another thread is already building the key, this either throws (when the caller asked
         * not to wait) or polls every 100 ms until the key leaves the set. It then sleeps another
         * 100 ms and returns if the tile is cached. An interrupt ends the wait early but still
         * reaches the cache check. If no tile is cached, it falls through and builds the tile
         * itself.
         */
        void buildTile(String numberString, Point ascCoordinate, boolean throwExceptionIfTileNotAvailableYet) {
            UiThreadGuards.check();
            if (tileBuildsInProgress.contains(numberString)) {
                if (throwExceptionIfTileNotAvailableYet) {
                    throw new TileNotAvailableYetException();
                }
                // Busy wait until tile available.
                try {
                    while (tileBuildsInProgress.contains(numberString)) {
                        Thread.sleep(100);
                    }
                    Thread.sleep(100);  // Ensure dataTileCache is populated.
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                synchronized (dataTileCache) {
                    if (dataTileCache.containsKey(numberString)) {
                        return;
                    }
                }

                // Not expected to happen, but just in case, build the tile here.
            }
            tileBuildsInProgress.add(numberString);
            try {
                ArcAsciiFile arcFile;
                // The source order is png/jxl first, then tif, then asc. The asc branch is reached
                // only when neither of the others is indexed.
                if (availablePngFiles.containsKey(numberString)) {
                    arcFile = getPngFile(numberString, throwExceptionIfTileNotAvailableYet);
                } else if (availableTifFiles.containsKey(numberString)) {
                    arcFile = getTiffFile(numberString);
                } else {
                    arcFile = getAscFile(numberString);
                }

                // A null file means the source could not be read or downloaded. No cache entry is
                // made, so getTerrainData returns null.
                if (arcFile == null) {
                    return;
                }
                // Resampled so the grid matches the repository's cell size, which extractHeight
                // divides by.
                if (arcFile.getCellSize() != cellSize) {
                    arcFile = ArcAsciiFile.changeCellSize(arcFile, cellSize);
                }
                TerrainDataTile result = new TerrainDataTile(arcFile, coordinateTranslator);

                // Watercourse and water-level data are attached before the put, so another thread
                // that reads the cache gets a finished tile.
                addWatercourseData(result, ascCoordinate);
                addWaterLevels(result, numberString);

                synchronized (dataTileCache) {
                    // This put can evict the least recently used tile.
                    dataTileCache.put(numberString, result);
                }
            } catch (IOException e) {
                // Swallow the exception. Client code should check for null.
            } finally {
                // Runs on success, early return, IOException or TileNotAvailableYetException, so
                // waiting threads always stop polling.
                tileBuildsInProgress.remove(numberString);
            }
        }
    }
}
