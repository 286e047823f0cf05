/*
 * Stands in for the terrain data server (https://data.example/terrainexplorer/data/<worldKey>/<file>)
 * that FileDownloader reads: per world of WorldRegistry the file list, the projection sidecar,
 * 2 m elevation PNG tiles, .veg vegetation tiles, waterlevels.txt and OSM zips, all computed from
 * the world's Landscape and written through the project's own converters.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import talveno.minecraft.core.FileDownloader;
import talveno.minecraft.core.GeoRectangle;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.osm.OnlineOSMTileManager;
import talveno.minecraft.terrain3d.util.TerrainCompressor;
import talveno.minecraft.terrain3d.util.UsgsTileConverter;

/**
 * Files are made on their first request into a temporary folder and served from there.
 */
final class TerrainDataFiles {
	/** Steps per metre of the PNGs, as NswTileConverter writes them. */
	private static final int PNG_SCALE = 3;

	private final Path folder;
	private final Map<String, Map<String, FileMaker>> listings = new ConcurrentHashMap<>();
	private final Map<String, Object> locks = new ConcurrentHashMap<>();

	TerrainDataFiles(Path folder) {
		this.folder = folder;
	}

	private interface FileMaker {
		void make(File target) throws IOException;
	}

	/**
	 * @return the file's bytes, or null when the world does not exist or does not list the file
	 */
	byte[] get(String worldKey, String name) throws IOException {
		Landscape landscape = Landscapes.forWorld(worldKey);
		if (landscape == null) {
			return null;
		}
		Map<String, FileMaker> listing = listings.computeIfAbsent(worldKey, key -> listing(key, landscape));
		FileMaker maker = listing.get(name);
		if (maker == null) {
			return null;
		}
		File worldFolder = folder.resolve(worldKey).toFile();
		File target = new File(worldFolder, name);
		synchronized (locks.computeIfAbsent(worldKey + "/" + name, key -> new Object())) {
			if (!target.exists()) {
				Files.createDirectories(worldFolder.toPath());
				File part = new File(worldFolder, name + ".part");
				maker.make(part);
				Files.move(part.toPath(), target.toPath());
			}
		}
		return Files.readAllBytes(target.toPath());
	}

	/** Every file of a world by name, the list first and the projection sidecar first in the list. */
	private Map<String, FileMaker> listing(String worldKey, Landscape landscape) {
		String sidecar = worldKey + ".html";
		Map<String, FileMaker> files = new LinkedHashMap<>();
		List<Point> corners = landscape.getTileCorners();
		StringBuilder waterLevels = new StringBuilder();
		for (Point corner : corners) {
			String key = corner.getX() / 1000 + String.format("%04d", corner.getY() / 1000);
			files.put(worldKey + "_" + key + "_2m.png", target -> writeElevation(landscape, corner, target));
			files.put(worldKey + "_" + key + "_2m.veg", target -> writeVegetation(landscape, corner, target));
			if (landscape.tileHoldsLake(corner)) {
				waterLevels.append(key).append(' ').append(landscape.getLakeLevel()).append('\n');
			}
		}
		files.put("waterlevels.txt", target -> Files.writeString(target.toPath(), waterLevels, StandardCharsets.UTF_8));
		for (Map.Entry<String, GeoRectangle> entry : osmZips(landscape).entrySet()) {
			String zip = entry.getKey();
			GeoRectangle cell = entry.getValue();
			String xmlName = zip.replace(".zip", ".xml");
			files.put(zip, target -> writeZip(target, xmlName,
					OsmData.xml(cell.getLatitude(), cell.getLongitude(), cell.getMaxY(), cell.getMaxX())));
		}

		// Listed here rather than by UsgsTileConverter.writeFileList, which lists the files in a
		// folder: these are only made when asked for. The order is the same: sidecar, then sorted.
		List<String> names = new ArrayList<>(files.keySet());
		Collections.sort(names);
		names.add(0, sidecar);
		Map<String, FileMaker> result = new LinkedHashMap<>();
		result.put(FileDownloader.getFilelistFilename(worldKey),
				target -> Files.write(target.toPath(), names, StandardCharsets.UTF_8));
		result.put(sidecar, target -> UsgsTileConverter.writeSidecar(target, landscape.getEpsg()));
		result.putAll(files);
		return result;
	}

	/** The OSM zips of the 1/8 degree cells that the served tiles touch, named as OnlineOSMTileManager asks for them. */
	private static Map<String, GeoRectangle> osmZips(Landscape landscape) {
		GeoRectangle served = landscape.getServedBounds();
		Map<String, GeoRectangle> result = new LinkedHashMap<>();
		for (long column = (long) Math.floor(served.getLongitude() * 8); column <= (long) Math.floor(served.getMaxX() * 8); column++) {
			for (long row = (long) Math.floor(served.getLatitude() * 8); row <= (long) Math.floor(served.getMaxY() * 8); row++) {
				GeoRectangle cell = new GeoRectangle(row / 8.0, column / 8.0, 0.125, 0.125);
				result.put(OnlineOSMTileManager.getKey(cell.getCentreCoordinate()) + ".zip", cell);
			}
		}
		return result;
	}

	private static void writeElevation(Landscape landscape, Point corner, File target) {
		float[][] data = new float[Landscape.CELLS][Landscape.CELLS];
		for (int column = 0; column < Landscape.CELLS; column++) {
			for (int row = 0; row < Landscape.CELLS; row++) {
				// Row 0 is the north edge.
				data[column][row] = (float) landscape.cellElevation(corner.getX() + column * Landscape.CELL,
						corner.getY() + Landscape.TILE_METRES - (row + 1) * Landscape.CELL);
			}
		}
		TerrainCompressor.compressData(data, target, PNG_SCALE);
	}

	private static void writeVegetation(Landscape landscape, Point corner, File target) {
		float[][] data = new float[Landscape.CELLS][Landscape.CELLS];
		for (int column = 0; column < Landscape.CELLS; column++) {
			for (int row = 0; row < Landscape.CELLS; row++) {
				int x = corner.getX() + column * Landscape.CELL;
				int y = corner.getY() + Landscape.TILE_METRES - (row + 1) * Landscape.CELL;
				data[column][row] = (float) landscape.treeTop(x / Landscape.CELL, y / Landscape.CELL);
			}
		}
		TerrainCompressor.compressData(data, target, PNG_SCALE);
	}

	private static void writeZip(File target, String entryName, String xml) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target.toPath()))) {
			zip.putNextEntry(new ZipEntry(entryName));
			zip.write(xml.getBytes(StandardCharsets.UTF_8));
		}
	}
}
