package velvinia.sky;

import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.util.BufferUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import jme3utilities.Validate;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.exp;
import static java.lang.Math.floor;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.round;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

/**
 * Scattering calculations for an idealized planet with a spherical-shell
 * atmosphere, using precomputed look-up tables (LUTs). Distances are in km.
 * <p>
 * Geometry relative to the planetary center includes the view direction
 * (unit vector), altitude (0-100 km above the surface), distance traveled
 * (km).
 */
final public class Atmosphere {
    // *************************************************************************
    // constants

    /**
     * inverse of gamma exponent in sRGB color space
     */
    final private static double inverseGamma = 1. / 2.2;
    /**
     * surface albedo
     */
    final private static double groundAlbedo = 0.3;
    /**
     * Mie extinction coefficient (/km)
     */
    final private static double mieBetaExt = 0.0033;
    /**
     * Mie scattering coefficient (/km)
     */
    final private static double mieBetaScatter = 0.003;
    /**
     * anisotropy of Mie scattering
     */
    final private static double mieG = 0.8;
    /**
     * Mie scale height (km)
     */
    final private static double mieScaleHeight = 1.2;
    /**
     * planet's radius (km)
     */
    final private static double groundRadius = 6360.;
    /**
     * altitude of ozone specific density peak (km)
     */
    final private static double ozoneCenter = 25.;
    /**
     * half-width of ozone peak (km)
     */
    final private static double ozoneHalfWidth = 15.;
    /**
     * Rayleigh scale height (km)
     */
    final private static double rayleighScaleHeight = 8.;
    /**
     * sun intensity for the sky
     */
    final private static double skySunIntensity = 20.;
    /**
     * top of atmosphere radius (km)
     */
    final private static double topRadius = 6460.;
    /**
     * spectral absorbance of ozone (/km)
     */
    final private static double[] ozoneBeta
            = {0.00065d, 0.00188d, 0.00008d}; // rgb
    /**
     * Rayleigh scattering coefficient (/km)
     */
    final private static double[] rayleighBeta
            = {0.0058d, 0.0135d, 0.0331d}; // rgb
    /**
     * elevation angle of horizon samples (radians)
     */
    final public static float horizonElevation = 0.035f;
    /**
     * width of multi-scattering LUT (pixels, power of 2)
     */
    private static final int msLutSize = 32;
    /**
     * number of directions sampled per multi-scattering LUT entry (square)
     */
    private static final int msNumDirections = 64;
    /**
     * number of radial integration steps per multi-scattering direction
     */
    private static final int msNumSteps = 20;
    /**
     * width of transmittance LUT (pixels, power of 2)
     */
    private static final int tLutWidth = 256;
    /**
     * height of transmittance LUT (pixels, power of 2)
     */
    private static final int tLutHeight = 64;
    /**
     * number of samples around horizon for averaging horizon colors
     */
    private static final int numHorizonSamples = 8;
    /**
     * number of quadrature points along a segment between viewpoints
     */
    private static final int numSegmentSteps = 12;
    /**
     * number of quadrature steps for accumulating optical depth
     */
    private static final int numTransmittanceSteps = 64;
    /**
     * number of quadrature points along the view ray
     */
    private static final int numViewSteps = 32;
    // *************************************************************************
    // fields
    /**
     * precomputed multi-scattering LUT, as a 32x32 RGB float image
     */
    private static volatile float[] msLut;
    /**
     * precomputed sun transmittance LUT, as a 256x64 RGB float image
     */
    private static volatile float[] tLut;
    /**
     * texture for the multi-scattering LUT (lazily instantiated)
     */
    private static Texture2D msTexture;
    /**
     * texture for the transmittance LUT (lazily instantiated)
     */
    private static Texture2D tTexture;
    /**
     * true after the precompute() method is first called, triggering
     * asynchronous computation of the LUTs
     */
    final private static AtomicBoolean precomputeStarted
            = new AtomicBoolean(false);
    // *************************************************************************
    // constructors

    /**
     * A private constructor to prevent instantiation.
     */
    private Atmosphere() {
    }
    // *************************************************************************
    // new methods exposed

    /**
     * Test whether sky tables are available.
     *
     * @return true if available, otherwise false
     */
    public static boolean isPrecomputed() {
        // msLut is assigned only after the transmittance LUT and every multi-scattering entry are
        // complete, and both fields are volatile, so true here means both tables are fully visible
        // to the calling thread.
        return msLut != null;
    }

    /**
     * Begin the background computation of look-up tables for sky rendering if
     * not already started. The computation runs on a daemon thread of priority
     * 1, named "Atmosphere LUTs".
     */
    public static void precompute() {
        // compareAndSet lets exactly one caller start the worker, even when several threads call
        // this at once.
        if (!precomputeStarted.compareAndSet(false, true)) {
            return;
        }

        Runnable lutRunnable = new Runnable() {
            @Override
            public void run() {
                // multiScatterLut() builds the transmittance LUT first, so this single call fills
                // both tables.
                multiScatterLut();
            }
        };
        Thread lutThread = new Thread(lutRunnable, "Atmosphere LUTs");
        // A daemon thread does not keep the JVM alive if the application exits mid-computation.
        lutThread.setDaemon(true);
        lutThread.setPriority(Thread.MIN_PRIORITY);
        lutThread.start();

    }

