package talveno.minecraft.core;

import com.jme3.asset.AssetManager;
import com.rvandoosselaer.blocks.Block;
import com.rvandoosselaer.blocks.Chunk;
import com.rvandoosselaer.blocks.shapes.Cube;
import com.rvandoosselaer.blocks.shapes.Slab;
import com.simsilica.mathd.Vec3i;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;

import java.util.Arrays;

/**
 * Turns one terrain cell (a column of a chunk) into blocks: vegetation, ground, cliff fill, sea
 * water, and a road, water or partial block on top. Coordinates may run one past each chunk edge,
 * into the margin shared with neighbouring chunks.
 */
class BlockAdder
{
    /**
     * Vegetation less than this many blocks above the ground is skipped.
     */
    private static final double MINIMUM_VEGETATION_HEIGHT = 2.0D;
    private final int[] validResolutions;
    private int currentResolution;
    private int seaLevelWc;
    // Represents the width of every edge of the chunk (the number of blocks along a single edge, 1 block per column)
    private final int chunkWidth;
    // Represents the height of the chunk (the number of blocks along the Y axis, 1 block per elevation level)
    private final int chunkHeight;
    private final BlockTypes blockTypes;

    private static final int marginSize = 1;

    private boolean usePartialSlabs;
    private boolean usePartialBlocks;
    /**
     * Number of sixth-of-a-block layers drawn below each vegetation top. Read from the system
     * property "terrain.vegetationThickness", default 2. The setter limits it to 1..6, but the
     * property value is not checked.
     */
    private int vegetationThicknessLayers = Integer.getInteger("terrain.vegetationThickness", 2);

    /**
     * validResolutions must not be empty, and the first one becomes the current resolution.
     * Partial blocks are registered for every listed resolution, so the current resolution can
     * only be switched among these.
     */
    public BlockAdder(int detailLevel, int chunkWidth, int chunkHeight, AssetManager assetManager, int... validResolutions)
    {
        if (validResolutions.length == 0)
        {
            throw new IllegalArgumentException("Must provide at least one valid resolution");
        }
        this.chunkWidth = chunkWidth;
        this.chunkHeight = chunkHeight;
        this.validResolutions = validResolutions;
        setCurrentResolution(validResolutions[0]);

        blockTypes = new BlockTypes(assetManager, validResolutions);
        // These are static fields, so down faces are turned off for every Cube and Slab built
        // through the blocks library, not only for this adder.
        Cube.RENDER_DOWN_FACE = false;
        Slab.RENDER_DOWN_FACE = false;

        setDetailLevel(detailLevel);
    }

    /**
     * 0 gives whole blocks only, 1 gives fixed single or double slabs, and 2 or more gives partial
     * slabs at the current resolution. At most one of the two flags is ever true.
     */
    public void setDetailLevel(int detailLevel)
    {
        usePartialBlocks = detailLevel > 1;
        usePartialSlabs = !usePartialBlocks && detailLevel > 0;
    }

    /**
     * Throws unless the value was given to the constructor, because partial slab shapes exist only
     * for those resolutions.
     */
    public void setCurrentResolution(int resolution)
    {
        boolean found = false;
        for (int validResolution : validResolutions)
        {
            if (validResolution == resolution)
            {
                found = true;
                break;
            }
        }

        if (!found)
        {
            throw new IllegalArgumentException("Not a valid resolution " + resolution + ". Valid resolutions are " + Arrays.toString(validResolutions));
        }

        currentResolution = resolution;
    }

    public void setSeaLevelWc(int seaLevelWc)
    {
        this.seaLevelWc = seaLevelWc;
    }

    public int getSeaLevelWc()
    {
        return seaLevelWc;
    }


    /**
     * Vegetation is added even when addBlocks is false. Ground, cliff, sea and top blocks are
     * added only when it is true.
     */
    public void processCell(ChunkContext chunkData, CellContext cellData, boolean addBlocks)
    {
        Chunk chunk = chunkData.chunk;
        // May be negative or at least chunkHeight when the ground lies in another chunk. Example:
        // elevationWC 70.4 with chunk bottom 64 gives 6.
        cellData.chunkElevation = (int) cellData.elevationWC - chunkData.chunkMinElevation_wc; // the elevation of the ground, reduced to the layer inside this chunk

        addVegetation(chunk, chunkData, cellData);

        if (!addBlocks)
        {
            return;
        }

        addGroundLevelBlock(chunk, cellData);
        addCliffBlocks(chunk, cellData, chunkData);
        addSeaBlocks(chunk, cellData, chunkData);

        // Fractional part of the ground, for example 70.4 gives 0.4. It is clamped at 0 because
        // the cast truncates toward zero, so -3.4 would give -0.4.
        float remainder = Math.max(0.0f, cellData.elevationWC - (int) cellData.elevationWC);
        Block osmBlock = getOSMBlock(cellData.osmHighwayType, remainder);
        if (osmBlock != null)
        {
            addOsmBlock(chunk, cellData, osmBlock, remainder);
        }
        else if (cellData.surfaceWater)
        {
            // A remainder of -1 skips the offset logic in addOsmBlock, so water goes at the ground
            // layer itself.
            addOsmBlock(chunk, cellData, blockTypes.getWater(), -1);
        }
        else
        {
            addPartials(chunk, cellData);
        }
    }

