/*
 * No-op implementation of Terrain3DListener. All five callbacks have empty bodies, so it can be
 * registered as a placeholder or subclassed to override only the notifications a caller needs.
 */
package talveno.minecraft.terrain3d;

import com.jme3.math.Vector3f;
import com.simsilica.mathd.Vec3i;

import talveno.minecraft.core.Coordinate;

/**
 * Default implementation of Terrain3DListener, which performs no action.
 */
public class DefautTerrain3DListener implements Terrain3DListener
{
    @Override
    public void playerMoved(Vector3f location, Vec3i chunkLocation, Coordinate position, float groundElevation, Vector3f facingDirection)
    {
    }

    @Override
    public void mouseClicked(Coordinate position)
    {
    }

    /**
     * Errors passed here are discarded unless a subclass overrides this method.
     */
    @Override
    public void errorOccurred(Exception error)
    {
    }

    @Override
    public void mousePressed()
    {
    }

    @Override
    public void mouseReleased()
    {
    }

}
