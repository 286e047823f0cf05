/*
 * jME app state that moves a first-person player. Key bindings set held-key flags in onAction, and
 * each update turns those flags plus the camera direction into a walk direction for a Bullet
 * CharacterControl, then puts the camera at the body's physics location. A three-value FlyingState
 * sets gravity. WAITING_TO_WALK hovers without gravity until the physics mesh under the player is
 * paged in, and update then switches it to WALKING. enablePlayerInteraction creates and registers
 * the CharacterControl that the movement code acts on, and while flying with ground hugging on, a
 * GroundFollower sets the height above the terrain.
 */
package talveno.minecraft.terrain3d;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.bullet.BulletAppState;
import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.collision.shapes.CapsuleCollisionShape;
import com.jme3.bullet.control.CharacterControl;
import com.jme3.input.InputManager;
import com.jme3.input.KeyInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.rvandoosselaer.blocks.ChunkManager;

import talveno.minecraft.blocks.PhysicsPagerState;
import talveno.minecraft.core.GroundFollower;
import talveno.minecraft.core.Point;

public class PlayerController extends BaseAppState implements ActionListener {
   private CharacterControl player;

   /**
    * Used both as the walking gravity and as the fall speed of the character.
    */
   private static final float PLAYER_GRAVITY = 30f;
   private FlyingState flyingState;
   /**
    * These scratch vectors are overwritten every frame to avoid per-frame allocation.
    */
   private Vector3f camDir = new Vector3f();
   private Vector3f camLeft = new Vector3f();
   private Vector3f walkDirection = new Vector3f();
   private final GroundFollower groundFollower = new GroundFollower();

   /**
    * Held-key flags written by onAction and read by playerUpdate. The flags higher and lower are
    * only ever set while the state is FLYING or WAITING_TO_WALK.
    */
   private boolean left = false
         , right = false
         , up = false
         , down = false
         , higher = false
         , lower = false;

   public PlayerController(boolean enabled) {
      super();
      setEnabled(enabled);
   }

   @Override
   public void onAction(String binding, boolean isPressed, float tpf) {
      if (binding.equals("Left")) {
         left = isPressed;
      } else if (binding.equals("Right")) {
         right = isPressed;
      } else if (binding.equals("Up")) {
         up = isPressed;
      } else if (binding.equals("Down")) {
         down = isPressed;
      } else if (binding.equals("Jump")) {
         // Releasing Space clears the ascent in any state.
         if (!isPressed) {
            higher = false;
         }
         // While walking, Space is a physics jump. While flying or waiting to walk, it holds an
         // ascent instead.
         if (isPressed && flyingState == FlyingState.WALKING) {
            if (isUsePhysics()) {
               player.jump();
            }
         }
         if (isPressed && (flyingState == FlyingState.FLYING || flyingState == FlyingState.WAITING_TO_WALK)) {
            higher = true;
         }
      } else if (binding.equals("Enter")) {
         if (isPressed) {
            // Toggles modes: WALKING goes to FLYING, and both FLYING and WAITING_TO_WALK go to
            // WALKING.
            setFlying(flyingState == FlyingState.WALKING ? FlyingState.FLYING : FlyingState.WALKING);
         }
      } else if (binding.equals("Shift")) {
         // Shift pressed while walking leaves lower false, so it cannot be used to descend on
         // foot.
         lower = isPressed && (flyingState == FlyingState.FLYING || flyingState == FlyingState.WAITING_TO_WALK);
      }

   }

