/*
 * Bakes a satellite image texture for each horizontal column of terrain chunks on background
 * threads and puts per-column copies of the block materials, carrying that texture, onto the
 * chunks' geometries. Chunk listener callbacks create and drop Column records. requestTexture puts
 * a BakeJob on a priority queue ordered by squared distance from the camera's column. Worker
 * threads bake each job and hand it back through a results queue, which update drains a few at a
 * time to build textures and assign materials. Failed or reduced-resolution bakes are retried with
 * a growing delay. Setting blend to 0 or changing zoom releases every texture.
 */
package talveno.minecraft.core.satellite;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.asset.AssetManager;
import com.jme3.material.MatParamTexture;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.math.Vector4f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.texture.image.ImageRaster;
import com.jme3.util.BufferUtils;
import com.rvandoosselaer.blocks.BlocksConfig;
import com.rvandoosselaer.blocks.Chunk;
import com.simsilica.mathd.Vec3i;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;

import talveno.minecraft.blocks.NewTerrainPager;
import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.World;

public class SatelliteChunkTexturer extends BaseAppState implements NewTerrainPager.ChunkListener {

    private static final String MATERIAL_DEFINITION = "MatDefs/SatelliteTerrain.j3md";
    private static final String UNSHADED_MATERIAL_DEFINITION = "Common/MatDefs/Misc/Unshaded.j3md";
    /**
     * Limits how many finished bakes are turned into textures per frame; the
     * rest wait for later frames.
     */
    private static final int MAX_TEXTURES_APPLIED_PER_FRAME = 8;
    /**
     * Retry delay starts here and doubles with each retry up to the cap: 30 s, 60 s, 120 s, 240 s,
     * 480 s, then 600 s from the sixth retry on.
     */
    private static final long FIRST_RETRY_DELAY_MS = 30_000;
    private static final long MAX_RETRY_DELAY_MS = 10 * 60_000;
    private static final float SIDE_SHADE = 0.75f;
    private static final int ANISOTROPY = 4;
    /**
     * Upper bound used by calculateTexelsPerCell, which keeps each column's texture size bounded
     * however high the zoom.
     */
    private static final int MAX_TEXELS_PER_CELL = 8;
    /**
     * Number of background bake threads.
     */
    private static final int WORKER_COUNT = 8;

    /**
     * At zoom 17 a cell gets cellSize texels per side; each zoom level above or
     * below doubles or halves that. The result is clamped to
     * 1..MAX_TEXELS_PER_CELL.
     */
    public static int calculateTexelsPerCell(int cellSize, int zoom) {
        // The zoom test keeps the shift count non-negative. With cellSize 2: zoom 18 gives 4, zoom
        // 19 gives 8, zoom 20 gives 16 clamped to 8, zoom 15 gives 2 >> 2 = 0 raised to 1.
        int texelsPerCell = zoom >= 17 ? cellSize << (zoom - 17)
                : cellSize >> (17 - zoom);
        return Math.max(1, Math.min(MAX_TEXELS_PER_CELL, texelsPerCell));
    }

    /**
     * State for one chunk column at (x, z) in chunk units. All vertical pages with the same x and
     * z share it. Materials are cloned per block type and per column because each clone holds this
     * column's texture. texture stays null until the first usable bake. pendingJob holds at most
     * one outstanding job, and retryAt of 0 means no retry is scheduled.
     */
    private static final class Column {

        final int x;
        final int z;
        final Map<Vec3i, Chunk> groundChunks = new HashMap<>();
        final Map<Vec3i, Chunk> vegetationChunks = new HashMap<>();
        final Map<Vec3i, BitSet> vegetationCoverage = new HashMap<>();
        final Map<String, Material> groundMaterials = new HashMap<>();
        final Map<String, Material> vegetationMaterials = new HashMap<>();
        Texture2D texture;
        Texture2D maskTexture;
        BakeJob pendingJob;
        long retryAt;
        int retries;

        Column(int x, int z) {
            this.x = x;
            this.z = z;
        }

        /**
         * Builds a new list, ground materials first, on every call.
         */
        List<Material> allMaterials() {
            List<Material> materials = new ArrayList<>(groundMaterials.values());
            materials.addAll(vegetationMaterials.values());
            return materials;
        }
    }

