/*
 * One action per registry world, named by the caller. Triggering it hands its fixed WorldConfig to
 * TerrainController.exploreWorld, which loads that world from a saved or default start.
 */
package talveno.minecraft.terrain3d.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import talveno.minecraft.terrain3d.WorldConfig;
import talveno.minecraft.terrain3d.gui.TerrainController;

public class ExploreWorldAction extends AbstractAction implements Action {

	private TerrainController terrainController;
	private WorldConfig worldConfig;

	public ExploreWorldAction(String name, WorldConfig worldConfig, TerrainController terrainController) {
		super(name);
		this.terrainController = terrainController;
		this.worldConfig = worldConfig;
	}

	public void actionPerformed(ActionEvent e) {
		terrainController.exploreWorld(worldConfig);
	}

}
