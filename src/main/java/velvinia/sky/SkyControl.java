package velvinia.sky;

import com.jme3.asset.AssetManager;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;

import jme3utilities.Validate;
import jme3utilities.sky.SkyMaterial;
import jme3utilities.sky.StarsOption;
import jme3utilities.sky.Updater;

/**
 * The SkyControl of the jme3utilities.sky library, plus an optional physical
 * atmosphere: with physical sky, the sky dome takes its colors from the
 * {@link Atmosphere} model; with physical sunlight, the main light takes its
 * color from the atmosphere's transmittance toward the sun.
 */
public class SkyControl extends jme3utilities.sky.SkyControl {
    // *************************************************************************
    // constants

    /**
     * exposure applied to the physical sky colors
     */
    final private static float skyExposure = 1f;
    /**
     * direction to the zenith, for the clear color of the sky dome
     */
    final private static Vector3f zenith = new Vector3f(0f, 1f, 0f);
    // *************************************************************************
    // fields

    /**
     * true to color the sky dome from the atmosphere model
     */
    private boolean physicalSky = false;
    /**
     * true to color the main light from the atmosphere's transmittance
     */
    private boolean physicalSunlight = false;
    /**
     * altitude of the observer above sea level (in km, &ge;0, &le;99.9)
     */
    private float observerAltitude = 0f;
    // *************************************************************************
    // constructors

    /**
     * Instantiate a control for a sky with clouds, sun, moon and stars.
     *
     * @param assetManager for loading textures and material definitions (not
     * null)
     * @param camera the application's camera (not null)
     * @param cloudFlattening the oblateness of the cloud dome (&ge;0, &lt;1)
     * @param starsOption how to render the stars (not null)
     * @param bottomDome true to create a bottom dome, false for no bottom dome
     */
    public SkyControl(AssetManager assetManager, Camera camera,
            float cloudFlattening, StarsOption starsOption,
            boolean bottomDome) {
        super(assetManager, camera, cloudFlattening, starsOption, bottomDome);
    }
    // *************************************************************************
    // new methods exposed

    /**
     * Read the observer's altitude.
     *
     * @return altitude above sea level (in km, &ge;0, &le;99.9)
     */
    public float getObserverAltitude() {
        return observerAltitude;
    }

    /**
     * Read the exposure applied to the physical sky colors.
     *
     * @return exposure (&gt;0)
     */
    public float getSkyExposure() {
        return skyExposure;
    }

    /**
     * Alter the observer's altitude, used by the atmosphere model.
     *
     * @param altitude altitude above sea level (in km, &ge;0, &le;99.9)
     */
    public void setObserverAltitude(float altitude) {
        Validate.inRange(altitude, "observer altitude", 0f, 99.9f);
        observerAltitude = altitude;
    }

    /**
     * Choose between the atmosphere model and the library's colors for the
     * sky dome.
     *
     * @param physical true for the atmosphere model, false for the library's
     * colors
     */
    public void setPhysicalSky(boolean physical) {
        physicalSky = physical;
    }

    /**
     * Choose between the atmosphere's transmittance and the library's colors
     * for the sunlight.
     *
     * @param physical true for the atmosphere's transmittance, false for the
     * library's colors
     */
    public void setPhysicalSunlight(boolean physical) {
        physicalSunlight = physical;
    }
    // *************************************************************************
    // SkyControl methods

    /**
     * Update the sky and lights, then replace the library's colors with those
     * of the atmosphere model where so chosen. Invoked once per frame when the
     * control is enabled.
     *
     * @param elapsedTime time interval between updates (in seconds, &ge;0)
     */
    @Override
    public void controlUpdate(float elapsedTime) {
        super.controlUpdate(elapsedTime);

        Vector3f sunDirection = getSunAndStars().sunDirection(null);
        if (physicalSky) {
            updatePhysicalSky(sunDirection);
        }
        if (physicalSunlight && sunDirection.y > 0f) {
            // Below the horizon the main light is the library's moonlight or starlight.
            updatePhysicalSunlight(sunDirection);
        }
    }
    // *************************************************************************
    // private methods

    /**
     * Color the sky dome from the atmosphere model: the zenith color as the
     * clear color, the mean horizon color as the haze color.
     *
     * @param sunDirection unit vector toward the sun (not null, unaffected)
     */
    private void updatePhysicalSky(Vector3f sunDirection) {
        // Sky colors sample the LUTs, so they wait for the background computation rather than
        // blocking the render thread; until then the library's colors stay.
        Atmosphere.precompute();
        if (!Atmosphere.isPrecomputed()) {
            return;
        }

        SkyMaterial topMaterial = getTopMaterial();
        ColorRGBA clearColor = Atmosphere.skyColor(zenith, sunDirection,
                observerAltitude, skyExposure, null);
        // The library's alpha lets the stars show through once the sun has set.
        clearColor.a = topMaterial.copyClearColor().a;
        topMaterial.setClearColor(clearColor);

        ColorRGBA hazeColor = Atmosphere.horizonColor(sunDirection,
                observerAltitude, skyExposure, null);
        topMaterial.setHazeColor(hazeColor);
        Material bottomMaterial = getBottomMaterial();
        if (bottomMaterial != null) {
            bottomMaterial.setColor("Color", hazeColor);
        }
    }

    /**
     * Color the main light by the transmittance of the atmosphere toward the
     * sun, keeping the library's dimming by clouds in front of the sun.
     *
     * @param sunDirection unit vector toward the sun, above the horizon (not
     * null, unaffected)
     */
    private void updatePhysicalSunlight(Vector3f sunDirection) {
        Updater updater = getUpdater();
        DirectionalLight mainLight = updater.getMainLight();
        if (mainLight == null) {
            return;
        }
        /*
         * With the sun up, the library's main color is its background color
         * times the cube root of the sun's height times the transmission of
         * the clouds, so the clouds' share is recovered from the two.
         */
        ColorRGBA libraryMain = updater.getMainColor();
        ColorRGBA libraryBackground = updater.getBackgroundColor();
        float unclouded = libraryBackground.g * (float) Math.cbrt(sunDirection.y);
        float clouds = (unclouded > 0f) ? Math.min(libraryMain.g / unclouded, 1f) : 1f;

        float sineAltitude = Math.min(sunDirection.y, 1f);
        ColorRGBA sunlight = Atmosphere.transmittance(sineAltitude,
                observerAltitude, null);
        sunlight.multLocal(clouds * updater.getMainMultiplier());
        sunlight.a = 1f;
        mainLight.setColor(sunlight);
    }
}
