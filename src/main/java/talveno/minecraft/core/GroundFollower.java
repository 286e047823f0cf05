package talveno.minecraft.core;

/**
 * Keeps a flying player at a steady height above the ground while ground hugging is on. The height above the ground
 * is taken when following starts and whenever the player climbs or descends; horizontal movement then carries that
 * height over the terrain. The player rises with the ground at once, so hills are never entered, and sinks to it
 * gradually.
 */
public class GroundFollower {

    /**
     * The ground height World reports for a tile that is not loaded yet.
     */
    private static final float UNKNOWN_GROUND = -1f;
    /**
     * Share of the remaining descent covered per second is 1 - e^-rate.
     */
    private static final float DESCENT_RATE = 4f;

    private float heightAboveGround;
    private boolean following;

    /**
     * @param groundHeight the ground under the player in world cells, or -1 when unknown
     * @param currentY the player's height
     * @param verticalInput whether the player is climbing or descending
     * @param movedHorizontally whether the player is moving over the ground
     * @param tpf seconds since the last frame
     * @return the new height: unchanged while the ground is unknown, while climbing or descending, and while not moving
     *     over the ground
     */
    public float apply(float groundHeight, float currentY, boolean verticalInput, boolean movedHorizontally, float tpf) {
        if (groundHeight == UNKNOWN_GROUND) {
            return currentY;
        }
        if (!following || verticalInput) {
            heightAboveGround = currentY - groundHeight;
            following = true;
            return currentY;
        }
        if (!movedHorizontally) {
            return currentY;
        }
        float target = groundHeight + heightAboveGround;
        if (target >= currentY) {
            return target;
        }
        float share = 1f - (float) Math.exp(-DESCENT_RATE * tpf);
        return currentY + (target - currentY) * share;
    }

    /**
     * Forgets the height above the ground, so the next apply takes it afresh.
     */
    public void reset() {
        following = false;
    }
}