    private void addVegetation(Chunk chunk, ChunkContext chunkData, CellContext cellData)
    {
        float[] vegetationBlocks = cellData.vegetationBlocksWC;
        if (vegetationBlocks == null)
        {
            return;
        }

        if (!usePartialSlabs && !usePartialBlocks)
        {
            addWholeBlockVegetation(chunk, chunkData, cellData, vegetationBlocks);
        }
        else
        {
            addThinVegetation(chunk, chunkData, cellData, vegetationBlocks);
        }
    }

    /**
     * One leaves block per vegetation elevation, placed in the block containing that elevation.
     */
    private void addWholeBlockVegetation(Chunk chunk, ChunkContext chunkData, CellContext cellData, float[] vegetationBlocks)
    {
        float groundElevation = cellData.elevationWC;
        for (float elevation : vegetationBlocks)
        {
            if (elevation - groundElevation < MINIMUM_VEGETATION_HEIGHT)
            {
                continue;
            }

            float actualElevation = elevation - chunkData.chunkMinElevation_wc;
            addBlock(chunk, cellData.chunkX, (int) Math.floor(actualElevation), cellData.chunkZ, blockTypes.getLeaves());
        }
    }

    /**
     * Each vegetation top fills vegetationThicknessLayers sixths below it. Bits from all tops in
     * the cell are merged per block, then each block gets one slab from its lowest to its highest
     * set bit; any gaps between them are filled. Example: top 70.5 with chunk bottom 64 is layer
     * 39. With thickness 2 that sets layers 37 and 38, so block 6 gets mask 0b110 and a slab from
     * 1 to 3.
     */
    private void addThinVegetation(Chunk chunk, ChunkContext chunkData, CellContext cellData, float[] vegetationBlocks)
    {
        // Each block is split into 6 vegetation layers; a bit mask per block records which layers are filled
        final int layersPerBlock = BlockTypes.VEGETATION_LAYERS;

        byte[] masks = cellData.vegetationLayerMasks;
        if (masks == null)
        {
            // chunkHeight + 2 entries cover block y from -1 to chunkHeight. The array is cached on
            // the cell and left all zero after each call.
            masks = new byte[chunkHeight + 2];
            cellData.vegetationLayerMasks = masks;
        }

        float groundElevation = cellData.elevationWC;
        int minIndex = Integer.MAX_VALUE;
        int maxIndex = Integer.MIN_VALUE;
        for (float elevation : vegetationBlocks)
        {
            if (elevation - groundElevation < MINIMUM_VEGETATION_HEIGHT)
            {
                continue;
            }

            // The vegetation top, measured in layers from the bottom of the chunk
            int topLayer = Math.round((elevation - chunkData.chunkMinElevation_wc) * layersPerBlock);
            // 1 vegetationThicknessLayer = add 1 top layer
            // 2 vegetationThicknessLayer = add two top layers
            for (int layer = topLayer - vegetationThicknessLayers; layer < topLayer; layer++)
            {
                // Handle layers that go into lower blocks too
                int blockY = Math.floorDiv(layer, layersPerBlock);
                int index = blockY + 1; // offset by one so the margin block below the chunk (y = -1) fits in the array
                if (index < 0 || index >= masks.length)
                {
                    continue;
                }

                masks[index] |= (byte) (1 << (layer - (blockY * layersPerBlock)));

                if (index < minIndex)
                {
                    minIndex = index;
                }

                if (index > maxIndex)
                {
                    maxIndex = index;
                }
            }
        }

        // When no layer was kept, minIndex is greater than maxIndex and nothing is added.
        for (int index = minIndex; index <= maxIndex; index++)
        {
            final int mask = masks[index] & 0xFF;
            if (mask == 0)
            {
                continue;
            }

            masks[index] = 0;
            final int bottom = Integer.numberOfTrailingZeros(mask);
            // One past the highest set bit, so bottom and top fall within 0..6 and match a
            // registered vegetation slab.
            final int top = 32 - Integer.numberOfLeadingZeros(mask);
            addBlock(chunk, cellData.chunkX, index - 1, cellData.chunkZ, blockTypes.getVegetationSlab(bottom, top));
        }
    }

