/*
 * Wraps a TableModel and presents its rows reordered by a list of sort keys, with list position as
 * priority. Header clicks reach setSortOrder through HeaderClickListener, and wrapped-model events
 * pass through ModelChangeListener. getSortedRows sorts one SortedRow per model row on first
 * access and caches the result. getModelToView inverts that order, and clearCache drops both
 * whenever keys or data change. Cell reads and writes map the view row to a model row.
 */
package indicators;

import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class SortableTableModel extends AbstractTableModel{

	protected TableModel model;
	/**
	 * Returned by findSortKey for columns without a key, so getSortOrder reports 0 for them.
	 */
	private static SortKey NO_SORT_KEY = new SortKey(-1, 0);
    
    
    public static final Comparator NATURAL_COMPARATOR = new NaturalOrderComparator();
    
    
    public static final Comparator MIXED_COMPARATOR = new MixedValueComparator();

    
    private SortedRow[] sortedRows;
    
    /**
     * Inverse of the sorted order, indexed by model row; null until getModelToView builds it.
     */
    int[] modelToView;

    private JTableHeader header;
    
    private MouseListener headerListener;
    
    private TableModelListener modelListener;

    /**
     * Comparators keyed by column class, consulted before the defaults in getComparator.
     */
    private Map comparators = new HashMap();

    /**
     * Keys in priority order: the first decides, and later ones break ties.
     */
    List sortKeys = new ArrayList();

    
    public SortableTableModel() {
        headerListener = new HeaderClickListener(this);
        modelListener = new ModelChangeListener(this);
    }

   
    public SortableTableModel(TableModel model) {
        this();
        setModel(model);
    }

    final void clearCache() {
        sortedRows = null;
        modelToView = null;
    }

    public void setModel(TableModel model) {
        // Moves the change listener from the old model to the new one, so only the current model's
        // events are relayed.
        if (this.model != null) {
            this.model.removeTableModelListener(modelListener);
        }
        
        this.model = model;
        
        if (this.model != null) {
            this.model.addTableModelListener(modelListener);
        }
        
        // The columns may differ, so listeners receive a structure change.
        clearCache();
        fireTableStructureChanged();
    }

   
    public void setTableHeader(JTableHeader header) {
        if (this.header != null) {
            this.header.removeMouseListener(headerListener);
            // Restores the wrapped renderer so the old header stops showing sort arrows.
            TableCellRenderer defaultRenderer = this.header.getDefaultRenderer();
            if (defaultRenderer instanceof SortHeaderRenderer) {
                this.header.setDefaultRenderer(((SortHeaderRenderer)defaultRenderer).delegate);
            }
        }
        
        this.header = header;
        
        if (this.header != null) {
            this.header.addMouseListener(headerListener);
            // The current default renderer is read before it is replaced and becomes the delegate.
            this.header.setDefaultRenderer(new SortHeaderRenderer(this, header.getDefaultRenderer()));
        }
    }

   
    public boolean isSorting() {
        return sortKeys.size() != 0;
    }
    
    
    private SortKey findSortKey(int column) {
        for (int i = 0; i < sortKeys.size(); i++) {
            SortKey sortKey = (SortKey) sortKeys.get(i);
            if (sortKey.column == column) {
                return sortKey;
            }
        }
        
        return NO_SORT_KEY;
    }

    
    public int getSortOrder(int column) {
        return findSortKey(column).order;
    }

    private void refresh() {
        clearCache();
        fireTableDataChanged();
        if (header != null) {
            header.repaint();
        }
    }
    
    public void setSortOrder(int column, int order) {
        // A re-set key is appended, so changing a column's order moves it to the lowest priority.
        SortKey sortKey = findSortKey(column);
        if (sortKey != NO_SORT_KEY) {
            sortKeys.remove(sortKey);
        }
        // an order of 0 leaves the column unsorted
        if (order != 0) {
            sortKeys.add(new SortKey(column, order));
        }
        refresh();
    }

    
    protected Icon getSortIcon(int column, int iconSize) {
        SortKey sortKey = findSortKey(column);
        if (sortKey == NO_SORT_KEY) {
            return null;
        }
        
        // Priority is the key's list position; the first flag is true when the order is -1.
        return new SortArrowIcon(sortKey.order == -1, iconSize, sortKeys.indexOf(sortKey));
    }

    
    final void clearSortKeys() {
        sortKeys.clear();
        refresh();
    }
    
    
    protected Comparator getComparator(int column) {
        Class columnType = model.getColumnClass(column);
        
        Comparator comparator = (Comparator)comparators.get(columnType);
        if (comparator != null) {
            return comparator;
        }
        
        // Comparable column classes use their natural order; others, such as Object, use
        // MIXED_COMPARATOR.
        if (Comparable.class.isAssignableFrom(columnType)) {
            return NATURAL_COMPARATOR;
        }
        
        return MIXED_COMPARATOR;
    }
        
    private SortedRow[] getSortedRows() {        
        if (sortedRows == null) {
            int rowCount = model.getRowCount();
            sortedRows = new SortedRow[rowCount];
            
            for (int i = 0; i < rowCount; i++) {
                sortedRows[i] = new SortedRow(this, i);
            }
            
            if (isSorting()) {
                // Arrays.sort on objects is stable, so rows equal on every key keep their model
                // order.
                Arrays.sort(sortedRows);
            }
        }
        
        return sortedRows;
    }

    public int convertRowIndexToModel(int index) {
        return getSortedRows()[index].row;
    }

    final int[] getModelToView() {
        if (modelToView == null) {
            int n = getSortedRows().length;
            modelToView = new int[n];
            for (int i = 0; i < n; i++) {
                // Example: sorted model rows 2, 0, 1 give modelToView[2] = 0, modelToView[0] = 1
                // and modelToView[1] = 2.
                modelToView[convertRowIndexToModel(i)] = i;
            }
        }
        
        return modelToView;
    }

    public int getRowCount() {
        // A null model reads as empty.
        return model == null ? 0 : model.getRowCount();
    }
    
    public int getColumnCount() {
        return model == null ? 0 : model.getColumnCount();
    }
    
    public String getColumnName(int column) {
        return model.getColumnName(column);
    }
    
    public Class getColumnClass(int column) {
        return model.getColumnClass(column);
    }
    
    public boolean isCellEditable(int row, int column) {
        // No cell is editable through a JTable; direct setValueAt calls still reach the model.
        return false;
    }
    
    public Object getValueAt(int row, int column) {
            return model.getValueAt(convertRowIndexToModel(row), column);
    }
    
    
    public void setValueAt(Object value, int row, int column) {
            model.setValueAt(value, convertRowIndexToModel(row), column);
    }
}
