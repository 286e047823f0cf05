/*
 * Builds a SkyControl with clouds, top-dome stars, a waxing crescent moon and physical sky and
 * sunlight, attaches it to the root node, and makes it drive the given directional light. The sun
 * position comes from today's date, a fixed hour of 11, and a fixed observer latitude.
 */
package talveno.minecraft.terrain3d;

import com.jme3.asset.AssetManager;
import com.jme3.light.DirectionalLight;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Node;

import java.time.LocalDate;

import jme3utilities.sky.LunarPhase;
import jme3utilities.sky.StarsOption;
import velvinia.sky.SkyControl;

public class SkyControlFactory {

    // Cloud flattening passed to SkyControl.
    private static final float CLOUD_FLATTENING = 0.8f;
    private static final float CLOUDS_Y_OFFSET = 0f;
    public static final float CLOUDINESS = 0.5f;

    public static float getCloudRimSinElevation() {
        float rimY = -CLOUDS_Y_OFFSET;
        // Gives the sine of the elevation of the cloud rim at height rimY over a unit horizontal
        // distance. With the offset at 0 it is 0. An offset of -1 would give 1 / sqrt 2, about
        // 0.707.
        return rimY / (float) Math.sqrt(1f + rimY * rimY);
    }

    public SkyControl addSkyControl(AssetManager assetManager, Camera camera, Node rootNode, DirectionalLight sun) {
        SkyControl skyControl = new SkyControl(assetManager, camera, CLOUD_FLATTENING,
                StarsOption.TopDome, true);
        rootNode.addControl(skyControl);
        skyControl.setCloudModulation(true);
        skyControl.setCloudsRate(1.5f);
        skyControl.setCloudsYOffset(CLOUDS_Y_OFFSET);
        skyControl.setPhase(LunarPhase.WAXING_CRESCENT);
        skyControl.setPhysicalSky(true);
        skyControl.setPhysicalSunlight(true);

        // Sun position follows today's date.
        LocalDate date = LocalDate.now();
        // Converts the month to the zero-based value expected here, so January is passed as 0.
        skyControl.getSunAndStars().setSolarLongitude(date.getMonthValue() - 1, date.getDayOfMonth());
        skyControl.setCloudiness(CLOUDINESS);
        skyControl.getSunAndStars().setHour(11);
        skyControl.getSunAndStars().setAxes(new Vector3f(0f, 0f, -1f), new Vector3f(0f, 1f, 0f));

        // -32 degrees, in radians.
        float latitude = -.55850536f;
        skyControl.getSunAndStars().setObserverLatitude(latitude);

        // The sky updater sets the direction and colour of this light from the simulated sun.
        skyControl.getUpdater().setMainLight(sun);

        skyControl.setEnabled(true);
        return skyControl;
    }


}
