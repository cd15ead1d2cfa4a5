package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class SmoothedIndicator2
  extends BaseIndicator
{
  public static int lag=15;

  public SmoothedIndicator2(ChartContext context )
  {
    super(context, 230);
    initColors();
    resetDefaults();
  }

@Override
public PlotPoint getRowAt(int i) {
 if (this.empty)
   return null;
 String str1 = this.formatter.getText(LabelKeys.smoothedTitle);
 String[] arrayOfString = new String[1];
 double[] arrayOfDouble = new double[1];
 Color[] array=new Color[2];
 array[0]=this.chart.getColor((short)1);

 arrayOfString[0] =
       String.valueOf(xorDecode(""));
 array[1]=this.seriesColors[0];
 if (i >= lag)
   arrayOfDouble[0] = this.calculators[0].getData()[0].get(i - lag  );
 else
   arrayOfDouble[0] = (0.0D / 0.0D);
 return new PlotPoint(str1, arrayOfString, formatLabels(arrayOfDouble, 3), array);
}

  @Override
  public Vector getSubItems()
  {
    Vector localVector = new Vector();
    localVector.addElement(new ParamDescriptor(formatter.getText(LabelKeys.smoothedColor),
                                         new ColorProperty(chart.getColor(
        (short) 258), true),
                                         new ColorProperty(seriesColors[0],
        true)));

    return localVector;
  }

  @Override
  protected void paintData(Graphics2D g) {
    drawLineSeries(g, calculators[0].getData()[0], lag , minValue, maxValue, seriesColors);   
    
  }

  @Override
  public void initColors()
  {
    seriesColors = new Color[1];
    seriesColors[0] = chart.getColor((short) 258);
  }

  public void resetDefaults()
  {
    onChanged(Series.EVENT_RESET);
  }

  @Override
  public void setData(Vector paramVector)
  {
    seriesColors[0] = ParamDescriptor.removeColor(paramVector, 0);
    calculators[0].configure(paramVector);
    empty = (!calculators[0].isReady());
    onDataChanged();
  }

  @Override
  protected void onChanged(Object paramObject)
  {
    if (paramObject == null)
    {
      empty = false;
      return;
    }
    empty = true;
    if (!allDatasetsReady()) {
      Dataset localDataset = dataSource.getDataset(6);
      Dataset localDataset2 = dataSource.getDataset(1);
      Dataset localDataset3 = dataSource.getDataset(2);
      calculators = new Calculator[1];

      calculators[ 0] = new DecibelFilter( new Dataset[] { localDataset, localDataset2, localDataset3 },
    		  lag );
    }
    else if (paramObject.equals(Series.EVENT_RESET)) {
      Dataset localDataset = dataSource.getDataset(6);
      Dataset localDataset2 = dataSource.getDataset(1);
      Dataset localDataset3 = dataSource.getDataset(2);
      calculators[ 0].reset( new Dataset[] {
    		  localDataset, localDataset2,
                           localDataset3 });
    }
    else if (paramObject.equals(Series.EVENT_NEW_BAR)) {
      calculators[0].add( new double[] {
                         dataSource.getValue(dataSource.getSize() - 1, 6 ),
                         
                         dataSource.getValue(dataSource.getSize() - 1, 1),
                         dataSource.getValue(dataSource.getSize() - 1, 2) } );
    }
    else if (paramObject.equals(Series.EVENT_UPDATE)) {
      calculators[0].replaceLast(new double[] {
                                 dataSource.getValue(dataSource.getSize() - 1,
          6 ),
                                 dataSource.getValue(dataSource.getSize() - 1,
          1),
                                 dataSource.getValue(dataSource.getSize() - 1,
          2) } );
    } // else ignore
    empty = (!calculators[0].isReady());
    onDataChanged();
  }

  @Override
  protected void drawGrid(Graphics2D paramGraphics2D)
  {
    if ((empty) || (lag + 1 > lastIndex))
    {
      return;
    }
    paramGraphics2D.setFont(Util.mediumFont);
    double[] price_values = new double[3];

    price_values[0] = this.minValue;
    price_values[1] = 6;
    price_values[2] = this.maxValue;


    String[] price_formated=null;
    price_formated = formatLabels(price_values, 3);

    double[] arrayOfDouble2 = new double[1];
    arrayOfDouble2[0] = calculators[0].getData()[0].get(lastIndex - lag - 1  );
    super.drawPriceAxis(paramGraphics2D, price_values, price_formated, arrayOfDouble2,
                  formatLabels(arrayOfDouble2, 3),
                  seriesColors);

    return;
  }

  @Override
  protected int[] measureRow(Graphics2D paramGraphics2D, int paramInt1, int paramInt2, int paramInt3)
  {
    String str1 = formatter.getText(LabelKeys.smoothedTitle);

    String[] price_formated = new String[1];
    double[] arrayOfDouble = new double[1];
    Color[] price_colors = new Color[2];
    if (paramInt1 >= lag  )
    {
      price_colors[0] = this.chart.getColor((short) 1);
      price_formated[0] = String.valueOf(
              xorDecode("")
              );
      arrayOfDouble[0] = this.calculators[0].getData()[0].get(paramInt1 -
          lag  );
      price_colors[1]=this.seriesColors[0];
    }
    int i = drawSeriesLabel(paramGraphics2D, paramInt2, paramInt3, str1, price_formated, arrayOfDouble, 
                           price_colors, 3);
    return new int[]
      {
      i};
  }

  @Override
  protected void restoreState(HashMap paramHashMap) {
    seriesColors = toColorArray(paramHashMap.get(ConfigKeys.settingCode20000));
    calculators = null;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  protected HashMap buildState() {
    HashMap localHashMap = new HashMap();
    localHashMap.put(ConfigKeys.settingCode20000, Arrays.asList(seriesColors));

    return localHashMap;
  }

  @Override
  protected void onDataChanged()
  {
    if (!chart.hasData()) {
      return;
    }
    if (overlay != null)
      overlay.setData(calculators[0].getData()[0], null, dataSource.getSize());
  }

  
  
  private static  String xorDecode( String str) {
	    char[] arr = str.toCharArray();
	    for (int i = 0; i < arr.length; i++) {
	      switch (i % 5) {
	         case 0: arr[i] = (char)(arr[i] ^ 30); break;
	         case 1: arr[i] = (char)(arr[i] ^ 44); break;
	         case 2: arr[i] = (char)(arr[i] ^ 90); break;
	         case 3: arr[i] = (char)(arr[i] ^ 32); break;
	         default: arr[i] = (char)(arr[i] ^ 38); 
	         
	      }
	    }
	    return new String(arr);
	  }
  
  
}
