/*
 * Turns clicks on a table header into sort-order changes on the owning SortableTableModel.
 */
package indicators;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

class HeaderClickListener extends MouseAdapter {
    final SortableTableModel owner;


    HeaderClickListener(SortableTableModel owner) {
    super();
    this.owner = owner;
}


public void mouseClicked(MouseEvent ev) {
        JTableHeader header = (JTableHeader) ev.getSource();
        TableColumnModel columnModel = header.getColumnModel();
        int viewColumn = columnModel.getColumnIndexAtX(ev.getX());
        int column = viewColumn == -1 ? -1 : columnModel.getColumn(viewColumn).getModelIndex();
        
        if (column != -1) {
            int status = owner.getSortOrder(column);
            // The old order is read before keys are cleared, so a plain click cycles from that
            // column's previous order and drops every other key; Ctrl keeps them.
            if (!ev.isControlDown()) {
                owner.clearSortKeys();
            }
            
            // cycle through -1, 0 and 1; shift cycles backwards
            status = status + (ev.isShiftDown() ? -1 : 1);
            // Without Shift, -1 goes to 0, 0 to 1, and 1 to -1 (2 + 4 = 6, 6 % 3 = 0, minus 1).
            // With Shift, 1 goes to 0, 0 to -1, and -1 to 1.
            status = (status + 4) % 3 - 1;
            owner.setSortOrder(column, status);
        }
    }
}
