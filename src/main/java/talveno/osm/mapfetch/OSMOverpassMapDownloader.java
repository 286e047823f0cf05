/*
 * Downloads OpenStreetMap XML for a rectangle from the Overpass API and returns it as one string.
 * getXML(GeoRectangle) builds the query URL from the rectangle's corners, and getXML(String) sends
 * an HTTP/2 GET that asks for gzip. It decodes the body according to Content-Encoding and reads it
 * line by line. On each line it checks the optional cancel checker and feeds a ProgressTracker,
 * which passes estimates to the optional listener. An HTML page at the start of the body becomes
 * an IOException. Both setters should be called before getXML, because the fields are read during
 * the download.
 */
package talveno.osm.mapfetch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import talveno.osm.ServerSetting;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.GZIPInputStream;

import talveno.osm.GeoRectangle;

/**
 * OSM Fetch content from OpenStreetMap
 *
 */
public class OSMOverpassMapDownloader {

  /**
   * The same timeout limits both connecting and the whole request.
   */
  private Duration timeoutDuration;
  private Cancellable cancellable;
  private DownloadProgressListener progressListener;

  public OSMOverpassMapDownloader(int timeout) {
    // The timeout is in milliseconds, so 30000 gives 30 seconds.
    this.timeoutDuration = Duration.ofMillis(timeout);
  }

  /**
   * Returns XML as a string
   */
  public String getXML(GeoRectangle rectangle) throws IOException {
    // The rectangle's longitude and latitude are used as the minimum corner and maxX/maxY as the
    // maximum corner.
    return getXML(getMapfetchURLString(rectangle.getLongitude(),
        rectangle.getLatitude(), rectangle.getMaxX(),
        rectangle.getMaxY()));
  }

  private static String getMapfetchURLString(double longitude,
      double latitude, double maxX, double maxY) {
    // Overpass expects the box as south,west,north,east, so latitudes come first; latitude 51.5,
    // longitude -0.13, maxY 51.51, maxX -0.12 gives "51.5,-0.13,51.51,-0.12".
    String bbox = latitude + "," + longitude + "," + maxY + "," + maxX;

    // The query unions nodes in the box, ways in the box and the nodes referenced by those ways,
    // then outputs everything; the whole query is URL-encoded as the data parameter.
    return "http://overpass-api.de/api/interpreter?data=" + URLEncoder
        .encode("(node(" + bbox + ");way(" + bbox + ");node(w)->.x;);out;",
            StandardCharsets.UTF_8);
  }

  /**
   * Returns null when the response has no body or when the download is cancelled; an interrupted
   * send is wrapped in an IOException.
   */
  public String getXML(String url) throws IOException {
    long loadStart = System.currentTimeMillis();

    HttpClient httpClient = HttpClient.newBuilder().connectTimeout(timeoutDuration)
        .version(HttpClient.Version.HTTP_2).build();

    // The URL passes through ServerSetting.redirect before use, and gzip is requested, so the body
    // may arrive compressed.
    HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(ServerSetting.redirect(url)))
        .timeout(timeoutDuration).header("Accept-Encoding", "gzip").GET()
        .build();

