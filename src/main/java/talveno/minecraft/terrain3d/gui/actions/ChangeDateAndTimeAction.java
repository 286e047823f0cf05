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
		// Reads the dialog's result right after setVisible, so it relies on the dialog blocking
		// until closed.
		DateTimeDialog screen = new DateTimeDialog(parentWindow, terrainController.getTerrain3D().getDate(), terrainController.getTerrain3D().getHour(), terrainController);
		screen.pack();
		screen.setLocationRelativeTo(parentWindow);
		screen.setVisible(true);
		if (screen.isCancelled()) {
			return;
		}
		// Applied only on confirmation: date and hour first, then the time change rate.
		terrainController.getTerrain3D().setDateTime(screen.getSelectedDate(), screen.getSelectedHour());
		terrainController.getTerrain3D().setTimeChangeRate(screen.getSelectedTimeChangeRate());
	}

}
