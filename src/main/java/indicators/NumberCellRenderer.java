/*
 * Renders numeric table cells through a DecimalFormat with grouping on and at most the given
 * fraction digits; with 2 digits, 1234.567 shows as 1,234.57 in an English locale.
 */
package indicators;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.table.DefaultTableCellRenderer;

class NumberCellRenderer extends DefaultTableCellRenderer {
    private NumberFormat formatter = new DecimalFormat();
    final OptimizerPanel panel;

    public NumberCellRenderer(OptimizerPanel optimizerPanel, int fractionDigits) {
        super();
        panel = optimizerPanel;
        formatter.setGroupingUsed(true);
        formatter.setMaximumFractionDigits(fractionDigits);
    }

    @Override
    protected void setValue(Object object) {
        setText(formatter.format(((Number) object).doubleValue()));
    }
}
