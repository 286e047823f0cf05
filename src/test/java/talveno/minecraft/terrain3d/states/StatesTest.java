/*
 * Checks how States picks a state, first from a coordinate, with null for a point outside every
 * state. It then checks picking from the files in a terrain folder: an NSW-named tile selects NSW,
 * a Tasmanian tile gives DEFAULT, and a folder with no tile throws IllegalArgumentException.
 */
package talveno.minecraft.terrain3d.states;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.minecraft.core.CoordinateImpl;

class StatesTest {

	@Test
	void stateByPosition() {
		assertSame(States.NSW, States.getState(new CoordinateImpl(-33.86, 151.21)));
		assertSame(States.QUEENSLAND, States.getState(new CoordinateImpl(-27.47, 153.03)));
		assertSame(States.TASMANIA, States.getState(new CoordinateImpl(-42.88, 147.33)));
		assertSame(States.USA, States.getState(new CoordinateImpl(36.1, -112.1)));
		assertNull(States.getState(new CoordinateImpl(51.5, -0.1)));
	}

	@Test
	void stateByFolderContents(@TempDir Path folder) throws IOException {
		Path nsw = Files.createDirectory(folder.resolve("nsw"));
		Files.createFile(nsw.resolve("world.html"));
		Files.createFile(nsw.resolve("Sydney201304-LID1-AHD_3186250_56_0002_0002_2m.png"));
		assertSame(States.NSW, new States().getMatchingState(nsw.toFile()));

		// Tasmanian tiles share the NSW naming but lie further south, so NSW does not claim them.
		Path tas = Files.createDirectory(folder.resolve("tas"));
		Files.createFile(tas.resolve("Hobart2010-AHD_5265250_55_0002_0002_1m.TIF"));
		// TASMANIA accepts the file name by itself, yet getMatchingState still returns DEFAULT for
		// the folder, not TASMANIA.
		assertTrue(States.TASMANIA.matches("Hobart2010-AHD_5265250_55_0002_0002_1m.TIF"));
		assertSame(States.DEFAULT, new States().getMatchingState(tas.toFile()));
		// Checks the Queensland name pattern directly, with no folder involved.
		assertTrue(States.QUEENSLAND.matches("A_B_C_DEM_502000_6964000.asc"));

		Path none = Files.createDirectory(folder.resolve("none"));
		Files.createFile(none.resolve("readme.txt"));
		// A folder with no recognised tile has no fallback and throws.
		assertThrows(IllegalArgumentException.class, () -> new States().getMatchingState(none.toFile()));
	}
}
