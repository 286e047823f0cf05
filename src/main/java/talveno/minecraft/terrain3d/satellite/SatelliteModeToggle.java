/*
 * Draws two stacked radio-button options, "Satellite" and "Raw", in the lower-right corner of the
 * GUI, with the chosen one highlighted. It does not read input itself: the owner passes cursor
 * positions to click(), which changes the selection and notifies the listener only when the mode
 * actually changes. initialize builds both options under one shared node, onEnable and onDisable
 * attach and detach that node from the GUI node, and update repositions the buttons whenever the
 * camera size changes. A mode set before initialization is stored and applied once the options
 * exist.
 */
package talveno.minecraft.terrain3d.satellite;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapFont;
import com.jme3.font.BitmapText;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.plugins.AWTLoader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

public class SatelliteModeToggle extends BaseAppState {
	private static final String UNSHADED_MATERIAL_DEFINITION = "Common/MatDefs/Misc/Unshaded.j3md";
	private static final float BUTTON_WIDTH = 105;
	private static final float BUTTON_HEIGHT = 28;
	private static final float BUTTON_GAP = 2;
	private static final float MARGIN = 10;
	private static final float RADIO_CENTRE_X = 15;
	private static final int RADIO_IMAGE_SIZE = 16;
	private static final float RADIO_OUTER_RADIUS = 6;
	private static final float RADIO_INNER_RADIUS = 4.5f;
	private static final float RADIO_DOT_RADIUS = 3;
	private static final float LABEL_X = 28;
	private static final ColorRGBA BACKGROUND = new ColorRGBA(0.8f, 0.8f, 0.8f, 1);
	private static final ColorRGBA SELECTED_BACKGROUND = new ColorRGBA(0.1f, 0.35f, 0.75f, 1);
	private static final ColorRGBA TEXT = new ColorRGBA(0.35f, 0.35f, 0.35f, 1);
	private static final ColorRGBA SELECTED_TEXT = ColorRGBA.White;

	/**
	 * Called only for changes made through click, not for changes made through setSatelliteMode.
	 */
	private final Consumer<Boolean> listener;
	private final Node node = new Node("SatelliteModeToggle");
	/**
	 * Null until initialize runs. Both options are created together, so checking satelliteOption
	 * also covers rawOption.
	 */
	private Option satelliteOption;
	private Option rawOption;
	private boolean satelliteMode;
	/**
	 * Starts at -1 so the first update always lays out, because camera sizes are never negative.
	 */
	private int layoutWidth = -1;
	private int layoutHeight = -1;

	public SatelliteModeToggle(boolean satelliteMode, Consumer<Boolean> listener) {
		this.satelliteMode = satelliteMode;
		this.listener = listener;
	}

	public void setSatelliteMode(boolean satelliteMode) {
		this.satelliteMode = satelliteMode;
		if (satelliteOption != null) {
			updateSelection();
		}
	}

	/**
	 * Returns true whenever the cursor is inside either button, even one already selected, and
	 * false when disabled, uninitialized or outside both. The cursor must be in the same
	 * coordinate space as the positions set in update.
	 */
	public boolean click(Vector2f cursor) {
		if (!isEnabled() || satelliteOption == null) {
			return false;
		}
		Option clicked = satelliteOption.contains(cursor)
				? satelliteOption
				: rawOption.contains(cursor) ? rawOption : null;
		if (clicked == null) {
			return false;
		}
		boolean newMode = clicked == satelliteOption;
		// The selection is redrawn before the listener hears of the change.
		if (newMode != satelliteMode) {
			setSatelliteMode(newMode);
			listener.accept(newMode);
		}
		return true;
	}

	@Override
	protected void initialize(Application app) {
		AssetManager assetManager = app.getAssetManager();
		BitmapFont font = assetManager.loadFont("Interface/Fonts/Default.fnt");
		// Both options share the white textures, but each gets its own materials so they can be
		// tinted independently.
		Texture ringTexture = createRadioTexture(ring());
		Texture dotTexture = createRadioTexture(circle(RADIO_DOT_RADIUS));
		satelliteOption = new Option("Satellite", assetManager, font, ringTexture, dotTexture);
		rawOption = new Option("Raw", assetManager, font, ringTexture, dotTexture);
		// Applies the mode given to the constructor or stored by an earlier setSatelliteMode.
		updateSelection();
	}

	@Override
	protected void cleanup(Application app) {
		node.detachAllChildren();
	}

	@Override
	protected void onEnable() {
		((SimpleApplication) getApplication()).getGuiNode().attachChild(node);
	}

	@Override
	protected void onDisable() {
		node.removeFromParent();
	}

	@Override
	public void update(float tpf) {
		Camera cam = getApplication().getCamera();
		// Lays out again only when the size changes. At 1280×720, x = 1280 − 105 − 10 = 1165,
		// Satellite sits at y=10 and Raw at y=40. GUI y grows upward, so Raw appears above
		// Satellite.
		if (cam.getWidth() != layoutWidth || cam.getHeight() != layoutHeight) {
			layoutWidth = cam.getWidth();
			layoutHeight = cam.getHeight();
			float x = layoutWidth - BUTTON_WIDTH - MARGIN;
			satelliteOption.setPosition(x, MARGIN);
			rawOption.setPosition(x, MARGIN + BUTTON_HEIGHT + BUTTON_GAP);
		}
	}

