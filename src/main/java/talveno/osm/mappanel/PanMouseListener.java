/*
 * Pans the map while the mouse is dragged. A press records the point and the panel's current
 * navigation location. Each drag measures the pixel offset from the press point, has TileGeometry
 * translate the start location by that offset, and sets the result on the panel. A press with Ctrl
 * held clears the press point, so drags are ignored until a plain press.
 */
package talveno.osm.mappanel;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Mouse listener that will allow panning of the map 
 */
class PanMouseListener extends MouseAdapter
    implements MouseMotionListener, MouseListener {
  private MapPanel mapPanel;
  private NavigationLocation startLocation; //the location the map was originally centred on before panning started   
  private Point pressedPoint; 

  public PanMouseListener(MapPanel mapPanel) {
    this.mapPanel = mapPanel;
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    if (pressedPoint == null) {
      return;
    }
    
    // The offset is measured from the press, not the previous drag, so each drag replaces the
    // location instead of adding to it.
    int xPan = (int)(e.getPoint().getX() - pressedPoint.getX());
    int yPan = (int)(e.getPoint().getY() - pressedPoint.getY());

    NavigationLocation newLocation = TileGeometry.translateNavigation(startLocation, TileGeometry.getSlippyTileFromNavigationLocation(mapPanel.getNavigationLocation()), xPan, yPan); 
    mapPanel.setNavigationLocation(newLocation);
  }
    
  @Override
  public void mousePressed(MouseEvent e) {

    if (e.isControlDown()) {
      pressedPoint = null;
      return;
    }
    
    pressedPoint = e.getPoint();
    startLocation = getCurrentLocation();
  }

  private NavigationLocation getCurrentLocation() {
    return mapPanel.getNavigationLocation();
  }
}
