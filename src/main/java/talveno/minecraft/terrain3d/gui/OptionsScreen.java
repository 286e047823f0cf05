/*
 * Shows a modal dialog that edits a TerrainConfig. The constructor runs init to build the controls
 * and then fills them from the given config; that order is required because setTerrainConfig
 * writes into fields that init creates. Because the dialog is modal, showing it blocks the caller
 * until OK or Cancel hides it. The caller then reads isCancelled and, if it is false, calls
 * getConfig to get a fresh config built from the controls. OK hides the dialog only once the view
 * distance passes validation, and the label below that field is recomputed on every edit to show
 * the distance in metres.
 */
package talveno.minecraft.terrain3d.gui;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXRadioGroup;

import talveno.minecraft.terrain3d.TerrainConfig;

/**
 * A dialog for modifying performance related configuration such as render distance and terrain resolution.
 */
public class OptionsScreen extends JDialog{
	/**
	 * Metres covered by one chunk, chunkWidth times cellSize; for example, 16 cells of 2 m give
	 * 32.
	 */
	private final int chunkWidthInMetres;

	private JTextField viewDistance;
	private JCheckBox usePhysics;
	private JCheckBox groundHugging;
	private JCheckBox physicalAtmosphere;
	private JSlider satelliteBlend;
	private JComboBox<String> satelliteDetail;
	private JTextField vegetationField;

	/**
	 * Starts true and only OK clears it, so closing the dialog in any other way reads as
	 * cancelled.
	 */
	private boolean cancelled;
	private JLabel viewDistanceMetres;
	private JXRadioGroup<String> detailLevelButtons;
	/**
	 * An option's position in this array is the detail level number stored in the config, so
	 * Normal is 0 and High is 2.
	 */
	private static String[] detailOptions = new String[]{"Normal","Good","High"};
	/**
	 * An entry's position is added to TerrainConfig.MIN_SATELLITE_ZOOM to give the zoom, so
	 * reordering the entries changes which zoom each label maps to.
	 */
	private static String[] satelliteDetailOptions = new String[]{
			"Low (~2 m)", "Standard (~1 m)", "High (~0.5 m)", "Very high (~0.25 m, cities only)"};

	public OptionsScreen(Frame owner, TerrainConfig terrainConfig, int chunkWidth, int cellSize) {
		super(owner);
		getContentPane().setBackground(GuiUtils.BACKGROUND);
		this.cancelled = true;
		chunkWidthInMetres = chunkWidth * cellSize;
		setModal(true);
		setResizable(false);
		init();
		setTerrainConfig(terrainConfig);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public int getViewDistance() {
		// Throws NumberFormatException for empty or non-numeric text; updateViewDistanceEquivalent
		// catches it, and getConfig relies on validateFields having passed first.
		return Integer.parseInt(viewDistance.getText());
	}

	public int getDetailLevel() {
		// Returns -1 when no button is selected, because indexOf finds nothing.
		return Arrays.asList(detailOptions).indexOf(detailLevelButtons.getSelectedValue());
	}

	public boolean isUsePhysics() {
		return usePhysics.isSelected();
	}

	public boolean isGroundHugging() {
		return groundHugging.isSelected();
	}

	public boolean isPhysicalAtmosphere() {
		return physicalAtmosphere.isSelected();
	}

	public int getSatelliteBlend() {
		return satelliteBlend.getValue();
	}

	/**
	 * Returns the selected tile zoom level.
	 */
	public int getSatelliteZoom() {
		// Index 0 gives MIN_SATELLITE_ZOOM and each later entry adds one level, so the Standard
		// entry at index 1 gives MIN_SATELLITE_ZOOM + 1.
		return TerrainConfig.MIN_SATELLITE_ZOOM + satelliteDetail.getSelectedIndex();
	}

	private void init() {
		setTitle("Performance Options");
		setLayout(new MigLayout());
		add(new JLabel("Change these options if the program runs too slow"), "span, wrap");

		add(new JLabel("View distance (2-20+): "));
		viewDistance = new JTextField(5);
		// Fires on every insert or removal, including setText calls from setTerrainConfig and the
		// preset buttons, so the metres label always follows the field.
		viewDistance.getDocument().addDocumentListener(new DocumentListener() {
			// Once option frame comes into scope - listen to real-time changes to view distance and calculate equivalent in m
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateViewDistanceEquivalent();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				updateViewDistanceEquivalent();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				updateViewDistanceEquivalent();
			}
		});
		add(viewDistance, "wrap");
		viewDistanceMetres = new JLabel("");
		// Keeps the same size but uses italics to set the computed hint apart from the field
		// labels.
		viewDistanceMetres.setFont(
				viewDistanceMetres.getFont().deriveFont(Font.ITALIC, viewDistanceMetres.getFont().getSize()));
		add(viewDistanceMetres, "span, wrap");

		add(new JLabel("Detail Level: "));
		add(getDetailLevelPanel(), "wrap");

		add(new JLabel("Enable physics: "));
		usePhysics = new JCheckBox();
		add(usePhysics, "wrap");
		add(new JLabel("Hug terrain while flying: "));
		groundHugging = new JCheckBox();
		add(groundHugging, "wrap");
		add(new JLabel("Physics based atmosphere: "));
		physicalAtmosphere = new JCheckBox();
		physicalAtmosphere.setToolTipText(
				"Physically based sky colours, sunlight and aerial perspective (distant terrain fades into the atmosphere)");
		add(physicalAtmosphere, "wrap");
		add(new JLabel("Satellite imagery: "));
		add(getSatelliteBlendSlider(), "wrap");
		add(new JLabel("Satellite detail: "));
		satelliteDetail = new JComboBox<>(satelliteDetailOptions);
		satelliteDetail.setToolTipText(
				"Higher detail uses more memory and downloads more tiles. Where the detail isn't available the next lower level is used.");
		add(satelliteDetail, "wrap");
		add(getDefaultsButton());
		add(getFastestButton(), "wrap");

		add(getVegetationFolderPanel(), "span, wrap");

		add(getBottomPanel(), "span, al right, wrap");
	}

