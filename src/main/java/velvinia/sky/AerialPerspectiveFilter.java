package velvinia.sky;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Matrix4f;
import com.jme3.math.Vector3f;
import com.jme3.post.Filter;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.shader.VarType;

import jme3utilities.Validate;

/**
 * Post-processor which adds aerial perspective to a rendered scene, using
 * horizon colors computed from the atmosphere model of a SkyControl.
 * <p>
 * The filter uses the "aerial.j3md" material definition.
 */
public class AerialPerspectiveFilter extends Filter {
    // *************************************************************************
    // constants

    /**
     * default world scale: 1 JMonkey unit equals 1 meter or .001 km
     */
    public static final float defaultWorldScale = 0.001f;
    /**
     * number of samples to take along the horizon
     */
    private static final int numHorizonSamples = 24;
    /**
     * asset path to the J3MD file for aerial perspective
     */
    final private static String matDefsPath = "MatDefs/skies/aerial/aerial.j3md";
    // *************************************************************************
    // fields
    /**
     * camera used for rendering: set by initFilter()
     */
    private Camera camera;
    /**
     * shared temporary sample color
     */
    final private ColorRGBA sample = new ColorRGBA();
    /**
     * background color of horizon samples in most recent update
     */
    private ColorRGBA tableBackground;
    /**
     * sky exposure used for horizon samples in most recent update
     */
    private float tableExposure = Float.NaN;
    /*
     * observer altitude used for horizon samples in most recent update
     */
    private float tableAltitude = Float.NaN;
    /**
     * world scale assumed by the shader (in km/unit)
     */
    private float worldScale = defaultWorldScale;
    /**
     * inverse of the most recent camera viewProjectionMatrix
     */
    final private Matrix4f inverseVp = new Matrix4f();
    /**
     * controller for the sky and sunlight
     */
    final private SkyControl skyControl;
    /**
     * horizon colors for the shader, uniformly distributed over 180 degrees,
     * starting from the sun's horizontal direction
     */
    final private Vector3f horizonColors[] = new Vector3f[numHorizonSamples];
    /**
     * sun direction from the most recent update (a unit vector in world
     * coordinates pointing toward the sun, not the moon)
     */
    final private Vector3f sunDirection = new Vector3f();
    /**
     * horizontal direction from observer to sun in the most recent update
     */
    final private Vector3f sunHorizontal = new Vector3f(1f, 0f, 0f);
    /**
     * sunDirection in the most recent horizon update
     */
    final private Vector3f tableSun = new Vector3f();
    // *************************************************************************
    // constructors

    /**
     * Instantiate a filter for the specified sky and sunlight.  Don't forget
     * to add it to a viewPort's FilterPostProcessor.
     *
     * @param control for the sky and sunlight (not null)
     */
    public AerialPerspectiveFilter(SkyControl control) {
        // Preallocate every table entry so updateHorizonColors() can overwrite the entries in
        // place whenever the tables go stale.
        super("AerialPerspectiveFilter");

        Validate.nonNull(control, "sky control");
        skyControl = control;

        for (int i = 0; i < numHorizonSamples; ++i) {
            horizonColors[i] = new Vector3f();
        }
    }
    // *************************************************************************
    // new methods exposed

    /**
     * Read the filter's world scale.
     *
     * @return distance in km represented by 1 JMonkey unit (>0)
     */
    public float getWorldScale() {
        assert worldScale > 0f : worldScale;
        return worldScale;
    }

    /**
     * World scale is the distance in km represented by 1 JMonkey unit.
     *
     * @param kmPerUnit distance in km represented by 1 JMonkey unit (>0,
     * default=0.001)
     */
    public void setWorldScale(float kmPerUnit) {
        // Must be positive; preFrame() sends a world scale of 0 only while the LUTs are not yet
        // available.
        Validate.positive(kmPerUnit, "km per unit");
        worldScale = kmPerUnit;
    }
    // *************************************************************************
    // Filter methods

