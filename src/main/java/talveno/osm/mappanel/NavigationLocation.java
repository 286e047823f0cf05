package talveno.osm.mappanel;

import talveno.osm.Coordinate;

/**
 * Where the map is looking: the coordinate at the centre of the panel and the slippy map zoom
 * level.
 */
public final class NavigationLocation {
  private final Coordinate centre;
  private final int zoom;

  public NavigationLocation(Coordinate centre, int zoom) {
    this.centre = centre;
    this.zoom = zoom;
  }

  public Coordinate getCentre() {
    return centre;
  }

  public int getZoom() {
    return zoom;
  }
}
