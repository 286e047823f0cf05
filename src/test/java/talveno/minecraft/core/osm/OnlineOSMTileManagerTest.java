/*
 * Starts a local test server that serves a generated landscape and points the server setting at
 * it. For a registered world, the online OSM tile manager must raster each way into the world cell
 * under its middle node. Highway ways become paved roads and all other ways become streams. A
 * place far outside the world gives an empty tile.
 */
package talveno.minecraft.core.osm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Landscape;
import standin.StandInServer;
import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.core.HighwayType;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.World;
import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.minecraft.terrain3d.WorldConfig;
import talveno.minecraft.terrain3d.WorldRegistry;
import talveno.osm.ServerSetting;

class OnlineOSMTileManagerTest {
    @TempDir
    File cache;

    @Test
    void aServerWorldsOsmTileHoldsTheRoadsAndStreamsCells() throws Exception {
        StandInServer server = StandInServer.start(0);
        // The system property sets the server URL for the whole JVM, so it is cleared in finally
        // and does not carry into other tests.
        System.setProperty(ServerSetting.PROPERTY, server.getUrl());
        try {
            WorldConfig config = WorldRegistry.WARRUMBUNGLES;
            World world = new World(config.getKey(), cache, new AwtImageReader(3), config.getDefaultStartLocation(), 1,
                    config.getCountryCode());
            OnlineOSMTileManager manager = new OnlineOSMTileManager(
                    world.getElevationRepository().getFileDownloader(), cache, world);
            Landscape landscape = StandInServer.landscape(config.getKey());
            for (Landscape.OsmWay way : landscape.getWays()) {
                // The middle node lies on the way, so its cell must carry the way's code.
                Coordinate node = way.nodes().get(way.nodes().size() / 2);
                Long2ByteMap cells = manager.getTile(node);
                Point cell = world.translateGPSToWorldCoordinate(node);
                HighwayType expected = way.key().equals("highway") ? HighwayType.PAVED_ROAD : HighwayType.STREAM;
                // Cells are keyed by y * world width + x.
                assertEquals(expected.getCode(), cells.get((long) cell.getY() * world.getWorldWidthWc() + cell.getX()));
            }
            // The world lists no zip this far away.
            assertEquals(0, manager.getTile(new CoordinateImpl(-30.0, 145.0)).size());
        } finally {
            System.clearProperty(ServerSetting.PROPERTY);
            server.stop();
        }
    }
}
