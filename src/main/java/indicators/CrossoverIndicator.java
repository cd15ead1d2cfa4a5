/*
 * Plots one signed series that a ThresholdSignal calculator computes from datasets 0 to 3 (open,
 * high, low, close). The line and the area between it and zero get one pair of colors above zero
 * and another pair below. onChanged keeps the single calculator in step with chart events, then
 * recomputes empty and feeds the overlay. Output element k belongs to bar k + span - 1, so
 * getRowAt, measureRow and paintData shift bar indices by that amount. getSubItems, setData,
 * buildState and restoreState all carry the same two periods, two thresholds and four colors.
 */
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
  /**
   * Both periods go to ThresholdSignal when it is built, and the larger of the two sets span.
   */
  private int longPeriod;
  private int shortPeriod;
  /**
   * These values reach only the calculator; the drawing code splits the colors at 0.0.
   */
  private double upperThreshold = 0.0;
  private double lowerThreshold = 0.0;
  /**
   * Kept at max(longPeriod, shortPeriod) by resetDefaults, setData and restoreState. With the
   * defaults 15 and 5 it is 15, so the first plotted bar is index 14.
   */
  private int span;

  public CrossoverIndicator(ChartContext context) {
    // The colors must exist before resetDefaults fires the first reset event, which builds the
    // calculator.
    super(context, 241);
    initColors();
    resetDefaults();
  }

/**
 * Builds the data-window row for bar i from output element i - span + 1. For example, with span
 * 15, bar 20 reads element 6. The second color is the above color for values >= 0 and the below
 * color otherwise.
 */
