/*
 * Prompts for a new sea level, prefilled with the current one, and passes a valid value to
 * TerrainController.setSeaLevel, which reloads the world.
 */
package talveno.minecraft.terrain3d.gui.actions;

import com.google.common.primitives.Ints;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

import talveno.minecraft.terrain3d.gui.TerrainController;

public class ChangeSeaLevelAction extends AbstractAction implements Action {

	private Window parentWindow;
	private TerrainController terrainController;

	public ChangeSeaLevelAction(Window parentWindow, TerrainController terrainController) {
		super("Change Sea Level...");
		this.parentWindow = parentWindow;
		this.terrainController = terrainController;
	}

	public void actionPerformed(ActionEvent e) {
		// Only registry worlds take a new sea level; for a local folder world the action does
		// nothing.
		if (!terrainController.isServerBased()) {
			return;
		}
		String inputString = JOptionPane.showInputDialog(parentWindow, "Enter new sea level in metres: ", terrainController.getTerrain3D().getSeaLevel());
		if (inputString == null) {
			return;
		}
		inputString = inputString.trim();
		Integer seaLevelInt = Ints.tryParse(inputString);
		// Unparseable input stays at -1 and so fails the same check as negative numbers: "abc" and
		// "-5" both show the error, while 0 is accepted.
		int newSeaLevel = -1;
		if (seaLevelInt != null) {
			newSeaLevel = seaLevelInt;
		}
		if (newSeaLevel < 0) {
			JOptionPane.showMessageDialog(parentWindow,	"Sea Level must be a positive whole number: " + inputString);
			return;
		}
		terrainController.setSeaLevel(newSeaLevel);
	}

}
