/*
 * Checks that PreferencesService keeps a saved player position only under a world config that
 * holds it. Saving a Warrumbungles position under the Blue Mountains key stores nothing, while
 * saving it under Warrumbungles reads back the same coordinate. The StandInServer URL is set
 * through ServerSetting for the test and cleared afterwards.
 */
package talveno.minecraft.terrain3d.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.World;
import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.minecraft.terrain3d.WorldConfig;
import talveno.minecraft.terrain3d.WorldRegistry;
import talveno.osm.ServerSetting;

class PreferencesServiceTest {
	@TempDir
	File cache;

	/** A Goto into another world: a position is kept only under the key of a world config that holds it. */
	@Test
	void savesAPositionOnlyUnderTheConfigThatHoldsIt() throws Exception {
		StandInServer server = StandInServer.start(0);
		System.setProperty(ServerSetting.PROPERTY, server.getUrl());
		try {
			WorldConfig warrumbungles = WorldRegistry.WARRUMBUNGLES;
			WorldConfig blueMountains = WorldRegistry.BLUE_MOUNTAINS;
			Preferences preferences = Preferences.userNodeForPackage(PreferencesService.class);
			// Both keys are removed first because Preferences persist between runs. An entry left
			// over from an earlier run would break the null check.
			preferences.remove("SavedPosition_" + warrumbungles.getKey());
			preferences.remove("SavedPosition_" + blueMountains.getKey());
			Coordinate position = warrumbungles.getDefaultStartLocation();
			// The world is built at the Warrumbungles default start, so position belongs to that
			// config.
			World world = new World(warrumbungles.getKey(), cache, new AwtImageReader(3), position, 1,
					warrumbungles.getCountryCode());

			PreferencesService preferencesService = new PreferencesService();
			// The world passed here is the Warrumbungles one, while the config is Blue Mountains,
			// whose area does not hold the position.
			preferencesService.savePlayerPosition(world, blueMountains, position);
			assertNull(preferencesService.getSavedPlayerPosition(blueMountains));
			preferencesService.savePlayerPosition(world, warrumbungles, position);
			assertEquals(position.toString(), preferencesService.getSavedPlayerPosition(warrumbungles).toString());
		} finally {
			System.clearProperty(ServerSetting.PROPERTY);
			server.stop();
		}
	}
}
