/*
 * Draws a middle line and two outer bands produced by an EnvelopeBands calculator, which is fed
 * the high, low and close datasets (indexes 1, 2 and 3) plus one user-chosen source dataset.
 * onChanged builds, resets, extends or patches that single calculator according to the signal it
 * receives, and it sets the shared empty flag from isReady. The settings period, deviation, source
 * index and two colours travel out through getSubItems and buildState and come back through
 * setData and restoreState. Drawing and row labels read the calculator's three output series at
 * offsets tied to period.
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

public class BandIndicator extends BaseIndicator {

  /**
   * Column index handed to dataSource.getDataset and getValue for the calculator's fourth input;
   * getSubItems offers 0 to 3 as open/high/low/close with 3 as default.
   */
  protected int valueIndex = 3;

  /**
   * Passed to the EnvelopeBands constructor only; changes reach an existing calculator through
   * configure in setData.
   */
  private double deviation;

  /**
   * Also fixes where each output series starts on the bar axis: the middle series at period - 1,
   * the two bands at period.
   */
  private int period;

  public BandIndicator(ChartContext ctx) {
    super(ctx, 33);
    // Colours are created before resetDefaults runs onChanged, so seriesColors exists for the
    // later setData and drawing calls.
    initColors();
    resetDefaults();
  }

  @Override
  public double[] getDataRange() {
    double[] ret = super.getDataRange();

    // In MODE_NONE both ends of the inherited range are turned into natural logs, e.g. a range of
    // 100..200 becomes about 4.605..5.298.
    if (chart.getMode() == ChartContext.MODE_NONE) {
      ret[0] = Math.log(ret[0]);
      ret[1] = Math.log(ret[1]);
    }
    return ret;
  }

  @Override
  protected void drawGrid(Graphics2D g) {
  }

  @Override
  protected int[] measureRow(Graphics2D g, int idx, int h, int w) {
    String name = formatter.getText(ChartResourceTags.BAND_TITLE);
    String[] labs = new String[3];
    double[] vals = new double[3];
    Color[] cols = new Color[4];
    cols[0] = chart.getColor((short) 1);
    // Rows before the first band value keep only the title colour; their labels, values and colour
    // slots 1..3 stay null.
    if (idx < period) {
      // empty row
    } else {
      labs[0] = dec("");
      cols[1] = seriesColors[0];
      labs[1] = dec("");
      cols[2] = seriesColors[1];
      labs[2] = dec("");
      cols[3] = seriesColors[1];
      // The middle series starts one bar earlier than the bands. With period 10 and idx 10, this
      // reads middle element 1 and band element 0 from series 2 and series 1.
      vals[0] = calculators[0].getData()[0].get(idx - period + 1);
      vals[1] = calculators[0].getData()[2].get(idx - period);
      vals[2] = calculators[0].getData()[1].get(idx - period);
    }
    h = drawSeriesLabel(g, h, w, name, labs, vals, cols, 3);
    return new int[] {h};
  }

  @Override
  protected void paintData(Graphics2D g) {
    // Start bars match the row offsets: the middle series begins at period - 1, and the outer
    // series 2 and 1 begin at period and share the second colour.
    drawSeries(g, calculators[0].getData()[0], period - 1, seriesColors[0]);
    drawSeries(g, calculators[0].getData()[2], period, seriesColors[1]);
    drawSeries(g, calculators[0].getData()[1], period, seriesColors[1]);
  }

  @Override
  public void initColors() {
    seriesColors = new Color[] {chart.getColor((short) 85),
        chart.getColor((short) 86)};
    if (popupWindow != null) popupWindow.refresh();
  }

  @Override
  protected void onDataChanged() {
  }

  public void resetDefaults() {
    period = 10;
    deviation = 1.5d;
    valueIndex = 3;
    // Sends a reset so the calculator is rebuilt or reloaded with the new defaults.
    onChanged(Series.EVENT_RESET);
  }

  @Override
  public void setData(Vector listA) {
    period = ParamDescriptor.getInt(listA, 0);
    deviation = ParamDescriptor.getDouble(listA, 1);
    // Index 2 is read three times through remove calls, in the order getSubItems lists source,
    // middle colour and outer colour. Period and deviation are read without removal, and whatever
    // remains in the list goes to configure.
    valueIndex = ParamDescriptor.removeInt(listA, 2);
    seriesColors[0] = ParamDescriptor.removeColor(listA, 2);
    seriesColors[1] = ParamDescriptor.removeColor(listA, 2);
    onChanged(Series.EVENT_RESET);
    calculators[0].configure(listA);
    empty = !calculators[0].isReady();
    onDataChanged();
  }

  @Override
  protected void onChanged(Object sig) {
    // A null signal only clears empty and leaves the calculator untouched.
    if (sig == null) {
      empty = false;
      return;
    }
    empty = true;

    // When allDatasetsReady reports false, a new calculator is built from scratch. Otherwise the
    // signal chooses between a full reload, appending one bar or replacing the last bar.
    if (!allDatasetsReady()) {
      Dataset highs = dataSource.getDataset(1);
      Dataset lows = dataSource.getDataset(2);
      Dataset closes = dataSource.getDataset(3);
      Dataset values = dataSource.getDataset(valueIndex);
      calculators = new Calculator[1];
      calculators[0] = new EnvelopeBands(new Dataset[] {highs, lows, closes, values}, period,
          deviation);
    } else if (sig.equals(Series.EVENT_RESET)) {
      Dataset highs = dataSource.getDataset(1);
      Dataset lows = dataSource.getDataset(2);
      Dataset closes = dataSource.getDataset(3);
      Dataset values = dataSource.getDataset(valueIndex);
      calculators[0].reset(new Dataset[] {highs, lows, closes, values});
    } else if (sig.equals(Series.EVENT_NEW_BAR)) {
      Quote q = dataSource.getLatestQuote();
      // The appended row takes high, low and close from the latest quote and the source column
      // from the last bar, at index getSize() - 1.
      calculators[0].add(new double[] {q.getHigh(), q.getLow(), q.getClose(),
          dataSource.getValue(dataSource.getSize() - 1, valueIndex)});
    } else if (sig.equals(Series.EVENT_UPDATE)) {
      Quote q = dataSource.getLatestQuote();
      calculators[0].replaceLast(new double[] {q.getHigh(), q.getLow(), q.getClose(),
          dataSource.getValue(dataSource.getSize() - 1, valueIndex)});
    }

    // empty stays true until the calculator reports enough input to produce output.
    empty = !calculators[0].isReady();

    onDataChanged();
  }

  @Override
  public Vector getSubItems() {
    Vector listA = new Vector();
    Vector listB = new Vector();
    Vector listC = new Vector();
    // listA holds the labels and listB holds the parallel codes 0..3. Each ParamDescriptor pairs a
    // default value with the current one.
    listA.addElement(formatter.getText(ChartResourceTags.SOURCE_OPEN));
    listA.addElement(formatter.getText(ChartResourceTags.SOURCE_HIGH));
    listA.addElement(formatter.getText(ChartResourceTags.SOURCE_LOW));
    listA.addElement(formatter.getText(ChartResourceTags.SOURCE_CLOSE));
    listB.addElement(new Integer(0));
    listB.addElement(new Integer(1));
    listB.addElement(new Integer(2));
    listB.addElement(new Integer(3));
    listC.addElement(new ParamDescriptor(formatter.getText(ChartResourceTags.BAND_PERIOD), new IntRange(10,
        1, Integer.MAX_VALUE), new IntRange(period, 1, Integer.MAX_VALUE)));
    listC.addElement(new ParamDescriptor(formatter.getText(ChartResourceTags.BAND_DEVIATION),
        new DoubleRange(1.5, 0.0, Integer.MAX_VALUE), new DoubleRange(deviation, 0.0,
            Integer.MAX_VALUE)));
    listC.addElement(new ParamDescriptor(formatter.getText(ChartResourceTags.BAND_SOURCE),
        new ChoiceValue(listA, listB, 3), new ChoiceValue(listA, listB, valueIndex)));
    listC.addElement(new ParamDescriptor(formatter.getText(ChartResourceTags.BAND_MIDDLE_COLOR),
        new ColorProperty(chart.getColor((short) 85), true), new ColorProperty(
            seriesColors[0], true)));
    listC.addElement(new ParamDescriptor(formatter.getText(ChartResourceTags.BAND_OUTER_COLOR),
        new ColorProperty(chart.getColor((short) 86), true), new ColorProperty(
            seriesColors[1], true)));
    return listC;
  }

  @Override
  protected HashMap buildState() {
    HashMap map = new HashMap();
    map.put(ChartKeys.FIRST_SETTING, new Integer(period));
    map.put(ChartKeys.SECOND_SETTING, new Double(deviation));
    // valueIndex is stored as a Byte, and restoreState casts it back from Byte, so the two must
    // change together.
    map.put(ChartKeys.THIRD_SETTING, new Byte((byte) valueIndex));
    map.put(ChartKeys.FOURTH_SETTING, Arrays.asList(seriesColors));
    return map;
  }

  @Override
  protected void restoreState(HashMap settings) {
    period = ((Integer) settings.get(ChartKeys.FIRST_SETTING)).intValue();
    deviation = ((Double) settings.get(ChartKeys.SECOND_SETTING)).doubleValue();
    valueIndex = ((Byte) settings.get(ChartKeys.THIRD_SETTING)).intValue();
    seriesColors = toColorArray(settings.get(ChartKeys.FOURTH_SETTING));
    // The calculator is dropped before the reset signal, so onChanged builds a fresh one when
    // allDatasetsReady reports false.
    calculators = null;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  public PlotPoint getRowAt(int idx) {
    // Returns null while no output is ready. Rows before period get NaN for all three values.
    if (empty) return null;

    String name = formatter.getText(ChartResourceTags.BAND_TITLE);
    String[] labs = new String[3];
    double[] vals = new double[3];
    Color[] cols = new Color[4];
    cols[0] = chart.getColor((short) 1);
    labs[0] = dec("");
    cols[1] = seriesColors[0];
    labs[1] = dec("");
    cols[2] = seriesColors[1];
    labs[2] = dec("");
    cols[3] = seriesColors[1];
    vals[0] = calculators[0].getData()[0].get(idx - period + 1);
    vals[1] = calculators[0].getData()[2].get(idx - period);
    vals[2] = calculators[0].getData()[1].get(idx - period);
    if (idx < period) {
      vals[2] = Double.NaN;
      vals[1] = Double.NaN;
      vals[0] = Double.NaN;
    }
    return new PlotPoint(name, labs, formatLabels(vals, 3), cols);
  }

  /**
   * XORs each character with a key that cycles through five values by position; applying it twice
   * gives back the input.
   */
  private static String dec(String val) {
    char[] cs = val.toCharArray();
    int len = cs.length;
    int key;
    for (int i = 0; i < len; i++) {
      switch (i % 5) {
        case 0:
          key = 121;
          break;
        case 1:
          key = 15;
          break;
        case 2:
          key = 92;
          break;
        case 3:
          key = 120;
          break;
        default:
          key = 73;
          break;
      }
      cs[i] = (char) (cs[i] ^ key);
    }
    return new String(cs);
  }
}