    /**
     * Attenuation (transmittance factors) of light that propagates along a
     * given segment from one viewpoint to another. The two viewpoints are
     * implicit: one is the observer's position, and the other is specified by
     * the view direction and distance from the observer to the point.
     *
     * @param viewDirection unit vector in world coordinates (not null)
     * @param distance number of km traveled by light (&ge;0)
     * @param observerAltitude in km (&ge;0, &le;99.9)
     * @param storeResult (modified if not null)
     * @return attenuation (transmittance) factors (e.g. 1=clear, 0=black; red,
     * green, blue, alpha=1) (either storeResult or a new instance)
     */
    public static ColorRGBA segmentTransmittance(Vector3f viewDirection,
            float distance, float observerAltitude, ColorRGBA storeResult) {
        Validate.nonNull(viewDirection, "view direction");
        Validate.nonNegative(distance, "distance");
        Validate.inRange(observerAltitude, "observer altitude",
                0f, 99.9f);

        ColorRGBA result = (storeResult == null) ? new ColorRGBA() : storeResult;

        /*
         * All distances are measured along the view direction, which starts
         * at the observer's position: r0 = groundRadius + observerAltitude.
         * Quadrature points are chosen at the midpoints of each step.
         */
        double r0 = groundRadius + observerAltitude;
        // With a distance of 0, ds is 0, every optical depth stays 0, and all three factors come
        // out exactly 1.
        double ds = distance / numSegmentSteps;
        /*
         * Accumulate total atmospheric density along the view direction,
         * for each scattering mechanism, using the midpoint rule.
         */
        double[] od = new double[3]; // optical depth, for each scattering type
        for (int step = 0; step < numSegmentSteps; ++step) {
            double r = (step + 0.5) * ds;
            // The observer sits at (0, r0, 0) with +y as local up, so a point at distance r along
            // the ray lies at (r*dx, r0 + r*dy, r*dz).
            double x = r * viewDirection.x;
            double y = r0 + r * viewDirection.y;
            double z = r * viewDirection.z;
            double distanceFromCenter = sqrt(x * x + y * y + z * z);
            // Sample points below the ground sphere are treated as sea level inside
            // accumulateDensities().
            accumulateDensities(distanceFromCenter - groundRadius, ds, od);
        }
        float[] factors = new float[3];
        for (int rgb = 0; rgb < 3; ++rgb) {
            // This is Beer-Lambert attenuation: for example, a scaled optical depth of 1 gives a
            // factor of about 0.37.
            factors[rgb] = (float) exp(-extinction(od, rgb));
        }
        result.set(factors[0], factors[1], factors[2], 1f);

        return result;
    }

    /**
     * Calculate the light color of the horizon, averaged over a 360-degree
     * view.
     *
     * @param sunDirection the direction from the observer to the sun (a unit
     * vector in world coordinates)
     * @param observerAltitude in km (&ge;0, &le;99.9)
     * @param exposure that would be applied (&gt;0)
     * @param storeResult (modified if not null)
     * @return color (either storeResult or a new instance)
     */
    public static ColorRGBA horizonColor(Vector3f sunDirection,
            float observerAltitude, float exposure, ColorRGBA storeResult) {
        ColorRGBA result = (storeResult == null) ? new ColorRGBA() : storeResult;
        /*
         * Sample slightly above the mathematical horizon.
         */
        float cosElevation = FastMath.cos(horizonElevation);
        float sinElevation = FastMath.sin(horizonElevation);
        // Eight samples 45 degrees apart cover the full circle, starting from +x rather than from
        // the sun's azimuth.
        float horizontalStep = FastMath.TWO_PI / numHorizonSamples;
        Vector3f viewDirection = new Vector3f();
        /*
         * Sample the color of the horizon at several different azimuth angles,
         * then compute the mean color.
         */
        float avgRed = 0f;
        float avgGreen = 0f;
        float avgBlue = 0f;
        ColorRGBA sample = new ColorRGBA();
        for (int horizIndex = 0; horizIndex < numHorizonSamples; ++horizIndex) {
            float horizon = horizontalStep * horizIndex;
            float cosH = FastMath.cos(horizon);
            float sinH = FastMath.sin(horizon);
            viewDirection.set(cosElevation * cosH, sinElevation,
                    cosElevation * sinH);
            skyColor(viewDirection, sunDirection,
                    observerAltitude, exposure, sample);
            avgRed += sample.r;
            avgGreen += sample.g;
            avgBlue += sample.b;
        }
        result.set(avgRed / numHorizonSamples, avgGreen / numHorizonSamples,
                avgBlue / numHorizonSamples, 1f);
        return result;
    }

    /**
     * Calculate the light color of the sky along a given visual ray. Ignores
     * stars and other celestial objects.
     *
     * @param viewDirection the direction from the observer toward the point
     * (a unit vector in world coordinates)
     * @param sunDirection the direction from the observer to the sun (a unit
     * vector in world coordinates)
     * @param observerAltitude in km (&ge;0, &le;99.9)
     * @param exposure that would be applied (&gt;0)
     * @param storeResult (modified if not null)
     * @return color (either storeResult or a new instance)
     */
    public static ColorRGBA skyColor(Vector3f viewDirection,
            Vector3f sunDirection, float observerAltitude, float exposure,
            ColorRGBA storeResult) {
        Validate.nonNull(viewDirection, "view direction");
        Validate.nonNull(sunDirection, "sun direction");
        Validate.inRange(observerAltitude, "observer altitude",
                0f, 99.9f);
        Validate.positive(exposure, "exposure");

        ColorRGBA result = (storeResult == null) ? new ColorRGBA() : storeResult;
        /*
         * To avoid intersecting the ground, clamp the view ray to the upper
         * hemisphere.
         */
        double[] d = clampedDirection(viewDirection);
        /*
         * Calculate the primary scattering terms for view rays.
         */
        double[] level2Rayleigh = new double[3]; // rgb
        double[] level2Mie = new double[3]; // rgb
        double[] multi = new double[3]; // rgb
        // scatter() returns the Rayleigh and Mie integrals without phase functions; they are
        // applied below using a single nu for the whole ray.
        scatter(d, sunDirection, observerAltitude,
                level2Rayleigh, level2Mie, multi);
        /*
         * Light propagating along the view ray scatters off molecules and
         * aerosols into the visual ray.  Two phase functions are required,
         * one for Rayleigh scattering from molecules and one for Mie scattering
         * from aerosols.  (The phase functions depend on the angle between
         * the two rays.)
         */
        double nu = d[0] * sunDirection.x + d[1] * sunDirection.y
                + d[2] * sunDirection.z;
        // nu uses the clamped direction d, so a view ray below the horizon is colored like the
        // horizontal ray at the same azimuth.
        double phaseRayleigh = phaseRayleigh(nu);
        double phaseMie = phaseMie(nu);
        /*
         * Calculate the radiance along the visual ray using the reduced
         * scattering integrals.
         */
        float[] factors = new float[3]; // fraction for red, green, blue
        for (int rgb = 0; rgb < 3; ++rgb) {
            double radiance = level2Rayleigh[rgb] * phaseRayleigh
                    + level2Mie[rgb] * phaseMie + multi[rgb];
            /*
             * Apply tone-mapping and gamma encoding.
             */
            double opacity = 1. - exp(-exposure * radiance);
            factors[rgb] = (float) pow(opacity, inverseGamma);
        }
        result.set(factors[0], factors[1], factors[2], 1f);

        return result;
    }

