/*
 * Serves one PNG tile from a local HTTP server and fetches it through
 * DiskCachedSatelliteTileProvider using a URL pattern. It checks the request path and that the
 * bytes land in the disk cache under the provider name. Once the server stops, a cached tile is
 * still returned, while an uncached one returns null and marks the provider offline.
 */
package talveno.minecraft.terrain3d.satellite;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.osm.slippymaps.DiskSlippyFileCache;
import talveno.osm.slippymaps.SlippyTileNumber;

class DiskCachedSatelliteTileProviderTest {

  @Test
  void fetchesByPatternKeepsOnDiskAndBacksOffWhenServerIsGone(@TempDir File root) throws Exception {
    BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
    for (int i = 0; i < 256 * 256; i++) {
      // i * 37 gives every pixel a value that varies with its index.
      image.setRGB(i % 256, i / 256, i * 37);
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    // A copy-on-write list is used because the server handler runs on another thread.
    List<String> paths = new CopyOnWriteArrayList<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      paths.add(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(200, png.size());
      exchange.getResponseBody().write(png.toByteArray());
      exchange.close();
    });
    server.start();
    // The pattern puts y before x, so the request path shows whether the provider fills x and y
    // correctly.
    String pattern = "http://localhost:" + server.getAddress().getPort() + "/tile/{z}/{y}/{x}";
    try {
      assertNotNull(new DiskCachedSatelliteTileProvider(root, "Sat", pattern).getTile(12, 3758, 2455, true));
    } finally {
      server.stop(0);
    }
    // getTile(12, 3758, 2455) asked for z 12, x 3758 and y 2455, so exactly one request was made,
    // to /tile/12/2455/3758.
    assertEquals(List.of("/tile/12/2455/3758"), paths);
    assertArrayEquals(png.toByteArray(),
        new DiskSlippyFileCache(new File(root, "Sat")).getTile(new SlippyTileNumber(3758, 2455, 12)));

    // With the server gone the kept tile is still served; a missing one fails as offline.
    DiskCachedSatelliteTileProvider offline = new DiskCachedSatelliteTileProvider(root, "Sat", pattern);
    assertNotNull(offline.getTile(12, 3758, 2455, true));
    // Serving from disk leaves the offline flag unset; only the failed fetch of x 3759 sets it.
    assertFalse(offline.isOffline());
    assertNull(offline.getTile(12, 3759, 2455, true));
    assertTrue(offline.isOffline());
  }
}
