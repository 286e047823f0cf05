/*
 * Opens the main window on the Swing thread against a local StandInServer. It checks that the
 * front screen shows its Sydney label and that the first three File menu items have distinct
 * texts. It also checks that the second-last item, Close Current World, works before any world is
 * loaded and leaves the Warrumbungles label showing. showingLabels walks the component tree and
 * collects the text of labels that are showing.
 */
package talveno.minecraft.terrain3d.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import standin.StandInServer;
import talveno.osm.ServerSetting;

/**
 * The start: the window opens on the front screen with its menus. Needs a display (CI runs the tests under Xvfb).
 */
class TerrainGuiTest {

	@Test
	void opensOnTheFrontScreenWithDistinctWorldsAndCloseWorksBeforeAnyWorld() throws Exception {
		// The test is skipped, not failed, when no display is available.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		StandInServer server = StandInServer.start(0);
		System.setProperty(ServerSetting.PROPERTY, server.getUrl());
		// A one-element array lets the lambdas, which need effectively final locals, hand the
		// window back.
		TerrainGui[] gui = new TerrainGui[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				gui[0] = new TerrainGui(new String[0]);
				gui[0].setVisible(true);
			});
			// Gives the window time to become visible; isShowing is false for labels until it is.
			Thread.sleep(500);
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(showingLabels(gui[0]).contains("Explore the Greater Sydney Region, NSW"));
				JMenu file = gui[0].getJMenuBar().getMenu(0);
				List<String> labels = new ArrayList<>();
				for (int i = 0; i < 3; i++) {
					labels.add(file.getItem(i).getText());
				}
				assertEquals(3, new HashSet<>(labels).size(), labels.toString());
				// The second-last item of the File menu is the one expected to read Close Current
				// World.
				JMenuItem close = file.getItem(file.getItemCount() - 2);
				assertEquals("Close Current World", close.getText());
				close.doClick();
				assertTrue(showingLabels(gui[0]).contains("Explore the Warrumbungles, NSW"));
			});
		} finally {
			// Disposes on the Swing thread, and runs even when an assertion fails.
			SwingUtilities.invokeAndWait(() -> gui[0].dispose());
			System.clearProperty(ServerSetting.PROPERTY);
			server.stop();
		}
	}

	private static List<String> showingLabels(Container container) {
		List<String> result = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (component instanceof JLabel label && label.isShowing()) {
				result.add(label.getText());
			}
			// A JLabel is itself a Container, so the recursion also visits its children.
			if (component instanceof Container child) {
				result.addAll(showingLabels(child));
			}
		}
		return result;
	}
}
