package talveno.osm.slippymaps;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Fetches tiles from a server whose tile URLs follow a pattern with the placeholders {z}, {x} and
 * {y}, such as ".../tile/{z}/{y}/{x}".
 */
public class StringPatternInternetTileFetcher extends InternetSlippyTileFetcher {

  private final String urlPattern;

  public StringPatternInternetTileFetcher(String urlPattern) {
    super(urlPattern);
    this.urlPattern = urlPattern;
  }

  /**
   * Network failures arrive as the UnknownHostException, SocketException or
   * SocketTimeoutException that callers take as being offline. A connect timeout is reported as a
   * SocketTimeoutException too.
   */
  @Override
  public InputStream getTile(SlippyTileNumber tile) throws IOException {
    String url = urlPattern.replace("{z}", Integer.toString(tile.getZoom()))
        .replace("{y}", Integer.toString(tile.getY()))
        .replace("{x}", Integer.toString(tile.getX()));
    try {
      return getTile(url);
    } catch (ConnectTimeoutException e) {
      SocketTimeoutException timeout = new SocketTimeoutException(e.getMessage());
      timeout.initCause(e);
      throw timeout;
    }
  }
}
