/*
 * Plots a Momentum calculator over a chosen price dataset (ids 0 to 3, default close) with a
 * length that defaults to 14. A price axis marks the minimum, zero, the maximum and the latest
 * value. Output 0 belongs to bar length, an offset used by paintData, drawGrid, measureRow and
 * getRowAt. onChanged rebuilds, updates or resets the calculator, sets the empty flag from its
 * readiness, then calls onDataChanged, which hands the output to the overlay when one is set.
 * Dialog entries, setData and the saved state carry the length, price field and line colour.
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

public class SmoothedIndicator
  extends BaseIndicator
{
  protected int datasetIndex = 3;
  /**
   * Momentum length, which is also the offset between bar indexes and calculator outputs.
   */
  private int length;

  public SmoothedIndicator(ChartContext context)
  {
    super(context, 8);
    initColors();
    resetDefaults();
  }

  @Override
  public double[] getDataRange()
  {
    return super.getDataRange();
  }

  public void resetDefaults()
  {
    this.length = 14;
    this.datasetIndex = 3;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  protected void onDataChanged()
  {
    // Nothing is pushed while the chart has no data.
    if (!this.chart.hasData())
      return;
    if (this.overlay != null)
      this.overlay.setData(this.calculators[0].getData()[0], null, this.dataSource.getSize());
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
    // current length. The reset branch passes only the dataset.
    if (!allDatasetsReady())
    {
      Dataset dataset = this.dataSource.getDataset(this.datasetIndex);
      this.calculators = new Calculator[1];
      this.calculators[0] = new Momentum(new Dataset[] { dataset }, this.length);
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
      Dataset dataset = this.dataSource.getDataset(this.datasetIndex);
      this.calculators[0].reset(new Dataset[] { dataset });
    }
    this.empty = !this.calculators[0].isReady();
    onDataChanged();
  }

  @Override
  protected void drawGrid(Graphics2D g)
  {
    // The axis is skipped unless lastIndex - 1 is at least length, which keeps the index read
    // below at zero or more. With length 14 and lastIndex 20, it reads output 5, the value for bar
    // 19.
    if (this.length > -1 + this.lastIndex)
      return;
    g.setFont(Util.mediumFont);
    // Axis marks sit at the minimum, zero and the maximum.
    double[] levels = { this.minValue, 0.0D, this.maxValue };
    String[] labels = formatLabels(levels, 3);
    double[] lastValues = new double[1];
    lastValues[0] = this.calculators[0].getData()[0].get(-1 + (this.lastIndex - this.length));
    super.drawPriceAxis(g, levels, labels, lastValues, formatLabels(lastValues, 3), this.seriesColors);
  }

  @Override
  protected int[] measureRow(Graphics2D g, int index, int x, int y)
  {
    String title = this.formatter.getText(TextKeys.MOMENTUM);
    String[] labels = new String[1];
    double[] values = new double[1];
    Color[] colors = new Color[2];
    colors[0] = this.chart.getColor((short)1);
    // Before length bars, the row keeps its empty label and value defaults.
    if (index >= this.length)
    {
      labels[0] = "";
      values[0] = this.calculators[0].getData()[0].get(index - this.length);
      colors[1] = this.seriesColors[0];
    }
    return new int[] { drawSeriesLabel(g, x, y, title, labels, values, colors, 3) };
  }

  @Override
  protected void paintData(Graphics2D g)
  {
    // length is passed as the first bar with output, together with the vertical range minValue to
    // maxValue.
    drawLineSeries(g, this.calculators[0].getData()[0], this.length, this.minValue, this.maxValue, this.seriesColors);
  }

  @Override
  public void initColors()
  {
    this.seriesColors = new Color[1];
    this.seriesColors[0] = this.chart.getColor((short)31);
    if (this.popupWindow != null)
      this.popupWindow.refresh();
  }

  @Override
  public void setData(Vector params)
  {
    this.length = ParamDescriptor.getInt(params, 0);
    // Removing the price field at position 1 moves the colour to position 1. After both removals,
    // only the length remains for configure.
    this.datasetIndex = ParamDescriptor.removeInt(params, 1);
    this.seriesColors[0] = ParamDescriptor.removeColor(params, 1);
    // The reset comes before configure, so the calculator refills from the new dataset first.
    onChanged(Series.EVENT_RESET);
    this.calculators[0].configure(params);
    this.empty = !this.calculators[0].isReady();
    onDataChanged();
  }

  @Override
  public Vector getSubItems()
  {
    Vector fieldNames = new Vector();
    Vector fieldIds = new Vector();
    Vector params = new Vector();
    fieldNames.addElement(this.formatter.getText(TextKeys.PRICE_OPEN));
    fieldNames.addElement(this.formatter.getText(TextKeys.PRICE_HIGH));
    fieldNames.addElement(this.formatter.getText(TextKeys.PRICE_LOW));
    fieldNames.addElement(this.formatter.getText(TextKeys.PRICE_CLOSE));
    fieldIds.addElement(new Integer(0));
    fieldIds.addElement(new Integer(1));
    fieldIds.addElement(new Integer(2));
    fieldIds.addElement(new Integer(3));
    params.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.PERIOD), new IntRange(14, 1, Integer.MAX_VALUE), new IntRange(this.length, 1, Integer.MAX_VALUE)));
    params.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.PRICE_FIELD), new ChoiceValue(fieldNames, fieldIds, 3), new ChoiceValue(fieldNames, fieldIds, this.datasetIndex)));
    params.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.LINE_COLOR), new ColorProperty(this.chart.getColor((short)31), true), new ColorProperty(this.seriesColors[0], true)));
    return params;
  }

  @Override
  protected HashMap buildState()
  {
    HashMap state = new HashMap();
    state.put(ConfigKeys.FIRST_SETTING, new Integer(this.length));
    // The id is stored as a Byte, and restoreState casts it back to Byte. Ids 0 to 3 fit.
    state.put(ConfigKeys.SECOND_SETTING, new Byte((byte)this.datasetIndex));
    state.put(ConfigKeys.THIRD_SETTING, Arrays.asList(this.seriesColors));
    return state;
  }

  @Override
  protected void restoreState(HashMap state)
  {
    // The length and dataset id are assigned before onChanged so that a rebuilt calculator uses
    // them.
    this.length = ((Integer)state.get(ConfigKeys.FIRST_SETTING)).intValue();
    this.datasetIndex = ((Byte)state.get(ConfigKeys.SECOND_SETTING)).intValue();
    this.seriesColors = toColorArray(state.get(ConfigKeys.THIRD_SETTING));
    this.calculators = null;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  public PlotPoint getRowAt(int index)
  {
    if (this.empty)
      return null;
    String title = this.formatter.getText(TextKeys.MOMENTUM);
    String[] labels = new String[1];
    double[] values = new double[1];
    Color[] colors = new Color[2];
    colors[0] = this.chart.getColor((short)1);
    colors[1] = this.seriesColors[0];
    // The label places the length between two strings from xorString. With length 14, the middle
    // reads 14.
    labels[0] = xorString("") + this.length + xorString("");
    // Bars before length show NaN.
    if (index >= this.length)
      values[0] = this.calculators[0].getData()[0].get(index - this.length);
    else
      values[0] = Double.NaN;
    return new PlotPoint(title, labels, formatLabels(values, 3), colors);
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
        m = 113;
        break;
      case 0:
        m = 66;
        break;
      case 1:
        m = 61;
        break;
      case 2:
        m = 119;
        break;
      case 3:
        m = 44;
      }
      arrayOfChar[k] = (char)(c ^ m);
    }
    return new String(arrayOfChar);
  }
}
