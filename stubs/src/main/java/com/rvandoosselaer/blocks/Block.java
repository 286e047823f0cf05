// Stand-in for com.rvandoosselaer.blocks.Block of the Blocks library, written from its callers (BlockTypes, BlockAdder)
// and what the stand-in's ChunkMeshGenerator needs.
package com.rvandoosselaer.blocks;

/**
 * An immutable block kind: its name, the shape it is drawn with (a ShapeRegistry key) and its type (a TypeRegistry key,
 * which gives the material).
 */
public class Block {

    private final String name;
    private final String shape;
    private final String type;
    private final boolean transparent;
    private final boolean solid;

    private Block(Builder builder) {
        this.name = builder.name;
        this.shape = builder.shape;
        this.type = builder.type;
        this.transparent = builder.transparent;
        this.solid = builder.solid;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String getShape() {
        return shape;
    }

    public String getType() {
        return type;
    }

    /**
     * @return whether faces of neighbouring blocks stay visible behind this block
     */
    public boolean isTransparent() {
        return transparent;
    }

    /**
     * @return whether the block is part of the collision mesh
     */
    public boolean isSolid() {
        return solid;
    }

    @Override
    public String toString() {
        return "Block[" + name + ", shape " + shape + ", type " + type + "]";
    }

    public static class Builder {
        private String name;
        private String shape;
        private String type;
        private boolean transparent;
        private boolean solid = true;

        private Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder shape(String shape) {
            this.shape = shape;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        /**
         * Accepted for the callers, which always pass false: every texture here is one image used on all faces.
         */
        public Builder usingMultipleImages(boolean usingMultipleImages) {
            return this;
        }

        public Builder transparent(boolean transparent) {
            this.transparent = transparent;
            return this;
        }

        public Builder solid(boolean solid) {
            this.solid = solid;
            return this;
        }

        public Block build() {
            if (name == null || shape == null || type == null) {
                throw new IllegalStateException("A block needs a name, a shape and a type");
            }
            return new Block(this);
        }
    }
}
