/*
 * Edits the terrain's directional shadow and SSAO filter settings in a dialog. The current values
 * are read once into two ConfigPanels when the dialog is built, and pressing Apply writes every
 * value back. Numeric settings travel as text and are parsed again on Apply. Boolean and enum
 * settings use their own field kinds. The two enabled flags go through Terrain3D, and the rest are
 * set directly on the filter objects.
 */
package talveno.minecraft.terrain3d.gui;

import com.jme3.post.ssao.SSAOFilter;
import com.jme3.shadow.CompareMode;
import com.jme3.shadow.DirectionalLightShadowFilter;
import com.jme3.shadow.EdgeFilteringMode;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;

import net.miginfocom.swing.MigLayout;

import talveno.minecraft.terrain3d.Terrain3D;

public class GraphicsDebugDialog extends JDialog {

  /**
   * Each key both names a field when it is added or set and looks it up again on Apply, so the
   * same constant must be used in both places.
   */
  private static final String DIRECTIONAL_SHADOWS_ENABLED = "DirectionalShadowsEnabled";
  private static final String DIRECTIONAL_SHADOWS_INTENSITY = "ShadowIntensity";
  private static final String DIRECTIONAL_SHADOWS_LAMBDA = "ShadowLambda";
  private static final String DIRECTIONAL_SHADOWS_STABILISATION = "ShadowStabilisation";
  private static final String DIRECTIONAL_SHADOWS_EDGE_FILTERING_MODE = "ShadowEdgeFilteringMode";
  private static final String DIRECTIONAL_SHADOWS_EDGE_THICKNESS = "ShadowEdgeThickness";
  private static final String DIRECTIONAL_SHADOWS_COMPARE_MODE = "ShadowCompareMode";
  private static final String DIRECTIONAL_SHADOWS_RENDER_BACKFACE_SHADOWS = "ShadowRenderBackfaceShadows";
  private static final String DIRECTIONAL_SHADOWS_Z_EXTEND = "ShadowZExtend";
  private static final String DIRECTIONAL_SHADOWS_Z_FADE_LENGTH = "ShadowZFadeLength";
  private static final String SSAO_ENABLED = "SsaoEnabled";
  private static final String SSAO_SAMPLE_RADIUS = "SsaoSampleRadius";
  private final Terrain3D terrain3D;
  private final DirectionalLightShadowFilter shadowFilter;
  private final SSAOFilter ssaoFilter;
  private final ConfigPanel shadowPanel;
  private final ConfigPanel ssaoPanel;

