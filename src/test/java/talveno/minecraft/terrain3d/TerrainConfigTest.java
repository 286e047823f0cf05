/*
 * Round-trips a TerrainConfig through user Preferences. It also checks that an out-of-range stored
 * view distance loads as the default.
 */
package talveno.minecraft.terrain3d;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class TerrainConfigTest {

	/** View > Options: what OK saves is what the next start loads; an out-of-range stored value gives the default. */
	@Test
	void optionsAreKeptForTheNextStart() {
		TerrainConfig options = new TerrainConfig();
		options.setViewDistance(12);
		options.setUsePhysics(false);
		options.setDetailLevel(2);
		options.setVegetationFolder("/data/vegetation");
		options.setGroundHugging(false);
		options.setSatelliteBlend(50);
		options.setSatelliteZoom(19);
		options.setPhysicalAtmosphere(false);
		TerrainConfig.saveToPreferences(options);
		// Equality is judged through fields(): toString together with the vegetation folder and
		// the ground hugging flag.
		assertEquals(fields(options), fields(TerrainConfig.loadFromPreferences()));

		// Writes straight to the package's preference node under the key viewDistance, bypassing
		// the setter. The value 99 has to fall outside the accepted range for the default to come
		// back.
		Preferences.userNodeForPackage(TerrainConfig.class).putInt("viewDistance", 99);
		assertEquals(TerrainConfig.DEFAULT_VIEW_DISTANCE, TerrainConfig.loadFromPreferences().getViewDistance());
	}

	private static List<Object> fields(TerrainConfig config) {
		return List.of(config.toString(), config.getVegetationFolder(), config.isGroundHugging());
	}
}
