/*
 * Plots one line that a CrossCounter calculator computes from a single source column, index 3 by
 * default. Output element k belongs to bar k + lag + period - 1, and getRowAt, measureRow and
 * paintData shift bar indices by that amount. onChanged builds, resets, extends or updates the
 * calculator as chart events arrive, then feeds the overlay. getSubItems offers the line color
 * followed by the calculator's own parameters, which setData reads back by position.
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

public class LaggedIndicator
    extends BaseIndicator {
  /**
   * Together, lag and period set the warm-up: with the defaults 40 and 10, the first value sits at
   * bar 49.
   */
  private int lag;
  private int period;
  /**
   * Selects the dataSource column that feeds the calculator. Only resetDefaults sets it, and it is
   * not saved in the state.
   */
  private int sourceIndex;

  public LaggedIndicator(ChartContext context) {
    super(context, 229);
    initColors();
    resetDefaults();
  }

@Override
public PlotPoint getRowAt(int index) {
  // For example, bar 60 reads element 60 - 49 = 11, and earlier bars show NaN.
  if (this.empty)
    return null;
  String title = this.formatter.getText(LabelKeys.laggedTitle);
  String[] labels = new String[1];
  double[] price_values = new double[1];
  Color price_colors[] = new Color[2];
  price_colors[0] = this.chart.getColor((short)1);

  labels[0] = 
      String.valueOf(xorDecode(""));
  price_colors[1] = this.seriesColors[0];
  if (index >= this.lag + this.period - 1) {
    price_values[0] = this.calculators[0].getData()[0].get(index - (this.lag + this.period -
        1));
  }
  else
    price_values[0] = (0.0D / 0.0D);

  return new PlotPoint(title, labels, formatLabels(price_values, 0), price_colors);
}

  @Override
  public Vector getSubItems() {
    Vector params = new Vector();
    params.addElement(new ParamDescriptor(formatter.getText(LabelKeys.laggedColor),
                                         new ColorProperty(chart.getColor(
        (short) 257), true),
                                         new ColorProperty(seriesColors[0],
        true)));

    // setData expects lag and period to be the first two calculator parameters after the color.
    params.addAll(calculators[0].getParameters());

    return params;
  }

  @Override
  protected void paintData(Graphics2D g) { 
	  // The distance of lag + period - 1 places element 0 on its bar.
	  drawLineSeries(g,calculators[0].getData()[0],this.lag+ this.period - 1,minValue,maxValue,seriesColors);
}

  @Override
  public void initColors() {
    seriesColors = new Color[1];
    seriesColors[0] = chart.getColor((short) 257);
  }

  public void resetDefaults() {
    // Defaults are set before the reset because onChanged builds the calculator from these fields.
    lag = 40;
    period = 10;
    sourceIndex = 3;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  public void setData(Vector params) {
    // The color is removed first, so the calculator's settings then start at index 0. The
    // calculator is kept and receives the params through configure.
    seriesColors[0] = ParamDescriptor.removeColor(params, 0);
    lag = ParamDescriptor.getInt(params, 0);
    this.period = ParamDescriptor.getInt(params, 1);
    calculators[0].configure(params);
    empty = (!calculators[0].isReady());
    onDataChanged();
  }
  
  @Override
  protected void onChanged(Object event) {
    // A null event only clears empty. Other events build the calculator or pass it the newest
    // source value, then recompute empty.
    if (event == null) {
      empty = false;
      return;
    }
    empty = true;
    if (!allDatasetsReady()) {
      Dataset source = dataSource.getDataset(this.sourceIndex);
      this.calculators = new Calculator[1];
      calculators[0] = new CrossCounter( new Dataset[] {
          source}, this.lag, this.period );
    }
    else if (event.equals(Series.EVENT_RESET)) {
      Dataset source = dataSource.getDataset(this.sourceIndex );
      calculators[0].reset(new Dataset[] {source});
    }
    else if (event.equals(Series.EVENT_NEW_BAR)) {
      calculators[0].add(new double[] {
                         dataSource.getValue(dataSource.getSize() - 1,
                                             this.sourceIndex)});
    }
    else if (event.equals(Series.EVENT_UPDATE)) {
      calculators[0].replaceLast(new double[] {
                                 dataSource.getValue(dataSource.getSize() - 1,
          this.sourceIndex)});
    } // else ignore
    empty = (!calculators[0].isReady());
    onDataChanged();
  }

  @Override
  protected void drawGrid(Graphics2D g) {
    // Needs at least lag + period bars. For example, the defaults with lastIndex 100 read element
    // 50.
    if ((empty) || (this.lag + this.period > this.lastIndex)) {
      return;
    }
    g.setFont(Util.mediumFont);
    double price_values[] = new double[ 2];
    price_values[0] =  this.minValue ;
    price_values[1] =  this.maxValue ;
        
    
    double[] lastValues = new double[1];
    String[] labels = null;
    labels=formatLabels(price_values, 0);
    lastValues[0] = this.calculators[0].getData()[0].get(
        lastIndex - (this.lag + this.period));
   
    
    super.drawPriceAxis(g, price_values, labels, lastValues,
                  formatLabels(lastValues, 0), this.seriesColors);

  }

  @Override
  protected int[] measureRow(Graphics2D g, int index,
                             int x, int y) {
    // Before bar lag + period - 1, the label, value and colors stay unset.
    String title = formatter.getText(LabelKeys.laggedTitle);
    String[] labels = new String[1];
    double[] values = new double[1];
    Color[] price_colors = new Color[2];
    if (index >= this.lag + this.period - 1) {
      price_colors[0] = this.chart.getColor((short) 1);
      labels[0] = 
          String.valueOf("");
      values[0] = this.calculators[0].getData()[0].get(index -
          (this.lag + this.period - 1));
      
      price_colors[1] = this.seriesColors[0];
      

    }
    int width = drawSeriesLabel(g, x, y, title,
                           labels, values, price_colors, 0);
    return new int[] {
        width};
  }

  @Override
  protected void restoreState(HashMap state) {
    // Keys differ from CrossoverIndicator's: here 20000 holds the colors, 20001 the lag and 20002
    // the period. The calculator is dropped before the reset event.
    seriesColors = toColorArray(state.get(ConfigKeys.settingCode20000));
    this.lag = ((Integer) state.get(ConfigKeys.settingCode20001)).intValue();
    this.period = ( (Integer) state.get(ConfigKeys.settingCode20002)).intValue();
    calculators = null;
    onChanged(Series.EVENT_RESET);
  }

  @Override
  protected HashMap buildState() {
    // The colors are stored as a list view backed by seriesColors.
    HashMap state = new HashMap();
    state.put(ConfigKeys.settingCode20000, Arrays.asList(seriesColors));
    state.put(ConfigKeys.settingCode20001, new Integer(this.lag));
    state.put(ConfigKeys.settingCode20002, new Integer(this.period));

    return state;
  }

  @Override
  protected void onDataChanged() {
    // Does nothing until the chart has data, then feeds the overlay if one is attached.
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
