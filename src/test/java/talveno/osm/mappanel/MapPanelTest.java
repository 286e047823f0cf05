package talveno.osm.mappanel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.slippymaps.SlippyTileNumber;

class MapPanelTest {

  @TempDir
  File cache;

  private static GeoRectangle bounds(int x, int y) {
    return new SlippyTileNumber(x, y, 12).getBounds().asGeoRectangle();
  }

  private static void send(MapPanel panel, int id, int x, int y) {
    panel.dispatchEvent(new MouseEvent(panel, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
  }

  @Test
  void clickGivesTheCoordinateUnderThePointerAndDragPans() {
    MapPanel panel = new MapPanel(cache);
    panel.setSize(400, 300);
    // Centre on the north-west corner of tile 12/3758/2455, in the Blue Mountains.
    GeoRectangle tile = bounds(3758, 2455);
    panel.setNavigationLocation(new NavigationLocation(new Coordinate(tile.getMaxY(), tile.getLongitude()), 12));
    List<double[]> clicks = new ArrayList<>();
    panel.addMapPanelMouseListener(new MapPanelMouseAdapter() {
      @Override
      public void mouseClicked(double lat, double lng, MouseEvent mouseEvent) {
        clicks.add(new double[] {lat, lng});
      }
    });

    // One tile right of and below the centre is the south-east corner of the tile.
    send(panel, MouseEvent.MOUSE_CLICKED, 200 + 256, 150 + 256);
    assertEquals(1, clicks.size());
    assertEquals(tile.getLatitude(), clicks.get(0)[0], 1e-9);
    assertEquals(tile.getMaxX(), clicks.get(0)[1], 1e-9);

    // Dragging the map one tile right and down brings the tile to the north-west into the centre.
    send(panel, MouseEvent.MOUSE_PRESSED, 10, 10);
    send(panel, MouseEvent.MOUSE_DRAGGED, 10 + 256, 10 + 256);
    GeoRectangle northWest = bounds(3757, 2454);
    Coordinate centre = panel.getNavigationLocation().getCentre();
    assertEquals(northWest.getMaxY(), centre.getLatitude(), 1e-9);
    assertEquals(northWest.getLongitude(), centre.getLongitude(), 1e-9);
    assertEquals(12, panel.getNavigationLocation().getZoom());
  }

  @Test
  void scrollToBoundingBoxCentresAtTheDeepestZoomThatFitsOnceThePanelHasASize() throws Exception {
    MapPanel panel = new MapPanel(cache);
    // Two by two tiles at zoom 12: 512 pixels square there, 1024 at zoom 13.
    GeoRectangle northWest = bounds(3758, 2455);
    GeoRectangle southEast = bounds(3759, 2456);
    GeoRectangle box = new GeoRectangle(southEast.getLatitude(), northWest.getLongitude(),
        southEast.getMaxX() - northWest.getLongitude(), northWest.getMaxY() - southEast.getLatitude());
    // Not laid out yet, as when a local world loads while the panel is still hidden.
    panel.scrollToBoundingBox(box);
    panel.setSize(520, 600);
    EventQueue.invokeAndWait(() -> { });

    assertEquals(12, panel.getNavigationLocation().getZoom());
    Point2D corner = panel.getScreenPoint(new Coordinate(box.getMaxY(), box.getLongitude()));
    assertEquals(4, corner.getX(), 1e-6);
    assertEquals(44, corner.getY(), 1e-6);
  }
}
