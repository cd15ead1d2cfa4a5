/*
 * Plots two stochastic lines, read as output series 0 and 1 of a StochasticOscillator2 calculator
 * fed with low, high and close, and shows lower and upper reference levels on the price axis. The
 * calculator's output starts warmup bars after the chart's first bar. Every read at chart index i
 * therefore uses i - warmup, and warmup is recomputed wherever the periods change. Parameters come
 * in through setData or restoreState, and events reach onChanged, which builds, resets or feeds
 * the calculator from the latest quote and then recomputes empty. onDataChanged then hands the
 * first series to an attached overlay.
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

public class StochasticOscillator3 extends BaseIndicator {
  /**
   * Stochastic length; it defaults to 13, and the editor allows 1 or more, like the two periods
   * below, which default to 5 and 9.
   */
  private int kPeriod;
  private int dPeriod;
  private int slowPeriod;
  /**
   * Number of leading chart bars with no calculator output, kPeriod - 1 + max(dPeriod, slowPeriod)
   * - 1; with the defaults this is 12 + 8 = 20.
   */
  private int warmup;
  /**
   * Reference levels drawn on the axis by drawGrid; they default to 35 and 80, and the editor
   * range is -100 to 100.
   */
  private int lowerLevel;
  private int upperLevel;

  public StochasticOscillator3(ChartContext chart) {
    super(chart, 235);

    initColors();
    initDefaults();
  }

 /*
  * Chart methods
  */

  @Override
  public PlotPoint getRowAt(int index) {
    if (empty) {
      return null;
    }

    String id = formatter.getText(LabelKeys.lineLabel);

    String[] names = new String[2];
    double[] values = new double[2];
    Color[] colors = new Color[3];

    colors[0] = chart.getColor((short) 1);
    names[0] = StochasticOscillator3.decodeLabel("");

    colors[1] = seriesColors[0];
    names[1] = StochasticOscillator3.decodeLabel("");
    colors[2] = seriesColors[1];

    // Bars before warmup have no output, so both values are NaN; with warmup 20, chart index 25
    // reads calculator row 5.
    if (index >= warmup) {
      values[0] = calculators[0].getData()[0].get(index - warmup);
      values[1] = calculators[0].getData()[1].get(index - warmup);
    } else {
      values[0] = Double.NaN;
      values[1] = Double.NaN;
    }

    return new PlotPoint(id, names, formatLabels(values, 3), colors);
  }

 /*
  * Configuration methods
  */

  @Override
  public Vector getSubItems() {
    Vector items = new Vector();

    // The descriptor order is kPeriod, dPeriod, slowPeriod, lower level, upper level, first line
    // color, second line color, which is the order setData reads them back in.
    items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.kPeriodLabel),
        new IntRange(13, 1, Integer.MAX_VALUE), new IntRange(kPeriod, 1,
            Integer.MAX_VALUE)));
    items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.dPeriodLabel),
        new IntRange(5, 1, Integer.MAX_VALUE), new IntRange(dPeriod, 1,
            Integer.MAX_VALUE)));
    items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.slowPeriodLabel),
        new IntRange(9, 1, Integer.MAX_VALUE), new IntRange(slowPeriod, 1,
            Integer.MAX_VALUE)));

    items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.lowerLevelLabel),
        new IntRange(35, -100, 100), new IntRange(lowerLevel, -100, 100)));
    items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.upperLevelLabel),
        new IntRange(80, -100, 100), new IntRange(upperLevel, -100, 100)));

    items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.kColorLabel),
        new ColorProperty(chart.getColor((short) 215), true),
        new ColorProperty(seriesColors[0], true)));
    items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.dColorLabel),
        new ColorProperty(chart.getColor((short) 216), true),
        new ColorProperty(seriesColors[1], true)));

    return items;
  }

 /*
  * Drawing methods
  */

  @Override
  protected void paintData(Graphics2D g2d) {
    // Both lines start warmup bars in and are scaled between minValue and maxValue.
    drawLineSeriesOffset(g2d, calculators[0].getData()[0], warmup, 0, minValue,
      maxValue, new Color[] {seriesColors[0]});
    drawLineSeriesOffset(g2d, calculators[0].getData()[1], warmup, 0, minValue,
      maxValue, new Color[] {seriesColors[1]});
  }

  @Override
  public void initColors() {
    seriesColors = new Color[] {chart.getColor((short) 215),
        chart.getColor((short) 216)};

    if (popupWindow != null) {
      popupWindow.refresh();
    }
  }

  public void initDefaults() {
    kPeriod = 13;
    dPeriod = 5;
    slowPeriod = 9;
    // With the defaults this is 13 - 1 + max(5, 9) - 1 = 20.
    warmup = kPeriod - 1 + Math.max(dPeriod, slowPeriod) - 1;

    lowerLevel = 35;
    upperLevel = 80;

    onChanged(Series.EVENT_RESET);
  }

  @Override
  public void setData(Vector data) {
    // Positions 0 to 4 are read in place, and both colors are then taken at position 5 through
    // remove calls, one after the other.
    kPeriod = ParamDescriptor.getInt(data, 0);
    dPeriod = ParamDescriptor.getInt(data, 1);
    slowPeriod = ParamDescriptor.getInt(data, 2);
    lowerLevel = ParamDescriptor.getInt(data, 3);
    upperLevel = ParamDescriptor.getInt(data, 4);

    seriesColors[0] = ParamDescriptor.removeColor(data, 5);
    seriesColors[1] = ParamDescriptor.removeColor(data, 5);

    // warmup must follow the new periods, because getRowAt, drawGrid, measureRow and paintData all
    // shift their reads by it.
    warmup = kPeriod - 1 + Math.max(dPeriod, slowPeriod) - 1;

    // No reset event is sent here; configure receives the vector left after the two remove calls,
    // and readiness is taken from it.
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

    if (!allDatasetsReady()) {
      // Inputs go to the calculator as low, high, close, and the reset and quote paths below keep
      // that same order.
      Dataset close = dataSource.getDataset(3);
      Dataset high = dataSource.getDataset(1);
      Dataset low = dataSource.getDataset(2);

      calculators = new Calculator[1];

      calculators[0] = new StochasticOscillator2(new Dataset[] {low, high, close},
        kPeriod, dPeriod, slowPeriod);
    } else {
      // Update input
      if (param.equals(Series.EVENT_RESET)) {
        Dataset close = dataSource.getDataset(3);
        Dataset high = dataSource.getDataset(1);
        Dataset low = dataSource.getDataset(2);

        calculators[0].reset(new Dataset[] {low, high, close});
      } else if (param.equals(Series.EVENT_NEW_BAR)) {
        // Live events take values from the latest quote rather than from dataset columns,
        // appending a row or replacing the last one.
        Quote quote = dataSource.getLatestQuote();

        calculators[0].add(new double[] {quote.getLow(), quote.getHigh(),
            quote.getClose()});
      } else if (param.equals(Series.EVENT_UPDATE)) {
        Quote quote = dataSource.getLatestQuote();

        calculators[0].replaceLast(new double[] {quote.getLow(), quote.getHigh(),
            quote.getClose()});
      }
    }

    empty = !calculators[0].isReady();

    onDataChanged();
  }

  @Override
  protected void drawGrid(Graphics2D g2d) {
    // At least one output row must exist at lastIndex - warmup - 1; with warmup 20, lastIndex must
    // be 21 or more, and at 21 the grid reads row 0.
    if (warmup + 1 > lastIndex) {
      return;
    }

    g2d.setFont(Util.mediumFont);

    // Four axis levels, from the bottom of the range, through the two reference levels, to the
    // top.
    double[] levels = {minValue, lowerLevel, upperLevel, maxValue};
    String[] labels = null;
    double[] bucketPositions = null;
    double[] values = null;
    String[] valueLabels = null;
    Color[] lineColors = null;

    labels = formatLabels(levels, 3);

    values = new double[2];
    // Both lines' values at chart index lastIndex - 1 become axis labels drawn in the series
    // colors.
    values[0] = calculators[0].getData()[0].get(lastIndex - warmup - 1);
    values[1] = calculators[0].getData()[1].get(lastIndex - warmup - 1);

    valueLabels = formatLabels(values, 3);

    lineColors = seriesColors;

    super.drawPriceAxis(g2d, levels, labels, values, valueLabels, lineColors);
  }

  @Override
  protected int[] measureRow(Graphics2D g2d, int index, int x, int y) {
    String id = formatter.getText(LabelKeys.lineLabel);

    String[] names = new String[2];
    double[] values = new double[2];
    Color[] colors = new Color[3];

    // Before warmup nothing is filled in, so names and colors stay null and values stay 0 when the
    // label is drawn.
    if (index >= warmup) {
      colors[0] = chart.getColor((short) 1);
      names[0] = StochasticOscillator3.decodeLabel("");
      values[0] = calculators[0].getData()[0].get(index - warmup);

      colors[1] = seriesColors[0];
      names[1] = StochasticOscillator3.decodeLabel("");
      values[1] = calculators[0].getData()[1].get(index - warmup);
      colors[2] = seriesColors[1];
    }

    return new int[] {drawSeriesLabel(g2d, x, y, id, names, values, colors, 3)};
  }

 /*
  * State
  */

  @Override
  protected void restoreState(HashMap state) {
    // Each cast must match the Integer values buildState stores, and warmup is recomputed before
    // the reset uses the restored periods.
    kPeriod = ((Integer) state.get(ChartKeys.settingCode20000)).intValue();
    dPeriod = ((Integer) state.get(ChartKeys.settingCode20001)).intValue();
    slowPeriod = ((Integer) state.get(ChartKeys.settingCode20002)).intValue();
    warmup = kPeriod - 1 + Math.max(dPeriod, slowPeriod) - 1;

    lowerLevel = ((Integer) state.get(ChartKeys.settingCode20003)).intValue();
    upperLevel = ((Integer) state.get(ChartKeys.settingCode20004)).intValue();

    seriesColors = toColorArray(state.get(ChartKeys.settingCode20005));

    calculators = null;

    onChanged(Series.EVENT_RESET);
  }

  @Override
  protected HashMap buildState() {
    HashMap state = new HashMap();

    state.put(ChartKeys.settingCode20000, new Integer(kPeriod));
    state.put(ChartKeys.settingCode20001, new Integer(dPeriod));
    state.put(ChartKeys.settingCode20002, new Integer(slowPeriod));

    state.put(ChartKeys.settingCode20003, new Integer(lowerLevel));
    state.put(ChartKeys.settingCode20004, new Integer(upperLevel));

    state.put(ChartKeys.settingCode20005, Arrays.asList(seriesColors));

    return state;
  }

 /*
  * Event methods
  */

  @Override
  protected void onDataChanged() {
    // Without chart data the overlay is left as it is.
    if (!chart.hasData()) {
      return;
    }

    // Pass the first series to the overlay, if there is one
    if (overlay != null) {
      // The overlay also receives null as its second argument and the full data source size.
      overlay.setData(calculators[0].getData()[0], null, dataSource.getSize());
    }
  }

    // XOR-decodes a label with a repeating five-value key
    private static String decodeLabel(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            // Each character is XORed with a key picked by its position modulo 5, so the key
            // repeats every five characters and applying it twice gives back the input.
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 93 : (i % 5) == 1 ? 32 : (i % 5) == 2 ? 54 : (i % 5) == 3 ? 118 : 15));
        }
        return new String(chars);
    }
}
