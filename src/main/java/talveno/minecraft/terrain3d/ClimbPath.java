package talveno.minecraft.terrain3d;

import com.jme3.anim.AnimClip;
import com.jme3.anim.AnimTrack;
import com.jme3.anim.Joint;
import com.jme3.anim.TransformTrack;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;

/**
 * Extracts the hips trajectory of a climbing animation clip: the rise and the forward travel, each normalised to 0..1
 * and sampled at the clip's own keyframe times so both can be interpolated against animation time.
 *
 * <p>Y is up and Z is forward.
 *
 * <p>Extraction also pins the clip's hips Y and Z translation to the first keyframe, so the clip animates in place and
 * the root motion can be applied separately.
 */
public class ClimbPath {
    // Below this, an axis counts as having no travel; avoids dividing by ~0.
    private static final float MIN_TRAVEL = 0.01f;

    // Hips travel from none to all as time goes from first to last keyframe, both normalised to 0..1.
    private final float[] times, rise, forward;

    private ClimbPath(float[] times, float[] rise, float[] forward) {
        this.times = times;
        this.rise = rise;
        this.forward = forward;
    }

    /**
     * Reads the trajectory from the clip's hips translation track, also pinning that track's Y and Z to the first
     * keyframe (see the class docs).
     *
     * @return the trajectory, or null if the clip has no usable hips track or no travel on either axis
     */
    public static ClimbPath extractFrom(AnimClip clip) {
        TransformTrack hips = findHips(clip);
        // Every null return happens before the track is changed, so a rejected clip is left
        // untouched.
        if (hips == null) {
            return null;
        }
        Vector3f[] translations = hips.getTranslations();
        float[] keyTimes = hips.getTimes();
        if (translations == null || translations.length < 2) {
            return null;
        }
        Vector3f first = translations[0];
        Vector3f last = translations[translations.length - 1];
        float up = last.getY() - first.getY();
        float ahead = last.getZ() - first.getZ();
        // Each axis is divided by its own total below. Requiring travel on both keeps a flat or
        // purely vertical clip from yielding huge fractions.
        if (Math.abs(up) < MIN_TRAVEL || Math.abs(ahead) < MIN_TRAVEL) {
            return null;
        }
        int n = translations.length;
        float[] times = new float[n], rise = new float[n], forward = new float[n];
        // Assumes the times array has at least as many entries as the translations array.
        float start = keyTimes[0];
        float length = keyTimes[n - 1] - start;
        Vector3f[] inPlace = new Vector3f[n];
        for (int i = 0; i < n; i++) {
            Vector3f t = translations[i];
            // If all keyframes share one time, every entry is 0: sampling then returns the first
            // values at fraction 0 and the last values above it.
            times[i] = length > 0f ? (keyTimes[i] - start) / length : 0f;
            // Example: first Y 0, last Y 2, this Y 0.5 gives 0.25. Dividing by the signed total
            // maps a downward clip to 0..1 as well.
            rise[i] = (t.getY() - first.getY()) / up;
            forward[i] = (t.getZ() - first.getZ()) / ahead;
            // Pin Y and Z to the first keyframe, leaving X animating.
            inPlace[i] = new Vector3f(t.getX(), first.getY(), first.getZ());
        }
        // This changes the clip itself, so a second extractFrom on the same clip sees no travel
        // and returns null.
        hips.setKeyframesTranslation(inPlace);
        return new ClimbPath(times, rise, forward);
    }

    private static TransformTrack findHips(AnimClip clip) {
        for (AnimTrack<?> track : clip.getTracks()) {
            if (track instanceof TransformTrack) {
                TransformTrack transformTrack = (TransformTrack) track;
                if (transformTrack.getTarget() instanceof Joint) {
                    Joint joint = (Joint) transformTrack.getTarget();
                    // The first transform track whose joint name ends in "Hips" wins. The match is
                    // case-sensitive.
                    if (joint.getName() != null && joint.getName().endsWith("Hips")) {
                        return transformTrack;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Portion of the total rise completed at the given animation-time fraction (0..1).
     */
    public float riseAt(float fraction) {
        return sample(rise, fraction);
    }

    /**
     * Portion of the total forward travel completed at the given animation-time fraction (0..1).
     */
    public float forwardAt(float fraction) {
        return sample(forward, fraction);
    }

    /**
     * Times are ascending from 0 to 1, and fractions outside them clamp to the end values. Over a
     * zero span (duplicate key times) the later value is used.
     */
    private float sample(float[] values, float fraction) {
        if (fraction <= times[0]) {
            return values[0];
        }
        for (int i = 1; i < times.length; i++) {
            if (fraction <= times[i]) {
                float span = times[i] - times[i - 1];
                float s = span > 0f ? (fraction - times[i - 1]) / span : 1f;
                return FastMath.interpolateLinear(s, values[i - 1], values[i]);
            }
        }
        return values[values.length - 1];
    }
}
