package talveno.minecraft.core;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.Collection;
import java.util.Collections;

/**
 * One tile of elevation data with what is added to it after loading: water levels, watercourses
 * and vegetation. The tile is shared between threads, so the additions are published through
 * volatile fields.
 */
public class TerrainDataTile {
    private final ArcAsciiFile arcAsciiFile;

    private volatile Collection<Float> waterLevels = Collections.emptyList();
    private volatile boolean[][] waterCourseData;
    private volatile Int2ObjectMap<float[]> vegetationData;
    private volatile float maxElevation;

    /**
     * @param arcAsciiFile the elevations, already at the repository's cell size
     * @param coordinateTranslator the projection of the tile's coordinates; the tile itself does
     *    not need it
     */
    public TerrainDataTile(ArcAsciiFile arcAsciiFile, CoordinateTranslator coordinateTranslator) {
        this.arcAsciiFile = arcAsciiFile;
        this.maxElevation = arcAsciiFile.getMaxElevation();
    }

    /**
     * The key of a cell in the vegetation maps: cells are numbered row by row from the north-west
     * corner, so cell (col, row) is {@code row * columns + col}. Example: 1000 columns, column 5 of
     * row 2 gives 2005.
     */
    public static int calculateVegetationIndex(ArcAsciiFile arcFile, int col, int row) {
        return row * arcFile.getNumberOfColumns() + col;
    }

    public ArcAsciiFile getArcAsciiFile() {
        return arcAsciiFile;
    }

    /**
     * Null is stored as an empty collection, so readers never check for null.
     */
    public void setWaterLevels(Collection<Float> waterLevels) {
        this.waterLevels = waterLevels == null ? Collections.emptyList() : waterLevels;
    }

    public Collection<Float> getWaterLevels() {
        return waterLevels;
    }

    /**
     * @param waterCourseData [col][row] with row 0 north, or null when unknown
     */
    public void setWaterCourseData(boolean[][] waterCourseData) {
        this.waterCourseData = waterCourseData;
    }

    public boolean[][] getWaterCourseData() {
        return waterCourseData;
    }

    /**
     * Also raises the tile's maximum elevation to the highest vegetation.
     */
    public void setVegetationData(Int2ObjectMap<float[]> vegetationData) {
        float max = arcAsciiFile.getMaxElevation();
        if (vegetationData != null) {
            for (float[] heights : vegetationData.values()) {
                for (float height : heights) {
                    max = Math.max(max, height);
                }
            }
        }
        this.vegetationData = vegetationData;
        this.maxElevation = max;
    }

    /**
     * Returns the vegetation elevations in metres at the cell, or null if there is none.
     */
    public float[] getVegetationHeights(int col, int row) {
        Int2ObjectMap<float[]> data = vegetationData;
        if (data == null) {
            return null;
        }
        return data.get(calculateVegetationIndex(arcAsciiFile, col, row));
    }

    /**
     * The highest point of the tile in metres, vegetation included.
     */
    public float getMaxElevation() {
        return maxElevation;
    }
}