    /**
     * Calculate the transmittance along a ray to infinity. Returns
     * transmittance to the edge of the atmosphere, ignoring clouds.
     *
     * @param sineAltitude sine of angular altitude above horizontal plane
     * (&le;1, &ge;-1, 1=zenith, 0=horizon, -1=nadir)
     * @param observerAltitude in km (&ge;0, &le;99.9)
     * @param storeResult (modified if not null)
     * @return transmittance factors (e.g. 1=clear, 0=black; red, green, blue,
     * alpha=1) (either storeResult or a new instance)
     */
    public static ColorRGBA transmittance(float sineAltitude,
            float observerAltitude, ColorRGBA storeResult) {
        Validate.inRange(sineAltitude, "sine of altitude", -1f, 1f);
        Validate.inRange(observerAltitude, "observer altitude",
                0f, 99.9f);

        ColorRGBA result = (storeResult == null) ? new ColorRGBA() : storeResult;

        double r0 = groundRadius + observerAltitude;
        // With +y as the observer's up, the sine of the altitude equals the cosine of the zenith
        // angle, which is what the geometry helpers take.
        double mu = sineAltitude;
        /*
         * If the view ray intersects the ground, return black.
         */
        if (hitsGround(r0, mu)) {
            return result.set(0f, 0f, 0f, 1f);
        }
        /*
         * Otherwise, accumulate optical depth against the atmosphere.
         */
        double[] od = new double[3]; // optical depth, for each scattering type
        opticalDepthToTop(r0, mu, numTransmittanceSteps, od);
        float[] factors = new float[3];
        for (int rgb = 0; rgb < 3; ++rgb) {
            factors[rgb] = (float) exp(-extinction(od, rgb));
        }
        result.set(factors[0], factors[1], factors[2], 1f);

        return result;
    }
    // *************************************************************************
    // package-protected methods

    /**
     * Access the multi-scattering LUT as a texture.
     * <p>
     * The first call triggers the creation of a texture from the in-memory LUT,
     * which may have to be computed first. The returned texture is cached for
     * subsequent calls.
     *
     * @return a texture instance (not null)
     */
    synchronized static Texture2D multiScatterTexture() {
        // This is synchronized on the same class lock as the LUT builders, so a call made while
        // the worker thread is computing blocks until the LUT is finished.
        if (msTexture == null) {
            msTexture = createTexture(multiScatterLut(),
                    msLutSize, msLutSize);
            msTexture.setName("multi-scattering LUT");
        }
        return msTexture;
    }

    /**
     * Access the transmittance LUT as a texture.
     * <p>
     * The first call triggers the creation of a texture from the in-memory LUT,
     * which may have to be computed first. The returned texture is cached for
     * subsequent calls.
     *
     * @return a texture instance (not null)
     */
    synchronized static Texture2D transmittanceTexture() {
        if (tTexture == null) {
            // If the LUT is not yet cached, it is computed here on the calling thread.
            tTexture = createTexture(transmittanceLut(),
                    tLutWidth, tLutHeight);
            tTexture.setName("transmittance LUT");
        }
        return tTexture;
    }
    // *************************************************************************
    // private methods

    /**
     * Accumulate the density of various molecules at a given altitude, over a
     * given distance. Neither the density nor the accumulators are scaled.
     *
     * @param altitude elevation of the material (km)
     * @param distance traveled by the material (km)
     * @param storeResult (not null, modified)
     */
    private static void accumulateDensities(double altitude, double distance,
            double[] storeResult) {

        // Negative altitudes (points inside the ground sphere) are treated as sea level.
        double h = max(altitude, 0.);
        // Index 0 is Rayleigh density, which falls by a factor of e every 8 km; at 8 km it is
        // about 0.37.
        double density = exp(-h / rayleighScaleHeight);
        storeResult[0] += density * distance;
        // Index 1 is Mie density, with a 1.2 km scale height.
        density = exp(-h / mieScaleHeight);
        storeResult[1] += density * distance;
        // Index 2 is ozone density, a tent profile: 1 at 25 km, falling linearly to 0 at 10 km and
        // 40 km, and 0 outside that band.
        density = 1. - abs(h - ozoneCenter) / ozoneHalfWidth;
        storeResult[2] += max(density, 0.) * distance;
    }

