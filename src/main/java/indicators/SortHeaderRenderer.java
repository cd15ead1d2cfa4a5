/*
 * Wraps another header renderer and, when it returns a JLabel, places the column's sort arrow to
 * the right of the text.
 */
package indicators;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

class SortHeaderRenderer implements TableCellRenderer {
    final SortableTableModel owner;

    /**
     * The wrapped renderer; SortableTableModel.setTableHeader restores it when detaching a header.
     */
    TableCellRenderer delegate;


    public SortHeaderRenderer(SortableTableModel owner, TableCellRenderer delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }


    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component c = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        
        if (c instanceof JLabel) {
            JLabel l = (JLabel) c;
            l.setHorizontalTextPosition(SwingConstants.LEFT);
            int modelColumn = table.convertColumnIndexToModel(column);
            // Converts the view column to a model column and sizes the icon from the label's font;
            // a null icon clears any arrow left on a reused label.
            l.setIcon(owner.getSortIcon(modelColumn, l.getFont().getSize()));
        }
        
        return c;
    }    
}
