// Stand-in for com.rvandoosselaer.blocks.TypeRegistry of the Blocks library, written from its callers (BlockTypes,
// SatelliteChunkTexturer).
package com.rvandoosselaer.blocks;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Block type name to material. Read from the mesh worker threads, so it is a concurrent map.
 */
public class TypeRegistry {

    /**
     * Types present from the start, each drawn with the plain texture {@code <name>.png} from the classpath root.
     */
    private static final String[] DEFAULT_TYPES = {"gravel", "birch_log", "cobblestone", "water"};

    private final Map<String, Material> materials = new ConcurrentHashMap<>();

    TypeRegistry(AssetManager assetManager) {
        for (String type : DEFAULT_TYPES) {
            Material material = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
            material.setTexture("ColorMap", assetManager.loadTexture(type + ".png"));
            register(type, material);
        }
    }

    /**
     * Replaces any material registered under the name.
     */
    public void register(String name, Material material) {
        materials.put(name, material);
    }

    /**
     * @return the material, or null for an unknown name
     */
    public Material get(String name) {
        return name == null ? null : materials.get(name);
    }
}
