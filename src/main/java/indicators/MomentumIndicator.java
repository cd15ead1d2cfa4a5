/*
 * Plots one line from an AdaptiveAverage2 calculator built on dataset 6 of the data source, with a
 * single period (default 15). onChanged keeps the calculator in step by rebuilding it, appending
 * or replacing the latest value, or resetting it. It then marks the indicator empty until the
 * calculator is ready. Output 0 lines up with bar 5 + period - 1, an offset that paintData,
 * measureRow and getRowAt all apply. The dialog exposes the line colour and period, and the saved
 * state holds the colours and period.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class MomentumIndicator
  extends BaseIndicator
{
  /**
   * Calculator period. Bars before 5 + period - 1 have no output.
   */
  private int period;
  /**
   * Id of the dataset read from the data source. resetDefaults sets it to 6, and neither the
   * dialog nor the saved state changes it.
   */
  private int datasetIndex;

  public MomentumIndicator(ChartContext chart)
  {
    super(chart, 206);
    initColors();
    resetDefaults();
  }

  @Override
  public PlotPoint getRowAt(int index)
  {
    if (this.empty)
      return null;
    String name = this.formatter.getText(TextKeys.ADAPTIVE_AVERAGE);
    String[] labels = new String[1];
    double[] values = new double[1];
    Color[] colors = new Color[2];
    colors[0] = this.chart.getColor((short)1);
    labels[0] = xorString("");
    // With the default period 15, bar 19 reads output 0 and bar 25 reads output 6.
    values[0] = this.calculators[0].getData()[0].get(index - (5 + this.period - 1));
    colors[1] = this.seriesColors[0];
    // Bars before the offset show NaN instead of a value.
    if (index < 5 + this.period - 1)
      values[0] = Double.NaN;
    return new PlotPoint(name, labels, formatLabels(values, 3), colors);
  }

  @Override
  public Vector getSubItems()
  {
    Vector params = new Vector();
    params.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.AVERAGE_COLOR), new ColorProperty(this.chart.getColor((short)251), true), new ColorProperty(this.seriesColors[0], true)));
    params.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.PERIOD), new IntRange(15, 1, Integer.MAX_VALUE), new IntRange(this.period, 1, Integer.MAX_VALUE)));
    return params;
  }

  @Override
  protected void paintData(Graphics2D g)
  {
    // The offset tells drawSeries at which bar the first output is drawn.
    drawSeries(g, this.calculators[0].getData()[0], 5 + this.period - 1, this.seriesColors[0]);
  }

  @Override
  public void initColors()
  {
    this.seriesColors = new Color[1];
    this.seriesColors[0] = this.chart.getColor((short)251);
  }

  public void resetDefaults()
  {
    this.period = 15;
    this.datasetIndex = 6;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  public void setData(Vector params)
  {
    // Removing the colour at position 0 moves the period to position 0. That leaves the period as
    // the only entry passed to configure.
    this.seriesColors[0] = ParamDescriptor.removeColor(params, 0);
    this.period = ParamDescriptor.getInt(params, 0);
    this.calculators[0].configure(params);
    // empty follows the calculator's readiness after configure. onDataChanged is empty here, so
    // nothing else is refreshed.
    this.empty = !this.calculators[0].isReady();
  }

  @Override
  protected void onChanged(Object event)
  {
    // A null event only clears the empty flag.
    if (event == null)
    {
      this.empty = false;
      return;
    }
    // The indicator counts as empty while the calculator is rebuilt or updated. The flag is
    // cleared only if the calculator then reports ready.
    this.empty = true;
    // When the datasets are not ready, a fresh calculator is built over dataset 6 with the current
    // period.
    if (!allDatasetsReady())
    {
      Dataset prices = this.dataSource.getDataset(this.datasetIndex);
      this.calculators = new Calculator[1];
      this.calculators[0] = new AdaptiveAverage2(new Dataset[] { prices }, this.period);
    }
    else if (!event.equals(Series.EVENT_RESET))
    {
      // New bars append the latest value, and updates replace the calculator's last input.
      if (event.equals(Series.EVENT_NEW_BAR))
        this.calculators[0].add(new double[] { this.dataSource.getValue(-1 + this.dataSource.getSize(), this.datasetIndex) });
      else if (event.equals(Series.EVENT_UPDATE))
        this.calculators[0].replaceLast(new double[] { this.dataSource.getValue(-1 + this.dataSource.getSize(), this.datasetIndex) });
    }
    else
    {
      Dataset prices = this.dataSource.getDataset(this.datasetIndex);
      this.calculators[0].reset(new Dataset[] { prices });
    }
    this.empty = !this.calculators[0].isReady();
    onDataChanged();
  }

  @Override
  protected void drawGrid(Graphics2D g)
  {
  }

  @Override
  protected int[] measureRow(Graphics2D g, int index, int x, int y)
  {
    String name = this.formatter.getText(TextKeys.ADAPTIVE_AVERAGE);
    String[] labels = new String[1];
    double[] values = new double[1];
    Color[] colors = new Color[2];
    // Before the offset, the arrays keep their defaults (null labels and colours, value 0.0) and
    // are passed to drawSeriesLabel as they are.
    if (index >= 5 + this.period - 1)
    {
      colors[0] = this.chart.getColor((short)1);
      labels[0] = xorString("");
      values[0] = this.calculators[0].getData()[0].get(index - (5 + this.period - 1));
      colors[1] = this.seriesColors[0];
    }
    return new int[] { drawSeriesLabel(g, x, y, name, labels, values, colors, 3) };
  }

  @Override
  protected void restoreState(HashMap settings)
  {
    // Colours are read back from the list written by buildState. The period is assigned before
    // onChanged so that a rebuilt calculator uses it.
    this.seriesColors = toColorArray(settings.get(ConfigKeys.FIRST_SETTING));
    this.period = ((Integer)settings.get(ConfigKeys.SECOND_SETTING)).intValue();
    this.calculators = null;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  protected HashMap buildState()
  {
    HashMap settings = new HashMap();
    settings.put(ConfigKeys.FIRST_SETTING, Arrays.asList(this.seriesColors));
    settings.put(ConfigKeys.SECOND_SETTING, new Integer(this.period));
    return settings;
  }

  @Override
  protected void onDataChanged()
  {
  }

  @Override
  public double[] getDataRange()
  {
    double[] range = super.getDataRange();
    // In MODE_NONE both ends become natural logarithms; for example, 100 becomes about 4.605. A
    // bound of 0 becomes negative infinity.
    if (this.chart.getMode() == ChartContext.MODE_NONE)
    {
      range[0] = Math.log(range[0]);
      range[1] = Math.log(range[1]);
    }
    return range;
  }

  // XOR-decodes a string with a five-value repeating key
  private static String xorString(String input)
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
        m = 27;
        break;
      case 0:
        m = 55;
        break;
      case 1:
        m = 43;
        break;
      case 2:
        m = 124;
        break;
      case 3:
        m = 68;
      }
      arrayOfChar[k] = (char)(c ^ m);
    }
    return new String(arrayOfChar);
  }
}
