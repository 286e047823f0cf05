/*
 * Lets the user pick a folder of terrain data and passes it to
 * TerrainController.loadFromLocalFolder. A modal dialog shows the /help_downloadingdata.html help
 * text with Choose folder and Cancel buttons. Choose folder opens a directory chooser that starts
 * at the previously used input folder. The chosen folder leaves the button handler through a
 * one-element array, which is read once the dialog is hidden.
 */
package talveno.minecraft.terrain3d.gui.actions;

import com.google.common.io.CharStreams;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import net.miginfocom.swing.MigLayout;

import talveno.minecraft.terrain3d.gui.GuiUtils;
import talveno.minecraft.terrain3d.gui.PreferencesService;
import talveno.minecraft.terrain3d.gui.TerrainController;

public class LoadFromLocalFolderAction extends AbstractAction implements Action {
	
	private TerrainController terrainController;
	private Frame parentWindow;
	private PreferencesService preferencesService;

	public LoadFromLocalFolderAction(TerrainController terrainController, Frame parentWindow, PreferencesService preferencesService) {
		super("Load terrain data from your local computer...");
		this.terrainController = terrainController;
		this.parentWindow = parentWindow;
		this.preferencesService = preferencesService;
	}

	public void actionPerformed(ActionEvent e) {
		// Null means the user cancelled or the help text could not be read; nothing is loaded
		// then.
		File folder = chooseFolderToOpen();
		if (folder == null) {
			return;
		}
		terrainController.loadFromLocalFolder(folder);
	}

	private File chooseFolderToOpen() {
		JDialog dialog = GuiUtils.createJDialog(parentWindow, Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setResizable(false);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setTitle("Load Terrain Data");
		JTextPane jTextPane = new JTextPane();
		jTextPane.setBackground(GuiUtils.BACKGROUND);
		jTextPane.setBorder(BorderFactory.createEmptyBorder());
		jTextPane.setContentType("text/html");
		String htmlText;
		try (InputStreamReader reader = new InputStreamReader(
						getClass().getResourceAsStream("/help_downloadingdata.html"), 
						StandardCharsets.UTF_8
					)) {
			htmlText = CharStreams.toString(reader);
			jTextPane.setText(htmlText);
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure ends the action without showing the dialog.
			return null;
		}

		// An anonymous handler can only capture effectively final locals, so the result is held in
		// an array slot that the handler can write.
		final File[] result = new File[] {null};
		JPanel panel = GuiUtils.createJPanel(new MigLayout());
		panel.add(jTextPane, "wrap");
		JPanel buttons = GuiUtils.createJPanel(new GridLayout(1, 2));
		buttons.add(new JButton(new AbstractAction("Choose folder") {
			public void actionPerformed(ActionEvent e) {
				File chosenFolder = chooseFolder();
				if (chosenFolder != null) {
					result[0] = chosenFolder;
					// Hiding the dialog lets setVisible below return with result set. A cancelled
					// chooser leaves the dialog open for another try.
					dialog.setVisible(false);
				}
			}
		}));
		buttons.add(new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) {
				// Hides the dialog with result[0] still null.
				dialog.setVisible(false);
			}
		}));
		panel.add(buttons, "span, al right, wrap");
		dialog.add(panel);
		dialog.pack();
		// The fixed size set after pack replaces the packed size.
		dialog.setSize(520, 550);
		dialog.setLocationRelativeTo(parentWindow);
		// The dialog was created with application modality requested, so this call waits until a
		// button hides the dialog or the user closes it.
		dialog.setVisible(true);
		return result[0];
	}

	private File chooseFolder() {
		// The chooser opens at the folder that preferencesService remembers from earlier input and
		// accepts directories only.
		JFileChooser fileChooser = new JFileChooser(preferencesService.getPreviousInputFolder());
		fileChooser.setBackground(GuiUtils.BACKGROUND);
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int response = fileChooser.showDialog(parentWindow, "Choose Folder");
		// Cancel and error responses both return null.
		if (response != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return fileChooser.getSelectedFile();
	}

}
