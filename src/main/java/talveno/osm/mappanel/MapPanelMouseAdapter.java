package talveno.osm.mappanel;

import java.awt.event.MouseEvent;

/**
 * Receives mouse clicks on the map as the latitude and longitude under the pointer. Does nothing
 * unless overridden.
 */
public class MapPanelMouseAdapter {

  public void mouseClicked(double lat, double lng, MouseEvent mouseEvent) {
  }
}
