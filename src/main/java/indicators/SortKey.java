/*
 * One sort criterion: a model column and an order, where -1 reverses the comparison in SortedRow.
 */
package indicators;

class SortKey {
    int column;
    
    int order;
    
    public SortKey(int column, int order) {
        this.column = column;
        this.order = order;
    }
}
