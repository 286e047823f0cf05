/*
 * Checks which terrain pages a CircularPageFilter keeps around the pager's centre page, first
 * before the pager has any location and then after one update.
 */
package talveno.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.asset.DesktopAssetManager;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.rvandoosselaer.blocks.BlocksConfig;
import com.simsilica.mathd.Vec3i;

import org.junit.jupiter.api.Test;

import talveno.minecraft.blocks.NewTerrainPager;

class CircularPageFilterTest {

    @Test
    void keepsPagesWithinHalfTheGridAroundTheCentrePage() {
        BlocksConfig.initialize(new DesktopAssetManager(true));
        BlocksConfig.getInstance().setChunkSize(new Vec3i(32, 64, 32));
        BlocksConfig.getInstance().setGrid(new Vec3i(5, 5, 5));
        NewTerrainPager pager = new NewTerrainPager(new Node(), null, 0, null);
        CircularPageFilter filter = new CircularPageFilter(pager);
        assertTrue(filter.test(new Vec3i(50, 0, 50)), "no centre yet");

        // With 32-wide pages, x 100 falls in page 3 and z -40 in page -2, rounding down; the grid
        // of 5 gives a radius of 2.
        pager.setLocation(new Vector3f(100, 10, -40));
        pager.update();
        // Centre page (3, 0, -2), radius 2.
        assertTrue(filter.test(new Vec3i(5, 0, -2)));
        assertTrue(filter.test(new Vec3i(4, 9, -1)), "y is not checked");
        // Offsets of 2 and 1 give a distance of about 2.24, outside the radius, although each
        // offset alone is within it.
        assertFalse(filter.test(new Vec3i(5, 0, -1)));
        assertFalse(filter.test(new Vec3i(1, 0, -3)));
    }
}