  public GraphicsDebugDialog(Window parent, Terrain3D terrain3D) {
    super(parent);
    setLayout(new MigLayout());
    this.terrain3D = terrain3D;
    // The filter objects are kept by reference; Apply changes these same instances rather than
    // fetching them again.
    shadowFilter = terrain3D.getDirectionalLightShadowFilter();
    ssaoFilter = terrain3D.getSsaoFilter();

    // Keys passed to the constructor are the text fields, filled next with the formatted values;
    // the booleans and enums are added afterwards with their own methods.
    shadowPanel = new ConfigPanel(DIRECTIONAL_SHADOWS_INTENSITY,
            DIRECTIONAL_SHADOWS_LAMBDA,
            DIRECTIONAL_SHADOWS_EDGE_THICKNESS,
            DIRECTIONAL_SHADOWS_Z_EXTEND,
            DIRECTIONAL_SHADOWS_Z_FADE_LENGTH);
    shadowPanel.setFieldValue(DIRECTIONAL_SHADOWS_INTENSITY, Float.toString(shadowFilter.getShadowIntensity()));
    shadowPanel.setFieldValue(DIRECTIONAL_SHADOWS_LAMBDA, Float.toString(shadowFilter.getLambda()));
    // Edge thickness is an int, and Apply reads it with Integer.parseInt, so its text must hold a
    // whole number.
    shadowPanel.setFieldValue(DIRECTIONAL_SHADOWS_EDGE_THICKNESS, Integer.toString(shadowFilter.getEdgesThickness()));
    shadowPanel.setFieldValue(DIRECTIONAL_SHADOWS_Z_EXTEND, Float.toString(shadowFilter.getShadowZExtend()));
    shadowPanel.setFieldValue(DIRECTIONAL_SHADOWS_Z_FADE_LENGTH, Float.toString(shadowFilter.getShadowZFadeLength()));
    shadowPanel.addBooleanField(DIRECTIONAL_SHADOWS_ENABLED, terrain3D.isShadowsEnabled());
    shadowPanel.addBooleanField(DIRECTIONAL_SHADOWS_STABILISATION, shadowFilter.isEnabledStabilization());
    shadowPanel.addEnumField(DIRECTIONAL_SHADOWS_EDGE_FILTERING_MODE, EdgeFilteringMode.values(), shadowFilter.getEdgeFilteringMode());
    shadowPanel.addEnumField(DIRECTIONAL_SHADOWS_COMPARE_MODE, CompareMode.values(), shadowFilter.getShadowCompareMode());
    shadowPanel.addBooleanField(DIRECTIONAL_SHADOWS_RENDER_BACKFACE_SHADOWS, shadowFilter.isRenderBackFacesShadows());

    // The MigLayout "wrap" constraint puts each panel and the button on its own row.
    add(shadowPanel, "wrap");

    ssaoPanel = new ConfigPanel(SSAO_SAMPLE_RADIUS);
    ssaoPanel.setFieldValue(SSAO_SAMPLE_RADIUS, Float.toString(ssaoFilter.getSampleRadius()));
    ssaoPanel.addBooleanField(SSAO_ENABLED, terrain3D.isSsaoEnabled());
    add(ssaoPanel, "wrap");
    add(getApplyButton(), "wrap");
  }

  /**
   * The setters run in order, so a field whose text does not parse throws NumberFormatException
   * and leaves the settings before it applied and those after it unchanged.
   */
  private JButton getApplyButton() {
    return new JButton(new AbstractAction("Apply") {
      @Override
      public void actionPerformed(ActionEvent e) {
        terrain3D.setShadowsEnabled(shadowPanel.getBooleanFieldValue(DIRECTIONAL_SHADOWS_ENABLED));
        shadowFilter.setShadowIntensity(Float.parseFloat(shadowPanel.getFieldValue(DIRECTIONAL_SHADOWS_INTENSITY)));
        shadowFilter.setLambda(Float.parseFloat(shadowPanel.getFieldValue(DIRECTIONAL_SHADOWS_LAMBDA)));
        shadowFilter.setEnabledStabilization(shadowPanel.getBooleanFieldValue(DIRECTIONAL_SHADOWS_STABILISATION));
        // The cast works because the field was filled from EdgeFilteringMode.values() in the
        // constructor.
        shadowFilter.setEdgeFilteringMode((EdgeFilteringMode) shadowPanel.getEnumFieldValue(DIRECTIONAL_SHADOWS_EDGE_FILTERING_MODE));
        shadowFilter.setEdgesThickness(Integer.parseInt(shadowPanel.getFieldValue(DIRECTIONAL_SHADOWS_EDGE_THICKNESS)));
        shadowFilter.setShadowCompareMode((CompareMode) shadowPanel.getEnumFieldValue(DIRECTIONAL_SHADOWS_COMPARE_MODE));
        shadowFilter.setRenderBackFacesShadows(shadowPanel.getBooleanFieldValue(DIRECTIONAL_SHADOWS_RENDER_BACKFACE_SHADOWS));
        shadowFilter.setShadowZExtend(Float.parseFloat(shadowPanel.getFieldValue(DIRECTIONAL_SHADOWS_Z_EXTEND)));
        shadowFilter.setShadowZFadeLength(Float.parseFloat(shadowPanel.getFieldValue(DIRECTIONAL_SHADOWS_Z_FADE_LENGTH)));

        terrain3D.setSsaoEnabled(ssaoPanel.getBooleanFieldValue(SSAO_ENABLED));
        ssaoFilter.setSampleRadius(Float.parseFloat(ssaoPanel.getFieldValue(SSAO_SAMPLE_RADIUS)));
      }
    });
  }

}
