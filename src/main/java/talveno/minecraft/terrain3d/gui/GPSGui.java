/*
 * Connects a GPS route recorder to the Swing navigation panel and the 3D terrain, so a route can
 * be recorded as the player moves, extended by map clicks, and then saved, loaded, undone or
 * cleared from a toolbar. A map painter draws the route as red lines. The recorder is created only
 * by newWorld, so until then playerMoved and paintGPS return early. newWorld also refreshes the
 * toolbar buttons, which addGpsToolbar creates, so the toolbar must exist first. Loading, undo and
 * click-filling run on new threads and queue the button refresh on the Swing event thread with
 * invokeLater.
 */
package talveno.minecraft.terrain3d.gui;

import com.google.common.io.Files;
import com.jme3.math.Vector3f;
import com.simsilica.mathd.Vec3i;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.xml.sax.SAXException;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.GPSRecorder;
import talveno.minecraft.core.GPXReader;
import talveno.minecraft.core.Location;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.UiThreadGuards;
import talveno.minecraft.terrain3d.GPXWalk;
import talveno.minecraft.terrain3d.Terrain3D;
import talveno.minecraft.terrain3d.Terrain3DListener;
import talveno.minecraft.terrain3d.Translate;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;

public class GPSGui {

  private JButton gpsToggle;
  /**
   * Replaced by each newWorld call, so the listener and the painter read this field anew each time
   * rather than keeping a reference.
   */
  private GPSRecorder gpsRecorder;
  private ImageIcon gpsOffIcon;
  private ImageIcon gpsOnIcon;
  private JButton saveButton;
  private JButton clearButton;
  private JButton undoButton;
  private JButton loadButton;
  private NavigationPanel navigationPanel;
  private Terrain3D terrain3D;
  private PreferencesService preferencesService;

  public GPSGui(NavigationPanel navigationPanel, Terrain3D terrain3D, PreferencesService preferencesService) {
    this.navigationPanel = navigationPanel;
    this.terrain3D = terrain3D;
    this.preferencesService = preferencesService;

    terrain3D.addTerrain3DListener(new Terrain3DListener() {
      @Override
      public void playerMoved(Vector3f location, Vec3i chunkLocation, Coordinate position, float groundElevation, Vector3f facingDirection) {
        // Terrain events can arrive before newWorld has created a recorder.
        if (GPSGui.this.gpsRecorder == null) {
          return;
        }
        GPSGui.this.gpsRecorder.update(location, chunkLocation);
        // Button state is refreshed on the Swing event thread, whatever thread delivered the move.
        SwingUtilities.invokeLater(() -> GPSGui.this.updateGPSButtons());
      }

      @Override
      public void mouseClicked(Coordinate position) {
        GPSGui.this.handleMouseClick(position);
      }

      @Override
      public void errorOccurred(Exception exception) {

      }

      @Override
      public void mousePressed() {

      }

      @Override
      public void mouseReleased() {

      }
    });
  }

  /**
   * Fills the straight world-space line from the last recorded entry to the clicked position,
   * keeping every other sampled point, and appends them to the recorder. Clicks do nothing until
   * at least one entry exists, and a recorder must already be set.
   */
  private void handleMouseClick(Coordinate position) {
    GPSRecorder.GPSEntry lastEntry = gpsRecorder.getLastEntry();
    if (lastEntry == null) {
      return;
    }

    new Thread(() -> {

      Point newCoordinate = terrain3D.getWorld().translateGPSToWorldCoordinate(position);
      Point previousPoint = terrain3D.getWorld().translateGPSToWorldCoordinate(lastEntry.coordinate);

      List<Point> points = getPointsBetween(previousPoint.getX(), previousPoint.getY(), newCoordinate.getX(), newCoordinate.getY());
      List<Vector3f> points3D = new ArrayList<>();
      int i = 0;
      for (Point point : points) {
        i++;
        // i starts at 1 for the first point, so the 1st, 3rd, 5th and later odd positions are
        // kept; the end point survives only when the point count is odd.
        if (i % 2 == 0) {
          continue;
        }
        // The 2D point's y becomes the 3D z; the height is then set 2 units above the terrain at
        // that spot.
        Vector3f nextPoint = new Vector3f(point.getX(), 0.0f, point.getY());
        nextPoint.y = terrain3D.getWorld().getWorldHeight(nextPoint) + 2.0f;
        points3D.add(nextPoint);
      }
      gpsRecorder.addGpsEntries(points3D);
      navigationPanel.getMapPanel().repaint();
    }).start();


  }

