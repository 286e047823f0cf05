/*
 * Part of the stand-in servers (see StandInServer): stands in for the Nominatim place search
 * (https://nominatim.openstreetmap.org/search), answering from its own short list of places in and
 * near the worlds of WorldRegistry.
 */
package standin;

import java.util.List;
import java.util.Locale;

/**
 * Nominatim's XML answer: a searchresults element with one place element per match.
 */
final class PlaceSearch {
	private record Place(String name, String countryCode, double latitude, double longitude, double halfSize) {
	}

	private static final List<Place> PLACES = List.of(
			new Place("Katoomba, Blue Mountains, New South Wales, Australia", "au", -33.7125, 150.3119, 0.02),
			new Place("Echo Point, Katoomba, New South Wales, Australia", "au", -33.7327, 150.3120, 0.002),
			new Place("Leura, Blue Mountains, New South Wales, Australia", "au", -33.7133, 150.3300, 0.015),
			new Place("Mount Solitary, Blue Mountains National Park, New South Wales, Australia", "au", -33.7600, 150.3000, 0.005),
			new Place("Grand High Tops, Warrumbungle National Park, New South Wales, Australia", "au", -31.3233, 149.0014, 0.005),
			new Place("Coonabarabran, Warrumbungle Shire, New South Wales, Australia", "au", -31.2733, 149.2778, 0.02),
			new Place("Fitzgerald Mountain, Mid-Western Regional, New South Wales, Australia", "au", -32.9352, 149.9007, 0.005),
			new Place("Mudgee, Mid-Western Regional, New South Wales, Australia", "au", -32.5942, 149.5878, 0.03),
			new Place("Half Dome, Yosemite National Park, California, United States", "us", 37.7459, -119.5332, 0.005),
			new Place("Glacier Point, Yosemite National Park, California, United States", "us", 37.7306, -119.5738, 0.003),
			new Place("Grand Canyon Village, Coconino County, Arizona, United States", "us", 36.0544, -112.1401, 0.02),
			new Place("Monument Valley, San Juan County, Utah, United States", "us", 36.9980, -110.0985, 0.05),
			new Place("Grand Teton, Teton County, Wyoming, United States", "us", 43.7410, -110.8024, 0.005),
			new Place("Springdale, Washington County, Utah, United States", "us", 37.1889, -112.9986, 0.02),
			new Place("Black Canyon of the Gunnison, Montrose County, Colorado, United States", "us", 38.5754, -107.7416, 0.03),
			new Place("Delicate Arch, Arches National Park, Utah, United States", "us", 38.7436, -109.4993, 0.003),
			new Place("Moab, Grand County, Utah, United States", "us", 38.5733, -109.5498, 0.03));

	private PlaceSearch() {
	}

	/**
	 * Places whose name holds every word of the query, ignoring case and commas, limited to the
	 * comma-separated country codes when there are any.
	 */
	static String search(String query, String countryCodes) {
		// Each word is matched as a plain substring against this fixed list, unlike Nominatim,
		// which searches the whole OSM database and ranks its results.
		String[] words = query.toLowerCase(Locale.ROOT).replace(',', ' ').trim().split("\\s+");
		List<String> countries = countryCodes == null || countryCodes.isBlank() ? List.of()
				: List.of(countryCodes.toLowerCase(Locale.ROOT).split(","));
		StringBuilder result = new StringBuilder();
		result.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
		result.append("<searchresults querystring=\"").append(OsmData.escape(query)).append("\">\n");
		int id = 0;
		for (Place place : PLACES) {
			// The place_id is the place's 1-based position in this list, not a Nominatim database
			// id, so a place keeps its id whichever other places match.
			id++;
			String name = place.name().toLowerCase(Locale.ROOT);
			boolean matches = !query.isBlank();
			for (String word : words) {
				matches &= name.contains(word);
			}
			if (!matches || !(countries.isEmpty() || countries.contains(place.countryCode()))) {
				continue;
			}
			result.append(String.format(Locale.ROOT,
					"  <place place_id=\"%d\" boundingbox=\"%.7f,%.7f,%.7f,%.7f\" lat=\"%.7f\" lon=\"%.7f\" display_name=\"%s\"/>%n",
					id, place.latitude() - place.halfSize(), place.latitude() + place.halfSize(),
					place.longitude() - place.halfSize(), place.longitude() + place.halfSize(),
					place.latitude(), place.longitude(), OsmData.escape(place.name())));
		}
		result.append("</searchresults>\n");
		return result.toString();
	}
}
