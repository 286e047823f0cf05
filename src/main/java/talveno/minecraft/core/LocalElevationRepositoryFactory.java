package talveno.minecraft.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import talveno.minecraft.terrain3d.TiffFile;

/**
 * Builds an Elevation Repository over a folder of elevation files on this computer: .asc, .png,
 * .jxl and .tif tiles, with .las/.laz vegetation beside them. The projection comes from a .prj or
 * .html file in the folder, or else from the TIF files themselves.
 */
public class LocalElevationRepositoryFactory {
    private final List<ArcAsciiFileHeader> headers;
    private final ElevationRepository elevationRepository;

    /**
     * @throws IllegalArgumentException if the folder holds no elevation files
     * @throws IOException if the folder or a file can't be read, or the files don't fit together
     */
    public LocalElevationRepositoryFactory(File folder, ImageFileReader imageFileReader, StateFactory stateFactory) throws IOException {
        List<ArcAsciiFileHeader> ascHeaders = TerrainData.readArcFileHeaders(folder);
        headers = new ArrayList<>(ascHeaders);
        headers.addAll(TerrainData.readArcFilePngHeaders(folder));
        File[] tifFiles = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".tif"));
        if (tifFiles == null) {
            throw new IOException("files could not be listed in folder: " + folder);
        }
        for (File tifFile : tifFiles) {
            headers.add(TiffFile.getHeaderFromTif(tifFile));
        }

        // Throws IllegalArgumentException when no elevation file was found.
        int cellSize = TerrainData.calculateCellSize(headers);
        if (!ascHeaders.isEmpty()) {
            String problem = TerrainData.validateDirectoryWithFiles(folder);
            if (problem != null) {
                throw new IOException(problem);
            }
        }

        // TIF files carry their own projection, used when there is no .prj or .html file.
        String epsgCode = tifFiles.length > 0 ? TiffFile.calculateEPSGCode(tifFiles[0]) : null;
        CoordinateTranslator coordinateTranslator = TerrainData.createCoordinateTranslator(folder, epsgCode);
        if (coordinateTranslator == null) {
            throw new IllegalStateException("Couldn't find any .prj or .html files in " + folder);
        }

        // Tiles of a finer cell size are resampled to cellSize, so a tile has the first file's
        // extent in cells of that size. Example: 2000 columns at 1 m give 1000 at 2 m.
        ArcAsciiFileHeader first = headers.get(0);
        int columnsPerTile = first.getNumberOfColumns() * first.getCellSize() / cellSize;
        int rowsPerTile = first.getNumberOfRows() * first.getCellSize() / cellSize;
        elevationRepository = new ElevationRepository(imageFileReader, coordinateTranslator, folder, cellSize, columnsPerTile, rowsPerTile);
        elevationRepository.setState(stateFactory.getMatchingState(folder));
    }

    /**
     * One header per elevation file; never empty.
     */
    public List<ArcAsciiFileHeader> getHeaders() {
        return headers;
    }

    public ElevationRepository getElevationRepository() {
        return elevationRepository;
    }
}
