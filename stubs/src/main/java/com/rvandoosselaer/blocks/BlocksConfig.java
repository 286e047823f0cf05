// Stand-in for com.rvandoosselaer.blocks.BlocksConfig of the Blocks library, written from its callers (Terrain3D,
// NewTerrainPager, PhysicsPager, BlockTypes, SatelliteChunkTexturer).
package com.rvandoosselaer.blocks;

import com.jme3.asset.AssetManager;
import com.simsilica.mathd.Vec3i;

/**
 * Global settings and registries. {@link #initialize(AssetManager)} must run before {@link #getInstance()}.
 */
public class BlocksConfig {

    private static volatile BlocksConfig instance;

    private final TypeRegistry typeRegistry;
    private final BlockRegistry blockRegistry = new BlockRegistry();
    private final ShapeRegistry shapeRegistry = new ShapeRegistry();
    private final ChunkMeshGenerator chunkMeshGenerator = new ChunkMeshGenerator();
    private volatile Vec3i grid = new Vec3i(9, 5, 9);
    private volatile Vec3i chunkSize = new Vec3i(32, 32, 32);
    private volatile Vec3i physicsGrid = new Vec3i(3, 3, 3);

    private BlocksConfig(AssetManager assetManager) {
        typeRegistry = new TypeRegistry(assetManager);
    }

    /**
     * Creates the instance with fresh registries holding the default types, blocks and shapes.
     */
    public static void initialize(AssetManager assetManager) {
        instance = new BlocksConfig(assetManager);
    }

    public static BlocksConfig getInstance() {
        BlocksConfig result = instance;
        if (result == null) {
            throw new IllegalStateException("BlocksConfig.initialize has not been called");
        }
        return result;
    }

    /**
     * @return the number of pages the terrain pager keeps along each axis
     */
    public Vec3i getGrid() {
        return grid;
    }

    public void setGrid(Vec3i grid) {
        this.grid = grid;
    }

    /**
     * @return the number of blocks of a chunk along each axis
     */
    public Vec3i getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(Vec3i chunkSize) {
        this.chunkSize = chunkSize;
    }

    /**
     * @return the number of pages the physics pager keeps along each axis
     */
    public Vec3i getPhysicsGrid() {
        return physicsGrid;
    }

    public void setPhysicsGrid(Vec3i physicsGrid) {
        this.physicsGrid = physicsGrid;
    }

    public TypeRegistry getTypeRegistry() {
        return typeRegistry;
    }

    public BlockRegistry getBlockRegistry() {
        return blockRegistry;
    }

    public ShapeRegistry getShapeRegistry() {
        return shapeRegistry;
    }

    /**
     * @return the one mesh generator, which keeps no state and may be used from several threads at once
     */
    public ChunkMeshGenerator getChunkMeshGenerator() {
        return chunkMeshGenerator;
    }
}