    /**
     * Ordered by ascending priority, so take on the queue returns the job nearest the camera
     * first. cancelled and result are volatile because one thread writes them and another reads
     * them: the render thread sets cancelled, and a worker writes result.
     */
    private static final class BakeJob implements Comparable<BakeJob> {

        final Column column;
        final SatelliteTextureBaker.Footprint footprint;
        final int zoom;
        final int texelsPerCell;
        /**
         * Changed only while the job is out of the queue; updateCameraColumn drains the queue
         * first, since altering a key inside a PriorityBlockingQueue would break its ordering.
         */
        int priority;
        volatile boolean cancelled;
        /**
         * Null after a bake means the bake threw.
         */
        volatile SatelliteTextureBaker.Result result;

        BakeJob(Column column, SatelliteTextureBaker.Footprint footprint, int zoom, int texelsPerCell,
                int priority) {
            this.column = column;
            this.footprint = footprint;
            this.zoom = zoom;
            this.texelsPerCell = texelsPerCell;
            this.priority = priority;
        }

        @Override
        public int compareTo(BakeJob other) {
            return Integer.compare(priority, other.priority);
        }
    }

    private final World world;
    private final int chunkWidth;
    private final int chunkHeight;
    private final SatelliteTileProvider tileProvider;
    /**
     * zoom, texelsPerCell and textureCoordinateTransform are always recomputed together by
     * setResolution.
     */
    private int zoom;
    private int texelsPerCell;
    private Vector4f textureCoordinateTransform;

    private final Map<Long, Column> columns = new HashMap<>();
    /**
     * One prototype per block type, cloned for each column. It holds the transform for the current
     * resolution, so setZoom clears it.
     */
    private final Map<String, Material> prototypeMaterials = new HashMap<>();
    /**
     * Block types whose stock material cannot be converted, remembered so the check runs once per
     * type. It is not cleared on zoom change.
     */
    private final Set<String> unsupportedTypes = new HashSet<>();

    private final PriorityBlockingQueue<BakeJob> jobs = new PriorityBlockingQueue<>();
    private final Queue<BakeJob> results = new ConcurrentLinkedQueue<>();
    private final List<Thread> workers = new ArrayList<>();
    private AssetManager assetManager;
    private float blend;
    private boolean vegetationMaskEnabled;
    /**
     * Long.MIN_VALUE means the camera column is not yet known; distanceSq then gives 0 for every
     * column.
     */
    private long cameraColumn = Long.MIN_VALUE;

    /**
     * A separate listener object lets the vegetation pager's callbacks reach the vegetation
     * methods, while this class itself receives the ground pager's callbacks.
     */
    private final NewTerrainPager.ChunkListener vegetationListener = new NewTerrainPager.ChunkListener() {
        @Override
        public void chunkAttached(Vec3i pagePosition, Chunk chunk) {
            vegetationChunkAttached(pagePosition, chunk);
        }

        @Override
        public void chunkDetached(Vec3i pagePosition, Chunk chunk) {
            vegetationChunkDetached(pagePosition, chunk);
        }
    };

    public SatelliteChunkTexturer(World world, int chunkWidth, int chunkHeight,
                                  int zoom,
                                  SatelliteTileProvider tileProvider, float blend) {
        this.world = world;
        this.chunkWidth = chunkWidth;
        this.chunkHeight = chunkHeight;
        this.tileProvider = tileProvider;
        // Blend is clamped to 0..1 before setResolution derives the texel and transform values
        // from the zoom.
        this.blend = clampBlend(blend);
        setResolution(zoom);
    }

    public int getZoom() {
        return zoom;
    }

    /** Changes bake resolution and discards all textures made at the old one. */
    public void setZoom(int zoom) {
        if (zoom == this.zoom) {
            return;
        }
        // Releasing first cancels pending jobs, restores stock materials and frees textures, and
        // clearing the prototypes makes new ones pick up the new transform. A bake already taken
        // by a worker still finishes, but applyResults drops it because the column's pendingJob no
        // longer matches.
        jobs.clear();
        for (Column column : columns.values()) {
            releaseColumn(column);
        }
        prototypeMaterials.clear();
        setResolution(zoom);
        if (isActive()) {
            for (Column column : columns.values()) {
                requestTexture(column);
            }
        }
    }

    private void setResolution(int zoom) {
        this.zoom = zoom;
        this.texelsPerCell = calculateTexelsPerCell(world.getCellSize(), zoom);
        float[] transform = SatelliteTextureBaker.getTextureCoordinateTransform(chunkWidth, texelsPerCell);
        this.textureCoordinateTransform = new Vector4f(transform[0], transform[1], transform[2], transform[3]);
    }

