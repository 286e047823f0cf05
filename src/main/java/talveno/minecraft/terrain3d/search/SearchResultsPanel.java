/*
 * Shows the results of one search in a single-column table under an HTML status label. The
 * constructor shows a waiting message, and setDisplayedResults or setSearchFailed later replace
 * it. The inner table model reads the panel's displayedResults field directly, so swapping that
 * list must be followed by a model change event, which setDisplayedResults sends. A double-click
 * on a row looks up the result at the same index and passes it to the registered
 * ResultSelectionListener.
 */
package talveno.minecraft.terrain3d.search;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import talveno.minecraft.core.search.SearchResult;

public class SearchResultsPanel extends JPanel {

    /**
     * Kept so setDisplayedResults can fire its change event; the model has no list of its own and
     * reads displayedResults from the panel.
     */
    private final MyTableModel myTableModel;

    private JTable resultList;
    private JLabel searchTermLabel;
    /**
     * Starts empty so the model reports zero rows before any results arrive; row i of the table is
     * element i of this list.
     */
    private List<SearchResult> displayedResults;

    private ResultSelectionListener resultSelectionListener;

    public SearchResultsPanel(String searchTerm) {
        setLayout(new BorderLayout());

        displayedResults = new ArrayList<>();
        myTableModel = new MyTableModel();
        resultList = new JTable(myTableModel);

        JScrollPane scrollPane = new JScrollPane(resultList);

        searchTermLabel = new JLabel();
        searchTermLabel.setText("<html><body>Searching for <b>" + searchTerm + "</b>. Please wait...</body></html>");
        add(searchTermLabel, BorderLayout.NORTH);

        TableColumnModel columnModel = resultList.getColumnModel();
        // Column 0 holds the result name; this is only a preferred starting width, so the table
        // may still resize it.
        columnModel.getColumn(0).setPreferredWidth(300);

        add(scrollPane, BorderLayout.CENTER);

        resultList.addMouseListener(getMouseListener());
    }

    public void setDisplayedResults(List<SearchResult> displayedResults, String searchTerm) {
        // The list is stored by reference, not copied; an empty list switches the label to the
        // no-results text.
        this.displayedResults = displayedResults;

        if (displayedResults.isEmpty()) {
            searchTermLabel.setText("<html><body>No results found for <b>" + searchTerm + "</b></body></html>");
        } else {
            searchTermLabel.setText("<html><body>Search results for: <b>" + searchTerm + "</b></body></html>");
        }

        // Without this event the JTable keeps its old row count and cached cells, and could ask
        // for rows past the end of a shorter list.
        myTableModel.tableChanged();
        repaint();
    }

    /**
     * Replaces the progress line when the search could not be made.
     */
    public void setSearchFailed(String searchTerm, String reason) {
        // Only the label changes; rows from an earlier setDisplayedResults stay in the table.
        searchTermLabel.setText("<html><body>Search for <b>" + searchTerm + "</b> failed: " + reason + "</body></html>");
    }

    private MouseListener getMouseListener() {
        return new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Acts on double-clicks on a selected row only (a Ctrl double-click can leave none
                // selected). A listener must be set by then, or the callback fails.
                if (e.getClickCount() > 1 && resultList.getSelectedRow() >= 0) {
                    // The view row is used directly as the list index, which matches only while
                    // the table has no row sorter or filter.
                    SearchResult searchResult = displayedResults.get(resultList.getSelectedRow());
                    resultSelectionListener.resultSelected(searchResult);
                }
            }
        };
    }

    public void setResultsSelectionListener(ResultSelectionListener resultsSelectionListener) {
        this.resultSelectionListener = resultsSelectionListener;
    }

    /**
     * Backs the table with the outer displayedResults list, so the row count always follows
     * whichever list is current.
     */
    private class MyTableModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return displayedResults.size();
        }

        @Override
        public int getColumnCount() {
            // Only the name column is shown, although getValueAt and getColumnName also answer for
            // index 1.
            return 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            SearchResult searchResult = displayedResults.get(rowIndex);

            switch (columnIndex) {
                case 0:
                    return searchResult.getName();
                case 1:
                    return searchResult.getType();
                default:
                    throw new IllegalArgumentException("Not a valid column index: " + columnIndex);
            }
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return "Name";
                case 1:
                    return "Type";
                default:
                    throw new IllegalArgumentException("Not a valid column: " + column);
            }
        }

        /**
         * A source-only event means all rows changed, so the table rereads the row count and every
         * value.
         */
        public void tableChanged() {
            fireTableChanged(new TableModelEvent(this));
        }
    }

    /**
     * Receives the double-clicked result and must be set through setResultsSelectionListener
     * before the user can double-click.
     */
    public interface ResultSelectionListener {
        void resultSelected(SearchResult searchResult);
    }
}
