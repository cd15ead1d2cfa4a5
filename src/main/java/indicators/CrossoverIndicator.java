package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class CrossoverIndicator
    extends BaseIndicator {
  private int longPeriod;
  private int shortPeriod;
  private double upperThreshold = 0.0;
  private double lowerThreshold = 0.0;
  private int span;

  public CrossoverIndicator(ChartContext context) {
    super(context, 241);
    initColors();
    resetDefaults();
  }

@Override
public PlotPoint getRowAt(int i) {
 if (this.empty)
   return null;
 String str1 = this.formatter.getText(LabelKeys.crossoverTitle);
 String[] arrayOfString = new String[1];
 double[] arrayOfDouble = new double[1];
 Color[] array=new Color[2];
 array[0]=this.chart.getColor((short)1);

    arrayOfString[0] =
       xorDecode("");
 arrayOfDouble[0] = this.calculators[0].getData()[0].get(i - this.span + 1);
 if (arrayOfDouble[0] >= 0.0) {
	 array[1] = this.seriesColors[0];
 }   else  {
	 array[1] = this.seriesColors[1];
 }
 
 
 if (i < this.span - 1)
   arrayOfDouble[0] = (0.0D / 0.0D);
 return new PlotPoint(str1, arrayOfString, formatLabels(arrayOfDouble, 0), array);
}

  @Override
  public Vector getSubItems() {
    Vector localVector = new Vector();

    localVector.addElement(new ParamDescriptor(formatter.getText(LabelKeys.crossoverLongPeriod),
                                         new IntRange(15, 1,
        Integer.MAX_VALUE),
                                         new IntRange(longPeriod, 1,
        Integer.MAX_VALUE)));

    localVector.addElement(new ParamDescriptor(formatter.getText(LabelKeys.crossoverShortPeriod),
                                         new IntRange(5, 1,
        Integer.MAX_VALUE),
                                         new IntRange(shortPeriod, 1,
        Integer.MAX_VALUE)));

    localVector.addElement(new ParamDescriptor(formatter.getText(LabelKeys.crossoverUpperThreshold),
                                         new DoubleRange(0.018, Double.MIN_VALUE,
        Double.MAX_VALUE),
                                         new DoubleRange(upperThreshold,
        Double.MIN_VALUE,
        Double.MAX_VALUE)));

    localVector.addElement(new ParamDescriptor(formatter.getText(LabelKeys.crossoverLowerThreshold),
                                         new DoubleRange(0.014, Double.MIN_VALUE,
        Double.MAX_VALUE),
                                         new DoubleRange(lowerThreshold,
        Double.MIN_VALUE,
        Double.MAX_VALUE)));

    localVector.addElement(new ParamDescriptor(formatter.getText(LabelKeys.crossoverAboveColor),
                                         new ColorProperty(chart.getColor(
        (short) 316),
        true),
                                        new ColorProperty(seriesColors[0],
        true)));

    localVector.addElement(new ParamDescriptor(formatter.getText(LabelKeys.crossoverBelowColor),
                                         new ColorProperty(chart.getColor(
        (short) 317),
        true),
                                         new ColorProperty(seriesColors[1],
        true)));

    localVector.addElement(new ParamDescriptor(formatter.getText(LabelKeys.crossoverAboveFillColor),
                                         new ColorProperty(chart.getColor(
        (short) 318),
        true),
                                         new ColorProperty(seriesColors[2],
        true)));

    localVector.addElement(new ParamDescriptor(formatter.getText(LabelKeys.crossoverBelowFillColor),
                                         new ColorProperty(chart.getColor(
        (short) 319),
        true),
                                         new ColorProperty(seriesColors[3],
        true)));

    return localVector;
  }

  @Override
  protected void paintData(Graphics2D g) {
    drawLineSeriesOffset( g, calculators[ 0 ].getData()[ 0 ], this.span - 1, 0, 0.0, 0.0, new Color[] {
      	            this.seriesColors[ 0 ],this.seriesColors[ 1 ] ,this.seriesColors[ 2 ], this.seriesColors[ 3 ]

      	          } );
    
  }

  /*
   * Uses 4 colors: the first 2 draw the line above and below the threshold,
   * the last 2 fill the background between the line and zero.
   */
  @Override
  protected void drawLineSeriesOffset(Graphics2D g, Dataset paramDataset,
                                      int paramInt1, int paramInt2,
                                      double paramDouble1, double paramDouble2,
                                      Color[] paramArrayOfColor) {
	    if ((this.lastIndex <= paramInt1) || (paramDataset == null))
	      return;
	    int k = this.firstIndex;
	    double d2;
	    if (k >= paramInt1 + paramInt2)
	      d2 = paramDataset.get(k - paramInt1);
	    else {
	      d2 = paramDataset.get(paramInt2);
	    }
	    double v=d2;
	    int j = valueToY(d2);
	    int i = this.startIndex;
	    while ((!this.chart.isGap(i)) || (k < paramInt2 + paramInt1)) {
	      if (i >= this.endIndex)
	        break;
	      if (this.chart.isGap(i))
	        k++;
	      i++;
	    }
	    int x0 = getPixelX(i);
	    k++;
	    GeneralPath localGeneralPath1 = new GeneralPath();
	    GeneralPath localGeneralPath2 = new GeneralPath();
	    GeneralPath localGeneralPath3 = new GeneralPath();
	    GeneralPath localGeneralPath4 = new GeneralPath();
	    
	    // line above / below the threshold was drawn
	    boolean bool1 = false;
	    boolean bool2 = false;
	    
	    // background above / below the threshold is filled
	    boolean bool3 = false;
	    boolean bool4 = false;

	    int yZero=valueToY(0.0);

	    localGeneralPath1.moveTo(x0,j );
	    localGeneralPath2.moveTo(x0,j );
	    
	    localGeneralPath3.moveTo(x0,yZero );
	    localGeneralPath4.moveTo(x0,yZero );
	    
	    
	    // the indicator is currently below the threshold
	    if (v<paramDouble1) {
	    	localGeneralPath4.lineTo(x0, j); // we draw the negative background
	    } else  {
	    	localGeneralPath3.lineTo(x0, j); // we draw the positive background
	    	
	    }
	    for (int m = i+1 ; m < this.endIndex ; m++) {
	        if (this.chart.isGap(m)) {
	          if (k > paramInt2 + paramInt1) {
	            int n = getPixelX(m);
	            int i1 = valueToY(paramDataset.get(k - paramInt1));
	            
	            
	            d2 = paramDataset.get(k - paramInt1);
	            if ((paramDataset.get(k - paramInt1) < paramDouble1) && (paramArrayOfColor.length > 1)) {
	            	
	            	// change from positive to negative
	      	      if (paramDataset.get(k - paramInt1 - 1) >= paramDouble1) 	          
	      	      {
	      	            double d3 = localGeneralPath2.getCurrentPoint().getX();
	      	            d3 += (n - d3) / 2.0D;
	      	            
              	        localGeneralPath1.lineTo((float)d3, yZero);   // close the current positive segment
              	        localGeneralPath2.moveTo((float)d3, yZero);  // begin the negative segment
              	        
              	      localGeneralPath3.lineTo((float)d3, yZero);   // close the positive background
              	        localGeneralPath4.moveTo((float)d3, yZero);  // begin the negative background
              	        
	      	            localGeneralPath1.moveTo(n, i1);
	      	            localGeneralPath2.lineTo(n, i1);
	      	          
	      	          
	      	          localGeneralPath3.moveTo(n, i1);
	      	          localGeneralPath4.lineTo(n, i1);
	      	          bool2 = true;
	      	          bool1 = true;
	      	          bool4 = true;
	      	          bool3 = true;
	      	          
	      	        }  else   {
	      	        	// continue the line in the negative range
	      	        	
	      	          localGeneralPath1.moveTo(n, i1);
	      	          localGeneralPath2.lineTo(n, i1);
	      	          
	      	          localGeneralPath3.moveTo(n, i1);
	      	          localGeneralPath4.lineTo(n, i1);
	      	          bool2 = true;
	      	          bool4 = true;
	      	         
	      	      }
	      
	      	      } else if (paramDataset.get(k - paramInt1 - 1) < paramDouble1) {
              
	      	    	// change from negative to positive
                  double d3 = localGeneralPath2.getCurrentPoint().getX();
                  d3 += (n - d3) / 2.0D;
                  
                  localGeneralPath1.moveTo((float)d3, yZero);   // begin a new positive segment
	      	        localGeneralPath2.lineTo((float)d3, yZero); // close the negative segment
	      	        
	      	        
	      	        localGeneralPath3.moveTo((float)d3, yZero);   // begin a new positive background segment
	      	        localGeneralPath4.lineTo((float)d3, yZero); // close the negative background
	      	        
	      	        
	      	        

                  localGeneralPath1.lineTo(n, i1);  // continue the line up to the current bar
                  localGeneralPath2.moveTo(n, i1);
                  
		      	    localGeneralPath3.lineTo(n, i1);  // continue the background up to the current bar
		      	    localGeneralPath4.moveTo(n, i1);
	      	       
                  bool1 = true;
	      	        bool2 = true;
	      	        bool3 = true;
	      	        bool4 = true;
	      	             	        
	      	      } else    {
	      	    	// still in the positive range, just continue to the current value
	      	    	  localGeneralPath1.lineTo(n, i1);
	      	          localGeneralPath2.moveTo(n, i1);
	      	          
	      	          
	      	          localGeneralPath3.lineTo(n, i1);
	      	          localGeneralPath4.moveTo(n, i1);
	      	          
	      	          
	      	          
	      	          bool1 = true;
	      	          bool3 = true;
	      	        
	      	      }
		        
	          }
	           
	          k++;
	        }
	      }
	      if (d2 < paramDouble1) {
	    	  // end the last segment in the negative section
	        localGeneralPath4.lineTo((float)localGeneralPath4.getCurrentPoint().getX(), yZero);
	        
	        bool4 = true;
	      }
	      else {
	        // end the last segment in the positive section
	        localGeneralPath3.lineTo((float)localGeneralPath3.getCurrentPoint().getX(), yZero);
	        
	        bool3 = true;
	      }
	      
	      if (bool1 != false) {
	    	    g.setColor(paramArrayOfColor[0]);
    	    	g.draw(localGeneralPath1);
    	    	if ( bool3==true)
    	    	    {
    	    	    	localGeneralPath3.closePath();
    	    	    	g.setColor( paramArrayOfColor[2]);
    	    	    	  g.fill(localGeneralPath3);

    	    	    }
	        
	      }
	      if (bool2 != false)
	    	  {
	    	  g.setColor(paramArrayOfColor[1]);
	    	  g.draw(localGeneralPath2);
	    	  
	    	  
	    	  if ( bool4==true)
	    	    {
	    	    	localGeneralPath4.closePath();
	    	    	g.setColor( paramArrayOfColor[3]);
	    	    	  g.fill(localGeneralPath4);

	    	    }
	    	  
	    	  }     
	    
	  }

  @Override
  public void initColors() {
    seriesColors = new Color[4];
    seriesColors[0] = chart.getColor((short) 316);
    seriesColors[1] = chart.getColor((short) 317);
    seriesColors[2] = chart.getColor((short) 318);
    seriesColors[3] = chart.getColor((short) 319);

    if (popupWindow != null) {
      popupWindow.refresh();
    }
  }

  public void resetDefaults() {
    longPeriod = 15;
    shortPeriod = 5;
    upperThreshold = 0.018;
    lowerThreshold = 0.014;
    span = Math.max(longPeriod, shortPeriod);
    onChanged(Series.EVENT_RESET);
  }

  @Override
  public void setData(Vector paramVector) {
    longPeriod = ParamDescriptor.getInt(paramVector, 0);
    shortPeriod = ParamDescriptor.getInt(paramVector, 1);
    upperThreshold = ParamDescriptor.getDouble(paramVector, 2);
    lowerThreshold = ParamDescriptor.getDouble(paramVector, 3);
    span = Math.max(longPeriod, shortPeriod);
    seriesColors[0] = ParamDescriptor.removeColor(paramVector, 4);
    seriesColors[1] = ParamDescriptor.removeColor(paramVector, 4);
    seriesColors[2] = ParamDescriptor.removeColor(paramVector, 4);
    seriesColors[3] = ParamDescriptor.removeColor(paramVector, 4);
    onChanged(Series.EVENT_RESET);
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
      Dataset localDataset1 = dataSource.getDataset(0);
      Dataset localDataset2 = dataSource.getDataset(1);
      Dataset localDataset3 = dataSource.getDataset(2);
      Dataset localDataset4 = dataSource.getDataset(3);
      calculators = new Calculator[1];
      calculators[0] = new ThresholdSignal(new Dataset[] {
                                        localDataset1, localDataset2,
                                        localDataset3, localDataset4}, span,
          longPeriod,
          shortPeriod, upperThreshold, lowerThreshold);
    }
    else if (paramObject.equals(Series.EVENT_RESET)) {
      Dataset localDataset1 = dataSource.getDataset(0);
      Dataset localDataset2 = dataSource.getDataset(1);
      Dataset localDataset3 = dataSource.getDataset(2);
      Dataset localDataset4 = dataSource.getDataset(3);
      calculators[0].reset(new Dataset[] {
                           localDataset1, localDataset2, localDataset3,
                           localDataset4});
    }
    else if (paramObject.equals(Series.EVENT_NEW_BAR)) {
      calculators[0].add(new double[] {
                         dataSource.getValue(dataSource.getSize() - 1, 0),
                         dataSource.getValue(dataSource.getSize() - 1, 1),
                         dataSource.getValue(dataSource.getSize() - 1, 2),
                         dataSource.getValue(dataSource.getSize() - 1, 3)});
    }
    else if (paramObject.equals(Series.EVENT_UPDATE)) {
      calculators[0].replaceLast(new double[] {
                                 dataSource.getValue(dataSource.getSize() - 1,
          0),
                                 dataSource.getValue(dataSource.getSize() - 1,
          1),
                                 dataSource.getValue(dataSource.getSize() - 1,
          2),
                                 dataSource.getValue(dataSource.getSize() - 1,
          3)});
    } // else ignore
    empty = (!calculators[0].isReady());
    onDataChanged();
  }

  @Override
  protected void drawGrid(Graphics2D paramGraphics2D) {
    if (this.span > this.lastIndex) {
      return;
    }
    paramGraphics2D.setFont(Util.mediumFont);
    double[] arrayOfDouble1 = new double[3];
    arrayOfDouble1[0] = this.minValue;
    arrayOfDouble1[1] = 0.0;
    arrayOfDouble1[2] = this.maxValue;
    String[] price_formated=null;
    String[] arrayOfString2 = null;
    price_formated = formatLabels(arrayOfDouble1, 0);
    double[] arrayOfDouble2 = new double[1];
    arrayOfDouble2[0] =
        calculators[0].getData()[0].get(lastIndex - this.span);
    super.drawPriceAxis(paramGraphics2D, arrayOfDouble1, price_formated, arrayOfDouble2,
                  formatLabels(arrayOfDouble2, 0),
                  seriesColors);

    return;
  }

  @Override
  protected int[] measureRow(Graphics2D paramGraphics2D, int paramInt1,
                             int paramInt2, int paramInt3) {
    String str1 = formatter.getText(LabelKeys.crossoverTitle);
    String[] arrayOfString = new String[1];
    double[] arrayOfDouble = new double[1];
    Color[] array=new Color[2];
    if (paramInt1 >= this.span - 1) {
      array[0] = this.chart.getColor((short) 1);
      arrayOfString[0] = 
          xorDecode("");
      arrayOfDouble[0] = this.calculators[0].getData()[0].get(paramInt1 -
          this.span + 1);
      if (arrayOfDouble[0] >= 0.0) {
    	  array[1] = this.seriesColors[0];
      }   else {
    	  array[1] = this.seriesColors[1];
      }

    }
    int i = drawSeriesLabel(paramGraphics2D, paramInt2, paramInt3, str1,
                           arrayOfString, arrayOfDouble, array, 0);
    return new int[] {
        i};
  }

  @Override
  protected void restoreState(HashMap paramHashMap) {
    longPeriod = ( (Integer) paramHashMap.get(ConfigKeys.settingCode20000)).intValue();
    shortPeriod = ( (Integer) paramHashMap.get(ConfigKeys.settingCode20001)).intValue();
    upperThreshold = ((Double)paramHashMap.get(ConfigKeys.settingCode20002)).doubleValue();
    lowerThreshold = ((Double)paramHashMap.get(ConfigKeys.settingCode20003)).doubleValue();
    seriesColors = toColorArray(paramHashMap.get(ConfigKeys.settingCode20004));
    span = Math.max(longPeriod, shortPeriod);
    calculators = null;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  protected HashMap buildState() {
    HashMap localHashMap = new HashMap();
    localHashMap.put(ConfigKeys.settingCode20000, new Integer(longPeriod));
    localHashMap.put(ConfigKeys.settingCode20001, new Integer(shortPeriod));
    localHashMap.put(ConfigKeys.settingCode20002, new Double(upperThreshold));
    localHashMap.put(ConfigKeys.settingCode20003, new Double(lowerThreshold));
    localHashMap.put(ConfigKeys.settingCode20004, Arrays.asList(seriesColors));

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
	         case 0: arr[i] = (char)(arr[i] ^ 13); break;
	         case 1: arr[i] = (char)(arr[i] ^ 100); break;
	         case 2: arr[i] = (char)(arr[i] ^ 61); break;
	         case 3: arr[i] = (char)(arr[i] ^ 12); break;
	         default: arr[i] = (char)(arr[i] ^ 76); 
	         
	      }
	    }
	    return new String(arr);
	  }
  
  
}