    public void setVegetationThicknessLayers(int layers)
    {
        // Allowed range is 1..6, the number of layers in one block.
        if (layers < 1 || layers > BlockTypes.VEGETATION_LAYERS)
        {
            throw new IllegalArgumentException("Vegetation thickness must be between 1 and 6: " + layers);
        }
        this.vegetationThicknessLayers = layers;
    }

    private void addGroundLevelBlock(Chunk chunk, CellContext cellData)
    {
        // Only when the ground block lies inside this chunk; the margin rows at y = -1 and y =
        // chunkHeight are not filled here.
        if (cellData.chunkElevation >= 0 && cellData.chunkElevation < chunkHeight)
        {
            // Place a block of dirt at the ground level
            addBlock(chunk, cellData.chunkX, cellData.chunkElevation, cellData.chunkZ, blockTypes.getDirt());
        }
    }

    /**
     * A negative minimumAdjacentElevationWc (-1000 after reset) falls back to the chunk bottom.
     * Example: ground at layer 6 (elevation 70) with the lowest neighbour at 66.5 gives boxHeight
     * 3.5, so sandstone fills y 2..5. Drops of less than 1 add nothing.
     */
    private void addCliffBlocks(Chunk chunk, CellContext cellData, ChunkContext chunkContext)
    {
        // Fill the drop down to the lowest adjacent cell
        float minimumAdjacentElevation = cellData.minimumAdjacentElevationWc < 0 ? chunkContext.chunkMinElevation_wc : cellData.minimumAdjacentElevationWc;
        float boxHeight = cellData.elevationWC - minimumAdjacentElevation;
        int boxBottom = (int) (cellData.chunkElevation - boxHeight);
        boxBottom = Math.max(boxBottom, 0);
        int boxTop = Math.min(cellData.chunkElevation, chunkHeight);

        if (boxHeight >= 1)
        {
            // Fill with full sandstone blocks so there are no gaps against the surrounding cells
            for (int elevation = boxBottom; elevation < boxTop; elevation++)
            {
                addBlock(chunk, cellData.chunkX, elevation, cellData.chunkZ, blockTypes.getSandstone());
            }
        }
    }

    /**
     * Fills from the ground layer up to, but not including, sea level. Example: sea level 64,
     * chunk bottom 0 and ground 60.3 give water at 60..63. Layers outside the margin are dropped
     * by addBlock.
     */
    private void addSeaBlocks(Chunk chunk, CellContext cellData, ChunkContext chunkContext)
    {
        if (cellData.elevationWC < seaLevelWc)
        {
            // If this cell is below sea level then put water at this location up to sea level
            int seaTopChunk = seaLevelWc - chunkContext.chunkMinElevation_wc;
            for (int chunkElevation = cellData.chunkElevation; chunkElevation < seaTopChunk; chunkElevation++)
            {
                addBlock(chunk, cellData.chunkX, chunkElevation, cellData.chunkZ, blockTypes.getWater());
            }
        }
    }

    /**
     * When the fraction rounds to 0 (or remainder is -1), the block goes at the ground layer;
     * otherwise it goes one above. Water is lowered by one more level. A block named "water" gets
     * sandstone directly beneath it.
     */
    private void addOsmBlock(Chunk chunk, CellContext cellData, Block osmBlock, float remainder)
    {
        int offset = -1;
        if (remainder > 0)
        {
            int index = Math.round(remainder * currentResolution);
            offset = index == 0 ? -1 : 0;

            if (osmBlock == blockTypes.getWater())
            {
                offset--;
            }
        }

        addBlock(chunk, cellData.chunkX, cellData.chunkElevation + 1 + offset, cellData.chunkZ, osmBlock);

        // Also go down a level and add sandstone so the water has land beneath it
        if (osmBlock.getName().equals("water"))
        {
            addBlock(chunk, cellData.chunkX, cellData.chunkElevation + offset, cellData.chunkZ, blockTypes.getSandstone());
        }
    }

