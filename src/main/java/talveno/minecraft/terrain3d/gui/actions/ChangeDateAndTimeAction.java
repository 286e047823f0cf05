package talveno.minecraft.terrain3d.gui.actions;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import talveno.minecraft.terrain3d.gui.DateTimeDialog;
import talveno.minecraft.terrain3d.gui.TerrainController;

public class ChangeDateAndTimeAction extends AbstractAction implements Action {

	private TerrainController terrainController;
	private Frame parentWindow;

	public ChangeDateAndTimeAction(Frame parentWindow, TerrainController terrainController) {
		super("Change Date and Time");
		this.parentWindow = parentWindow;
		this.terrainController = terrainController;
	}

	public void actionPerformed(ActionEvent e) {
		// Before the first world there is no Terrain3D and no sky; each new world starts the sky at
		// today's date.
		if (terrainController.getTerrain3D() == null) {
			return;
		}
		// The dialog is not modal: its controls and its OK button apply the choices to the sky.
		DateTimeDialog screen = new DateTimeDialog(parentWindow, terrainController.getTerrain3D().getDate(), terrainController.getTerrain3D().getHour(), terrainController);
		screen.pack();
		screen.setLocationRelativeTo(parentWindow);
		screen.setVisible(true);
	}

}
