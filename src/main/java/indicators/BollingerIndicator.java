/*
 * Draws the chart's price series as candlesticks, lines, candles, OHLC bars or area, chosen by
 * chartType, using three colours. Each bar's colour index comes from the second output of a
 * TrendDirection calculator fed with the close dataset (id 3). onChanged keeps that calculator in
 * step with the data source by rebuilding it, appending or replacing the latest close, or
 * resetting it. After each step it copies the colour indexes once the calculator is ready. Two
 * periods configure the calculator, and measureRow shows its first output in an up or down colour;
 * the dialog, setData and saved state carry the periods and those two colours.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Vector;

public class BollingerIndicator
  extends BaseIndicator2
{
  /**
   * Long and short calculator periods. Their sum minus one is the offset between bar indexes and
   * calculator output indexes.
   */
  private int longPeriod;
  private int shortPeriod;

  public BollingerIndicator(ChartContext chart, int chartType)
  {
    super(chart, chartType);
    initColors();
    this.index = 20;
    initMarker();
  }

  @Override
  public void paintData(Graphics2D g)
  {
    Color[] colors = { this.seriesColors[1], this.seriesColors[8], this.seriesColors[9] };
    // Types 102 and 103 both draw candles, and a type outside 100 to 105 draws nothing.
    switch (this.chartType)
    {
    case 100:
      drawCandlesticks(g, false, colors);
      break;
    case 101:
      drawLines(g, colors);
      break;
    case 102:
      drawCandles(g, colors);
      break;
    case 103:
      drawCandles(g, colors);
      break;
    case 104:
      drawOhlcBars(g, colors);
      break;
    case 105:
      drawArea(g, colors);
      break;
    default:
      break;
    }
  }

  @Override
  protected void drawLevelLines(Graphics2D g, double min, double max)
  {
  }

  /**
   * The defaults are short 5 and long 10, which gives measureRow a warmup of 14. The reset event
   * then builds or resets the calculator with these periods.
   */
  public void initMarker()
  {
    this.shortPeriod = 5;
    this.longPeriod = 10;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  protected void onChanged(Object event)
  {
    // A null event only clears the empty flag and leaves the calculator and colour indexes as they
    // were.
    this.empty = false;
    if (event == null)
      return;
    // When allDatasetsReady reports false, a fresh calculator is built over the close dataset.
    // This constructor is the only place in this method where the periods reach the calculator.
    if (!allDatasetsReady())
    {
      Dataset close = this.dataSource.getDataset(3);
      this.calculators = new Calculator[1];
      this.calculators[0] = new TrendDirection(new Dataset[] { close }, this.shortPeriod, this.longPeriod);
    }
    else if (!event.equals(Series.EVENT_RESET))
    {
      // A new bar appends the latest close. An update replaces the calculator's last input, so a
      // bar that is still forming is not counted twice. Any other event changes nothing here.
      if (event.equals(Series.EVENT_NEW_BAR))
        this.calculators[0].add(new double[] { this.dataSource.getValue(-1 + this.dataSource.getSize(), 3) });
      else if (event.equals(Series.EVENT_UPDATE))
        this.calculators[0].replaceLast(new double[] { this.dataSource.getValue(-1 + this.dataSource.getSize(), 3) });
    }
    else
    {
      // A reset refills the existing calculator from the close dataset without passing the periods
      // again.
      Dataset close = this.dataSource.getDataset(3);
      this.calculators[0].reset(new Dataset[] { close });
    }
    // Until the calculator is ready, colorIndexes keeps its earlier value and onDataChanged is not
    // called.
    if (this.calculators[0].isReady())
    {
      this.colorIndexes = this.calculators[0].getData()[1].toBytes();
      onDataChanged();
    }
  }

  @Override
  protected int[] measureRow(Graphics2D g, int index, int x, int y)
  {
    int[] position = super.measureRow(g, index, x, y);
    // With the defaults the warmup is 5 + 10 - 1 = 14, so calculator output 0 belongs to bar 14.
    int warmup = -1 + (this.longPeriod + this.shortPeriod);
    // Requiring index > warmup keeps index - warmup - 1 at zero or more. For bar 15 the row
    // compares output 1 with output 0.
    if (index > warmup)
    {
      String[] labels = new String[1];
      double[] values = new double[1];
      Color[] colors = new Color[2];
      colors[0] = this.chart.getColor((short)1);
      // A rising value takes the up colour from slot 8. An equal or lower value takes the down
      // colour from slot 9.
      if (this.calculators[0].getData()[0].get(index - warmup) > this.calculators[0].getData()[0].get(-1 + (index - warmup)))
      {
        labels[0] = decodeText("");
        colors[1] = this.seriesColors[8];
      }
      else
      {
        labels[0] = decodeText("");
        colors[1] = this.seriesColors[9];
      }
      values[0] = this.calculators[0].getData()[0].get(index - warmup);
      position[0] = drawSeriesLabel(g, position[0], position[1], 2, false, "", labels, values, colors, 3);
    }
    return position;
  }

  @Override
  public void initColors()
  {
    // Ten slots are allocated. paintData draws with slots 1, 8 and 9, and setData overwrites slots
    // 8 and 9 from the dialog.
    this.seriesColors = new Color[10];
    this.seriesColors[0] = this.chart.getColor((short)110);
    this.seriesColors[1] = this.chart.getColor((short)6);
    this.seriesColors[2] = this.chart.getColor((short)111);
    this.seriesColors[3] = this.chart.getColor((short)8);
    this.seriesColors[4] = this.chart.getColor((short)9);
    this.seriesColors[5] = this.chart.getColor((short)101);
    this.seriesColors[6] = this.chart.getColor((short)113);
    this.seriesColors[7] = this.chart.getColor((short)114);
    this.seriesColors[8] = this.chart.getColor((short)44);
    this.seriesColors[9] = this.chart.getColor((short)45);
    if (this.popupWindow != null)
      this.popupWindow.refresh();
  }

  @Override
  public Vector getSubItems()
  {
    Vector params = super.getSubItems();
    // The first value in each descriptor matches the defaults from initColors and initMarker
    // (colours 44 and 45, periods 5 and 10). The second value is the current setting.
    params.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.UP_COLOR), new ColorProperty(this.chart.getColor((short)44), true), new ColorProperty(this.seriesColors[8], true)));
    params.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.DOWN_COLOR), new ColorProperty(this.chart.getColor((short)45), true), new ColorProperty(this.seriesColors[9], true)));
    params.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.PERIOD), new IntRange(5, 1, Integer.MAX_VALUE), new IntRange(this.shortPeriod, 1, Integer.MAX_VALUE)));
    params.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.LONG_PERIOD), new IntRange(10, 1, Integer.MAX_VALUE), new IntRange(this.longPeriod, 1, Integer.MAX_VALUE)));
    return params;
  }

  @Override
  public void setData(Vector params)
  {
    super.setData(params);
    // The superclass settings fill positions 0 to 14, so the four entries added in getSubItems sit
    // at positions 15 to 18.
    int sharedCount = 15;
    this.seriesColors[8] = ParamDescriptor.getColor(params, sharedCount);
    this.seriesColors[9] = ParamDescriptor.getColor(params, sharedCount + 1);
    this.shortPeriod = ParamDescriptor.getInt(params, sharedCount + 2);
    this.longPeriod = ParamDescriptor.getInt(params, sharedCount + 3);
    // drop the shared settings and the two colours, leaving the periods for the calculator
    for (int j = sharedCount + 1; j >= 0; j--)
      params.remove(0);
    // The loop runs 17 times, from j = 16 down to 0, which leaves the two periods at positions 0
    // and 1 for configure.
    this.calculators[0].configure(params);
    // Clearing colorIndexes first means it stays null if the reconfigured calculator is not ready.
    this.colorIndexes = null;
    if (this.calculators[0].isReady())
    {
      this.colorIndexes = this.calculators[0].getData()[1].toBytes();
      onDataChanged();
    }
  }

  @Override
  protected HashMap buildState()
  {
    // The superclass state is nested under the third key, and restoreState unwraps it from that
    // same key.
    HashMap settings = new HashMap();
    settings.put(ConfigKeys.FIRST_SETTING, new Integer(this.shortPeriod));
    settings.put(ConfigKeys.SECOND_SETTING, new Integer(this.longPeriod));
    settings.put(ConfigKeys.THIRD_SETTING, super.buildState());
    return settings;
  }

  @Override
  protected void restoreState(HashMap settings)
  {
    // Both periods are assigned before onChanged because a rebuilt calculator receives them from
    // these fields; the reset branch passes only the dataset.
    this.shortPeriod = ((Integer)settings.get(ConfigKeys.FIRST_SETTING)).intValue();
    this.longPeriod = ((Integer)settings.get(ConfigKeys.SECOND_SETTING)).intValue();
    super.restoreState((HashMap)settings.get(ConfigKeys.THIRD_SETTING));
    this.calculators = null;
    onChanged(Series.EVENT_RESET);
  }

  // XOR-decodes a string with a five-value repeating key
  private static String decodeText(String input)
  {
    char[] arrayOfChar = input.toCharArray();
    int i = arrayOfChar.length;
    for (int j = 0; j < i; j++)
    {
      int k = j;
      char c = arrayOfChar[k];
      int m;
      switch (j % 5)
      {
      default:
        m = 49;
        break;
      case 0:
        m = 73;
        break;
      case 1:
        m = 112;
        break;
      case 2:
        m = 72;
        break;
      case 3:
        m = 125;
      }
      arrayOfChar[k] = (char)(c ^ m);
    }
    return new String(arrayOfChar);
  }
}
