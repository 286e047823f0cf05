package talveno.minecraft.blocks;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector3f;
import com.simsilica.mathd.Vec3i;

/**
 * Runs a NewTerrainPager on the render thread: each update refreshes its pages around the last location given and
 * attaches the chunks the workers have finished. Detaching the state stops the pager and removes its chunks.
 */
public class TerrainPagerState extends BaseAppState {
  private final TerrainPagerCollection pagers;

  public TerrainPagerState(TerrainPagerCollection pagers) {
    this.pagers = pagers;
  }

  public NewTerrainPager getTerrainPager() {
    return pagers.getTerrainPager();
  }

  public void setGridSize(Vec3i gridSize) {
    getTerrainPager().setGridSize(gridSize);
  }

  public void setLocation(Vector3f location) {
    getTerrainPager().setLocation(location);
  }

  /**
   * Stops the pager's worker threads and disposes its chunks. Safe to call more than once.
   */
  public void cleanupAll() {
    getTerrainPager().cleanup();
  }

  @Override
  public void update(float tpf) {
    getTerrainPager().update();
  }

  @Override
  protected void initialize(Application app) {
  }

  @Override
  protected void cleanup(Application app) {
    cleanupAll();
  }

  @Override
  protected void onEnable() {
  }

  @Override
  protected void onDisable() {
  }
}
