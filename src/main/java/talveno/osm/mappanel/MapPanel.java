package talveno.osm.mappanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.slippymaps.DiskSlippyFileCache;
import talveno.osm.slippymaps.InternetSlippyTileFetcher;
import talveno.osm.slippymaps.SlippyFileCache;
import talveno.osm.slippymaps.SlippyTileDownloadListener;
import talveno.osm.slippymaps.SlippyTileNumber;
import talveno.osm.slippymaps.SlippyTileQueue;
import talveno.osm.slippymaps.StringPatternInternetTileFetcher;

/**
 * A slippy map. Tiles of the displayed source are read from a disk cache under the map cache
 * folder (one folder per source name) and missing ones are downloaded in the background, the map
 * repainting as they arrive. Until a tile arrives, a cached lower zoom tile is scaled up in its
 * place; above a source's maximum zoom its deepest tiles are scaled up. Painters draw over the
 * tiles, dragging pans and clicks are reported as latitude and longitude. Use on the Swing thread.
 */
public class MapPanel extends JComponent {
  private static final int MIN_ZOOM = 1;
  private static final int MAX_ZOOM = 19;
  private static final int INITIAL_ZOOM = 13;
  private static final String STANDARD_SOURCE_NAME = "OpenStreetMap";
  private static final String CYCLE_SOURCE_NAME = "Cycle Map";
  private static final int MEMORY_CACHE_TILES = 200;
  /** A scaled-up stand-in tile is taken from at most this many zoom levels above. */
  private static final int MAX_SCALE_LEVELS = 6;
  private static final Color BACKGROUND = new Color(224, 224, 224);
  /** Marks a cached file that is not an image, so it is neither decoded nor fetched again. */
  private static final BufferedImage UNREADABLE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

