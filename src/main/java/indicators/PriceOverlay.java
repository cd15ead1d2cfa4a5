/*
 * Plots a line series that an EquityTracker builds from an OrderOverlay's order lists and the data
 * source's dataset 3, with a price axis and data-window rows. onChanged creates the tracker on
 * first use and reruns its setup on reset and new-bar events. On an update it passes only the
 * newest order list and the latest close to updateLast. Readiness depends on the tracker existing
 * rather than on calculators, and every read goes through the tracker's active dataset at the bar
 * index, with no shift.
 */
package indicators;

import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import com.ixrilio.bean.data.Quote;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class PriceOverlay extends BaseIndicator {
  /**
   * Supplies the order lists on each event; it is set once in the constructor and never
   * reassigned.
   */
  private OrderOverlay source;
  /**
   * Null until the first event. restoreState sets it back to null so that a new tracker is built.
   */
  private EquityTracker series;

  public PriceOverlay(ChartContext view, OrderOverlay source) {
    super(view, 46);
    this.source = source;
    this.initColors();
    this.refresh();
  }

  public double[] getDataRange() {
    double[] range = new double[]{Double.MAX_VALUE, Double.NEGATIVE_INFINITY};
    // While empty, the starting values Double.MAX_VALUE and negative infinity are returned
    // unchanged.
    if (this.empty) {
      return range;
    } else {
      Dataset dataset = this.series.getActiveDataset();

      // Values are read at the bar index directly, with no offset.
      for(int index = this.firstIndex; index < this.lastIndex; ++index) {
        if (range[0] > dataset.get(index)) {
          range[0] = dataset.get(index);
        }

        if (range[1] < dataset.get(index)) {
          range[1] = dataset.get(index);
        }
      }

      return range;
    }
  }

  public void refresh() {
    this.onChanged(Series.EVENT_RESET);
  }

  protected void onDataChanged() {
    // Skips the overlay update while the chart has no data.
    if (!this.chart.hasData()) {
      return;
    }

    // Passes the active dataset and the bar count to an attached overlay.
    if (this.overlay != null)
      this.overlay.setData(this.series.getActiveDataset(), null, this.dataSource.getSize());
  }

  protected synchronized void onChanged(Object event) {
    if (event == null) {
      this.empty = false;
    } else {
      this.empty = true;
      List[] orderLists;
      Dataset dataset;
      // The first event creates the tracker from dataset 3 and the current order lists.
      if (!this.allDatasetsReady()) {
        dataset = this.dataSource.getDataset(3);
        this.series = new EquityTracker();
        this.series.setup(this.source.getOrderLists(), dataset);
      } else if (event.equals(Series.EVENT_RESET)) {
        dataset = this.dataSource.getDataset(3);
        this.series.setup(this.source.getOrderLists(), dataset);
      } else if (event.equals(Series.EVENT_NEW_BAR)) {
        this.dataSource.getLatestQuote();
        this.source.getOrderLists();
        // A new bar reruns the full setup with fresh order lists and dataset 3.
        this.series.setup(this.source.getOrderLists(), this.dataSource.getDataset(3));
      } else if (event.equals(Series.EVENT_UPDATE)) {
        // An update touches only the last value, using the newest order list and the latest
        // quote's close.
        Quote quote = this.dataSource.getLatestQuote();
        orderLists = this.source.getOrderLists();
        this.series.updateLast(orderLists[orderLists.length - 1], quote.getClose());
      }

      // empty follows the tracker's readiness, and onDataChanged runs in either case.
      this.empty = !this.series.isReady();
      this.onDataChanged();
    }
  }

  /**
   * Readiness is keyed to the tracker, so the first event creates it and later events reuse it.
   */
  protected boolean allDatasetsReady() {
    return this.series != null;
  }

  protected void drawGrid(Graphics2D g) {
    if (!this.empty) {
      g.setFont(Util.mediumFont);
      // The axis shows the visible minimum and maximum plus the value at the last visible bar,
      // lastIndex - 1.
      double[] bounds = new double[]{this.minValue, this.maxValue};
      String[] boundLabels = this.formatLabels(bounds, 3);
      double[] lastValue = new double[]{this.series.getActiveDataset().get(this.lastIndex - 1)};
      String[] lastLabels = this.formatLabels(lastValue, 3);
      super.drawPriceAxis(g, bounds, boundLabels, lastValue, lastLabels, this.seriesColors);
    }
  }

  protected int[] measureRow(Graphics2D g, int index, int x, int y) {
    String title = this.formatter.getText(TextKey.PRICE_OVERLAY);
    String[] labels = new String[]{xorDecode("")};
    double[] values = new double[]{this.series.getActiveDataset().get(index)};
    Color[] colors = new Color[]{this.chart.getColor((short)1), this.seriesColors[0]};
    return new int[]{this.drawSeriesLabel(g, x, y, title, labels, values, colors, 3)};
  }

  protected void paintData(Graphics2D g) {
    // The single series color fills all three color slots, and the shift is 0.
    this.drawLineSeries(g, this.series.getActiveDataset(), 0, this.maxValue, this.minValue, new Color[]{this.seriesColors[0], this.seriesColors[0], this.seriesColors[0]});
  }

  public void initColors() {
    this.seriesColors = new Color[]{new Color(3236863)};
    if (this.popupWindow != null)
      this.popupWindow.refresh();
  }

  public synchronized void setData(Vector parameters) {
    // More than one parameter is forwarded to the tracker and followed by a reset; a single
    // parameter is the line color.
    if (parameters.size() > 1) {
      this.series.loadParameters(parameters);
      this.onChanged(Series.EVENT_RESET);
    } else {
      this.seriesColors[0] = ParamDescriptor.removeColor(parameters, 0);
    }

  }

  public Vector getSubItems() {
    Vector items = new Vector();
    items.addElement(new ParamDescriptor(xorDecode(""), new ColorProperty(new Color(3236863), true), new ColorProperty(this.seriesColors[0], true)));
    return items;
  }

  protected HashMap buildState() {
    HashMap state = new HashMap();
    state.put(ConfigKeys.settingCode20000, Arrays.asList(this.seriesColors));
    return state;
  }

  /**
   * With a null state the current colors are kept; in both cases the tracker is dropped and
   * rebuilt by the reset.
   */
  protected void restoreState(HashMap state) {
    if (state != null)
      this.seriesColors = toColorArray(state.get(ConfigKeys.settingCode20000));

    this.series = null;
    this.onChanged(Series.EVENT_RESET);
  }

  protected List getItemsAt(int index) {
    ArrayList items = new ArrayList();
    Dataset dataset = this.getDataset();
    // Returns a single Double for the bar, or an empty list when there is no dataset.
    if (dataset != null)
      items.add(new Double(dataset.get(index)));

    return items;
  }

  public PlotPoint getRowAt(int index) {
    if (this.empty)
      return null;

    String title = this.formatter.getText(TextKey.PRICE_OVERLAY);
    String[] labels = new String[]{xorDecode("")};
    double[] values = new double[]{this.series.getActiveDataset().get(index)};
    Color[] colors = new Color[]{this.chart.getColor((short)1), this.seriesColors[0]};
    return new PlotPoint(title, labels, this.formatLabels(values, 3), colors);
  }

  public Dataset getDataset() {
    return this.series.getActiveDataset();
  }

  // Decodes an obfuscated string with a five-value rotating XOR key.
  private static String xorDecode(String encoded) {
    char[] chars = encoded.toCharArray();
    int length = chars.length;

    for(int index = 0; index < length; ++index) {
      int key = 41;
      // The key depends on index mod 5. A remainder of 4 matches no case and keeps the initial
      // value.
      switch(index % 5) {
      case 0:
        key = '\u003a';
        break;
      case 1:
        key = 9;
        break;
      case 2:
        key = 25;
        break;
      case 3:
        key = 27;
      }

      char current = chars[index];
      chars[index] = (char)(current ^ key);
    }

    return new String(chars);
  }
}
