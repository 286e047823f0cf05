/*
 * Builds an ElevationRepository backed by downloaded tiles, using a cache folder so the file list
 * and projection text carry over between runs under names that include worldUniqueKey. The
 * constructor works in a fixed order: it checks rescale and creates the cache folder. It seeds a
 * FileDownloader with the cached file list and writes back the list the downloader reports. It
 * reads the projection text from the cache or downloads it, then turns it into a
 * CoordinateTranslator. Finally it parses tile headers from the image file names and derives the
 * cell size and tile dimensions passed to the repository.
 */
package talveno.minecraft.core;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Downloads cloud data and returns an Elevation Repository that uses it.
 */
public class CloudElevationRepositoryFactory {
    /**
     * One header per available .png or .jxl name, built from the name string.
     */
    private final List<ArcAsciiFileHeader> headers;
    private final ElevationRepository elevationRepository;

    /**
     * @param worldUniqueKey        all worlds must have unique keys for caching purposes.
     * @param cacheFolder           the location to cache data so it doesn't need to redownload every time
     * @param imageFileReader       a mapping method to read downloaded image files.
     * @param rescale               the multiple by which to reduce the image sizes.
     */
    public CloudElevationRepositoryFactory(String worldUniqueKey, File cacheFolder,
                                           ImageFileReader imageFileReader, int rescale) throws IOException {
        this(worldUniqueKey, cacheFolder, imageFileReader, rescale,
                NetworkAvailabilityChecker.ALWAYS_AVAILABLE);
    }

    /**
     * @param worldUniqueKey        all worlds must have unique keys for caching purposes.
     * @param cacheFolder           the location to cache data so it doesn't need to redownload every time
     * @param imageFileReader       a mapping method to read downloaded image files.
     */
    public CloudElevationRepositoryFactory(String worldUniqueKey, File cacheFolder, ImageFileReader imageFileReader,
                                           int rescale, NetworkAvailabilityChecker networkAvailabilityChecker)
            throws IOException {
        // Rescale divides 1000 below, so zero would divide by zero and a negative value would give
        // negative sizes.
        if(rescale < 1)
            throw new IllegalArgumentException("Rescale must be a positive integer");

        if(!cacheFolder.exists() && !cacheFolder.mkdirs())
            throw new IOException("Could not create cache folder: " + cacheFolder);

        // Yields an empty list when the cache file is missing or unreadable.
        List<String> cachedAvailableFiles = readAvailableFilesFromCache(cacheFolder, worldUniqueKey);

        FileDownloader fileDownloader =  new FileDownloader(worldUniqueKey, cachedAvailableFiles, networkAvailabilityChecker);

        List<String> availableFiles = fileDownloader.getAvailableFiles();

        // The cached list is overwritten with whatever the downloader reports on every
        // construction.
        saveFileListToCache(cacheFolder, availableFiles, worldUniqueKey);

        // Needs availableFiles only when the projection text is not yet cached.
        String prjFileContents = readPrjFileContents(cacheFolder, fileDownloader, availableFiles, worldUniqueKey);

        CoordinateTranslator coordinateTranslator = CoordinateTranslator.getTranslatorFromFileText(prjFileContents);

        this.headers = readArcFilePngHeadersFromCloud(availableFiles);
        // Example: a base cell size of 1 with rescale 4 gives 4, and the two tile dimensions
        // become 1000 / 4 = 250; rescale 3 gives 333 by integer division.
        int cellSize = TerrainData.calculateCellSize(headers) * rescale;
        this.elevationRepository = new ElevationRepository(imageFileReader, fileDownloader, coordinateTranslator, cacheFolder,
                cellSize, 1000 / rescale, 1000 / rescale);
    }

    public List<ArcAsciiFileHeader> getHeaders() {
        return headers;
    }

    public ElevationRepository getElevationRepository() {
        return elevationRepository;
    }

    private static List<ArcAsciiFileHeader> readArcFilePngHeadersFromCloud(Collection<String> allFiles) {
        return allFiles.stream()
                .filter(s -> s.endsWith(".png") || s.endsWith(".jxl"))
                .map(ArcAsciiFileHeader::getHeaderFromPng)
                .collect(Collectors.toList());
    }

    /**
     * Read failures are printed and replaced by an empty list, so construction continues.
     */
    private  List<String> readAvailableFilesFromCache(File cacheFolder, String worldUniqueKey) {
        File cachedFile = new File(cacheFolder, FileDownloader.getFilelistFilename(worldUniqueKey));
        if(!cachedFile.exists()) return new ArrayList<>();
        try {
            return Files.readLines(cachedFile, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Write failures are only printed; the constructor still completes.
     */
    private void saveFileListToCache(File cacheFolder, List<String> availableFiles,
                                             String worldUniqueKey) {
        try {
            Files.asCharSink(new File(cacheFolder, FileDownloader.getFilelistFilename(worldUniqueKey)),
                    StandardCharsets.UTF_8).writeLines(availableFiles);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String readPrjFileContents(File cacheFolder, FileDownloader fileDownloader,
                                       List<String> availableFiles, String worldUniqueKey) throws IOException {
        // Once this file exists its contents are reused and the projection is never downloaded
        // again for this key.
        File cachedPrjFile = new File(cacheFolder, "projectionFileText_" + worldUniqueKey + ".txt");

        if(cachedPrjFile.exists())
            return Files.asCharSource(cachedPrjFile, StandardCharsets.UTF_8).read();

        String result = downloadPrjFileContents(fileDownloader, availableFiles);
        Files.asCharSink(cachedPrjFile, StandardCharsets.UTF_8).write(result);
        return result;
    }


    private String downloadPrjFileContents(FileDownloader fileDownloader, List<String> availableFiles)
            throws IOException {
        // Takes the first .prj or .html name in availableFiles order and throws
        // IllegalStateException when there is none.
        List<String> files = availableFiles.stream()
                .filter(s -> s.endsWith(".prj") || s.endsWith(".html"))
                .toList();

        if(files.isEmpty())
            throw new IllegalStateException("Couldn't find any .prj or .html files online");

        return new String(fileDownloader.downloadFile(files.get(0)));
    }

}
