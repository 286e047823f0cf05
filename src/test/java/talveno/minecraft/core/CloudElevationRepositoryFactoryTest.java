package talveno.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Landscape;
import standin.StandInServer;
import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.minecraft.terrain3d.WorldConfig;
import talveno.minecraft.terrain3d.WorldRegistry;
import talveno.osm.ServerSetting;

class CloudElevationRepositoryFactoryTest {
    @TempDir
    File cache;

    private StandInServer server;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick any free port.
        server = StandInServer.start(0);
        System.setProperty(ServerSetting.PROPERTY, server.getUrl());
    }

    @AfterEach
    void stopServer() {
        System.clearProperty(ServerSetting.PROPERTY);
        server.stop();
    }

    @Test
    void buildsAServerWorldsRepositoryWithItsTilesHeightsAndLake() throws Exception {
        WorldConfig world = WorldRegistry.BLUE_MOUNTAINS;
        Landscape landscape = StandInServer.landscape(world.getKey());
        CloudElevationRepositoryFactory factory = new CloudElevationRepositoryFactory(world.getKey(), cache,
                new AwtImageReader(3), 1);
        ElevationRepository repository = factory.getElevationRepository();

        Point start = repository.getCoordinateTranslator().convertGpsToAsc(world.getDefaultStartLocation());
        assertEquals(landscape.getTranslator().convertGpsToAsc(world.getDefaultStartLocation()), start);
        // The start point's tile must be among the headers: 2 m cells, 1000 by 1000, with its
        // lower-left corner at the start point rounded down to a multiple of 2000, so x 318950
        // gives 318000.
        assertTrue(factory.getHeaders().stream().anyMatch(header -> header.getCellSize() == 2
                && header.getNumberOfColumns() == 1000 && header.getNumberOfRows() == 1000
                && header.getXllcorner() == start.getX() / 2000 * 2000
                && header.getYllcorner() == start.getY() / 2000 * 2000));

        float height = repository.getTerrainHeight(world.getDefaultStartLocation().getLatitude(),
                world.getDefaultStartLocation().getLongitude(), false);
        // A height looked up by latitude and longitude must land within 1/3 of the model's
        // elevation for that cell.
        assertEquals(landscape.cellElevation(start.getX(), start.getY()), height, 1 / 3.0);

        Point lake = landscape.getLakeCentre();
        // The lake is checked both ways: its surface height equals the lake level exactly, and
        // that level appears among the water levels of its terrain data.
        assertEquals(landscape.getLakeLevel(), repository.getTerrainHeight(lake), 0.0);
        assertTrue(repository.getTerrainData(lake, false).getWaterLevels().contains((float) landscape.getLakeLevel()));
    }

    @Test
    void reopensFromTheCacheWhenTheServerCannotBeReached() throws Exception {
        WorldConfig world = WorldRegistry.ZION;
        double latitude = world.getDefaultStartLocation().getLatitude();
        double longitude = world.getDefaultStartLocation().getLongitude();
        CloudElevationRepositoryFactory online = new CloudElevationRepositoryFactory(world.getKey(), cache,
                new AwtImageReader(3), 1);
        float height = online.getElevationRepository().getTerrainHeight(latitude, longitude, false);

        // Nothing listens on port 1, so every request fails.
        System.setProperty(ServerSetting.PROPERTY, "http://127.0.0.1:1");
        CloudElevationRepositoryFactory offline = new CloudElevationRepositoryFactory(world.getKey(), cache,
                new AwtImageReader(3), 1);
        // The second factory can only have obtained its headers and heights from the cache filled
        // by the first, so an equal count and an equal height show the cache alone is enough.
        assertEquals(online.getHeaders().size(), offline.getHeaders().size());
        assertEquals(height, offline.getElevationRepository().getTerrainHeight(latitude, longitude, false));
    }

    /** View > Change Scale: a rescaled world covers the same ground, its cells only get larger. */
    @Test
    void rescaledWorldKeepsItsBounds() throws Exception {
        WorldConfig config = WorldRegistry.YOSEMITE;
        World plain = new World(config.getKey(), cache, new AwtImageReader(3), config.getDefaultStartLocation(), 1, config.getCountryCode());
        World rescaled = new World(config.getKey(), cache, new AwtImageReader(3), config.getDefaultStartLocation(), 4, config.getCountryCode());
        // The scale argument of 4 must give larger cells over the same ground: width in cells
        // times cell size stays equal, and the far corner of the bounds matches within 1e-9.
        assertEquals(plain.getWorldWidthWc() * plain.getCellSize(), rescaled.getWorldWidthWc() * rescaled.getCellSize());
        assertEquals(plain.getBounds().getMaxX(), rescaled.getBounds().getMaxX(), 1e-9);
        assertEquals(plain.getBounds().getMaxY(), rescaled.getBounds().getMaxY(), 1e-9);
    }
}
