/*
 * Draws a parabolic SAR as dots on the price chart, using a ParabolicSar calculator fed with the
 * data source's high and low datasets. onChanged builds the calculator on first use, resets it on
 * a reset event, appends on a new bar and replaces the last value on an update. It then reads
 * offset5 from the calculator's second dataset, so bar i maps to calculator value i - offset5.
 * Range, row and point drawing all read the first dataset through that shift. alpha, set by
 * refresh, setData or restoreState, is the only numeric setting.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import com.ixrilio.bean.data.Quote;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class ParabolicSarIndicator extends BaseIndicator {
  /**
   * Acceleration factor handed to the calculator. refresh sets it to 0.02, and getSubItems caps
   * the editable value at 0.2.
   */
  private double alpha;
  /**
   * Number of leading bars that have no SAR value. It starts at 1 and is replaced from the
   * calculator once the calculator is ready; bars below it are skipped when reading values.
   */
  private int offset5 = 1;

  public ParabolicSarIndicator(ChartContext view) {
    super(view, 16);
    this.initColors();
    this.refresh();
  }

  public double[] getDataRange() {
    // The minimum starts at Double.MAX_VALUE and the maximum at negative infinity, so the first
    // visible value replaces both. If no visible bar is at or past offset5, these starting values
    // are what gets returned.
    double[] range = new double[]{Double.MAX_VALUE, Double.NEGATIVE_INFINITY};
    Dataset dataset = this.calculators[0].getData()[0];

    // Scans the visible bars from firstIndex up to, but not including, lastIndex. Each value sits
    // offset5 slots earlier in the dataset; for example, with offset5 = 1, bar 10 reads dataset
    // index 9.
    for(int index = this.firstIndex; index < this.lastIndex; ++index) {
      if (index >= this.offset5) {
        if (range[0] > dataset.get(index - this.offset5)) {
          range[0] = dataset.get(index - this.offset5);
        }

        if (range[1] < dataset.get(index - this.offset5)) {
          range[1] = dataset.get(index - this.offset5);
        }
      }
    }

    // In MODE_NONE both bounds become natural logs, in line with tickSizeFor, which takes the log
    // in every mode except MODE_ALL.
    if (this.chart.getMode() == ChartContext.MODE_NONE) {
      range[0] = Math.log(range[0]);
      range[1] = Math.log(range[1]);
    }

    return range;
  }

  public void refresh() {
    // Restores the default alpha and sends a reset event, which builds the calculator if there is
    // none or recomputes it if there is.
    this.alpha = 0.02D;
    this.onChanged(Series.EVENT_RESET);
  }

  protected void onDataChanged() {
  }

  protected void onChanged(Object event) {
    // A null event only clears the empty flag and leaves the calculator untouched.
    if (event == null) {
      this.empty = false;
    } else {
      this.empty = true;
      // On first use, builds the calculator from the complete dataset 1 and dataset 2 series;
      // later events reuse this calculator.
      if (!this.allDatasetsReady()) {
        Dataset highs = this.dataSource.getDataset(1);
        Dataset lows = this.dataSource.getDataset(2);
        this.calculators = new Calculator[1];
        this.calculators[0] = new ParabolicSar(new Dataset[]{highs, lows}, this.alpha);
      } else if (event.equals(Series.EVENT_RESET)) {
        Dataset highs = this.dataSource.getDataset(1);
        Dataset lows = this.dataSource.getDataset(2);
        this.calculators[0].reset(new Dataset[]{highs, lows});
      } else if (event.equals(Series.EVENT_NEW_BAR)) {
        // Appends the newest bar's high and low, so the SAR advances by one step without
        // recomputing the history.
        Quote quote = this.dataSource.getBar(this.dataSource.getSize() - 1);
        this.calculators[0].add(new double[]{quote.getHigh(), quote.getLow()});
      } else if (event.equals(Series.EVENT_UPDATE)) {
        // Replaces only the last input while the newest bar keeps changing.
        Quote quote = this.dataSource.getBar(this.dataSource.getSize() - 1);
        this.calculators[0].replaceLast(new double[]{quote.getHigh(), quote.getLow()});
      }

      // Values are shown only once the calculator reports ready; until then, offset5 keeps its
      // previous value.
      this.empty = !this.calculators[0].isReady();
      if (!this.empty) {
        // The shift is stored as a double in the first element of the second dataset and is
        // truncated to int here.
        this.offset5 = (int)this.calculators[0].getData()[1].get(0);
        this.onDataChanged();
      }
    }

  }

  protected void drawGrid(Graphics2D g) {
  }

  protected int[] measureRow(Graphics2D g, int index, int x, int y) {
    String title = this.formatter.getText(TextKey.PARABOLIC_SAR);
    String[] labels = new String[1];
    double[] values = new double[1];
    Color[] colors = new Color[2];
    colors[0] = this.chart.getColor((short)1);
    // Bars before offset5 have no SAR value, so the label and value slots stay at their defaults
    // and the dot color is left unset.
    if (index >= this.offset5) {
      labels[0] = "";
      values[0] = this.calculators[0].getData()[0].get(index - this.offset5);
      colors[1] = this.seriesColors[0];
    }

    return new int[]{this.drawSeriesLabel(g, x, y, title, labels, values, colors, 3)};
  }

  protected void paintData(Graphics2D g) {
    // Nothing is drawn until the calculator has produced its first dataset.
    if (this.calculators[0].getData()[0] != null)
      this.drawPoints(g, this.calculators[0].getData()[0], this.offset5, this.seriesColors[0]);
  }

  /**
   * Converts a SAR value to a y pixel, taking the log first unless the chart is in MODE_ALL.
   */
  private int tickSizeFor(double value) {
    return this.chart.getMode() == ChartContext.MODE_ALL ? this.valueToY(value) : this.valueToY(Math.log(value));
  }

  /**
   * Only bars for which chart.isGap returns true are counted and drawn. counted is the data index
   * of each such bar, so the dataset is read at counted - shift rather than at the bar number.
   */
  private void drawPoints(Graphics2D g, Dataset dataset, int shift, Color color) {
    // Returns without drawing when the visible window ends at or before the shift, or when there
    // is no data.
    if (this.endIndex <= shift || dataset == null)
      return;

    g.setColor(color);
    int counted = 0;

    int bar;
    // Counts the qualifying bars before the visible window, so counted holds the correct data
    // index on reaching startIndex.
    for(bar = 0; bar < this.startIndex; ++bar) {
      if (this.chart.isGap(bar))
        ++counted;
    }

    for(bar = this.startIndex; bar < this.endIndex; ++bar) {
      if (this.chart.isGap(bar)) {
        // Dots begin once counted reaches shift. For example, with shift 1 the first qualifying
        // bar is skipped and the next one reads dataset[0].
        if (counted >= shift) {
          int y = this.tickSizeFor(dataset.get(counted - shift));
          // A 3x3 dot, moved left by one pixel so it is centred on the bar's x position.
          g.fillOval(this.getPixelX(bar) - 1, y, 3, 3);
        }

        ++counted;
      }
    }

  }

  public void initColors() {
    // A single series color, taken from chart color 43; an open popup is refreshed so it shows the
    // new color.
    this.seriesColors = new Color[]{this.chart.getColor((short)43)};
    if (this.popupWindow != null)
      this.popupWindow.refresh();

  }

  public void setData(Vector parameters) {
    // Parameter 0 is alpha and parameter 1 is the dot color. The calculator then reads the same
    // list through configure.
    this.alpha = ParamDescriptor.getDouble(parameters, 0);
    this.seriesColors[0] = ParamDescriptor.removeColor(parameters, 1);
    this.calculators[0].configure(parameters);
    this.empty = !this.calculators[0].isReady();
    this.onDataChanged();
  }

  public Vector getSubItems() {
    Vector items = new Vector();
    // Alpha is offered with 0.02 as the default and the current value as the setting, each bounded
    // by Double.MIN_VALUE and 0.2.
    items.addElement(new ParamDescriptor(this.formatter.getText(TextKey.ALPHA), new DoubleRange(0.02D, Double.MIN_VALUE, 0.2D), new DoubleRange(this.alpha, Double.MIN_VALUE, 0.2D)));
    items.addElement(new ParamDescriptor(this.formatter.getText(TextKey.DOT_COLOR), new ColorProperty(this.chart.getColor((short)43), true), new ColorProperty(this.seriesColors[0], true)));
    return items;
  }

  protected HashMap buildState() {
    HashMap state = new HashMap();
    // Key 20000 holds alpha and key 20001 holds the color list; restoreState reads back the same
    // pairing.
    state.put(ConfigKeys.settingCode20000, new Double(this.alpha));
    state.put(ConfigKeys.settingCode20001, Arrays.asList(this.seriesColors));
    return state;
  }

  protected void restoreState(HashMap state) {
    this.alpha = (Double)state.get(ConfigKeys.settingCode20000);
    this.seriesColors = toColorArray(state.get(ConfigKeys.settingCode20001));
    // Drops the old calculator before the reset event, so onChanged creates a new one with the
    // restored alpha.
    this.calculators = null;
    this.onChanged(Series.EVENT_RESET);
  }

  public PlotPoint getRowAt(int index) {
    if (this.empty)
      return null;

    String title = this.formatter.getText(TextKey.PARABOLIC_SAR);
    String[] labels = new String[1];
    double[] values = new double[1];
    Color[] colors = new Color[]{this.chart.getColor((short)1), this.seriesColors[0]};
    labels[0] = xorDecode("");
    // Bars before offset5 report NaN instead of reading before the start of the dataset.
    if (index >= this.offset5)
      values[0] = this.calculators[0].getData()[0].get(index - this.offset5);
    else
      values[0] = Double.NaN;

    return new PlotPoint(title, labels, this.formatLabels(values, 3), colors);
  }

  // Decodes an obfuscated string with a five-value rotating XOR key.
  private static String xorDecode(String encoded) {
    char[] chars = encoded.toCharArray();
    int length = chars.length;

    for(int index = 0; index < length; ++index) {
      int key = 11;
      // The key depends on index mod 5. A remainder of 4 matches no case and keeps the initial
      // value.
      switch(index % 5) {
      case 0:
        key = 13;
        break;
      case 1:
        key = 112;
        break;
      case 2:
        key = 121;
        break;
      case 3:
        key = 79;
      }

      char current = chars[index];
      chars[index] = (char)(current ^ key);
    }

    return new String(chars);
  }
}
