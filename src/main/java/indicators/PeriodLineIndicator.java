/*
 * Draws two channel lines produced by a RangeChannel calculator from the high and low datasets
 * (indexes 1 and 2). For the interval codes listed in usesVolume, series 8 is added as a third
 * input. The first output bar is startIndex2 + 1. getRowAt, paintData and measureRow recompute
 * startIndex2 before use, from the gap between data size and output size when volume is used, or
 * from period otherwise. Period and the two colours are the settings exposed through
 * getSubItems/setData and persisted through buildState/restoreState.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class PeriodLineIndicator extends BaseIndicator {

  private int period;

  /**
   * The bar just before the first channel value. setData, resetDefaults and restoreState set it to
   * period - 1, and the drawing methods recompute it.
   */
  private int startIndex2;

  @Override
  public PlotPoint getRowAt(int idx) {
    if (empty) return null;

    String name = formatter.getText(ChartResourceTags.PERIOD_LINE_TITLE);
    String[] labs1 = new String[2];
    double[] vals1 = new double[2];
    Color[] cols = new Color[3];
    // With volume, e.g. 200 bars and 190 outputs give startIndex2 9 and a first value at bar 10.
    // Without volume, period 5 gives 4, with the first value at bar 5.
    if (usesVolume()) {
      startIndex2 = dataSource.getSize() - calculators[0].getData()[0].size() - 1;
    } else {
      startIndex2 = period - 1;
    }
    cols[0] = chart.getColor((short) 1);
    labs1[0] = dec("");
    vals1[0] = calculators[0].getData()[0].get(idx - (startIndex2 + 1));
    cols[1] = seriesColors[0];
    labs1[1] = dec("");
    vals1[1] = calculators[0].getData()[1].get(idx - (startIndex2 + 1));
    cols[2] = seriesColors[1];
    // Rows before the first output get NaN for both lines.
    if (idx < startIndex2 + 1) {
      vals1[1] = Double.NaN;
      vals1[0] = Double.NaN;
    }
    PlotPoint pp = new PlotPoint(name, labs1, formatLabels(vals1, 3), cols);
    return pp;
  }

  @Override
  public double[] getDataRange() {
    double[] ret = super.getDataRange();

    // In MODE_NONE both ends of the range are replaced by their natural logs, e.g. 100 becomes
    // about 4.605.
    if (chart.getMode() == ChartContext.MODE_NONE) {
      ret[0] = Math.log(ret[0]);
      ret[1] = Math.log(ret[1]);
    }
    return ret;
  }

  @Override
  public Vector getSubItems() {
    Vector listA = new Vector();
    // The period default is 5, with a lower bound of 1.
    listA.addElement(new ParamDescriptor(formatter.getText(ChartResourceTags.PERIOD_LINE_PERIOD), new IntRange(5,
        1, Integer.MAX_VALUE), new IntRange(period, 1, Integer.MAX_VALUE)));
    listA.addElement(new ParamDescriptor(formatter.getText(ChartResourceTags.PERIOD_LINE_FIRST_COLOR), new ColorProperty(
        chart.getColor((short) 229), true), new ColorProperty(seriesColors[0],
        true)));
    listA.addElement(new ParamDescriptor(formatter.getText(ChartResourceTags.PERIOD_LINE_SECOND_COLOR),
        new ColorProperty(chart.getColor((short) 230), true), new ColorProperty(
            seriesColors[1], true)));
    return listA;
  }

  public PeriodLineIndicator(ChartContext ctx) {
    super(ctx, 203);
    initColors();
    resetDefaults();
  }

  @Override
  protected void paintData(Graphics2D g) {
    // startIndex2 is recomputed here because the volume-based output length can change with each
    // data update.
    if (usesVolume()) {
      startIndex2 = dataSource.getSize() - calculators[0].getData()[0].size() - 1;
    } else {
      startIndex2 = period - 1;
    }
    drawSeries(g, calculators[0].getData()[0], startIndex2 + 1, seriesColors[0]);
    drawSeries(g, calculators[0].getData()[1], startIndex2 + 1, seriesColors[1]);
  }

  @Override
  public void initColors() {
    seriesColors = new Color[] {chart.getColor((short) 226),
        chart.getColor((short) 227)};
    // An open popup window is refreshed so it shows the new colours.
    if (popupWindow != null) popupWindow.refresh();
  }

  public void resetDefaults() {
    period = 5;
    // startIndex2 is set before the reset signal so it matches the new period.
    startIndex2 = period - 1;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  public void setData(Vector listA) {
    // Period is read in place at index 0, and both colours are removed from index 1 in order. The
    // remaining list goes to configure.
    period = ParamDescriptor.getInt(listA, 0);
    seriesColors[0] = ParamDescriptor.removeColor(listA, 1);
    seriesColors[1] = ParamDescriptor.removeColor(listA, 1);
    // This is only the non-volume offset; the drawing methods overwrite it when usesVolume is
    // true.
    startIndex2 = period - 1;
    calculators[0].configure(listA);
    empty = !calculators[0].isReady();
    onDataChanged();
  }

  @Override
  protected void onChanged(Object sig) {
    // A null signal only clears empty.
    if (sig == null) {
      empty = false;
      return;
    }
    empty = true;

    // If allDatasetsReady reports false, a new calculator is built with two or three inputs
    // depending on usesVolume. Otherwise the signal chooses reset, append or replace-last.
    if (!allDatasetsReady()) {
      Dataset highs = dataSource.getDataset(1);
      Dataset lows = dataSource.getDataset(2);
      calculators = new Calculator[1];
      if (usesVolume()) {
        // Series 8 arrives as a plain array and is copied value by value into a new Dataset so it
        // can sit beside the high and low datasets.
        double[] vols = dataSource.getSeriesValues(8);
        Dataset dataVol = new Dataset();
        for (int i = 0; i < vols.length; i++) {
          dataVol.add(vols[i]);
        }
        calculators[0] = new RangeChannel(new Dataset[] {highs, lows, dataVol}, period);
      } else {
        calculators[0] = new RangeChannel(new Dataset[] {highs, lows}, period);
      }
    } else if (sig.equals(Series.EVENT_RESET)) {
      Dataset highs = dataSource.getDataset(1);
      Dataset lows = dataSource.getDataset(2);
      if (usesVolume()) {
        double[] vols = dataSource.getSeriesValues(8);
        Dataset dataVol = new Dataset();
        for (int i = 0; i < vols.length; i++) {
          dataVol.add(vols[i]);
        }
        calculators[0].reset(new Dataset[] {highs, lows, dataVol});
      } else {
        calculators[0].reset(new Dataset[] {highs, lows});
      }
    } else if (sig.equals(Series.EVENT_NEW_BAR)) {
      if (usesVolume()) {
        // A new bar appends the last bar's columns 1, 2 and, with volume, 8, matching the dataset
        // order used at construction.
        calculators[0].add(new double[] {
            dataSource.getValue(dataSource.getSize() - 1, 1),
            dataSource.getValue(dataSource.getSize() - 1, 2),
            dataSource.getValue(dataSource.getSize() - 1, 8)});
      } else {
        calculators[0].add(new double[] {
            dataSource.getValue(dataSource.getSize() - 1, 1),
            dataSource.getValue(dataSource.getSize() - 1, 2)});
      }
    } else if (sig.equals(Series.EVENT_UPDATE)) {
      if (usesVolume()) {
        // An update replaces the calculator's last row with the same columns, keeping the output
        // length unchanged.
        calculators[0].replaceLast(new double[] {
            dataSource.getValue(dataSource.getSize() - 1, 1),
            dataSource.getValue(dataSource.getSize() - 1, 2),
            dataSource.getValue(dataSource.getSize() - 1, 8)});
      } else {
        calculators[0].replaceLast(new double[] {
            dataSource.getValue(dataSource.getSize() - 1, 1),
            dataSource.getValue(dataSource.getSize() - 1, 2)});
      }
    }

    // empty stays true until the calculator reports it can produce values.
    empty = !calculators[0].isReady();

    onDataChanged();
  }

  private boolean usesVolume() {
    // True for interval codes 0 through 7 and for 101, 105, 110, 115 and 130. Any other code uses
    // the two-input channel.
    if (chart.getIntervalCode() == 0
        || chart.getIntervalCode() == 1
        || chart.getIntervalCode() == 2
        || chart.getIntervalCode() == 3
        || chart.getIntervalCode() == 4
        || chart.getIntervalCode() == 5
        || chart.getIntervalCode() == 6
        || chart.getIntervalCode() == 7
        || chart.getIntervalCode() == 101
        || chart.getIntervalCode() == 105
        || chart.getIntervalCode() == 110
        || chart.getIntervalCode() == 115
        || chart.getIntervalCode() == 130) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected void drawGrid(Graphics2D g) {
    // empty
  }

  @Override
  protected int[] measureRow(Graphics2D g, int idx, int h, int w) {
    String name = formatter.getText(ChartResourceTags.PERIOD_LINE_TITLE);
    String[] labs1 = new String[2];
    double[] vals1 = new double[2];
    Color[] cols = new Color[3];
    if (usesVolume()) {
      startIndex2 = dataSource.getSize() - calculators[0].getData()[0].size() - 1;
    } else {
      startIndex2 = period - 1;
    }
    cols[0] = chart.getColor((short) 1);
    // Rows before the first output keep only the title colour; their labels and values stay null.
    if (idx < startIndex2 + 1) {
      // empty row
    } else {
      labs1[0] = dec("");
      vals1[0] = calculators[0].getData()[0].get(idx - (startIndex2 + 1));
      cols[1] = seriesColors[0];
      labs1[1] = dec("");
      vals1[1] = calculators[0].getData()[1].get(idx - (startIndex2 + 1));
      cols[2] = seriesColors[1];
    }
    h = drawSeriesLabel(g, h, w, name, labs1, vals1, cols, 3);
    return new int[] {h};
  }

  @Override
  protected void restoreState(HashMap settings) {
    period = ((Integer) settings.get(ChartKeys.FIRST_SETTING)).intValue();
    startIndex2 = period - 1;
    // Colours are stored under the second key here, while the other two indicators use different
    // keys for them.
    seriesColors = toColorArray(settings.get(ChartKeys.SECOND_SETTING));
    // The calculator is dropped so the reset signal can build one for the restored period.
    calculators = null;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  protected HashMap buildState() {
    HashMap map = new HashMap();
    map.put(ChartKeys.FIRST_SETTING, new Integer(period));
    map.put(ChartKeys.SECOND_SETTING, Arrays.asList(seriesColors));
    return map;
  }

  @Override
  protected void onDataChanged() {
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
          key = 85;
          break;
        case 1:
          key = 52;
          break;
        case 2:
          key = 37;
          break;
        case 3:
          key = 12;
          break;
        default:
          key = 100;
          break;
      }
      cs[i] = (char) (cs[i] ^ key);
    }
    return new String(cs);
  }
}
