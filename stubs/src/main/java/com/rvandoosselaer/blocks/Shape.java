// Stand-in for the Shape type of the Blocks library (com.rvandoosselaer:blocks), written from its callers
// (BlockTypes registers Slab shapes in the ShapeRegistry). Here a shape is a box filling its cell horizontally.
package com.rvandoosselaer.blocks;

/**
 * The form of a block: a box as wide and deep as its cell, from {@link #getBottom()} to {@link #getTop()}.
 */
public interface Shape {

    /**
     * @return the lower edge of the box as a fraction of the cell height, 0..1
     */
    float getBottom();

    /**
     * @return the upper edge of the box as a fraction of the cell height, 0..1
     */
    float getTop();

    /**
     * @return whether the face looking down (-Y) is emitted
     */
    boolean isRenderDownFace();
}
