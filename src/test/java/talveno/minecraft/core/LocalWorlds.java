package talveno.minecraft.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.IntBinaryOperator;

import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.minecraft.terrain3d.states.States;

/**
 * The small local world several tests open: one 1 km tile, "dem_4566788_&lt;cell&gt;m.asc" with its .prj, at
 * (456000, 6788000) in GDA94 / MGA zone 56.
 */
public final class LocalWorlds {
    /** An ESRI .prj as GIS tools write it for GDA94 / MGA zone 56. */
    private static final String MGA56_PRJ = "PROJCS[\"GDA_1994_MGA_Zone_56\",GEOGCS[\"GCS_GDA_1994\",DATUM[\"D_GDA_1994\","
            + "SPHEROID[\"GRS_1980\",6378137.0,298.257222101]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],"
            + "PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",10000000.0],"
            + "PARAMETER[\"Central_Meridian\",153.0],PARAMETER[\"Scale_Factor\",0.9996],PARAMETER[\"Latitude_Of_Origin\",0.0],"
            + "UNIT[\"Meter\",1.0]]";

    private LocalWorlds() {
    }

    /**
     * Writes the tile with square cells of cellSize metres into the folder.
     *
     * @param heights the height in metres of the cell at (column, row), row 0 north
     * @return the .asc file
     */
    public static File writeTile(File folder, int cellSize, IntBinaryOperator heights) throws IOException {
        int cells = 1000 / cellSize;
        StringBuilder asc = new StringBuilder("ncols " + cells + "\nnrows " + cells
                + "\nxllcorner 456000\nyllcorner 6788000\ncellsize " + cellSize + "\nnodata_value -9999\n");
        for (int row = 0; row < cells; row++) {
            for (int col = 0; col < cells; col++) {
                asc.append(heights.applyAsInt(col, row)).append(' ');
            }
            asc.append('\n');
        }
        File file = new File(folder, "dem_4566788_" + cellSize + "m.asc");
        Files.writeString(file.toPath(), asc);
        Files.writeString(new File(folder, "dem_4566788_" + cellSize + "m.prj").toPath(), MGA56_PRJ);
        return file;
    }

    /** The world over a local folder, as Terrain3D opens one loaded from the local computer. */
    public static World open(File folder) throws IOException {
        return new World(folder, new AwtImageReader(3), new States());
    }
}
