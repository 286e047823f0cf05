/*
 * Embeds a jMonkeyEngine application in an AWT canvas and streams block-terrain chunks, vegetation
 * chunks and physics chunks around the camera for a world that is loaded either from a folder or
 * from a key and start coordinate. The constructor builds the settings, the canvas and the root
 * node tree. simpleInitApp then creates the two chunk generators, lights, post filters, sky and
 * mouse input. Each loadWorld runs on a background thread: it waits for initialisation, builds the
 * World, initialises the generators, then enqueues startNewWorld on the render thread to create
 * the pagers and satellite texturer, attach their states and place the camera. From then on
 * simpleUpdate advances sky time, updates the haze, hands the camera location to the pager states
 * and reports the player position to listeners every frame.
 */
package talveno.minecraft.terrain3d;

import com.jme3.app.BasicProfilerState;
import com.jme3.app.DebugKeysAppState;
import com.jme3.app.FlyCamAppState;
import com.jme3.app.SimpleApplication;
import com.jme3.app.StatsAppState;
import com.jme3.bullet.BulletAppState;
import com.jme3.bullet.PhysicsSpace;
import com.jme3.font.BitmapText;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.MouseButtonTrigger;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.post.FilterPostProcessor;
import com.jme3.post.ssao.SSAOFilter;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.shadow.DirectionalLightShadowFilter;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeCanvasContext;
import com.rvandoosselaer.blocks.BlocksConfig;
import com.rvandoosselaer.blocks.ChunkManager;
import com.simsilica.mathd.Vec3i;

import java.awt.Canvas;
import java.awt.Dimension;
import java.io.File;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashSet;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import velvinia.sky.AerialPerspectiveFilter;
import velvinia.sky.SkyControl;

import net.harawata.appdirs.AppDirs;
import net.harawata.appdirs.AppDirsFactory;

import talveno.minecraft.blocks.NewTerrainPager;
import talveno.minecraft.blocks.PhysicsPager;
import talveno.minecraft.blocks.PhysicsPagerState;
import talveno.minecraft.blocks.TerrainPagerCollection;
import talveno.minecraft.blocks.TerrainPagerState;
import talveno.minecraft.core.BlockTypes;
import talveno.minecraft.core.ChunkElevations;
import talveno.minecraft.core.CircularPageFilter;
import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.ElevationPageFilter;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.PublicApi;
import talveno.minecraft.core.StateCoordinateSystem;
import talveno.minecraft.core.TerrainChunkGenerator;
import talveno.minecraft.core.TerrainRayCaster;
import talveno.minecraft.core.UiThreadGuards;
import talveno.minecraft.core.World;
import talveno.minecraft.core.osm.OSMFeatureAdder;
import talveno.minecraft.core.osm.OSMTileManager;
import talveno.minecraft.core.osm.OnlineOSMTileManager;
import talveno.minecraft.core.satellite.CloudFallbackTileProvider;
import talveno.minecraft.core.satellite.SatelliteChunkTexturer;
import talveno.minecraft.core.satellite.SatelliteTileProvider;
import talveno.minecraft.terrain3d.satellite.DiskCachedSatelliteTileProvider;
import talveno.minecraft.terrain3d.satellite.SatelliteModeToggle;
import talveno.minecraft.terrain3d.states.States;

/**
 * The world, pager states and satellite texturer are shared between caller threads, loader
 * threads, click worker threads and the render thread, so most setters push scene and filter
 * changes through enqueue. A non-null terrainPagerState marks a running world.
 */
public class Terrain3D extends SimpleApplication {
    /**
     * Passed to both generators at construction and to initialise for the vegetation generator in
     * both loaders and for the terrain generator in the key-based loader.
     */
    private static final int SERVER_RESOLUTION = 6;
    /**
     * Used only for the terrain generator's initialise in the folder-based loader.
     */
    private static final int LOCAL_RESOLUTION = 20;

    // Max number of Y Chunks to render.
    private static final int VERTICAL_CHUNK_DISTANCE = 27;

    // Player cam offset from start location
    public static final int START_ELEVATION_OFFSET = 20;
    /**
     * Milliseconds; the mouse listener multiplies it by 1_000_000 to compare with System.nanoTime
     * differences, so 300 becomes 300,000,000 ns.
     */
    private long mouseClickSpeed = 300L; // Change default with setMouseClickSpeed
    /**
     * Assigned on a loader thread and read on the render thread and click threads; null until a
     * load gets past World construction.
     */
    private World world;

    // How many terrain units map to the width and height of a chunk
    private static final int CHUNK_SIZE_MULTIPLIER = 1;
    /**
     * Chunk size along X and Z, also used for chunk elevations, the satellite texturer and the
     * click ray-cast range.
     */
    public static final int CHUNK_WIDTH = 32;
    /**
     * Chunk size along Y; together with MAX_ELEVATION and the cell size it sets the pagers' top
     * chunk row.
     */
    private static final int CHUNK_HEIGHT = 64;
    private static final float FLYCAM_SPEED = 50.0f;
    /**
     * Divided by the world cell size and then CHUNK_HEIGHT to get the highest chunk row, for
     * example cell size 10 gives 4500 / 10 = 450, 450 / 64 = 7, plus 1 = 8.
     */
    public static final int MAX_ELEVATION = 4500;
    /**
     * Replaces the configured detail level on both generators while satellite mode is on.
     */
    private static final int SATELLITE_MODE_DETAIL_LEVEL = 2;
    /**
     * Written into the terrain generator's addVegetation flag, so vegetation comes only from the
     * separate vegetation generator.
     */
    private static final boolean STOCK_GROUND_UNDER_VEGETATION = false;
    private Canvas canvas;

    // Manages rendering the terrain in chunks and maintaining an LOD list of chunks around the current
    // camera location.
    private TerrainPagerState terrainPagerState;

    // Manages rendering vegetation across the terrain in chunks, maintaining an LOD list around
    // the current camera location.
    private TerrainPagerState vegetationPagerState;

