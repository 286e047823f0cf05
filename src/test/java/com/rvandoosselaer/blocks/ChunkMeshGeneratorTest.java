package com.rvandoosselaer.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.jme3.asset.DesktopAssetManager;
import com.jme3.bounding.BoundingBox;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer;
import com.rvandoosselaer.blocks.shapes.Cube;
import com.simsilica.mathd.Vec3i;

import org.junit.jupiter.api.Test;

import talveno.minecraft.core.BlockTypes;

class ChunkMeshGeneratorTest {

    /**
     * Dirt at (0,1,1) and (1,1,1), leaves on the second, and dirt in the margin at (-1,1,1); down faces off as
     * BlockAdder sets them. Opaque leaves hide the dirt top, but only solid blocks hide collision faces.
     */
    @Test
    void meshHasTheUncoveredFacesAndCollisionOnlySolidBlocks() {
        DesktopAssetManager assetManager = new DesktopAssetManager(true);
        BlocksConfig.initialize(assetManager);
        BlocksConfig.getInstance().setChunkSize(new Vec3i(4, 4, 4));
        BlockTypes.registerCustomBlockTypes(assetManager, false);
        new BlockTypes(assetManager, new int[] {6});
        Cube.RENDER_DOWN_FACE = false;
        BlockRegistry blocks = BlocksConfig.getInstance().getBlockRegistry();
        Chunk chunk = Chunk.createAt(new Vec3i(1, 0, -1));
        chunk.addBlock(-1, 1, 1, blocks.get("dirt"));
        chunk.addBlock(0, 1, 1, blocks.get("dirt"));
        chunk.addBlock(1, 1, 1, blocks.get("dirt"));
        chunk.addBlock(1, 2, 1, blocks.get("leaves"));

        BlocksConfig.getInstance().getChunkMeshGenerator().createAndSetNodeAndCollisionMesh(chunk);

        assertEquals(new Vector3f(4.5f, 0.5f, -3.5f), chunk.getNode().getLocalTranslation());
        assertEquals(2, chunk.getNode().getQuantity());
        Geometry dirt = (Geometry) chunk.getNode().getChild("dirt");
        // (0,1,1): top, north, south; (1,1,1): east, north, south.
        assertEquals(12, dirt.getMesh().getTriangleCount());
        assertEquals(24, dirt.getMesh().getBuffer(VertexBuffer.Type.Normal).getNumElements());
        assertEquals(24, dirt.getMesh().getBuffer(VertexBuffer.Type.TexCoord).getNumElements());
        BoundingBox bounds = (BoundingBox) dirt.getMesh().getBound();
        assertEquals(new Vector3f(-0.5f, 0.5f, 0.5f), bounds.getMin(null));
        assertEquals(new Vector3f(1.5f, 1.5f, 1.5f), bounds.getMax(null));
        assertEquals(BlocksConfig.getInstance().getTypeRegistry().get("dirt"), dirt.getMaterial());
        // Leaves: every face but the one looking down.
        assertEquals(10, ((Geometry) chunk.getNode().getChild("leaves")).getMesh().getTriangleCount());

        Mesh collision = chunk.getCollisionMesh();
        // The dirt faces above plus the top of (1,1,1) under the leaves.
        assertEquals(14, collision.getTriangleCount());
        assertEquals(1.5f, ((BoundingBox) collision.getBound()).getMax(null).y);
        assertNotSame(dirt.getMesh().getBuffer(VertexBuffer.Type.Position).getData(),
                collision.getBuffer(VertexBuffer.Type.Position).getData());
    }
}
