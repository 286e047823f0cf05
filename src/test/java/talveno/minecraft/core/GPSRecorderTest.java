/*
 * Drives a GPS recorder over a small flat local world through its whole life cycle. It starts
 * paused and records only while enabled, and then only once the player has moved far enough from
 * the last entry. Each entry is placed a fixed height above the ground, and the route line is
 * shown under a "GPS route" node of the application's root. Undo walks back through the entries
 * one at a time, while setting a route or clearing replaces them all.
 */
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
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


class GPSRecorderTest {
    @TempDir
    File folder;

    /**
     * A 1 km tile of 10 x 10 cells of 100 m, all 1000 m high, so world heights are 10. With that
     * tile, world x 16..25 and z -17..-8 lie over the data.
     */
    @Test
    void recordsOnlyWhileEnabledAndAfterMovingFarEnoughThenUndoesAndClears() throws IOException {
        LocalWorlds.writeTile(folder, 100, (col, row) -> 1000);
        World world = LocalWorlds.open(folder);
        SimpleApplication application = new SimpleApplication() {
            {
                // The application is never started, so its asset manager is assigned here in the
                // anonymous subclass's initializer instead of during start-up.
                assetManager = new DesktopAssetManager(true);
            }

            @Override
            public void simpleInitApp() {
            }
        };
        Vector3f player = new Vector3f(17, 30, -12);
        GPSRecorder recorder = new GPSRecorder(world, application, () -> player, () -> 320);
        // Chunk coordinates that go with the player's position; z of -12 lies in chunk row -1.
        Vec3i chunk = new Vec3i(0, 0, -1);

        recorder.update(new Vector3f(17, 30, -12), chunk);
        assertNull(recorder.getLastEntry(), "a new recorder starts paused");

        recorder.toggleEnabled();
        recorder.update(new Vector3f(17, 30, -12), chunk);
        // 19 is only 2 units from the entry at 17, too close to record, while 22 is 5 units away
        // and is recorded, so the distance threshold lies between 2 and 5.
        recorder.update(new Vector3f(19, 30, -12), chunk);
        recorder.update(new Vector3f(22, 30, -12), chunk);
        List<GPSRecorder.GPSEntry> entries = recorder.getGpsEntries();
        assertEquals(2, entries.size(), "the 2-unit move is not recorded, the 5-unit one is");
        // Ground height 10 plus 2 gives y = 12; the player's own y of 30 plays no part in the
        // stored location.
        assertEquals(new Vector3f(22, 12, -12), entries.get(1).location, "recorded 2 units above the ground");
        assertEquals(1, ((Node) application.getRootNode().getChild("GPS route")).getQuantity(), "route line shown");

        recorder.setEnabled(false);
        recorder.update(new Vector3f(25, 30, -12), chunk);
        // Once disabled, even the 8-unit move to x = 25 adds nothing.
        assertEquals(2, entries.size());

        GPSRecorder.GPSEntry first = entries.get(0);
        // Removing the second entry hands back the first; removing the first leaves nothing, so
        // null comes back.
        assertSame(first, recorder.undoLastEntry(), "undo returns the new last entry");
        assertNull(recorder.undoLastEntry());
        assertNull(recorder.undoLastEntry(), "undo of nothing is harmless");

        // The second point is world cell (20, -15) turned into GPS, so its location comes back at
        // ground height 10 plus 2.
        recorder.setRoute(List.of(first.coordinate, world.translateWorldCoordinateToGPS(20, -15)));
        assertEquals(2, recorder.getCoordinates().size());
        assertEquals(new Vector3f(20, 12, -15), recorder.getLastEntry().location);
        recorder.clear();
        assertEquals(List.of(), recorder.getCoordinates());
    }
}