    /**
     * Clamp a view direction to the upper hemisphere and normalize it.
     *
     * @param viewDirection raw direction (in world coordinates)
     * @return unit vector in world coordinates, not below the horizon
     */
    private static double[] clampedDirection(Vector3f viewDirection) {
        double rawX = viewDirection.x;
        // A downward ray becomes horizontal at the same azimuth.
        double rawY = max(viewDirection.y, 0f); // Clamp above horizontal plane.
        double rawZ = viewDirection.z;
        double length = sqrt(rawX * rawX + rawY * rawY + rawZ * rawZ);

        double[] result;
        // After the clamp, only a ray with x and z both near 0 (straight down, or a zero vector)
        // gets here, and it is replaced by +x.
        if (length < 1e-6) { // d is close to straight down
            result = new double[]{1., 0., 0.};
        } else { // Normalize the view-ray direction.
            result = new double[]{rawX / length, rawY / length, rawZ / length};
        }
        return result;
    }

    /**
     * Calculate the distance to top of atmosphere in the given direction from a
     * point.
     *
     * @param r distance from center of planet (km, &ge;groundRadius,
     * &le;topRadius)
     * @param mu sine of angular altitude above horizontal plane (&le;1, &ge;-1,
     * 1=zenith, 0=horizon, -1=nadir)
     * @return distance (km, &ge;0)
     */
    private static double distanceToTop(double r, double mu) {
        // Solves |r*up + t*d|^2 = topRadius^2 for the far root of t^2 + 2bt + r^2 - topRadius^2 =
        // 0. Example: on the ground looking straight up (r = 6360, mu = 1), c = 6460^2 and the
        // result is 100 km.
        double b = r * mu;
        double c = b * b - r * r + topRadius * topRadius;
        // c is clamped at 0 so that points at or slightly beyond topRadius give a finite result
        // instead of NaN.
        double dTop = -b + sqrt(max(c, 0.));
        return dTop;
    }

    /**
     * Calculate the total extinction for a single color channel. Each optical
     * depth is scaled by its extinction coefficient.
     *
     * @param od optical depth, per scattering type: 0=Rayleigh, 1=Mie,
     * 2=ozone (not null, unaffected)
     * @param i index of color channel: 0=red, 1=green, 2=blue
     * @return optical depth (scaled)
     */
    private static double extinction(double[] od, int i) {
        // Mie uses one coefficient for all channels, so aerosol extinction is gray, while Rayleigh
        // and ozone vary by channel. Example: a Rayleigh depth of 8 alone scales to 0.0464 in red
        // and 0.2648 in blue.
        return rayleighBeta[i] * od[0]
                + mieBetaExt * od[1]
                + ozoneBeta[i] * od[2];
    }

    /**
     * Test whether a view ray starting at the given altitude will hit the
     * ground.
     *
     * @param r observer distance from the planet center (km)
     * @param mu sine of angular altitude above horizontal plane (&le;1, &ge;-1,
     * 1=zenith, 0=horizon, -1=nadir)
     * @return true if it will intersect the ground, false if not
     */
    private static boolean hitsGround(double r, double mu) {
        // A ray hits the ground when it points downward and the ground-sphere quadratic has a real
        // root; a tangent ray (discriminant exactly 0) counts as a hit.
        double b = r * mu;
        /*
         * If the view ray points downward and is long enough to reach the ground
         * sphere, then it will hit the ground.
         */
        return mu < 0. && b * b - r * r + groundRadius * groundRadius >= 0.;
    }

    /**
     * Accumulate the optical depth along a view ray from a point to the top of
     * atmosphere.
     *
     * @param r distance from center of planet (km, &ge;groundRadius,
     * &le;topRadius)
     * @param mu sine of angular altitude above horizontal plane (&le;1, &ge;-1,
     * 1=zenith, 0=horizon, -1=nadir)
     * @param numSteps number of quadrature steps (&gt;0)
     * @param storeResult optical depth, unscaled (not null, modified)
     */
    private static void opticalDepthToTop(double r, double mu, int numSteps,
            double[] storeResult) {
        // Unlike accumulateDensities(), this resets the accumulators, so one array can be reused
        // across calls.
        storeResult[0] = 0.;
        storeResult[1] = 0.;
        storeResult[2] = 0.;
        double dTop = distanceToTop(r, mu);
        double ds = dTop / numSteps;
        for (int step = 0; step < numSteps; ++step) {
            double d = (step + 0.5) * ds;
            // The distance from the center follows from the law of cosines: |r*up + d*dir|^2 = r^2
            // + d^2 + 2*r*mu*d.
            double distanceFromCenter = sqrt(r * r + d * d + 2. * r * mu * d);
            accumulateDensities(distanceFromCenter - groundRadius, ds,
                    storeResult);
        }
    }

    /**
     * Calculate Mie scattering phase function at a given scattering angle.
     *
     * @param nu cosine of scattering angle (&le;1, &ge;-1, 1=forward,
     * -1=backward)
     * @return Mie scattering phase function (unitless)
     */
    private static double phaseMie(double nu) {
        double g = mieG;
        double gg = g * g;
        // With g = 0.8 the denominator is smallest at nu = 1, where it equals 0.04, giving a phase
        // value of about 4.07, versus about 0.0056 at nu = -1. The 1e-4 floor keeps the base of
        // pow() positive.
        double denominator = max(1. + gg - 2. * g * nu, 1e-4);
        /*
         * Note: It's normal for the phase function to be very large at small
         * forward scattering angles.
         */
        return 3. * (1. - gg) * (1. + nu * nu)
                / (8. * PI * (2. + gg) * pow(denominator, 1.5));
    }

