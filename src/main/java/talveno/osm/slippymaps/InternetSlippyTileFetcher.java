/*
 * Downloads tile images over HTTP with one pooled Apache HttpClient shared by all instances. The
 * URL is prefix/zoom/x/y.png plus an optional suffix. The body is read fully into memory and
 * returned as a ByteArrayInputStream, so the response can be closed before returning. A status of
 * 300 or above, or a Forbidden status line, becomes an IOException.
 */
package talveno.osm.slippymaps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import talveno.osm.ServerSetting;

/**
 * A network downloader for slippy tiles that will be used when local tiles 
 * cannot be found
 */
public class InternetSlippyTileFetcher {

  /**
   * Caps both the total pool and each host route.
   */
  private static final int MAX_CONNECTIONS = 16;

  /**
   * Static, so every instance and every thread shares one client and pool.
   */
  private static final CloseableHttpClient HTTP_CLIENT = createHttpClient();

  private String urlPrefix;
  private String urlSuffix;

  /**
   * With no suffix, urlSuffix stays null and nothing is appended.
   */
  public InternetSlippyTileFetcher(String urlPrefix) {
    this.urlPrefix = urlPrefix; 
  }  
  
  public InternetSlippyTileFetcher(String urlPrefix, String urlSuffix) {
    this.urlPrefix = urlPrefix; 
    this.urlSuffix = urlSuffix; 
  }  

  InputStream getTile(String url)
      throws ClientProtocolException, UnknownHostException, IOException {
    
    // The URL passes through ServerSetting.redirect, and every request carries the same fixed
    // User-Agent.
    HttpGet httpget = new HttpGet(ServerSetting.redirect(url));

    httpget.setHeader("User-Agent", "AdventurePlan");

    try (CloseableHttpResponse response = HTTP_CLIENT.execute(httpget)) {
      HttpEntity entity = response.getEntity();

      int statusCode = response.getStatusLine().getStatusCode();

      if (response.getStatusLine().toString().endsWith("Forbidden")
          || statusCode >= 300) {
        // Consuming the body releases the connection back to the pool before the throw.
        EntityUtils.consume(entity);
        throw new IOException(response.getStatusLine().toString());
      }

      if (entity != null) {
        // The body is copied into memory because the response closes when this try block ends.
        return new ByteArrayInputStream(EntityUtils.toByteArray(entity));
      } else {
        return null;
      }
    }
  }

  private static CloseableHttpClient createHttpClient() {
    // The same 10 seconds limits connecting, reading from the socket and waiting for a pooled
    // connection.
    int timeoutSeconds = 10;
    RequestConfig requestConfig = RequestConfig.custom()
        .setConnectTimeout(timeoutSeconds * 1000)
        .setSocketTimeout(timeoutSeconds * 1000)
        .setConnectionRequestTimeout(timeoutSeconds * 1000).build();
    
    PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
    connectionManager.setMaxTotal(MAX_CONNECTIONS);
    connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS);
    
    // Idle connections are evicted after 30 seconds.
    return HttpClientBuilder.create().setDefaultRequestConfig(requestConfig)
        .setConnectionManager(connectionManager)
        .evictIdleConnections(30, TimeUnit.SECONDS)
        .build();
  }


  public InputStream getTile(SlippyTileNumber tile)
      throws ClientProtocolException, IOException {
    
    // Prefix P with zoom 5, x 10, y 12 gives "P/5/10/12.png", followed by the suffix if set.
    String url = urlPrefix + "/" + tile.getZoom() + "/" + tile.getX() + "/" 
        + tile.getY() + ".png";
    
    if (urlSuffix != null) {
      url += urlSuffix;
    }
    
    return getTile(url);
  }

  /**
   * Accepts every tile.
   */
  boolean isLegalTileCoordinate(SlippyTileNumber tile) {
    return true;
  }

}
