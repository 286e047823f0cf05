/*
 * Registers the leaf, vegetation slab, partial slab and dirt slab blocks with the Blocks library's
 * global registries, then hands them out to the terrain builder by role, layer range or highway
 * type. The static registerCustomBlockTypes sets up the "sand" and "dirt" materials, and the
 * blocks built in the constructor refer to these types by id. The constructor reads "dirt", "sand"
 * and "water" back from the block registry by name, so the getters return those blocks only if
 * they were registered under those names first. Partial slabs are looked up again by a generated
 * key each time they are needed, so the key format must match at registration and lookup.
 */
package talveno.minecraft.core;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.texture.Texture;
import com.rvandoosselaer.blocks.Block;
import com.rvandoosselaer.blocks.BlockRegistry;
import com.rvandoosselaer.blocks.BlocksConfig;
import com.rvandoosselaer.blocks.ShapeRegistry;
import com.rvandoosselaer.blocks.TypeRegistry;
import com.rvandoosselaer.blocks.shapes.Slab;

public class BlockTypes
{
    private static final String SLAB_KEY = "TalvenoSlab";
    private static final String DOUBLE_SLAB_KEY = "TalvenoDoubleSlab";
    private static final String VEGETATION_SLAB_PREFIX = "TalvenoVegetationSlab_";
    private static final String ID_LEAVES = "leaves";

    /**
     * Vegetation is measured in sixths of a block, so layer ranges run from 0 to 6 and the slab
     * table needs indices 0..6.
     */
    public static final int VEGETATION_LAYERS = 6;

    private Block dirt;
    private Block leaves;
    private Block sandstone;
    private Block slab;
    private Block doubleSlab;
    private Block water;

    /**
     * Indexed [bottom][top] in layers; only entries with bottom < top exist, and [0][6] stays null
     * because that range is the leaves block.
     */
    private Block[][] vegetationSlabs;

    public BlockTypes(AssetManager assetManager, int[] validResolutions)
    {
        initialiseBlockTypes(assetManager, validResolutions);
    }

    public Block getDirt()
    {
        return dirt;
    }

    public Block getLeaves()
    {
        return leaves;
    }

    public Block getSandstone()
    {
        return sandstone;
    }

    public Block getSlab()
    {
        return slab;
    }

    public Block getDoubleSlab()
    {
        return doubleSlab;
    }

    public Block getWater()
    {
        return water;
    }

    /**
     * Both materials use the Unshaded definition; with useVertexColours the per-vertex colours are
     * multiplied into the texture. Only the dirt texture is set to repeat its wrap; the sandstone
     * texture keeps its default wrap mode.
     */
    public static void registerCustomBlockTypes(AssetManager assetManager, boolean useVertexColours)
    {
        TypeRegistry typeRegistry = BlocksConfig.getInstance().getTypeRegistry();

        Material sandstoneMaterial = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        Texture texture = assetManager.loadTexture("sandstone_64.png");
        if (useVertexColours)
        {
            sandstoneMaterial.setBoolean("VertexColor", true);
        }
        sandstoneMaterial.setTexture("ColorMap", texture);
        typeRegistry.register("sand", sandstoneMaterial);

        Material dirtMaterial = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        if (useVertexColours)
        {
            dirtMaterial.setBoolean("VertexColor", true);
        }
        Texture dirtTexture = assetManager.loadTexture("dirt_64.jpg");
        dirtTexture.setWrap(Texture.WrapMode.Repeat);
        dirtMaterial.setTexture("ColorMap", dirtTexture);
        typeRegistry.register("dirt", dirtMaterial);
    }

