package talveno.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.minecraft.terrain3d.WorldConfig;
import talveno.minecraft.terrain3d.WorldRegistry;
import talveno.osm.ServerSetting;

class WorldTest {
    @TempDir
    File cache;

    private StandInServer server;

    @BeforeEach
    void startServer() throws Exception {
        server = StandInServer.start(0);
        System.setProperty(ServerSetting.PROPERTY, server.getUrl());
    }

    @AfterEach
    void stopServer() {
        System.clearProperty(ServerSetting.PROPERTY);
        server.stop();
    }

    /** View > Change Scale: a rescaled world covers the same ground, its cells only get larger. */
    @Test
    void rescaledWorldKeepsItsBounds() throws Exception {
        WorldConfig config = WorldRegistry.YOSEMITE;
        World plain = new World(config.getKey(), cache, new AwtImageReader(3), config.getDefaultStartLocation(), 1, config.getCountryCode());
        World rescaled = new World(config.getKey(), cache, new AwtImageReader(3), config.getDefaultStartLocation(), 4, config.getCountryCode());
        assertEquals(plain.getWorldWidthWc() * plain.getCellSize(), rescaled.getWorldWidthWc() * rescaled.getCellSize());
        assertEquals(plain.getBounds().getMaxX(), rescaled.getBounds().getMaxX(), 1e-9);
        assertEquals(plain.getBounds().getMaxY(), rescaled.getBounds().getMaxY(), 1e-9);
    }
}
