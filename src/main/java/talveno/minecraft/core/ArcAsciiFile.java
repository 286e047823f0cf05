package talveno.minecraft.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * An elevation grid with its header. The data is indexed [col][row] with row 0 at the north edge,
 * the order in which an ESRI ASCII grid lists its rows.
 */
public class ArcAsciiFile extends ArcAsciiFileHeader {

    private final float[][] data;
    private final float maxElevation;
    private final float minElevation;

    /**
     * Note that the maximum comes before the minimum.
     */
    public ArcAsciiFile(ArcAsciiFileHeader header, float[][] data, float maxElevation, float minElevation) {
        super(header.getXllcorner(), header.getYllcorner(), header.getCellSize(),
                header.getNumberOfColumns(), header.getNumberOfRows());
        this.data = data;
        this.maxElevation = maxElevation;
        this.minElevation = minElevation;
    }

    public float[][] getData() {
        return data;
    }

    public float getMaxElevation() {
        return maxElevation;
    }

    public float getMinElevation() {
        return minElevation;
    }

    /**
     * Reads an ESRI ASCII grid. Values may run across lines in any layout. Cells holding the
     * no-data value are kept as they are but left out of the minimum and maximum; with no other
     * value both are the no-data value.
     */
    public static ArcAsciiFile readArcFile(File file) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            ParsedHeader parsed = readHeader(reader, file);
            ArcAsciiFileHeader header = parsed.header;
            int cols = header.getNumberOfColumns();
            int rows = header.getNumberOfRows();
            float[][] data = new float[cols][rows];
            float min = Float.POSITIVE_INFINITY;
            float max = Float.NEGATIVE_INFINITY;
            long count = 0;
            long total = (long) cols * rows;
            String line = parsed.firstDataLine;
            while (line != null && count < total) {
                int length = line.length();
                int i = 0;
                while (i < length && count < total) {
                    while (i < length && Character.isWhitespace(line.charAt(i))) {
                        i++;
                    }
                    int start = i;
                    while (i < length && !Character.isWhitespace(line.charAt(i))) {
                        i++;
                    }
                    if (start == i) {
                        break;
                    }
                    float value;
                    try {
                        value = Float.parseFloat(line.substring(start, i));
                    } catch (NumberFormatException e) {
                        throw new IOException("Bad value \"" + line.substring(start, i) + "\" in " + file, e);
                    }
                    int col = (int) (count % cols);
                    int row = (int) (count / cols);
                    data[col][row] = value;
                    if (value != parsed.noDataValue) {
                        min = Math.min(min, value);
                        max = Math.max(max, value);
                    }
                    count++;
                }
                line = reader.readLine();
            }
            if (count < total) {
                throw new IOException("Expected " + total + " values but found " + count + " in " + file);
            }
            if (min > max) {
                min = parsed.noDataValue;
                max = parsed.noDataValue;
            }
            return new ArcAsciiFile(header, data, max, min);
        }
    }

    /**
     * Resamples to another cell size by taking, for each new cell, the source cell at its
     * north-west corner (every second cell when the size doubles). The lower-left corner stays
     * the same and the grid covers the same extent. The new minimum and maximum cover only the
     * values within the source's range, so no-data cells stay out of them.
     */
    public static ArcAsciiFile changeCellSize(ArcAsciiFile source, int newCellSize) {
        int oldCellSize = source.getCellSize();
        int cols = source.getNumberOfColumns() * oldCellSize / newCellSize;
        int rows = source.getNumberOfRows() * oldCellSize / newCellSize;
        float[][] sourceData = source.getData();
        float[][] data = new float[cols][rows];
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (int col = 0; col < cols; col++) {
            int sourceCol = (int) ((long) col * newCellSize / oldCellSize);
            for (int row = 0; row < rows; row++) {
                // Rows are counted from the north, but the south edge is the one kept in place.
                int sourceRow = (int) (((long) source.getNumberOfRows() * oldCellSize
                        - (long) (rows - row) * newCellSize) / oldCellSize);
                float value = sourceData[sourceCol][sourceRow];
                data[col][row] = value;
                if (value >= source.getMinElevation() && value <= source.getMaxElevation()) {
                    min = Math.min(min, value);
                    max = Math.max(max, value);
                }
            }
        }
        if (min > max) {
            min = source.getMinElevation();
            max = source.getMaxElevation();
        }
        ArcAsciiFileHeader header = new ArcAsciiFileHeader(source.getXllcorner(), source.getYllcorner(),
                newCellSize, cols, rows);
        return new ArcAsciiFile(header, data, max, min);
    }
}
