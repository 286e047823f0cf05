package talveno.minecraft.terrain3d.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.StateCoordinateSystem;
import talveno.minecraft.terrain3d.Translate;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.NavigationLocation;

/**
 * The map beside the 3D view: a search field above it, and below it (or, in the full screen
 * layout, to its right) the player's location, elevation, compass direction, date and time, the
 * block size and the GPS toolbar. The player is marked on the map, and the map moves to the
 * player whenever the player moves outside the part shown.
 */
public class NavigationPanel extends JPanel {

	private static final String[] COMPASS_POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
	private static final int MARKER_RADIUS = 5;
	private static final int MARKER_POINTER_LENGTH = 16;

	private final MapPanel mapPanel;
	private final MapLayerPanel mapLayerPanel;
	private final JTextField searchField = new JTextField(12);
	private final JButton searchButton = new JButton("Search");
	private final JPanel infoPanel = GuiUtils.createJPanel(new MigLayout("wrap 2, insets 4", "[][grow]"));
	private final JLabel locationLabel = new JLabel();
	private final JLabel elevationLabel = new JLabel();
	private final JLabel directionLabel = new JLabel();
	private final JLabel dateLabel = new JLabel();
	private final JLabel timeLabel = new JLabel();
	private final JLabel blockSizeLabel = new JLabel();
	private StateCoordinateSystem state;
	/** The player's position on the map, null until the first setGPSLocation. */
	private talveno.osm.Coordinate playerPosition;
	/** Radians: east 0, south pi/2. */
	private float direction;

	/**
	 * @param mapCacheLocation the folder holding the cached map tiles
	 */
	public NavigationPanel(File mapCacheLocation) {
		super(new BorderLayout());
		mapPanel = new MapPanel(mapCacheLocation);
		mapPanel.addPainter((g2, map) -> paintPlayer(g2));
		mapLayerPanel = new MapLayerPanel(mapPanel);
		mapLayerPanel.setPreferredSize(new Dimension(300, 300));

		JPanel searchPanel = GuiUtils.createJPanel(new MigLayout("insets 4, fillx", "[grow][]"));
		searchPanel.add(searchField, "growx");
		searchPanel.add(searchButton);
		// Enter in the field searches, as the button does.
		searchField.addActionListener(e -> searchButton.doClick());

		addReadout("Location:", locationLabel);
		addReadout("Elevation:", elevationLabel);
		addReadout("Direction:", directionLabel);
		addReadout("Date:", dateLabel);
		addReadout("Time:", timeLabel);
		addReadout("Block size:", blockSizeLabel);

		add(searchPanel, BorderLayout.NORTH);
		add(mapLayerPanel, BorderLayout.CENTER);
		add(infoPanel, BorderLayout.SOUTH);
	}

	private void addReadout(String name, JLabel value) {
		infoPanel.add(new JLabel(name));
		infoPanel.add(value);
	}

	public MapPanel getMapPanel() {
		return mapPanel;
	}

	public JButton getSearchButton() {
		return searchButton;
	}

	public JTextField getSearchField() {
		return searchField;
	}

	public JLabel getBlockSizeLabel() {
		return blockSizeLabel;
	}

	public void addGpsToolbar(JToolBar toolBar) {
		infoPanel.add(toolBar, "span 2, growx");
		revalidate();
	}

	/**
	 * Shows the player's position. When it has changed and lies outside the part of the map shown,
	 * the map is centred on it at the same zoom.
	 */
	public void setGPSLocation(Coordinate position) {
		locationLabel.setText(String.format("%.5f, %.5f", position.getLatitude(), position.getLongitude()));
		talveno.osm.Coordinate onMap = Translate.toOsm(position);
		if (playerPosition != null && playerPosition.getLatitude() == onMap.getLatitude()
				&& playerPosition.getLongitude() == onMap.getLongitude()) {
			return;
		}
		playerPosition = onMap;
		Point2D point = mapPanel.getScreenPoint(onMap);
		if (point.getX() < 0 || point.getY() < 0 || point.getX() > mapPanel.getWidth() || point.getY() > mapPanel.getHeight()) {
			mapPanel.setNavigationLocation(new NavigationLocation(onMap, mapPanel.getNavigationLocation().getZoom()));
		}
		mapPanel.repaint();
	}

	/**
	 * @param elevation metres
	 */
	public void setElevation(float elevation) {
		elevationLabel.setText(String.format("%.0f m", elevation));
	}

