/*
 * Writes small GeoTIFFs with GeoTiffTestWriter into a temporary folder and reads them back through
 * TiffFile. It checks the ARC-style header, the cell values, the minimum and maximum elevation,
 * and the EPSG code derived from the GeoKeys, including for a user-defined transverse Mercator.
 */
package talveno.minecraft.terrain3d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.minecraft.core.ArcAsciiFile;
import talveno.minecraft.core.ArcAsciiFileHeader;

class TiffFileTest {
    @TempDir
    File dir;

    /**
     * Returns the header as [xllcorner, yllcorner, cellsize, columns, rows], so one assertion
     * covers all five values.
     */
    private static List<Integer> header(ArcAsciiFileHeader h) {
        return List.of(h.getXllcorner(), h.getYllcorner(), h.getCellSize(), h.getNumberOfColumns(),
                h.getNumberOfRows());
    }

    /** Float32, 3 columns by 2 rows of 2 m, north-west corner (300000, 6200004), EPSG code in the GeoKeys. */
    @Test
    void readsGeoTiffNorthUpWithEpsgCode() throws IOException {
        File file = new File(dir, "tile_3006200_2m.tif");
        float[][] data = { { 5, 1.5f }, { -3, 7 }, { 9, 11 } };
        // GTModelTypeGeoKey 1 (projected) and ProjectedCSTypeGeoKey 28356 are both stored inline
        // as Integers.
        GeoTiffTestWriter.write(file, DataBuffer.TYPE_FLOAT, data, 300000, 6200004, 2, 1024, 1, 3072, 28356);

        ArcAsciiFile tif = TiffFile.readTiffFile(file);
        // The lower-left y is the north edge less rows times cell size: 6200004 - 2 * 2 = 6200000.
        assertEquals(List.of(300000, 6200000, 2, 3, 2), header(tif));
        // The -3 is read back as 0, and the minimum below is 1.5, so that cell does not count
        // toward the minimum.
        assertArrayEquals(new float[][] { { 5, 1.5f }, { 0, 7 }, { 9, 11 } }, tif.getData());
        assertEquals(1.5f, tif.getMinElevation());
        assertEquals(11f, tif.getMaxElevation());
        assertEquals("28356", TiffFile.calculateEPSGCode(file));
    }

    /** Int16 on GDA94 with a user-defined transverse Mercator: UTM zone 55 south only with UTM's false easting. */
    @Test
    void matchesUtmFromUserDefinedProjection() throws IOException {
        File file = new File(dir, "user.tif");
        // The keys give a projected model, geographic type 4283, projected type 32767
        // (user-defined) and a citation. They also give a natural origin longitude of 147, a false
        // easting of 500000, a false northing of 10000000 and a scale of 0.9996.
        Object[] keys = { 1024, 1, 2048, 4283, 3072, 32767, 3073, "Custom TM", 3080, 147.0, 3082, 500000.0,
                3083, 10000000.0, 3092, 0.9996 };
        GeoTiffTestWriter.write(file, DataBuffer.TYPE_SHORT, new float[][] { { 100, 50 }, { 200, 300 } }, 500000,
                5300002, 1, keys);
        assertEquals("28355", TiffFile.calculateEPSGCode(file));
        assertEquals(List.of(500000, 5300000, 1, 2, 2), header(TiffFile.getHeaderFromTif(file)));
        assertEquals(300f, TiffFile.readTiffFile(file).getData()[1][1]);

        // Index 11 is the false easting value; 300000 no longer matches UTM, so no code is found.
        keys[11] = 300000.0;
        GeoTiffTestWriter.write(file, DataBuffer.TYPE_SHORT, new float[][] { { 1 } }, 0, 1, 1, keys);
        assertNull(TiffFile.calculateEPSGCode(file));

        // Index 7 is the citation. Naming MGA zone 56 gives 7856, even though the parameters still
        // carry the non-UTM easting.
        keys[7] = "GDA2020 / MGA zone 56"; // a citation naming the zone comes before the parameters
        GeoTiffTestWriter.write(file, DataBuffer.TYPE_SHORT, new float[][] { { 1 } }, 0, 1, 1, keys);
        assertEquals("7856", TiffFile.calculateEPSGCode(file));
    }
}
