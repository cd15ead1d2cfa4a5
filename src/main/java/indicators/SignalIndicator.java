/*
 * Colors the main price bars by the market positions of a strategy held by an OrderOverlay child,
 * without computing a series of its own. onChanged reads the first child; when it is an
 * OrderOverlay, the strategy's positions fill colorIndexes, right-aligned to the bars, and empty
 * stays true until the strategy has finished. Drawing, the color settings and state handling
 * follow the same pattern as PeriodIndicator2, with positive and negative colors in slots 3 and 4.
 */
package indicators;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Vector;

public class SignalIndicator extends BaseIndicator2 {
  public SignalIndicator(ChartContext view, int type) {
    super(view, type);
    this.initColors();
    this.index = 55;
    this.initMarker();
  }

  public double[] getDataRange() {
    // Contributes no bounds: the minimum stays at Double.MAX_VALUE and the maximum at negative
    // infinity.
    double[] range = new double[]{Double.MAX_VALUE, Double.NEGATIVE_INFINITY};
    return range;
  }

  public void paintData(Graphics2D g) {
    Color[] colors = new Color[]{this.seriesColors[0], this.seriesColors[3], this.seriesColors[4]};
    // Chart types 100 to 105 select the drawing style. Line (101) and area (105) use slot 1 as the
    // base color, and any other type draws nothing.
    switch(this.chartType) {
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
   * There are no periods to restore, so constructing the indicator triggers no recomputation.
   */
  public void initMarker() {
  }

  protected synchronized void onChanged(Object event) {
    int count = this.dataSource.getSize();
    // A null event, or a data source with no bars, only clears the empty flag.
    if (event != null && count > 0) {
      this.empty = true;
      ByteList positions = null;
      // Only a first child of type OrderOverlay provides positions. Otherwise the indicator is
      // marked not empty and returns before onDataChanged.
      if (this.children.size() > 0 && this.children.get(0) instanceof OrderOverlay) {
        StrategyBase strategy = ((OrderOverlay)this.children.get(0)).getSeries();
        positions = strategy.getMarketPositions();
        // Positions are used only after the strategy reports that it has finished.
        this.empty = !strategy.isFinished();
      } else {
        this.empty = false;
        return;
      }

      this.onDataChanged();
      if (positions != null && !this.empty) {
        this.colorIndexes = new byte[count];
        // Positions are right-aligned with the bars: 500 bars and 480 positions give an offset of
        // 20, and bars 0 to 19 stay at color index 0.
        int offset = this.colorIndexes.length - positions.size();

        // Long positions use color index 1, short positions index 2, everything else 0.
        for(int bar = count - 1; bar >= 0; --bar) {
          if (bar < offset) {
            this.colorIndexes[bar] = 0;
          } else {
            switch (positions.get(bar - offset)) {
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
    return super.measureRow(g, index, x, y);
  }

  public void initColors() {
    // Ten palette colors. Slot 1 is the line/area color, and slots 3 and 4 are the positive and
    // negative colors.
    this.seriesColors = new Color[]{this.chart.getColor((short)110), this.chart.getColor((short)6), this.chart.getColor((short)111), this.chart.getColor((short)8), this.chart.getColor((short)9), this.chart.getColor((short)101), this.chart.getColor((short)113), this.chart.getColor((short)114), this.chart.getColor((short)103), this.chart.getColor((short)104)};

    // Every child is re-initialized too, which includes the OrderOverlay that supplies the
    // positions.
    for(int child = 0; child < this.children.size(); ++child) {
      ((BaseIndicator)this.children.elementAt(child)).initColors();
    }

    if (this.popupWindow != null)
      this.popupWindow.refresh();

  }

  public Vector getSubItems() {
    Vector items = super.getSubItems();

    // Replaces the base up/down color entries, matched by their localized text, with
    // positive/negative entries that default to chart colors 8 and 9.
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
    // More than two parameters means the color settings, handled as in PeriodIndicator2. A shorter
    // list only triggers a reset, because there are no numeric parameters.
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
      this.onChanged(Series.EVENT_RESET);
    }

  }

  protected HashMap buildState() {
    HashMap state = new HashMap();
    // Only the base state is saved, nested under key 20000, which is where restoreState reads it.
    state.put(ConfigKeys.settingCode20000, super.buildState());
    return state;
  }

  protected void restoreState(HashMap state) {
    super.restoreState((HashMap)state.get(ConfigKeys.settingCode20000));
    // Clears the calculators before the reset; onChanged here reads only the child's strategy, not
    // calculators.
    this.calculators = null;
    this.onChanged(Series.EVENT_RESET);
  }
}
