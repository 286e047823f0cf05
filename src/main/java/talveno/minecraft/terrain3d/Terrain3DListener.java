package talveno.minecraft.terrain3d;

import com.jme3.math.Vector3f;
import com.simsilica.mathd.Vec3i;

import talveno.minecraft.core.Coordinate;

/**
 * A listener to act on notifications from a Terrain3D instance.
 */
public interface Terrain3DListener
{
    /**
     * Called when the player's location is updated. This method will be called fairly often.
     *
     * @param location          the location in game co-ordinates
     * @param chunkLocation     the world chunk in game co-ordinates
     * @param position          the real-world latitude and longitude
     * @param groundElevation   MSL elevation of the ground at this location
     * @param facingDirection   the direction the player is facing (IMPORTANT NOTE: when the player is flying, the Y co-ordinate will be non-zero)
     */
    void playerMoved(Vector3f location, Vec3i chunkLocation, Coordinate position, float groundElevation, Vector3f facingDirection);

    /**
     * Called when the mouse is clicked.
     *
     * @param position the real-world latitude and longitude
     */
    void mouseClicked(Coordinate position);

    /**
     * Called when an error has occurred
     *
     * @param error the error that has occurred
     */
    void errorOccurred(Exception error);

    /**
     * Called when the mouse button was pressed, and not released.
     */
    void mousePressed();

    /**
     * Called when the mouse button was pressed, and released.
     */
    void mouseReleased();

}
