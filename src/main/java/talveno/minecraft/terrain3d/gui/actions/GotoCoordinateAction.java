/*
 * Prompts for a "latitude, longitude" pair until the user cancels or enters a coordinate that can
 * be reached, then hands it to TerrainController.moveLocation. Each retry prefills the prompt with
 * the previous text. Coordinates in the wrong format and coordinates out of area get different
 * messages.
 */
package talveno.minecraft.terrain3d.gui.actions;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.terrain3d.WorldRegistry;
import talveno.minecraft.terrain3d.gui.TerrainController;

public class GotoCoordinateAction extends AbstractAction implements Action {
	
	private Frame parentWindow;
	private WorldRegistry worldRegistry;
	private TerrainController terrainController;

	public GotoCoordinateAction(Frame parentWindow, WorldRegistry worldRegistry, TerrainController terrainController) {
		super("Goto coordinate...");
		this.parentWindow = parentWindow;
		this.worldRegistry = worldRegistry;
		this.terrainController = terrainController;
	}

	public void actionPerformed(ActionEvent e) {
		String previousInput = "";
		while (true) {
			String coordinateString = (String) JOptionPane.showInputDialog(
					parentWindow,
					"Enter coordinates in format latitude, longitude",
					"Go to Geographical Coordinate",
					JOptionPane.QUESTION_MESSAGE,
					null, null, previousInput
					);
			// Kept for the next prompt, so a rejected entry can be corrected rather than retyped.
			previousInput = coordinateString;
			if (coordinateString == null) {
				return;
			}
			// Exactly one comma is needed. "-34.43,151.23" splits into two parts, each parsed by
			// Double.parseDouble, which allows spaces around the number. "1,2,3" or a non-numeric
			// part leaves targetCoordinate null.
			String[] coordinateStrings = coordinateString.split(",");
			Coordinate targetCoordinate = null;
			if (coordinateStrings.length == 2) {
				try {
					double latitude = Double.parseDouble(coordinateStrings[0]);
					double longitude = Double.parseDouble(coordinateStrings[1]);
					targetCoordinate = new CoordinateImpl(latitude, longitude);
				} catch (Exception e1) {
				}
			}
			if (targetCoordinate != null) {
				// Coordinates with no world in this registry, or outside a loaded local world, are
				// rejected before the controller sees them.
				if (terrainController.isServerBased()
						? worldRegistry.getWorldConfigForCoordinate(targetCoordinate) == null
						: !terrainController.getTerrain3D().getWorld().containsCoordinate(targetCoordinate)) {
					JOptionPane.showMessageDialog(
							parentWindow, 
							"That coordinate is outside the navigable area"
							);
					// An out-of-area coordinate prompts again without showing the format message.
					continue;
				}
				terrainController.moveLocation(targetCoordinate);
				break;
			}
			// Reached only when parsing failed; the loop then asks again.
			JOptionPane.showMessageDialog(
					parentWindow, 
					"Coordinate must be entered in correct format e.g. \"-34.43,151.23\""
					);
		}
	}

}
