package talveno.osm.slippymaps;

import java.util.Objects;

import talveno.osm.GeoRectangle;

/**
 * The number of a Web Mercator ("slippy map") tile: column x counted east from longitude -180,
 * row y counted south from about latitude 85.05, at a zoom level with 2^zoom tiles each way.
 * Tiles order by zoom, then row, then column.
 */
public class SlippyTileNumber implements Comparable<SlippyTileNumber> {

  private final int x;
  private final int y;
  private final int zoom;

  public SlippyTileNumber(int x, int y, int zoom) {
    this.x = x;
    this.y = y;
    this.zoom = zoom;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public int getZoom() {
    return zoom;
  }

  /**
   * Returns the tile holding a point. Points beyond the Mercator limits give the edge tile; for
   * example latitude -33.7, longitude 150.3 at zoom 12 gives x 3758, y 2455.
   */
  public static SlippyTileNumber getSlippyTileFromLatLng(double lat, double lng, int zoom) {
    int tilesPerSide = 1 << zoom;
    double latRadians = Math.toRadians(lat);
    int x = (int) Math.floor((lng + 180.0) / 360.0 * tilesPerSide);
    int y = (int) Math.floor((1.0 - Math.log(Math.tan(latRadians) + 1.0 / Math.cos(latRadians)) / Math.PI)
        / 2.0 * tilesPerSide);
    return new SlippyTileNumber(clamp(x, tilesPerSide), clamp(y, tilesPerSide), zoom);
  }

  private static int clamp(int value, int tilesPerSide) {
    return Math.max(0, Math.min(tilesPerSide - 1, value));
  }

  public Bounds getBounds() {
    int tilesPerSide = 1 << zoom;
    double west = x * 360.0 / tilesPerSide - 180.0;
    double east = (x + 1) * 360.0 / tilesPerSide - 180.0;
    double south = latitudeOfRowEdge(y + 1, tilesPerSide);
    double north = latitudeOfRowEdge(y, tilesPerSide);
    return new Bounds(new GeoRectangle(south, west, east - west, north - south));
  }

  private static double latitudeOfRowEdge(int row, int tilesPerSide) {
    return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * row / tilesPerSide))));
  }

  @Override
  public int compareTo(SlippyTileNumber other) {
    if (zoom != other.zoom) {
      return Integer.compare(zoom, other.zoom);
    }
    if (y != other.y) {
      return Integer.compare(y, other.y);
    }
    return Integer.compare(x, other.x);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SlippyTileNumber)) {
      return false;
    }
    SlippyTileNumber other = (SlippyTileNumber) obj;
    return x == other.x && y == other.y && zoom == other.zoom;
  }

  @Override
  public int hashCode() {
    return Objects.hash(x, y, zoom);
  }

  /**
   * Zoom, column and row as in tile URLs, for example "12/3758/2455".
   */
  @Override
  public String toString() {
    return zoom + "/" + x + "/" + y;
  }

  /**
   * The latitude and longitude edges of a tile.
   */
  public static final class Bounds {
    private final GeoRectangle rectangle;

    private Bounds(GeoRectangle rectangle) {
      this.rectangle = rectangle;
    }

    public GeoRectangle asGeoRectangle() {
      return rectangle;
    }
  }
}
