// Stand-in for com.rvandoosselaer.blocks.shapes.Cube of the Blocks library, written from its callers (BlockAdder).
package com.rvandoosselaer.blocks.shapes;

import com.rvandoosselaer.blocks.Shape;

/**
 * A full block.
 */
public class Cube implements Shape {

    /**
     * When false, no cube emits its -Y face. Read at mesh time, so it applies to every cube.
     */
    public static volatile boolean RENDER_DOWN_FACE = true;

    @Override
    public float getBottom() {
        return 0f;
    }

    @Override
    public float getTop() {
        return 1f;
    }

    @Override
    public boolean isRenderDownFace() {
        return RENDER_DOWN_FACE;
    }
}
