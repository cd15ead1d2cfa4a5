/*
 * Plots one oscillator line that a MidpointOscillator computes over close, high and low, in its
 * own pane with its own axis. onChanged keeps the calculator in step with the data source: it
 * builds the calculator, resets it, appends a bar or replaces the last one. It then refreshes the
 * empty flag and pushes the first output series to the overlay. Drawing and row lookups shift bar
 * indexes by lookback to reach output indexes. Settings come in through setData or restoreState
 * and go out through getSubItems and buildState, all in the order first, second and third period,
 * level, color.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import com.ixrilio.bean.data.Quote;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class OscillatorIndicator2 extends BaseIndicator {

  private int firstPeriod;
  private int secondPeriod;
  private int thirdPeriod;
  private int level;
  /**
   * Sum of each period minus one; with the defaults that is 12 + 24 + 1 = 37, so bar 37 reads
   * output index 0. Each method here that changes a period recomputes it.
   */
  private int lookback;

  public OscillatorIndicator2(ChartContext chartContext) {
    super(chartContext, 233);
    // initColors runs first so that seriesColors exists before setDefaults starts a calculation
    // and before setData writes into it.
    initColors();
    setDefaults();
  }

  public void setDefaults() {
    // default
    firstPeriod = 13;
    secondPeriod = 25;
    thirdPeriod = 2;

    level = 40;
    lookback = firstPeriod - 1 + secondPeriod - 1 + thirdPeriod - 1;

    // Sends the defaults through the full recalculation path in onChanged.
    onChanged(Series.EVENT_RESET);
  }

  @Override
  protected void onDataChanged() {
    if (!chart.hasData())
      return;

    if ((overlay != null)) {
      // Hands the first output series and the data source size to the overlay; nothing is pushed
      // while the chart has no data.
      overlay.setData(calculators[0].getData()[0], null, dataSource.getSize());
    }
  }

  @Override
  protected void onChanged(Object updateMode) {
    Dataset cb;
    Dataset ub;
    Dataset lb;

    // A null mode marks the indicator as not empty and returns without touching the calculator.
    if (updateMode == null) {
      empty = false;
      return;
    }

    // Stays true until the calculator reports ready at the end of this method.
    empty = true;

    // datasets 3, 1 and 2 hold close, high and low
    if (!allDatasetsReady()) {
      cb = dataSource.getDataset(3);
      ub = dataSource.getDataset(1);
      lb = dataSource.getDataset(2);
      // In this method only this branch passes the periods to the calculator.
      calculators = new Calculator[1];
      calculators[0] = new MidpointOscillator(new Dataset[] { cb, ub, lb }, firstPeriod,
          secondPeriod, thirdPeriod);
    } else if (updateMode.equals(Series.EVENT_RESET)) {
      cb = dataSource.getDataset(3);
      ub = dataSource.getDataset(1);
      lb = dataSource.getDataset(2);
      calculators[0].reset(new Dataset[] { cb, ub, lb });
    } else if (updateMode.equals(Series.EVENT_NEW_BAR)) {
      // Appends the latest quote as a new bar; the close, high, low order must match the dataset
      // order above.
      Quote q = dataSource.getLatestQuote();
      calculators[0].add(new double[] { q.getClose(), q.getHigh(), q.getLow() });
    } else if (updateMode.equals(Series.EVENT_UPDATE)) {
      Quote q = dataSource.getLatestQuote();
      // Overwrites the last bar with the latest quote, in the same close, high, low order.
      calculators[0].replaceLast(new double[] { q.getClose(), q.getHigh(), q.getLow() });
    }
    // Any other mode leaves the calculator as it is, but still refreshes empty and the overlay.
    empty = !calculators[0].isReady();
    onDataChanged();
  }

  @Override
  protected void drawGrid(Graphics2D g) {
    // Skips drawing while lastIndex is below lookback + 1, which is 38 with the defaults.
    if (lookback + 1 > lastIndex)
      return;

    g.setFont(Util.mediumFont);
    // Ticks sit at the pane bounds and at the mirrored levels, for example -40 and 40 for the
    // default level.
    double[] tickValues = new double[] { (double) minValue, (double) -level, (double) level,
        (double) maxValue };
    String[] tickLabels = null;
    String[] tickLabelsUSD = null;
    Color[] labelColors = null;
    tickLabels = formatLabels(tickValues, 3);
    double[] labelValues = new double[1];
    // The axis label shows output index lastIndex - lookback - 1; with the defaults and lastIndex
    // 50 that is index 12.
    labelValues[0] = calculators[0].getData()[0].get(lastIndex - lookback - 1);
    super.drawPriceAxis(g, tickValues, tickLabels, labelValues,
        formatLabels(labelValues, 3), seriesColors);
  }

  @Override
  protected int[] measureRow(Graphics2D g, int rawIndex, int xRef, int yRef) {
    String timeLabel = formatter.getText(LabelKeys.OSCILLATOR_TITLE);
    String[] labels = new String[1];
    double[] values = new double[1];
    Color[] colors = new Color[2];

    // Before lookback the arrays keep their defaults: null label, 0.0 value and null colors.
    if (rawIndex >= lookback) {
      colors[0] = chart.getColor((short) 1);
      labels[0] = xorString("");

      values[0] = calculators[0].getData()[0].get(rawIndex - lookback);

      colors[1] = seriesColors[0];
    }
    int rh = drawSeriesLabel(g, xRef, yRef, timeLabel, labels, values, colors, 3);
    return (new int[] { rh });
  }

  @Override
  protected void paintData(Graphics2D g) {
    // Passes lookback as the offset so that output index 0 lines up with bar lookback.
    drawLineSeriesOffset(g, calculators[0].getData()[0], lookback, 0, minValue, maxValue,
        new Color[] { seriesColors[0] });
  }

  @Override
  public void initColors() {
    seriesColors = new Color[] { chart.getColor((short) 225) };

    if (popupWindow != null) {
      popupWindow.refresh();
    }
  }

  @Override
  public void setData(Vector params) {
    // Indexes 0 to 4 follow the order of the entries built in getSubItems.
    firstPeriod = ParamDescriptor.getInt(params, 0);
    secondPeriod = ParamDescriptor.getInt(params, 1);
    thirdPeriod = ParamDescriptor.getInt(params, 2);
    level = ParamDescriptor.getInt(params, 3);
    seriesColors[0] = ParamDescriptor.removeColor(params, 4);

    // Recomputed here because the periods have just changed; the calculator gets the params
    // through configure below.
    lookback = firstPeriod - 1 + secondPeriod - 1 + thirdPeriod - 1;

    calculators[0].configure(params);
    empty = !calculators[0].isReady();
    onDataChanged();
  }

  @Override
  public Vector getSubItems() {
    Vector s = new Vector();
    // Each entry pairs a default range, whose value matches setDefaults, with a range that holds
    // the current value; a minimum period of 1 keeps lookback at 0 or above.
    s.addElement(new ParamDescriptor(formatter.getText(LabelKeys.OSCILLATOR_FIRST_PERIOD), new IntRange(13, 1,
        Integer.MAX_VALUE), new IntRange(firstPeriod, 1, Integer.MAX_VALUE)));
    s.addElement(new ParamDescriptor(formatter.getText(LabelKeys.OSCILLATOR_SECOND_PERIOD), new IntRange(25, 1,
        Integer.MAX_VALUE), new IntRange(secondPeriod, 1, Integer.MAX_VALUE)));
    s.addElement(new ParamDescriptor(formatter.getText(LabelKeys.OSCILLATOR_THIRD_PERIOD), new IntRange(2, 1,
        Integer.MAX_VALUE), new IntRange(thirdPeriod, 1, Integer.MAX_VALUE)));
    s.addElement(new ParamDescriptor(formatter.getText(LabelKeys.OSCILLATOR_LEVEL), new IntRange(40, -100, 100),
        new IntRange(level, -100, 100)));
    s.addElement(new ParamDescriptor(formatter.getText(LabelKeys.OSCILLATOR_COLOR), new ColorProperty(
        chart.getColor((short) 225), true), new ColorProperty(
        seriesColors[0], true)));
    return (s);
  }

  @Override
  protected HashMap buildState() {
    HashMap confMap = new HashMap();
    // Keys 20000 to 20004 must stay in step with restoreState.
    confMap.put(ConfigKeys.settingCode20000, new Integer(firstPeriod));
    confMap.put(ConfigKeys.settingCode20001, new Integer(secondPeriod));
    confMap.put(ConfigKeys.settingCode20002, new Integer(thirdPeriod));
    confMap.put(ConfigKeys.settingCode20003, new Integer(level));

    lookback = firstPeriod - 1 + secondPeriod - 1 + thirdPeriod - 1;

    // Arrays.asList wraps seriesColors itself, so later writes into that same array show up in
    // this list.
    confMap.put(ConfigKeys.settingCode20004, Arrays.asList(seriesColors));

    return (confMap);
  }

  @Override
  protected void restoreState(HashMap confMap) {
    // The casts expect a map built by buildState; a missing key throws a NullPointerException at
    // intValue.
    firstPeriod = ((Integer) confMap.get(ConfigKeys.settingCode20000)).intValue();
    secondPeriod = ((Integer) confMap.get(ConfigKeys.settingCode20001)).intValue();
    thirdPeriod = ((Integer) confMap.get(ConfigKeys.settingCode20002)).intValue();
    level = ((Integer) confMap.get(ConfigKeys.settingCode20003)).intValue();

    lookback = firstPeriod - 1 + secondPeriod - 1 + thirdPeriod - 1;

    seriesColors = toColorArray(confMap.get(ConfigKeys.settingCode20004));

    // Drops the calculator built with the old periods before the reset runs through onChanged.
    calculators = null;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  public PlotPoint getRowAt(int rawIndex) {
    // Returns null while the calculator is not ready, so callers must handle a missing row.
    if (empty)
      return null;

    String timeLabel = formatter.getText(LabelKeys.OSCILLATOR_TITLE);
    String[] labels = new String[1];
    double[] values = new double[1];

    Color[] colors = new Color[2];
    colors[0] = chart.getColor((short) 1);
    labels[0] = xorString("");

    colors[1] = seriesColors[0];

    // Bars before lookback report NaN here, whereas measureRow leaves 0.0.
    if (rawIndex >= lookback) {
      values[0] = calculators[0].getData()[0].get(rawIndex - lookback);
    } else {
      values[0] = Double.NaN;
    }
    PlotPoint pp = new PlotPoint(timeLabel, labels, formatLabels(values, 3), colors);
    return (pp);
  }

  /**
   * Returns a string of the same length in which each char is XORed with a key chosen by its index
   * mod 5; a second pass restores the input.
   */
  private static String xorString(String text) {
    char[] chars = text.toCharArray();
    int len = chars.length;
    int i = 0;
    while (i < len) {
      int r = (i % 5);
      int key;
      switch (r) {
      case 0:
        key = 'h';
        break;
      case 1:
        key = '9';
        break;
      case 2:
        key = 'B';
        break;
      case 3:
        key = 16;
        break;
      default:
        key = '[';
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }

    return new String(chars);
  }
}
