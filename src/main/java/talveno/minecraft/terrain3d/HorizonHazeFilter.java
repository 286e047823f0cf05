/*
 * Post-processing filter that draws haze near the horizon, using the HorizonHaze material and the
 * scene depth texture. initFilter builds the material and seeds the colour, bottom and blend
 * parameters. preFrame then pushes the camera's frustum tangents and basis vectors on every frame,
 * along with the sun and moon gap parameters. The gap setters only change Gap state, which reaches
 * the material on the next preFrame. The colour and bottom setters write straight through once the
 * material exists.
 */
package talveno.minecraft.terrain3d;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.post.Filter;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;

public class HorizonHazeFilter extends Filter {

   private static final String MATERIAL_DEFINITION = "MatDefs/HorizonHaze.j3md";

   private final ColorRGBA hazeColor = new ColorRGBA(0.5f, 0.6f, 0.7f, 1f);
   private float hazeBottom = 0f;
   /**
    * Sent to the shader under the parameter name HorizonBlend.
    */
   private float hazeThickness = 0.087f;

   private Camera camera;

   /**
    * Holds right/near and top/near of the frustum, and is reused each frame instead of allocating
    * a new vector.
    */
   private final Vector2f viewTan = new Vector2f();
   private final Vector3f camRight = new Vector3f();

   // A circular no-haze gap around a body in the sky: fully clear inside `innerRadius` (radians from the body's
   // centre), blending back to haze out to `outerRadius`, and back to normal haze once the body is not in the sky.
   // `prefix` matches the material parameter names.
   private static class Gap {
      final String prefix;
      float innerRadius;
      float outerRadius;
      /**
       * Defaults to pointing straight down. With visible false, apply sends a strength of 0, so
       * this value has no effect until a direction is set.
       */
      final Vector3f direction = new Vector3f(0f, -1f, 0f);
      boolean visible;
      /**
       * x holds cos(outer) and y holds cos(inner). Because outer is larger than inner, x is less
       * than y. For example, with the sun's 3 and 7 degrees, x ≈ 0.9925 and y ≈ 0.9986.
       */
      final Vector2f cosines = new Vector2f();

      Gap(String prefix, float innerDegrees, float outerDegrees) {
         this.prefix = prefix;
         this.innerRadius = innerDegrees * FastMath.DEG_TO_RAD;
         this.outerRadius = outerDegrees * FastMath.DEG_TO_RAD;
      }

      void apply(Material mat) {
         cosines.set(FastMath.cos(outerRadius), FastMath.cos(innerRadius));
         // Fade the gap out as the body sinks below the horizon.
         float sinInner = FastMath.sin(innerRadius);
         // For a unit direction with a 3 degree inner radius (sin ≈ 0.0523), a body on the horizon
         // (y = 0) gives (0 + 0.0523) / 0.0523 = 1. At y = -0.0523 it gives 0, and saturate clamps
         // everything above into 0..1, so the gap fades over one inner radius below the horizon.
         float strength = visible ? FastMath.saturate((direction.y + sinInner) / sinInner) : 0f;
         mat.setVector3(prefix + "Direction", direction);
         mat.setVector2(prefix + "Gap", cosines);
         mat.setFloat(prefix + "GapStrength", strength);
      }
   }

   /**
    * The constructor takes degrees: the sun is clear within 3 degrees and blends back to haze by
    * 7, the moon within 2.5 and by 5.
    */
   private final Gap sunGap = new Gap("Sun", 3f, 7f);
   private final Gap moonGap = new Gap("Moon", 2.5f, 5f);

   public HorizonHazeFilter() {
      super("HorizonHazeFilter");
   }

   @Override
   protected boolean isRequiresDepthTexture() {
      // Asks the filter framework to render and supply the scene depth texture to this filter's
      // material.
      return true;
   }

   @Override
   protected void initFilter(AssetManager manager, RenderManager renderManager, ViewPort vp, int w, int h) {
      camera = vp.getCamera();
      material = new Material(manager, MATERIAL_DEFINITION);
      material.setColor("HazeColor", hazeColor);
      material.setFloat("HazeBottom", hazeBottom);
      material.setFloat("HorizonBlend", hazeThickness);
      // Fills the camera and gap parameters right away, so the first frame does not render before
      // preFrame has set them.
      updateCameraParameters();
   }

   @Override
   protected Material getMaterial() {
      return material;
   }

   @Override
   protected void preFrame(float tpf) {
      updateCameraParameters();
   }

   private void updateCameraParameters() {
      // Both stay null until initFilter runs, so calls made before then do nothing.
      if (material == null || camera == null) {
         return;
      }

      float near = camera.getFrustumNear();
      // For a symmetric frustum these are the tangents of the horizontal and vertical half field
      // of view. With near 1 and right 0.414, the x tangent is about tan 22.5 degrees.
      viewTan.set(camera.getFrustumRight() / near, camera.getFrustumTop() / near);
      // getLeft writes the left vector into camRight, and negating it in place yields the right
      // vector without allocating.
      camera.getLeft(camRight).negateLocal();

      material.setVector2("ViewTan", viewTan);
      material.setVector3("CamRight", camRight);
      material.setVector3("CamUp", camera.getUp());
      material.setVector3("CamDirection", camera.getDirection());
      sunGap.apply(material);
      moonGap.apply(material);
   }

   // Pass the direction to the body's centre (towards the sun/moon), or null while it is not in the sky.
   public void setSunDirection(Vector3f direction) {
      setGapDirection(sunGap, direction);
   }

   public void setMoonDirection(Vector3f direction) {
      setGapDirection(moonGap, direction);
   }

   private static void setGapDirection(Gap gap, Vector3f direction) {
      // A null direction only hides the gap; the last known direction is kept for the next time
      // the body appears.
      gap.visible = direction != null;
      if (direction != null) {
         gap.direction.set(direction);
      }
   }

   // Angular radii, in radians. Applied on the next preFrame.
   public void setSunGapRadii(float innerRadius, float outerRadius) {
      // These take radians, unlike the Gap constructor, which converts from degrees.
      sunGap.innerRadius = innerRadius;
      sunGap.outerRadius = outerRadius;
   }

   public void setMoonGapRadii(float innerRadius, float outerRadius) {
      moonGap.innerRadius = innerRadius;
      moonGap.outerRadius = outerRadius;
   }

   public void setHazeColor(ColorRGBA color) {
      hazeColor.set(color);
      if (material != null) {
         material.setColor("HazeColor", hazeColor);
      }
   }

   /**
    * Takes the sine of the elevation angle at which the haze starts, not the angle itself.
    */
   public void setHazeBottom(float sinElevation) {
      hazeBottom = sinElevation;
      if (material != null) {
         material.setFloat("HazeBottom", hazeBottom);
      }
   }
}
