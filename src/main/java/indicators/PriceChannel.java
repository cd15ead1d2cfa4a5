/*
 * Plots one smoothed series from a T3Average calculator run over a single price column, with the
 * column chosen by sourceIndex and shaped by period and factor. Parameter edits arrive through
 * setData and saved settings through restoreState, and both call onChanged with a reset event.
 * onChanged builds the calculator while datasets are not ready, and otherwise resets it or feeds
 * it the newest bar. It then sets empty from the calculator's readiness, and empty guards
 * getRowAt. getSubItems, setData, buildState and restoreState must keep the same parameter order
 * and value types.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class PriceChannel extends BaseIndicator {
  /**
   * Smoothing length given to T3Average; it defaults to 6, and the editor allows 1 up to
   * Integer.MAX_VALUE.
   */
  private int period;
  /**
   * Second T3Average parameter; it defaults to 0.7, and the editor keeps it between 0.0 and 10.0.
   */
  private double factor;

  /**
   * Dataset index read from the data source; codes 0 to 3 pair with the open, high, low and close
   * choices in getSubItems, and 3 is the default.
   */
  protected int sourceIndex = 3;

  public PriceChannel(ChartContext chart) {
    super(chart, 212);

    initColors();
    initDefaults();
  }

 /*
  * Chart methods
  */

  // In this chart mode the range is converted to log scale
  @Override
  public double[] getDataRange() {
    // Both ends of the inherited range go through the natural log, so a range of 1 to 100 becomes
    // 0 to about 4.6; a zero end gives negative infinity and a negative end gives NaN.
    double[] range = super.getDataRange();

    if (chart.getMode() == ChartContext.MODE_NONE) {
      range[0] = Math.log(range[0]);
      range[1] = Math.log(range[1]);
    }

    return range;
  }

  @Override
  public PlotPoint getRowAt(int index) {
    // No row can be built while the calculator is not ready.
    if (empty) {
      return null;
    }

    String id = formatter.getText(LabelKeys.channelLabel);

    String[] names = new String[1];
    double[] values = new double[1];
    Color[] colors = new Color[2];

    // The colors array holds one more entry than names: index 0 colors the row heading and index 1
    // colors the single value.
    colors[0] = chart.getColor((short) 1);
    names[0] = PriceChannel.decodeLabel("");

    // Reads the calculator's first output series directly at the chart index, with no warmup
    // shift.
    values[0] = calculators[0].getData()[0].get(index);

    colors[1] = seriesColors[0];

    // Values are formatted with the argument 3, the same argument measureRow passes to
    // drawSeriesLabel.
    return new PlotPoint(id, names, formatLabels(values, 3), colors);
  }

 /*
  * Configuration methods
  */

  @Override
  public Vector getSubItems() {
    Vector items = new Vector();
    Vector sourceNames = new Vector();
    Vector sourceCodes = new Vector();

    sourceNames.addElement(formatter.getText(LabelKeys.openLabel));
    sourceNames.addElement(formatter.getText(LabelKeys.highLabel));
    sourceNames.addElement(formatter.getText(LabelKeys.lowLabel));
    sourceNames.addElement(formatter.getText(LabelKeys.closeLabel));

    // Codes follow the order of the names, so the fourth name pairs with code 3.
    sourceCodes.addElement(new Integer(0));
    sourceCodes.addElement(new Integer(1));
    sourceCodes.addElement(new Integer(2));
    sourceCodes.addElement(new Integer(3));

    // Each descriptor pairs a default with the current value; the order period, factor, source,
    // color is the order setData reads them back in.
    items
      .addElement(new ParamDescriptor(formatter.getText(LabelKeys.periodLabel),
          new IntRange(6, 1, Integer.MAX_VALUE), new IntRange(period, 1,
              Integer.MAX_VALUE)));
    items
      .addElement(new ParamDescriptor(formatter.getText(LabelKeys.factorLabel),
          new DoubleRange(0.7, 0.0, 10.0), new DoubleRange(factor, 0.0, 10.0)));

    items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.sourceLabel),
        new ChoiceValue(sourceNames, sourceCodes, 3),
        new ChoiceValue(sourceNames, sourceCodes, sourceIndex)));

    items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.colorLabel),
        new ColorProperty(chart.getColor((short) 87), true),
        new ColorProperty(seriesColors[0], true)));

    return items;
  }

 /*
  * Drawing methods
  */

  @Override
  protected void paintData(Graphics2D g2d) {
    // Draws the first output series with offset arguments 0 and 5 * period, which is 30 with the
    // default period of 6.
    drawSeriesOffset(g2d, calculators[0].getData()[0], 0, 5 * period,
      seriesColors[0]);
  }

  @Override
  public void initColors() {
    seriesColors = new Color[] {chart.getColor((short) 204)};

    // An open popup is refreshed so that it shows the new color.
    if (popupWindow != null) {
      popupWindow.refresh();
    }
  }

  public void initDefaults() {
    period = 6;
    factor = 0.7;
    sourceIndex = 3;

    // The reset event rebuilds or reloads the calculator with the default settings just assigned.
    onChanged(Series.EVENT_RESET);
  }

  @Override
  public void setData(Vector data) {
    // Period and factor are read in place at positions 0 and 1, while the source and the color are
    // both taken at position 2 through remove calls, one after the other.
    period = ParamDescriptor.getInt(data, 0);
    factor = ParamDescriptor.getDouble(data, 1);
    sourceIndex = ParamDescriptor.removeInt(data, 2);
    seriesColors[0] = ParamDescriptor.removeColor(data, 2);

    onChanged(Series.EVENT_RESET);

    // configure runs after the reset and receives the vector left after the two remove calls.
    calculators[0].configure(data);
    empty = !calculators[0].isReady();

    onDataChanged();
  }

 /*
  * Calculations
  */

  @Override
  protected void onChanged(Object param) {
    // A null event marks the indicator as non-empty and skips any recalculation.
    if (param == null) {
      empty = false;
      return;
    }

    empty = true;

    // Until every dataset is ready, a new calculator is built from the current source, period and
    // factor; after that, the existing one is reset with the whole column or fed only the newest
    // value.
    if (!allDatasetsReady()) {
      Dataset source = dataSource.getDataset(sourceIndex);

      calculators = new Calculator[1];

      calculators[0] = new T3Average(new Dataset[] {source}, period, factor);
    } else {
      if (param.equals(Series.EVENT_RESET)) {
        Dataset source = dataSource.getDataset(sourceIndex);

        calculators[0].reset(new Dataset[] {source});
      } else if (param.equals(Series.EVENT_NEW_BAR)) {
        // New bars and live updates pass only the last row's value in the chosen column, either
        // appending an output or overwriting the latest one.
        calculators[0].add(new double[] {dataSource.getValue(
            dataSource.getSize() - 1, sourceIndex)});
      } else if (param.equals(Series.EVENT_UPDATE)) {
        calculators[0].replaceLast(new double[] {dataSource.getValue(
            dataSource.getSize() - 1, sourceIndex)});
      }
    }

    empty = !calculators[0].isReady();

    onDataChanged();
  }

  @Override
  protected void drawGrid(Graphics2D g2d) {
  }

  @Override
  protected int[] measureRow(Graphics2D g2d, int index, int x, int y) {
    String id = formatter.getText(LabelKeys.channelLabel);

    String[] names = new String[1];
    double[] values = new double[1];
    Color[] colors = new Color[2];

    colors[0] = chart.getColor((short) 1);
    names[0] = PriceChannel.decodeLabel("");

    values[0] = calculators[0].getData()[0].get(index);

    colors[1] = seriesColors[0];

    return new int[] {drawSeriesLabel(g2d, x, y, id, names, values, colors, 3)};
  }

 /*
  * State
  */

  @Override
  protected void restoreState(HashMap state) {
    // Each cast must match the type buildState stores: Integer, Double, Byte and a color list.
    period = ((Integer) state.get(ChartKeys.settingCode20000)).intValue();
    factor = ((Double) state.get(ChartKeys.settingCode20001)).doubleValue();
    sourceIndex = ((Byte) state.get(ChartKeys.settingCode20002)).intValue();
    seriesColors = toColorArray(state.get(ChartKeys.settingCode20003));

    calculators = null;

    onChanged(Series.EVENT_RESET);
  }

  @Override
  protected HashMap buildState() {
    HashMap state = new HashMap();

    state.put(ChartKeys.settingCode20000, new Integer(period));
    state.put(ChartKeys.settingCode20001, new Double(factor));
    // The source index is stored as a byte, and the codes 0 to 3 fit in one.
    state.put(ChartKeys.settingCode20002, new Byte((byte) sourceIndex));
    state.put(ChartKeys.settingCode20003, Arrays.asList(seriesColors));

    return state;
  }

 /*
  * Event methods
  */

  @Override
  protected void onDataChanged() {
  }

    // XOR-decodes a label with a repeating five-value key
    private static String decodeLabel(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            // Each character is XORed with a key picked by its position modulo 5, so the key
            // repeats every five characters and applying it twice gives back the input.
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 30 : (i % 5) == 1 ? 111 : (i % 5) == 2 ? 96 : (i % 5) == 3 ? 92 : 49));
        }
        return new String(chars);
    }
}
