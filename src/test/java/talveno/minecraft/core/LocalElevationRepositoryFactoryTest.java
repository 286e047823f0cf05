package talveno.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.minecraft.terrain3d.GeoTiffTestWriter;

class LocalElevationRepositoryFactoryTest {
    /**
     * (456550, 6788150) in MGA zone 56 (from proj4j): the centre of column 5, row 8 (the second row
     * from the south) of the tiles below.
     */
    private static final double LATITUDE = -29.0341385;
    private static final double LONGITUDE = 152.5537568;

    @TempDir
    File folder;

    /**
     * A 1 km tile of 10 x 10 cells of 100 m at MGA zone 56 (456000, 6788000); cell (col, row) holds
     * 1000 + 10 * row + col metres, row 0 north. Expected GPS values are from proj4j.
     */
    @Test
    void worldOverLocalAscTileHasItsBoundsAndHeights() throws IOException {
        LocalWorlds.writeTile(folder, 100, (col, row) -> 1000 + 10 * row + col);
        World world = LocalWorlds.open(folder);

        assertEquals(100, world.getCellSize());
        assertEquals(10, world.getWorldWidthWc());
        GeoRectangle bounds = world.getBounds();
        assertEquals(-29.0355076, bounds.getLatitude(), 1e-5);
        assertEquals(152.5481024, bounds.getLongitude(), 1e-5);
        assertEquals(-29.0264478, bounds.getMaxY(), 1e-5);
        assertEquals(152.5584110, bounds.getMaxX(), 1e-5);

        Point cell = world.translateGPSToWorldCoordinate(new CoordinateImpl(LATITUDE, LONGITUDE));
        assertEquals(10.85f, world.getWorldHeight(cell), 1e-4f);
        assertEquals(1085f, world.getElevationRepository().getTerrainHeight(LATITUDE, LONGITUDE, false), 1e-3f);
    }

    /**
     * The same tile as a GeoTIFF without a .prj and without a key in its name: projection, header
     * and tile key all come from the file's contents.
     */
    @Test
    void worldOverLocalTifTileFindsItByContents() throws IOException {
        float[][] data = new float[10][10];
        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 10; row++) {
                data[col][row] = 1000 + 10 * row + col;
            }
        }
        GeoTiffTestWriter.write(new File(folder, "elevation.tif"), DataBuffer.TYPE_FLOAT, data, 456000, 6789000, 100,
                1024, 1, 3072, 28356);

        World world = LocalWorlds.open(folder);

        assertEquals(100, world.getCellSize());
        assertEquals(1085f, world.getElevationRepository().getTerrainHeight(LATITUDE, LONGITUDE, false), 1e-3f);
    }

    @Test
    void folderWithTwoProjectionsIsRefused() throws IOException {
        LocalWorlds.writeTile(folder, 100, (col, row) -> 1000);
        Files.writeString(new File(folder, "other.html").toPath(), "GDA94 / MGA zone 55");
        IOException refused = assertThrows(IOException.class, () -> LocalWorlds.open(folder));
        assertTrue(refused.getMessage().contains("different projections"), refused.getMessage());
    }

    @Test
    void emptyFolderHasNoHeadersAndFails() {
        assertThrows(IllegalArgumentException.class, () -> LocalWorlds.open(folder));
    }
}