    /**
     * With slabs, a fraction above 0.6 gives a double slab, above 0.3 a single slab, and otherwise
     * nothing. With partial blocks, the fraction is rounded to steps of 1/currentResolution, and
     * only indices 1..resolution-1 exist. Example: resolution 4 and fraction 0.4 give index 2, a
     * half-height dirt slab.
     */
    private void addPartials(Chunk chunk, CellContext cellData)
    {
        float remainder = cellData.elevationWC - (int) cellData.elevationWC;

        // Add a partial block on top of the ground for the fractional part of the elevation
        if (usePartialSlabs)
        {
            Block partialBlock = null;
            if (remainder > 0.6f)
            {
                partialBlock = blockTypes.getDoubleSlab();
            }
            else if (remainder > 0.3f)
            {
                partialBlock = blockTypes.getSlab();
            }

            if (partialBlock != null)
            {
                addBlock(chunk, cellData.chunkX, cellData.chunkElevation + 1, cellData.chunkZ, partialBlock);
            }
        }
        else if (usePartialBlocks)
        {
            final int index = Math.round(remainder * currentResolution);
            if (index > 0 && index <= currentResolution - 1)
            {
                Block slabBlock = blockTypes.getPartialSlab("dirt", index, currentResolution);
                addBlock(chunk, cellData.chunkX, cellData.chunkElevation + 1, cellData.chunkZ, slabBlock);
            }
        }
    }

    /**
     * Accepts -1..chunkWidth on x and z and -1..chunkHeight on y, so the one-block margin can be
     * written. Anything further out is dropped silently.
     */
    private void addBlock(Chunk chunk, int chunkX, int chunkY, int chunkZ, Block block)
    {
        if (chunkX < -marginSize || chunkX >= chunkWidth + marginSize || chunkY < -marginSize || chunkY >= chunkHeight + marginSize || chunkZ < -marginSize || chunkZ >= chunkWidth + marginSize)
        {
            return;
        }
        chunk.addBlock(chunkX, chunkY, chunkZ, block);
    }

    private Block getOSMBlock(HighwayType highwayType, float partialElevation)
    {
        // null means the cell has no highway.
        if (highwayType == null)
        {
            return null;
        }

        return blockTypes.getBlockFromHighwayType(highwayType, partialElevation, currentResolution);
    }

    /**
     * The _arcC fields are shifted by the world chunk offset (subtracted on Y); the _wc fields are
     * not. Example: location (2,1,3), width 16 and height 32 give minX_wc 32, minY_wc 48 and
     * elevations 32..63.
     */
    public static class ChunkContext
    {
        int chunk_minX_arcC;
        int chunk_minY_arcC;
        int chunk_minX_wc;
        int chunk_minY_wc; // represents the left and bottom edges of the current chunk
        int chunkMinElevation_wc; // represents the lower elevation of the current chunk
        int chunkMaxElevation_wc; // represents the upper elevation of the current chunk
        Long2ByteMap osmTile;
        Chunk chunk;

        public ChunkContext(
                Vec3i location,
                int chunkOffsetX,
                int chunkOffsetY,
                int chunkWidth,
                int chunkHeight
        )
        {
            chunk_minX_arcC = (location.x + chunkOffsetX) * chunkWidth;
            chunk_minY_arcC = (location.z - chunkOffsetY) * chunkWidth;
            chunk_minX_wc = location.x * chunkWidth; // the left edge of the chunk in world coordinates
            chunk_minY_wc = location.z * chunkWidth; // the bottom edge of the chunk in world coordinates
            chunkMinElevation_wc = location.y * chunkHeight; // the lowest elevation of the chunk in world coordinates
            chunkMaxElevation_wc = ((location.y + 1) * chunkHeight) - 1; // the highest elevation of the chunk in world coordinates
        }
    }

    /**
     * Reused from cell to cell. chunkElevation is recomputed by processCell, and
     * vegetationLayerMasks is left zeroed by addThinVegetation, so resetFields leaves both alone.
     */
    static class CellContext
    {
        int chunkElevation;
        float elevationWC;
        int chunkX; // represents a column along the x axis of the current chunk (NOTE: The first and last ones represent the column in the neighbouring chunk, not the current one
        int chunkZ; // represents a column along the y axis of the current chunk (NOTE: The first and last ones represent the column in the neighbouring chunk, not the current one
        boolean surfaceWater;
        float minimumAdjacentElevationWc;
        float[] vegetationBlocksWC;
        byte[] vegetationLayerMasks;
        Block cellBlock;
        HighwayType osmHighwayType;

        void resetFields(int chunkX, int chunkZ)
        {
            cellBlock = null;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;

            // -1000 marks the value as unset; addCliffBlocks treats any negative value as the
            // chunk bottom.
            minimumAdjacentElevationWc = -1000;
            elevationWC = -1000;
            surfaceWater = false;
            vegetationBlocksWC = null;
            osmHighwayType = null;
        }
    }
}
