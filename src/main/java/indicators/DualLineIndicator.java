/*
 * Draws two lines produced by a DominantCycleFilter that is fed one dataset, whose column index is
 * held in the period field (default 6). Output series are aligned 54 bars after the start of the
 * data. drawGrid draws an axis at minValue, zero and maxValue along with the latest values, and
 * onDataChanged passes the first series to an overlay when one is attached. Only the two colours
 * are persisted and exposed as settings.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class DualLineIndicator extends BaseIndicator {
  /**
   * Used as a dataset and column index for dataSource, not as a length.
   */
  private int period;

  @Override
  public PlotPoint getRowAt(int idx) {
    // Values come from element idx - 54, e.g. idx 60 reads element 6. Rows before 54 get NaN.
    if (empty) return null;

    String name = formatter.getText(ChartResourceTags.DUAL_LINE_TITLE);
    String[] labs1 = {dec(""), dec("")};
    double[] vals1 = {calculators[0].getData()[0].get(idx - 54),
        calculators[0].getData()[1].get(idx - 54)};
    Color[] cols = {chart.getColor((short) 1), seriesColors[0], seriesColors[1]};
    if (idx < 54) {
      vals1[1] = Double.NaN;
      vals1[0] = Double.NaN;
    }
    PlotPoint pp = new PlotPoint(name, labs1, formatLabels(vals1, 3), cols);
    return pp;
  }

  @Override
  public Vector getSubItems() {
    Vector listA = new Vector();
    listA.addElement(new ParamDescriptor(formatter.getText(ChartResourceTags.DUAL_LINE_FIRST_COLOR),
        new ColorProperty(chart.getColor((short) 267), true), new ColorProperty(
            seriesColors[0], true)));
    listA.addElement(new ParamDescriptor(formatter.getText(ChartResourceTags.DUAL_LINE_SECOND_COLOR),
        new ColorProperty(chart.getColor((short) 268), true), new ColorProperty(
            seriesColors[1], true)));
    return listA;
  }

  public DualLineIndicator(ChartContext ctx) {
    super(ctx, 221);
    initColors();
    resetDefaults();
  }

  @Override
  protected void paintData(Graphics2D g) {
    // Both lines start at bar 54 and are scaled between minValue and maxValue.
    drawLineSeries(g, calculators[0].getData()[0], 54, minValue, maxValue,
        new Color[] {seriesColors[0]});
    drawLineSeries(g, calculators[0].getData()[1], 54, minValue, maxValue,
        new Color[] {seriesColors[1]});
  }

  @Override
  public void initColors() {
    // Unlike the other indicators, this one does not refresh popupWindow after changing colours.
    seriesColors = new Color[2];
    seriesColors[0] = chart.getColor((short) 267);
    seriesColors[1] = chart.getColor((short) 268);
  }

  public void resetDefaults() {
    period = 6;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  public void setData(Vector listA) {
    // The two colours are removed from the front of the list in order, and the remainder goes to
    // configure.
    seriesColors[0] = ParamDescriptor.removeColor(listA, 0);
    seriesColors[1] = ParamDescriptor.removeColor(listA, 0);
    // setData does not call onDataChanged, so the overlay keeps its previous series until the next
    // data change.
    calculators[0].configure(listA);
    empty = !calculators[0].isReady();
  }

  @Override
  protected void onChanged(Object sig) {
    // A null signal only clears empty. Other signals build, reset, append to or patch the single
    // calculator, as in the other indicators.
    if (sig == null) {
      empty = false;
      return;
    }
    empty = true;

    if (!allDatasetsReady()) {
      // The dataset column is chosen by period.
      Dataset data = dataSource.getDataset(period);
      calculators = new Calculator[1];
      calculators[0] = new DominantCycleFilter(new Dataset[] {data});
    } else if (sig.equals(Series.EVENT_RESET)) {
      Dataset data = dataSource.getDataset(period);
      calculators[0].reset(new Dataset[] {data});
    } else if (sig.equals(Series.EVENT_NEW_BAR)) {
      calculators[0].add(new double[] {dataSource.getValue(dataSource.getSize() - 1, period)});
    } else if (sig.equals(Series.EVENT_UPDATE)) {
      calculators[0].replaceLast(new double[] {dataSource.getValue(dataSource.getSize() - 1,
          period)});
    }

    empty = !calculators[0].isReady();

    onDataChanged();
  }

  @Override
  protected void drawGrid(Graphics2D g) {
    // Drawing is skipped while empty or when lastIndex is below 55. The latest values are read at
    // lastIndex - 55, e.g. lastIndex 100 reads element 45.
    if (empty || 55 > lastIndex) return;

    g.setFont(Util.mediumFont);
    // Axis ticks are placed at minValue, 0 and maxValue.
    double[] pvals = {minValue, 0d, maxValue};
    double[] lastData = new double[2];

    String[] plabs = formatLabels(pvals, 3);
    lastData[0] = calculators[0].getData()[0].get(lastIndex - 55);
    lastData[1] = calculators[0].getData()[1].get(lastIndex - 55);
    super.drawPriceAxis(g, pvals, plabs, lastData, formatLabels(lastData, 3), seriesColors);
  }

  @Override
  protected int[] measureRow(Graphics2D g, int idx, int h, int w) {
    String name = formatter.getText(ChartResourceTags.DUAL_LINE_TITLE);
    String[] labs1 = new String[2];
    double[] vals1 = new double[2];
    Color[] cols = new Color[3];
    cols[0] = chart.getColor((short) 1);
    // Rows before bar 54 show only the title colour.
    if (idx < 54) {
      // empty row
    } else {
      labs1[0] = dec("");
      labs1[1] = dec("");
      vals1[0] = calculators[0].getData()[0].get(idx - 54);
      vals1[1] = calculators[0].getData()[1].get(idx - 54);
      cols[1] = seriesColors[0];
      cols[2] = seriesColors[1];
    }
    h = drawSeriesLabel(g, h, w, name, labs1, vals1, cols, 3);
    return new int[] {h};
  }

  @Override
  protected void restoreState(HashMap settings) {
    // Only colours are restored; the calculator is dropped so the reset signal rebuilds it.
    seriesColors = toColorArray(settings.get(ChartKeys.FIRST_SETTING));
    calculators = null;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  protected HashMap buildState() {
    HashMap map = new HashMap();
    map.put(ChartKeys.FIRST_SETTING, Arrays.asList(seriesColors));
    return map;
  }

  @Override
  protected void onDataChanged() {
    // Does nothing until the chart has data. The overlay receives the first series and the data
    // source size.
    if (!chart.hasData()) return;

    // update the overlay
    if (overlay != null) {
      overlay.setData(calculators[0].getData()[0], null, dataSource.getSize());
    }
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
          key = 43;
          break;
        case 1:
          key = 49;
          break;
        case 2:
          key = 97;
          break;
        case 3:
          key = 31;
          break;
        default:
          key = 126;
          break;
      }
      cs[i] = (char) (cs[i] ^ key);
    }
    return new String(cs);
  }
}