   private void playerUpdate(Vector3f loc, float tpf) {
      // 1. Prevent the player from falling through the ground.
      if (flyingState == FlyingState.WALKING
            && (loc.getY() < getWorldHeight(loc) - 2f || getWorldHeight(loc) <= 0f)) {
         // Rescue while walking: more than 2 below the ground, or the height is not known yet
         // (<= 0). The player switches to flying and is lifted to 1 above the ground. While
         // waiting to walk there is no gravity, so the player hovers until update() switches it.
         setFlying(FlyingState.FLYING);
         player.setPhysicsLocation(new Vector3f(loc.getX(), getWorldHeight(loc) + 1f, loc.getZ()));
      }

      // 2. Determine the player's X/Z movement direction and speed, then calculate the
      // raw physics engine X/Y/Z values that can produce that.
      float speed = flyingState == FlyingState.FLYING ? 0.4f : 0.15f;
      Vector3f direction = getCamera().getDirection().clone();
      // When not walking, the vertical component is dropped so looking up or down does not climb;
      // only higher and lower change height. The vector is not renormalised. For example, pitched
      // 60 degrees down, the horizontal length is 0.5, so flying forward moves 0.2 instead of 0.4.
      if (flyingState != FlyingState.WALKING) {
         direction.setY(0);
      }
      camDir.set(direction.multLocal(speed));
      camLeft.set(getCamera().getLeft()).multLocal(speed);
      walkDirection.set(0, 0, 0);

      if (left) {
         walkDirection.addLocal(camLeft);
      }
      if (right) {
         // negate returns a new vector, so camLeft keeps its value.
         walkDirection.addLocal(camLeft.negate());
      }
      if (up) {
         walkDirection.addLocal(camDir);
      }
      if (down) {
         walkDirection.addLocal(camDir.negate());
      }
      if (higher) {
         walkDirection.setY(speed);
      }
      // This check runs after the higher one, so if both flags are set the player descends.
      if (lower) {
         walkDirection.setY(-speed);
      }

      if (player != null) {
         player.setWalkDirection(walkDirection);

         if (flyingState == FlyingState.FLYING && isGroundHugging()) {
            // While flying with ground hugging on, let the ground follower adjust the height above the terrain.
            Vector3f newLocation = player.getPhysicsLocation();
            float groundHeight = getTerrain3D().getWorld().getWorldHeightIfAvailable(newLocation, false);

            boolean movedHorizontally = left || right || up || down;
            // The follower is told whether a vertical key is held and whether the player moved
            // horizontally, so it can decide how to adjust the height above groundHeight.
            float newY = groundFollower.apply(groundHeight, newLocation.getY(), higher || lower, movedHorizontally, tpf);
            newLocation.setY(newY);
            player.setPhysicsLocation(newLocation);
         } else {
            // Clears follower state whenever hugging is not active, so stale state is not applied
            // when hugging resumes.
            groundFollower.reset();
         }
         // The camera location becomes the input to playerUpdate in the next update, so the camera
         // carries the player position between frames.
         getCamera().setLocation(player.getPhysicsLocation());
      }
   }

   private void setFlying(FlyingState flyingState) {
      // Without physics the state never changes from the FLYING value set in initialize.
      if (!isUsePhysics()) {
         return;
      }
      this.flyingState = flyingState;
      player.setGravity(flyingState == FlyingState.WALKING ? PLAYER_GRAVITY : 0);
      if (flyingState != FlyingState.WALKING) {
         // Zeroing the velocity stops any fall or jump in progress when gravity is switched off.
         player.getCharacter().setLinearVelocity(Vector3f.ZERO);
      }
   }

   public void enablePlayerInteraction(Point startLocation, float elevation, int cellSize) {
      // A cellSize of 2 or more gives a capsule radius and height of 1. A smaller cellSize, such
      // as 1, gives 2 for both.
      float height = cellSize >= 2 ? 1 : 2; // larger cells use a smaller capsule
      CapsuleCollisionShape capsuleShape = new CapsuleCollisionShape(height, height, 1);
      // The second argument is the step height, 0.05.
      player = new CharacterControl(capsuleShape, 0.05f);
      player.setJumpSpeed(10);
      player.setFallSpeed(PLAYER_GRAVITY);
      getPhysicsSpace().add(player);
      // Gravity stays off until update sees the physics mesh loaded under the start point, so the
      // player does not fall through terrain that is not yet built.
      setFlying(FlyingState.WAITING_TO_WALK);

      // The Point's Y becomes the world Z, and the elevation becomes the world Y.
      player.setPhysicsLocation(new Vector3f(startLocation.getX(), elevation, startLocation.getY()));
      groundFollower.reset();
      setEnabled(true);
   }

