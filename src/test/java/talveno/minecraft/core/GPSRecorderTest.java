package talveno.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.jme3.app.SimpleApplication;
import com.jme3.asset.DesktopAssetManager;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.mathd.Vec3i;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.minecraft.terrain3d.states.States;

class GPSRecorderTest {
    private static final String MGA56_PRJ = "PROJCS[\"GDA_1994_MGA_Zone_56\",GEOGCS[\"GCS_GDA_1994\",DATUM[\"D_GDA_1994\","
            + "SPHEROID[\"GRS_1980\",6378137.0,298.257222101]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],"
            + "PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",10000000.0],"
            + "PARAMETER[\"Central_Meridian\",153.0],PARAMETER[\"Scale_Factor\",0.9996],PARAMETER[\"Latitude_Of_Origin\",0.0],"
            + "UNIT[\"Meter\",1.0]]";

    @TempDir
    File folder;

    /**
     * A 1 km tile of 10 x 10 cells of 100 m, all 1000 m high, so world heights are 10. With that
     * tile, world x 16..25 and z -17..-8 lie over the data.
     */
    @Test
    void recordsOnlyWhileEnabledAndAfterMovingFarEnoughThenUndoesAndClears() throws IOException {
        Files.writeString(new File(folder, "dem_4566788_100m.asc").toPath(), "ncols 10\nnrows 10\nxllcorner 456000\n"
                + "yllcorner 6788000\ncellsize 100\nnodata_value -9999\n" + ("1000 ".repeat(10) + "\n").repeat(10));
        Files.writeString(new File(folder, "dem_4566788_100m.prj").toPath(), MGA56_PRJ);
        World world = new World(folder, new AwtImageReader(3), new States());
        SimpleApplication application = new SimpleApplication() {
            {
                assetManager = new DesktopAssetManager(true);
            }

            @Override
            public void simpleInitApp() {
            }
        };
        Vector3f player = new Vector3f(17, 30, -12);
        GPSRecorder recorder = new GPSRecorder(world, application, () -> player, () -> 320);
        Vec3i chunk = new Vec3i(0, 0, -1);

        recorder.update(new Vector3f(17, 30, -12), chunk);
        assertNull(recorder.getLastEntry(), "a new recorder starts paused");

        recorder.toggleEnabled();
        recorder.update(new Vector3f(17, 30, -12), chunk);
        recorder.update(new Vector3f(19, 30, -12), chunk);
        recorder.update(new Vector3f(22, 30, -12), chunk);
        List<GPSRecorder.GPSEntry> entries = recorder.getGpsEntries();
        assertEquals(2, entries.size(), "the 2-unit move is not recorded, the 5-unit one is");
        assertEquals(new Vector3f(22, 12, -12), entries.get(1).location, "recorded 2 units above the ground");
        assertEquals(1, ((Node) application.getRootNode().getChild("GPS route")).getQuantity(), "route line shown");

        recorder.setEnabled(false);
        recorder.update(new Vector3f(25, 30, -12), chunk);
        assertEquals(2, entries.size());

        GPSRecorder.GPSEntry first = entries.get(0);
        assertSame(first, recorder.undoLastEntry(), "undo returns the new last entry");
        assertNull(recorder.undoLastEntry());
        assertNull(recorder.undoLastEntry(), "undo of nothing is harmless");

        recorder.setRoute(List.of(first.coordinate, world.translateWorldCoordinateToGPS(20, -15)));
        assertEquals(2, recorder.getCoordinates().size());
        assertEquals(new Vector3f(20, 12, -15), recorder.getLastEntry().location);
        recorder.clear();
        assertEquals(List.of(), recorder.getCoordinates());
    }
}
