// Stand-in for com.rvandoosselaer.blocks.ChunkManager of the Blocks library, written from its callers (NewTerrainPager,
// PhysicsPager, PlayerController, Terrain3D); only the static page lookup is called.
package com.rvandoosselaer.blocks;

import com.jme3.math.Vector3f;
import com.simsilica.mathd.Vec3i;

public final class ChunkManager {

    private ChunkManager() {
    }

    /**
     * @return the page holding the world location: floor(location / chunk size) on each axis, so (-0.5, 0, 31.9) is
     *     in page (-1, 0, 0) with chunks 32 wide
     */
    public static Vec3i getChunkLocation(Vector3f location) {
        Vec3i size = BlocksConfig.getInstance().getChunkSize();
        return new Vec3i((int) Math.floor(location.x / size.x), (int) Math.floor(location.y / size.y),
                (int) Math.floor(location.z / size.z));
    }
}
