// Stand-in for com.rvandoosselaer.blocks.ChunkMeshGenerator of the Blocks library, written from its callers
// (NewTerrainPager) and the users of its output (SatelliteChunkTexturer, SatelliteTextureBaker, PhysicsPager).
package com.rvandoosselaer.blocks;

import com.jme3.material.Material;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;
import com.jme3.util.BufferUtils;
import com.simsilica.mathd.Vec3i;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the visible faces of a chunk's blocks and its collision mesh. It keeps no state, so the worker threads of
 * several pagers share one instance. Every mesh gets buffers of its own, because the pager frees them one by one.
 */
public class ChunkMeshGenerator {

    /**
     * Sets on the chunk a node at its world location with one Geometry per block type (named after the type, with the
     * type's material) and a collision mesh of the solid blocks. Block (x, y, z) spans (x, y, z) +- 0.5 in chunk
     * coordinates; slabs span part of that height. A face is left out when the neighbouring block, margin included,
     * covers it: for the node an opaque block, for the collision mesh a solid one. Blocks of an unknown shape are
     * skipped, and so is the geometry of a type without material. Does nothing for a null chunk (failed generation).
     */
    public void createAndSetNodeAndCollisionMesh(Chunk chunk) {
        if (chunk == null) {
            return;
        }
        BlocksConfig config = BlocksConfig.getInstance();
        ShapeRegistry shapes = config.getShapeRegistry();
        Map<String, Faces> facesByType = new TreeMap<>();
        Faces collisionFaces = new Faces();

        Vec3i size = chunk.getSize();
        if (chunk.getBlocks() != null) {
            for (int z = 0; z < size.z; z++) {
                for (int y = 0; y < size.y; y++) {
                    for (int x = 0; x < size.x; x++) {
                        Block block = chunk.getBlock(x, y, z);
                        Shape shape = block == null ? null : shapes.get(block.getShape());
                        if (shape == null) {
                            continue;
                        }
                        Faces faces = facesByType.computeIfAbsent(block.getType(), type -> new Faces());
                        for (Direction direction : Direction.values()) {
                            if (direction == Direction.DOWN && !shape.isRenderDownFace()) {
                                continue;
                            }
                            Block neighbour = chunk.getBlock(x + direction.dx, y + direction.dy, z + direction.dz);
                            Shape neighbourShape = neighbour == null ? null : shapes.get(neighbour.getShape());
                            boolean covered = isCovered(shape, neighbourShape, direction);
                            if (!covered || neighbour.isTransparent()) {
                                faces.add(x, y, z, shape, direction);
                            }
                            if (block.isSolid() && (!covered || !neighbour.isSolid())) {
                                collisionFaces.add(x, y, z, shape, direction);
                            }
                        }
                    }
                }
            }
        }

        Node node = new Node("Chunk " + chunk.getLocation());
        node.setLocalTranslation(chunk.getWorldLocation());
        TypeRegistry types = config.getTypeRegistry();
        for (Map.Entry<String, Faces> entry : facesByType.entrySet()) {
            Material material = types.get(entry.getKey());
            if (material == null || entry.getValue().count == 0) {
                continue;
            }
            Geometry geometry = new Geometry(entry.getKey(), entry.getValue().toMesh(true));
            geometry.setMaterial(material);
            node.attachChild(geometry);
        }
        chunk.setNode(node);
        chunk.setCollisionMesh(collisionFaces.toMesh(false));
    }

    /**
     * Whether the face of {@code shape} looking in {@code direction} lies on the cell border and the neighbour's
     * opposite face covers all of it.
     */
    private static boolean isCovered(Shape shape, Shape neighbour, Direction direction) {
        if (neighbour == null) {
            return false;
        }
        switch (direction) {
            case UP:
                return shape.getTop() >= 1f && neighbour.getBottom() <= 0f;
            case DOWN:
                return shape.getBottom() <= 0f && neighbour.getTop() >= 1f;
            default:
                return neighbour.getBottom() <= 0f && neighbour.getTop() >= 1f;
        }
    }

    private enum Direction {
        UP(0, 1, 0), DOWN(0, -1, 0), EAST(1, 0, 0), WEST(-1, 0, 0), SOUTH(0, 0, 1), NORTH(0, 0, -1);

        final int dx;
        final int dy;
        final int dz;

        Direction(int dx, int dy, int dz) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
        }
    }

    /**
     * Growing arrays of quads, four vertices each, wound counter-clockwise seen from outside.
     */
    private static final class Faces {
        private float[] positions = new float[4 * 3 * 64];
        private float[] normals = new float[4 * 3 * 64];
        private float[] texCoords = new float[4 * 2 * 64];
        private int count;

        void add(int x, int y, int z, Shape shape, Direction direction) {
            if ((count + 1) * 12 > positions.length) {
                positions = Arrays.copyOf(positions, positions.length * 2);
                normals = Arrays.copyOf(normals, normals.length * 2);
                texCoords = Arrays.copyOf(texCoords, texCoords.length * 2);
            }
            float x0 = x - 0.5f;
            float x1 = x + 0.5f;
            float y0 = y - 0.5f + shape.getBottom();
            float y1 = y - 0.5f + shape.getTop();
            float z0 = z - 0.5f;
            float z1 = z + 0.5f;
            float[] corners;
            switch (direction) {
                case UP:
                    corners = new float[] {x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0};
                    break;
                case DOWN:
                    corners = new float[] {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1};
                    break;
                case EAST:
                    corners = new float[] {x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1};
                    break;
                case WEST:
                    corners = new float[] {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0};
                    break;
                case SOUTH:
                    corners = new float[] {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1};
                    break;
                default:
                    corners = new float[] {x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0};
                    break;
            }
            System.arraycopy(corners, 0, positions, count * 12, 12);
            for (int i = 0; i < 4; i++) {
                normals[count * 12 + i * 3] = direction.dx;
                normals[count * 12 + i * 3 + 1] = direction.dy;
                normals[count * 12 + i * 3 + 2] = direction.dz;
            }
            // Each face shows the whole texture; a side of a slab shows the part of its height.
            boolean side = direction.dy == 0;
            float v0 = side ? shape.getBottom() : 0f;
            float v1 = side ? shape.getTop() : 1f;
            float[] uv = {0f, v0, 1f, v0, 1f, v1, 0f, v1};
            System.arraycopy(uv, 0, texCoords, count * 8, 8);
            count++;
        }

        Mesh toMesh(boolean withNormalsAndTexCoords) {
            Mesh mesh = new Mesh();
            if (count == 0) {
                return mesh;
            }
            int[] indices = new int[count * 6];
            for (int face = 0; face < count; face++) {
                int vertex = face * 4;
                int index = face * 6;
                indices[index] = vertex;
                indices[index + 1] = vertex + 1;
                indices[index + 2] = vertex + 2;
                indices[index + 3] = vertex;
                indices[index + 4] = vertex + 2;
                indices[index + 5] = vertex + 3;
            }
            mesh.setBuffer(VertexBuffer.Type.Position, 3,
                    BufferUtils.createFloatBuffer(Arrays.copyOf(positions, count * 12)));
            if (withNormalsAndTexCoords) {
                mesh.setBuffer(VertexBuffer.Type.Normal, 3,
                        BufferUtils.createFloatBuffer(Arrays.copyOf(normals, count * 12)));
                mesh.setBuffer(VertexBuffer.Type.TexCoord, 2,
                        BufferUtils.createFloatBuffer(Arrays.copyOf(texCoords, count * 8)));
            }
            mesh.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(indices));
            mesh.updateBound();
            return mesh;
        }
    }
}