    private void initialiseBlockTypes(AssetManager assetManager, int[] validResolutions)
    {
        TypeRegistry typeRegistry = BlocksConfig.getInstance().getTypeRegistry();

        Material leafMaterial = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        Texture leafTexture = assetManager.loadTexture("leaves.png");
        leafMaterial.setTexture("ColorMap", leafTexture);

        // Leaves are registered as both a type and a block under the same id, and the vegetation
        // slabs below use this type.
        typeRegistry.register(ID_LEAVES, leafMaterial);

        BlockRegistry blockRegistry = BlocksConfig.getInstance().getBlockRegistry();
        Block leafBlock = Block.builder()
                .name(ID_LEAVES)
                .shape("cube_up")
                .type(ID_LEAVES)
                .usingMultipleImages(false)
                .transparent(false)
                .solid(false)
                .build();
        blockRegistry.register(ID_LEAVES, leafBlock);

        // need a shape for each possible range of vegetation layers to show
        final ShapeRegistry shapeRegistry = BlocksConfig.getInstance().getShapeRegistry();
        registerVegetationSlabs(blockRegistry, shapeRegistry);

        // Each of these type ids gets a partial slab per valid resolution, keyed by the same
        // prefixes getHighwayTypePrefix returns, plus "dirt" for ground partials.
        final String[] blockTypes = new String[]{"dirt", "sand", "gravel", "birch_log", "cobblestone", "water"};
        for (String blockType : blockTypes)
        {
            registerPartialBlocks(blockRegistry, shapeRegistry, blockType, validResolutions);
        }

        // Slabs use the dirt type
        slab = Block.builder()
                .name(SLAB_KEY)
                .shape("slab_up")
                .type("dirt")
                .usingMultipleImages(false)
                .transparent(false)
                .solid(true)
                .build();
        blockRegistry.register(SLAB_KEY, slab);

        doubleSlab = Block.builder()
                .name(DOUBLE_SLAB_KEY)
                .shape("double_slab_up")
                .type("dirt")
                .usingMultipleImages(false)
                .transparent(false)
                .solid(true)
                .build();
        blockRegistry.register(DOUBLE_SLAB_KEY, doubleSlab);

        // Reads each block back by name; "dirt", "sand" and "water" must be in the block registry
        // by now, or these fields won't hold them.
        dirt = blockRegistry.get("dirt");
        leaves = blockRegistry.get(ID_LEAVES);
        sandstone = blockRegistry.get("sand");
        slab = blockRegistry.get(SLAB_KEY);
        doubleSlab = blockRegistry.get(DOUBLE_SLAB_KEY);
        water = blockRegistry.get("water");
    }

    private void registerVegetationSlabs(BlockRegistry blockRegistry, ShapeRegistry shapeRegistry)
    {
        // Registers every sub-range of the six layers except the full one: 6+5+4+3+2+1 = 21 ranges
        // minus 1 gives 20 slab shapes and blocks.
        vegetationSlabs = new Block[VEGETATION_LAYERS + 1][VEGETATION_LAYERS + 1];
        for (int bottom = 0; bottom < VEGETATION_LAYERS; bottom++)
        {
            for (int top = bottom + 1; top <= VEGETATION_LAYERS; top++)
            {
                // The full range is the plain leaves block
                if (bottom == 0 && top == VEGETATION_LAYERS)
                {
                    continue;
                }
                String key = VEGETATION_SLAB_PREFIX + bottom + "_" + top;
                // Example: bottom 1 and top 3 give a slab from 1/6 to 1/2 of a block, keyed
                // "TalvenoVegetationSlab_1_3".
                shapeRegistry.register(key, new Slab((float) bottom / VEGETATION_LAYERS, (float) top / VEGETATION_LAYERS));
                Block block = Block.builder().name(key).shape(key).type("leaves").usingMultipleImages(false).transparent(false).solid(false).build();
                blockRegistry.register(key, block);
                vegetationSlabs[bottom][top] = block;
            }
        }
    }

    /**
     * The arguments are the lowest filled layer and one past the highest, as the vegetation masks
     * give them. Mask 0b001110 gives bottom 1 and top 4, so layers 1 to 3 are shown; any gap
     * inside a mask is filled because only its lowest and highest bits count. A full mask returns
     * the leaves block.
     */
    public Block getVegetationSlab(int bottom, int top)
    {
        if (bottom == 0 && top == VEGETATION_LAYERS)
        {
            return leaves;
        }
        return vegetationSlabs[bottom][top];
    }

