/*
 * Shows a radio group of scaling levels 1, 2 and 4, preselected to the current rescale. A changed
 * choice goes to TerrainController.setRescale, which reloads the world at that scale.
 */
package talveno.minecraft.terrain3d.gui.actions;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXRadioGroup;

import talveno.minecraft.terrain3d.gui.TerrainController;

public class ChangeWorldScaleAction extends AbstractAction implements Action {

	private TerrainController terrainController;
	private Frame parentWindow;

	public ChangeWorldScaleAction(Frame parentWindow, TerrainController terrainController) {
		super("Change Scale...");
		this.terrainController = terrainController;
		this.parentWindow = parentWindow;
	}

	public void actionPerformed(ActionEvent e) {
		JPanel panel = new JPanel();
		Integer[] radioValues = new Integer[] {1, 2, 4};
		final JXRadioGroup<Integer> radioGroup = new JXRadioGroup<Integer>(radioValues);
		radioGroup.setSelectedValue(terrainController.getTerrain3D().getRescale());
		panel.add(new JLabel("Scaling level: "));
		panel.add(radioGroup);
		int oldScale = terrainController.getTerrain3D().getRescale();
		// The selection is read after this dialog closes, however it was closed; only a value
		// different from the old scale triggers a reload.
		JOptionPane.showMessageDialog(parentWindow, panel, "Change Scale", JOptionPane.QUESTION_MESSAGE);
		int newScale = radioGroup.getSelectedValue();
		if (newScale != oldScale) {
			terrainController.setRescale(newScale);
		}
	
	}

}
