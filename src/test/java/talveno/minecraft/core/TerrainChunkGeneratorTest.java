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
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.minecraft.terrain3d.states.States;

class TerrainChunkGeneratorTest {
    private static final String MGA56_PRJ = "PROJCS[\"GDA_1994_MGA_Zone_56\",GEOGCS[\"GCS_GDA_1994\",DATUM[\"D_GDA_1994\","
            + "SPHEROID[\"GRS_1980\",6378137.0,298.257222101]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],"
            + "PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",10000000.0],"
            + "PARAMETER[\"Central_Meridian\",153.0],PARAMETER[\"Scale_Factor\",0.9996],PARAMETER[\"Latitude_Of_Origin\",0.0],"
            + "UNIT[\"Meter\",1.0]]";

    @TempDir
    File folder;

    /**
     * One 1 km tile of 100 x 100 cells of 10 m, 205 to 285 m high; the world centre puts page (0,0,0) inside it.
     */
    private World createWorld() throws IOException {
        StringBuilder asc = new StringBuilder("ncols 100\nnrows 100\nxllcorner 456000\nyllcorner 6788000\n"
                + "cellsize 10\nnodata_value -9999\n");
        for (int row = 0; row < 100; row++) {
            for (int col = 0; col < 100; col++) {
                asc.append(10 * (20 + (col + 2 * row) % 9) + 5).append(' ');
            }
            asc.append('\n');
        }
        Files.writeString(new File(folder, "dem_4566788_10m.asc").toPath(), asc);
        Files.writeString(new File(folder, "dem_4566788_10m.prj").toPath(), MGA56_PRJ);
        return new World(folder, new AwtImageReader(3), new States());
    }

    @Test
    void chunkTopBlocksFollowTheHeights() throws IOException {
        DesktopAssetManager assetManager = new DesktopAssetManager(true);
        BlocksConfig.initialize(assetManager);
        BlocksConfig.getInstance().setChunkSize(new Vec3i(32, 64, 32));
        World world = createWorld();
        TerrainChunkGenerator generator = new TerrainChunkGenerator(0, 32, 64, assetManager, 6);
        generator.addBlocks = true;
        generator.initialise(world, 6);

        Chunk chunk = generator.generate(new Vec3i(0, 0, 0));

        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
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
        assertTrue(filter.test(new Vec3i(0, 5, 0)), "tile not loaded yet");

        world.getWorldHeight(new Point(0, 0));
        assertTrue(filter.test(new Vec3i(0, 0, 0)));
        assertFalse(filter.test(new Vec3i(0, 5, 0)), "loaded now; above the highest elevation");
        assertFalse(filter.test(new Vec3i(0, 1, 0)));
        assertFalse(filter.test(new Vec3i(20, 0, 20)), "no terrain data");
    }
}