    /**
     * Access the filter's material.
     *
     * @return the pre-existing instance (not null)
     */
    @Override
    protected Material getMaterial() {
        // This is null until initFilter() runs.
        return material;
    }

    /**
     * Initialize the filter prior to its 1st update.  Invoked internally.
     *
     * @param assetManager (not null)
     * @param renderManager (not null)
     * @param viewPort view being updated (not null)
     * @param w render width in pixels (>0)
     * @param h render height in pixels (>0)
     */
    @Override
    protected void initFilter(
            AssetManager assetManager, RenderManager renderManager,
            ViewPort viewPort, int w, int h) {
        // preFrame() skips all of its work while either the material or the camera is still null.
        material = new Material(assetManager, matDefsPath);
        camera = viewPort.getCamera();
    }

    /**
     * Test whether the filter uses a depth texture.  Invoked internally.
     *
     * @return true
     */
    @Override
    protected boolean isRequiresDepthTexture() {
        return true;
    }

    /**
     * Update the "real" inputs of the filter's material before each frame is
     * rendered.  Invoked internally.
     *
     * @param tpf time interval between frames (in seconds, &gt;0)
     */
    @Override
    protected void preFrame(float tpf) {
        if (material == null || camera == null) {
            return;
        }

        Vector3f cameraLocation = camera.getLocation();
        float observerAltitude = skyControl.getObserverAltitude();
        Matrix4f viewProjectionMatrix = camera.getViewProjectionMatrix();
        // The inverse is stored into the reused inverseVp field, and the camera's own matrix is
        // left unchanged.
        viewProjectionMatrix.invert(inverseVp);
        /*
         * Send the following inputs to the shader:
         * - the camera position,
         * - the inverse VP matrix, and
         * - the observer elevation (in km).
         */
        material.setVector3("CameraPosition", cameraLocation);
        material.setMatrix4("InverseViewProjection", inverseVp);
        material.setFloat("ObserverAltitude", observerAltitude);

        // Only the first call starts the background LUT computation, and later calls return at
        // once, so calling this every frame costs little.
        Atmosphere.precompute();
        // The horizon tables below call skyColor(), which samples the LUTs. Waiting until they
        // exist keeps the render thread from blocking on the class lock held by the worker thread.
        if (!Atmosphere.isPrecomputed()) {
            /*
             * Until the LUTs are available, send a world scale of zero.
             */
            material.setFloat("WorldScale", 0f);
            return;
        }

        /*
         * Retrieve the sun direction and the sky exposure.
         */
        skyControl.getSunAndStars().sunDirection(sunDirection);
        float exposure = skyControl.getSkyExposure();
        /*
         * Retrieve the background color from the sky updater.
         */
        ColorRGBA background = skyControl.getUpdater().getBackgroundColor();
        if (background == null) {
            /*
             * Without a background color, use opaque black.
             */
            background = new ColorRGBA(0f, 0f, 0f, 1f);
        }
        /*
         * Detect whether horizon tables need updating.
         */
        boolean tablesStale = (exposure != tableExposure
                || observerAltitude != tableAltitude
                || !background.equals(tableBackground));
        // On the first frame the NaN fields and the null tableBackground always compare unequal,
        // so the tables are built before any samples are sent.
        if (!tablesStale) {
            // Both are unit vectors, so a squared distance of 1e-8 is a shift of about 1e-4,
            // roughly 0.006 degrees; any smaller sun motion reuses the old table.
            float progress = sunDirection.distanceSquared(tableSun);
            tablesStale = (progress > 1e-8f);
        }
        if (tablesStale) {
            updateHorizonColors(exposure, observerAltitude, background);
        }
        /*
         * Send the horizon samples, sun horizontal direction, and world scale
         * to the shader.
         */
        // The same preallocated vectors go out every frame; their contents were refreshed in place
        // when the tables were stale.
        material.setParam("HorizonColors", VarType.Vector3Array, horizonColors);
        material.setVector3("SunHorizontal", sunHorizontal);
        material.setFloat("WorldScale", worldScale);
    }
    // *************************************************************************
    // private methods