  private final File mapCache;
  private final Map<String, MapSource> sources = new HashMap<>();
  private final List<MapPanelPainter> painters = new ArrayList<>();
  private final List<MapPanelMouseAdapter> mouseAdapters = new ArrayList<>();
  private final Map<String, BufferedImage> images = new LinkedHashMap<>(MEMORY_CACHE_TILES, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
      return size() > MEMORY_CACHE_TILES;
    }
  };
  private MapSource source;
  private NavigationLocation navigationLocation = new NavigationLocation(new Coordinate(0, 0), INITIAL_ZOOM);
  /** A box to show once the panel has a size, since the zoom that fits depends on it. */
  private GeoRectangle pendingBoundingBox;

  /**
   * @param mapCache the folder holding one tile cache folder per map source
   */
  public MapPanel(File mapCache) {
    this.mapCache = mapCache;
    source = addSource(STANDARD_SOURCE_NAME, new InternetSlippyTileFetcher("https://tile.openstreetmap.org"), MAX_ZOOM);

    PanMouseListener panMouseListener = new PanMouseListener(this);
    addMouseListener(panMouseListener);
    addMouseMotionListener(panMouseListener);
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        Coordinate coordinate = getCoordinate(e.getX(), e.getY());
        for (MapPanelMouseAdapter adapter : new ArrayList<>(mouseAdapters)) {
          adapter.mouseClicked(coordinate.getLatitude(), coordinate.getLongitude(), e);
        }
      }
    });
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        if (pendingBoundingBox != null && getWidth() > 0 && getHeight() > 0) {
          GeoRectangle box = pendingBoundingBox;
          pendingBoundingBox = null;
          scrollToBoundingBox(box);
        }
      }
    });
  }

  /**
   * Adds a tile server whose URLs follow a pattern with {z}, {x} and {y}. Its tiles are cached in
   * the folder of the same name.
   */
  public void addCustomMapSource(String name, String urlPattern, int maxZoom) {
    addSource(name, new StringPatternInternetTileFetcher(urlPattern), maxZoom);
  }

  /**
   * Shows the source added under this name.
   */
  public void displayMap(String name) {
    MapSource named = sources.get(name);
    if (named == null) {
      throw new IllegalArgumentException("No map source called " + name);
    }
    source = named;
  }

  /**
   * Shows the CyclOSM cycling map, which has contours and hill shading.
   */
  public void displayCycleMap() {
    if (!sources.containsKey(CYCLE_SOURCE_NAME)) {
      addSource(CYCLE_SOURCE_NAME, new InternetSlippyTileFetcher("https://a.tile-cyclosm.openstreetmap.fr/cyclosm"), MAX_ZOOM);
    }
    displayMap(CYCLE_SOURCE_NAME);
  }

  private MapSource addSource(String name, InternetSlippyTileFetcher fetcher, int maxZoom) {
    File folder = new File(mapCache, name);
    if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
      throw new IllegalStateException("Could not create map cache folder " + folder);
    }
    MapSource result = new MapSource(name, fetcher, Math.min(maxZoom, MAX_ZOOM), new DiskSlippyFileCache(folder));
    sources.put(name, result);
    return result;
  }

  public void addPainter(MapPanelPainter painter) {
    painters.add(painter);
  }

  public void addMapPanelMouseListener(MapPanelMouseAdapter adapter) {
    mouseAdapters.add(adapter);
  }

  public NavigationLocation getNavigationLocation() {
    return navigationLocation;
  }

  public void setNavigationLocation(NavigationLocation navigationLocation) {
    this.navigationLocation = navigationLocation;
    repaint();
  }

  public void zoomIn() {
    setZoom(navigationLocation.getZoom() + 1);
  }

  public void zoomOut() {
    setZoom(navigationLocation.getZoom() - 1);
  }

  private void setZoom(int zoom) {
    int limited = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    setNavigationLocation(new NavigationLocation(navigationLocation.getCentre(), limited));
  }

  /**
   * Centres the box and picks the deepest zoom at which it fits in the panel. If the panel has no
   * size yet, this happens when it first gets one.
   */
  public void scrollToBoundingBox(GeoRectangle box) {
    if (getWidth() <= 0 || getHeight() <= 0) {
      pendingBoundingBox = box;
      return;
    }
    pendingBoundingBox = null;
    int zoom = MIN_ZOOM;
    for (int z = MAX_ZOOM; z >= MIN_ZOOM; z--) {
      double width = TileGeometry.worldX(box.getMaxX(), z) - TileGeometry.worldX(box.getLongitude(), z);
      double height = TileGeometry.worldY(box.getLatitude(), z) - TileGeometry.worldY(box.getMaxY(), z);
      if (width <= getWidth() && height <= getHeight()) {
        zoom = z;
        break;
      }
    }
    double centreX = (TileGeometry.worldX(box.getLongitude(), zoom) + TileGeometry.worldX(box.getMaxX(), zoom)) / 2;
    double centreY = (TileGeometry.worldY(box.getLatitude(), zoom) + TileGeometry.worldY(box.getMaxY(), zoom)) / 2;
    setNavigationLocation(new NavigationLocation(TileGeometry.toCoordinate(centreX, centreY, zoom), zoom));
  }

  public void drawLine(Graphics2D g2, Coordinate start, Coordinate end) {
    g2.draw(new Line2D.Double(getScreenPoint(start), getScreenPoint(end)));
  }

  public void drawRectangle(Graphics2D g2, GeoRectangle rectangle) {
    Point2D northWest = getScreenPoint(new Coordinate(rectangle.getMaxY(), rectangle.getLongitude()));
    Point2D southEast = getScreenPoint(new Coordinate(rectangle.getLatitude(), rectangle.getMaxX()));
    g2.draw(new Rectangle2D.Double(northWest.getX(), northWest.getY(),
        southEast.getX() - northWest.getX(), southEast.getY() - northWest.getY()));
  }

  /**
   * The position of a coordinate in this panel's pixels; it may lie outside the panel.
   */
  public Point2D getScreenPoint(Coordinate coordinate) {
    int zoom = navigationLocation.getZoom();
    return new Point2D.Double(TileGeometry.worldX(coordinate.getLongitude(), zoom) - getWorldLeft(),
        TileGeometry.worldY(coordinate.getLatitude(), zoom) - getWorldTop());
  }

  private Coordinate getCoordinate(int x, int y) {
    return TileGeometry.toCoordinate(getWorldLeft() + x, getWorldTop() + y, navigationLocation.getZoom());
  }

  /** The world pixel x at the left edge of the panel. */
  private double getWorldLeft() {
    return TileGeometry.worldX(navigationLocation.getCentre().getLongitude(), navigationLocation.getZoom()) - getWidth() / 2.0;
  }

  /** The world pixel y at the top edge of the panel. */
  private double getWorldTop() {
    return TileGeometry.worldY(navigationLocation.getCentre().getLatitude(), navigationLocation.getZoom()) - getHeight() / 2.0;
  }

  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setColor(BACKGROUND);
    g2.fillRect(0, 0, getWidth(), getHeight());
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

    int zoom = navigationLocation.getZoom();
    int tilesPerSide = 1 << zoom;
    double left = getWorldLeft();
    double top = getWorldTop();
    int size = TileGeometry.TILE_SIZE;
    int firstColumn = (int) Math.floor(left / size);
    int lastColumn = (int) Math.floor((left + getWidth()) / size);
    int firstRow = Math.max(0, (int) Math.floor(top / size));
    int lastRow = Math.min(tilesPerSide - 1, (int) Math.floor((top + getHeight()) / size));
    for (int row = firstRow; row <= lastRow; row++) {
      for (int column = firstColumn; column <= lastColumn; column++) {
        // Columns wrap round the world east and west.
        drawTile(g2, Math.floorMod(column, tilesPerSide), row, zoom,
            (int) Math.round(column * (double) size - left), (int) Math.round(row * (double) size - top));
      }
    }
    g2.dispose();

    for (MapPanelPainter painter : painters) {
      Graphics2D painterGraphics = (Graphics2D) g.create();
      painter.paintOnMap(painterGraphics, this);
      painterGraphics.dispose();
    }
  }

  /**
   * Draws tile (x, y, zoom) at the screen position. The tile at the source's deepest zoom is loaded
   * or queued for download; while it is missing, a part of a lower zoom tile already in memory is
   * scaled up instead.
   */
  private void drawTile(Graphics2D g2, int x, int y, int zoom, int screenX, int screenY) {
    int size = TileGeometry.TILE_SIZE;
    int loadZoom = Math.min(zoom, source.maxZoom);
    for (int z = loadZoom; z >= Math.max(0, loadZoom - MAX_SCALE_LEVELS); z--) {
      int levels = zoom - z;
      if (levels > 8) {
        return;
      }
      BufferedImage image = getImage(source, x >> levels, y >> levels, z, z == loadZoom);
      if (image != null) {
        int parts = 1 << levels;
        int partX = x & (parts - 1);
        int partY = y & (parts - 1);
        int width = image.getWidth();
        int height = image.getHeight();
        g2.drawImage(image, screenX, screenY, screenX + size, screenY + size,
            partX * width / parts, partY * height / parts, (partX + 1) * width / parts, (partY + 1) * height / parts, null);
        return;
      }
    }
  }

  /**
   * Returns the tile image from memory, or null. With load, a tile not in memory is read from the
   * disk cache, or queued for download when it is not there either.
   */
  private BufferedImage getImage(MapSource mapSource, int x, int y, int zoom, boolean load) {
    String key = mapSource.name + "/" + zoom + "/" + x + "/" + y;
    BufferedImage image = images.get(key);
    if (image == null && load) {
      SlippyTileNumber tile = new SlippyTileNumber(x, y, zoom);
      image = readTile(mapSource.cache, tile);
      if (image == null) {
        mapSource.queueTileToFetch(tile);
      } else {
        images.put(key, image);
      }
    }
    return image == UNREADABLE ? null : image;
  }

  private static BufferedImage readTile(SlippyFileCache cache, SlippyTileNumber tile) {
    try {
      byte[] data = cache.getTile(tile);
      if (data == null) {
        return null;
      }
      BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
      return image != null ? image : UNREADABLE;
    } catch (IOException e) {
      return UNREADABLE;
    }
  }

  /**
   * A tile server with its disk cache. The download threads start when the first tile is queued.
   */
  private final class MapSource implements SlippyTileDownloadListener {
    private final String name;
    private final InternetSlippyTileFetcher fetcher;
    private final int maxZoom;
    private final SlippyFileCache cache;
    private SlippyTileQueue queue;

    MapSource(String name, InternetSlippyTileFetcher fetcher, int maxZoom, SlippyFileCache cache) {
      this.name = name;
      this.fetcher = fetcher;
      this.maxZoom = maxZoom;
      this.cache = cache;
    }

    void queueTileToFetch(SlippyTileNumber tile) {
      if (queue == null) {
        queue = new SlippyTileQueue(cache, fetcher, this);
      }
      queue.queueTileToFetch(tile);
    }

    @Override
    public void tileDownloaded(SlippyTileNumber tile) {
      // Called on a download thread; repaint may be called from any thread.
      repaint();
    }

    @Override
    public void downloadFailed(SlippyTileNumber tile) {
      // BackgroundSlippyFetcher queues the tile again by itself.
    }
  }
}