    @Override
    protected void initialize(Application application) {
        this.assetManager = application.getAssetManager();
        for (int i = 0; i < WORKER_COUNT; i++) {
            Thread worker = new Thread(this::runWorker, "SatelliteTextures-" + i);
            // Daemon threads do not keep the JVM alive at exit.
            worker.setDaemon(true);
            // Keep baking below the render thread's priority.
            worker.setPriority(Thread.NORM_PRIORITY - 3);
            worker.start();
            workers.add(worker);
        }
    }

    @Override
    protected void cleanup(Application application) {
        // A worker blocked in take returns at once; a worker in the middle of a bake exits at its
        // next loop check.
        workers.forEach(Thread::interrupt);
        workers.clear();
        for (Column column : columns.values()) {
            releaseColumn(column);
            // releaseColumn leaves the mask texture alone, so free it here.
            if (column.maskTexture != null) {
                disposeTexture(column.maskTexture);
            }
        }
        columns.clear();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    /**
     * Sets the satellite blend. Going to 0 releases all textures, leaving 0
     * requests them again; otherwise only the material parameter changes.
     */
    public void setBlend(float blend) {
        float previous = this.blend;
        this.blend = clampBlend(blend);
        if (previous == this.blend) {
            return;
        }
        // clampBlend turns every input at or below zero into exactly 0f, so these equality tests
        // see every switch between off and on.
        if (previous == 0f) {
            // Textures were released while inactive; bake them again.
            for (Column column : columns.values()) {
                requestTexture(column);
            }
        } else if (this.blend == 0f) {
            jobs.clear();
            for (Column column : columns.values()) {
                releaseColumn(column);
            }
        } else {
            // Both branches above already handle the switches between off and on. Here only the
            // cached clones need the new value, and clones made later read the blend field
            // directly.
            for (Column column : columns.values()) {
                for (Material material : column.allMaterials()) {
                    material.setFloat("Blend", this.blend);
                }
            }
        }
    }

    private boolean isActive() {
        return blend > 0f;
    }

    /** Listener for the vegetation pager; tracks vegetation chunks per column. */
    public NewTerrainPager.ChunkListener getVegetationListener() {
        return vegetationListener;
    }

    /** Toggles the vegetation-derived mask on the ground materials. Cheap:
     *  updates the cached per-column materials; no re-bake. */
    public void setVegetationMaskEnabled(boolean enabled) {
        // Materials created later get the current setting through getColumnMaterial.
        if (enabled == vegetationMaskEnabled) {
            return;
        }
        vegetationMaskEnabled = enabled;
        for (Column column : columns.values()) {
            for (Material material : column.groundMaterials.values()) {
                updateMask(column, material);
            }
        }
    }

    @Override
    public void chunkAttached(Vec3i pagePosition, Chunk chunk) {
        // The key uses only x and z, so the first page attached in a column creates it and later
        // pages at other heights join it.
        Column column = columns.computeIfAbsent(columnKey(pagePosition.x, pagePosition.z),
                ignored -> new Column(pagePosition.x, pagePosition.z));
        column.groundChunks.put(pagePosition, chunk);
        chunkAdded(column, chunk, false);
    }

    @Override
    public void chunkDetached(Vec3i pagePosition, Chunk chunk) {
        Column column = columns.get(columnKey(pagePosition.x, pagePosition.z));
        if (column == null) {
            return;
        }
        column.groundChunks.remove(pagePosition);
        removeIfUnused(column);
    }

    private void vegetationChunkAttached(Vec3i pagePosition, Chunk chunk) {
        Column column = columns.computeIfAbsent(columnKey(pagePosition.x, pagePosition.z),
                ignored -> new Column(pagePosition.x, pagePosition.z));
        column.vegetationChunks.put(pagePosition, chunk);
        // Coverage is kept per page and merged across the whole column by updateCoverage.
        column.vegetationCoverage.put(pagePosition, VegetationCoverage.fromChunk(chunk, chunkWidth, chunkHeight));
        updateCoverage(column);
        chunkAdded(column, chunk, true);
    }

    private void vegetationChunkDetached(Vec3i pagePosition, Chunk chunk) {
        Column column = columns.get(columnKey(pagePosition.x, pagePosition.z));
        if (column == null) {
            return;
        }
        column.vegetationChunks.remove(pagePosition);
        // Rebuild the mask only if this page contributed coverage.
        if (column.vegetationCoverage.remove(pagePosition) != null) {
            updateCoverage(column);
        }
        removeIfUnused(column);
    }

    /**
     * When texturing is off, nothing happens. If the column already has a texture, the new chunk
     * gets materials at once. Otherwise a bake is requested only if none is running and no retry
     * is waiting, so a new chunk does not cut a backoff short.
     */
    private void chunkAdded(Column column, Chunk chunk, boolean vegetation) {
        if (!isActive()) {
            return;
        }
        if (column.texture != null) {
            applyMaterials(column, chunk, vegetation);
        } else if (column.pendingJob == null && column.retryAt == 0L) {
            requestTexture(column);
        }
    }

    private void removeIfUnused(Column column) {
        // A column is released only once neither pager holds any of its pages. The mask is
        // disposed here because releaseColumn leaves it.
        if (column.groundChunks.isEmpty() && column.vegetationChunks.isEmpty()) {
            releaseColumn(column);
            if (column.maskTexture != null) {
                disposeTexture(column.maskTexture);
                column.maskTexture = null;
            }
            columns.remove(columnKey(column.x, column.z));
        }
    }

    /**
     * The new mask goes into the materials before the old one is disposed, so no material keeps a
     * freed texture. Empty coverage gives a null mask, and updateMask then clears the parameters.
     */
    private void updateCoverage(Column column) {
        BitSet coverage = VegetationCoverage.union(column.vegetationCoverage.values());
        Texture2D previous = column.maskTexture;
        column.maskTexture = coverage.isEmpty() ? null : createMaskTexture(coverage);
        for (Material material : column.groundMaterials.values()) {
            updateMask(column, material);
        }
        if (previous != null) {
            disposeTexture(previous);
        }
    }

    private void updateMask(Column column, Material material) {
        // The mask is applied only when the toggle is on and the column has coverage.
        boolean useMask = vegetationMaskEnabled && column.maskTexture != null;
        if (useMask) {
            material.setTexture("VegetationMask", column.maskTexture);
            material.setBoolean("UseVegetationMask", true);
        } else {
            material.clearParam("UseVegetationMask");
            material.clearParam("VegetationMask");
        }
    }

    /**
     * The image is chunkWidth texels on each side, so the mask must hold chunkWidth² bytes. Each
     * byte is copied into R, G and B with opaque alpha, so width 32 gives 1024 bytes and a
     * 4096-byte buffer. Linear colour space keeps the values free of gamma conversion, and nearest
     * filtering keeps cell edges sharp.
     */
    private Texture2D createMaskTexture(BitSet coverage) {
        byte[] mask = VegetationCoverage.toMask(coverage, chunkWidth);
        ByteBuffer data = BufferUtils.createByteBuffer(mask.length * 4);
        for (byte value : mask) {
            data.put(value).put(value).put(value).put((byte) 0xFF);
        }
        // flip rewinds the position to 0 so the whole buffer is read from the start.
        data.flip();
        Image image = new Image(Image.Format.RGBA8, chunkWidth, chunkWidth, data, ColorSpace.Linear);
        Texture2D texture = new Texture2D(image);
        texture.setMinFilter(Texture.MinFilter.NearestNoMipMaps);
        texture.setMagFilter(Texture.MagFilter.Nearest);
        texture.setWrap(Texture.WrapMode.EdgeClamp);
        return texture;
    }

    @Override
    public void update(float tpf) {
        if (!isActive()) {
            // Jobs finished while off are dropped; releaseColumn already cleared their columns'
            // pendingJob.
            results.clear();
            return;
        }
        // The camera column is updated first so retries queued this frame get a current distance.
        updateCameraColumn();
        requestDueRetries();
        applyResults();
    }

    /** Re-prioritises queued jobs by distance when the camera enters another column. */
    private void updateCameraColumn() {
        var location = getApplication().getCamera().getLocation();
        // floorDiv rounds negatives down: with width 32, x = -1 falls in column -1, where plain
        // division would give 0.
        int cx = Math.floorDiv((int) Math.floor(location.x), chunkWidth);
        int cz = Math.floorDiv((int) Math.floor(location.z), chunkWidth);
        long key = columnKey(cx, cz);
        if (key == cameraColumn) {
            return;
        }
        cameraColumn = key;
        // Jobs are drained, re-scored and re-added, because changing a priority while a job sits
        // in the queue would break its ordering. A job a worker takes during this is not affected.
        List<BakeJob> outstanding = new ArrayList<>();
        jobs.drainTo(outstanding);
        for (BakeJob job : outstanding) {
            job.priority = distanceSq(job.column);
        }
        jobs.addAll(outstanding);
    }

    private void requestDueRetries() {
        long now = System.currentTimeMillis();
        for (Column column : columns.values()) {
            // A retry fires only when its time has passed and no job is outstanding.
            if (column.retryAt != 0L && now >= column.retryAt && column.pendingJob == null) {
                requestTexture(column);
            }
        }
    }

    private void applyResults() {
        for (int i = 0; i < MAX_TEXTURES_APPLIED_PER_FRAME; i++) {
            BakeJob job = results.poll();
            if (job == null) {
                break;
            }
            // Stale results are skipped. The column may have been removed and recreated as a new
            // object, or released, which cleared pendingJob, or given a newer job. Cancelled jobs
            // that were baked anyway end up here.
            Column column = columns.get(columnKey(job.column.x, job.column.z));
            if (column != job.column || column.pendingJob != job) {
                continue;
            }
            column.pendingJob = null;

            if (job.result == null) {
                // Bake failed; try again later.
                scheduleRetry(column);
                continue;
            }
            // A reduced-resolution result is shown now, and a retry is scheduled to fetch a better
            // one. A full result ends retries, though the retry count is left as it is until the
            // column is released.
            if (job.result.isFullResolution()) {
                column.retryAt = 0L;
            } else {
                scheduleRetry(column);
            }
            Texture2D oldTexture = column.texture;
            column.texture = createTexture(job.result);
            if (oldTexture == null) {
                // First texture for this column: give its chunks the satellite materials.
                for (Chunk chunk : column.groundChunks.values()) {
                    applyMaterials(column, chunk, false);
                }
                for (Chunk chunk : column.vegetationChunks.values()) {
                    applyMaterials(column, chunk, true);
                }
            } else {
                // Swap the texture in the existing materials, then free the old one.
                for (Material material : column.allMaterials()) {
                    material.setTexture("SatelliteMap", column.texture);
                }
                disposeTexture(oldTexture);
            }
        }
    }

    private void scheduleRetry(Column column) {
        // The shift is capped at 8, so 30000 << 8 = 7,680,000 ms cannot overflow and the cap then
        // limits it to 600,000. With retries 2 the delay is 120,000 ms.
        long delay = Math.min(MAX_RETRY_DELAY_MS, FIRST_RETRY_DELAY_MS << Math.min(column.retries, 8));
        column.retries++;
        column.retryAt = System.currentTimeMillis() + delay;
    }

    private void requestTexture(Column column) {
        if (column.pendingJob != null) {
            return;
        }
        // Clearing retryAt stops requestDueRetries from firing again for the same column. The job
        // records the zoom and texels of this moment and the column's current distance.
        column.retryAt = 0L;
        BakeJob job = new BakeJob(column, calculateFootprint(column), zoom, texelsPerCell,
                distanceSq(column));
        column.pendingJob = job;
        jobs.add(job);
    }

    private SatelliteTextureBaker.Footprint calculateFootprint(Column column) {
        // Samples the column's four corners in world blocks, with z in the outer loop, and
        // converts each through GPS to Web Mercator pixel coordinates at the job's zoom. The eight
        // values are the x,y pairs of those corners. With a positive chunkWidth each loop runs
        // exactly twice: width 32 and column (2, -1) give corners (64,-32), (96,-32), (64,0),
        // (96,0).
        int x0 = column.x * chunkWidth;
        int z0 = column.z * chunkWidth;
        double[] pixels = new double[8];
        int index = 0;
        for (int dz = 0; dz <= chunkWidth; dz += chunkWidth) {
            for (int dx = 0; dx <= chunkWidth; dx += chunkWidth) {
                Coordinate gps = world.translateWorldCoordinateToGPS(x0 + dx, z0 + dz);
                pixels[index++] = WebMercator.longitudeToPixelX(gps.getLongitude(), zoom);
                pixels[index++] = WebMercator.latitudeToPixelY(gps.getLatitude(), zoom);
            }
        }
        return new SatelliteTextureBaker.Footprint(-0.5, 0.5, chunkWidth, pixels);
    }

    /**
     * A worker skips cancelled jobs and bakes with the zoom and texels stored in the job, so a
     * zoom change does not mix resolutions within one bake. Every job it bakes goes to results,
     * even a failed one, so the render thread can schedule a retry.
     */
    private void runWorker() {
        while (!Thread.currentThread().isInterrupted()) {
            BakeJob job;
            try {
                job = jobs.take();
            } catch (InterruptedException exception) {
                return;
            }
            if (job.cancelled) {
                continue;
            }
            try {
                job.result = SatelliteTextureBaker.bake(job.footprint, job.zoom, chunkWidth, job.texelsPerCell,
                        tileProvider, true);
            } catch (RuntimeException exception) {
                System.out.println("Could not create satellite texture for chunk column " + job.column.x +
                        "," + job.column.z);
                exception.printStackTrace();
                job.result = null;
            }
            results.add(job);
        }
    }

    /**
     * Chunks without a node are skipped. Geometry names are treated as block type names, and types
     * with no converted material keep their stock material.
     */
    private void applyMaterials(Column column, Chunk chunk, boolean vegetation) {
        Node node = chunk.getNode();
        if (node == null) {
            return;
        }
        for (Spatial child : node.getChildren()) {
            if (!(child instanceof Geometry geometry)) {
                continue;
            }
            Material material = getColumnMaterial(column, geometry.getName(), vegetation);
            if (material != null) {
                geometry.setMaterial(material);
            }
        }
    }

    /** Puts the stock block materials back on geometries that use this column's materials. */
    private void restoreMaterials(Column column) {
        restoreMaterials(column.groundChunks.values(), column.groundMaterials);
        restoreMaterials(column.vegetationChunks.values(), column.vegetationMaterials);
    }

    /**
     * Only geometries currently wearing one of this column's materials are reset, to the registry
     * material for their name. This needs the material maps intact, so it runs before
     * releaseColumn clears them.
     */
    private static void restoreMaterials(Collection<Chunk> chunks, Map<String, Material> materials) {
        for (Chunk chunk : chunks) {
            Node node = chunk.getNode();
            if (node == null) {
                continue;
            }
            for (Spatial child : node.getChildren()) {
                if (!(child instanceof Geometry geometry) || !materials.containsValue(geometry.getMaterial())) {
                    continue;
                }
                geometry.setMaterial(BlocksConfig.getInstance().getTypeRegistry().get(geometry.getName()));
            }
        }
    }

    /**
     * Materials are cached per type and per column. A new clone gets the column texture and the
     * current blend. Only ground materials get the vegetation mask.
     */
    private Material getColumnMaterial(Column column, String type, boolean vegetation) {
        Map<String, Material> materials = vegetation ? column.vegetationMaterials : column.groundMaterials;
        Material material = materials.get(type);
        if (material != null) {
            return material;
        }

        Material prototype = getPrototypeMaterial(type);
        if (prototype == null) {
            return null;
        }
        material = prototype.clone();
        material.setTexture("SatelliteMap", column.texture);
        material.setFloat("Blend", blend);
        if (!vegetation) {
            updateMask(column, material);
        }
        materials.put(type, material);
        return material;
    }

    private Material getPrototypeMaterial(String type) {
        Material prototype = prototypeMaterials.get(type);
        // Both outcomes are cached: successes in prototypeMaterials and failures in
        // unsupportedTypes.
        if (prototype != null || unsupportedTypes.contains(type)) {
            return prototype;
        }

        Material stock = BlocksConfig.getInstance().getTypeRegistry().get(type);
        MatParamTexture colorMap = stock == null ? null : stock.getTextureParam("ColorMap");
        // A type is converted only if its stock material exists, uses the Unshaded definition, has
        // a ColorMap and has blending off.
        if (stock == null || !UNSHADED_MATERIAL_DEFINITION.equals(stock.getMaterialDef().getAssetName()) ||
                colorMap == null || stock.getAdditionalRenderState().getBlendMode() != RenderState.BlendMode.Off) {
            unsupportedTypes.add(type);
            return null;
        }

        prototype = new Material(assetManager, MATERIAL_DEFINITION);
        prototype.setTexture("ColorMap", colorMap.getTextureValue());
        if (stock.getParam("VertexColor") != null && Boolean.TRUE.equals(stock.getParam("VertexColor").getValue())) {
            prototype.setBoolean("VertexColor", true);
        }
        prototype.setVector3("StockAverage", calculateAverageColour(colorMap.getTextureValue()));
        prototype.setVector4("SatelliteTransform", textureCoordinateTransform);
        prototype.setFloat("SideShade", SIDE_SHADE);
        prototype.setFloat("ChunkWidth", chunkWidth);
        // Copying the stock render state keeps settings such as face culling the same as the
        // block's own material.
        prototype.getAdditionalRenderState().set(stock.getAdditionalRenderState());
        prototypeMaterials.put(type, prototype);
        return prototype;
    }

    private static Vector3f calculateAverageColour(Texture texture) {
        // Mid grey is returned if the raster cannot be read.
        Vector3f result = new Vector3f(0.5f, 0.5f, 0.5f);
        try {
            Image image = texture.getImage();
            ImageRaster raster = ImageRaster.create(image);
            ColorRGBA colour = new ColorRGBA();
            double red = 0;
            double green = 0;
            double blue = 0;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    raster.getPixel(x, y, colour);
                    red += colour.r;
                    green += colour.g;
                    blue += colour.b;
                }
            }
            double area = (double) image.getWidth() * image.getHeight();
            // Each channel is the mean over all pixels, floored at 0.05; an all-black texture
            // therefore gives (0.05, 0.05, 0.05).
            result.set((float) Math.max(0.05, red / area), (float) Math.max(0.05, green / area),
                    (float) Math.max(0.05, blue / area));
        } catch (RuntimeException exception) {
            // Keep the neutral fallback should texture internals differ.
            System.out.println("Could not calculate average colour of " + texture + ": " + exception.getMessage());
        }
        return result;
    }

    private Texture2D createTexture(SatelliteTextureBaker.Result result) {
        ByteBuffer data = BufferUtils.createByteBuffer(result.getRgba());
        // Unlike the linear mask, the baked image is tagged sRGB. It is square, with the side
        // length taken from the result.
        Image image = new Image(Image.Format.RGBA8, result.getSize(), result.getSize(), data, ColorSpace.sRGB);
        Texture2D texture = new Texture2D(image);
        texture.setMinFilter(Texture.MinFilter.Trilinear);
        texture.setMagFilter(Texture.MagFilter.Bilinear);
        texture.setWrap(Texture.WrapMode.EdgeClamp);
        texture.setAnisotropicFilter(ANISOTROPY);
        return texture;
    }

    private void releaseColumn(Column column) {
        // Cancelling lets a worker skip the job if it has not taken it yet. Clearing pendingJob
        // makes applyResults drop it if it is already being baked.
        if (column.pendingJob != null) {
            column.pendingJob.cancelled = true;
            column.pendingJob = null;
        }
        column.retryAt = 0L;
        column.retries = 0;
        // Stock materials are restored before the maps are cleared and before the texture is
        // freed, so no geometry is left pointing at a freed texture.
        restoreMaterials(column);
        column.groundMaterials.clear();
        column.vegetationMaterials.clear();
        if (column.texture != null) {
            disposeTexture(column.texture);
            column.texture = null;
        }
    }

    private void disposeTexture(Texture2D texture) {
        Image image = texture.getImage();
        image.dispose();
        // Free the direct buffer explicitly instead of waiting for GC.
        ByteBuffer data = image.getData(0);
        if (data != null) {
            BufferUtils.destroyDirectBuffer(data);
        }
        // An empty data list leaves the image with no reference to the destroyed buffer.
        image.setData(new ArrayList<ByteBuffer>());
    }

    private int distanceSq(Column column) {
        // The key holds x in its high 32 bits and z in its low 32. With the camera in column (1,
        // 2), column (4, -2) gives 3² + 4² = 25.
        int cx = (int) (cameraColumn >> 32);
        int cz = (int) cameraColumn;
        if (cameraColumn == Long.MIN_VALUE) {
            return 0;
        }
        int dx = column.x - cx;
        int dz = column.z - cz;
        return dx * dx + dz * dz;
    }

    private static long columnKey(int x, int z) {
        // Masking z stops sign extension from overwriting x: z = -1 unmasked would set all 64
        // bits. With x = -1 and z = 5 the key is 0xFFFFFFFF00000005.
        return ((long) x << 32) | ((long) z & 0xFFFF_FFFFL);
    }

    private static float clampBlend(float blend) {
        return Math.max(0f, Math.min(1f, blend));
    }
}