    // List of chunks that need to have physics enabled, so that physics collisions don't occur further
    // than required from the camera location.
    private PhysicsPagerState physicsChunkPagerState;
    private SatelliteChunkTexturer satelliteTexturer;
    private SatelliteTileProvider satelliteTileProvider;
    private TerrainChunkGenerator terrainChunkGenerator;
    private TerrainChunkGenerator terrainChunkGeneratorVego;
    private TerrainConfig terrainConfig;
    private BitmapText hudText;
    private DirectionalLight sun;
    /**
     * Passed to AwtImageReader by both loaders.
     */
    private static final int PNG_SCALE = 3;
    /**
     * A HashSet, so a listener added twice is called once and callbacks follow no fixed order; it
     * is iterated from the render thread and from click worker threads.
     */
    private Collection<Terrain3DListener> terrain3DListeners;
    /**
     * Set as the last step of simpleInitApp; loader threads poll it before touching generators.
     */
    private boolean initialised;
    private Vec3i previousChunkLocation;
    /**
     * The terrain pager's filter, kept so a physics pager attached later selects the same chunks.
     */
    private Predicate<Vec3i> pageFilter;
    /**
     * When false, simpleUpdate stops sending the camera location to the pager states, so paging
     * stays at the last location.
     */
    private boolean enabledPagers = true;
    private boolean displayVegetation; // Initial mode: vegetation off.

    /**
     * The same instance that the constructor passes to the superclass, fetched back from the state
     * manager.
     */
    private PlayerController playerController;

    private Node blocksEngineRootNode; // parent of terrainRootNode and vegetationRootNode
    private Node terrainRootNode; // terrain chunk pager root
    private Node vegetationRootNode; // vegetation chunk pager root
    private SkyControl skyControl;

    // Current date and hour of the sky simulation
    private volatile LocalDate date;
    /**
     * Fractional hour; advanceTime keeps it below 24 by rolling whole days into date.
     */
    private volatile float hour;

    // Simulated seconds per real second; 0 stops time.
    private volatile float timeChangeRate = 0f;

    private long previousMouseClick;

    /**
     * Passed to the World constructor by the key-based loadWorld only; at least 1.
     */
    private int rescale = 1;
    private DirectionalLightShadowFilter dlsf;
    private SSAOFilter ssaoFilter;
    private HorizonHazeFilter horizonHazeFilter;
    private AerialPerspectiveFilter aerialPerspectiveFilter;
    /**
     * Changed only inside the task that setSatelliteMode enqueues, so it is written on the render
     * thread.
     */
    private boolean satelliteMode;
    private SatelliteModeToggle satelliteModeToggle;
    /**
     * These two flags may be set from any thread; updateFilterEnabledStates applies them to the
     * filters on the render thread.
     */
    private boolean shadowsEnabled = true;
    private boolean ssaoEnabled = true;
    private FilterPostProcessor filterPostProcessor;

    public Terrain3D() {
        // The PlayerController is given to the superclass as an initial app state rather than
        // attached later.
        super(new StatsAppState(), new DebugKeysAppState(), new BasicProfilerState(false),
                new PlayerController(false));
        playerController = stateManager.getState(PlayerController.class);
        this.terrain3DListeners = new HashSet<>();
        // setTerrainConfig writes changes back to the same preferences.
        terrainConfig = TerrainConfig.loadFromPreferences();

        // Guard against accidental GL calls from threads other than the render thread.
        UiThreadGuards.install(new DesktopUiThreadGuard());

        // Settings must be set before createCanvas and startCanvas below for them to apply to the
        // canvas context.
        AppSettings appSettings = new AppSettings(true);
        appSettings.setResizable(true);
        appSettings.setAudioRenderer(null);
        appSettings.setVSync(true);
        appSettings.setFrameRate(60);
        appSettings.setGammaCorrection(false);
        setSettings(appSettings);
        // FlyCamAppState is attached only when the LWJGL Version class is missing; otherwise
        // simpleInitApp installs a BetterFlyByCamera instead, so exactly one path supplies flyCam.
        if (!isOpenGl3()) {
            getStateManager().attach(new FlyCamAppState());
        }
        setDisplayFps(false);
        setDisplayStatView(false);

        // create the canvas
        createCanvas();

        // The cast below relies on the canvas context that createCanvas set up.
        startCanvas();

        JmeCanvasContext ctx = (JmeCanvasContext) getContext();
        ctx.setSystemListener(this);

        Dimension dim = new Dimension(640, 480);
        ctx.getCanvas().setPreferredSize(dim);
        canvas = ctx.getCanvas();

        // The node tree is built here rather than in simpleInitApp so setDisplayVegetation can
        // change vegetationRootNode before the app has initialised.
        blocksEngineRootNode = new Node("BlocksEngineRoot");
        getRootNode().attachChild(blocksEngineRootNode);
        terrainRootNode = new Node("TerrainRoot");
        blocksEngineRootNode.attachChild(terrainRootNode);
        vegetationRootNode = new Node("VegetationRoot");
        blocksEngineRootNode.attachChild(vegetationRootNode);
    }

    /**
     * The cull hint and the pager flag are changed directly on the caller's thread; only the
     * texturer update is enqueued.
     */
    public void setDisplayVegetation(boolean displayVegetation) {
        this.displayVegetation = displayVegetation;
        // Hide or show the whole vegetation subtree.
        vegetationRootNode.setCullHint(displayVegetation
                ? Spatial.CullHint.Inherit
                : Spatial.CullHint.Always);
        // Also enable or disable paging of vegetation chunks.
        if (vegetationPagerState != null) {
            vegetationPagerState.getTerrainPager().setEnabled(displayVegetation);
        }
        // The texturer is created on the render thread by startNewWorld, so its null check runs
        // there too.
        enqueue(() -> {
            if (satelliteTexturer != null) {
                satelliteTexturer.setVegetationMaskEnabled(isVegetationMaskEnabled());
            }
        });
    }

