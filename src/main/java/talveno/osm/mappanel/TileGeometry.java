package talveno.osm.mappanel;

import talveno.osm.Coordinate;
import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * Web Mercator arithmetic in "world pixels": at zoom z the whole world is 256 * 2^z pixels square,
 * x counted east from longitude -180 and y counted south from latitude 85.0511.
 */
final class TileGeometry {
  static final int TILE_SIZE = 256;
  private static final double MAX_LATITUDE = 85.0511287798;

  private TileGeometry() {
  }

  /**
   * Moves the map by a drag of (xPan, yPan) screen pixels, measured at the zoom of the given tile.
   * Dragging right or down brings land from the west or north into view, so the centre moves the
   * other way.
   */
  static NavigationLocation translateNavigation(NavigationLocation start, SlippyTileNumber tile, int xPan, int yPan) {
    int zoom = tile.getZoom();
    Coordinate centre = start.getCentre();
    double x = worldX(centre.getLongitude(), zoom) - xPan;
    double y = worldY(centre.getLatitude(), zoom) - yPan;
    return new NavigationLocation(toCoordinate(x, y, zoom), zoom);
  }

  static SlippyTileNumber getSlippyTileFromNavigationLocation(NavigationLocation location) {
    Coordinate centre = location.getCentre();
    return SlippyTileNumber.getSlippyTileFromLatLng(centre.getLatitude(), centre.getLongitude(), location.getZoom());
  }

  private static double worldSize(int zoom) {
    return TILE_SIZE * Math.pow(2, zoom);
  }

  static double worldX(double longitude, int zoom) {
    return (longitude + 180.0) / 360.0 * worldSize(zoom);
  }

  static double worldY(double latitude, int zoom) {
    double latRadians = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
    double mercator = Math.log(Math.tan(latRadians) + 1.0 / Math.cos(latRadians));
    return (1.0 - mercator / Math.PI) / 2.0 * worldSize(zoom);
  }

  /**
   * The inverse of worldX and worldY. y beyond the top or bottom of the world is held at the edge;
   * x wraps round, so the longitude stays within -180..180.
   */
  static Coordinate toCoordinate(double worldX, double worldY, int zoom) {
    double size = worldSize(zoom);
    double y = Math.max(0, Math.min(size, worldY));
    double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / size))));
    double longitude = worldX / size * 360.0 - 180.0;
    longitude = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    return new Coordinate(latitude, longitude);
  }
}
