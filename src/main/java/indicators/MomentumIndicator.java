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
  private int period;
  private int datasetIndex;

  public MomentumIndicator(ChartContext paramTimelineView)
  {
    super(paramTimelineView, 206);
    initColors();
    resetDefaults();
  }

  @Override
  public PlotPoint getRowAt(int paramInt)
  {
    if (this.empty)
      return null;
    String str = this.formatter.getText(TextKeys.ADAPTIVE_AVERAGE);
    String[] arrayOfString = new String[1];
    double[] arrayOfDouble = new double[1];
    Color[] arrayOfColor = new Color[2];
    arrayOfColor[0] = this.chart.getColor((short)1);
    arrayOfString[0] = xorString("");
    arrayOfDouble[0] = this.calculators[0].getData()[0].get(paramInt - (5 + this.period - 1));
    arrayOfColor[1] = this.seriesColors[0];
    if (paramInt < 5 + this.period - 1)
      arrayOfDouble[0] = Double.NaN;
    return new PlotPoint(str, arrayOfString, formatLabels(arrayOfDouble, 3), arrayOfColor);
  }

  @Override
  public Vector getSubItems()
  {
    Vector localVector = new Vector();
    localVector.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.AVERAGE_COLOR), new ColorProperty(this.chart.getColor((short)251), true), new ColorProperty(this.seriesColors[0], true)));
    localVector.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.PERIOD), new IntRange(15, 1, 2147483647), new IntRange(this.period, 1, 2147483647)));
    return localVector;
  }

  @Override
  protected void paintData(Graphics2D paramGraphics2D)
  {
    drawSeries(paramGraphics2D, this.calculators[0].getData()[0], 5 + this.period - 1, this.seriesColors[0]);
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
  public void setData(Vector paramVector)
  {
    this.seriesColors[0] = ParamDescriptor.removeColor(paramVector, 0);
    this.period = ParamDescriptor.getInt(paramVector, 0);
    this.calculators[0].configure(paramVector);
    this.empty = !this.calculators[0].isReady();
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
      this.calculators[0] = new AdaptiveAverage2(new Dataset[] { localDataset2 }, this.period);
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
    String str = this.formatter.getText(TextKeys.ADAPTIVE_AVERAGE);
    String[] arrayOfString = new String[1];
    double[] arrayOfDouble = new double[1];
    Color[] arrayOfColor = new Color[2];
    if (paramInt1 >= 5 + this.period - 1)
    {
      arrayOfColor[0] = this.chart.getColor((short)1);
      arrayOfString[0] = xorString("");
      arrayOfDouble[0] = this.calculators[0].getData()[0].get(paramInt1 - (5 + this.period - 1));
      arrayOfColor[1] = this.seriesColors[0];
    }
    return new int[] { drawSeriesLabel(paramGraphics2D, paramInt2, paramInt3, str, arrayOfString, arrayOfDouble, arrayOfColor, 3) };
  }

  @Override
  protected void restoreState(HashMap paramHashMap)
  {
    this.seriesColors = toColorArray(paramHashMap.get(ConfigKeys.FIRST_SETTING));
    this.period = ((Integer)paramHashMap.get(ConfigKeys.SECOND_SETTING)).intValue();
    this.calculators = null;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  protected HashMap buildState()
  {
    HashMap localHashMap = new HashMap();
    localHashMap.put(ConfigKeys.FIRST_SETTING, Arrays.asList(this.seriesColors));
    localHashMap.put(ConfigKeys.SECOND_SETTING, new Integer(this.period));
    return localHashMap;
  }

  @Override
  protected void onDataChanged()
  {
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