    try {
      HttpResponse<InputStream> response = httpClient.send(httpRequest,
          HttpResponse.BodyHandlers.ofInputStream());

      System.out.println("DEBUG: StatusCode=" + response.statusCode());

      InputStream responseBody = response.body();
      if (responseBody != null) {
        StringBuilder builder = new StringBuilder();
        // Try-with-resources closes the reader, the decoded stream and the raw body in reverse
        // order, including on the early return for cancellation.
        try (responseBody; InputStream decompressedBody = getDecodedInputStream(response);
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(decompressedBody, StandardCharsets.UTF_8))) {
          String line;
          ProgressTracker progress = new ProgressTracker(progressListener);
          while ((line = reader.readLine()) != null) {
            // Cancellation is checked once per line and returns null rather than the partial XML.
            if (cancellable != null && cancellable.isCancelled()) {
              return null;
            }

            // readLine drops line breaks, so the returned XML has its lines joined with no
            // separator.
            builder.append(line);
            progress.reportProgress(line);
          }
        }

        String result = builder.toString();
        // Only the first 200 characters are checked for an HTML doctype, which marks an error page
        // instead of XML; responses shorter than 200 characters are returned unchecked.
        if (result.length() >= 200 && result.substring(0, 200).toLowerCase()
            .contains("doctype html")) {
          if (result.contains("request_read_and_idx::rate_limited")) {
            throw new IOException(
                "Error downloading osm data. You're ip is rate " + "limited. Try again in 60 seconds.");
          } else if (result.contains("request_read_and_idx::timeout")) {
            throw new IOException(
                "Error downloading osm data. Server is busy. Try again " + "soon");
          } else {
            throw new IOException(
                "Error downloading osm data. Server may be busy. Try again " + "soon.");
          }
        } else {
          return result;
        }
      }

    } catch (InterruptedException e) {
      throw new IOException(e);
    }

    // Reached only when the response body is null.
    return null;
  }

  public void setCancelChecker(Cancellable cancellable) {
    this.cancellable = cancellable;
  }

  public void setProgressListener(DownloadProgressListener progressListener) {
    this.progressListener = progressListener;
  }


  public interface Cancellable {
    boolean isCancelled();
  }

  public interface DownloadProgressListener {
    void progress(double progresspercentage);
  }

  /**
   * Estimates progress without knowing the size. Until the first way line it assumes 64000 lines
   * and caps at 50. After that it assumes the rest is as long as the node part and maps it onto 50
   * to 100.
   */
  private static class ProgressTracker {

    private static final int AVERAGE_LINES_IN_FILE = 64_000;
    private static final double PROGRESS_HALF = 50.0;
    private static final double PROGRESS_FULL = 100.0;

    private long linesDownloaded;
    private long nodeLines;
    private boolean waySectionFound;
    private DownloadProgressListener listener;

    private ProgressTracker(DownloadProgressListener listener) {
      this.listener = listener;
    }

    void reportProgress(String nextLine) {
      linesDownloaded++;

      // The match needs exactly two spaces of indent, and nodeLines is fixed at the first match
      // only.
      if (!waySectionFound && nextLine.startsWith("  <way")) {
        waySectionFound = true;
        nodeLines = linesDownloaded;
      }

      // Only every 100th line produces a report.
      if ((linesDownloaded % 100) != 0) {
        return;
      }

      double progressPercentage;
      if (!waySectionFound) {
        // first part is "node"
        progressPercentage = Math.min(
            PROGRESS_FULL * linesDownloaded / AVERAGE_LINES_IN_FILE,
            PROGRESS_HALF);
      } else {
        // second part is "way" and last part is "relation"
        progressPercentage = Math.min(
            PROGRESS_HALF + PROGRESS_HALF * (linesDownloaded - nodeLines)
                / nodeLines, PROGRESS_FULL);
      }

      if (listener != null) {
        listener.progress(progressPercentage);
      }
    }
  }

  /**
   * No Content-Encoding returns the raw body and gzip wraps it in GZIPInputStream, whose
   * IOException is rethrown unchecked; any other encoding throws UnsupportedOperationException.
   */
  private static InputStream getDecodedInputStream(
      HttpResponse<InputStream> httpResponse) {
    String encoding = determineContentEncoding(httpResponse);
    try {
      return switch (encoding) {
        case "" -> httpResponse.body();
        case "gzip" -> new GZIPInputStream(httpResponse.body());
        default -> throw new UnsupportedOperationException(
            "Unexpected Content-Encoding: " + encoding);
      };
    } catch (IOException ioe) {
      throw new UncheckedIOException(ioe);
    }
  }

  private static String determineContentEncoding(HttpResponse<?> httpResponse) {
    // A missing header becomes the empty string, which selects the raw-body case.
    return httpResponse.headers().firstValue("Content-Encoding").orElse("");
  }

}