	/**
	 * @param direction radians, east 0 and south pi/2
	 */
	public void setDirection(float direction) {
		// Turn it into a compass bearing: clockwise from north.
		double bearing = Math.floorMod(Math.round(Math.toDegrees(direction)) + 90, 360);
		directionLabel.setText(COMPASS_POINTS[(int) Math.round(bearing / 45.0) % 8] + " (" + (long) bearing + "\u00b0)");
		if (direction != this.direction) {
			this.direction = direction;
			mapPanel.repaint();
		}
	}

	/**
	 * The map layer panel picks the map source by state, so it hears only of changes (this is called
	 * every frame).
	 */
	public void setState(StateCoordinateSystem state) {
		if (state != this.state) {
			this.state = state;
			mapLayerPanel.setState(state);
		}
	}

	/**
	 * @param date null before the first world has been loaded
	 * @param hour hours since midnight
	 */
	public void setDateTime(LocalDate date, float hour) {
		dateLabel.setText(date == null ? "" : date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)));
		int minutes = Math.floorMod((int) (hour * 60), 24 * 60);
		timeLabel.setText(String.format("%d:%02d", minutes / 60, minutes % 60));
	}

	/**
	 * For a window of its own: the read-outs go to the right of the map.
	 */
	public void setFullScreenLayout() {
		remove(infoPanel);
		add(infoPanel, BorderLayout.EAST);
		revalidate();
		repaint();
	}

	/**
	 * For the narrow side of the split pane: the read-outs go below the map.
	 */
	public void setDefaultLayout() {
		remove(infoPanel);
		add(infoPanel, BorderLayout.SOUTH);
		revalidate();
		repaint();
	}

	/**
	 * Shows the keys and mouse actions of the 3D view and the map.
	 */
	public void displayHelpDialog() {
		Window window = SwingUtilities.getWindowAncestor(this);
		JDialog dialog = GuiUtils.createJDialog(window instanceof Frame ? (Frame) window : null, Dialog.ModalityType.MODELESS);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setTitle("Keyboard Shortcuts");
		JLabel label = new JLabel("<html><table>"
				+ "<tr><th colspan=2 align=left>3D view</th></tr>"
				+ "<tr><td>W / S</td><td>Move forward / back</td></tr>"
				+ "<tr><td>A / D</td><td>Move left / right</td></tr>"
				+ "<tr><td>Q / Z</td><td>Move up / down (flying camera)</td></tr>"
				+ "<tr><td>Arrow keys</td><td>Turn and look up / down</td></tr>"
				+ "<tr><td>Drag the mouse</td><td>Look around</td></tr>"
				+ "<tr><td>Mouse wheel</td><td>Zoom the view</td></tr>"
				+ "<tr><td>Space</td><td>Jump when walking, rise when flying</td></tr>"
				+ "<tr><td>Left Shift</td><td>Descend when flying</td></tr>"
				+ "<tr><td>Enter</td><td>Switch between walking and flying</td></tr>"
				+ "<tr><td>Click</td><td>Extend a started GPS route to the point clicked</td></tr>"
				+ "<tr><td>F5</td><td>Show / hide statistics</td></tr>"
				+ "<tr><td>F6</td><td>Show / hide the profiler</td></tr>"
				+ "<tr><td>C</td><td>Print the camera position to the console</td></tr>"
				+ "<tr><td>M</td><td>Print the memory use to the console</td></tr>"
				+ "<tr><th colspan=2 align=left>Map</th></tr>"
				+ "<tr><td>Click</td><td>Go to the point clicked</td></tr>"
				+ "<tr><td>Drag</td><td>Move the map</td></tr>"
				+ "<tr><td>- / +</td><td>Zoom out / in</td></tr>"
				+ "<tr><th colspan=2 align=left>Anywhere</th></tr>"
				+ "<tr><td>F1</td><td>This list</td></tr>"
				+ "</table></html>");
		label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		dialog.add(label);
		dialog.pack();
		dialog.setLocationRelativeTo(window);
		dialog.setVisible(true);
	}

	/**
	 * Marks the player with a dot and a stroke pointing the way they face.
	 */
	private void paintPlayer(Graphics2D g2) {
		if (playerPosition == null) {
			return;
		}
		Point2D point = mapPanel.getScreenPoint(playerPosition);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.BLUE);
		g2.setStroke(new BasicStroke(3));
		// Screen y grows southwards, as the direction angle does.
		g2.draw(new Line2D.Double(point.getX(), point.getY(),
				point.getX() + MARKER_POINTER_LENGTH * Math.cos(direction), point.getY() + MARKER_POINTER_LENGTH * Math.sin(direction)));
		g2.fill(new Ellipse2D.Double(point.getX() - MARKER_RADIUS, point.getY() - MARKER_RADIUS, 2 * MARKER_RADIUS, 2 * MARKER_RADIUS));
	}
}
