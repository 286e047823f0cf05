// Stand-in for com.rvandoosselaer.blocks.ShapeRegistry of the Blocks library, written from its callers (BlockTypes).
package com.rvandoosselaer.blocks;

import com.rvandoosselaer.blocks.shapes.Cube;
import com.rvandoosselaer.blocks.shapes.Slab;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shape name to shape. Read from the mesh worker threads, so it is a concurrent map.
 */
public class ShapeRegistry {

    private final Map<String, Shape> shapes = new ConcurrentHashMap<>();

    ShapeRegistry() {
        register("cube_up", new Cube());
        // BlockAdder puts a slab on top for fractions above 0.3 and a double slab above 0.6.
        register("slab_up", new Slab(0f, 1f / 3f));
        register("double_slab_up", new Slab(0f, 2f / 3f));
    }

    /**
     * Replaces any shape registered under the name.
     */
    public void register(String name, Shape shape) {
        shapes.put(name, shape);
    }

    /**
     * @return the shape, or null for an unknown name
     */
    public Shape get(String name) {
        return name == null ? null : shapes.get(name);
    }
}
