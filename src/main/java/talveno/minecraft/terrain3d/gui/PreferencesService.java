package talveno.minecraft.terrain3d.gui;

import java.io.File;
import java.util.prefs.Preferences;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.core.World;
import talveno.minecraft.terrain3d.WorldConfig;

/**
 * Class for storing persistent preferences. 
 */
public class PreferencesService {

	/**
	 * The node is per package, so every instance reads and writes the same stored values.
	 */
	private final Preferences preferences = Preferences.userNodeForPackage(this.getClass());
	
	private File previousInputFolder;
	private Coordinate savedCoordinate;
	private static final String KEY_SAVED_POSITION = "SavedPosition";
	private static final String PREFERENCES_INPUTFOLDER = "InputFolder";

	/**
	 * An empty stored value means no folder was saved, and previousInputFolder then stays null.
	 */
	public PreferencesService() {
		if (!preferences.get(PREFERENCES_INPUTFOLDER, "").isEmpty())
			previousInputFolder = new File(preferences.get(PREFERENCES_INPUTFOLDER, ""));
	}

	/**
	 * A position is saved only when a file downloader exists, the player is inside the world and the
	 * world config, and has moved more than 100 m from the last position saved by this instance. A
	 * null savedCoordinate means nothing has been saved yet.
	 */
	public void savePlayerPosition(World world, WorldConfig worldConfig, Coordinate currentPosition) {
		// If can save positions, and player has moved far enough from the last saved position, and player in world and config bounds
		if (world.getElevationRepository().getFileDownloader() != null
				&& (savedCoordinate == null || currentPosition.distanceInMetres(savedCoordinate) > 100.0)
				&& world.containsCoordinate(currentPosition)
				&& worldConfig.contains(currentPosition)) {
			// One key per world, "SavedPosition_" plus the config key. The toString form must be
			// readable by CoordinateImpl.fromCommaString.
			preferences.put(KEY_SAVED_POSITION + "_" + worldConfig.getKey(), currentPosition.toString());
			savedCoordinate = currentPosition;
		}
	}

	/**
	 * Returns the saved position, or null if none.
	 */
	public Coordinate getSavedPlayerPosition(WorldConfig worldConfig) {
		Coordinate result = null;
		String savedPosition = preferences.get(KEY_SAVED_POSITION + "_" + worldConfig.getKey(), "");
		if (!savedPosition.isEmpty())
			result = CoordinateImpl.fromCommaString(savedPosition);
		return result;
	}

	public void setSaveFolder(File folder) {
		previousInputFolder = folder;
		// folder must not be null, since its absolute path is stored.
		preferences.put(PREFERENCES_INPUTFOLDER, folder.getAbsolutePath());
	}

	/**Returns the last folder that the user saved a world in, with the folder chooser*/
	public File getPreviousInputFolder() {
		return previousInputFolder;
	}

}
