package talveno.minecraft.terrain3d;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.minecraft.core.ElevationRepository;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.World;
import talveno.minecraft.terrain3d.states.States;

class AreaCalculateFreePositionTest {
    private static final String MGA56_PRJ = "PROJCS[\"GDA_1994_MGA_Zone_56\",GEOGCS[\"GCS_GDA_1994\",DATUM[\"D_GDA_1994\","
            + "SPHEROID[\"GRS_1980\",6378137.0,298.257222101]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],"
            + "PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",10000000.0],"
            + "PARAMETER[\"Central_Meridian\",153.0],PARAMETER[\"Scale_Factor\",0.9996],PARAMETER[\"Latitude_Of_Origin\",0.0],"
            + "UNIT[\"Meter\",1.0]]";

    @TempDir
    File folder;

    /**
     * A 1 km tile of 10 x 10 cells of 100 m at 1000 m, with 1200 m on a 3 x 3 block (columns and
     * rows 2..4, row 0 north), on the cell east of its middle, and on the cell touching the block's
     * south-east corner only diagonally.
     */
    @Test
    void countsTheCellsReachableWithoutDescendingBelowTheMinimum() throws IOException {
        StringBuilder asc = new StringBuilder("ncols 10\nnrows 10\nxllcorner 456000\nyllcorner 6788000\ncellsize 100\n"
                + "nodata_value -9999\n");
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                boolean high = (col >= 2 && col <= 4 && row >= 2 && row <= 4) || (col == 5 && row == 3) || (col == 5 && row == 5);
                asc.append(high ? "1200 " : "1000 ");
            }
            asc.append('\n');
        }
        Files.writeString(new File(folder, "dem_4566788_100m.asc").toPath(), asc);
        Files.writeString(new File(folder, "dem_4566788_100m.prj").toPath(), MGA56_PRJ);
        World world = new World(folder, new AwtImageReader(3), new States());
        ElevationRepository repository = world.getElevationRepository();
        AreaCalculateFreePosition calculator = new AreaCalculateFreePosition(repository, world.getCellSize());

        assertEquals(10, calculator.findArea(1100, cell(3, 3)), "block plus its neighbour, not the diagonal cell");
        assertEquals(1, calculator.findArea(1100, cell(5, 5)));
        assertEquals(0, calculator.findArea(1100, cell(0, 0)), "start below the minimum");
        assertEquals(100, calculator.findArea(1000, cell(0, 0)), "the minimum counts; the fill stops where the data ends");
    }

    private static Point cell(int col, int row) {
        return new Point(456000 + col * 100, 6788000 + (9 - row) * 100);
    }
}