    /**
     * Calculate Rayleigh scattering phase function at a given scattering angle.
     *
     * @param nu cosine of scattering angle (&le;1, &ge;-1, 1=forward,
     * -1=backward)
     * @return Rayleigh scattering phase function (unitless)
     */
    private static double phaseRayleigh(double nu) {
        /*
         * Note: It's normal for the phase function to vary slowly
         * for all forward and backward scattering angles.
         */
        return 3. / (16. * PI) * (1. + nu * nu);
    }

    /**
     * Calculate the Rayleigh, Mie, and multi-scattering integrals along a view
     * ray. The phase functions are not applied.
     *
     * @param d direction from observer to scattering point (not null, a unit
     * vector in world coordinates, not below the horizon)
     * @param sunDirection direction from the observer to the sun (a unit vector
     * in world coordinates)
     * @param observerAltitude observer elevation above ground (&ge;0, &le;99.9
     * km)
     * @param storeRayleigh (not null, modified)
     * @param storeMie (not null, modified)
     * @param storeMulti (not null, modified)
     */
    private static void scatter(double[] d, Vector3f sunDirection,
            float observerAltitude, double[] storeRayleigh, double[] storeMie,
            double[] storeMulti) {
        double r0 = groundRadius + observerAltitude;
        // d[1] is the cosine of the view zenith angle because the observer's up is +y. Since d is
        // never below horizontal, the ray always ends at the top of the atmosphere.
        double dTop = distanceToTop(r0, d[1]);
        double ds = dTop / numViewSteps;
        double[] odView = new double[3];
        double[] density = new double[3];
        double[] sunT = new double[3];
        double[] psi = new double[3];

        Arrays.fill(storeRayleigh, 0.);
        Arrays.fill(storeMie, 0.);
        Arrays.fill(storeMulti, 0.);
        for (int i = 0; i < numViewSteps; ++i) {
            double s = (i + 0.5) * ds; // midpoint of quadrature step
            double x = s * d[0];
            double y = r0 + s * d[1];
            double z = s * d[2];
            double r = sqrt(x * x + y * y + z * z);
            /*
             * Optical depth along the visual ray up to the sample point:
             * (trapezoid rule, step 1)
             */
            for (int j = 0; j < 3; ++j) {
                density[j] = 0.;
            }
            // Passing a distance of 1 makes the array hold the unscaled densities at the sample
            // point itself.
            accumulateDensities(r - groundRadius, 1., density);
            for (int j = 0; j < 3; ++j) {
                // Half the step is added before the sample and half after, so at this point odView
                // approximates the optical depth from the observer to s.
                odView[j] += 0.5 * density[j] * ds;
            }
            /*
             * Evaluate the sun transmittance and the multi-scattering LUT
             * at the sample point and add to the scattering integrals.
             */
            double muS = (x * sunDirection.x + y * sunDirection.y
                    + z * sunDirection.z) / r;
            // muS is the cosine of the sun's zenith angle measured from the local up at the sample
            // point (position divided by r), not from the observer's up.
            sunTransmittance(r, muS, sunT);
            // If the LUT is not yet cached, this call computes it, or waits for the worker thread
            // to finish it.
            sampleMultiScatter(r, muS, psi);
            for (int rgb = 0; rgb < 3; ++rgb) {
                /*
                 * Evaluate the transmittance function along the viewRay
                 * up to the sample point.
                 */
                double transmittance = exp(-extinction(odView, rgb));
                /*
                 * Add to the level-2 scattering integrals for Rayleigh and Mie.
                 */
                double extIntegrand = transmittance * sunT[rgb] * ds;
                // Only density is accumulated here; the Rayleigh and Mie coefficients and the sun
                // intensity are applied after the loop.
                storeRayleigh[rgb] += density[0] * extIntegrand;
                storeMie[rgb] += density[1] * extIntegrand;
                /*
                 * Add to the multi scattering integral.
                 */
                double scatterIntegrand = rayleighBeta[rgb] * density[0]
                        + mieBetaScatter * density[1];
                // The multi-scattering term is weighted here by the local scattering coefficient,
                // unlike the Rayleigh and Mie terms, and skyColor() applies no phase function to
                // it.
                double multiIntegrand = scatterIntegrand * psi[rgb]
                        * transmittance * ds;
                storeMulti[rgb] += multiIntegrand;
            }
            /*
             * Optical depth along the visual ray from the sample point:
             * (trapezoid rule, step 2).
             */
            for (int j = 0; j < 3; ++j) {
                odView[j] += 0.5 * density[j] * ds;
            }
        }
        for (int rgb = 0; rgb < 3; ++rgb) {
            // Scaling after integration gives the same result as scaling each step, since these
            // factors are constant.
            storeRayleigh[rgb] *= skySunIntensity * rayleighBeta[rgb];
            storeMie[rgb] *= skySunIntensity * mieBetaScatter;
            storeMulti[rgb] *= skySunIntensity;
        }
    }
    // *************************************************************************
    // private methods - LUTs

    /**
     * Create a texture from a floating-point LUT.
     *
     * @param lut (not null)
     * @param width number of pixels in the X direction (&gt;0)
     * @param height number of pixels in the Y direction (&gt;0)
     * @return a new instance (not null)
     */
    private static Texture2D createTexture(float[] lut, int width, int height) {
        // Each half-float takes two bytes, and lut holds 3 floats per pixel, matching the three
        // channels of RGB16F.
        ByteBuffer texture = BufferUtils.createByteBuffer(lut.length * 2);
        for (float x : lut) {
            short half = FastMath.convertFloatToHalf(x);
            texture.putShort(half);
        }
        // Rewind the buffer so the image reads it from the start.
        texture.flip();
        Image image = new Image(Image.Format.RGB16F, width, height, texture,
                ColorSpace.Linear);
        Texture2D result = new Texture2D(image);
        result.setMagFilter(Texture.MagFilter.Bilinear);
        result.setMinFilter(Texture.MinFilter.BilinearNoMipMaps);
        // EdgeClamp keeps bilinear lookups at a table edge from blending in texels from the
        // opposite edge.
        result.setWrap(Texture.WrapMode.EdgeClamp);

        return result;
    }

