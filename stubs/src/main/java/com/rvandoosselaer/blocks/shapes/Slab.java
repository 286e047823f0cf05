// Stand-in for com.rvandoosselaer.blocks.shapes.Slab of the Blocks library, written from its callers (BlockAdder,
// BlockTypes).
package com.rvandoosselaer.blocks.shapes;

import com.rvandoosselaer.blocks.Shape;

/**
 * A part of a block between two heights given as fractions of the block height.
 */
public class Slab implements Shape {

    /**
     * When false, no slab emits its -Y face. Read at mesh time, so it applies to every slab.
     */
    public static volatile boolean RENDER_DOWN_FACE = true;

    private final float startY;
    private final float endY;

    /**
     * @param startY bottom of the slab, 0..1
     * @param endY top of the slab, above startY and at most 1
     */
    public Slab(float startY, float endY) {
        if (startY < 0f || endY > 1f || startY >= endY) {
            throw new IllegalArgumentException("Slab must satisfy 0 <= startY < endY <= 1: " + startY + ", " + endY);
        }
        this.startY = startY;
        this.endY = endY;
    }

    @Override
    public float getBottom() {
        return startY;
    }

    @Override
    public float getTop() {
        return endY;
    }

    @Override
    public boolean isRenderDownFace() {
        return RENDER_DOWN_FACE;
    }
}
