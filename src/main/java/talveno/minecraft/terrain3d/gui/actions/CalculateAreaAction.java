/*
 * Asks for a minimum elevation and prints, to standard output, the size of the area that
 * AreaCalculateFreePosition finds from the player's position. The player's world location is first
 * converted to the elevation grid's coordinates. The resulting cell count is then turned into
 * hectares using the world's cell size.
 */
package talveno.minecraft.terrain3d.gui.actions;

import com.jme3.math.Vector3f;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

import talveno.minecraft.core.Point;
import talveno.minecraft.core.World;
import talveno.minecraft.terrain3d.AreaCalculateFreePosition;
import talveno.minecraft.terrain3d.Terrain3D;
import talveno.minecraft.terrain3d.gui.TerrainController;

public class CalculateAreaAction extends AbstractAction implements Action {

	private TerrainController terrainController;
	
	public CalculateAreaAction(TerrainController terrainController) {
		super("Calculate Area");
		this.terrainController = terrainController;
	}

	public void actionPerformed(ActionEvent e) {
		// Before the first world there is no Terrain3D, so nothing to measure.
		if (terrainController.getTerrain3D() == null) {
			return;
		}
		// A cancelled dialog returns null and ends the action quietly; surrounding spaces are
		// trimmed before parsing.
		String minimumElevationString = JOptionPane.showInputDialog("Minimum elevation");
		if (minimumElevationString == null) {
			return;
		}

		int minimumElevation;
		try {
			minimumElevation = Integer.parseInt(minimumElevationString.trim());
		} catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(null, "Minimum elevation must be a whole number: " + minimumElevationString);
			return;
		}
		Terrain3D terrain3D = terrainController.getTerrain3D();
		World world = terrain3D.getWorld();
		AreaCalculateFreePosition calculator = new AreaCalculateFreePosition(world.getElevationRepository(), world.getCellSize());
		Vector3f location = terrain3D.getPlayerLocationWC();
		// Uses the world X and Z, truncated to int, which are jME's horizontal axes, to find the
		// grid cell under the player.
		Point ascLocation = world.translateWorldToAscCoordinate((int) location.x, (int) location.z);
		System.out.println("Calculating area");
		int squares = calculator.findArea(minimumElevation, ascLocation);
		System.out.println("Area in blocks = " + squares);
		// Each cell counts cellSize × cellSize, divided by 10000: 500 cells with cell size 2 give
		// 500 × 4 / 10000 = 0.2.
		System.out.println("Area in hectares = " + ((float) squares * world.getCellSize() * world.getCellSize() / 10000f));
	}

}
