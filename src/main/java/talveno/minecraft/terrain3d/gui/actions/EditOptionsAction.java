/*
 * Opens the options screen on the live Terrain3D's config, or on the saved preferences before any
 * Terrain3D exists. An accepted result is written back to whichever of the two it came from.
 */
package talveno.minecraft.terrain3d.gui.actions;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import talveno.minecraft.core.World;
import talveno.minecraft.terrain3d.Terrain3D;
import talveno.minecraft.terrain3d.TerrainConfig;
import talveno.minecraft.terrain3d.gui.OptionsScreen;
import talveno.minecraft.terrain3d.gui.TerrainController;

public class EditOptionsAction extends AbstractAction implements Action {
	
	private Frame parentWindow;
	private TerrainController terrainController;

	public EditOptionsAction(Frame parentWindow, TerrainController terrainController) {
		super("Options..");
		this.parentWindow = parentWindow;
		this.terrainController = terrainController;
	}

	public void actionPerformed(ActionEvent e) {
		editOptions();
	}
	
	private void editOptions() {
		Terrain3D terrain3D = terrainController.getTerrain3D();
		// Before the first world there is no Terrain3D: the options are then read from and saved
		// to the preferences it loads when created.
		World world = terrain3D == null ? null : terrain3D.getWorld();
		// Without a loaded world, the screen is given a cell size of 2.
		OptionsScreen screen 
			= new OptionsScreen(
					parentWindow, 
					terrain3D == null ? TerrainConfig.loadFromPreferences() : terrain3D.getTerrainConfig(), 
					Terrain3D.CHUNK_WIDTH,
					world == null ? 2 : world.getCellSize());
		screen.pack();
		screen.setLocationRelativeTo(parentWindow);
		screen.setVisible(true);
		// A cancelled screen leaves both the preferences and the terrain config untouched.
		if (!screen.isCancelled() && terrain3D == null) {
			TerrainConfig.saveToPreferences(screen.getConfig());
		} else if (!screen.isCancelled()) {
			terrain3D.setTerrainConfig(screen.getConfig());
		}
	}

}
