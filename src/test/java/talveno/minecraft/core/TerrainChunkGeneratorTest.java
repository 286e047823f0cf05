/*
 * Checks chunk building over a one-tile local world. A generated chunk must hold a dirt block at
 * each column's height with nothing above it. The elevation page filter keeps pages of unloaded
 * tiles, then only pages near the ground once heights are read. Vegetation lying half a block
 * below a chunk must stay out of that chunk.
 */
package talveno.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.asset.DesktopAssetManager;
import com.rvandoosselaer.blocks.BlocksConfig;
import com.rvandoosselaer.blocks.Chunk;
import com.simsilica.mathd.Vec3i;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


class TerrainChunkGeneratorTest {
    @TempDir
    File folder;

    /**
     * One 1 km tile of 100 x 100 cells of 10 m, 205 to 285 m high; the world centre puts page (0,0,0) inside it.
     */
    private World createWorld() throws IOException {
        // The formula gives 205 to 285 m in steps of 10; divided by the 10 m cell size, world
        // heights run 20.5 to 28.5, well inside the 64-block-high chunk at y = 0.
        LocalWorlds.writeTile(folder, 10, (col, row) -> 10 * (20 + (col + 2 * row) % 9) + 5);
        return LocalWorlds.open(folder);
    }

    @Test
    void chunkTopBlocksFollowTheHeights() throws IOException {
        DesktopAssetManager assetManager = new DesktopAssetManager(true);
        // BlocksConfig is a shared instance, so it is initialised and given the same 32 x 64 x 32
        // chunk size that the generator is built with.
        BlocksConfig.initialize(assetManager);
        BlocksConfig.getInstance().setChunkSize(new Vec3i(32, 64, 32));
        World world = createWorld();
        TerrainChunkGenerator generator = new TerrainChunkGenerator(0, 32, 64, assetManager, 6);
        generator.addBlocks = true;
        generator.initialise(world, 6);

        Chunk chunk = generator.generate(new Vec3i(0, 0, 0));

        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
                // The cast truncates, so a height of 20.5 puts the top block at layer 20.
                int top = (int) world.getWorldHeightIfAvailable(new Point(x, z), false);
                assertEquals("dirt", chunk.getBlock(x, top, z).getName(), x + "," + z);
                assertNull(chunk.getBlock(x, top + 1, z), x + "," + z);
            }
        }
    }

    @Test
    void elevationFilterKeepsPagesAroundTheGroundAndUnloadedTiles() throws IOException {
        World world = createWorld();
        ElevationPageFilter filter = new ElevationPageFilter(new ChunkElevations(32, 64, world, 0), 64, 0);
        // No height has been read yet, so the tile is unloaded and the filter keeps the page
        // rather than drop terrain it cannot judge.
        assertTrue(filter.test(new Vec3i(0, 5, 0)), "tile not loaded yet");

        // Reading any height loads the tile, giving the filter elevations to judge pages by.
        world.getWorldHeight(new Point(0, 0));
        assertTrue(filter.test(new Vec3i(0, 0, 0)));
        // Page y = 5 starts at block 320 and page y = 1 at block 64, both above the highest height
        // of 28.5.
        assertFalse(filter.test(new Vec3i(0, 5, 0)), "loaded now; above the highest elevation");
        assertFalse(filter.test(new Vec3i(0, 1, 0)));
        // Page (20, 0, 20) starts 640 blocks east and south, beyond the 100-cell tile.
        assertFalse(filter.test(new Vec3i(20, 0, 20)), "no terrain data");

        // The folder holds only the .asc and .prj, and the vegetation-aware maximum must equal the
        // plain one.
        float vegetationMax = new ChunkElevationsVegetation(32, 64, world, 0).getChunkElevations(new Point(0, 0)).maxElevation;
        assertEquals(new ChunkElevations(32, 64, world, 0).getChunkElevations(new Point(0, 0)).maxElevation, vegetationMax);
    }

    /** Whole-block detail: a tree top half a block below the chunk goes in the margin row, not the chunk's lowest. */
    @Test
    void vegetationJustBelowTheChunkStaysOutOfIt() {
        DesktopAssetManager assetManager = new DesktopAssetManager(true);
        BlocksConfig.initialize(assetManager);
        BlocksConfig.getInstance().setChunkSize(new Vec3i(32, 64, 32));
        BlockAdder blockAdder = new BlockAdder(0, 32, 64, assetManager, 6);
        // A chunk at page y = 1, so its local layer 0 is block 64.
        BlockAdder.ChunkContext chunkContext = new BlockAdder.ChunkContext(new Vec3i(0, 1, 0), 0, 0, 32, 64);
        chunkContext.chunk = Chunk.createAt(new Vec3i(0, 1, 0));
        BlockAdder.CellContext cellContext = new BlockAdder.CellContext();
        // Cell (3, 3) of the chunk, with its ground at 60, below the chunk.
        cellContext.resetFields(3, 3);
        cellContext.elevationWC = 60;
        // The block at 63.5 lies under the chunk's floor at 64 and must not land in local layer 0,
        // while 65.5 lands in layer 1.
        cellContext.vegetationBlocksWC = new float[] {63.5f, 65.5f};

        blockAdder.processCell(chunkContext, cellContext, false);

        assertNull(chunkContext.chunk.getBlock(3, 0, 3));
        assertEquals("leaves", chunkContext.chunk.getBlock(3, 1, 3).getName());
    }
}
