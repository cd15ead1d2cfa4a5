/*
 * Relays change events from the wrapped model to the SortableTableModel's own listeners,
 * translating or widening them according to whether sorting is active.
 */
package indicators;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

class ModelChangeListener implements TableModelListener {
    final SortableTableModel owner;


    ModelChangeListener(SortableTableModel owner) {
        this.owner = owner;
    }
    
    public void tableChanged(TableModelEvent ev) {
        if (!owner.isSorting()) {
            owner.clearCache();
            owner.fireTableChanged(ev);
            return;
        }
        // A header-row event signals a structure change, so all sort keys are dropped before
        // forwarding.
        if (ev.getFirstRow() == TableModelEvent.HEADER_ROW) {
            owner.clearSortKeys();
            owner.fireTableChanged(ev);
            return;
        }
        int column = ev.getColumn();
        // a single-cell change in an unsorted column keeps the current order
        if ((ev.getFirstRow() == ev.getLastRow()) && (column != TableModelEvent.ALL_COLUMNS) && (owner.getSortOrder(column) == 0) && (owner.modelToView != null)) {
            // The condition above ensures the cached model-to-view array exists before it is
            // indexed.
            int viewIndex = owner.getModelToView()[ev.getFirstRow()];
            owner.fireTableChanged(new TableModelEvent(owner, viewIndex, viewIndex, column, ev.getType()));
            return;
        }
        
        // Any other change may reorder rows, so the cache is rebuilt on next access and listeners
        // see a full data change.
        owner.clearCache();
        owner.fireTableDataChanged();
    }
}