    /**
     * Access the multi-scattering LUT, creating it if necessary.
     * <p>
     * The LUT is a 32x32 linear RGB image. The horizontal axis maps to
     * cosine of zenith sun angle: [-1, +1] maps to [0, 31]. The vertical axis
     * maps to altitude: [0, 100] km maps to [0, 31].
     * <p>
     * The "out" direction is integrated over a unit sphere, using an 8x8 grid
     * of directions. The integration distance along the "out" direction is
     * limited to the planetary shell.
     *
     * @return array of floats (not null)
     */
    private static synchronized float[] multiScatterLut() {
        // This is synchronized on the class, so a second caller waits for the first to finish and
        // then returns the cached table here.
        if (msLut != null) { // Reuse the cached instance.
            return msLut;
        }
        /*
         * The LUT calculations depend on the transmittance LUT.
         */
        transmittanceLut();
        /*
         * During integration, the cosine of the angle between the "view out"
         * direction and the planet's up direction is varied uniformly,
         * and the azimuth is varied uniformly.
         */
        float[] result = new float[3 * msLutSize * msLutSize];
        double[] l2 = new double[3]; // rgb
        double[] fms = new double[3]; // rgb
        // The 64 directions form an 8x8 grid, and gridArea is the count used for averaging.
        int gridSize = (int) round(sqrt(msNumDirections));
        double gridArea = gridSize * gridSize;
        for (int altitudeIndex = 0; altitudeIndex < msLutSize;
                ++altitudeIndex) {
            // Rows span 0 to 100 km inclusive, about 3.23 km apart; row 31 is 100 km.
            double altitude = 100. * altitudeIndex / (msLutSize - 1);
            // Row 0 is evaluated 1 m above the ground sphere rather than exactly on it.
            double r = groundRadius + max(altitude, 0.001);
            for (int zenithIndex = 0; zenithIndex < msLutSize;
                    ++zenithIndex) {
                /*
                 * Convert zenith index to cos(zenithAngle).
                 * The range is -1 to +1.
                 */
                double muS = 2. * zenithIndex / (msLutSize - 1.) - 1.;
                for (int rgb = 0; rgb < 3; ++rgb) {
                    l2[rgb] = 0.;
                    fms[rgb] = 0.;
                }
                /*
                 * Distribute directions uniformly over a unit sphere as a grid.
                 */
                for (int thetaIndex = 0; thetaIndex < gridSize; ++thetaIndex) {
                    /*
                     * Rescale cos(up-angle) to the range -1 to +1.
                     */
                    double cosUp = 1.
                            - 2. * (thetaIndex + 0.5) / gridSize;
                    // Cell centers in cos(up) run from 0.875 down to -0.875 in steps of 0.25;
                    // equal steps in cosine give each cell an equal solid angle.
                    double sinUp = sqrt(1. - cosUp * cosUp);
                    for (int phiIndex = 0; phiIndex < gridSize; ++phiIndex) {
                        // Azimuth cell centers start at 22.5 degrees and are 45 degrees apart.
                        double azimuth = 2. * PI * (phiIndex + 0.5) / gridSize;
                        double[] d = {sinUp * cos(azimuth), cosUp,
                            sinUp * sin(azimuth)}; // a unit vector
                        // msIntegrate() samples only the transmittance LUT, never this one, so
                        // building this table does not recurse while msLut is still null.
                        msIntegrate(r, muS, d, l2, fms);
                    }
                }
                /*
                 * Average over all directions.
                 */
                int index = 3 * (altitudeIndex * msLutSize + zenithIndex);
                for (int rgb = 0; rgb < 3; ++rgb) {
                    double l2Avg = l2[rgb] / (gridArea);
                    double fmsAvg = fms[rgb] / (gridArea);
                    // All higher orders are summed as a geometric series, L2 * (1 + f + f^2 + ...)
                    // = L2 / (1 - f), which holds while the averaged transfer factor stays below
                    // 1.
                    result[index + rgb] = (float) (l2Avg / (1. - fmsAvg));
                }
            }
        }
        // The table is published only after every entry is written, and isPrecomputed() relies on
        // that.
        msLut = result;
        return result;
    }

