/*
 * Works out the lowest and highest elevation, in world units, that a chunk's terrain reaches, by
 * scanning every elevation tile the chunk overlaps. Each cell of the chunk plus a one-cell margin
 * is mapped to a column and row of the tile's grid, and cells outside that tile are skipped, so a
 * cell is read from whichever tile contains it. Each cell contributes its ground or its highest
 * vegetation, whichever is greater, clamped up to sea level. Only cells inside the chunk raise the
 * maximum, while margin cells can still lower the minimum.
 */
package talveno.minecraft.core;

import com.simsilica.mathd.Vec3i;

import java.util.Set;

public class ChunkElevations
{
    private static final int marginSize = 1;

    private int chunkWidth;
    private int chunkHeight;
    protected World world;
    protected ElevationRepository elevationRepository;
    protected int seaLevelWc;

    public ChunkElevations(int chunkWidth, int chunkHeight, World world, int seaLevelWc)
    {
        this.chunkWidth = chunkWidth;
        this.chunkHeight = chunkHeight;
        this.world = world;
        this.elevationRepository = world.getElevationRepository();
        this.seaLevelWc = seaLevelWc;
    }

    /**
     * Tiles that come back null are skipped, so a chunk with none of its tiles available returns
     * the untouched sentinel values.
     */
    public ChunkElevationData getChunkElevations(Point location) throws ElevationRepository.TileNotAvailableYetException
    {
        int cellSize = world.getCellSize();
        // The chunk position is shifted by the world's chunk offsets the same way ChunkContext
        // shifts it, so the tiles found line up with chunk_minX_arcC and chunk_minY_arcC.
        Set<Point> filesRequired = TerrainChunkGenerator.getTilesRequired(location.getX() + world.getChunkOffsetX(), location.getY() - world.getChunkOffsetY(), cellSize, chunkWidth, elevationRepository.getColumnsPerTile());
        Vec3i location3D = new Vec3i(location.getX(), 0, location.getY());
        BlockAdder.ChunkContext chunkData = new BlockAdder.ChunkContext(location3D, world.getChunkOffsetX(), world.getChunkOffsetY(), chunkWidth, chunkHeight);

        ChunkElevationData result = new ChunkElevationData();
        for (Point ascFile : filesRequired)
        {
            TerrainDataTile terrainData = elevationRepository.getTerrainData(ascFile, true);
            if (terrainData == null)
            {
                continue;
            }

            ArcAsciiFile arcFile = terrainData.getArcAsciiFile();
            int arcMinX_arcC = arcFile.getXllcorner() / cellSize;
            // Flips the grid vertically: the tile's lower-left corner is turned into the index of
            // its top row on a downward-increasing axis. With yllcorner 1000, cellSize 10 and 50
            // rows this gives -(100 + 49) = -149.
            int arcMinY_arcC = -((arcFile.getYllcorner() / cellSize) + arcFile.getNumberOfRows() - 1);
            for (int chunkX = -marginSize; chunkX < chunkWidth + marginSize; chunkX++)
            {
                // chunk_arcC is the chunk position in arc file coordinates, minus the file position, so gives the file position
                int sourceX = chunkData.chunk_minX_arcC - arcMinX_arcC + chunkX;
                if (sourceX < 0 || sourceX >= arcFile.getNumberOfColumns())
                {
                    continue;
                }

                for (int chunkZ = -marginSize; chunkZ < chunkWidth + marginSize; chunkZ++)
                {
                    int sourceY = chunkData.chunk_minY_arcC - arcMinY_arcC + chunkZ;
                    if (sourceY < 0 || sourceY >= arcFile.getNumberOfRows())
                    {
                        continue;
                    }

                    boolean insideChunk = chunkX >= 0 && chunkX < chunkWidth && chunkZ >= 0 && chunkZ < chunkWidth;
                    calculateMaxMinElevations(result, terrainData, sourceX, sourceY, insideChunk);
                }
            }
        }

        return result;
    }

    protected void calculateMaxMinElevations(ChunkElevationData result, TerrainDataTile terrainData, int sourceX, int sourceY, boolean insideChunk)
    {
        // The grid is indexed by column then row, matching sourceX and sourceY.
        float rawElevation = terrainData.getArcAsciiFile().getData()[sourceX][sourceY];
        float[] vegetationLevels = terrainData.getVegetationHeights(sourceX, sourceY);
        if (vegetationLevels != null)
        {
            for (float nextElevation : vegetationLevels)
            {
                if (nextElevation > rawElevation)
                {
                    rawElevation = nextElevation;
                }
            }
        }

        // Converts the raw height into world units, for example 250 with a cell size of 10 becomes
        // 25.
        float worldElevation = rawElevation / world.getCellSize();
        // Clamping to sea level keeps water surfaces inside the range even when the ground is
        // lower.
        worldElevation = Math.max(worldElevation, seaLevelWc);

        if (insideChunk)
        {
            result.maxElevation = Math.max(result.maxElevation, worldElevation);
        }
        result.minElevation = Math.min(result.minElevation, worldElevation);
    }

    public static class ChunkElevationData
    {

        /**
         * These start at opposite extremes, so the first value read replaces both; if nothing is
         * read, minElevation stays above maxElevation.
         */
        public float minElevation = Float.MAX_VALUE;
        public float maxElevation = -Float.MAX_VALUE;

    }
}
