package talveno.minecraft.core;

import com.google.common.base.Splitter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The header of an ESRI ASCII grid: the lower-left corner in projected metres, the cell size in
 * metres and the grid size in cells.
 */
public class ArcAsciiFileHeader {

    /**
     * Every tile covers 2000 m by 2000 m, so a name's cell size fixes its column and row count.
     */
    private static final int TILE_METRES = 2000;

    /**
     * Used when a tile name has no "_&lt;N&gt;m" marker: the cell size of the tiles that
     * NswTileConverter writes.
     */
    private static final int DEFAULT_CELL_SIZE = 2;

    /**
     * A resolution marker such as "_2m" before a '.', a '_' or the end of the name.
     */
    private static final Pattern CELL_MARKER = Pattern.compile("_(\\d+)m(?=[._]|$)");

    private final int xllcorner;
    private final int yllcorner;
    private final int cellSize;
    private final int numberOfColumns;
    private final int numberOfRows;

    public ArcAsciiFileHeader(int xllcorner, int yllcorner, int cellSize, int numberOfColumns, int numberOfRows) {
        this.xllcorner = xllcorner;
        this.yllcorner = yllcorner;
        this.cellSize = cellSize;
        this.numberOfColumns = numberOfColumns;
        this.numberOfRows = numberOfRows;
    }

    public int getXllcorner() {
        return xllcorner;
    }

    public int getYllcorner() {
        return yllcorner;
    }

    public int getCellSize() {
        return cellSize;
    }

    public int getNumberOfColumns() {
        return numberOfColumns;
    }

    public int getNumberOfRows() {
        return numberOfRows;
    }

    /**
     * Reads only the header lines of an .asc file.
     */
    public static ArcAsciiFileHeader getHeaderFromFile(File file) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return readHeader(reader, file).header;
        }
    }

    /**
     * Builds the header of a 2000 m tile from its file name alone; the file is not opened. The key
     * is the second '_' field, x in km followed by four digits of y in km, so
     * "NAME_4566788_2m.png" gives the lower-left corner (456000, 6788000). Names containing
     * "_DEM_" carry x and y in fields 5 and 6, as in ElevationRepository. The cell size comes from
     * the last "_&lt;N&gt;m" marker (2 m without one), and columns = rows = 2000 / cell size.
     *
     * @return null when no key can be read from the name
     */
    public static ArcAsciiFileHeader getHeaderFromPng(String name) {
        List<String> fields = Splitter.on('_').splitToList(name);
        String xKm;
        String yKm;
        if (name.contains("_DEM_") && fields.size() >= 6 && fields.get(4).length() >= 3 && fields.get(5).length() >= 4) {
            xKm = fields.get(4).substring(0, 3);
            yKm = fields.get(5).substring(0, 4);
        } else if (!name.contains("_DEM_") && fields.size() >= 2 && fields.get(1).length() > 4) {
            String key = fields.get(1);
            xKm = key.substring(0, key.length() - 4);
            yKm = key.substring(key.length() - 4);
        } else {
            System.out.println("Could not extract a tile key from filename: " + name);
            return null;
        }
        if (!xKm.chars().allMatch(Character::isDigit) || !yKm.chars().allMatch(Character::isDigit)) {
            System.out.println("Tile key is not numeric in filename: " + name);
            return null;
        }

        int cellSize = DEFAULT_CELL_SIZE;
        Matcher matcher = CELL_MARKER.matcher(name);
        while (matcher.find()) {
            cellSize = Integer.parseInt(matcher.group(1));
        }
        int cells = TILE_METRES / cellSize;
        return new ArcAsciiFileHeader(Integer.parseInt(xKm) * 1000, Integer.parseInt(yKm) * 1000, cellSize, cells, cells);
    }

    /**
     * The header plus its no-data value, and the first data line if the reader had to consume it.
     */
    static final class ParsedHeader {
        final ArcAsciiFileHeader header;
        final float noDataValue;
        final String firstDataLine;

        private ParsedHeader(ArcAsciiFileHeader header, float noDataValue, String firstDataLine) {
            this.header = header;
            this.noDataValue = noDataValue;
            this.firstDataLine = firstDataLine;
        }
    }

    /**
     * Reads "key value" lines while they start with a letter. Keys are case-insensitive and
     * values may be decimal ("xllcorner 456000.000", "cellsize 2.0000"); they are rounded to
     * whole metres. A centre position (xllcenter) is moved half a cell to the corner.
     */
    static ParsedHeader readHeader(BufferedReader reader, File file) throws IOException {
        Double ncols = null;
        Double nrows = null;
        Double xll = null;
        Double yll = null;
        Double cell = null;
        boolean xCentre = false;
        boolean yCentre = false;
        float noData = -9999f;
        String line;
        while ((line = reader.readLine()) != null) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (!Character.isLetter(trimmed.charAt(0))) {
                break;
            }
            String[] parts = trimmed.split("\\s+");
            if (parts.length < 2) {
                throw new IOException("Bad header line \"" + line + "\" in " + file);
            }
            double value;
            try {
                value = Double.parseDouble(parts[1]);
            } catch (NumberFormatException e) {
                throw new IOException("Bad header value \"" + line + "\" in " + file, e);
            }
            switch (parts[0].toLowerCase(Locale.ROOT)) {
                case "ncols" -> ncols = value;
                case "nrows" -> nrows = value;
                case "xllcorner" -> xll = value;
                case "yllcorner" -> yll = value;
                case "xllcenter" -> { xll = value; xCentre = true; }
                case "yllcenter" -> { yll = value; yCentre = true; }
                case "cellsize" -> cell = value;
                case "nodata_value" -> noData = (float) value;
                default -> throw new IOException("Unknown header key \"" + parts[0] + "\" in " + file);
            }
        }
        if (ncols == null || nrows == null || xll == null || yll == null || cell == null) {
            throw new IOException("Incomplete ASCII grid header in " + file);
        }
        if (xCentre) {
            xll -= cell / 2;
        }
        if (yCentre) {
            yll -= cell / 2;
        }
        ArcAsciiFileHeader header = new ArcAsciiFileHeader((int) Math.round(xll), (int) Math.round(yll),
                (int) Math.round(cell), (int) Math.round(ncols), (int) Math.round(nrows));
        return new ParsedHeader(header, noData, line);
    }
}
