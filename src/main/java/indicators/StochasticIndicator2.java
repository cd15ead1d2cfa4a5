/*
 * Plots a smoothed stochastic: a SmoothedRangePercentIndicator over high, low and close gives %K
 * as its first output series and %D as its second. onChanged keeps that calculator in step with
 * the data source by building it, resetting it, appending a bar or replacing the last one. It then
 * refreshes the empty flag and the overlay. Drawing and row lookups color %K against upperLevel
 * and lowerLevel and shift bar indexes by the period. Settings pass through setData, getSubItems,
 * buildState and restoreState in the order period, smoothing, upper level, lower level, then four
 * colors.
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

public class StochasticIndicator2 extends BaseIndicator {

  // config
  private int upperLevel;
  private int lowerLevel;
  private int smoothPeriod;
  /**
   * Bar rawIndex maps to output index rawIndex - period + 1; with period 5, bar 4 reads index 0.
   */
  private int period;

  public StochasticIndicator2(ChartContext chartContext) {
    // initColors must come before setDefaults so that the four-entry seriesColors exists before
    // anything reads or writes it.
    super(chartContext, 11);
    initColors();
    setDefaults();
  }

  public void setDefaults() {
    period = 5;
    smoothPeriod = 3;
    upperLevel = 80;
    lowerLevel = 20;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  protected void onDataChanged() {
    if (!chart.hasData())
      return;

    // restoreState sets calculators to null before its reset, so each link is checked before it is
    // read.
    if (overlay != null && calculators != null && calculators[0] != null) {
      if (calculators[0].getData() != null) {
        overlay.setData(calculators[0].getData()[0], null, dataSource.getSize());
      }
    }
  }

  @Override
  protected void onChanged(Object updateMode) {
    Dataset hb;
    Dataset lb;
    Dataset cb;

    // A null mode marks the indicator as not empty and leaves the calculator as it is.
    if (updateMode == null) {
      empty = false;
      return;
    }

    empty = true;

    // datasets 1, 2 and 3 hold high, low and close
    if (!allDatasetsReady()) {
      hb = dataSource.getDataset(1);
      lb = dataSource.getDataset(2);
      cb = dataSource.getDataset(3);
      calculators = new Calculator[1];
      // In this method only a new calculator receives period and smoothPeriod; the reset branch
      // passes only the datasets.
      calculators[0] = new SmoothedRangePercentIndicator(new Dataset[] { hb, lb, cb }, period,
          smoothPeriod);
    } else if (updateMode.equals(Series.EVENT_RESET)) {
      hb = dataSource.getDataset(1);
      lb = dataSource.getDataset(2);
      cb = dataSource.getDataset(3);
      calculators[0].reset(new Dataset[] { hb, lb, cb });
    } else if (updateMode.equals(Series.EVENT_NEW_BAR)) {
      Quote q = dataSource.getLatestQuote();
      // Quote values go in high, low, close order to match the datasets above.
      calculators[0].add(new double[] { q.getHigh(), q.getLow(), q.getClose() });
    } else if (updateMode.equals(Series.EVENT_UPDATE)) {
      Quote q = dataSource.getLatestQuote();
      // Replaces the last bar, in the same high, low, close order.
      calculators[0].replaceLast(new double[] { q.getHigh(), q.getLow(), q.getClose() });
    }
    // Any other mode still refreshes empty and the overlay.
    empty = !calculators[0].isReady();
    onDataChanged();
  }

  @Override
  protected void drawGrid(Graphics2D g) {
    // Skips drawing until lastIndex exceeds period and the %K series exists.
    if (period >= lastIndex || calculators[0].getData()[0] == null)
      return;

    g.setFont(Util.mediumFont);
    // Ticks sit only at the two levels, and their labels are the plain integers rather than
    // formatted values.
    double[] tickValues = new double[] { (double) lowerLevel, (double) upperLevel };
    String[] tickLabels = null;
    String[] tickLabelsUSD = null;
    Color[] labelColors = null;
    tickLabels = new String[] { String.valueOf(lowerLevel) + "", String.valueOf(upperLevel) + "" };
    double[] labelValues = new double[2];
    // Axis labels read output index lastIndex - period; with period 5 and lastIndex 40 that is
    // index 35.
    labelValues[0] = calculators[0].getData()[0].get(lastIndex - period);
    if (calculators[0].getData()[1] != null) {
      labelValues[1] = calculators[0].getData()[1].get(lastIndex - period);
    } else {
      // Without a %D series, its label repeats the %K value.
      labelValues[1] = labelValues[0];
    }
    labelColors = new Color[2];

    labelColors[0] = seriesColors[0];
    // A %K value above upperLevel takes the overbought color and one below lowerLevel takes the
    // oversold color. A value equal to a level, such as 80 with the default upper level, keeps the
    // normal color. The two checks are separate, so if lowerLevel exceeds upperLevel, a value
    // between them ends up oversold.
    if (labelValues[0] > upperLevel) {
      labelColors[0] = seriesColors[2];
    }
    if (labelValues[0] < lowerLevel) {
      labelColors[0] = seriesColors[3];
    }

    labelColors[1] = seriesColors[1];

    super.drawPriceAxis(g, tickValues, tickLabels, labelValues, formatLabels(labelValues, 3),
        labelColors);
  }

  @Override
  protected int[] measureRow(Graphics2D g, int rawIndex, int xRef, int yRef) {
    String timeLabel = formatter.getText(LabelKeys.STOCHASTIC_TITLE);
    String[] labels = new String[2];
    double[] values = new double[2];
    Color[] colors = new Color[3];
    colors[0] = chart.getColor((short) 1);

    // If %K is missing, only the title is drawn and the label, value and series color arrays keep
    // their defaults.
    if (calculators[0].getData()[0] != null) {
      labels[0] = xorString("");
      labels[1] = xorString("");
      // Bars before period - 1 show NaN, which fails both level checks below and so keeps the
      // normal %K color.
      values[0] = rawIndex >= period - 1 ? calculators[0].getData()[0].get(rawIndex - period + 1) : Double.NaN;
      if (calculators[0].getData()[1] != null) {
        values[1] = rawIndex >= period - 1 ? calculators[0].getData()[1].get(rawIndex - period + 1) : Double.NaN;
      } else {
        values[1] = values[0];
      }

      colors[1] = seriesColors[0];

      // Overbought is checked first here with else-if, so when both conditions hold, overbought
      // wins.
      if (values[0] > upperLevel) {
        colors[1] = seriesColors[2];
      } else if (values[0] < lowerLevel) {
        colors[1] = seriesColors[3];
      }

      colors[2] = seriesColors[1];

    }

    int rh = drawSeriesLabel(g, xRef, yRef, timeLabel, labels, values, colors, 3);
    return (new int[] { rh });
  }

  @Override
  protected void paintData(Graphics2D g) {
    // draw %k
    Color[] colors = new Color[] { seriesColors[0], seriesColors[3], seriesColors[2] };

    drawLineSeries(g, calculators[0].getData()[0], period - 1, lowerLevel, upperLevel, colors);

    // draw %d
    colors = new Color[] { seriesColors[1], seriesColors[1], seriesColors[1] };
    drawLineSeries(g, calculators[0].getData()[1], period - 1, minValue, maxValue, colors);
  }

  @Override
  public void initColors() {
    // The order is %K, %D, overbought, oversold; setData, getSubItems and paintData all index into
    // this order.
    seriesColors = new Color[] { chart.getColor((short) 71),
        chart.getColor((short) 74),
        chart.getColor((short) 73),
        chart.getColor((short) 72) };

    if (popupWindow != null) {
      popupWindow.refresh();
    }
  }

  @Override
  public void setData(Vector params) {
    // Period and smoothing are read in place at 0 and 1. The remaining six are each read at index
    // 2, which yields upper, lower and the four colors in getSubItems order only if each remove
    // call takes its entry out and shifts the rest down.
    period = ParamDescriptor.getInt(params, 0);
    smoothPeriod = ParamDescriptor.getInt(params, 1);
    upperLevel = ParamDescriptor.removeInt(params, 2);
    lowerLevel = ParamDescriptor.removeInt(params, 2);
    seriesColors[0] = ParamDescriptor.removeColor(params, 2);
    seriesColors[1] = ParamDescriptor.removeColor(params, 2);
    seriesColors[2] = ParamDescriptor.removeColor(params, 2);
    seriesColors[3] = ParamDescriptor.removeColor(params, 2);

    // The calculator receives the params vector as it stands after the reads above.
    calculators[0].configure(params);
    empty = !calculators[0].isReady();
    onDataChanged();
  }

  @Override
  public Vector getSubItems() {
    Vector s = new Vector();
    // Defaults match setDefaults; the levels are limited to 0 to 100, the same span that
    // getDataRange reports.
    s.addElement(new ParamDescriptor(formatter.getText(LabelKeys.STOCHASTIC_PERIOD), new IntRange(5, 1,
        Integer.MAX_VALUE), new IntRange(period, 1, Integer.MAX_VALUE)));
    s.addElement(new ParamDescriptor(formatter.getText(LabelKeys.STOCHASTIC_SMOOTHING), new IntRange(3, 1,
        Integer.MAX_VALUE), new IntRange(smoothPeriod, 1, Integer.MAX_VALUE)));
    s.addElement(new ParamDescriptor(formatter.getText(LabelKeys.STOCHASTIC_UPPER_LEVEL), new IntRange(80, 0, 100),
        new IntRange(upperLevel, 0, 100)));
    s.addElement(new ParamDescriptor(formatter.getText(LabelKeys.STOCHASTIC_LOWER_LEVEL), new IntRange(20, 0, 100),
        new IntRange(lowerLevel, 0, 100)));
    s.addElement(new ParamDescriptor(formatter.getText(LabelKeys.STOCHASTIC_K_COLOR), new ColorProperty(
        chart.getColor((short) 71), true), new ColorProperty(
        seriesColors[0], true)));
    s.addElement(new ParamDescriptor(formatter.getText(LabelKeys.STOCHASTIC_D_COLOR), new ColorProperty(
        chart.getColor((short) 74), true), new ColorProperty(
        seriesColors[1], true)));
    s.addElement(new ParamDescriptor(formatter.getText(LabelKeys.STOCHASTIC_OVERBOUGHT_COLOR), new ColorProperty(
        chart.getColor((short) 73), true), new ColorProperty(
        seriesColors[2], true)));
    s.addElement(new ParamDescriptor(formatter.getText(LabelKeys.STOCHASTIC_OVERSOLD_COLOR), new ColorProperty(
        chart.getColor((short) 72), true), new ColorProperty(
        seriesColors[3], true)));
    return (s);
  }

  @Override
  protected HashMap buildState() {
    HashMap confMap = new HashMap();
    // restoreState reads keys 20000 to 20004 back. The same keys hold different settings in
    // OscillatorIndicator2, so a saved map reads correctly only in the class that wrote it.
    confMap.put(ConfigKeys.settingCode20000, new Integer(period));
    confMap.put(ConfigKeys.settingCode20001, new Integer(smoothPeriod));
    confMap.put(ConfigKeys.settingCode20002, new Integer(upperLevel));
    confMap.put(ConfigKeys.settingCode20003, new Integer(lowerLevel));
    // Arrays.asList wraps seriesColors itself, so later writes into that array show up in the
    // saved list.
    confMap.put(ConfigKeys.settingCode20004, Arrays.asList(seriesColors));

    return (confMap);
  }

  @Override
  public double[] getDataRange() {
    // A fixed 0 to 100 scale, whatever values are computed.
    return (new double[] { 0, 100 });
  }

  @Override
  protected void restoreState(HashMap confMap) {
    period = ((Integer) confMap.get(ConfigKeys.settingCode20000)).intValue();
    smoothPeriod = ((Integer) confMap.get(ConfigKeys.settingCode20001)).intValue();
    upperLevel = ((Integer) confMap.get(ConfigKeys.settingCode20002)).intValue();
    lowerLevel = ((Integer) confMap.get(ConfigKeys.settingCode20003)).intValue();
    seriesColors = toColorArray(confMap.get(ConfigKeys.settingCode20004));

    // Drops the calculator built with the old periods before the reset runs through onChanged.
    calculators = null;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  public PlotPoint getRowAt(int rawIndex) {
    // Returns null until the calculator reports ready.
    if (empty)
      return null;

    String timeLabel = formatter.getText(LabelKeys.STOCHASTIC_TITLE);
    String[] labels = new String[2];
    double[] values = new double[2];
    Color[] colors = new Color[3];
    colors[0] = chart.getColor((short) 1);
    colors[1] = seriesColors[0];
    colors[2] = seriesColors[1];

    labels[0] = xorString("");
    labels[1] = xorString("");

    // Before period - 1 both values are NaN and the colors keep the normal %K and %D colors.
    if (rawIndex >= period - 1) {
      values[0] = calculators[0].getData()[0].get(rawIndex - period + 1);

      // These are separate checks, as in drawGrid, so oversold wins when both hold.
      if (values[0] > upperLevel) {
        colors[1] = seriesColors[2];
      }
      if (values[0] < lowerLevel) {
        colors[1] = seriesColors[3];
      }

      values[1] = calculators[0].getData()[1].get(rawIndex - period + 1);
    } else {
      values[0] = Double.NaN;
      values[1] = Double.NaN;
    }

    PlotPoint pp = new PlotPoint(timeLabel, labels, formatLabels(values, 3), colors);
    return (pp);
  }

  /**
   * Uses the same scheme as OscillatorIndicator2 with its own five-key cycle: each char is XORed
   * with the key for its index mod 5, the length stays the same, and a second pass restores the
   * input.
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
        key = '/';
        break;
      case 1:
        key = 'f';
        break;
      case 2:
        key = 'K';
        break;
      case 3:
        key = 25;
        break;
      default:
        key = 'r';
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }

    return new String(chars);
  }
}
