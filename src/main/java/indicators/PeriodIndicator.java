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
  private int warmup;
  protected int datasetIndex = 3;

  public PeriodIndicator(ChartContext paramTimelineView)
  {
    super(paramTimelineView, 205);
    initColors();
    resetDefaults();
  }

  @Override
  public PlotPoint getRowAt(int paramInt)
  {
    if (this.empty)
      return null;
    String str = this.formatter.getText(TextKeys.REGRESSION_FORECAST);
    String[] arrayOfString = new String[1];
    double[] arrayOfDouble = new double[1];
    Color[] arrayOfColor = new Color[2];
    arrayOfColor[0] = this.chart.getColor((short)1);
    arrayOfString[0] = xorString("");
    arrayOfDouble[0] = this.calculators[0].getData()[0].get(paramInt - this.warmup);
    arrayOfColor[1] = this.seriesColors[0];
    if (paramInt < this.warmup)
      arrayOfDouble[0] = Double.NaN;
    return new PlotPoint(str, arrayOfString, formatLabels(arrayOfDouble, 3), arrayOfColor);
  }

  @Override
  public Vector getSubItems()
  {
    Vector localVector1 = new Vector();
    Vector localVector2 = new Vector();
    Vector localVector3 = new Vector();
    localVector1.addElement(this.formatter.getText(TextKeys.PRICE_OPEN));
    localVector1.addElement(this.formatter.getText(TextKeys.PRICE_HIGH));
    localVector1.addElement(this.formatter.getText(TextKeys.PRICE_LOW));
    localVector1.addElement(this.formatter.getText(TextKeys.PRICE_CLOSE));
    localVector2.addElement(new Integer(0));
    localVector2.addElement(new Integer(1));
    localVector2.addElement(new Integer(2));
    localVector2.addElement(new Integer(3));
    localVector3.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.PERIOD), new IntRange(20, 2, 100), new IntRange(this.period, 2, 100)));
    localVector3.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.PRICE_FIELD), new ChoiceValue(localVector1, localVector2, 3), new ChoiceValue(localVector1, localVector2, this.datasetIndex)));
    localVector3.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.FORECAST_COLOR), new ColorProperty(this.chart.getColor((short)217), true), new ColorProperty(this.seriesColors[0], true)));
    return localVector3;
  }

  @Override
  public double[] getDataRange()
  {
    double[] arrayOfDouble = super.getDataRange();
    if (this.chart.getMode() == ChartContext.MODE_NONE)
    {
      arrayOfDouble[0] = Math.log(arrayOfDouble[0]);
      arrayOfDouble[1] = Math.log(arrayOfDouble[1]);
    }
    return arrayOfDouble;
  }

  @Override
  protected void paintData(Graphics2D paramGraphics2D)
  {
    drawSeries(paramGraphics2D, this.calculators[0].getData()[0], this.warmup, this.seriesColors[0]);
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
  public void setData(Vector paramVector)
  {
    this.period = ParamDescriptor.getInt(paramVector, 0);
    this.datasetIndex = ParamDescriptor.removeInt(paramVector, 1);
    this.seriesColors[0] = ParamDescriptor.removeColor(paramVector, 1);
    this.warmup = (-1 + this.period);
    onChanged(Series.EVENT_RESET);
    this.calculators[0].configure(paramVector);
    this.empty = !this.calculators[0].isReady();
    onDataChanged();
  }

  @Override
  protected void onChanged(Object paramObject)
  {
    if (paramObject == null)
    {
      this.empty = false;
      return;
    }
    this.empty = true;
    if (!allDatasetsReady())
    {
      Dataset localDataset2 = this.dataSource.getDataset(this.datasetIndex);
      this.calculators = new Calculator[1];
      this.calculators[0] = new RegressionForecast(new Dataset[] { localDataset2 }, this.period, 0);
    }
    else if (!paramObject.equals(Series.EVENT_RESET))
    {
      if (paramObject.equals(Series.EVENT_NEW_BAR))
        this.calculators[0].add(new double[] { this.dataSource.getValue(-1 + this.dataSource.getSize(), this.datasetIndex) });
      else if (paramObject.equals(Series.EVENT_UPDATE))
        this.calculators[0].replaceLast(new double[] { this.dataSource.getValue(-1 + this.dataSource.getSize(), this.datasetIndex) });
    }
    else
    {
      Dataset localDataset1 = this.dataSource.getDataset(this.datasetIndex);
      this.calculators[0].reset(new Dataset[] { localDataset1 });
    }
    this.empty = !this.calculators[0].isReady();
    onDataChanged();
  }

  @Override
  protected void drawGrid(Graphics2D paramGraphics2D)
  {
  }

  @Override
  protected int[] measureRow(Graphics2D paramGraphics2D, int paramInt1, int paramInt2, int paramInt3)
  {
    String str = this.formatter.getText(TextKeys.REGRESSION_FORECAST);
    String[] arrayOfString = new String[1];
    double[] arrayOfDouble = new double[1];
    Color[] arrayOfColor = new Color[2];
    arrayOfColor[0] = this.chart.getColor((short)1);
    if (paramInt1 >= this.warmup)
    {
      arrayOfString[0] = xorString("");
      arrayOfDouble[0] = this.calculators[0].getData()[0].get(paramInt1 - this.warmup);
      arrayOfColor[1] = this.seriesColors[0];
    }
    return new int[] { drawSeriesLabel(paramGraphics2D, paramInt2, paramInt3, str, arrayOfString, arrayOfDouble, arrayOfColor, 3) };
  }

  @Override
  protected void restoreState(HashMap paramHashMap)
  {
    this.period = ((Integer)paramHashMap.get(ConfigKeys.FIRST_SETTING)).intValue();
    this.warmup = (-1 + this.period);
    this.datasetIndex = ((Byte)paramHashMap.get(ConfigKeys.SECOND_SETTING)).intValue();
    this.seriesColors = toColorArray(paramHashMap.get(ConfigKeys.THIRD_SETTING));
    this.calculators = null;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  protected HashMap buildState()
  {
    HashMap localHashMap = new HashMap();
    localHashMap.put(ConfigKeys.FIRST_SETTING, new Integer(this.period));
    localHashMap.put(ConfigKeys.SECOND_SETTING, new Byte((byte)this.datasetIndex));
    localHashMap.put(ConfigKeys.THIRD_SETTING, Arrays.asList(this.seriesColors));
    return localHashMap;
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
