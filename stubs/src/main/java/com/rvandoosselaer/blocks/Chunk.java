// Stand-in for com.rvandoosselaer.blocks.Chunk of the Blocks library, written from its callers (TerrainChunkGenerator,
// BlockAdder, NewTerrainPager, PhysicsPager, SatelliteChunkTexturer, VegetationCoverage).
package com.rvandoosselaer.blocks;

import com.jme3.math.Vector3f;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.simsilica.mathd.Vec3i;

/**
 * The blocks of one page, plus a one-block margin on every side that holds the neighbours' edge blocks. The margin is
 * never meshed; it only hides faces that a neighbouring chunk covers. One thread fills a chunk; the node and collision
 * mesh are then read on other threads.
 */
public class Chunk {

    private static final int MARGIN = 1;

    private final Vec3i location;
    private final Vec3i size;
    private final Vector3f worldLocation;
    private volatile Block[] blocks;
    private volatile Node node;
    private volatile Mesh collisionMesh = new Mesh();

    private Chunk(Vec3i location, Vec3i size) {
        this.location = location;
        this.size = size;
        // Block (x, y, z) is meshed around (x, y, z), so the half-block shift puts it at [b, b + 1) in world cells.
        this.worldLocation = new Vector3f(location.x * size.x + 0.5f, location.y * size.y + 0.5f,
                location.z * size.z + 0.5f);
        this.blocks = new Block[(size.x + 2 * MARGIN) * (size.y + 2 * MARGIN) * (size.z + 2 * MARGIN)];
    }

    /**
     * @return an empty chunk for the page, sized by the current {@link BlocksConfig#getChunkSize()}
     */
    public static Chunk createAt(Vec3i location) {
        return new Chunk(location, BlocksConfig.getInstance().getChunkSize());
    }

    public Vec3i getLocation() {
        return location;
    }

    public Vec3i getSize() {
        return size;
    }

    /**
     * Stores the block, replacing any block there. Coordinates may run from -1 to the chunk size on each axis (the
     * margin); further out they are ignored. Ignored as well after {@code setBlocks(null)}.
     */
    public void addBlock(int x, int y, int z, Block block) {
        Block[] current = blocks;
        int index = index(x, y, z);
        if (current != null && index >= 0) {
            current[index] = block;
        }
    }

    /**
     * @return the block, or null when the cell is empty, outside the chunk and its margin, or the blocks were released
     */
    public Block getBlock(int x, int y, int z) {
        Block[] current = blocks;
        int index = index(x, y, z);
        return current == null || index < 0 ? null : current[index];
    }

    /**
     * @return the block array including the margin, or null once released
     */
    public Block[] getBlocks() {
        return blocks;
    }

    /**
     * @param blocks null to release the block data (the node and collision mesh stay), or an array laid out as
     *     {@link #getBlocks()}
     */
    public void setBlocks(Block[] blocks) {
        this.blocks = blocks;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    /**
     * @return the collision mesh in chunk coordinates (place it at {@link #getWorldLocation()}); empty until the mesh
     *     generator has run, never null
     */
    public Mesh getCollisionMesh() {
        return collisionMesh;
    }

    public void setCollisionMesh(Mesh collisionMesh) {
        this.collisionMesh = collisionMesh == null ? new Mesh() : collisionMesh;
    }

    /**
     * @return a copy of the world position of the chunk's origin, which is also its node's translation
     */
    public Vector3f getWorldLocation() {
        return worldLocation.clone();
    }

    /**
     * Drops the blocks, node and collision mesh. The owner frees the buffers first.
     */
    public void cleanup() {
        blocks = null;
        node = null;
        collisionMesh = new Mesh();
    }

    private int index(int x, int y, int z) {
        int sx = size.x + 2 * MARGIN;
        int sy = size.y + 2 * MARGIN;
        int sz = size.z + 2 * MARGIN;
        int ix = x + MARGIN;
        int iy = y + MARGIN;
        int iz = z + MARGIN;
        if (ix < 0 || ix >= sx || iy < 0 || iy >= sy || iz < 0 || iz >= sz) {
            return -1;
        }
        return (iz * sy + iy) * sx + ix;
    }
}
