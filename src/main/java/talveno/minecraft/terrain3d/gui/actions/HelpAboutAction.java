/*
 * Shows an About dialog whose label text is the /about.html classpath resource, read as UTF-8. The
 * dialog is application-modal, not resizable, and disposed when closed.
 */
package talveno.minecraft.terrain3d.gui.actions;

import com.google.common.io.CharStreams;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

import talveno.minecraft.terrain3d.gui.GuiUtils;

public class HelpAboutAction extends AbstractAction implements Action {

	private Frame parentWindow;

	public HelpAboutAction(Frame parentWindow) {
		super("About Terrain Explorer");
		this.parentWindow = parentWindow;
	}

	public void actionPerformed(ActionEvent e) {
		JDialog helpAboutDialog = createHelpAboutDialog();
		helpAboutDialog.setLocationRelativeTo(parentWindow);
		helpAboutDialog.setVisible(true);
	}
	
	private JDialog createHelpAboutDialog() {
		String htmlText;
		try (InputStreamReader reader = new InputStreamReader(
							getClass().getResourceAsStream("/about.html"), 
							StandardCharsets.UTF_8
							)) {
			htmlText = CharStreams.toString(reader);
		} catch (IOException e) {
			// A read failure is rethrown unchecked, so no dialog is shown.
			throw new RuntimeException(e);
		}
		
		JDialog dialog = GuiUtils.createJDialog(parentWindow, Dialog.ModalityType.APPLICATION_MODAL);
		// Disposing on close means each trigger builds a fresh dialog from the resource.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setTitle("About Terrain Explorer");
		JLabel label = new JLabel(htmlText);
		label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		dialog.add(label);
		dialog.setResizable(false);
		dialog.pack();
		return dialog;
	}

}
