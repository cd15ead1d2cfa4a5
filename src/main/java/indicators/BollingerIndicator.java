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
  private int longPeriod;
  private int shortPeriod;

  public BollingerIndicator(ChartContext paramTimelineView, int paramInt)
  {
    super(paramTimelineView, paramInt);
    initColors();
    this.index = 20;
    initMarker();
  }

  @Override
  public void paintData(Graphics2D paramGraphics2D)
  {
    Color[] arrayOfColor = { this.seriesColors[1], this.seriesColors[8], this.seriesColors[9] };
    switch (this.chartType)
    {
    case 100:
      drawCandlesticks(paramGraphics2D, false, arrayOfColor);
      break;
    case 101:
      drawLines(paramGraphics2D, arrayOfColor);
      break;
    case 102:
      drawCandles(paramGraphics2D, arrayOfColor);
      break;
    case 103:
      drawCandles(paramGraphics2D, arrayOfColor);
      break;
    case 104:
      drawOhlcBars(paramGraphics2D, arrayOfColor);
      break;
    case 105:
      drawArea(paramGraphics2D, arrayOfColor);
      break;
    default:
      break;
    }
  }

  @Override
  protected void drawLevelLines(Graphics2D paramGraphics2D, double paramDouble1, double paramDouble2)
  {
  }

  public void initMarker()
  {
    this.shortPeriod = 5;
    this.longPeriod = 10;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  protected void onChanged(Object paramObject)
  {
    this.empty = false;
    if (paramObject == null)
      return;
    if (!allDatasetsReady())
    {
      Dataset localDataset2 = this.dataSource.getDataset(3);
      this.calculators = new Calculator[1];
      this.calculators[0] = new TrendDirection(new Dataset[] { localDataset2 }, this.shortPeriod, this.longPeriod);
    }
    else if (!paramObject.equals(Series.EVENT_RESET))
    {
      if (paramObject.equals(Series.EVENT_NEW_BAR))
        this.calculators[0].add(new double[] { this.dataSource.getValue(-1 + this.dataSource.getSize(), 3) });
      else if (paramObject.equals(Series.EVENT_UPDATE))
        this.calculators[0].replaceLast(new double[] { this.dataSource.getValue(-1 + this.dataSource.getSize(), 3) });
    }
    else
    {
      Dataset localDataset1 = this.dataSource.getDataset(3);
      this.calculators[0].reset(new Dataset[] { localDataset1 });
    }
    if (this.calculators[0].isReady())
    {
      this.colorIndexes = this.calculators[0].getData()[1].toBytes();
      onDataChanged();
    }
  }

  @Override
  protected int[] measureRow(Graphics2D paramGraphics2D, int paramInt1, int paramInt2, int paramInt3)
  {
    int[] arrayOfInt = super.measureRow(paramGraphics2D, paramInt1, paramInt2, paramInt3);
    int i = -1 + (this.longPeriod + this.shortPeriod);
    if (paramInt1 > i)
    {
      String[] arrayOfString = new String[1];
      double[] arrayOfDouble = new double[1];
      Color[] arrayOfColor = new Color[2];
      arrayOfColor[0] = this.chart.getColor((short)1);
      if (this.calculators[0].getData()[0].get(paramInt1 - i) > this.calculators[0].getData()[0].get(-1 + (paramInt1 - i)))
      {
        arrayOfString[0] = decodeText("");
        arrayOfColor[1] = this.seriesColors[8];
      }
      else
      {
        arrayOfString[0] = decodeText("");
        arrayOfColor[1] = this.seriesColors[9];
      }
      arrayOfDouble[0] = this.calculators[0].getData()[0].get(paramInt1 - i);
      arrayOfInt[0] = drawSeriesLabel(paramGraphics2D, arrayOfInt[0], arrayOfInt[1], 2, false, "", arrayOfString, arrayOfDouble, arrayOfColor, 3);
    }
    return arrayOfInt;
  }

  @Override
  public void initColors()
  {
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
    Vector localVector = super.getSubItems();
    localVector.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.UP_COLOR), new ColorProperty(this.chart.getColor((short)44), true), new ColorProperty(this.seriesColors[8], true)));
    localVector.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.DOWN_COLOR), new ColorProperty(this.chart.getColor((short)45), true), new ColorProperty(this.seriesColors[9], true)));
    localVector.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.PERIOD), new IntRange(5, 1, 2147483647), new IntRange(this.shortPeriod, 1, 2147483647)));
    localVector.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.LONG_PERIOD), new IntRange(10, 1, 2147483647), new IntRange(this.longPeriod, 1, 2147483647)));
    return localVector;
  }

  @Override
  public void setData(Vector paramVector)
  {
    super.setData(paramVector);
    int i = 15;
    this.seriesColors[8] = ParamDescriptor.getColor(paramVector, i);
    this.seriesColors[9] = ParamDescriptor.getColor(paramVector, i + 1);
    this.shortPeriod = ParamDescriptor.getInt(paramVector, i + 2);
    this.longPeriod = ParamDescriptor.getInt(paramVector, i + 3);
    // drop the shared settings and the two colours, leaving the periods for the calculator
    for (int j = i + 1; j >= 0; j--)
      paramVector.remove(0);
    this.calculators[0].configure(paramVector);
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
    HashMap localHashMap = new HashMap();
    localHashMap.put(ConfigKeys.FIRST_SETTING, new Integer(this.shortPeriod));
    localHashMap.put(ConfigKeys.SECOND_SETTING, new Integer(this.longPeriod));
    localHashMap.put(ConfigKeys.THIRD_SETTING, super.buildState());
    return localHashMap;
  }

  @Override
  protected void restoreState(HashMap paramHashMap)
  {
    this.shortPeriod = ((Integer)paramHashMap.get(ConfigKeys.FIRST_SETTING)).intValue();
    this.longPeriod = ((Integer)paramHashMap.get(ConfigKeys.SECOND_SETTING)).intValue();
    super.restoreState((HashMap)paramHashMap.get(ConfigKeys.THIRD_SETTING));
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
