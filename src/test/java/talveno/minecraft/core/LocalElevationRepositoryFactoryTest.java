package talveno.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.minecraft.terrain3d.GeoTiffTestWriter;
import talveno.minecraft.terrain3d.states.States;

class LocalElevationRepositoryFactoryTest {
    private static final String MGA56_PRJ = "PROJCS[\"GDA_1994_MGA_Zone_56\",GEOGCS[\"GCS_GDA_1994\",DATUM[\"D_GDA_1994\","
            + "SPHEROID[\"GRS_1980\",6378137.0,298.257222101]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],"
            + "PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",10000000.0],"
            + "PARAMETER[\"Central_Meridian\",153.0],PARAMETER[\"Scale_Factor\",0.9996],PARAMETER[\"Latitude_Of_Origin\",0.0],"
            + "UNIT[\"Meter\",1.0]]";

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
        StringBuilder asc = new StringBuilder("ncols 10\nnrows 10\nxllcorner 456000.000\nyllcorner 6788000.000\n"
                + "cellsize 100.0000\nnodata_value -9999\n");
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                asc.append(String.format("%d.000 ", 1000 + 10 * row + col));
            }
            asc.append('\n');
        }
        Files.writeString(new File(folder, "dem_4566788_100m.asc").toPath(), asc, StandardCharsets.UTF_8);
        Files.writeString(new File(folder, "dem_4566788_100m.prj").toPath(), MGA56_PRJ, StandardCharsets.UTF_8);

        World world = new World(folder, new AwtImageReader(3), new States());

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

        World world = new World(folder, new AwtImageReader(3), new States());

        assertEquals(100, world.getCellSize());
        assertEquals(1085f, world.getElevationRepository().getTerrainHeight(LATITUDE, LONGITUDE, false), 1e-3f);
    }

    @Test
    void emptyFolderHasNoHeadersAndFails() {
        assertThrows(IllegalArgumentException.class, () -> new World(folder, new AwtImageReader(3), new States()));
    }
}
