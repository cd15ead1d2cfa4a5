/*
 * A dialog holding a JTable over a QuoteTableModel whose header texts come from the message
 * bundle; the date, time and change columns have empty headers.
 */
package indicators;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The chart's history table (command 78): the bars of the chart, one a row (date, time, open,
 * high, low, close, change, volume). It knows the chart, the quote feed and the symbol now shown,
 * which is its title.
 */
public class IndicatorDialog extends JDialog {
  private final ChartPanel3 chart;
  private final QuoteFeed feed;
  private String symbol;
  private final QuoteTableModel model;

  public IndicatorDialog(Frame owner, ChartPanel3 chart, QuoteFeed feed) {
    super(owner);
    this.chart = chart;
    this.feed = feed;
    MessageBundle texts = Messages.getProvider();
    model = new QuoteTableModel(new String[] {"", "", texts.getText(LabelKeys.OPEN), texts.getText(LabelKeys.HIGH),
        texts.getText(LabelKeys.LOW), texts.getText(LabelKeys.CLOSE), "", texts.getText(LabelKeys.LABEL_VOLUME)});
    getContentPane().add(new JScrollPane(new JTable(model)));
    pack();
  }

  /**
   * Only sets the title; the rows are refreshed the next time the dialog is shown.
   */
  public void setSymbol(String symbol) {
    this.symbol = symbol;
    setTitle(symbol);
  }

  /** Shows the chart's bars as they are now. */
  public void setVisible(boolean visible) {
    // Reloads the rows from the chart's current data set and threshold on each opening, so bars
    // from an earlier opening are not kept; hiding leaves the model as it is.
    if (visible) {
      model.setData(chart.getContext().getDataSet(), chart.getContext().getThreshold());
    }
    super.setVisible(visible);
  }
}
