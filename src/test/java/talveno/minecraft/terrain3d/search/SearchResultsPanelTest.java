/*
 * Checks that a double-click on the results table chooses a result only when a row is selected.
 * With no row selected the listener receives nothing and nothing throws; after row 0 is selected,
 * the same click delivers that result.
 */
package talveno.minecraft.terrain3d.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import talveno.minecraft.core.GeoRectangle;
import talveno.minecraft.core.search.SearchResult;

class SearchResultsPanelTest {

    /** A Ctrl double-click can leave no row selected: then nothing is chosen, and nothing fails. */
    @Test
    void doubleClickWithNoRowSelectedChoosesNothing() {
        SearchResultsPanel panel = new SearchResultsPanel("Katoomba");
        List<SearchResult> chosen = new ArrayList<>();
        panel.setResultsSelectionListener(chosen::add);
        panel.setDisplayedResults(List.of(new SearchResult() {
            public String getName() {
                return "Katoomba";
            }

            public String getType() {
                return "";
            }

            public GeoRectangle getViewWindow() {
                return new GeoRectangle(-33.73, 150.29, 0.04, 0.04);
            }
        }), "Katoomba");
        // Component 1 is a scroll pane whose viewport holds the table.
        JTable table = (JTable) ((JScrollPane) panel.getComponent(1)).getViewport().getView();

        // Click count 2 at (5, 5) with no modifiers, dispatched straight to the table so no window
        // is needed.
        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
        assertEquals(List.of(), chosen);

        table.setRowSelectionInterval(0, 0);
        // The same event now reaches a selected row, so the listener receives the one displayed
        // result.
        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
        assertEquals("Katoomba", chosen.getFirst().getName());
    }
}