   public void moveLocationToWorldCoordinate(Point worldCoordinate, float elevation) {
      // A flying player is placed 20 above the given elevation, and any other state 3 above it.
      int heightAboveGround = flyingState == FlyingState.FLYING ? 20 : 3;
      Vector3f newLocation = new Vector3f(worldCoordinate.getX(), elevation + heightAboveGround, worldCoordinate.getY());
      if(isUsePhysics()){
         // Moving while walking switches to WAITING_TO_WALK, so the player does not fall before
         // the mesh at the new spot is paged in.
         if(flyingState == FlyingState.WALKING){
            setFlying(FlyingState.WAITING_TO_WALK);
         }
         player.setPhysicsLocation(newLocation);
      }
      groundFollower.reset();
      // The camera moves even when physics is off, because in that case it is the only thing
      // holding the position.
      getCamera().setLocation(newLocation);
   }

   private void setUpKeys() {
      getInputManager().addMapping("Left", new KeyTrigger(KeyInput.KEY_A));
      getInputManager().addMapping("Right", new KeyTrigger(KeyInput.KEY_D));
      getInputManager().addMapping("Up", new KeyTrigger(KeyInput.KEY_W));
      getInputManager().addMapping("Down", new KeyTrigger(KeyInput.KEY_S));
      getInputManager().addMapping("Jump", new KeyTrigger(KeyInput.KEY_SPACE));
      getInputManager().addMapping("Enter", new KeyTrigger(KeyInput.KEY_RETURN));
      getInputManager().addMapping("Shift", new KeyTrigger(KeyInput.KEY_LSHIFT));
      getInputManager().addListener(this, "Left");
      getInputManager().addListener(this, "Right");
      getInputManager().addListener(this, "Up");
      getInputManager().addListener(this, "Down");
      getInputManager().addListener(this, "Jump");
      getInputManager().addListener(this, "Enter");
      getInputManager().addListener(this, "Shift");
   }

   private InputManager getInputManager() {
      return getApplication().getInputManager();
   }

   private float getWorldHeight(Vector3f loc) {
      return getTerrain3D().getWorld().getWorldHeight(loc);
   }

   private Camera getCamera() {
      return getApplication().getCamera();
   }

   private boolean isUsePhysics() {
      return getTerrain3D().getTerrainConfig().isUsePhysics();
   }

   private boolean isGroundHugging() {
      return getTerrain3D().getTerrainConfig().isGroundHugging();
   }

   @Override
   public void update(float tpf) {
      super.update(tpf);
      Vector3f location = getCamera().getLocation();
      playerUpdate(location, tpf);
      // Uses the ground height under the camera, so the chunk checked is the one at ground level
      // below the player, not at the flying altitude.
      Vector3f meshLocation = new Vector3f(location.getX(), getWorldHeight(location), location.getZ());
      if (flyingState == FlyingState.WAITING_TO_WALK && isPhysicsMeshLoaded(meshLocation)) {
         setFlying(FlyingState.WALKING);
      }
   }

   private boolean isPhysicsMeshLoaded(Vector3f meshLocation) {
      // Requires a PhysicsPagerState to be attached. The point is mapped to its chunk coordinate,
      // and the check asks whether that page is in the physics mesh.
      return getStateManager().getState(PhysicsPagerState.class).getPhysicsChunkPager().isPageInPhysicsMesh(ChunkManager.getChunkLocation(meshLocation));
   }

   private PhysicsSpace getPhysicsSpace() {
      BulletAppState physicsState = getStateManager().getState(BulletAppState.class);
      return physicsState.getPhysicsSpace();
   }

   @Override
   protected void initialize(Application application) {
      setUpKeys();
      // Starts in FLYING, and enablePlayerInteraction later moves it to WAITING_TO_WALK.
      flyingState = FlyingState.FLYING;
   }

   @Override
   protected void cleanup(Application application) {
   }

   @Override
   protected void onEnable() {
   }

   @Override
   protected void onDisable() {
      // Takes the character out of the physics space. enablePlayerInteraction adds a new control
      // when called again.
      getPhysicsSpace().remove(player);
   }

   private Terrain3D getTerrain3D() {
      // The cast requires the running application to be a Terrain3D.
      return (Terrain3D) getApplication();
   }

   public Vector3f getPhysicsLocation() {
      return player.getPhysicsLocation();
   }

   enum FlyingState {
      FLYING, WALKING, WAITING_TO_WALK
   }
}