    /**
     * Update the horizon tables used for aerial perspective.
     *
     * @param exposure for sky dome
     * @param observerAltitude in km (&ge;0, &le;99.9)
     * @param background color of vertical backdrop (not null)
     */
    private void updateHorizonColors(float exposure, float observerAltitude,
            ColorRGBA background) {
        // Record the inputs first so the next preFrame() can compare against them. The background
        // is cloned so that later changes to the updater's color instance are still detected.
        tableSun.set(sunDirection);
        tableExposure = exposure;
        tableAltitude = observerAltitude;
        tableBackground = background.clone();
        /*
         * Compute the horizontal direction toward the sun to use
         * in mapping table samples into space.  If the sun happens
         * to be directly overhead, arbitrarily use the world +x direction.
         */
        float sunX = sunDirection.x;
        float sunZ = sunDirection.z;
        float horizontalLength = FastMath.sqrt(sunX * sunX + sunZ * sunZ);
        // Below 1e-4 the sun is within about 0.006 degrees of the zenith, and normalizing would
        // divide by nearly zero.
        if (horizontalLength > 1e-4f) {
            sunHorizontal.set(sunX / horizontalLength, 0f,
                    sunZ / horizontalLength);
        } else {
            sunHorizontal.set(1f, 0f, 0f);
        }
        /*
         * Calculate the mean color of the horizon.
         */
        ColorRGBA meanHorizon = Atmosphere.horizonColor(
                sunDirection, observerAltitude, exposure, null);
        /*
         * Where the background is brighter than the mean horizon color,
         * use it as a floor for the samples.
         */
        float r = (background.r > meanHorizon.r) ? background.r : 0f;
        float g = (background.g > meanHorizon.g) ? background.g : 0f;
        float b = (background.b > meanHorizon.b) ? background.b : 0f;
        /*
         * Sample just above the mathematical horizon.
         */
        // 0.035 radians is about 2 degrees above horizontal.
        float cosElevation = FastMath.cos(Atmosphere.horizonElevation);
        float sinElevation = FastMath.sin(Atmosphere.horizonElevation);
        Vector3f viewDirection = new Vector3f();
        /*
         * Build the table from scratch, in sequence,
         * starting from the sun's horizontal direction.
         * For each sample:
         */
        for (int horizIndex = 0; horizIndex < numHorizonSamples; ++horizIndex) {
            // Angles run from 0 to PI inclusive in 23 equal steps of about 7.8 degrees. Index 0
            // faces the sun's azimuth and index 23 faces directly away from it. skyColor() depends
            // only on view elevation and the angle to the sun, so the sky is symmetric about the
            // sun's vertical plane and half a turn covers every azimuth.
            float horizon = FastMath.PI * horizIndex
                    / (numHorizonSamples - 1);
            float cosH = FastMath.cos(horizon);
            float sinH = FastMath.sin(horizon);
            /*
             * Rotate the sun's horizontal direction around the y-axis.
             */
            float dirX = cosH * sunHorizontal.x - sinH * sunHorizontal.z;
            float dirZ = sinH * sunHorizontal.x + cosH * sunHorizontal.z;
            /*
             * Assign the view direction and calculate the sky color.
             */
            viewDirection.set(cosElevation * dirX, sinElevation,
                    cosElevation * dirZ);
            Atmosphere.skyColor(viewDirection, sunDirection, observerAltitude,
                    exposure, sample);
            /*
             * Apply the background floor, component-wise.
             */
            float maxR = Math.max(sample.r, r);
            float maxG = Math.max(sample.g, g);
            float maxB = Math.max(sample.b, b);
            horizonColors[horizIndex].set(maxR, maxG, maxB);
        }
    }
}