    /**
     * Returns true when org.lwjgl.Version can be found by this class loader; passing false avoids
     * running the class's static initialiser.
     */
    private boolean isOpenGl3() {
        try {
            Class.forName("org.lwjgl.Version", false, getClass().getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public TerrainConfig getTerrainConfig() {
        return terrainConfig;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    @PublicApi
    public boolean isInitialised() {
        return initialised;
    }

    /**
     * Assuming a left mouse down event occurs after clicking, controls how soon we
     * need to get into the up event, in order to count as a click, as opposed to
     * drag and drop.
     */
    @PublicApi
    public void setMouseClickSpeed(final long mouseClickSpeed) {
        // Zero is allowed; then only a press and release with no measurable nanoTime gap counts as
        // a click.
        if (mouseClickSpeed < 0L) {
            throw new IllegalArgumentException("mouseClickSpeed cannot be negative: " + mouseClickSpeed);
        }
        this.mouseClickSpeed = mouseClickSpeed;
    }

    public void addTerrain3DListener(Terrain3DListener playerMoveListener) {
        // Listeners receive playerMoved every frame, mouse press and release events, clicks and
        // load errors.
        terrain3DListeners.add(playerMoveListener);
    }

    /**
     * The physics pager state is toggled here; terrain and vegetation paging react through
     * simpleUpdate, which checks enabledPagers.
     */
    public void enablePagers(boolean enabled) {
        this.enabledPagers = enabled;
        if (physicsChunkPagerState != null) {
            physicsChunkPagerState.setEnabled(enabled);
        }
    }

    @Override
    public void reshape(int w, int h) {
        super.reshape(w, h); // GUI coordinates and input mapping
        // cam may still be null when the canvas reports its first size.
        if (cam != null) { // visible: inform the camera about the change
            cam.resize(w, h, true);
        }
    }

    /**
     * Saves the config and applies the grid and detail level at once on the caller's thread, so
     * the generators must already exist from simpleInitApp.
     */
    public void setTerrainConfig(TerrainConfig terrainConfig) {
        this.terrainConfig = terrainConfig;
        TerrainConfig.saveToPreferences(terrainConfig);
        setChunkDistance();
        terrainChunkGenerator.setDetailLevel(getDetailLevel());
        terrainChunkGeneratorVego.setDetailLevel(getDetailLevel());
        // Physics toggling needs the world's cell size and a placed camera, so it is only queued
        // once a world exists.
        if (world != null) {
            enqueue(() -> updatePhysicsState(terrainConfig.isUsePhysics(), cam.getLocation().getY()));
        }
        // Zoom, blend and atmosphere changes are queued so they touch the texturer and sky on the
        // render thread.
        enqueue(() -> {
            if (satelliteTexturer != null) {
                satelliteTexturer.setZoom(terrainConfig.getSatelliteZoom());
                satelliteTexturer.setBlend(getSatelliteBlend());
            }
            updatePhysicalAtmosphere();
        });
    }

    /**
     * One config flag drives the physical sky, the physical sunlight and the aerial perspective
     * filter together; each target is skipped while still null.
     */
    private void updatePhysicalAtmosphere() {
        boolean physical = terrainConfig.isPhysicalAtmosphere();
        if (skyControl != null) {
            skyControl.setPhysicalSky(physical);
            skyControl.setPhysicalSunlight(physical);
        }
        if (aerialPerspectiveFilter != null) {
            aerialPerspectiveFilter.setEnabled(physical);
        }
    }

    public void setSatelliteMode(boolean satelliteMode) {
        // The whole change is queued, so satelliteMode, detail levels, blend and filters all
        // change on the render thread; the toggle calls back into this method, and setting it
        // again keeps its own state in step.
        enqueue(() -> {
            this.satelliteMode = satelliteMode;
            terrainChunkGenerator.setDetailLevel(getDetailLevel());
            terrainChunkGeneratorVego.setDetailLevel(getDetailLevel());
            if (satelliteTexturer != null) {
                satelliteTexturer.setBlend(getSatelliteBlend());
            }
            if (satelliteModeToggle != null) {
                satelliteModeToggle.setSatelliteMode(satelliteMode);
            }
            updateFilterEnabledStates();
        });
    }

    public boolean isShadowsEnabled() {
        return shadowsEnabled;
    }

    public void setShadowsEnabled(boolean shadowsEnabled) {
        this.shadowsEnabled = shadowsEnabled;
        enqueue(this::updateFilterEnabledStates);
    }

    public boolean isSsaoEnabled() {
        return ssaoEnabled;
    }

    public void setSsaoEnabled(boolean ssaoEnabled) {
        this.ssaoEnabled = ssaoEnabled;
        enqueue(this::updateFilterEnabledStates);
    }

    /**
     * Needs dlsf and ssaoFilter from addLightSourcesAndShadows; in satellite mode both filters are
     * off whatever the user flags say.
     */
    private void updateFilterEnabledStates() {
        dlsf.setEnabled(shadowsEnabled && (!satelliteMode)); // Only exists for non satellite mode.
        ssaoFilter.setEnabled(ssaoEnabled && (!satelliteMode));
    }

    private int getDetailLevel() {
        // For example, with satellite mode on the detail level is 2 regardless of the config.
        return satelliteMode ? SATELLITE_MODE_DETAIL_LEVEL : terrainConfig.getDetailLevel();
    }

    private boolean isVegetationMaskEnabled() {
        // Vegetation masking is always disabled.
        return false;
    }

    private float getSatelliteBlend() {
        // The config stores a percentage, so 40 becomes 0.4; outside satellite mode the blend is
        // 0.
        return satelliteMode ? terrainConfig.getSatelliteBlend() / 100f : 0f;
    }

    /**
     * Any earlier texturer is detached first so at most one is attached; the tile provider is
     * created once and reused across worlds, while the texturer is rebuilt because it takes the
     * current world.
     */
    private void attachSatelliteTexturer(NewTerrainPager chunkPager, NewTerrainPager vegetationChunkPager) {
        detachSatelliteTexturer();
        if (satelliteTileProvider == null) {
            File mapCache = MapSources.getMapCacheLocation();
            SatelliteTileProvider esri = new DiskCachedSatelliteTileProvider(
                    mapCache,
                    "NSW Satellite",
                    "https://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}"
            );
            SatelliteTileProvider  usgs = new DiskCachedSatelliteTileProvider(
                    mapCache,
                    "USA Satellite",
                    "https://basemap.nationalmap.gov/arcgis/rest/services/USGSImageryOnly/MapServer/tile/{z}/{y}/{x}"
            );
            // ESRI imagery with USGS imagery as fallback.
            satelliteTileProvider = CloudFallbackTileProvider.esriWithUsgsFallback(
                    esri, usgs, MapSources.USA_SATELLITE_MAXZOOM);
        }
        satelliteTexturer = new SatelliteChunkTexturer(world, CHUNK_WIDTH, CHUNK_HEIGHT,
                terrainConfig.getSatelliteZoom(), satelliteTileProvider,  getSatelliteBlend());
        satelliteTexturer.setVegetationMaskEnabled(isVegetationMaskEnabled());
        // The texturer listens to terrain chunks directly and to vegetation chunks through its
        // separate listener, so both layers get textured.
        chunkPager.addChunkListener(satelliteTexturer);
        vegetationChunkPager.addChunkListener(satelliteTexturer.getVegetationListener());
        stateManager.attach(satelliteTexturer);
    }

    private void detachSatelliteTexturer() {
        if (satelliteTexturer != null) {
            stateManager.detach(satelliteTexturer);
            satelliteTexturer = null;
        }
    }

    /**
     * Whether physics is active is tracked only by physicsChunkPagerState being non-null, so
     * repeated calls with the same value do nothing.
     */
    private void updatePhysicsState(boolean usePhysics, float startElevation) {
        boolean physicsEnabled = physicsChunkPagerState != null;
        if (physicsEnabled == usePhysics) {
            return; // No state change required.
        }
        if (usePhysics) {
            // attachPhysicsPager reads terrainPagerState and pageFilter, so this branch needs a
            // world already started.
            attachPhysicsPager();
            Vector3f currentPlayerLocation = cam.getLocation();
            // The player is placed at the camera's X and Z, with Z used as the Point's second
            // component, at the given elevation.
            playerController.enablePlayerInteraction(new Point((int) currentPlayerLocation.getX(),
                    (int) currentPlayerLocation.getZ()), startElevation, world.getCellSize());
        } else {
            // The player controller is disabled before the pager state is detached and the field
            // cleared.
            playerController.setEnabled(false);
            physicsChunkPagerState.setEnabled(false);
            stateManager.detach(physicsChunkPagerState);
            physicsChunkPagerState = null;
        }
    }

    public void endCurrentWorld() {
        // Runs on the render thread; vegetation state is cleaned and detached, then the terrain,
        // physics and texturer states.
        enqueue(() -> {
            if (vegetationPagerState != null) {
                vegetationPagerState.getTerrainPager().cleanup();
                stateManager.detach(vegetationPagerState);
                vegetationPagerState = null;
            }
            if (terrainPagerState != null) {
                terrainRootNode.detachAllChildren();
                vegetationRootNode.detachAllChildren();
                if (physicsChunkPagerState != null) {
                    physicsChunkPagerState.getPhysicsChunkPager().cleanup();
                    playerController.setEnabled(false);
                }
                terrainPagerState.cleanupAll();
                stateManager.detach(terrainPagerState);
                stateManager.detach(physicsChunkPagerState);
                physicsChunkPagerState = null;
                // simpleUpdate stops until the next world starts.
                terrainPagerState = null;
                detachSatelliteTexturer();
                System.gc();
            }
        });
    }

    /**
     * Runs on the render thread from a loader's enqueued task, after the world and generators have
     * been initialised; an earlier world's states are torn down before the new pagers are built.
     */
    private void startNewWorld(Coordinate startLocationGPS, float startElevation) {

        // Only detached here; the new vegetation state assigned below replaces it.
        if (vegetationPagerState != null) {
            stateManager.detach(vegetationPagerState);
        }

        if (terrainPagerState != null) {
            // Stop and reset terrainChunkPager and physicsChunkPager if world has already setup.
            terrainRootNode.detachAllChildren();
            vegetationRootNode.detachAllChildren();
            if (physicsChunkPagerState != null) {
                // Physics chunks are cleaned before the terrain pager that the physics pager was
                // built on.
                physicsChunkPagerState.getPhysicsChunkPager().cleanup();
                // Removes the player's character from the physics space before a new one is added.
                playerController.setEnabled(false);
            }
            terrainPagerState.cleanupAll();
            stateManager.detach(terrainPagerState);
            stateManager.detach(physicsChunkPagerState);
            physicsChunkPagerState = null;

            System.gc();
        }

        // Set up Terrain chunk pager, managing loading of chunks near the camera.  Then attach to the
        // current scene.
        NewTerrainPager chunkPager = new NewTerrainPager(terrainRootNode, terrainChunkGenerator, 3, null);

        // Sea level converted to world cell units; loadWorld from a folder sets it to 0, giving 0.
        int seaLevelWc = terrainChunkGenerator.getSeaLevel() / world.getCellSize();
        ChunkElevations chunkElevations = new ChunkElevations(CHUNK_WIDTH, CHUNK_HEIGHT, world, seaLevelWc);
        // A chunk is paged only when both the circular filter and the elevation filter accept it.
        this.pageFilter = new CircularPageFilter(chunkPager)
                .and(new ElevationPageFilter(chunkElevations, CHUNK_HEIGHT, seaLevelWc));
        chunkPager.setPageFilter(pageFilter);
        // Row 0 is the lowest chunk row; X and Z are effectively unbounded.
        chunkPager.setGridLowerBounds(new Vec3i(-Integer.MAX_VALUE, 0, -Integer.MAX_VALUE));
        chunkPager.setGridUpperBounds(new Vec3i(Integer.MAX_VALUE, ((MAX_ELEVATION / world.getCellSize()) / CHUNK_HEIGHT) + 1, Integer.MAX_VALUE));

        // Separate pager, so same filtering logic can be applied to vegetation chunks.
        NewTerrainPager chunkPagerVego = new NewTerrainPager(vegetationRootNode, terrainChunkGeneratorVego, 1, null);
        Predicate<Vec3i> pageFilterVego = new CircularPageFilter(chunkPagerVego)
                .and(new ElevationPageFilter(chunkElevations, CHUNK_HEIGHT, seaLevelWc));
        chunkPagerVego.setPageFilter(pageFilterVego);
        // The vegetation pager starts in whatever mode setDisplayVegetation last set.
        chunkPagerVego.setEnabled(displayVegetation);

        // Attached before the pager states so the texturer's chunk listeners are registered when
        // paging begins.
        attachSatelliteTexturer(chunkPager, chunkPagerVego);

        chunkPagerVego.setGridLowerBounds(new Vec3i(-Integer.MAX_VALUE, 0, -Integer.MAX_VALUE));
        chunkPagerVego.setGridUpperBounds(new Vec3i(Integer.MAX_VALUE, ((MAX_ELEVATION / world.getCellSize()) / CHUNK_HEIGHT) + 1, Integer.MAX_VALUE));

        // Assigning this field lets simpleUpdate run again.
        terrainPagerState = new TerrainPagerState(new TerrainPagerCollection(chunkPager));
        vegetationPagerState = new TerrainPagerState(new TerrainPagerCollection(chunkPagerVego));
        // Called after both states exist so it pushes the grid sizes into them.
        setChunkDistance();
        stateManager.attach(terrainPagerState);
        stateManager.attach(vegetationPagerState);

        Point startLocation = world.translateGPSToWorldCoordinate(startLocationGPS);
        // The world Point's X and Y map to camera X and Z; the elevation becomes camera Y.
        cam.setLocation(new Vector3f(startLocation.getX(), startElevation, startLocation.getY()));

        // Done after placing the camera, because enabling physics reads the camera location.
        updatePhysicsState(terrainConfig.isUsePhysics(), startElevation);

        setupCamera();
        // One unit is one cell, so the aerial perspective measures its distances in cells.
        aerialPerspectiveFilter.setWorldScale(world.getCellSize() / 1000f);
        // Sets the player position and the sky's observer latitude and altitude for the start
        // coordinate.
        moveLocation(startLocationGPS);
        // Run sky control at local mid morning.
        setDateTime(LocalDate.now(), 11);
    }

    /**
     * Requires skyControl from simpleInitApp; the month is passed zero-based, so March 5 gives 2
     * and 5.
     */
    public void setDateTime(LocalDate localDate, float hour) {
        skyControl.getSunAndStars().setHour(hour);
        skyControl.getSunAndStars().setSolarLongitude(localDate.getMonthValue() - 1, localDate.getDayOfMonth());
        this.date = localDate;
        this.hour = hour;
    }

    public float getTimeChangeRate() {
        return timeChangeRate;
    }

    public void setTimeChangeRate(float timeChangeRate) {
        // Negative rates are clamped to 0, which stops time.
        this.timeChangeRate = Math.max(0f, timeChangeRate);
    }

    /**
     * The volatile rate is read once so one frame uses one value.
     */
    private void advanceTime(float tpf) {
        final float rate = timeChangeRate;
        if (rate <= 0f || skyControl == null || date == null) {
            return;
        }
        // Rate is simulated seconds per real second, so tpf 0.016 at rate 3600 adds 57.6 s, which
        // is 0.016 h.
        float newHour = hour + (tpf * rate) / 3600f;
        LocalDate newDate = date;
        // A loop rather than one subtraction, so high rates can move several days in one frame.
        while (newHour >= 24f) {
            newHour -= 24f;
            newDate = newDate.plusDays(1);
        }
        // Within the same day only the hour is updated; a day change goes through setDateTime so
        // the solar longitude follows the new date.
        if (newDate.equals(date)) {
            skyControl.getSunAndStars().setHour(newHour);
            hour = newHour;
        } else {
            setDateTime(newDate, newHour);
        }
    }

    /**
     * Uses the BulletAppState attached in simpleInitApp; the physics pager follows the terrain
     * pager and shares its page filter, so physics only exists where terrain is paged.
     */
    private void attachPhysicsPager() {
        BulletAppState bulletAppState = stateManager.getState(BulletAppState.class);
        PhysicsSpace physicsSpace = bulletAppState.getPhysicsSpace();

        // Create a physics pager that otherwise works identically to the TerrainChunkPager
        PhysicsPager physicsPager = new PhysicsPager(physicsSpace, terrainPagerState.getTerrainPager());
        physicsPager.setPageFilter(pageFilter);

        physicsChunkPagerState = new PhysicsPagerState(physicsPager);
        stateManager.attach(physicsChunkPagerState);
    }

    public void moveLocation(Coordinate targetCoordinate) {
        Point worldCoordinate = world.translateGPSToWorldCoordinate(targetCoordinate);
        moveLocationToWorldCoordinate(worldCoordinate);
        // Degrees to radians: latitude / 90 times PI / 2, so -33.8 becomes about -0.590.
        float latitudeInRadians = (float) ((targetCoordinate.getLatitude() / 90.0) * Math.PI / 2.0);
        skyControl.getSunAndStars().setObserverLatitude(latitudeInRadians);
    }

    public void moveLocationToWorldCoordinate(Point worldCoordinate) {
        // Elevation is the world height at the point; the sky altitude is that times the cell size
        // over 1000, so height 50 with cell size 10 gives 0.5.
        float elevation = getWorld().getWorldHeight(worldCoordinate);
        playerController.moveLocationToWorldCoordinate(worldCoordinate, elevation);
        skyControl.setObserverAltitude(elevation * getWorld().getCellSize() / 1000f);
    }

    @Override
    public void simpleInitApp() {
        // The thread that ultimately calls Application.enqueue().run() for this app
        DesktopUiThreadGuard.markCurrentThreadAsRenderThread();
        // BlocksConfig must be initialised before block types are registered and before
        // setChunkDistance calls getInstance.
        BlocksConfig.initialize(assetManager);
        BlockTypes.registerCustomBlockTypes(assetManager, false);
        setPauseOnLostFocus(false);
        setChunkDistance();
        BlocksConfig.getInstance().setChunkSize(new Vec3i(CHUNK_WIDTH, CHUNK_HEIGHT, CHUNK_WIDTH));
        // Physics grid of 3 chunks on each axis.
        BlocksConfig.getInstance().setPhysicsGrid(new Vec3i(3, 3, 3));

        // TerrainChunkGenerator for the actual terrain without vegetation:
        terrainChunkGenerator = new TerrainChunkGenerator(getDetailLevel(), CHUNK_WIDTH, CHUNK_HEIGHT,
                getAssetManager(), SERVER_RESOLUTION, LOCAL_RESOLUTION);
        // The terrain generator produces blocks only and the vegetation generator vegetation only,
        // so each pager builds one layer.
        terrainChunkGenerator.addVegetation = STOCK_GROUND_UNDER_VEGETATION;
        terrainChunkGenerator.addBlocks = true;

        // TerrainChunkGenerator for the layer used exclusively for vegetation:
        terrainChunkGeneratorVego = new TerrainChunkGenerator(getDetailLevel(), CHUNK_WIDTH, CHUNK_HEIGHT,
                getAssetManager(), SERVER_RESOLUTION, LOCAL_RESOLUTION);
        terrainChunkGeneratorVego.addVegetation = true;
        terrainChunkGeneratorVego.addBlocks = false;

        // Physics of chunk collisions.
        BulletAppState bulletAppState = new BulletAppState();
        // attachPhysicsPager fetches this state from the state manager later.
        stateManager.attach(bulletAppState);

        // Mouse to do Selections
        // Define a mapping name for the mouse button (left click)
        inputManager.addMapping("mouse", new MouseButtonTrigger(0));
        // Register the click listener for the mapping
        inputManager.addListener(mouseListener, "mouse");

        // A second listener on the same mapping that forwards raw press and release to the
        // listeners, beside the click detection in mouseListener.
        this.inputManager.addListener(new ActionListener() {
            @Override
            public void onAction(String name, boolean keyPressed, float value) {
                if (name.equals("mouse")) {
                    if (keyPressed) {
                        terrain3DListeners.forEach(listener -> listener.mousePressed());
                    } else {
                        terrain3DListeners.forEach(listener -> listener.mouseReleased());
                    }
                }
            }
        }, "mouse");
        addLightSourcesAndShadows();

        skyControl =
                new SkyControlFactory().addSkyControl(assetManager, cam, blocksEngineRootNode, sun);
        aerialPerspectiveFilter = new AerialPerspectiveFilter(skyControl);
        updatePhysicalAtmosphere();
        filterPostProcessor.addFilter(aerialPerspectiveFilter);
        createProgressHUD();
        // The toggle starts from the current mode and calls setSatelliteMode when clicked.
        satelliteModeToggle = new SatelliteModeToggle(satelliteMode, this::setSatelliteMode);
        stateManager.attach(satelliteModeToggle);

        viewPort.setBackgroundColor(new ColorRGBA(0.5f, 0.6f, 0.7f, 1.0f));
        if (isOpenGl3()) {
            flyCam = new BetterFlyByCamera(getCamera());
            flyCam.registerWithInput(getInputManager());
        }

        // Set last so waiting loader threads only continue once everything above exists.
        initialised = true;
    }

    private void createProgressHUD() {
        // Starts empty; displayHudMessage positions and fills it.
        hudText = new BitmapText(guiFont);
        hudText.setSize(guiFont.getCharSet().getRenderedSize());
        hudText.setColor(ColorRGBA.White);
        hudText.setText("");
        guiNode.attachChild(hudText);
    }

    private void setChunkDistance() {
        // Grid side length in chunks, forced to an odd number.
        int chunkDistance = terrainConfig.getViewDistance() * 2 / CHUNK_SIZE_MULTIPLIER;
        if (chunkDistance % 2 == 0) {
            chunkDistance++;
        }
        Vec3i gridSize = new Vec3i(chunkDistance, Math.min(VERTICAL_CHUNK_DISTANCE, chunkDistance),
                chunkDistance);
        BlocksConfig.getInstance().setGrid(gridSize);
        if (terrainPagerState != null) {
            // Only pushed into a running state; otherwise the BlocksConfig grid is picked up when
            // the states are created.
            terrainPagerState.setGridSize(BlocksConfig.getInstance().getGrid());
        }
        if (vegetationPagerState != null) {
            // Vegetation pages a smaller square: 17 gives max(14, 5) = 14; a view distance of 1
            // gives 3, max(0, 5) = 5, then capped by min to 3 so it never exceeds the terrain
            // grid.
            int vegoDistance = Math.max(chunkDistance - 3, 5);
            vegoDistance = Math.min(vegoDistance, chunkDistance);
            Vec3i vegoGrid = new Vec3i(vegoDistance, VERTICAL_CHUNK_DISTANCE, vegoDistance);
            vegetationPagerState.getTerrainPager().setGridSize(vegoGrid);
        }
    }

    private void addLightSourcesAndShadows() {
        AmbientLight al = new AmbientLight();
        al.setColor(ColorRGBA.White);
        rootNode.addLight(al);

        sun = new DirectionalLight();
        // A mostly downward sun, normalised as DirectionalLight expects.
        sun.setDirection((new Vector3f(-0.1f, -1f, -0.1f)).normalizeLocal());
        sun.setColor(ColorRGBA.White);
        rootNode.addLight(sun);

        final int SHADOWMAP_SIZE = 1024;
        // 1024-pixel shadow map with 3 splits, tied to the same sun the sky receives.
        dlsf = new DirectionalLightShadowFilter(getAssetManager(), SHADOWMAP_SIZE, 3);
        dlsf.setShadowIntensity(0.25f);
        dlsf.setLight(sun);

        ssaoFilter = new SSAOFilter(12.94f, 10f, 0.33f, 0.61f);
        // Run straight after creating both filters so they start in the state the flags and mode
        // require.
        updateFilterEnabledStates();

        filterPostProcessor = new FilterPostProcessor(getAssetManager());
        filterPostProcessor.addFilter(dlsf);
        filterPostProcessor.addFilter(ssaoFilter);
        horizonHazeFilter = new HorizonHazeFilter();
        // The haze's lower edge follows the sky's cloud rim elevation.
        horizonHazeFilter.setHazeBottom(SkyControlFactory.getCloudRimSinElevation());
        filterPostProcessor.addFilter(horizonHazeFilter);
        viewPort.addProcessor(filterPostProcessor);
    }

    private void setupCamera() {
        // Needs flyCam from either the FlyCamAppState or the BetterFlyByCamera path.
        flyCam.setDragToRotate(true);
        flyCam.setMoveSpeed(FLYCAM_SPEED);
        cam.setFrustumFar(4000f);
        // Applies the new far plane to the camera's frustum.
        cam.onFrameChange();
    }

    /**
     * Return this app's DirectionalLightShadowFilter.
     *
     * @return pre-existing instance
     */
    public DirectionalLightShadowFilter getDirectionalLightShadowFilter() {
        return dlsf;
    }

    /**
     * Return this app's SSAOFilter.
     *
     * @return pre-existing instance
     */
    public SSAOFilter getSsaoFilter() {
        return ssaoFilter;
    }

    @Override
    public void simpleUpdate(float tpf) {
        // No world is running before startNewWorld or after endCurrentWorld.
        if (terrainPagerState == null) {
            return;
        }

        advanceTime(tpf);
        if (skyControl != null && horizonHazeFilter != null) {
            // Haze follows the sky's background colour; the moon direction is null when the sky
            // has no phase.
            ColorRGBA hazeColor = skyControl.getUpdater().getBackgroundColor();
            if (hazeColor != null) {
                horizonHazeFilter.setHazeColor(hazeColor);
            }
            horizonHazeFilter.setSunDirection(skyControl.getSunAndStars().sunDirection(null));
            horizonHazeFilter.setMoonDirection(skyControl.getPhase() == null ? null : skyControl.moonDirection(null));
        }
        Vector3f location = cam.getLocation();
        if (enabledPagers) {
            // Pager states get copies so later camera moves don't change the location they hold.
            terrainPagerState.setLocation(location.clone());
            if (vegetationPagerState != null) {
                vegetationPagerState.setLocation(location.clone());
            }
        }
        Vec3i newChunkLocation = ChunkManager.getChunkLocation(location);
        if (!newChunkLocation.equals(previousChunkLocation)) {
            previousChunkLocation = newChunkLocation;
        }

        if (physicsChunkPagerState != null && enabledPagers) {
            physicsChunkPagerState.setLocation(location);
        }

        Coordinate position = getWorld().translateWorldCoordinateToGPS((int) location.getX(),
                (int) location.getZ());
        // World height scaled by the cell size before being reported.
        float elevation = getWorld().getWorldHeight(location) * getWorld().getCellSize();
        Vec3i chunkLocation = ChunkManager.getChunkLocation(location);
        // Listeners are called every frame, even when the camera has not moved.
        notifyListeners(location, chunkLocation, position, elevation, cam.getDirection());
    }

    private void notifyListeners(Vector3f location, Vec3i chunkLocation, Coordinate position, float elevation, Vector3f direction) {
        terrain3DListeners.forEach(listener -> listener.playerMoved(location, chunkLocation, position, elevation, direction));
    }

    private void displayHudMessage(String message) {
        // Centred on the canvas with the text shifted 50 pixels left.
        hudText.setLocalTranslation(canvas.getWidth() / 2f - 50f, canvas.getHeight() / 2f, 0f);
        hudText.setText(message);
    }

    /**
     * @return current terrain geography data
     */
    public World getWorld() {
        return world;
    }

    /**
     * @param folder                folder holding the world data
     * @param runAfterOnSwingThread optional, can be null. A runnable that is executed on the AWT Event Dispatch Thread
     *                              (Swing) thread after world is initialized
     */
    public void loadWorld(File folder, Runnable runAfterOnSwingThread) {
        enqueue(() -> displayHudMessage("Loading terrain data. Please wait..."));
        new Thread(() -> {
            try {
                // Wait until the app and the player controller are initialised.
                while (!isInitialised() || !playerController.isInitialized()) {
                    Thread.sleep(100);
                }
                world = new World(folder, new AwtImageReader(Terrain3D.PNG_SCALE), new States());
                OSMTileManager osmTileManager = new LocalOSMTileManager(new OSMFeatureAdder(world, world.getBounds()), world.getBounds());
                world.getElevationRepository().setOsmTileManager(osmTileManager);
                // Folder worlds use LOCAL_RESOLUTION for terrain, SERVER_RESOLUTION for vegetation
                // and sea level 0.
                terrainChunkGenerator.initialise(world, LOCAL_RESOLUTION);
                terrainChunkGenerator.setSeaLevel(0);
                terrainChunkGeneratorVego.initialise(world, SERVER_RESOLUTION);
                terrainChunkGeneratorVego.setSeaLevel(0);
            } catch (Exception ex) {
                enqueue(() -> displayHudMessage(""));
                notifyError(ex);
                return;
            }
            Coordinate startCoordinate = world.getBounds().getCentreCoordinate();
            Point startLocation = world.translateGPSToWorldCoordinate(startCoordinate);
            // The start is the centre of the world bounds, START_ELEVATION_OFFSET above the ground
            // there.
            float startElevation = world.getWorldHeight(startLocation) + START_ELEVATION_OFFSET;
            // Some operations must be performed on the update thread:
            enqueue(() -> {
                try {
                    // The finally clears the HUD even if startNewWorld throws; the Swing callback
                    // only runs when startNewWorld returns normally.
                    startNewWorld(startCoordinate, startElevation);
                } finally {
                    enqueue(() -> displayHudMessage(""));
                }
                if (runAfterOnSwingThread != null) {
                    SwingUtilities.invokeLater(runAfterOnSwingThread);
                }
            });
        }).start();
    }

    private void notifyError(Exception ex) {
        // Printed, then passed to each listener on the loader thread.
        ex.printStackTrace();
        terrain3DListeners.forEach(listener -> listener.errorOccurred(ex));
    }

    /**
     * A press stores its time; a release counts as a click only if the satellite toggle doesn't
     * consume it, it came within mouseClickSpeed, and a world exists.
     */
    private ActionListener mouseListener = new ActionListener() {
        @Override
        public void onAction(String name, boolean keyPressed, float value) {
            if (name.equals("mouse")) {
                long currentTime = System.nanoTime();
                if (keyPressed) { // left mouse down
                    previousMouseClick = currentTime;
                } else { // left mouse up
                    if (satelliteModeToggle != null
                            && satelliteModeToggle.click(inputManager.getCursorPosition())) {
                        return;
                    }
                    long clickInterval = currentTime - previousMouseClick;
                    if (clickInterval > mouseClickSpeed * 1_000_000) {
                        return; // Assume this was a drag to move the camera instead of a target click.
                    }

                    World world = getWorld();
                    if (world == null) {
                        // No world loaded yet.
                        return;
                    }
                    // Compute the click ray on the JME thread; find the ground contact
                    // on a background thread since it can take a while
                    Vector2f click2d = inputManager.getCursorPosition();
                    // Points on the near (0) and far (1) planes under the cursor give the ray; the
                    // start is cloned so the worker thread holds its own copy.
                    Vector3f click3d = cam.getWorldCoordinates(new Vector2f(click2d.x, click2d.y), 0f).clone();
                    Vector3f dir = cam.getWorldCoordinates(new Vector2f(click2d.x, click2d.y), 1f)
                            .subtractLocal(click3d).normalizeLocal();
                    // Half the grid width plus one chunk, times 1.5: a grid of 17 gives (8 + 1) *
                    // 32 * 1.5 = 432.
                    float maxDistance = (BlocksConfig.getInstance().getGrid().x / 2 + 1)
                            * CHUNK_WIDTH * 1.5f;
                    // The ground search and the mouseClicked callbacks run on this worker thread,
                    // not the render thread; a ray that finds no ground reports nothing.
                    new Thread(() -> {
                        Vector3f contact = new TerrainRayCaster(world).findGround(click3d, dir, maxDistance);
                        if (contact == null) {
                            return;
                        }
                        Coordinate coordinate = world.translateWorldCoordinateToGPS((int) contact.x, (int) contact.z);
                        terrain3DListeners.forEach(listener -> listener.mouseClicked(coordinate));
                    }).start();
                }
            }
        }
    };

    public int getSeaLevel() {
        // The sea level given to the generator by the last loadWorld.
        return terrainChunkGenerator.getSeaLevel();
    }

    public void setRescale(int rescale) {
        // Read only by the key-based loadWorld, so set it before calling that.
        if (rescale < 1) {
            throw new IllegalArgumentException("Rescale must be positive: " + rescale);
        }
        this.rescale = rescale;
    }

    public int getRescale() {
        return rescale;
    }

    /**
     * @param worldUniqueKey        a unique key identifying this data set
     * @param countryCode           country code
     * @param startCoordinate       start location
     * @param seaLevel              sea level
     * @param runAfterOnSwingThread optional, can be null. A runnable that is executed on the AWT Event Dispatch Thread
     *                              (Swing) thread after world is initialized
     */
    public void loadWorld(String worldUniqueKey, String countryCode, Coordinate startCoordinate, int seaLevel, Runnable runAfterOnSwingThread) {
        // Unlike the folder loader, the HUD message waits for initialisation; the World is built
        // from the key, cache folder, start coordinate, rescale and country code, with online OSM
        // tiles and SERVER_RESOLUTION and the given sea level for both generators.
        new Thread(() -> {
            try {
                // Wait until the app and the player controller are initialised.
                while (!isInitialised() || !playerController.isInitialized()) {
                    Thread.sleep(100);
                }
                enqueue(() -> displayHudMessage("Loading terrain data. Please wait..."));
                world = new World(worldUniqueKey, getCacheFolder(), new AwtImageReader(PNG_SCALE), startCoordinate, rescale, countryCode);
                world.getElevationRepository()
                        .setLocalVegetationDataFolder(new File(terrainConfig.getVegetationFolder()));
                OSMTileManager osmTileManager = new OnlineOSMTileManager(world.getElevationRepository()
                        .getFileDownloader(), getCacheFolder(), world);
                world.getElevationRepository().setOsmTileManager(osmTileManager);
                terrainChunkGenerator.initialise(world, SERVER_RESOLUTION);
                terrainChunkGenerator.setSeaLevel(seaLevel);
                terrainChunkGeneratorVego.initialise(world, SERVER_RESOLUTION);
                terrainChunkGeneratorVego.setSeaLevel(seaLevel);
            } catch (Exception ex) {
                enqueue(() -> displayHudMessage(""));
                notifyError(ex);
                return;
            }
            Point startLocation = world.translateGPSToWorldCoordinate(startCoordinate);
            float startElevation = world.getWorldHeight(startLocation) + START_ELEVATION_OFFSET;
            // Some operations must be performed on the update thread:
            enqueue(() -> {
                try {
                    startNewWorld(startCoordinate, startElevation);
                } finally {
                    displayHudMessage("");
                }
                if (runAfterOnSwingThread != null) {
                    SwingUtilities.invokeLater(runAfterOnSwingThread);
                }
            });
        }).start();
    }

    /**
     * Without the override, the result is the cache subfolder of getAppFolder; both the variable
     * and the final path are printed on every call.
     */
    public static File getCacheFolder() {
        final File appDir = getAppFolder();
        File result = new File(appDir, "cache");
        // If TALVENO_TERRAIN3D_CACHEDIR is set, it replaces the default folder. The folder is
        // created if missing, and a failure to create it throws.
        String cacheOverride = System.getenv("TALVENO_TERRAIN3D_CACHEDIR");
        System.out.println("TALVENO_TERRAIN3D_CACHEDIR=" + cacheOverride);
        if (cacheOverride != null) {
            result = new File(cacheOverride);
        }
        System.out.println("Terrain3D cache folder is " + result);
        if (!result.exists()) {
            if (!result.mkdirs()) {
                throw new RuntimeException("Cache folder could not be created: " + result.getAbsolutePath());
            }
        }
        return result;
    }

    public static File getAppFolder() {
        // On Linux an environment variable can replace the folder; otherwise it is terrainexplorer
        // under the working directory.
        if (isLinux()) {
            String override = System.getenv("talveno.terrainexplorer.userdir");
            if (override != null) {
                System.out.println("Overriding app folder to " + override);
                return new File(override);
            }
            String workingFolderString = System.getProperty("user.dir");
            return new File(workingFolderString, "terrainexplorer");
        }
        AppDirs appDirs = AppDirsFactory.getInstance();
        // On other systems the site data directory for TerrainExplorer.
        return new File(appDirs.getSiteDataDir("TerrainExplorer", null, null));
    }

    /**
     * @return true if current OS is Linux
     */
    private static boolean isLinux() {
        String os = System.getProperty("os.name");
        // Case-insensitive substring match on the os.name property.
        return os.toLowerCase().contains("linux");
    }

    /**
     * Pauses or resumes the application.
     */
    public void setPaused(boolean paused) {
        // Sets the paused flag that SimpleApplication checks in its update loop.
        this.paused = paused;
    }

    public Vector3f getPlayerLocationWC() {
        // The camera location while the player controller is off, the physics character's location
        // once it is on.
        if (!playerController.isEnabled()) {
            return cam.getLocation();
        } else {
            return playerController.getPhysicsLocation();
        }
    }

    public StateCoordinateSystem getState() {
        // Needs a loaded world.
        return world.getElevationRepository().getState();
    }

    public LocalDate getDate() {
        // Null until startNewWorld first calls setDateTime.
        return date;
    }

    public float getHour() {
        return hour;
    }
}
