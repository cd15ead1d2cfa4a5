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
  private int length;

  public SmoothedIndicator(ChartContext paramTimelineView)
  {
    super(paramTimelineView, 8);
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
    if (!this.chart.hasData())
      return;
    if (this.overlay != null)
      this.overlay.setData(this.calculators[0].getData()[0], null, this.dataSource.getSize());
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
      this.calculators[0] = new Momentum(new Dataset[] { localDataset2 }, this.length);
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
    if (this.length > -1 + this.lastIndex)
      return;
    paramGraphics2D.setFont(Util.mediumFont);
    double[] arrayOfDouble1 = { this.minValue, 0.0D, this.maxValue };
    String[] arrayOfString = formatLabels(arrayOfDouble1, 3);
    double[] arrayOfDouble2 = new double[1];
    arrayOfDouble2[0] = this.calculators[0].getData()[0].get(-1 + (this.lastIndex - this.length));
    super.drawPriceAxis(paramGraphics2D, arrayOfDouble1, arrayOfString, arrayOfDouble2, formatLabels(arrayOfDouble2, 3), this.seriesColors);
  }

  @Override
  protected int[] measureRow(Graphics2D paramGraphics2D, int paramInt1, int paramInt2, int paramInt3)
  {
    String str = this.formatter.getText(TextKeys.MOMENTUM);
    String[] arrayOfString = new String[1];
    double[] arrayOfDouble = new double[1];
    Color[] arrayOfColor = new Color[2];
    arrayOfColor[0] = this.chart.getColor((short)1);
    if (paramInt1 >= this.length)
    {
      arrayOfString[0] = "";
      arrayOfDouble[0] = this.calculators[0].getData()[0].get(paramInt1 - this.length);
      arrayOfColor[1] = this.seriesColors[0];
    }
    return new int[] { drawSeriesLabel(paramGraphics2D, paramInt2, paramInt3, str, arrayOfString, arrayOfDouble, arrayOfColor, 3) };
  }

  @Override
  protected void paintData(Graphics2D paramGraphics2D)
  {
    drawLineSeries(paramGraphics2D, this.calculators[0].getData()[0], this.length, this.minValue, this.maxValue, this.seriesColors);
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
  public void setData(Vector paramVector)
  {
    this.length = ParamDescriptor.getInt(paramVector, 0);
    this.datasetIndex = ParamDescriptor.removeInt(paramVector, 1);
    this.seriesColors[0] = ParamDescriptor.removeColor(paramVector, 1);
    onChanged(Series.EVENT_RESET);
    this.calculators[0].configure(paramVector);
    this.empty = !this.calculators[0].isReady();
    onDataChanged();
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
    localVector3.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.PERIOD), new IntRange(14, 1, 2147483647), new IntRange(this.length, 1, 2147483647)));
    localVector3.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.PRICE_FIELD), new ChoiceValue(localVector1, localVector2, 3), new ChoiceValue(localVector1, localVector2, this.datasetIndex)));
    localVector3.addElement(new ParamDescriptor(this.formatter.getText(TextKeys.LINE_COLOR), new ColorProperty(this.chart.getColor((short)31), true), new ColorProperty(this.seriesColors[0], true)));
    return localVector3;
  }

  @Override
  protected HashMap buildState()
  {
    HashMap localHashMap = new HashMap();
    localHashMap.put(ConfigKeys.FIRST_SETTING, new Integer(this.length));
    localHashMap.put(ConfigKeys.SECOND_SETTING, new Byte((byte)this.datasetIndex));
    localHashMap.put(ConfigKeys.THIRD_SETTING, Arrays.asList(this.seriesColors));
    return localHashMap;
  }

  @Override
  protected void restoreState(HashMap paramHashMap)
  {
    this.length = ((Integer)paramHashMap.get(ConfigKeys.FIRST_SETTING)).intValue();
    this.datasetIndex = ((Byte)paramHashMap.get(ConfigKeys.SECOND_SETTING)).intValue();
    this.seriesColors = toColorArray(paramHashMap.get(ConfigKeys.THIRD_SETTING));
    this.calculators = null;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  public PlotPoint getRowAt(int paramInt)
  {
    if (this.empty)
      return null;
    String str = this.formatter.getText(TextKeys.MOMENTUM);
    String[] arrayOfString = new String[1];
    double[] arrayOfDouble = new double[1];
    Color[] arrayOfColor = new Color[2];
    arrayOfColor[0] = this.chart.getColor((short)1);
    arrayOfColor[1] = this.seriesColors[0];
    arrayOfString[0] = xorString("") + this.length + xorString("");
    if (paramInt >= this.length)
      arrayOfDouble[0] = this.calculators[0].getData()[0].get(paramInt - this.length);
    else
      arrayOfDouble[0] = Double.NaN;
    return new PlotPoint(str, arrayOfString, formatLabels(arrayOfDouble, 3), arrayOfColor);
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
