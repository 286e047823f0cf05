// Stand-in for com.rvandoosselaer.blocks.BlockRegistry of the Blocks library, written from its callers (BlockTypes).
package com.rvandoosselaer.blocks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Block name to block. get returns the registered instance itself, so callers may compare blocks by identity.
 */
public class BlockRegistry {

    /**
     * Full blocks present from the start, each of the type with its own name.
     */
    private static final String[] DEFAULT_BLOCKS = {"dirt", "sand", "gravel", "birch_log", "cobblestone", "water"};

    private final Map<String, Block> blocks = new ConcurrentHashMap<>();

    BlockRegistry() {
        for (String name : DEFAULT_BLOCKS) {
            // Water is walked through rather than on, so it is left out of the collision mesh.
            register(name, Block.builder().name(name).shape("cube_up").type(name).solid(!name.equals("water")).build());
        }
    }

    /**
     * Replaces any block registered under the name.
     */
    public void register(String name, Block block) {
        blocks.put(name, block);
    }

    /**
     * @return the block, or null for an unknown name
     */
    public Block get(String name) {
        return name == null ? null : blocks.get(name);
    }
}
