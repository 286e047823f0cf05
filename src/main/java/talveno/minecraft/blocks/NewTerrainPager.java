/*
 * Keeps a grid of terrain chunks around a moving location attached to a scene node and builds them
 * on background threads. Each update() call recomputes the wanted pages when the location's chunk
 * changes or on every 30th call. It then detaches chunks that left the grid and refills a
 * nearest-first work queue. Worker threads take pages from that queue, build each chunk and its
 * meshes, and push the results onto a concurrent queue that update() drains to attach nodes.
 * Listeners hear each attach and detach, and dropped chunks have their vertex buffers freed.
 */
package talveno.minecraft.blocks;

import com.jme3.math.Vector3f;
import com.jme3.renderer.Renderer;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.util.BufferUtils;
import com.rvandoosselaer.blocks.BlocksConfig;
import com.rvandoosselaer.blocks.Chunk;
import com.rvandoosselaer.blocks.ChunkManager;
import com.rvandoosselaer.blocks.ChunkMeshGenerator;
import com.simsilica.mathd.Vec3i;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import talveno.minecraft.core.TerrainChunkGenerator;

public class NewTerrainPager {
  private static final int THREAD_PRIORITY = 3;
  private final Collection<Thread> modelGenerationThreads;
  private final Node rootNode;
  private final Renderer renderer;
  private TerrainChunkGenerator chunkGenerator;
  private Vec3i centerPage;
  private Vec3i gridSize;
  /**
   * The bounds start at the int extremes, so clamping in getPages and isCoordinateInPager has no
   * effect until a setter narrows them.
   */
  private Vec3i gridLowerBounds = new Vec3i(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
  private Vec3i gridUpperBounds = new Vec3i(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
  /**
   * A concurrent set because worker threads read it to skip pages that stopped being wanted after
   * they were queued.
   */
  private final Set<Vec3i> pagesThatShouldBeInWorld = ConcurrentHashMap.newKeySet();
  /**
   * Only touched from update() and cleanup(), never from the worker threads.
   */
  private final Set<Vec3i> pagesThatAreInWorld = new HashSet<>();
  private final Queue<ModelGenerationResult> modelGenerationResults;
  private final BlockingQueue<Vec3i> modelGenerationQueue;
  private Vector3f location = new Vector3f();
  private Predicate<Vec3i> pageFilter = x -> true;
  /**
   * Concurrent because getChunk reads it from other threads, such as the PhysicsPager worker.
   */
  private final Map<Vec3i, Chunk> chunks;
  /**
   * Counts update() calls since the last queue refresh; it is reset to 0 after each refresh.
   */
  private int queueUpdaterTick;
  private ChunkMeshGenerator meshGenerator;
  /**
   * Volatile so that worker threads see a change made on the calling thread.
   */
  private volatile boolean enabled = true;
  private final List<ChunkListener> chunkListeners = new ArrayList<>();

  /**
   * @param rootNode The rootnode we're attaching stuff to
   * @param numberOfThreads How many threads we're willing to use at once
   */
  public NewTerrainPager(Node rootNode, TerrainChunkGenerator chunkGenerator, int numberOfThreads, Renderer renderer) {
    this.rootNode = rootNode;
    this.renderer = renderer;
    this.chunkGenerator = chunkGenerator;
    gridSize = BlocksConfig.getInstance().getGrid();

    this.meshGenerator = BlocksConfig.getInstance().getChunkMeshGenerator();
    modelGenerationResults = new ConcurrentLinkedQueue<>();
    modelGenerationQueue = new LinkedBlockingQueue<>();
    chunks = new ConcurrentHashMap<>();
    // The threads start here, but they block on the empty queue until the first update() fills it.
    modelGenerationThreads = createGenerationThreads(numberOfThreads);

    for (Thread thread : modelGenerationThreads) {
      thread.start();
    }
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * The second argument is used as the world z coordinate, and y is fixed at 0, so only the
   * horizontal extent of the grid is tested. It needs update() to have run once so that centerPage
   * is set.
   */
  public boolean isCoordinateInPager(int worldX, int worldY) {
    Vec3i chunk = ChunkManager.getChunkLocation(new Vector3f(worldX, 0, worldY));
    int minX = Math.max(centerPage.x - ((gridSize.x - 1) / 2), gridLowerBounds.x);
    int maxX = Math.min(centerPage.x + ((gridSize.x - 1) / 2), gridUpperBounds.x);
    int minZ = Math.max(centerPage.z - ((gridSize.z - 1) / 2), gridLowerBounds.z);
    int maxZ = Math.min(centerPage.z + ((gridSize.z - 1) / 2), gridUpperBounds.z);
    return chunk.x >= minX && chunk.x <= maxX && chunk.z >= minZ && chunk.z <= maxZ;
  }

  private Collection<Thread> createGenerationThreads(int numberOfThreads) {
    Collection<Thread> result = new ArrayList<>();
    for (int i = 0; i < numberOfThreads; i++) {
      result.add(createGenerationThread());
    }
    return result;
  }

  public void update() {
    updateCenterPage();
    attachAvailablePages();
  }

  /**
   * Drains every finished result in one call, so a burst of completed pages is attached within a
   * single frame.
   */
  private void attachAvailablePages() {
    for (ModelGenerationResult model = modelGenerationResults.poll();
         model != null;
         model = modelGenerationResults.poll()) {
      attachPage(model);
    }
  }

  // The wanted pages may have changed since this page was queued for generation,
  // so chunks of pages that should not be in the world are disposed
  private void attachPage(ModelGenerationResult model) {
    // A page can be queued again at a refresh while a worker is still building it, so a second
    // result for an attached page is thrown away.
    if (pagesThatAreInWorld.contains(model.page)) {
      disposeChunk(model.chunk);
      return;
    }

    if (pagesThatShouldBeInWorld.contains(model.page)) {
      // A null chunk attaches nothing and the page stays out of pagesThatAreInWorld, so the next
      // refresh queues it again.
      if (model.chunk != null) {
        rootNode.attachChild(model.chunk.getNode());
        chunks.put(model.page, model.chunk);
        pagesThatAreInWorld.add(model.page);

        for (ChunkListener listener : chunkListeners) {
          listener.chunkAttached(model.page, model.chunk);
        }

        // Blocks are cleared only after the listeners run, so they can still read the chunk's
        // blocks during chunkAttached.
        model.chunk.setBlocks(null);
      }
    } else if (model.chunk != null) {
      disposeChunk(model.chunk);
    }
  }

  /**
   * Frees the render meshes under the chunk node and the collision mesh before the chunk's own
   * cleanup.
   */
  private void disposeChunk(Chunk chunk) {
    if (chunk == null) {
      return;
    }

    Node node = chunk.getNode();
    if (node != null) {
      disposeSpatial(node);
    }

    Mesh collisionMesh = chunk.getCollisionMesh();
    if (collisionMesh != null) {
      disposeMesh(collisionMesh);
    }

    chunk.cleanup();
  }

  /**
   * Walks the scene graph depth-first and frees the mesh of each Geometry leaf it reaches.
   */
  private void disposeSpatial(Spatial spatial) {
    if (spatial instanceof Node) {
      for (Spatial child : ((Node) spatial).getChildren()) {
        disposeSpatial(child);
      }
    } else if (spatial instanceof Geometry) {
      disposeMesh(((Geometry) spatial).getMesh());
    }
  }

  /**
   * The GPU-side buffer is deleted before its direct memory is destroyed, and the GPU step is
   * skipped when no renderer was given.
   */
  private void disposeMesh(Mesh mesh) {
    for (VertexBuffer vertexBuffer : mesh.getBufferList()) {
      if (renderer != null) {
        renderer.deleteBuffer(vertexBuffer);
      }

      if (vertexBuffer.getData() != null) {
        BufferUtils.destroyDirectBuffer(vertexBuffer.getData());
      }
    }
  }

  // Queues are refreshed when the center page changes and every 30 ticks
  private void updateCenterPage() {
    queueUpdaterTick++;
    Vec3i newCenterPage = ChunkManager.getChunkLocation(location);
    // For example, on the 30th call with the player standing still the tick is 30, 30 % 30 is 0,
    // so the queues are refreshed anyway.
    if (queueUpdaterTick % 30 == 0 || !Objects.equals(newCenterPage, centerPage)) {
      setCenterPage(newCenterPage);
      updateQueues();
      queueUpdaterTick = 0;
    }
  }

  private void updateQueues() {
    Set<Vec3i> allPages = getPages();

    // Apply the filter to get an up-to-date list of pages that should remain
    Set<Vec3i> newPages = allPages.stream().filter(pageFilter).collect(Collectors.toSet());

    // Not yet generated pages should be dropped immediately
    pagesThatShouldBeInWorld.retainAll(newPages);

    // The set is updated in place rather than replaced, because workers hold a reference to it.
    // Together with retainAll it ends equal to newPages.
    pagesThatShouldBeInWorld.addAll(newPages);

    // Update which pages need to be deleted
    Set<Vec3i> pagesToDelete = new HashSet<>(pagesThatAreInWorld);
    // Pages that are attached but no longer wanted are detached here.
    pagesToDelete.removeAll(pagesThatShouldBeInWorld);
    for (Vec3i page : pagesToDelete) {
      detachPage(page);
      pagesThatAreInWorld.remove(page);
    }

    // Update the list of pages that need to be generated
    Set<Vec3i> pagesToGenerate = new HashSet<>(pagesThatShouldBeInWorld);
    // Pages already attached are not built again. Pages a worker is still building do get
    // re-queued, and the duplicate result is disposed in attachPage.
    pagesToGenerate.removeAll(pagesThatAreInWorld);
    List<Vec3i> pagesToGenerateList = new ArrayList<>(pagesToGenerate);
    // Nearest pages come first. With center (0,0,0), page (1,0,2) has a squared distance of 5 and
    // goes before (2,2,0) at 8.
    pagesToGenerateList.sort(Comparator.comparingInt(vec -> vec.getDistanceSq(centerPage)));

    // Pending work is replaced wholesale, but pages already taken by a worker still finish.
    modelGenerationQueue.clear();
    modelGenerationQueue.addAll(pagesToGenerateList);
  }

  private void detachPage(Vec3i page) {
    Chunk chunk = chunks.remove(page);
    if (chunk != null) {
      rootNode.detachChild(chunk.getNode());

      for (ChunkListener listener : chunkListeners) {
        listener.chunkDetached(page, chunk);
      }

      disposeChunk(chunk);
    }
  }

  private Set<Vec3i> getPages() {
    // centerPage is null until the first update(), so nothing is wanted before then.
    if (centerPage == null || gridSize == null) {
      return Collections.emptySet();
    }

    // A grid with gridSize of 3 spans the center page and one page on each side
    // So the offset from the center is (Size-1) / 2

    int minX = Math.max(centerPage.x - ((gridSize.x - 1) / 2), gridLowerBounds.x);
    // For example, gridSize.x 5 and center x 10 give x from 8 to 12, and a lower bound of 9 trims
    // this to 9 through 12. An even size such as 4 gives an offset of 1, so only 3 columns.
    int maxX = Math.min(centerPage.x + ((gridSize.x - 1) / 2), gridUpperBounds.x);
    int minY = Math.max(centerPage.y - ((gridSize.y - 1) / 2), gridLowerBounds.y);
    int maxY = Math.min(centerPage.y + ((gridSize.y - 1) / 2), gridUpperBounds.y);
    int minZ = Math.max(centerPage.z - ((gridSize.z - 1) / 2), gridLowerBounds.z);
    int maxZ = Math.min(centerPage.z + ((gridSize.z - 1) / 2), gridUpperBounds.z);

    Set<Vec3i> pages = new HashSet<>();
    for (int x = minX; x <= maxX; x++) {
      for (int y = minY; y <= maxY; y++) {
        for (int z = minZ; z <= maxZ; z++) {
          pages.add(new Vec3i(x, y, z));
        }
      }
    }
    return pages;
  }

  private void setCenterPage(Vec3i centerPage) {
    this.centerPage = centerPage;
  }

  public void setPageFilter(Predicate<Vec3i> pageFilter) {
    this.pageFilter = pageFilter;
  }

  /**
   * Each worker loops until interrupted. It takes the nearest queued page, builds the chunk,
   * creates its node and collision mesh, and hands the result to update() through the results
   * queue.
   */
  private Thread createGenerationThread() {
    Thread result = new Thread(() -> {
      while (true) {
        try {
          // While disabled, the worker only polls the flag every 500 ms and does not take queued
          // pages.
          if (!enabled) {
            Thread.sleep(500);
            continue;
          }

          Vec3i nextPage = modelGenerationQueue.take();
          // The page may have left the wanted set after it was queued, so no work is spent on it.
          if (!pagesThatShouldBeInWorld.contains(nextPage)) {
            continue;
          }

          Chunk chunk = chunkGenerator.generate(nextPage);
          meshGenerator.createAndSetNodeAndCollisionMesh(chunk);

          ModelGenerationResult model = new ModelGenerationResult(nextPage, chunk);
          modelGenerationResults.add(model);

        } catch (InterruptedException e) {
          // An interrupt during sleep or take ends the thread, which is how cleanup() stops it.
          return;
        }
      }
    });
    // Daemon threads do not keep the JVM alive, and priority 3 is below the normal priority of 5.
    result.setDaemon(true);
    result.setPriority(THREAD_PRIORITY);
    result.setName("TerrainGeneration");

    return result;
  }

  /**
   * Counts queued pages plus finished but unattached results. Pages a worker is building at that
   * moment are not counted.
   */
  public int getOutstandingChunkCount() {
    return modelGenerationQueue.size() + modelGenerationResults.size();
  }

  public int getPagesThatShouldBeInWorldCount() {
    return pagesThatShouldBeInWorld.size();
  }

  public int getModelGenerationQueueSize() {
    return modelGenerationQueue.size();
  }

  public int getModelGenerationResultsSize() {
    return modelGenerationResults.size();
  }

  /**
   * Stops the workers, then detaches and disposes every attached chunk, notifying listeners for
   * each.
   */
  public void cleanup() {
    for (Thread thread : modelGenerationThreads) {
      thread.interrupt();
    }

    pagesThatAreInWorld.forEach(this::detachPage);
  }

  public void setLocation(Vector3f location) {
    this.location = location;
  }

  public Vector3f getLocation() {
    return location;
  }

  public Vec3i getGridSize() {
    return gridSize;
  }

  public void setGridSize(Vec3i gridSize) {
    this.gridSize = gridSize;
  }

  public Vec3i getCenterPage() {
    return centerPage;
  }

  public void setGridLowerBounds(Vec3i gridLowerBounds) {
    this.gridLowerBounds = gridLowerBounds;
  }

  public void setGridUpperBounds(Vec3i gridUpperBounds) {
    this.gridUpperBounds = gridUpperBounds;
  }

  public Chunk getChunk(Vec3i page) {
    return chunks.get(page);
  }

  public void addChunkListener(ChunkListener listener) {
    this.chunkListeners.add(listener);
  }

  public void removeChunkListener(ChunkListener listener) {
    this.chunkListeners.remove(listener);
  }

  /**
   * Carries a built chunk from a worker to update(). The chunk is null-checked when it is
   * attached.
   */
  private static class ModelGenerationResult {
    private final Vec3i page;
    private final Chunk chunk;

    public ModelGenerationResult(Vec3i page, Chunk chunk) {
      this.page = page;
      this.chunk = chunk;
    }
  }

  /**
   * Both callbacks run on the thread that calls update() or cleanup(). chunkAttached runs before
   * the blocks are cleared, and chunkDetached runs before the chunk is disposed.
   */
  public interface ChunkListener {
    void chunkAttached(Vec3i page, Chunk chunk);

    void chunkDetached(Vec3i page, Chunk chunk);
  }
}