    /**
     * Integrate the second-order scattered radiance and the multi-scattering
     * transfer factor along a single direction, adding ground reflection if
     * the direction hits the ground.
     *
     * @param r0 distance of the point from planetary center (km)
     * @param muS cosine of the sun's zenith angle at the point (&le;1, &ge;-1)
     * @param d integration direction (not null, a unit vector)
     * @param l2 accumulates second-order radiance, for each component (not
     * null, modified)
     * @param fms accumulates transfer factor of multi-scattered radiance, for
     * each component (not null, modified)
     */
    private static void msIntegrate(double r0, double muS, double[] d,
            double[] l2, double[] fms) {
        // The sun is placed in the x-y plane at (sinS, muS, 0), so its cosine with any position
        // vector is (x*sinS + y*muS)/r.
        double sinS = sqrt(max(1. - muS * muS, 0.));
        /*
         * Integrate to the ground or to the top of the atmosphere.
         */
        double dTotal;
        // Downward directions that reach the ground stop there; all other directions stop at the
        // top of the atmosphere.
        boolean hitsGround = hitsGround(r0, d[1]);
        if (hitsGround) {
            double b = r0 * d[1];
            double c = b * b - r0 * r0 + groundRadius * groundRadius;
            // This is the near root of the ground-sphere quadratic, the first contact along the
            // ray.
            double dGround = -b - sqrt(max(c, 0.));
            dTotal = dGround;
        } else {
            dTotal = distanceToTop(r0, d[1]);
        }

        double ds = dTotal / msNumSteps;
        // 1/(4*PI) is the phase function for scattering equally in all directions.
        double isotropicPhase = 1. / (4. * PI);
        double[] odView = new double[3];
        double[] density = new double[3];
        double[] sunT = new double[3]; // transmittance at sun angle
        for (int i = 0; i < msNumSteps; ++i) {
            double s = (i + 0.5) * ds; // midpoint of quadrature step
            double x = s * d[0];
            double y = r0 + s * d[1];
            double z = s * d[2];
            double r = sqrt(x * x + y * y + z * z);
            /*
             * Optical depth along the direction from the observer to the sample
             * point, using the trapezoid rule, step 1.
             */
            for (int j = 0; j < 3; ++j) {
                density[j] = 0.;
            }
            accumulateDensities(r - groundRadius, 1., density);
            for (int j = 0; j < 3; ++j) {
                odView[j] += 0.5 * density[j] * ds;
            }
            double muSamplePoint = (x * sinS + y * muS) / r;
            sunTransmittance(r, muSamplePoint, sunT);
            for (int rgb = 0; rgb < 3; ++rgb) {
                /*
                 * Evaluate the transmittance function along the direction
                 * up to the sample point.
                 */
                double transmittance = exp(-extinction(odView, rgb));
                /*
                 * Add to the second-order radiance and the transfer factor.
                 */
                double scatterIntegrand = rayleighBeta[rgb] * density[0]
                        + mieBetaScatter * density[1];
                double multiIntegrand = transmittance * scatterIntegrand
                        * sunT[rgb] * isotropicPhase * ds;
                l2[rgb] += multiIntegrand;
                // fms omits sunT and the phase factor, so it depends only on the medium along this
                // direction.
                fms[rgb] += transmittance * scatterIntegrand * ds;
            }
            /*
             * Optical depth along the direction from the observer to the sample
             * point, using the trapezoid rule, step 2.
             */
            for (int j = 0; j < 3; ++j) {
                odView[j] += 0.5 * density[j] * ds;
            }
        }
        // Both half steps of the last sample have been added, so odView now holds the full optical
        // depth to the ground point.
        if (hitsGround) {
            double x = dTotal * d[0];
            double y = r0 + dTotal * d[1];
            double z = dTotal * d[2];
            double r = sqrt(x * x + y * y + z * z);
            double muSGround = (x * sinS + y * muS) / r;
            sunTransmittance(r, muSGround, sunT);
            for (int rgb = 0; rgb < 3; ++rgb) {
                double transmittance = exp(-extinction(odView, rgb));
                // This is Lambertian reflection: ground irradiance scales with the sun's zenith
                // cosine there (0 when the sun is below that point's horizon), and albedo/PI of it
                // is reflected.
                l2[rgb] += transmittance * sunT[rgb] * max(muSGround, 0.)
                        * groundAlbedo / PI;
            }
        }
    }

    /**
     * Sample the multi-scattering LUT.
     *
     * @param r radius (km, &ge;groundRadius, &le;topRadius)
     * @param mu up, cos(sun angle) (&le;1, &ge;-1)
     * @param storeResult (not null, modified)
     */
    private static void sampleMultiScatter(double r, double mu,
            double[] storeResult) {
        /*
         * Rescale mu to the range 0 to 1.
         */
        double xPix = 0.5 + 0.5 * mu;
        // 0 at the ground and 1 at the top of the 100 km shell, matching the 0-100 km rows of the
        // LUT.
        double yPix = (r - groundRadius) / (topRadius - groundRadius);
        /*
         * Keep sampling coordinates within the valid range.
         */
        double xTex = (1. - 1. / msLutSize) * xPix + 0.5 / msLutSize;
        // Maps [0, 1] onto texel centers: 0 becomes 0.5/32 and 1 becomes 31.5/32, which
        // sampleBilinear() turns into pixels 0 and 31 exactly.
        double yTex = (1. - 1. / msLutSize) * yPix + 0.5 / msLutSize;
        sampleBilinear(multiScatterLut(), msLutSize, msLutSize, xTex, yTex,
                storeResult);
    }

    /**
     * Sample a 2-D RGB LUT(floating point) using bilinear interpolation.
     *
     * @param lut (not null)
     * @param width LUT width (pixels, &gt;0)
     * @param height LUT height (pixels, &gt;0)
     * @param xTex X coordinate in texture space (&le;1, &ge;0)
     * @param yTex Y coordinate in texture space (&le;1, &ge;0)
     * @param storeResult (not null, modified)
     */
    private static void sampleBilinear(float[] lut, int width, int height,
            double xTex, double yTex, double[] storeResult) {
        /*
         * Convert the texture coordinates to floating-point pixels and clamp.
         */
        double xSubPix = FastMath.clamp((float) (xTex * width - 0.5),
                0f, width - 1f);
        // Clamping means coordinates outside the table repeat the edge texels.
        double ySubPix = FastMath.clamp((float) (yTex * height - 0.5),
                0f, height - 1f);
        /*
         * Convert the floating-point pixels to integer pixels and clamp.
         */
        int minXPix = (int) floor(xSubPix);
        int minYPix = (int) floor(ySubPix);
        // At the last pixel the neighbor clamps to itself and the weight becomes 0, so no
        // out-of-range index is read.
        int maxXPix = min(minXPix + 1, width - 1);
        int maxYPix = min(minYPix + 1, height - 1);
        /*
         * Calculate the floating-point weighting factors.
         */
        double deltaX = xSubPix - minXPix;
        double deltaY = ySubPix - minYPix;
        /*
         * Interpolate (bilinear) each of the three components.
         */
        for (int rgb = 0; rgb < 3; ++rgb) {
            // The layout is row-major with 3 floats per pixel: pixel (x, y) starts at 3*(y*width +
            // x).
            double ll = lut[3 * (minYPix * width + minXPix) + rgb];
            double lr = lut[3 * (minYPix * width + maxXPix) + rgb];
            double ul = lut[3 * (maxYPix * width + minXPix) + rgb];
            double ur = lut[3 * (maxYPix * width + maxXPix) + rgb];
            storeResult[rgb] = ((1. - deltaX) * ll + deltaX * lr) * (1. - deltaY)
                    + ((1. - deltaX) * ul + deltaX * ur) * deltaY;
        }
    }

