/*
 * Plots one line that a DecibelFilter calculator computes from dataset 6 together with datasets 1
 * and 2, with output element k belonging to bar k + lag. The static lag field is shared by every
 * instance and passed to the calculator when it is built. onChanged drives the calculator from
 * chart events and then feeds the overlay. Values are shown with three decimals. Only the line
 * color is edited and stored here, and any other params go to configure.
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

public class SmoothedIndicator2
  extends BaseIndicator
{
  /**
   * Being static, this one value serves every instance. Nothing in this class assigns it.
   */
  public static int lag=15;

  public SmoothedIndicator2(ChartContext context )
  {
    super(context, 230);
    initColors();
    resetDefaults();
  }

@Override
public PlotPoint getRowAt(int index) {
 // For example, bar 20 reads element 5, and bars before lag show NaN.
 if (this.empty)
   return null;
 String title = this.formatter.getText(LabelKeys.smoothedTitle);
 String[] labels = new String[1];
 double[] values = new double[1];
 Color[] colors=new Color[2];
 colors[0]=this.chart.getColor((short)1);

 labels[0] =
       String.valueOf(xorDecode(""));
 colors[1]=this.seriesColors[0];
 if (index >= lag)
   values[0] = this.calculators[0].getData()[0].get(index - lag  );
 else
   values[0] = Double.NaN;
 return new PlotPoint(title, labels, formatLabels(values, 3), colors);
}

  @Override
  public Vector getSubItems()
  {
    // Only the color is listed. setData passes whatever remains after removing it to the
    // calculator.
    Vector params = new Vector();
    params.addElement(new ParamDescriptor(formatter.getText(LabelKeys.smoothedColor),
                                         new ColorProperty(chart.getColor(
        (short) 258), true),
                                         new ColorProperty(seriesColors[0],
        true)));

    return params;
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
    // There are no numeric settings to restore, so this only fires the reset that builds or resets
    // the calculator.
    onChanged(Series.EVENT_RESET);
  }

  @Override
  public void setData(Vector params)
  {
    seriesColors[0] = ParamDescriptor.removeColor(params, 0);
    calculators[0].configure(params);
    empty = (!calculators[0].isReady());
    onDataChanged();
  }

  @Override
  protected void onChanged(Object event)
  {
    // A null event only clears empty. For every other event, inputs go in the order dataset 6,
    // then 1, then 2, including appended and replaced bars.
    if (event == null)
    {
      empty = false;
      return;
    }
    empty = true;
    if (!allDatasetsReady()) {
      Dataset median = dataSource.getDataset(6);
      Dataset high = dataSource.getDataset(1);
      Dataset low = dataSource.getDataset(2);
      calculators = new Calculator[1];

      calculators[ 0] = new DecibelFilter( new Dataset[] { median, high, low },
    		  lag );
    }
    else if (event.equals(Series.EVENT_RESET)) {
      Dataset median = dataSource.getDataset(6);
      Dataset high = dataSource.getDataset(1);
      Dataset low = dataSource.getDataset(2);
      calculators[ 0].reset( new Dataset[] {
    		  median, high,
                           low });
    }
    else if (event.equals(Series.EVENT_NEW_BAR)) {
      calculators[0].add( new double[] {
                         dataSource.getValue(dataSource.getSize() - 1, 6 ),
                         
                         dataSource.getValue(dataSource.getSize() - 1, 1),
                         dataSource.getValue(dataSource.getSize() - 1, 2) } );
    }
    else if (event.equals(Series.EVENT_UPDATE)) {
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
  protected void drawGrid(Graphics2D g)
  {
    // Needs more than lag + 1 bars. For example, lag 15 and lastIndex 100 mark element 84.
    if ((empty) || (lag + 1 > lastIndex))
    {
      return;
    }
    g.setFont(Util.mediumFont);
    double[] price_values = new double[3];

    price_values[0] = this.minValue;
    price_values[1] = 6;
    price_values[2] = this.maxValue;


    String[] price_formated=null;
    price_formated = formatLabels(price_values, 3);

    double[] lastValues = new double[1];
    lastValues[0] = calculators[0].getData()[0].get(lastIndex - lag - 1  );
    super.drawPriceAxis(g, price_values, price_formated, lastValues,
                  formatLabels(lastValues, 3),
                  seriesColors);

    return;
  }

  @Override
  protected int[] measureRow(Graphics2D g, int index, int x, int y)
  {
    // Draws the legend entry and returns its end x in a one-element array. Before bar lag, the
    // label, value and colors stay unset.
    String title = formatter.getText(LabelKeys.smoothedTitle);

    String[] price_formated = new String[1];
    double[] values = new double[1];
    Color[] price_colors = new Color[2];
    if (index >= lag  )
    {
      price_colors[0] = this.chart.getColor((short) 1);
      price_formated[0] = String.valueOf(
              xorDecode("")
              );
      values[0] = this.calculators[0].getData()[0].get(index -
          lag  );
      price_colors[1]=this.seriesColors[0];
    }
    int width = drawSeriesLabel(g, x, y, title, price_formated, values, 
                           price_colors, 3);
    return new int[]
      {
      width};
  }

  @Override
  protected void restoreState(HashMap state) {
    // Only the colors are stored, so lag and the calculator settings keep their current values.
    // The calculator is dropped before the reset event.
    seriesColors = toColorArray(state.get(ConfigKeys.settingCode20000));
    calculators = null;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  protected HashMap buildState() {
    HashMap state = new HashMap();
    state.put(ConfigKeys.settingCode20000, Arrays.asList(seriesColors));

    return state;
  }

  @Override
  protected void onDataChanged()
  {
    // Does nothing until the chart has data, then feeds the overlay if one is attached.
    if (!chart.hasData()) {
      return;
    }
    if (overlay != null)
      overlay.setData(calculators[0].getData()[0], null, dataSource.getSize());
  }

  
  
  /**
   * Returns a copy of str with each char XORed by one of five fixed keys, chosen by position
   * modulo 5. Applying it twice gives back the input.
   */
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