  public void addGpsToolbar() {
    JToolBar toolBar = new JToolBar();
    toolBar.setOpaque(false);
    TitledBorder border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "GPS Recording", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.TOP);
    toolBar.setBorder(border);
    toolBar.setFloatable(false);

    gpsToggle = new JButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        gpsRecorder.toggleEnabled();
        updateGPSButtons();
      }
    });
    // updateGPSButtons swaps between these two icons according to whether the recorder is enabled.
    gpsOffIcon = new ImageIcon(getClass().getResource("/gpsicon.png"));
    gpsOnIcon = new ImageIcon(getClass().getResource("/gpsicon_recording.png"));
    gpsToggle.setIcon(gpsOffIcon);
    gpsToggle.setFocusable(false);
    toolBar.add(gpsToggle);

    undoButton = new JButton();
    undoButton.setAction(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        undoGPS();
        updateGPSButtons();
      }
    });
    undoButton.setToolTipText("Undo last coordinate");
    undoButton.setIcon(new ImageIcon(getClass().getResource("/undoicon.png")));
    undoButton.setFocusable(false);
    toolBar.add(undoButton);

    saveButton = new JButton();
    saveButton.setAction(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        saveAsGpx();
      }
    });
    saveButton.setToolTipText("Save as GPX");
    saveButton.setIcon(new ImageIcon(getClass().getResource("/saveicon.png")));
    saveButton.setFocusable(false);
    toolBar.add(saveButton);


    loadButton = new JButton();
    loadButton.setAction(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        loadGPX();
      }
    });
    loadButton.setToolTipText("Load GPX File");
    loadButton.setIcon(new ImageIcon(getClass().getResource("/openInBrowserIcon.png")));
    loadButton.setFocusable(false);
    toolBar.add(loadButton);

    clearButton = new JButton();
    clearButton.setAction(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        gpsRecorder.clear();
        updateGPSButtons();
      }
    });
    clearButton.setToolTipText("Clear GPS");
    clearButton.setIcon(new ImageIcon(getClass().getResource("/clearicon.png")));
    clearButton.setFocusable(false);
    toolBar.add(clearButton);

    navigationPanel.getMapPanel().addPainter(new MapPanelPainter() {
      @Override
      public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
        // Passes the current field, so the painter follows the recorder that newWorld last
        // installed.
        paintGPS(g2, mapPanel, gpsRecorder);
      }
    });

    navigationPanel.addGpsToolbar(toolBar);
  }

  private void loadGPX() {
    File loadFile = chooseLoadFile();
    if (loadFile == null) {
      return;
    }

    preferencesService.setSaveFolder(loadFile.getParentFile());
    try {
      UiThreadGuards.check();
      List<List<Location>> gpsRoutes = GPXReader.getCoordinatesFromGPX(loadFile);
      // A file with no routes returns quietly, and only the first route of the file is used.
      if (gpsRoutes.isEmpty()) {
        return;
      }

      List<Location> gpsRoute = gpsRoutes.getFirst();
      new Thread(() -> {
        gpsRecorder.setRoute(gpsRoute);
        // The map and the buttons show the loaded route at once, not only after the player moves.
        navigationPanel.getMapPanel().repaint();
        SwingUtilities.invokeLater(this::updateGPSButtons);
        // If no loaded entry lies within view distance of the player, the player is moved to the
        // route's first location so the route can be seen.
        if (!isGPSRouteCurrentlyVisible()) {
          terrain3D.moveLocation(gpsRoute.getFirst());
        }
      }).start();
    } catch (IOException | SAXException e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(getParentWindow(), e.getMessage());
    }
  }

  /**
   * Compares squared distances, so no square root is needed; the limit is the view distance in
   * chunks times CHUNK_WIDTH, in world units. Returns false for an empty route.
   */
  private boolean isGPSRouteCurrentlyVisible() {
    int viewDistance = terrain3D.getTerrainConfig().getViewDistance() * Terrain3D.CHUNK_WIDTH;
    boolean visible = false;
    for (GPSRecorder.GPSEntry entry : gpsRecorder.getGpsEntries()) {
      if (entry.location.distanceSquared(terrain3D.getPlayerLocationWC()) < viewDistance * viewDistance) {
        visible = true;
        break;
      }
    }
    return visible;
  }

  private File chooseLoadFile() {
    JFileChooser fileChooser = new JFileChooser(preferencesService.getPreviousInputFolder());
    fileChooser.setBackground(GuiUtils.BACKGROUND);
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    int response = fileChooser.showDialog(getParentWindow(), "Load");
    if (response != JFileChooser.APPROVE_OPTION) {
      return null;
    }
    return fileChooser.getSelectedFile();
  }

  /**
   * Tooltip verbs: "Pause" while recording, "Resume" when paused with entries, and "Start" when
   * paused and empty. Save, undo and clear are enabled only while entries exist.
   */
  private void updateGPSButtons() {
    boolean recordingAvailable = !gpsRecorder.getGpsEntries().isEmpty();

    String verb = gpsRecorder.isEnabled() ? "Pause" : "Start";
    if (!gpsRecorder.isEnabled() && recordingAvailable) {
      verb = "Resume";
    }
    gpsToggle.setToolTipText(verb + " GPS Recording");
    gpsToggle.setIcon(gpsRecorder.isEnabled() ? gpsOnIcon : gpsOffIcon);
    saveButton.setEnabled(recordingAvailable);
    undoButton.setEnabled(recordingAvailable);
    clearButton.setEnabled(recordingAvailable);
  }

  /**
   * Draws one segment for each pair of consecutive entries, so a route of fewer than two entries
   * draws nothing.
   */
  private void paintGPS(Graphics2D g2, MapPanel mapPanel, GPSRecorder gpsRecorder) {
    if (gpsRecorder == null) {
      return;
    }

    g2.setColor(Color.RED);
    g2.setStroke(new BasicStroke(2.0f));
    Coordinate previousCoordinate = null;
    for (GPSRecorder.GPSEntry gpsEntry : gpsRecorder.getGpsEntries()) {
      Coordinate coordinate = gpsEntry.coordinate;
      if (previousCoordinate == null) {
        previousCoordinate = coordinate;
        continue;
      }

      mapPanel.drawLine(g2, Translate.toOsm(previousCoordinate), Translate.toOsm(coordinate));
      previousCoordinate = coordinate;
    }

  }

  private void undoGPS() {
    new Thread(() -> {
      // If an entry comes back and recording is on, the player is moved to its world position,
      // with x and z truncated to int.
      GPSRecorder.GPSEntry lastEntry = gpsRecorder.undoLastEntry();
      if (lastEntry != null && gpsRecorder.isEnabled()) {
        terrain3D.moveLocationToWorldCoordinate(new Point((int) lastEntry.location.x, (int) lastEntry.location.z));
      }
      SwingUtilities.invokeLater(() -> updateGPSButtons());
    }).start();
  }

  private void saveAsGpx() {
    File saveFile = chooseSaveFile();
    if (saveFile == null) {
      return;
    }

    preferencesService.setSaveFolder(saveFile.getParentFile());

    // The recorded coordinates are turned into GPX text and written as UTF-8; write errors are
    // printed and shown in a dialog.
    List<Coordinate> coordinates = gpsRecorder.getCoordinates();
    GPXWalk gpxWalk = new GPXWalk(coordinates, null);
    String gpxXML = gpxWalk.toString();

    try {
      UiThreadGuards.check();
      Files.asCharSink(saveFile, StandardCharsets.UTF_8)
              .write(gpxXML);
      JOptionPane.showMessageDialog(getParentWindow(), "File Saved");
    } catch (IOException e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(getParentWindow(), e.getMessage());
    }

  }

  private File chooseSaveFile() {
    JFileChooser fileChooser = new JFileChooser(preferencesService.getPreviousInputFolder());
    fileChooser.setBackground(GuiUtils.BACKGROUND);
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    int response = fileChooser.showDialog(getParentWindow(), "Save");
    if (response != JFileChooser.APPROVE_OPTION) {
      return null;
    }
    return fileChooser.getSelectedFile();
  }

  private Component getParentWindow() {
    return navigationPanel.getTopLevelAncestor();
  }

  /**
   * Installs a fresh, disabled recorder for the current world. When preserveRoute is set, the
   * previous recorder's coordinates, read before it is cleared, are replayed into the new one on a
   * background thread.
   */
  public void newWorld(boolean preserveRoute) {
    List<Coordinate> previousRoute = null;
    if (gpsRecorder != null) {
      previousRoute = gpsRecorder.getCoordinates();
      gpsRecorder.clear();
    }
    gpsRecorder = new GPSRecorder(terrain3D.getWorld(), terrain3D, terrain3D::getPlayerLocationWC, () -> terrain3D.getTerrainConfig().getViewDistance() * Terrain3D.CHUNK_WIDTH);
    gpsRecorder.setEnabled(false);
    if (preserveRoute && previousRoute != null) {
      List<Coordinate> finalPreviousRoute = previousRoute;
      new Thread(() -> {
        gpsRecorder.setRoute(finalPreviousRoute);
        SwingUtilities.invokeLater(this::updateGPSButtons);

      }).start();
    }
    // Shows the empty state at once; the background thread refreshes again after the old route is
    // restored.
    updateGPSButtons();
  }

  // Samples integer points along the straight line from (x1, y1) to (x2, y2), in that order.
  private static List<Point> getPointsBetween(int x1, int y1, int x2, int y2) {
    List<Point> result = new ArrayList<>();

    // Swaps the endpoints so that x rises, and remembers this so the result can be reversed back
    // into caller order.
    boolean reverse = false;
    if (x2 < x1) {
      int xtemp = x2;
      int ytemp = y2;
      x2 = x1;
      y2 = y1;
      x1 = xtemp;
      y1 = ytemp;
      reverse = true;
    }

    // A vertical line has no slope, so it is filled one y at a time, both ends included, then
    // reversed when it runs towards smaller y.
    if (x2 == x1) {
      for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
        result.add(new Point(x1, y));
      }
      if (y2 < y1) {
        Collections.reverse(result);
      }
      return result;
    }

    result.add(new Point(x1, y1));
    // Slope m and intercept c of y = m * x + c; x2 > x1 here, so there is no division by zero.
    double m = (y2 - y1) / (double) (x2 - x1);
    double c  = y1 - m * x1;

    // The truncated Euclidean length is at least 1 because the x values differ, so the x step
    // gives about one sample per unit of length. For (0,0) to (3,4) the length is 5 and the step
    // 0.6; the first sample truncates to (0,0), so points can repeat.
    int numOfPoints = (int) Math.sqrt((Math.abs(x1 - x2) * Math.abs(x1 - x2)) + (Math.abs(y1 - y2) * Math.abs(y1 - y2)));

    double increment = (x2 - x1) / (double) numOfPoints;
    for (double i = x1 + increment; i <= x2; i += increment) {
      int x = (int) i;
      int y = (int) (m * i + c);
      result.add(new Point(x, y));
    }
    // The exact end point is added explicitly, since the accumulated double steps may stop short
    // of x2.
    result.add(new Point(x2, y2));
    if (reverse) {
      Collections.reverse(result);
    }
    return result;
  }

}
