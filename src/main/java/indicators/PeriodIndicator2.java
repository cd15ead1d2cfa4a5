/*
 * Colors the main price bars by an AroonOscillator signal computed from highs and lows with period
 * and signalPeriod. onChanged feeds the calculator by a full rebuild, reset, append or
 * replace-last, depending on the event. It then fills colorIndexes with one byte per bar: 1 for a
 * +1 signal, 2 for -1 and 0 otherwise. paintData passes colors 0, 3 and 4 (or 1, 3 and 4 for line
 * and area) to the routine chosen by chartType. The settings methods swap the base up/down colors
 * for positive/negative ones kept in slots 3 and 4, and buildState nests the base state under its
 * own key.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Vector;

public class PeriodIndicator2 extends BaseIndicator2 {
  /**
   * First calculator argument, 20 by default. Together with signalPeriod it sets the warmup that
   * measureRow uses.
   */
  private int period;
  /**
   * Second calculator argument, 9 by default.
   */
  private int signalPeriod;

  public PeriodIndicator2(ChartContext view, int type) {
    super(view, type);
    this.initColors();
    this.index = 45;
    this.initMarker();
  }

  public void paintData(Graphics2D g) {
    // Slot 0 is the base bar color; slots 3 and 4 are the positive and negative colors set through
    // setData.
    Color[] colors = new Color[]{this.seriesColors[0], this.seriesColors[3], this.seriesColors[4]};
    switch(this.chartType) {
    // Chart types 100 to 105 select the drawing style. Line (101) and area (105) use slot 1 as the
    // base color, and any other type draws nothing.
    case 100:
      this.drawCandlesticks(g, false, colors);
      break;
    case 101:
      colors[0] = this.seriesColors[1];
      this.drawLines(g, colors);
      break;
    case 102:
    case 103:
      this.drawCandles(g, colors);
      break;
    case 104:
      this.drawOhlcBars(g, colors);
      break;
    case 105:
      colors[0] = this.seriesColors[1];
      this.drawArea(g, colors);
    }

  }

  protected void drawLevelLines(Graphics2D g, double lower, double upper) {
  }

  /**
   * Restores the default periods and triggers a reset, which builds the calculator on the first
   * call.
   */
  public void initMarker() {
    this.signalPeriod = 9;
    this.period = 20;
    this.onChanged(Series.EVENT_RESET);
  }

  protected synchronized void onChanged(Object event) {
    int count = this.dataSource.getSize();
    // A null event, or a data source with no bars, only clears the empty flag.
    if (event != null && count > 0) {
      this.empty = true;
      int offset;
      // Creates the calculator and feeds it value 1 and value 2 of every bar, one at a time,
      // oldest first.
      if (!this.allDatasetsReady()) {
        this.calculators = new Calculator[1];
        this.calculators[0] = new AroonOscillator(this.period, this.signalPeriod);

        for(offset = 0; offset < this.dataSource.getSize(); ++offset) {
          this.calculators[0].add(new double[]{this.dataSource.getValue(offset, 1), this.dataSource.getValue(offset, 2)});
        }
      } else if (event.equals(Series.EVENT_RESET)) {
        Dataset highs = this.dataSource.getDataset(1);
        Dataset lows = this.dataSource.getDataset(2);
        // A reset replays the complete high and low datasets into the existing calculator.
        this.calculators[0].reset(new Dataset[]{highs, lows});
      } else if (event.equals(Series.EVENT_NEW_BAR)) {
        // A new bar appends the last bar's values; an update, handled next, replaces the last
        // values instead.
        this.calculators[0].add(new double[]{this.dataSource.getValue(this.dataSource.getSize() - 1, 1), this.dataSource.getValue(this.dataSource.getSize() - 1, 2)});
      } else if (event.equals(Series.EVENT_UPDATE)) {
        this.calculators[0].replaceLast(new double[]{this.dataSource.getValue(this.dataSource.getSize() - 1, 1), this.dataSource.getValue(this.dataSource.getSize() - 1, 2)});
      }

      // The signals are fetched before readiness is checked, and onDataChanged runs whether or not
      // the calculator is ready.
      Dataset signals = this.calculators[0].getData()[0];
      this.empty = !this.calculators[0].isReady();
      this.onDataChanged();
      if (signals != null && !this.empty) {
        // colorIndexes is reallocated to the current bar count. Signals are right-aligned, so the
        // last signal falls on the last bar: 100 bars and 72 signals give an offset of 28, bar 28
        // reads signal 0, and bars 0 to 27 get index 0.
        this.colorIndexes = new byte[count];
        offset = this.colorIndexes.length - signals.size();

        // A signal of 1 uses color index 1, -1 uses index 2, everything else 0.
        for(int bar = count - 1; bar >= 0; --bar) {
          if (bar < offset) {
            this.colorIndexes[bar] = 0;
          } else {
            // The cast truncates toward zero, so a signal of 0.9 becomes 0 and gets color index 0.
            switch ((int) signals.get(bar - offset)) {
              case -1:
                this.colorIndexes[bar] = 2;
                break;
              case 1:
                this.colorIndexes[bar] = 1;
                break;
              default:
                this.colorIndexes[bar] = 0;
            }
          }
        }
      }
    } else {
      this.empty = false;
    }

  }

  protected int[] measureRow(Graphics2D g, int index, int x, int y) {
    int[] result = super.measureRow(g, index, x, y);
    // The warmup is period + signalPeriod - 1, which is 28 with the defaults; the signal for a bar
    // is read at index - warmup.
    int warmup = this.period + this.signalPeriod - 1;
    // Only bars strictly after the warmup get the extra signal entry.
    if (index > warmup) {
      String title = "";
      String[] labels = new String[1];
      double[] values = new double[]{this.calculators[0].getData()[0].get(index - warmup)};
      Color[] colors = new Color[2];
      colors[0] = this.chart.getColor((short)1);
      // Draws the signal value at the x and y returned by the base row and stores the resulting x
      // back in result[0].
      result[0] = this.drawSeriesLabel(g, result[0], result[1], 2, false, title, labels, values, colors, 3);
    }

    return result;
  }

  public void initColors() {
    // Ten palette colors. Slot 1 is the line/area color, and slots 3 and 4 are the positive and
    // negative colors.
    this.seriesColors = new Color[]{this.chart.getColor((short)110), this.chart.getColor((short)6), this.chart.getColor((short)111), this.chart.getColor((short)8), this.chart.getColor((short)9), this.chart.getColor((short)101), this.chart.getColor((short)113), this.chart.getColor((short)114), this.chart.getColor((short)103), this.chart.getColor((short)104)};

    // Every child indicator is re-initialized too, so the children follow a palette change.
    for(int child = 0; child < this.children.size(); ++child) {
      ((BaseIndicator)this.children.elementAt(child)).initColors();
    }

    if (this.popupWindow != null)
      this.popupWindow.refresh();

  }

  public Vector getSubItems() {
    Vector items = super.getSubItems();

    // Replaces the base up/down color entries, matched by their localized text, with
    // positive/negative entries that default to chart colors 8 and 9 and show slots 3 and 4.
    for(int item = 0; item < items.size(); ++item) {
      ParamDescriptor parameter = (ParamDescriptor)items.get(item);
      if (this.formatter.getText(TextKey.UP_COLOR).equals(parameter.getKey()))
        items.set(item, new ParamDescriptor(this.formatter.getText(TextKey.POSITIVE_COLOR), new ColorProperty(this.chart.getColor((short)8), true), new ColorProperty(this.seriesColors[3], true)));

      if (this.formatter.getText(TextKey.DOWN_COLOR).equals(parameter.getKey()))
        items.set(item, new ParamDescriptor(this.formatter.getText(TextKey.NEGATIVE_COLOR), new ColorProperty(this.chart.getColor((short)9), true), new ColorProperty(this.seriesColors[4], true)));
    }

    return items;
  }

  public synchronized void setData(Vector parameters) {
    // More than two parameters means the color settings: the positive and negative colors are
    // picked out by key, the base handles the rest, and the list is then cleared. Otherwise the
    // two entries are period followed by signalPeriod.
    if (parameters.size() > 2) {
      for(int item = 0; item < parameters.size(); ++item) {
        ParamDescriptor parameter = (ParamDescriptor)parameters.get(item);
        if (this.formatter.getText(TextKey.POSITIVE_COLOR).equals(parameter.getKey()))
          this.seriesColors[3] = ParamDescriptor.getColor(parameters, item);

        if (this.formatter.getText(TextKey.NEGATIVE_COLOR).equals(parameter.getKey()))
          this.seriesColors[4] = ParamDescriptor.getColor(parameters, item);
      }

      super.setData(parameters);
      parameters.clear();
    } else {
      this.period = ParamDescriptor.getInt(parameters, 0);
      this.signalPeriod = ParamDescriptor.getInt(parameters, 1);
      // Drops the calculators so that the reset builds a new one with the new periods.
      this.calculators = null;
      this.onChanged(Series.EVENT_RESET);
    }

  }

  protected HashMap buildState() {
    HashMap state = new HashMap();
    // signalPeriod is stored under 20000 and period under 20001, with the base state nested under
    // 20002; restoreState reads them back in the same pairing.
    state.put(ConfigKeys.settingCode20000, new Integer(this.signalPeriod));
    state.put(ConfigKeys.settingCode20001, new Integer(this.period));
    state.put(ConfigKeys.settingCode20002, super.buildState());
    return state;
  }

  protected void restoreState(HashMap state) {
    this.signalPeriod = (Integer)state.get(ConfigKeys.settingCode20000);
    this.period = (Integer)state.get(ConfigKeys.settingCode20001);
    super.restoreState((HashMap)state.get(ConfigKeys.settingCode20002));
    this.calculators = null;
    this.onChanged(Series.EVENT_RESET);
  }
}
