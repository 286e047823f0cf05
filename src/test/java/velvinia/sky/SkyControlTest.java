/*
 * Builds the sky with SkyControlFactory on a root node, a 640 × 480 camera and a directional sun,
 * then drives it by setting the hour and calling update without a renderer. The physical mode is
 * compared with Atmosphere's sky, horizon and transmittance colors on the top dome material and
 * the sun light. The library mode is compared with the updater's colors. Atmosphere's tables must
 * be ready before any test runs.
 */
package velvinia.sky;

import com.jme3.asset.DesktopAssetManager;
import com.jme3.light.DirectionalLight;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;

import jme3utilities.sky.SkyMaterial;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import talveno.minecraft.terrain3d.SkyControlFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The sky as SkyControlFactory builds it, updated without a renderer.
 */
class SkyControlTest {

    private static final float TOLERANCE = 1e-4f;

    private final Node rootNode = new Node("root");
    private final DirectionalLight sun = new DirectionalLight();
    private final SkyControl sky = new SkyControlFactory().addSkyControl(
            new DesktopAssetManager(true), new Camera(640, 480), rootNode, sun);

    @BeforeAll
    static void waitForAtmosphereTables() throws InterruptedException {
        // After precompute, the loop polls every 20 ms for up to 60 s; the assertion fails the
        // class if the tables never become ready.
        Atmosphere.precompute();
        long deadline = System.currentTimeMillis() + 60_000L;
        while (!Atmosphere.isPrecomputed() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20L);
        }
        assertTrue(Atmosphere.isPrecomputed());
    }

    private SkyMaterial topMaterial() {
        // The dome geometry sits under the root node with the name top; its SkyMaterial carries
        // the clear and haze colors compared below.
        return (SkyMaterial) ((Geometry) rootNode.getChild("top")).getMaterial();
    }

    private Vector3f updateAt(float hour) {
        sky.getSunAndStars().setHour(hour);
        // update applies the new hour to the dome material and the sun light before they are read.
        sky.update(0.01f);
        return sky.getSunAndStars().sunDirection(null);
    }

    private static void assertRgb(ColorRGBA expected, ColorRGBA actual) {
        assertEquals(expected.r, actual.r, TOLERANCE, "red");
        assertEquals(expected.g, actual.g, TOLERANCE, "green");
        assertEquals(expected.b, actual.b, TOLERANCE, "blue");
    }

    @Test
    void physicalSkyAndSunlightFollowTheAtmosphere() {
        // No clouds, so nothing dims the sun.
        sky.setCloudiness(0f);
        sky.setObserverAltitude(1.5f);
        assertEquals(1.5f, sky.getObserverAltitude());
        float exposure = sky.getSkyExposure();
        assertTrue(exposure > 0f);

        Vector3f noonSun = updateAt(12f);
        assertTrue(noonSun.y > 0.5f);
        assertRgb(Atmosphere.skyColor(new Vector3f(0f, 1f, 0f), noonSun, 1.5f, exposure, null),
                topMaterial().copyClearColor());
        assertRgb(Atmosphere.horizonColor(noonSun, 1.5f, exposure, null), topMaterial().copyHazeColor());
        // Cloned because the light's color is read again after the midnight update.
        ColorRGBA noonLight = sun.getColor().clone();
        // Sunlight matches the transmittance along the sun's height noonSun.y at the observer
        // altitude, with no cloud dimming.
        assertRgb(Atmosphere.transmittance(noonSun.y, 1.5f, null), noonLight);
        assertTrue(noonLight.r > 0.8f);

        Vector3f midnightSun = updateAt(0f);
        assertTrue(midnightSun.y < 0f);
        ColorRGBA nightLight = sun.getColor();
        // At midnight the sun is below the horizon, and the summed RGB must fall under a quarter
        // of noon's.
        assertTrue(nightLight.r + nightLight.g + nightLight.b < 0.25f * (noonLight.r + noonLight.g + noonLight.b),
                nightLight.toString());
    }

    @Test
    void physicalSkyOffRestoresTheLibraryColors() {
        sky.setCloudiness(0f);
        updateAt(12f);
        ColorRGBA physicalClear = topMaterial().copyClearColor();

        sky.setPhysicalSky(false);
        sky.setPhysicalSunlight(false);
        updateAt(12f);
        assertRgb(sky.colorDay(null), topMaterial().copyClearColor());
        assertRgb(sky.getUpdater().getBackgroundColor(), topMaterial().copyHazeColor());
        assertRgb(sky.getUpdater().getMainColor(), sun.getColor());
        ColorRGBA libraryClear = topMaterial().copyClearColor();
        // A summed channel difference above 0.05 shows that the physical and library clear colors
        // really differ, so the library matches above are not met by chance.
        assertTrue(Math.abs(physicalClear.r - libraryClear.r) + Math.abs(physicalClear.g - libraryClear.g)
                + Math.abs(physicalClear.b - libraryClear.b) > 0.05f);
    }
}
