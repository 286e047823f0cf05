package talveno.minecraft.terrain3d;

import com.jme3.input.FlyByCamera;
import com.jme3.renderer.Camera;

/**
 * The fly camera Terrain3D installs when the LWJGL 3 back end is present.
 */
public class BetterFlyByCamera extends FlyByCamera {

    public BetterFlyByCamera(Camera cam) {
        super(cam);
    }
}
