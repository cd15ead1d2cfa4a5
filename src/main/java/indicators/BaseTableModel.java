/*
 * Supplies a read-only Swing table model whose row count follows the held BarSeries and whose
 * cells come from the subclass's getCell. setData swaps the series and scale, then fires structure
 * and data change events so attached tables rebuild their columns and rows.
 */
package indicators;

import javax.swing.table.DefaultTableModel;

abstract class BaseTableModel extends DefaultTableModel {
  protected BarSeries data;
  protected double scale;

  public BaseTableModel(String[] columnNames,int n) {
    super(columnNames,n);
  }

  public void setData(BarSeries bs, double scale) {
    this.data = bs;
	this.scale = scale;
    fireTableStructureChanged();
    fireTableDataChanged();
  }

  @Override
  public int getRowCount() {
    // With no series set yet, the table shows zero rows instead of failing on a null series.
    if (data==null)
      return 0;
    return data.getSize();
  }

  @Override
  public Object getValueAt(int row, int col) {
    return getCell(row,col);
  }

  @Override
  public boolean isCellEditable(int row, int col) {
    return false;
  }

  /**
   * Left-pads to two characters: "7" becomes "07", while "12" or "123" come back unchanged.
   */
  protected String padZero(String val) {
	return (val.length()>=2)?val:"0"+val;
  }

  public abstract Object getCell(int row, int col);
}