	private void updateSelection() {
		satelliteOption.setSelected(satelliteMode);
		rawOption.setSelected(!satelliteMode);
	}

	private static Shape ring() {
		// Subtracting radius 4.5 from radius 6 leaves a ring 1.5 pixels wide.
		Area ring = new Area(circle(RADIO_OUTER_RADIUS));
		ring.subtract(new Area(circle(RADIO_INNER_RADIUS)));
		return ring;
	}

	private static Shape circle(float radius) {
		// The centre is 8 in a 16-pixel image, so every shape is centred in its texture.
		float centre = RADIO_IMAGE_SIZE / 2f;
		return new Ellipse2D.Float(centre - radius, centre - radius, radius * 2, radius * 2);
	}

	private static Texture createRadioTexture(Shape shape) {
		// ARGB keeps everything outside the shape transparent. The white fill is then tinted by
		// the material's Color.
		BufferedImage image = new BufferedImage(RADIO_IMAGE_SIZE, RADIO_IMAGE_SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		graphics.setColor(Color.WHITE);
		graphics.fill(shape);
		graphics.dispose();
		// Loading with flip true turns the AWT top-down rows into the bottom-up order textures
		// expect. Nearest filtering keeps the small sprite sharp.
		Texture2D texture = new Texture2D(new AWTLoader().load(image, true));
		texture.setMagFilter(Texture.MagFilter.Nearest);
		texture.setMinFilter(Texture.MinFilter.NearestNoMipMaps);
		return texture;
	}

	/**
	 * One button. Its constructor attaches the button's subtree to the outer node, so the button
	 * is shown whenever that node is.
	 */
	private class Option {
		private final Node optionNode = new Node();
		private final Material material;
		private final Material ringMaterial;
		private final Material dotMaterial;
		private final Geometry radioDot;
		private final BitmapText label;

		Option(String text, AssetManager assetManager, BitmapFont font, Texture ringTexture, Texture dotTexture) {
			material = createMaterial(assetManager);
			// The Quad spans from its origin, so the node's translation is the button's lower-left
			// corner, which contains relies on.
			Geometry background = new Geometry(text + "Background", new Quad(BUTTON_WIDTH, BUTTON_HEIGHT));
			background.setMaterial(material);
			optionNode.attachChild(background);

			ringMaterial = createMaterial(assetManager);
			ringMaterial.setTexture("ColorMap", ringTexture);
			// z=1 for the ring, 2 for the dot and 1 for the label keep them in front of the
			// background at z=0.
			optionNode.attachChild(createRadioSprite(text + "RadioRing", ringMaterial, 1));
			dotMaterial = createMaterial(assetManager);
			dotMaterial.setTexture("ColorMap", dotTexture);
			radioDot = createRadioSprite(text + "RadioDot", dotMaterial, 2);
			optionNode.attachChild(radioDot);

			label = new BitmapText(font);
			label.setText(text);
			// BitmapText hangs down from its origin, so y = (28 + lineHeight) / 2 centres it
			// vertically. With a line height of 18, the top sits at 23, leaving 5 pixels above and
			// below.
			label.setLocalTranslation(LABEL_X, Math.round((BUTTON_HEIGHT + label.getLineHeight()) / 2), 1);
			optionNode.attachChild(label);
			node.attachChild(optionNode);
		}

		void setPosition(float x, float y) {
			optionNode.setLocalTranslation(x, y, 0);
		}

		void setSelected(boolean selected) {
			material.setColor("Color", selected ? SELECTED_BACKGROUND : BACKGROUND);
			label.setColor(selected ? SELECTED_TEXT : TEXT);
			ringMaterial.setColor("Color", selected ? SELECTED_TEXT : TEXT);
			dotMaterial.setColor("Color", selected ? SELECTED_TEXT : TEXT);
			// Always-culling hides the dot on the unselected option, leaving only the ring.
			radioDot.setCullHint(selected ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
		}

		private Material createMaterial(AssetManager assetManager) {
			Material result = new Material(assetManager, UNSHADED_MATERIAL_DEFINITION);
			// Alpha blending lets the transparent parts of the radio textures show the background
			// behind them.
			result.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
			return result;
		}

		private Geometry createRadioSprite(String name, Material spriteMaterial, float z) {
			Geometry sprite = new Geometry(name, new Quad(RADIO_IMAGE_SIZE, RADIO_IMAGE_SIZE));
			sprite.setMaterial(spriteMaterial);
			// Offsets are round(15 − 8) = 7 and round((28 − 16) / 2) = 6, which puts the 16-pixel
			// sprite's centre at (15, 14) inside the button.
			sprite.setLocalTranslation(Math.round(RADIO_CENTRE_X - RADIO_IMAGE_SIZE / 2f),
					Math.round((BUTTON_HEIGHT - RADIO_IMAGE_SIZE) / 2f), z);
			return sprite;
		}

		boolean contains(Vector2f point) {
			float x = point.x - optionNode.getLocalTranslation().x;
			float y = point.y - optionNode.getLocalTranslation().y;
			// Edges are inclusive, and the test uses only the option node's own translation, not
			// its parents'.
			return x >= 0 && x <= BUTTON_WIDTH && y >= 0 && y <= BUTTON_HEIGHT;
		}
	}
}
