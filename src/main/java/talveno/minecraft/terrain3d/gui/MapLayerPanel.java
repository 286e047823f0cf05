/*
 * Stacks a map with two overlays: a pair of map-choice tickboxes and a pair of zoom buttons, both
 * on the palette layer above the map. Each piece registers its own resize listener, so the map
 * always fills the pane while the overlays stay pinned near the bottom-right corner. Ticking a
 * box, or a call to setState, runs updateSourceOpacities. That method picks a tile source from the
 * selected tickbox and the current state, then repaints the map. The constructor registers the
 * custom sources on the map, which must happen before any of them can be displayed by name.
 */
package talveno.minecraft.terrain3d.gui;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

import talveno.minecraft.core.StateCoordinateSystem;
import talveno.minecraft.terrain3d.states.States;
import talveno.osm.mappanel.MapPanel;

/**
 * A layered pane composed of a map, the checkbox for selecting the map source and zoom buttons
 */
public class MapLayerPanel extends JLayeredPane {

	/**
	 * Width shared by the tickbox panel and the zoom buttons, so the two line up in one column 10
	 * pixels in from the right edge.
	 */
	private static final int MAP_CHOICE_CHECKBOX_WIDTH = 105;
	private static final int ZOOM_BUTTONS_HEIGHT = 25;
	private static final String TOPOGRAPHIC_MAP_CHECKBOX_NAME = "Topographic";
	private MapTickboxesPanel mapTickboxesPanel;
	/**
	 * Null until setState is called; while null, updateSourceOpacities falls back to the default
	 * sources.
	 */
	private StateCoordinateSystem state;
	private MapPanel mapPanel;
		
	public MapLayerPanel(MapPanel mapPanel) {
		this.mapPanel = mapPanel;
		// The default layer keeps the map beneath the overlays added on the palette layer.
		add(mapPanel, JLayeredPane.DEFAULT_LAYER);
		//Map fills the whole pane
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				mapPanel.setBounds(0, 0, getWidth(), getHeight());
			}
		});
		addZoomButtons(mapPanel);
		addMapCheckboxes(mapPanel);
	}

	private void addMapCheckboxes(MapPanel mapPanel) {
		// These names are the keys that updateSourceOpacities later passes to displayMap, so the
		// two places must use the same strings.
		mapPanel.addCustomMapSource("NSW Topo", "http://maps.six.nsw.gov.au/arcgis/rest/services/public/NSW_Topo_Map/MapServer/tile/{z}/{y}/{x}", 16);
		mapPanel.addCustomMapSource("NSW Satellite", "https://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}", 17);
		mapPanel.addCustomMapSource("Tasmania Topo", "https://services.thelist.tas.gov.au/arcgis/rest/services/Basemaps/Topographic/MapServer/tile/{z}/{y}/{x}", 17);
		mapPanel.addCustomMapSource("USA Topo", "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}", 16);
		mapPanel.addCustomMapSource("USA Satellite", "https://basemap.nationalmap.gov/arcgis/rest/services/USGSImageryOnly/MapServer/tile/{z}/{y}/{x}", 16);
		
		mapTickboxesPanel = new MapTickboxesPanel(TOPOGRAPHIC_MAP_CHECKBOX_NAME, "Image");
		mapTickboxesPanel.setOpaque(false);
		// Any change of tick reselects the tile source.
		mapTickboxesPanel.setItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			updateSourceOpacities(mapPanel);
		}});
		
		add(mapTickboxesPanel, PALETTE_LAYER);
		final int numberOfCheckboxes = 4;
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				int heightOfCheckbox = 30;
				// With 4 rows of 30 pixels plus 20 padding the panel is 140 high; in an 800x600
				// pane it lands at x 685, y 460, flush with the bottom edge.
				final int totalheight = numberOfCheckboxes * heightOfCheckbox + 20;
				mapTickboxesPanel.setBounds(getWidth()-MAP_CHOICE_CHECKBOX_WIDTH-10, getHeight() - totalheight, MAP_CHOICE_CHECKBOX_WIDTH, totalheight);				
			}
		});
	}

	public void setState(StateCoordinateSystem state) {
		// The state is stored first so that the reselection below already uses it.
		this.state = state;
		updateSourceOpacities(mapPanel);
	}

	private void updateSourceOpacities(MapPanel mapPanel) {
		// The selected name decides the source family; the state only picks a region within that
		// family.
		String selected = mapTickboxesPanel.getSelectedMap();
		
		if (selected.equals("Terrain")) {
			mapPanel.displayCycleMap();
		}
		else if (selected.equals(TOPOGRAPHIC_MAP_CHECKBOX_NAME)) {
			// This is the default for any state other than TASMANIA or USA, including null; states
			// are compared by identity against the States constants.
			String sourceName = "NSW Topo";
			if (state == States.TASMANIA)
				sourceName = "Tasmania Topo";	
			if (state == States.USA)
				sourceName = "USA Topo";	
			mapPanel.displayMap(sourceName);
			// Only one zoomOut is issued after switching to the topographic source, whatever the
			// current zoom is.
			if (mapPanel.getNavigationLocation().getZoom() > 17)
				mapPanel.zoomOut();
		}
		else if (selected.equals("Image")) {
			// There is no Tasmanian satellite entry, so Tasmania shares this default with every
			// state except USA.
			String sourceName = "NSW Satellite";
			if (state == States.USA)
				sourceName = "USA Satellite";
			mapPanel.displayMap(sourceName);
		}
		else
			System.out.println("Could not recognise " + selected);
		
		// Runs even when the name was not recognised; no displayMap call was made then, so the map
		// keeps its previous source.
		mapPanel.repaint();
	}

	private void addZoomButtons(MapPanel mapPanel) {
		JPanel zoomButtonPane = GuiUtils.createJPanel(new GridLayout());
		//Zoom buttons
		JButton zoomOutButton = new JButton(new AbstractAction("-"){
			@Override
			public void actionPerformed(ActionEvent e) {
				mapPanel.zoomOut();
			}});
		// A non-focusable button does not take keyboard focus when clicked, so focus stays where
		// it was.
		zoomOutButton.setFocusable(false);
		zoomButtonPane.add(zoomOutButton);

		JButton zoomInButton = new JButton(new AbstractAction("+"){
			@Override
			public void actionPerformed(ActionEvent e) {
				mapPanel.zoomIn();
			}});
		zoomInButton.setFocusable(false);
		zoomButtonPane.add(zoomInButton);
		add(zoomButtonPane, PALETTE_LAYER);
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// The vertical position comes from the visible rectangle rather than getHeight; 30
				// pixels up from its bottom leaves 5 pixels below the 25-pixel-high buttons.
				zoomButtonPane.setBounds(getWidth()-MAP_CHOICE_CHECKBOX_WIDTH-10, (int)getVisibleRect().getHeight() - 30, MAP_CHOICE_CHECKBOX_WIDTH, ZOOM_BUTTONS_HEIGHT);					
			}
		});
	}
}
