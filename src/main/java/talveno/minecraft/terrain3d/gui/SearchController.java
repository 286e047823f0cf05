/*
 * Runs a place search. Blank input is ignored; otherwise a results dialog is queued on the Swing
 * thread while a new background thread queries the online search service with the world's country
 * code. Results whose view window does not intersect the world's bounds are dropped, and the rest,
 * or a failure message, are posted back to the same panel on the Swing thread. Choosing a result
 * moves the terrain to that result's centre.
 */
package talveno.minecraft.terrain3d.gui;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.xml.sax.SAXException;

import talveno.minecraft.core.search.OnlineSearchService;
import talveno.minecraft.core.search.SearchResult;
import talveno.minecraft.terrain3d.search.SearchResultsPanel;

public class SearchController {

	private Frame parentWindow;
	private TerrainController terrainController;

	public SearchController(Frame parentWindow, TerrainController terrainController) {
		this.parentWindow = parentWindow;
		this.terrainController = terrainController;
	}

	public void doOnlineSearch(String searchString, Runnable runFinallyOnSwingThread) {
		String actualSearchString = searchString.trim();
		// Returns before any callback is queued, so runFinallyOnSwingThread is not run for blank
		// input.
		if (actualSearchString.isEmpty())
			return;
		
		SearchResultsPanel panel = new SearchResultsPanel(actualSearchString);
		// open the results dialog first
		SwingUtilities.invokeLater(() -> {
			JDialog dialog = GuiUtils.createJDialog(parentWindow, Dialog.ModalityType.MODELESS);
			dialog.setTitle("Search Results");
			dialog.add(panel);
			panel.setResultsSelectionListener(searchResult -> {
				terrainController.moveLocation(searchResult.getViewWindow().getCentreCoordinate());
				// Gives focus back to the main window after moving.
				parentWindow.requestFocus();
			});
			dialog.pack();
			dialog.setVisible(true);
		});
		
		new Thread(()->{
			try {
				OnlineSearchService onlineSearchService = new OnlineSearchService();
				List<SearchResult> searchResults = onlineSearchService.search(actualSearchString,
						terrainController.getTerrain3D().getWorld().getCountryCode());
				
				List<SearchResult> applicable = searchResults.stream()
						.filter(p->p.getViewWindow().intersects(terrainController.getTerrain3D().getWorld().getBounds()))
						.collect(Collectors.toList());
				SwingUtilities.invokeLater(() -> panel.setDisplayedResults(applicable, actualSearchString));
			} catch (IOException | SAXException e) {
				e.printStackTrace();
				SwingUtilities.invokeLater(() -> panel.setSearchFailed(actualSearchString, e.getMessage()));
			} finally {
				// Queued after any panel update above, so the callback runs once the panel has
				// already been updated.
				if (runFinallyOnSwingThread !=null)
					SwingUtilities.invokeLater(runFinallyOnSwingThread);	
			}
		}).start();
	}
	
}
