package talveno.minecraft.blocks;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector3f;

/**
 * Runs a PhysicsPager on the render thread while enabled. Detaching the state stops the pager and removes its bodies
 * from the physics space.
 */
public class PhysicsPagerState extends BaseAppState {
  private final PhysicsPager physicsPager;

  public PhysicsPagerState(PhysicsPager physicsPager) {
    this.physicsPager = physicsPager;
  }

  public PhysicsPager getPhysicsChunkPager() {
    return physicsPager;
  }

  public void setLocation(Vector3f location) {
    physicsPager.setLocation(location);
  }

  @Override
  public void update(float tpf) {
    physicsPager.update();
  }

  @Override
  protected void initialize(Application app) {
  }

  @Override
  protected void cleanup(Application app) {
    // Also runs after an explicit cleanup of the pager, which a second call leaves unchanged.
    physicsPager.cleanup();
  }

  @Override
  protected void onEnable() {
  }

  @Override
  protected void onDisable() {
  }
}
