package talveno.minecraft.core;

import com.simsilica.mathd.Vec3i;

import java.util.function.Predicate;

import talveno.minecraft.blocks.NewTerrainPager;

/**
 * Keeps the pages whose x,z lie within a circle around the pager's centre page, so the square grid of pages becomes a
 * round view. The radius is half the grid width: (gridSize.x - 1) / 2 pages. The y axis is not checked.
 */
public class CircularPageFilter implements Predicate<Vec3i> {

    private final NewTerrainPager pager;

    public CircularPageFilter(NewTerrainPager pager) {
        this.pager = pager;
    }

    /**
     * Every page passes while the pager has no centre page yet (before its first update).
     */
    @Override
    public boolean test(Vec3i page) {
        Vec3i centre = pager.getCenterPage();
        Vec3i gridSize = pager.getGridSize();
        if (centre == null || gridSize == null) {
            return true;
        }
        long radius = (gridSize.x - 1) / 2;
        long dx = page.x - centre.x;
        long dz = page.z - centre.z;
        return dx * dx + dz * dz <= radius * radius;
    }
}
