/*
 * Builds and caches OSM feature maps for square tiles one eighth of a degree wide. getTile first
 * looks in a concurrent map keyed by the tile's string key. On a miss, getOSMXMLText checks the
 * downloader's list of available zips, downloads and unzips one into the cache folder if the XML
 * file is absent, and reads the XML as UTF-8. OSMFeatureAdder then turns that text into a map,
 * using the tile rectangle from calculateBounds. A tile with no zip gets an empty map, which is
 * cached like any other.
 */
package talveno.minecraft.core.osm;

import com.google.common.io.Files;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.FileDownloader;
import talveno.minecraft.core.GeoRectangle;
import talveno.minecraft.core.World;

public class OnlineOSMTileManager implements OSMTileManager {
	public static final int KEY_SCALE = 8;
	
	private static final double tileWidth = 1.0 / KEY_SCALE;
	
	private Map<String, Long2ByteMap> maps;
	
	private FileDownloader fileDownloader;
	
	private ThreadedZipDownloader threadedZipDownloader;
	
	private File cacheFolder;
	
	private World world;

	public OnlineOSMTileManager(FileDownloader fileDownloader, File cacheFolder, World world) {
		this.fileDownloader = fileDownloader;
		this.cacheFolder = cacheFolder;
		this.world = world;
		
		maps = new ConcurrentHashMap<>();
		
		threadedZipDownloader = new ThreadedZipDownloader(fileDownloader);
	}
	
	@Override
	public Long2ByteMap getTile(Coordinate topLeft) throws IOException {
		String key = getKey(topLeft);
		Long2ByteMap result = maps.get(key);
		if (result != null) {
			return result;
		} else {
			String xmlText = getOSMXMLText(topLeft);
			// A null here means no zip is listed for this key, so the empty map stands for "no
			// features".
			if (xmlText == null) {
				result = new Long2ByteOpenHashMap();
			} else {
				GeoRectangle bounds = calculateBounds(topLeft);
				OSMFeatureAdder osmFeatureAdder = new OSMFeatureAdder(world, bounds);
				result = osmFeatureAdder.getOsmFeatures(xmlText);
			}
			maps.put(key, result);
			return result;
		}
	}
	
	@Override
	public String getOSMXMLText(Coordinate topLeft) throws IOException {
		String key = getKey(topLeft);
		String zipFileName = key + ".zip";
		
		if (!fileDownloader.getAvailableFiles().contains(zipFileName)) {
			return null;
		}
		String xmlfileName = key + ".xml";
		File xmlFile = new File(cacheFolder, xmlfileName);
		// An XML file already in the cache folder is read as is, with no download.
		if (!xmlFile.exists()) {
			downloadOsmXmlFile(zipFileName, xmlFile);
		}
		return Files.asCharSource(xmlFile, StandardCharsets.UTF_8).read();
	}
	
	private GeoRectangle calculateBounds(Coordinate coordinate) {
		// Floors to the tile's lower edge, e.g. longitude 1.30 * 8 = 10.4, floored to 10, divided
		// by 8 = 1.25.
		double scaledX = Math.floor(coordinate.getLongitude() * KEY_SCALE) / KEY_SCALE;
		double scaledY = Math.floor(coordinate.getLatitude() * KEY_SCALE) / KEY_SCALE;
		return new GeoRectangle(scaledY, scaledX, tileWidth, tileWidth);
	}
	
	private void downloadOsmXmlFile(String zipFilename, File targetUnzippedFile) throws IOException {
		File zipFile = new File(cacheFolder, zipFilename);
		threadedZipDownloader.downloadZipFile(zipFilename, zipFile, targetUnzippedFile);
		
		System.out.println("Downloaded zip to " + zipFile.getAbsolutePath());
	}
	
	public static String getKey(Coordinate topLeft) {
		String xKey = getKey(topLeft.getLongitude());
		String yKey = getKey(-topLeft.getLatitude());
		return "osm" + xKey + "_" + yKey;
	}
	
	private static String getKey(double doubleValue) {
		// Floors to a multiple of 0.125 and keeps two decimals, e.g. 1.30 gives 1.25 and "125". A
		// negated latitude floors away from zero: -51.51 * 8 = -412.08, floored to -413, gives
		// -51.625, and the int cast truncates -5162.5 to "-5162".
		double scaled = Math.floor(doubleValue * KEY_SCALE) / KEY_SCALE;
		int valueInt = (int) (scaled * 100);
		return Integer.toString(valueInt);
	}
}
