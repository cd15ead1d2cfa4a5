/*
 * Renders table cells as bold 12-point labels centered both ways, reusing the default renderer's
 * label and making it transparent so the table's background shows through.
 */
package indicators;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class CenteredCellRenderer extends DefaultTableCellRenderer {
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
												   boolean isSelected, boolean hasFocus, int row, int column) {
	  // The cast holds because DefaultTableCellRenderer returns itself, and it is a JLabel
	  // subclass.
	  final JLabel c = (JLabel)super.getTableCellRendererComponent(table, value,
																   isSelected, hasFocus,
																   row, column);
	  c.setFont(c.getFont().deriveFont(Font.BOLD,12F));
	  c.setHorizontalAlignment(JLabel.CENTER);
	  c.setVerticalAlignment(JLabel.CENTER);
	  c.setOpaque(false);
	  return c;
	}
  }