@Override
public PlotPoint getRowAt(int i) {
 if (this.empty)
   return null;
 String title = this.formatter.getText(LabelKeys.crossoverTitle);
 String[] labels = new String[1];
 double[] values = new double[1];
 Color[] colors=new Color[2];
 colors[0]=this.chart.getColor((short)1);

    labels[0] =
       xorDecode("");
 values[0] = this.calculators[0].getData()[0].get(i - this.span + 1);
 if (values[0] >= 0.0) {
	 colors[1] = this.seriesColors[0];
 }   else  {
	 colors[1] = this.seriesColors[1];
 }
 
 
 // Bars before span - 1 have no output, so their value is shown as NaN.
 if (i < this.span - 1)
   values[0] = (0.0D / 0.0D);
 return new PlotPoint(title, labels, formatLabels(values, 0), colors);
}

  /**
   * Each descriptor pairs a default with the current value: the periods default to 15 and 5, the
   * thresholds to 0.018 and 0.014, and the colors to chart colors 316 to 319. setData reads these
   * entries back by position, so this order and setData's order must change together.
   */
  @Override
  public Vector getSubItems() {
    Vector params = new Vector();

    params.addElement(new ParamDescriptor(formatter.getText(LabelKeys.crossoverLongPeriod),
                                         new IntRange(15, 1,
        Integer.MAX_VALUE),
                                         new IntRange(longPeriod, 1,
        Integer.MAX_VALUE)));

    params.addElement(new ParamDescriptor(formatter.getText(LabelKeys.crossoverShortPeriod),
                                         new IntRange(5, 1,
        Integer.MAX_VALUE),
                                         new IntRange(shortPeriod, 1,
        Integer.MAX_VALUE)));

    // Double.MIN_VALUE is the smallest positive double, so the allowed range starts just above
    // zero.
    params.addElement(new ParamDescriptor(formatter.getText(LabelKeys.crossoverUpperThreshold),
                                         new DoubleRange(0.018, Double.MIN_VALUE,
        Double.MAX_VALUE),
                                         new DoubleRange(upperThreshold,
        Double.MIN_VALUE,
        Double.MAX_VALUE)));

    params.addElement(new ParamDescriptor(formatter.getText(LabelKeys.crossoverLowerThreshold),
                                         new DoubleRange(0.014, Double.MIN_VALUE,
        Double.MAX_VALUE),
                                         new DoubleRange(lowerThreshold,
        Double.MIN_VALUE,
        Double.MAX_VALUE)));

    params.addElement(new ParamDescriptor(formatter.getText(LabelKeys.crossoverAboveColor),
                                         new ColorProperty(chart.getColor(
        (short) 316),
        true),
                                        new ColorProperty(seriesColors[0],
        true)));

    params.addElement(new ParamDescriptor(formatter.getText(LabelKeys.crossoverBelowColor),
                                         new ColorProperty(chart.getColor(
        (short) 317),
        true),
                                         new ColorProperty(seriesColors[1],
        true)));

    params.addElement(new ParamDescriptor(formatter.getText(LabelKeys.crossoverAboveFillColor),
                                         new ColorProperty(chart.getColor(
        (short) 318),
        true),
                                         new ColorProperty(seriesColors[2],
        true)));

    params.addElement(new ParamDescriptor(formatter.getText(LabelKeys.crossoverBelowFillColor),
                                         new ColorProperty(chart.getColor(
        (short) 319),
        true),
                                         new ColorProperty(seriesColors[3],
        true)));

    return params;
  }

  @Override
  protected void paintData(Graphics2D g) {
    // The distance of span - 1 maps element 0 onto bar span - 1. Threshold 0.0 splits the colors,
    // and the array order is above line, below line, above fill, below fill.
    drawLineSeriesOffset( g, calculators[ 0 ].getData()[ 0 ], this.span - 1, 0, 0.0, 0.0, new Color[] {
      	            this.seriesColors[ 0 ],this.seriesColors[ 1 ] ,this.seriesColors[ 2 ], this.seriesColors[ 3 ]

      	          } );
    
  }

  /*
   * Uses 4 colors: the first 2 draw the line above and below the threshold,
   * the last 2 fill the background between the line and zero.
   */
  @Override
  protected void drawLineSeriesOffset(Graphics2D g, Dataset dataset,
                                      int distance, int offset,
                                      double threshold, double high,
                                      Color[] colors) {
	    // Draws nothing unless there are more bars than distance. It builds four GeneralPaths
	    // together: a stroke and a fill for each side of the threshold. At each crossing it
	    // extends the paths of one side and only moves the other side's paths, so each side shows
	    // just its own segments.
	    if ((this.lastIndex <= distance) || (dataset == null))
	      return;
	    // plotIndex counts the positions chart.isGap marks, starting from firstIndex, and element
	    // plotIndex - distance belongs to that position. If the start still lies inside the
	    // leading distance + offset bars, element offset supplies the first value.
	    int plotIndex = this.firstIndex;
	    double currentValue;
	    if (plotIndex >= distance + offset)
	      currentValue = dataset.get(plotIndex - distance);
	    else {
	      currentValue = dataset.get(offset);
	    }
	    double v=currentValue;
	    int y0 = valueToY(currentValue);
	    // Moves i to the first marked position whose plotIndex has reached offset + distance,
	    // stopping at endIndex. Each marked position passed on the way advances plotIndex.
	    int i = this.startIndex;
	    while ((!this.chart.isGap(i)) || (plotIndex < offset + distance)) {
	      if (i >= this.endIndex)
	        break;
	      if (this.chart.isGap(i))
	        plotIndex++;
	      i++;
	    }
	    int x0 = getPixelX(i);
	    // plotIndex now points at the position the loop below draws first.
	    plotIndex++;
	    GeneralPath abovePath = new GeneralPath();
	    GeneralPath belowPath = new GeneralPath();
	    GeneralPath aboveFill = new GeneralPath();
	    GeneralPath belowFill = new GeneralPath();
	    
	    // line above / below the threshold was drawn
	    boolean aboveDrawn = false;
	    boolean belowDrawn = false;
	    
	    // background above / below the threshold is filled
	    boolean aboveFilled = false;
	    boolean belowFilled = false;

	    // Both fills start on the zero line, so each one outlines the area between the series and
	    // zero.
	    int yZero=valueToY(0.0);

	    // Both strokes start at the first point, but only the side that later receives lineTo
	    // calls leaves a visible line.
	    abovePath.moveTo(x0,y0 );
	    belowPath.moveTo(x0,y0 );
	    
	    aboveFill.moveTo(x0,yZero );
	    belowFill.moveTo(x0,yZero );
	    
	    
	    // the indicator is currently below the threshold
	    if (v<threshold) {
	    	// The sign of the starting value decides which fill draws its first edge from zero up
	    	// to the point.
	    	belowFill.lineTo(x0, y0); // we draw the negative background
	    } else  {
	    	aboveFill.lineTo(x0, y0); // we draw the positive background
	    	
	    }
	    // Only marked positions produce points. plotIndex advances only on those, which keeps data
	    // elements and screen positions aligned.
	    for (int m = i+1 ; m < this.endIndex ; m++) {
	        if (this.chart.isGap(m)) {
	          // The crossing tests below read element plotIndex - distance - 1, so the first
	          // marked position after the start only advances plotIndex.
	          if (plotIndex > offset + distance) {
	            int x1 = getPixelX(m);
	            int y1 = valueToY(dataset.get(plotIndex - distance));
	            
	            
	            currentValue = dataset.get(plotIndex - distance);
	            if ((dataset.get(plotIndex - distance) < threshold) && (colors.length > 1)) {
	            	
	            	// change from positive to negative
	      	      if (dataset.get(plotIndex - distance - 1) >= threshold) 	          
	      	      {
	      	            // The crossing is placed halfway between the previous x and x1, on the
	      	            // zero line. For example, a previous x of 100 and x1 of 110 give midX 105.
	      	            // belowPath's current point serves as the previous x because every step
	      	            // moves or extends both paths to the same x.
	      	            double midX = belowPath.getCurrentPoint().getX();
	      	            midX += (x1 - midX) / 2.0D;
	      	            
              	        abovePath.lineTo((float)midX, yZero);   // close the current positive segment
              	        belowPath.moveTo((float)midX, yZero);  // begin the negative segment
              	        
              	      aboveFill.lineTo((float)midX, yZero);   // close the positive background
              	        belowFill.moveTo((float)midX, yZero);  // begin the negative background
              	        
	      	            // Past the crossing, the above paths jump to the new point without
	      	            // drawing, and the below paths draw to it.
	      	            abovePath.moveTo(x1, y1);
	      	            belowPath.lineTo(x1, y1);
	      	          
	      	          
	      	          aboveFill.moveTo(x1, y1);
	      	          belowFill.lineTo(x1, y1);
	      	          // Both sides now hold segments, so both are stroked and filled at the end.
	      	          belowDrawn = true;
	      	          aboveDrawn = true;
	      	          belowFilled = true;
	      	          aboveFilled = true;
	      	          
	      	        }  else   {
	      	        	// continue the line in the negative range
	      	        	
	      	          abovePath.moveTo(x1, y1);
	      	          // Still below: only the below paths draw, and the above paths follow with
	      	          // moveTo so they stay at the current x.
	      	          belowPath.lineTo(x1, y1);
	      	          
	      	          aboveFill.moveTo(x1, y1);
	      	          belowFill.lineTo(x1, y1);
	      	          belowDrawn = true;
	      	          belowFilled = true;
	      	         
	      	      }
	      
	      	      } else if (dataset.get(plotIndex - distance - 1) < threshold) {
              
	      	    	// change from negative to positive
                  double midX = belowPath.getCurrentPoint().getX();
                  // This uses the same halfway placement as a downward crossing. For example, a
                  // previous x of 40 and x1 of 50 give 45.
                  midX += (x1 - midX) / 2.0D;
                  
                  abovePath.moveTo((float)midX, yZero);   // begin a new positive segment
	      	        belowPath.lineTo((float)midX, yZero); // close the negative segment
	      	        
	      	        
	      	        aboveFill.moveTo((float)midX, yZero);   // begin a new positive background segment
	      	        belowFill.lineTo((float)midX, yZero); // close the negative background
	      	        
	      	        
	      	        

                  abovePath.lineTo(x1, y1);  // continue the line up to the current bar
                  belowPath.moveTo(x1, y1);
                  
		      	    aboveFill.lineTo(x1, y1);  // continue the background up to the current bar
		      	    belowFill.moveTo(x1, y1);
	      	       
                  aboveDrawn = true;
	      	        belowDrawn = true;
	      	        aboveFilled = true;
	      	        belowFilled = true;
	      	             	        
	      	      } else    {
	      	    	// still in the positive range, just continue to the current value
	      	    	  abovePath.lineTo(x1, y1);
	      	          // The below paths only move along, so their current point stays at this x
	      	          // for the next crossing's midX.
	      	          belowPath.moveTo(x1, y1);
	      	          
	      	          
	      	          aboveFill.lineTo(x1, y1);
	      	          belowFill.moveTo(x1, y1);
	      	          
	      	          
	      	          
	      	          aboveDrawn = true;
	      	          aboveFilled = true;
	      	        
	      	      }
		        
	          }
	           
	          // Advances once per marked position, including positions that drew nothing.
	          plotIndex++;
	        }
	      }
	      // currentValue holds the last value drawn, or the start value if none was drawn. The
	      // fill on that side is finished by dropping from the last x to the zero line.
	      if (currentValue < threshold) {
	    	  // end the last segment in the negative section
	        belowFill.lineTo((float)belowFill.getCurrentPoint().getX(), yZero);
	        
	        belowFilled = true;
	      }
	      else {
	        // end the last segment in the positive section
	        aboveFill.lineTo((float)aboveFill.getCurrentPoint().getX(), yZero);
	        
	        aboveFilled = true;
	      }
	      
	      // The above side uses colors[0] for its stroke and colors[2] for its fill, and the below
	      // side uses colors[1] and colors[3]. Each stroke is drawn before its fill.
	      if (aboveDrawn != false) {
	    	    g.setColor(colors[0]);
    	    	g.draw(abovePath);
    	    	if ( aboveFilled==true)
    	    	    {
    	    	    	// Filling closes every subpath implicitly; closePath ends the last subpath
    	    	    	// explicitly.
    	    	    	aboveFill.closePath();
    	    	    	g.setColor( colors[2]);
    	    	    	  g.fill(aboveFill);

    	    	    }
	        
	      }
	      if (belowDrawn != false)
	    	  {
	    	  g.setColor(colors[1]);
	    	  g.draw(belowPath);
	    	  
	    	  
	    	  if ( belowFilled==true)
	    	    {
	    	    	belowFill.closePath();
	    	    	g.setColor( colors[3]);
	    	    	  g.fill(belowFill);

	    	    }
	    	  
	    	  }     
	    
	  }

  @Override
  public void initColors() {
    // The order must match the indexes drawLineSeriesOffset reads: above line, below line, above
    // fill, below fill. An open popup is refreshed so it shows the new colors.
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
    // span is recomputed before the reset because onChanged passes it to the calculator when it
    // builds one.
    longPeriod = 15;
    shortPeriod = 5;
    upperThreshold = 0.018;
    lowerThreshold = 0.014;
    span = Math.max(longPeriod, shortPeriod);
    onChanged(Series.EVENT_RESET);
  }

  @Override
  public void setData(Vector params) {
    // Entries are read in getSubItems order. Index 4 is read four times, which returns the four
    // colors in order only if each removeColor call takes out the entry it reads.
    longPeriod = ParamDescriptor.getInt(params, 0);
    shortPeriod = ParamDescriptor.getInt(params, 1);
    upperThreshold = ParamDescriptor.getDouble(params, 2);
    lowerThreshold = ParamDescriptor.getDouble(params, 3);
    span = Math.max(longPeriod, shortPeriod);
    seriesColors[0] = ParamDescriptor.removeColor(params, 4);
    seriesColors[1] = ParamDescriptor.removeColor(params, 4);
    seriesColors[2] = ParamDescriptor.removeColor(params, 4);
    seriesColors[3] = ParamDescriptor.removeColor(params, 4);
    // The reset hands the current datasets to the existing calculator. configure then applies the
    // new params, and empty follows the calculator's readiness.
    onChanged(Series.EVENT_RESET);
    calculators[0].configure(params);
    empty = (!calculators[0].isReady());
    onDataChanged();
  }

  @Override
  protected void onChanged(Object event) {
    // A null event only clears empty. Any other event first marks the indicator empty and then
    // builds, resets, extends or updates the calculator. Unknown events change nothing but still
    // recompute empty and notify the overlay.
    if (event == null) {
      empty = false;
      return;
    }
    empty = true;
    if (!allDatasetsReady()) {
      Dataset open = dataSource.getDataset(0);
      Dataset high = dataSource.getDataset(1);
      Dataset low = dataSource.getDataset(2);
      Dataset close = dataSource.getDataset(3);
      // This class keeps a single calculator, and every method reads only calculators[0] and its
      // first output series.
      calculators = new Calculator[1];
      calculators[0] = new ThresholdSignal(new Dataset[] {
                                        open, high,
                                        low, close}, span,
          longPeriod,
          shortPeriod, upperThreshold, lowerThreshold);
    }
    else if (event.equals(Series.EVENT_RESET)) {
      Dataset open = dataSource.getDataset(0);
      Dataset high = dataSource.getDataset(1);
      Dataset low = dataSource.getDataset(2);
      Dataset close = dataSource.getDataset(3);
      calculators[0].reset(new Dataset[] {
                           open, high, low,
                           close});
    }
    else if (event.equals(Series.EVENT_NEW_BAR)) {
      // A new bar appends the newest bar's four values, in the same order as the datasets.
      calculators[0].add(new double[] {
                         dataSource.getValue(dataSource.getSize() - 1, 0),
                         dataSource.getValue(dataSource.getSize() - 1, 1),
                         dataSource.getValue(dataSource.getSize() - 1, 2),
                         dataSource.getValue(dataSource.getSize() - 1, 3)});
    }
    else if (event.equals(Series.EVENT_UPDATE)) {
      // An update to the newest bar replaces the last input instead of adding another.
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
  protected void drawGrid(Graphics2D g) {
    // Draws axis labels for min, zero and max and marks the latest output value. It waits for more
    // than span bars; for example, span 15 and lastIndex 100 read element 85.
    if (this.span > this.lastIndex) {
      return;
    }
    g.setFont(Util.mediumFont);
    double[] axisValues = new double[3];
    axisValues[0] = this.minValue;
    axisValues[1] = 0.0;
    axisValues[2] = this.maxValue;
    String[] price_formated=null;
    String[] unusedLabels = null;
    price_formated = formatLabels(axisValues, 0);
    double[] lastValues = new double[1];
    lastValues[0] =
        calculators[0].getData()[0].get(lastIndex - this.span);
    super.drawPriceAxis(g, axisValues, price_formated, lastValues,
                  formatLabels(lastValues, 0),
                  seriesColors);

    return;
  }

  @Override
  protected int[] measureRow(Graphics2D g, int index,
                             int x, int y) {
    // Draws the legend entry for bar index and returns the end x in a one-element array. Before
    // bar span - 1, the label, value and colors stay unset.
    String title = formatter.getText(LabelKeys.crossoverTitle);
    String[] labels = new String[1];
    double[] values = new double[1];
    Color[] colors=new Color[2];
    if (index >= this.span - 1) {
      colors[0] = this.chart.getColor((short) 1);
      labels[0] = 
          xorDecode("");
      values[0] = this.calculators[0].getData()[0].get(index -
          this.span + 1);
      if (values[0] >= 0.0) {
    	  colors[1] = this.seriesColors[0];
      }   else {
    	  colors[1] = this.seriesColors[1];
      }

    }
    int endX = drawSeriesLabel(g, x, y, title,
                           labels, values, colors, 0);
    return new int[] {
        endX};
  }

  @Override
  protected void restoreState(HashMap state) {
    // Keys must match buildState: 20000 holds the long period, 20001 the short period, 20002 and
    // 20003 the thresholds, and 20004 the colors. A missing key makes get return null, and the
    // unboxing then throws.
    longPeriod = ( (Integer) state.get(ConfigKeys.settingCode20000)).intValue();
    shortPeriod = ( (Integer) state.get(ConfigKeys.settingCode20001)).intValue();
    upperThreshold = ((Double)state.get(ConfigKeys.settingCode20002)).doubleValue();
    lowerThreshold = ((Double)state.get(ConfigKeys.settingCode20003)).doubleValue();
    seriesColors = toColorArray(state.get(ConfigKeys.settingCode20004));
    span = Math.max(longPeriod, shortPeriod);
    // The calculator built with the old periods is dropped before the reset event.
    calculators = null;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  protected HashMap buildState() {
    // The colors are stored as an Arrays.asList view, which is backed by the seriesColors array
    // and so reflects later element changes.
    HashMap state = new HashMap();
    state.put(ConfigKeys.settingCode20000, new Integer(longPeriod));
    state.put(ConfigKeys.settingCode20001, new Integer(shortPeriod));
    state.put(ConfigKeys.settingCode20002, new Double(upperThreshold));
    state.put(ConfigKeys.settingCode20003, new Double(lowerThreshold));
    state.put(ConfigKeys.settingCode20004, Arrays.asList(seriesColors));

    return state;
  }

  @Override
  protected void onDataChanged() {
    // Does nothing until the chart has data. After that, it hands the first output series and the
    // source size to the overlay, if one is attached.
    if (!chart.hasData()) {
      return;
    }
    if (overlay != null) {
      overlay.setData(calculators[0].getData()[0], null,
                     dataSource.getSize());
    }
  }
  
  /**
   * Returns a copy of str with each char XORed by one of five fixed keys, chosen by position
   * modulo 5. Applying it twice gives back the input.
   */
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
