/*
 * Checks how a ground follower turns a ground height and the current Y into a new Y. It keeps the
 * first height above ground it sees, rises with higher ground at once and sinks toward lower
 * ground gradually. Y is left alone when the ground is unknown (-1), the player stands still or
 * the player is climbing.
 */
package talveno.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GroundFollowerTest {

    @Test
    void keepsTheHeightAboveGroundWhileMoving() {
        GroundFollower follower = new GroundFollower();
        assertEquals(30f, follower.apply(-1f, 30f, false, true, 0.1f), "unknown ground keeps Y");
        assertEquals(30f, follower.apply(10f, 30f, false, true, 0.1f), "first call takes 20 above ground");
        assertEquals(35f, follower.apply(15f, 30f, false, true, 0.1f), "rises with the ground at once");
        // The target is 5 + 20 = 25, and one 0.1 s step covers only part of the way down from 35.
        float sinking = follower.apply(5f, 35f, false, true, 0.1f);
        assertTrue(sinking > 25f && sinking < 35f, "sinks gradually: " + sinking);
        assertEquals(35f, follower.apply(5f, 35f, false, false, 0.1f), "standing still keeps Y");
        assertEquals(50f, follower.apply(10f, 50f, true, true, 0.1f), "climbing is left to the player");
        // Climbing to 50 over ground 10 set the height above ground to 40, so ground 20 gives 60.
        assertEquals(60f, follower.apply(20f, 50f, false, true, 0.1f), "and sets the new height above ground");
        follower.reset();
        assertEquals(50f, follower.apply(40f, 50f, false, true, 0.1f), "after reset the height is taken afresh");
        assertEquals(55f, follower.apply(45f, 50f, false, true, 0.1f));
    }
}
