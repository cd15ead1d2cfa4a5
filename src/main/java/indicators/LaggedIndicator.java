package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class LaggedIndicator
    extends BaseIndicator {
  private int lag;
  private int period;
  private int sourceIndex;

  public LaggedIndicator(ChartContext context) {
    super(context, 229);
    initColors();
    resetDefaults();
  }

@Override
public PlotPoint getRowAt(int i) {
  if (this.empty)
    return null;
  String str1 = this.formatter.getText(LabelKeys.laggedTitle);
  String[] arrayOfString = new String[1];
  double[] price_values = new double[1];
  Color price_colors[] = new Color[2];
  price_colors[0] = this.chart.getColor((short)1);

  arrayOfString[0] = 
      String.valueOf(xorDecode(""));
  price_colors[1] = this.seriesColors[0];
  if (i >= this.lag + this.period - 1) {
    price_values[0] = this.calculators[0].getData()[0].get(i - (this.lag + this.period -
        1));
  }
  else
    price_values[0] = (0.0D / 0.0D);

  return new PlotPoint(str1, arrayOfString, formatLabels(price_values, 0), price_colors);
}

  @Override
  public Vector getSubItems() {
    Vector localVector = new Vector();
    localVector.addElement(new ParamDescriptor(formatter.getText(LabelKeys.laggedColor),
                                         new ColorProperty(chart.getColor(
        (short) 257), true),
                                         new ColorProperty(seriesColors[0],
        true)));

    localVector.addAll(calculators[0].getParameters());

    return localVector;
  }

  @Override
  protected void paintData(Graphics2D paramGraphics2D) { 
	  drawLineSeries(paramGraphics2D,calculators[0].getData()[0],this.lag+ this.period - 1,minValue,maxValue,seriesColors);
}

  @Override
  public void initColors() {
    seriesColors = new Color[1];
    seriesColors[0] = chart.getColor((short) 257);
  }

  public void resetDefaults() {
    lag = 40;
    period = 10;
    sourceIndex = 3;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  public void setData(Vector paramVector) {
    seriesColors[0] = ParamDescriptor.removeColor(paramVector, 0);
    lag = ParamDescriptor.getInt(paramVector, 0);
    this.period = ParamDescriptor.getInt(paramVector, 1);
    calculators[0].configure(paramVector);
    empty = (!calculators[0].isReady());
    onDataChanged();
  }
  
  @Override
  protected void onChanged(Object paramObject) {
    if (paramObject == null) {
      empty = false;
      return;
    }
    empty = true;
    if (!allDatasetsReady()) {
      Dataset localDataset = dataSource.getDataset(this.sourceIndex);
      this.calculators = new Calculator[1];
      calculators[0] = new CrossCounter( new Dataset[] {
          localDataset}, this.lag, this.period );
    }
    else if (paramObject.equals(Series.EVENT_RESET)) {
      Dataset localDataset = dataSource.getDataset(this.sourceIndex );
      calculators[0].reset(new Dataset[] {localDataset});
    }
    else if (paramObject.equals(Series.EVENT_NEW_BAR)) {
      calculators[0].add(new double[] {
                         dataSource.getValue(dataSource.getSize() - 1,
                                             this.sourceIndex)});
    }
    else if (paramObject.equals(Series.EVENT_UPDATE)) {
      calculators[0].replaceLast(new double[] {
                                 dataSource.getValue(dataSource.getSize() - 1,
          this.sourceIndex)});
    } // else ignore
    empty = (!calculators[0].isReady());
    onDataChanged();
  }

  @Override
  protected void drawGrid(Graphics2D paramGraphics2D) {
    if ((empty) || (this.lag + this.period > this.lastIndex)) {
      return;
    }
    paramGraphics2D.setFont(Util.mediumFont);
    double price_values[] = new double[ 2];
    price_values[0] =  this.minValue ;
    price_values[1] =  this.maxValue ;
        
    
    double[] arrayOfDouble2 = new double[1];
    String[] arrayOfString2 = null;
    arrayOfString2=formatLabels(price_values, 0);
    arrayOfDouble2[0] = this.calculators[0].getData()[0].get(
        lastIndex - (this.lag + this.period));
   
    
    super.drawPriceAxis(paramGraphics2D, price_values, arrayOfString2, arrayOfDouble2,
                  formatLabels(arrayOfDouble2, 0), this.seriesColors);

  }

  @Override
  protected int[] measureRow(Graphics2D paramGraphics2D, int paramInt1,
                             int paramInt2, int paramInt3) {
    String str1 = formatter.getText(LabelKeys.laggedTitle);
    String[] arrayOfString = new String[1];
    double[] arrayOfDouble = new double[1];
    Color[] price_colors = new Color[2];
    if (paramInt1 >= this.lag + this.period - 1) {
      price_colors[0] = this.chart.getColor((short) 1);
      arrayOfString[0] = 
          String.valueOf("");
      arrayOfDouble[0] = this.calculators[0].getData()[0].get(paramInt1 -
          (this.lag + this.period - 1));
      
      price_colors[1] = this.seriesColors[0];
      

    }
    int i = drawSeriesLabel(paramGraphics2D, paramInt2, paramInt3, str1,
                           arrayOfString, arrayOfDouble, price_colors, 0);
    return new int[] {
        i};
  }

  @Override
  protected void restoreState(HashMap paramHashMap) {
    seriesColors = toColorArray(paramHashMap.get(ConfigKeys.settingCode20000));
    this.lag = ((Integer) paramHashMap.get(ConfigKeys.settingCode20001)).intValue();
    this.period = ( (Integer) paramHashMap.get(ConfigKeys.settingCode20002)).intValue();
    calculators = null;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  protected HashMap buildState() {
    HashMap localHashMap = new HashMap();
    localHashMap.put(ConfigKeys.settingCode20000, Arrays.asList(seriesColors));
    localHashMap.put(ConfigKeys.settingCode20001, new Integer(this.lag));
    localHashMap.put(ConfigKeys.settingCode20002, new Integer(this.period));

    return localHashMap;
  }

  @Override
  protected void onDataChanged() {
    if (!chart.hasData()) {
      return;
    }
    if (overlay != null) {
      overlay.setData(calculators[0].getData()[0], null,
                     dataSource.getSize());
    }
  }

  
  private static  String xorDecode( String str) {
	    char[] arr = str.toCharArray();
	    for (int i = 0; i < arr.length; i++) {
	      switch (i % 5) {
	         case 0: arr[i] = (char)(arr[i] ^ 112); break;
	         case 1: arr[i] = (char)(arr[i] ^ 18); break;
	         case 2: arr[i] = (char)(arr[i] ^ 25); break;
	         case 3: arr[i] = (char)(arr[i] ^ 22); break;
	         default: arr[i] = (char)(arr[i] ^ 59); 
	         
	      }
	    }
	    return new String(arr);
	  }
  
}
