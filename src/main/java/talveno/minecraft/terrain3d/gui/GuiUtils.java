package talveno.minecraft.terrain3d.gui;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.LayoutManager;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Shared look of the Swing parts.
 */
public final class GuiUtils {

	/** The Nimbus control colour, so dialogs, text panes and file choosers match the panels. */
	public static final Color BACKGROUND = new Color(214, 217, 223);

	private GuiUtils() {
	}

	/**
	 * A panel that is not opaque, so whatever is painted behind it shows through. The layout may be
	 * null.
	 */
	public static JPanel createJPanel(LayoutManager layout) {
		JPanel result = new JPanel(layout);
		result.setOpaque(false);
		return result;
	}

	public static JDialog createJDialog(Frame owner, Dialog.ModalityType modalityType) {
		JDialog result = new JDialog(owner, modalityType);
		result.getContentPane().setBackground(BACKGROUND);
		return result;
	}
}
