/*
 * Part of the stand-in servers (see StandInServer): the places the computed landscapes lie at,
 * standing in for where real survey data and OpenStreetMap features exist.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.terrain3d.WorldConfig;
import talveno.minecraft.terrain3d.WorldRegistry;

/**
 * One landscape at the start of each world of WorldRegistry, plus, for OSM requests far from them,
 * one at the centre of each 1/8 degree cell asked about.
 */
final class Landscapes {
	private static final Map<String, Landscape> WORLDS = new ConcurrentHashMap<>();
	private static final Map<Long, Landscape> CELLS = new ConcurrentHashMap<>();

	private Landscapes() {
	}

	/** The landscape of a world key of WorldRegistry, or null. */
	static Landscape forWorld(String worldKey) {
		List<WorldConfig> worlds = WorldRegistry.WORLDS;
		for (int i = 0; i < worlds.size(); i++) {
			WorldConfig world = worlds.get(i);
			if (world.getKey().equals(worldKey)) {
				long idBase = (i + 1) * 1_000_000L;
				return WORLDS.computeIfAbsent(worldKey,
						key -> new Landscape(world.getDescription(), world.getDefaultStartLocation(), idBase));
			}
		}
		return null;
	}

	static List<Landscape> worlds() {
		List<Landscape> result = new ArrayList<>();
		for (WorldConfig world : WorldRegistry.WORLDS) {
			result.add(forWorld(world.getKey()));
		}
		return result;
	}

	/** The landscape at the centre of the 1/8 degree cell in a column (east from 0°) and row (north from 0°). */
	static Landscape forCell(long column, long row) {
		long cell = (column + 1440) * 1440 + row + 720;
		double centreLatitude = (row + 0.5) / 8;
		double centreLongitude = (column + 0.5) / 8;
		return CELLS.computeIfAbsent(cell, c -> new Landscape(String.format(Locale.ROOT, "%.4f,%.4f", centreLatitude, centreLongitude),
				new CoordinateImpl(centreLatitude, centreLongitude), 1_000_000_000L + c * 10_000L));
	}
}
