/*
 * Widens a chunk's elevation range to include vegetation heights. For each source cell the tile's
 * ground value is raised to the tallest vegetation height the tile reports. That value is
 * converted to world units by dividing by the world's cell size and floored at sea level. It then
 * feeds the running minimum, and also the running maximum when the cell lies inside the chunk.
 */
package talveno.minecraft.core;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

public class ChunkElevationsVegetation extends ChunkElevations {

    public ChunkElevationsVegetation(
            int chunkWidth,
            int chunkHeight,
            World world,
            int seaLevelWc)
    {
        super(chunkWidth, chunkHeight, world, seaLevelWc);
    }


    /**
     * Looks up vegetation levels through the repository, keyed first by the tile's lower-left
     * corner and then by the cell's vegetation index, and folds both extremes of that list into
     * the result; it returns without change when either lookup finds nothing, and it applies
     * neither the ground value nor the sea-level floor.
     */
    protected void calculateMaxMinElevationsOld(
            ChunkElevationData result, TerrainDataTile terrainData, int sourceX, int sourceY) {
        Int2ObjectMap<float[]> data = this.elevationRepository.getVegetationData(new Point(
                terrainData.getArcAsciiFile().getXllcorner(),
                terrainData.getArcAsciiFile().getYllcorner()));
        if(data == null)
            return;
        int vegIndex = TerrainDataTile.calculateVegetationIndex(
                terrainData.getArcAsciiFile(), sourceX, sourceY);
        float[] levels = data.get(vegIndex);
        if(levels != null)
        {
            float maxElev = -Float.MAX_VALUE;
            float minElev = Float.MAX_VALUE;
            for(float f : levels)
            {
                if(f > maxElev)
                    maxElev = f;
                if(f < minElev)
                    minElev = f;
            }
            result.maxElevation = Math.max(result.maxElevation, maxElev / world.getCellSize());
            result.minElevation = Math.min(result.minElevation, minElev / world.getCellSize());
        }
    }

    @Override
    protected void calculateMaxMinElevations(
            ChunkElevationData result, TerrainDataTile terrainData, int sourceX, int sourceY,
            boolean insideChunk)
    {

        // Starting from the ground value means a cell with no vegetation data (null) still
        // contributes its bare terrain.
        float elevation = terrainData.getArcAsciiFile().getData()[sourceX][sourceY];

        float[] elevations = terrainData.getVegetationHeights(sourceX, sourceY);

        if(elevations != null)
        {
            for(float f : elevations)
            {
                if(f > elevation)
                    elevation = f;
            }
        }

        // Example: elevation 30 with cell size 2 gives 15, and with seaLevelWc 20 the stored value
        // becomes 20, so no cell counts below sea level.
        float worldElevation = Math.max(elevation / world.getCellSize(), seaLevelWc);
        // Cells outside the chunk can only lower the minimum; only cells inside it may raise the
        // maximum.
        if (insideChunk)
        {
            result.maxElevation = Math.max(result.maxElevation, worldElevation);
        }
        result.minElevation = Math.min(result.minElevation, worldElevation);
    }
}