    /**
     * Compute the transmittance between any point in the atmosphere and the sun
     * by sampling the sun transmittance LUT.
     *
     * @param r0 point's distance from planetary center (km)
     * @param mu cosine of the angle between up and the direction to the sun
     * (&le;1, &ge;-1)
     * @param storeResult (not null, modified)
     */
    private static void sunTransmittance(double r0, double mu,
            double[] storeResult) {
        // Sunlight blocked by the planet gives 0 in all channels.
        if (hitsGround(r0, mu)) {
            Arrays.fill(storeResult, 0.);
            return;
        }

        // sqrt(6460^2 - 6360^2) is about 1132 km.
        double dTop = sqrt(topRadius * topRadius
                - groundRadius * groundRadius); // distance to top, at horizon

        // rho is the length of the tangent from the point to the ground sphere: 0 on the ground
        // and about 1132 km at the top.
        double rho = sqrt(max(r0 * r0
                - groundRadius * groundRadius, 0.)); // distance from horizon
        double dist = distanceToTop(r0, mu);
        double dMin = topRadius - r0; // distance to top, at zenith
        double dMax = rho + dTop; // distance to top, at horizon
        double xMu = 0.;
        // For a given r, the distance to the top ranges from dMin (sun at zenith) to dMax (ray
        // grazing the ground sphere); the guard avoids dividing by zero.
        if (dMax > dMin) {
            xMu = (dist - dMin) / (dMax - dMin);
        }
        // On the ground rho = 0, so xR = 0 (row 0); at the top rho is about 1132 km, so xR = 1
        // (row 63).
        double xR = rho / dTop;
        // This is the same half-texel remap as sampleMultiScatter(), and it must stay the inverse
        // of the grid built in transmittanceLut().
        double xTex = (1. - 1. / tLutWidth) * xMu + 0.5 / tLutWidth;
        double yTex = (1. - 1. / tLutHeight) * xR + 0.5 / tLutHeight;
        sampleBilinear(transmittanceLut(), tLutWidth, tLutHeight,
                xTex, yTex, storeResult);
    }

    /**
     * Access the transmittance LUT, creating it if necessary.
     * <p>
     * The LUT is a 256x64 RGB float image with transmittance factors from a
     * distance and angle within the spherical shell to outside the shell. The
     * X axis maps to distance to exterior. The Y axis maps to distance from the
     * horizon.
     *
     * @return array of floats (not null)
     */
    private static synchronized float[] transmittanceLut() {
        // This is synchronized on the class lock, so the render thread and the LUT worker never
        // build the table twice.
        if (tLut != null) {
            return tLut;
        }

        float[] result = new float[3 * tLutWidth * tLutHeight];
        /*
         * Calculate the distance from the horizon to the atmosphere's
         * outer boundary.
         */
        double topDistance = sqrt(
                topRadius * topRadius - groundRadius * groundRadius);

        double[] od = new double[3];
        for (int distanceIndex = 0; distanceIndex < tLutHeight;
                ++distanceIndex) {
            // Rows are spaced uniformly in rho, the inverse of xR in sunTransmittance(); row 63 is
            // the top of the atmosphere.
            double distanceFromHorizon = topDistance * distanceIndex
                    / (tLutHeight - 1.);
            double r0 = sqrt(groundRadius * groundRadius
                    + distanceFromHorizon * distanceFromHorizon);
            double dMin = topRadius - r0;
            double dMax = distanceFromHorizon + topDistance;
            for (int angleIndex = 0; angleIndex < tLutWidth; ++angleIndex) {
                // Columns are spaced uniformly in distance to the top, from dMin to dMax, the
                // inverse of xMu in sunTransmittance().
                double dist = dMin + (dMax - dMin) * angleIndex / (tLutWidth - 1.);
                double mu;
                // dist is 0 only in row 63, column 0, a point on the top boundary looking straight
                // up, where the formula below would divide by zero.
                if (dist == 0.) {
                    mu = 1.;
                } else {
                    // Law of cosines: topRadius^2 = r0^2 + dist^2 + 2*r0*dist*mu, where
                    // topRadius^2 - r0^2 = topDistance^2 - distanceFromHorizon^2.
                    mu = (topDistance * topDistance
                            - distanceFromHorizon * distanceFromHorizon
                            - dist * dist) / (2. * r0 * dist);
                }
                // Rounding can push mu slightly outside [-1, 1].
                mu = max(-1., min(1., mu)); // clamp mu
                opticalDepthToTop(r0, mu, numTransmittanceSteps, od);

                int index = 3 * (distanceIndex * tLutWidth + angleIndex);
                for (int rgb = 0; rgb < 3; ++rgb) {
                    result[index + rgb] = (float) exp(-extinction(od, rgb));
                }
            }
        }

        // The table is assigned after its last entry is written; until then, other callers wait on
        // the class lock.
        tLut = result;
        return result;
    }
}
