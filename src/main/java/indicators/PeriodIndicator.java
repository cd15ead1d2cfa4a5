/*
 * Plots one line from a RegressionForecast calculator over a chosen price dataset: open, high, low
 * or close (ids 0 to 3, default close). The period runs from 2 to 100 and defaults to 20. warmup
 * is always kept at period - 1 and maps bar indexes to calculator outputs for paintData,
 * measureRow and getRowAt. onChanged rebuilds, updates or resets the calculator and sets the empty
 * flag from its readiness. setData applies the period, price field and colour from the dialog list
 * and passes what is left to the calculator, while buildState and restoreState save and load the
 * same three settings.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class PeriodIndicator
  extends BaseIndicator
{
  private int period;
  /**
   * Offset of the first calculator output. It equals period - 1, for example 19 for the default
   * period of 20.
   */
  private int warmup;
  /**
   * Dataset id of the price field, 0 to 3 as listed in getSubItems.
   */
  protected int datasetIndex = 3;

  public PeriodIndicator(ChartContext chart)
  {
    super(chart, 205);
    initColors();
    resetDefaults();
  }

  @Override
  public PlotPoint getRowAt(int index)
  {
    if (this.empty)
      return null;
    String name = this.formatter.getText(TextKeys.REGRESSION_FORECAST);
    String[] labels = new String[1];
    double[] values = new double[1];
    Color[] colors = new Color[2];
    colors[0] = this.chart.getColor((short)1);
    labels[0] = xorString("");
    values[0] = this.calculators[0].getData()[0].get(index - this.warmup);
    colors[1] = this.seriesColors[0];
    // Bars before warmup show NaN.
    if (index < this.warmup)
      values[0] = Double.NaN;
    return new PlotPoint(name, labels, formatLabels(values, 3), colors);
  }

  @Override
  public Vector getSubItems()
  {
    // Names and ids are added in the same order, so the close entry maps to id 3.
    Vector priceNames = new Vector();
    Vector priceIds = new Vector();
    Vector params = new Vector();
    priceNames.addElement(this.formatter.getText(TextKeys.PRICE_OPEN));
    priceNames.addElement(this.formatter.getText(TextKeys.PRICE_HIGH));
    priceNames.addElement(this.formatter.getText(TextKeys.PRICE_LOW));
    priceNames.addElement(this.formatter.getText(TextKeys.PRICE_CLOSE));
    priceIds.addElement(new Integer(0));
    priceIds.addElement(new Integer(1));
    priceIds.addElement(new Integer(2));
    priceIds.addElement(new Integer(3));
    // The period is limited to 2 through 100. The first range carries the default 20, matching
    // resetDefaults.
    params.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.PERIOD), new IntRange(20, 2, 100), new IntRange(this.period, 2, 100)));
    params.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.PRICE_FIELD), new ChoiceValue(priceNames, priceIds, 3), new ChoiceValue(priceNames, priceIds, this.datasetIndex)));
    params.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.FORECAST_COLOR), new ColorProperty(this.chart.getColor((short)217), true), new ColorProperty(this.seriesColors[0], true)));
    return params;
  }

  @Override
  public double[] getDataRange()
  {
    double[] range = super.getDataRange();
    // In MODE_NONE both ends become natural logarithms, so a bound of 0 becomes negative infinity.
    if (this.chart.getMode() == ChartContext.MODE_NONE)
    {
      range[0] = Math.log(range[0]);
      range[1] = Math.log(range[1]);
    }
    return range;
  }

  @Override
  protected void paintData(Graphics2D g)
  {
    drawSeries(g, this.calculators[0].getData()[0], this.warmup, this.seriesColors[0]);
  }

  @Override
  public void initColors()
  {
    this.seriesColors = new Color[1];
    this.seriesColors[0] = this.chart.getColor((short)217);
    if (this.popupWindow != null)
      this.popupWindow.refresh();
  }

  public void resetDefaults()
  {
    this.period = 20;
    this.datasetIndex = 3;
    this.warmup = (-1 + this.period);
    onChanged(Series.EVENT_RESET);
  }

  @Override
  public void setData(Vector params)
  {
    this.period = ParamDescriptor.getInt(params, 0);
    // Removing the price field at position 1 shifts the colour from position 2 to 1, so the next
    // call removes it as well. Only the period at position 0 is left for configure.
    this.datasetIndex = ParamDescriptor.removeInt(params, 1);
    this.seriesColors[0] = ParamDescriptor.removeColor(params, 1);
    // warmup is recomputed before the reset so the drawing offset matches the new period.
    this.warmup = (-1 + this.period);
    // The reset runs before configure, so the calculator is refilled from the newly chosen dataset
    // before the remaining settings are applied.
    onChanged(Series.EVENT_RESET);
    this.calculators[0].configure(params);
    this.empty = !this.calculators[0].isReady();
    onDataChanged();
  }

  @Override
  protected void onChanged(Object event)
  {
    if (event == null)
    {
      this.empty = false;
      return;
    }
    // The indicator counts as empty until the calculator below reports ready.
    this.empty = true;
    // When the datasets are not ready, a fresh calculator is built from the chosen dataset and the
    // current period. The reset branch passes only the dataset.
    if (!allDatasetsReady())
    {
      Dataset prices = this.dataSource.getDataset(this.datasetIndex);
      this.calculators = new Calculator[1];
      this.calculators[0] = new RegressionForecast(new Dataset[] { prices }, this.period, 0);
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
    String name = this.formatter.getText(TextKeys.REGRESSION_FORECAST);
    String[] labels = new String[1];
    double[] values = new double[1];
    Color[] colors = new Color[2];
    colors[0] = this.chart.getColor((short)1);
    // Before warmup, the label, value and second colour keep their array defaults.
    if (index >= this.warmup)
    {
      labels[0] = xorString("");
      values[0] = this.calculators[0].getData()[0].get(index - this.warmup);
      colors[1] = this.seriesColors[0];
    }
    return new int[] { drawSeriesLabel(g, x, y, name, labels, values, colors, 3) };
  }

  @Override
  protected void restoreState(HashMap settings)
  {
    this.period = ((Integer)settings.get(ConfigKeys.FIRST_SETTING)).intValue();
    this.warmup = (-1 + this.period);
    // The dataset id is read back as a Byte, the type buildState writes. Ids 0 to 3 fit in one
    // byte.
    this.datasetIndex = ((Byte)settings.get(ConfigKeys.SECOND_SETTING)).intValue();
    this.seriesColors = toColorArray(settings.get(ConfigKeys.THIRD_SETTING));
    // period and warmup are already restored, so the reset uses the loaded settings.
    this.calculators = null;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  protected HashMap buildState()
  {
    HashMap settings = new HashMap();
    settings.put(ConfigKeys.FIRST_SETTING, new Integer(this.period));
    settings.put(ConfigKeys.SECOND_SETTING, new Byte((byte)this.datasetIndex));
    settings.put(ConfigKeys.THIRD_SETTING, Arrays.asList(this.seriesColors));
    return settings;
  }

  @Override
  protected void onDataChanged()
  {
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
        m = 51;
        break;
      case 0:
        m = 62;
        break;
      case 1:
        m = 75;
        break;
      case 2:
        m = 85;
        break;
      case 3:
        m = 7;
      }
      arrayOfChar[k] = (char)(c ^ m);
    }
    return new String(arrayOfChar);
  }
}
