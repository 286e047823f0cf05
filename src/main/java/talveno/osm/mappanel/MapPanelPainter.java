package talveno.osm.mappanel;

import java.awt.Graphics2D;

/**
 * Draws over the map tiles each time the map is painted. The MapPanel converts coordinates to
 * the screen through drawLine and drawRectangle.
 */
public interface MapPanelPainter {
  void paintOnMap(Graphics2D g2, MapPanel mapPanel);
}
