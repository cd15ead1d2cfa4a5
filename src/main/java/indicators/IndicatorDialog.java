package indicators;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * The chart's custom indicator dialog (command 78). It knows the chart, the quote feed and the
 * symbol now shown.
 */
public class IndicatorDialog extends JDialog {
  private final ChartPanel3 chart;
  private final QuoteFeed feed;
  private String symbol;

  public IndicatorDialog(Frame owner, ChartPanel3 chart, QuoteFeed feed) {
    super(owner);
    this.chart = chart;
    this.feed = feed;
    pack();
  }

  public void setSymbol(String symbol) {
    this.symbol = symbol;
  }
}
