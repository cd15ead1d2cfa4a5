/*
 * Comparable wrapper around one model row index, ordering rows by the owner's sort keys.
 */
package indicators;

import java.util.Iterator;

class SortedRow implements Comparable{

	int row;
    
    final SortableTableModel owner;


    public SortedRow(SortableTableModel owner, int row) {
        this.owner = owner;
        this.row = row;
    }


    public int compareTo(Object o) {
        int row1 = row;
        int row2 = ((SortedRow) o).row;

        // Keys are tried in priority order, and the first non-zero result wins; a full tie returns
        // 0.
        for (Iterator it = owner.sortKeys.iterator(); it.hasNext();) {
            SortKey sortKey = (SortKey) it.next();
            int column = sortKey.column;
            
            Object o1 = owner.model.getValueAt(row1, column);
            Object o2 = owner.model.getValueAt(row2, column);

            int comparison = 0;
            if (o1 == null && o2 == null) {
                comparison = 0;
            } else if (o1 == null) {
                comparison = -1;
            } else if (o2 == null) {
                comparison = 1;
            } else {
                comparison = owner.getComparator(column).compare(o1, o2);
            }
            
            if (comparison != 0) {
                return sortKey.order == -1 ? -comparison : comparison;
            }
        }
        
        return 0;
    }
}