	/**
	 * A slider for determining how strongly to apply satellite imagery over the terrain.
	 */
	private JSlider getSatelliteBlendSlider() {
		// The range and start value come from TerrainConfig, so the value read back stays within
		// the limits the config uses.
		this.satelliteBlend = new JSlider(TerrainConfig.MIN_SATELLITE_BLEND, TerrainConfig.MAX_SATELLITE_BLEND, TerrainConfig.DEFAULT_SATELLITE_BLEND);
		this.satelliteBlend.setOpaque(false);
		this.satelliteBlend.setMajorTickSpacing(10);
		this.satelliteBlend.setPaintTicks(true);
		Hashtable<Integer, JLabel> labels = new Hashtable<>();
		// Labels are keyed by slider value, not by position.
		labels.put(20, new JLabel("Faint"));
		labels.put(50, new JLabel("Blend"));
		labels.put(100, new JLabel("Photo"));
		this.satelliteBlend.setLabelTable(labels);
		this.satelliteBlend.setPaintLabels(true);
		this.satelliteBlend.setToolTipText("How strongly the satellite imagery is draped over the terrain in Satellite mode");
		return this.satelliteBlend;
	}

	private JPanel getVegetationFolderPanel() {
		JPanel result = GuiUtils.createJPanel(new MigLayout());
		result.add(new JLabel("Vegetation folder:"));
		this.vegetationField = new JTextField(15);
		result.add(this.vegetationField);
		result.add(new JButton(new AbstractAction("Change") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Opens the chooser in the folder currently typed in the field.
				JFileChooser fileChooser = new JFileChooser(vegetationField.getText());
				// allow folders to be selected
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int response = fileChooser.showDialog(OptionsScreen.this, "Choose Folder");
				// Cancelling the chooser leaves the field as it was.
				if (response != JFileChooser.APPROVE_OPTION)
					return;
				vegetationField.setText(fileChooser.getSelectedFile().getAbsolutePath());
			}
		}), "wrap");
		return result;
	}

	private JPanel getBottomPanel() {
		JPanel inside = GuiUtils.createJPanel(new GridLayout(1,2));
		inside.add(getOKButton());
		inside.add(getCancelButton());
		return inside;
	}

	private void updateViewDistanceEquivalent() {
		try {
			int viewDistanceChunks = getViewDistance();
			// For example, 10 chunks with 32-metre chunks shows 320 metres.
			int metres = calculateMetres(viewDistanceChunks);
			viewDistanceMetres.setText("View distance " + viewDistanceChunks + " is equivalent to " + metres + " metres");
		} catch (NumberFormatException e) {
			// Empty or non-numeric text clears the hint rather than leaving the previous value on
			// screen.
			viewDistanceMetres.setText("");
		}
	}

	private int calculateMetres(int viewDistanceChunks) {
		return viewDistanceChunks * this.chunkWidthInMetres;
	}

	private void setTerrainConfig(TerrainConfig terrainConfig) {
		this.viewDistance.setText(Integer.toString(terrainConfig.getViewDistance()));
		this.usePhysics.setSelected(terrainConfig.isUsePhysics());
		this.groundHugging.setSelected(terrainConfig.isGroundHugging());
		this.physicalAtmosphere.setSelected(terrainConfig.isPhysicalAtmosphere());
		this.satelliteBlend.setValue(terrainConfig.getSatelliteBlend());
		// Maps the zoom back to a list index; a zoom outside the four entries gives an index that
		// JComboBox rejects with IllegalArgumentException.
		this.satelliteDetail.setSelectedIndex(terrainConfig.getSatelliteZoom() - TerrainConfig.MIN_SATELLITE_ZOOM);
		// The stored level must be 0 to 2 to index detailOptions.
		this.detailLevelButtons.setSelectedValue(detailOptions[terrainConfig.getDetailLevel()]);
		vegetationField.setText(terrainConfig.getVegetationFolder());
		updateViewDistanceEquivalent();
	}

	private JComponent getDetailLevelPanel() {
		detailLevelButtons = new JXRadioGroup<>(detailOptions);
		detailLevelButtons.setOpaque(false);
		return detailLevelButtons;
	}

	private JButton getOKButton() {
		return new JButton(new AbstractAction("OK"){
			@Override
			public void actionPerformed(ActionEvent e) {
				// A failed check leaves the dialog open and cancelled unchanged.
				if (!validateFields())
					return;
				cancelled = false;
				setVisible(false);
			}
		});
	}

	public TerrainConfig getConfig() {
		// Built fresh from the controls, so any TerrainConfig setting not set below keeps the
		// constructor's value rather than the value passed to this dialog.
		TerrainConfig result = new TerrainConfig();
		result.setViewDistance(getViewDistance());
		result.setUsePhysics(isUsePhysics());
		result.setGroundHugging(isGroundHugging());
		result.setPhysicalAtmosphere(isPhysicalAtmosphere());
		result.setSatelliteBlend(getSatelliteBlend());
		result.setSatelliteZoom(getSatelliteZoom());
		result.setDetailLevel(getDetailLevel());
		result.setVegetationFolder(this.vegetationField.getText());
		return result;
	}

	private boolean validateFields() {
		try {
			int viewLevel = Integer.parseInt(viewDistance.getText());
			// Accepts values from 1 up to TerrainConfig.MAX_VIEW_DISTANCE inclusive.
			if (viewLevel < 1 || viewLevel > TerrainConfig.MAX_VIEW_DISTANCE) {
				displayError("View distance should be between 1 and 30");
				return false;
			}
		} catch (NumberFormatException e) {
			displayError("View distance must be a whole number greater than 0");
			return false;
		}
		return true;
	}

	private void displayError(String message) {
		JOptionPane.showMessageDialog(this, message);
	}

	private JButton getCancelButton() {
		return new JButton(new AbstractAction("Cancel"){
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelled = true;
				setVisible(false);
			}
		});
	}

	private JButton getFastestButton() {
		return new JButton(new AbstractAction("Set to Fastest"){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the view distance, physics and detail level change; the other controls keep
				// their values.
				viewDistance.setText("2");
				usePhysics.setSelected(false);
				detailLevelButtons.setSelectedValue(detailOptions[0]);
			}
		});
	}

	/**
	 * Sets all controls to default values.
	 */
	private JButton getDefaultsButton() {
		return new JButton(new AbstractAction("Set to Defaults"){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Ground hugging and the vegetation folder are left unchanged by the defaults.
				viewDistance.setText(Integer.toString(TerrainConfig.DEFAULT_VIEW_DISTANCE));
				usePhysics.setSelected(true);
				physicalAtmosphere.setSelected(true);
				detailLevelButtons.setSelectedValue(detailOptions[TerrainConfig.DEFAULT_DETAIL_LEVEL]);
				satelliteBlend.setValue(TerrainConfig.DEFAULT_SATELLITE_BLEND);
				// Index 1 is the Standard entry, which maps to MIN_SATELLITE_ZOOM + 1.
				satelliteDetail.setSelectedIndex(1);
			}
		});
	}
}
