/*
 * Checks that setting the same state three times, as a per-frame update would, lowers the map zoom
 * from 19 to 18 only once.
 */
package talveno.minecraft.terrain3d.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.minecraft.terrain3d.states.States;
import talveno.osm.Coordinate;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.NavigationLocation;

class NavigationPanelTest {

  @TempDir
  File cache;

  @Test
  void stateRepeatedEveryFrameZoomsTheTopographicMapOutOnlyOnce() {
    NavigationPanel panel = new NavigationPanel(cache);
    MapPanel map = panel.getMapPanel();
    // Starting at zoom 19 gives the first setState room to zoom out. Repeated zooming would end
    // below 18.
    map.setNavigationLocation(new NavigationLocation(new Coordinate(-33.7, 150.3), 19));
    panel.setState(States.NSW);
    panel.setState(States.NSW);
    panel.setState(States.NSW);
    assertEquals(18, map.getNavigationLocation().getZoom());
  }
}