    /**
     * For each resolution, registers one slab per step from 1 to resolution-1. Resolution 4 gives
     * slabs 0.25, 0.5 and 0.75 high, keyed "dirt1res_4", "dirt2res_4" and "dirt3res_4"; zero and
     * full height get no slab.
     */
    private void registerPartialBlocks(BlockRegistry blockRegistry, ShapeRegistry shapeRegistry, String blockTypeId, int[] validResolutions)
    {
        for (int validResolution : validResolutions)
        {
            final float slabLayerSize = 1.0f / validResolution;

            for (int i = 1; i < validResolution; i++)
            {
                Slab slab = new Slab(0.0f, slabLayerSize * i);
                String slabKey = getSlabKey(blockTypeId, i, validResolution);
                shapeRegistry.register(slabKey, slab);

                Block block = Block.builder()
                        .name(slabKey)
                        .shape(slabKey)
                        .type(blockTypeId)
                        .usingMultipleImages(false)
                        .transparent(false)
                        .solid(true)
                        .build();
                blockRegistry.register(slabKey, block);
            }
        }
    }

    /**
     * Only steps 1 to resolution-1 have a slab, so any other step throws here rather than build a
     * key that was never registered.
     */
    private static String getSlabKey(String prefix, int i, int resolution)
    {
        if (i < 1 || i >= resolution)
        {
            throw new IllegalArgumentException("Slab Key must be between 1 and " + (resolution - 1) + ": " + i);
        }

        return prefix + i + "res_" + resolution;
    }

    public Block getPartialSlab(String blockId, int index, int resolution)
    {
        return BlocksConfig.getInstance().getBlockRegistry().get(getSlabKey(blockId, index, resolution));
    }

    /**
     * The prefix is worked out before any branch, so an unrecognised highway type throws
     * IllegalStateException even before the stream check. With resolution 4, a fire trail at 0.3
     * rounds to step 1 and returns "sand1res_4", while 0.9 rounds to 4, equal to the resolution,
     * and returns the full sand block.
     */
    public Block getBlockFromHighwayType(HighwayType highwayType, float partialElevation, int resolution)
    {
        if (partialElevation < 0.0f || partialElevation > 1.0f)
        {
            throw new IllegalArgumentException("Partial elevation must be between 0 and 1: " + partialElevation);
        }

        BlockRegistry blockRegistry = BlocksConfig.getInstance().getBlockRegistry();
        final String prefix = getHighwayTypePrefix(highwayType);
        int index = Math.round(partialElevation * resolution);

        // Rivers always use the full block
        if (highwayType == HighwayType.RIVER)
        {
            index = 0;
        }

        // Streams get no block here
        if (highwayType == HighwayType.STREAM)
        {
            return null;
        }

        // A fraction that rounds to the full height has no slab: it gets the full block too.
        if (index == 0 || index == resolution)
        {
            return getFullOSMBlock(highwayType);
        }

        String key = getSlabKey(prefix, index, resolution);
        return blockRegistry.get(key);
    }

    /**
     * Maps each highway type to the full block named for the same prefix that getHighwayTypePrefix
     * uses for its slabs, so the full and partial versions of a road share one material.
     */
    private Block getFullOSMBlock(HighwayType highwayType)
    {
        BlockRegistry blockRegistry = BlocksConfig.getInstance().getBlockRegistry();

        if (highwayType == HighwayType.FIRETRAIL)
        {
            return blockRegistry.get("sand");
        }
        if (highwayType == HighwayType.PAVED_ROAD)
        {
            return blockRegistry.get("gravel");
        }
        if (highwayType == HighwayType.RIVER || highwayType == HighwayType.STREAM)
        {
            return blockRegistry.get("water");
        }
        if (highwayType == HighwayType.WALKING_TRACK)
        {
            return blockRegistry.get("cobblestone");
        }
        if (highwayType == HighwayType.GPS)
        {
            return blockRegistry.get("birch_log");
        }

        throw new IllegalStateException("HighwayType not recognised: " + highwayType);
    }

    private String getHighwayTypePrefix(HighwayType highwayType)
    {
        if (highwayType == HighwayType.FIRETRAIL)
        {
            return "sand";
        }
        if (highwayType == HighwayType.PAVED_ROAD)
        {
            return "gravel";
        }
        if (highwayType == HighwayType.RIVER || highwayType == HighwayType.STREAM)
        {
            return "water";
        }
        if (highwayType == HighwayType.WALKING_TRACK)
        {
            return "cobblestone";
        }
        if (highwayType == HighwayType.GPS)
        {
            return "birch_log";
        }

        throw new IllegalStateException("HighwayType not recognised: " + highwayType);
    }
}
