/*
 * Keeps static physics bodies for the terrain pages near a location in a physics space, reusing
 * the chunks that NewTerrainPager has already attached. update() refreshes the wanted pages in a
 * grid sized from the physics grid config, removes bodies that left it, and queues the rest
 * nearest-first. One worker thread turns each chunk's collision mesh into a rigid body, and
 * update() adds at most one finished body per call.
 */
package talveno.minecraft.blocks;

import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.collision.shapes.MeshCollisionShape;
import com.jme3.bullet.objects.PhysicsRigidBody;
import com.jme3.math.Vector3f;
import com.jme3.scene.Mesh;
import com.rvandoosselaer.blocks.BlocksConfig;
import com.rvandoosselaer.blocks.Chunk;
import com.rvandoosselaer.blocks.ChunkManager;
import com.simsilica.mathd.Vec3i;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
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

public class PhysicsPager {
  private static final int THREAD_PRIORITY = 3;
  /**
   * A single worker, unlike NewTerrainPager's configurable pool.
   */
  private final Thread modelGenerationThread;
  private Vec3i centerPage;
  private final Vec3i gridSize;
  private Vec3i gridLowerBounds = new Vec3i(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
  private Vec3i gridUpperBounds = new Vec3i(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
  /**
   * Concurrent because the worker reads it to skip stale pages, while the attached set is only
   * used by update() and cleanup().
   */
  private final Set<Vec3i> pagesThatShouldBeInPhysicsSpace = ConcurrentHashMap.newKeySet();
  private final Set<Vec3i> pagesThatAreInPhysicsSpace = new HashSet<>();
  private final Queue<ModelGenerationResult> modelGenerationResults;
  private final BlockingQueue<Vec3i> modelGenerationQueue;
  private Vector3f location = new Vector3f();
  private Predicate<Vec3i> pageFilter = x -> true;
  /**
   * A plain HashMap, read and written only from update() and cleanup().
   */
  private final Map<Vec3i, PhysicsRigidBody> physicsRigidBodies;
  private final PhysicsSpace physicsSpace;
  private final NewTerrainPager terrainPager;
  private int queueUpdaterTick;

  public PhysicsPager(PhysicsSpace physicsSpace, NewTerrainPager terrainPager) {
    this.terrainPager = terrainPager;
    this.physicsSpace = physicsSpace;

    // Fixed at construction; there is no setter, unlike the terrain grid.
    this.gridSize = BlocksConfig.getInstance().getPhysicsGrid();

    modelGenerationResults = new ConcurrentLinkedQueue<>();
    modelGenerationQueue = new LinkedBlockingQueue<>();
    physicsRigidBodies = new HashMap<>();
    modelGenerationThread = createGenerationThread();

    modelGenerationThread.start();
  }

  public void update() {
    updateCenterPage();
    attachNextPage();
  }

  public boolean isPageInPhysicsMesh(Vec3i page) {
    return pagesThatAreInPhysicsSpace.contains(page);
  }

  /**
   * Adds only one result per call, which spreads the cost of adding bodies over several frames.
   */
  private void attachNextPage() {
    ModelGenerationResult model = modelGenerationResults.poll();
    if (model == null) {
      return;
    }

    // Results for pages no longer wanted, or already present, are dropped; their bodies were never
    // added to the space.
    if (pagesThatShouldBeInPhysicsSpace.contains(model.page) && !pagesThatAreInPhysicsSpace.contains(model.page)) {

      if (model.physicsRigidBody != null) {

        physicsSpace.addCollisionObject(model.physicsRigidBody);
        physicsRigidBodies.put(model.page, model.physicsRigidBody);
      }
      // A page with no body, because its mesh has no triangles, is still marked present so it is
      // not queued again.
      pagesThatAreInPhysicsSpace.add(model.page);
    }
  }

  private void updateCenterPage() {
    queueUpdaterTick++;
    Vec3i newCenterPage = ChunkManager.getChunkLocation(location);
    // Refreshes when the location's chunk changes or on every 30th call, the same schedule as the
    // terrain pager.
    if (!Objects.equals(newCenterPage, centerPage) || queueUpdaterTick % 30 == 0) {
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
    pagesThatShouldBeInPhysicsSpace.retainAll(newPages);

    // Updated in place together with retainAll, so the worker never sees the set emptied and
    // refilled.
    pagesThatShouldBeInPhysicsSpace.addAll(newPages);

    // Update which pages need to be deleted
    Set<Vec3i> pagesToDelete = new HashSet<>(pagesThatAreInPhysicsSpace);
    pagesToDelete.removeAll(pagesThatShouldBeInPhysicsSpace);
    for (Vec3i page : pagesToDelete) {
      detachPage(page);
      pagesThatAreInPhysicsSpace.remove(page);
    }

    // Update the list of pages that need to be generated
    Set<Vec3i> pagesToGenerate = new HashSet<>(pagesThatShouldBeInPhysicsSpace);
    pagesToGenerate.removeAll(pagesThatAreInPhysicsSpace);
    List<Vec3i> pagesToGenerateList = new ArrayList<>(pagesToGenerate);
    // Nearest pages to the center are built first, by squared distance.
    pagesToGenerateList.sort(Comparator.comparingInt(vec -> vec.getDistanceSq(centerPage)));

    modelGenerationQueue.clear();
    modelGenerationQueue.addAll(pagesToGenerateList);
  }

  /**
   * Only pages with a body have something to remove from the space.
   */
  private void detachPage(Vec3i page) {
    PhysicsRigidBody physicsRigidBody = physicsRigidBodies.remove(page);
    if (physicsRigidBody != null) {
      physicsSpace.removeCollisionObject(physicsRigidBody);
    }
  }

  private Set<Vec3i> getPages() {
    if (centerPage == null || gridSize == null) {
      return Collections.emptySet();
    }

    // A grid with gridSize of 3 spans the center page and one page on each side
    // So the offset from the center is (Size-1) / 2

    int minX = Math.max(centerPage.x - ((gridSize.x - 1) / 2), gridLowerBounds.x);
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
   * Loops until interrupted, building one rigid body per queued page from the terrain pager's
   * attached chunk.
   */
  private Thread createGenerationThread() {
    Thread result = new Thread(() -> {
      while (true) {
        try {
          Vec3i nextPage = modelGenerationQueue.take();

          if (!pagesThatShouldBeInPhysicsSpace.contains(nextPage)) {
            continue;
          }

          // The terrain chunk may not be attached yet. The page is then skipped and queued again
          // at the next refresh, which happens at least every 30 updates.
          Chunk chunk = terrainPager.getChunk(nextPage);
          if (chunk == null) {
            continue;
          }

          PhysicsRigidBody physicsRigidBody = null;
          Mesh collisionMesh = chunk.getCollisionMesh();
          // Empty collision meshes get no body, so pages with no solid surface add nothing to the
          // physics space.
          if (collisionMesh.getTriangleCount() >= 1) {
            // A mass of 0 makes the body static, and it is placed at the chunk's world location.
            physicsRigidBody = new PhysicsRigidBody(new MeshCollisionShape(collisionMesh), 0.0f);
            physicsRigidBody.setPhysicsLocation(chunk.getWorldLocation());
          }

          ModelGenerationResult model = new ModelGenerationResult(nextPage, physicsRigidBody);
          modelGenerationResults.add(model);
        } catch (InterruptedException e) {
          return;
        }
      }
    });
    result.setDaemon(true);
    result.setPriority(THREAD_PRIORITY);
    result.setName("PhysicsRigidBodyGeneration");

    return result;
  }

  /**
   * Stops the worker, then removes every body added so far from the physics space.
   */
  public void cleanup() {
    modelGenerationThread.interrupt();

    pagesThatAreInPhysicsSpace.forEach(this::detachPage);
  }

  public void setLocation(Vector3f location) {
    this.location = location;
  }

  public Vector3f getLocation() {
    return location;
  }

  private static class ModelGenerationResult {
    private final Vec3i page;
    private final PhysicsRigidBody physicsRigidBody;

    public ModelGenerationResult(Vec3i page, PhysicsRigidBody physicsRigidBody) {
      this.page = page;
      this.physicsRigidBody = physicsRigidBody;
    }
  }
}
