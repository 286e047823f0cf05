/*
 * Stands in, on this machine, for every online server the program contacts: the terrain data
 * server (data.example), the 2-D map and satellite tile servers (maps.six.nsw.gov.au,
 * services.arcgisonline.com, services.thelist.tas.gov.au, basemap.nationalmap.gov,
 * tile.openstreetmap.org, tile-cyclosm.openstreetmap.fr), the Overpass API (overpass-api.de) and
 * the Nominatim place search (nominatim.openstreetmap.org). Requests arrive as
 * /<host>/<path>?<query>, the form talveno.osm.ServerSetting sends them in.
 */
package standin;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * The stand-in servers behind one HTTP port on the loopback address.
 */
public final class StandInServer {
	private static final int DEFAULT_PORT = 8089;
	private static final String DATA_PREFIX = "/data.example/terrainexplorer/data/";
	private static final Pattern OVERPASS_BOX = Pattern.compile(
			"node\\(\\s*([-+0-9.eE]+)\\s*,\\s*([-+0-9.eE]+)\\s*,\\s*([-+0-9.eE]+)\\s*,\\s*([-+0-9.eE]+)\\s*\\)");
	private static final Pattern ARCGIS_TILE = Pattern.compile(".*/MapServer/tile/(\\d+)/(\\d+)/(\\d+)(\\.\\w+)?");
	private static final Pattern SLIPPY_TILE = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.png");

	private final HttpServer server;
	private final ExecutorService executor;
	private final Path folder;
	private final TerrainDataFiles terrainData;

	private StandInServer(int port) throws IOException {
		folder = Files.createTempDirectory("talveno-standin");
		terrainData = new TerrainDataFiles(folder);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newVirtualThreadPerTaskExecutor();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * Starts the servers.
	 *
	 * @param port the port, or 0 for a free one
	 */
	public static StandInServer start(int port) throws IOException {
		return new StandInServer(port);
	}

	/** The base URL to set as TALVENO_TERRAIN3D_SERVER. */
	public String getUrl() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	/** Stops the servers and deletes the files made. */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
		try (Stream<Path> paths = Files.walk(folder)) {
			paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		} catch (IOException e) {
			System.out.println("Could not delete " + folder + ": " + e);
		}
	}

	/** The computed landscape that a world of WorldRegistry is served from, or null. */
	public static Landscape landscape(String worldKey) {
		return Landscapes.forWorld(worldKey);
	}

	/**
	 * @param args the port (default 8089; 0 picks a free one)
	 */
	public static void main(String[] args) throws IOException {
		StandInServer standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
		System.out.println("Stand-in servers running. Point the program at them with:");
		System.out.println("export TALVENO_TERRAIN3D_SERVER=" + standIn.getUrl());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getRawPath();
			String query = exchange.getRequestURI().getRawQuery();
			Answer answer;
			try {
				answer = "GET".equals(exchange.getRequestMethod()) ? answer(path, query == null ? "" : query) : null;
			} catch (IOException | RuntimeException e) {
				System.out.println("Stand-in failed on " + path + ": " + e);
				exchange.sendResponseHeaders(500, -1);
				return;
			}
			if (answer == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", answer.type());
			exchange.sendResponseHeaders(200, answer.body().length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(answer.body());
			}
		}
	}

	private record Answer(String type, byte[] body) {
		static Answer text(String type, String text) {
			return new Answer(type, text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The answer to a GET, or null for 404. */
	private Answer answer(String path, String query) throws IOException {
		if (path.startsWith(DATA_PREFIX)) {
			String[] parts = path.substring(DATA_PREFIX.length()).split("/");
			if (parts.length != 2) {
				return null;
			}
			byte[] body = terrainData.get(decode(parts[0]), decode(parts[1]));
			return body == null ? null : new Answer("application/octet-stream", body);
		}
		if (path.equals("/overpass-api.de/api/interpreter")) {
			// Only the first node(south,west,north,east) box in the data parameter is read and the
			// rest of the query is ignored, unlike Overpass, which runs the whole query; a query
			// with no such box gets 404.
			Matcher box = OVERPASS_BOX.matcher(parameters(query).getOrDefault("data", ""));
			if (!box.find()) {
				return null;
			}
			return Answer.text("application/osm3s+xml", OsmData.xml(Double.parseDouble(box.group(1)),
					Double.parseDouble(box.group(2)), Double.parseDouble(box.group(3)), Double.parseDouble(box.group(4))));
		}
		if (path.equals("/nominatim.openstreetmap.org/search")) {
			Map<String, String> parameters = parameters(query);
			// The format and limit parameters are ignored, so the answer is always XML with every
			// match, unlike Nominatim, which honours both.
			return Answer.text("text/xml", PlaceSearch.search(parameters.getOrDefault("q", ""), parameters.get("countrycodes")));
		}
		return tile(path);
	}

	private static Answer tile(String path) throws IOException {
		Matcher arcGis = ARCGIS_TILE.matcher(path);
		Matcher slippy = SLIPPY_TILE.matcher(path);
		int zoom;
		int x;
		int y;
		if (arcGis.matches()) {
			zoom = Integer.parseInt(arcGis.group(1));
			y = Integer.parseInt(arcGis.group(2));
			x = Integer.parseInt(arcGis.group(3));
		} else if (slippy.matches()) {
			zoom = Integer.parseInt(slippy.group(1));
			x = Integer.parseInt(slippy.group(2));
			y = Integer.parseInt(slippy.group(3));
		} else {
			return null;
		}
		if (zoom > 24 || x >= 1 << zoom || y >= 1 << zoom) {
			return null;
		}
		SlippyTileNumber tile = new SlippyTileNumber(x, y, zoom);
		String host = path.substring(1, path.indexOf('/', 1));
		if (host.equals("services.arcgisonline.com") && path.contains("/World_Imagery/")) {
			return new Answer("image/png", MapTiles.satelliteTile("World Imagery", tile));
		}
		if (host.equals("basemap.nationalmap.gov") && path.contains("/USGSImageryOnly/")) {
			return new Answer("image/png", MapTiles.satelliteTile("USGS Imagery", tile));
		}
		String source;
		Color colour;
		if (host.equals("maps.six.nsw.gov.au")) {
			source = "NSW Topo";
			colour = new Color(250, 244, 222);
		} else if (host.equals("services.thelist.tas.gov.au")) {
			source = "Tasmania Topo";
			colour = new Color(232, 244, 226);
		} else if (host.equals("basemap.nationalmap.gov") && path.contains("/USGSTopo/")) {
			source = "USA Topo";
			colour = new Color(246, 236, 214);
		} else if (host.equals("tile.openstreetmap.org")) {
			source = "OpenStreetMap";
			colour = new Color(242, 239, 233);
		} else if (host.endsWith("tile-cyclosm.openstreetmap.fr")) {
			source = "CyclOSM";
			colour = new Color(228, 236, 244);
		} else {
			return null;
		}
		return new Answer("image/png", MapTiles.mapTile(source, colour, tile));
	}

	private static Map<String, String> parameters(String query) {
		Map<String, String> result = new HashMap<>();
		for (String pair : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				result.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
			}
		}
		return result;
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}
}
