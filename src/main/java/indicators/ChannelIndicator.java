/*
 * Builds a channel-style panel in which one EnvelopeBands2 calculator takes the high, low and
 * close datasets (1, 2 and 3), with a period and a mode, and produces five output series.
 * onChanged builds or updates that calculator for each data event and sets empty from its
 * readiness. measureRow, paintData and getRowAt then read the outputs with startIndex3 as the row
 * offset, using three colors shared by the five lines. getSubItems lists the editable settings,
 * setData applies them, and buildState and restoreState save and reload them.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import com.ixrilio.bean.data.Quote;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class ChannelIndicator extends BaseIndicator
{
  /**
   * Calculation mode handed to EnvelopeBands2. initParams turns any value other than 1 or 2 into
   * 0, and restoreState turns any value outside 0 to 2 into 0.
   */
  private int mode;
  private int period;
  /**
   * Count of leading rows that have no calculator output, reset to period - 1 wherever period is
   * assigned. Row r reads calculator index r - startIndex3, so with period 10 row 9 reads index 0.
   */
  private int startIndex3;
  
  
  public ChannelIndicator(ChartContext chart)
  {
    // initColors runs first because setData writes into the seriesColors array by index.
    // initParams ends by raising a reset, which builds the calculator.
    super(chart, 25);
    initColors();
    initParams();
  }
  
  
  // --------------------------------------------------------------------
  //       Override ChartPanel2
  // --------------------------------------------------------------------
  
  @Override
  public double[] getDataRange()
  {
    // When the chart mode equals MODE_NONE, both bounds are replaced by their natural logarithms.
    // A bound of 0 becomes negative infinity and a negative bound becomes NaN.
    double[] res = super.getDataRange();
    
    // We are in logarithmic mode?
    if (chart.getMode() == ChartContext.MODE_NONE)
    {
      // Yes, apply logarithm to data range
      res[0] = Math.log(res[0]);
      res[1] = Math.log(res[1]);
    }
    
    return res;
  }
  
  
  // Used to initialize the parameters
  public void initParams()
  {
    // The defaults give startIndex3 = 9, and mode 2 passes the check below unchanged.
    period = 10;
    mode = 2;
    startIndex3 = period - 1;
    
    if (mode != 1 && mode != 2)
    {
      mode = 0;
    }
    
    // The reset builds or refreshes the calculator with these defaults.
    onChanged(Series.EVENT_RESET);
  }
  
  
  @Override
  protected void onDataChanged()
  {
  }
  
  
  @Override
  protected void onChanged(Object eventType)
  {
    // A null event only marks the panel as having data and leaves the calculator untouched. Every
    // other event starts from empty, which stays true unless the calculator reports ready at the
    // end.
    if (eventType == null)
    {
      empty = false;
      return;
    }
    else
    {
      empty = true;
    }

    Dataset high, low, close;
    
    // If the datasets are not ready, a new calculator replaces the array. Its inputs are datasets
    // 1, 2 and 3 in that order, which is the same order as the high, low and close values taken
    // from live quotes below.
    if (!allDatasetsReady())
    {
      // Create the datasets on the fly
      high = dataSource.getDataset(1);
      low = dataSource.getDataset(2);
      close = dataSource.getDataset(3);
      
      // Create one calculator and fill it
      calculators = new Calculator[1];
      calculators[0] = new EnvelopeBands2(new Dataset[] {high, low, close}, period, mode);
    }
    else
    {
      // Check event type
      if (eventType.equals(Series.EVENT_RESET))
      {
        // Apply new dataset changes to the calculators
        high = dataSource.getDataset(1);
        low = dataSource.getDataset(2);
        close = dataSource.getDataset(3);
        // Reset keeps the existing calculator and only swaps its input datasets; period and mode
        // are not passed again here.
        calculators[0].reset(new Dataset[] {high, low, close});
      }
      else if (eventType.equals(Series.EVENT_NEW_BAR))
      {
        // New bar has arrived: pass new data to calculators
        Quote q = dataSource.getLatestQuote();
        // add appends a bar, while replaceLast below overwrites the newest one. Any other event
        // type leaves the calculator as it is but still rechecks readiness.
        calculators[0].add(new double[] {q.getHigh(), q.getLow(), q.getClose()});
      }
      else if (eventType.equals(Series.EVENT_UPDATE))
      {
        // Live bar has changed: pass new data to calculators
        Quote q = dataSource.getLatestQuote();
        calculators[0].replaceLast(new double[] {q.getHigh(), q.getLow(), q.getClose()});
      }
    }
    
    // Because empty follows the calculator's readiness, getRowAt returns null until the calculator
    // has enough bars.
    empty = !calculators[0].isReady();
    
    onDataChanged();
  }
  
  
  @Override
  protected void drawGrid(Graphics2D g)
  {
  }
  
  
  // Return the y position for the next row
  @Override
  protected int[] measureRow(Graphics2D g, int rowIndex, int x, int y)
  {
    // Builds the legend line. cols[0] is the title color and cols[i + 1] colors entry i, which is
    // why there are six colors for five values.
    String tit = formatter.getText(LabelKeys.channelTitle);
    String[] labs = new String[5];
    double[] vals = new double[5];
    Color[] cols = new Color[6];
    cols[0] = chart.getColor((short) 1);

    for (int i = 0; i < 5; ++i)
    {
      // Entry i is skipped when calculator output i is null, leaving its label null, its value 0.0
      // and its color null.
      if (calculators[0].getData()[i] == null)
      {
        // Input not available yet
        continue;
      }

      // Legend order differs from output order: entries 1 and 2 show outputs 2 and 1. Entries 1
      // and 4 use seriesColors[1] and entries 2 and 3 use seriesColors[2], the same colors
      // paintData gives those outputs. Rows before startIndex3 show NaN; with period 10, row 8 is
      // NaN and row 9 reads index 0.
      switch (i)
      {
        case 0: labs[0] = String.valueOf(period); vals[0] = rowIndex >= startIndex3 ? calculators[0].getData()[0].get(rowIndex - startIndex3) : Double.NaN; cols[i + 1] = seriesColors[0]; break;
        case 1: labs[1] = decodeText(""); vals[1] = rowIndex >= startIndex3 ? calculators[0].getData()[2].get(rowIndex - startIndex3) : Double.NaN; cols[i + 1] = seriesColors[1]; break;
        case 2: labs[2] = decodeText(""); vals[2] = rowIndex >= startIndex3 ? calculators[0].getData()[1].get(rowIndex - startIndex3) : Double.NaN; cols[i + 1] = seriesColors[2]; break;
        case 3: labs[3] = decodeText(""); vals[3] = rowIndex >= startIndex3 ? calculators[0].getData()[3].get(rowIndex - startIndex3) : Double.NaN; cols[i + 1] = seriesColors[2]; break;
        case 4: labs[4] = decodeText(""); vals[4] = rowIndex >= startIndex3 ? calculators[0].getData()[4].get(rowIndex - startIndex3) : Double.NaN; cols[i + 1] = seriesColors[1]; break;
      }
    }
    
    int lastY = drawSeriesLabel(g, x, y, tit, labs, vals, cols, 3);
    
    return new int[] { lastY };
  }

  
  @Override
  protected void paintData(Graphics2D g)
  {
    // Draw primary series
    drawSeries(g, calculators[0].getData()[0], startIndex3, seriesColors[0]);
    drawSeries(g, calculators[0].getData()[1], startIndex3, seriesColors[2]);
    drawSeries(g, calculators[0].getData()[2], startIndex3, seriesColors[1]);
    drawSeries(g, calculators[0].getData()[3], startIndex3, seriesColors[2]);
    drawSeries(g, calculators[0].getData()[4], startIndex3, seriesColors[1]);
  }

  
  @Override
  public void initColors()
  {
    // Three chart colors serve all five lines. The same color codes are the defaults offered in
    // getSubItems, and an open popup is refreshed after the colors are replaced.
    seriesColors = new Color[3];
    seriesColors[0] = chart.getColor((short) 89);
    seriesColors[1] = chart.getColor((short) 90);
    seriesColors[2] = chart.getColor((short) 91);

    if (popupWindow != null)
    {
      popupWindow.refresh();
    }
  }

  
  @Override
  public void setData(Vector params)
  {
    // Read parameters
    period = ParamDescriptor.getInt(params, 0);
    mode = ParamDescriptor.getInt(params, 1);
    seriesColors[0] = ParamDescriptor.removeColor(params, 2);
    seriesColors[1] = ParamDescriptor.removeColor(params, 2);
    seriesColors[2] = ParamDescriptor.removeColor(params, 2);
    
    // This must come after period is updated, so that legend and drawing offsets match the new
    // period.
    startIndex3 = period - 1;
    
    // Reprocess historical data
    calculators[0].configure(params);
    empty = !calculators[0].isReady();
    onDataChanged();
  }

  
  @Override
  public Vector getSubItems()
  {
    // Each descriptor pairs a default with the current value, and this order fixes the positions
    // setData reads. Period is bounded to 1 and above, and mode to 0 through 2.
    Vector params = new Vector();

    params.addElement(new ParamDescriptor(formatter.getText(LabelKeys.periodLabel), 
                                    new IntRange(10, 1, Integer.MAX_VALUE), 
                                    new IntRange(period, 1, Integer.MAX_VALUE)));
    
    params.addElement(new ParamDescriptor(formatter.getText(LabelKeys.modeLabel), 
                                    new IntRange(2, 0, 2), 
                                    new IntRange(mode, 0, 2)));
    
    params.addElement(new ParamDescriptor(formatter.getText(LabelKeys.upperColorLabel), 
                                    new ColorProperty(chart.getColor((short) 89), true), 
                                    new ColorProperty(seriesColors[0], true)));

    params.addElement(new ParamDescriptor(formatter.getText(LabelKeys.middleColorLabel), 
                                    new ColorProperty(chart.getColor((short) 90), true), 
                                    new ColorProperty(seriesColors[1], true)));

    params.addElement(new ParamDescriptor(formatter.getText(LabelKeys.lowerColorLabel), 
                                    new ColorProperty(chart.getColor((short) 91), true), 
                                    new ColorProperty(seriesColors[2], true)));
    
    return params;
  }

  
  @Override
  protected HashMap buildState()
  {
    // Arrays.asList returns a list backed by seriesColors. Later element writes, such as those in
    // setData, show through in the stored list until the array itself is replaced.
    HashMap h = new HashMap();
    h.put(ConfigKeys.settingCode20000, new Integer(period));
    h.put(ConfigKeys.settingCode20001, new Integer(mode));
    h.put(ConfigKeys.settingCode20002, Arrays.asList(seriesColors));
    return h;
  }

  
  @Override
  protected void restoreState(HashMap h)
  {
    // Unboxing throws NullPointerException if a key is missing. startIndex3 is recomputed here
    // from the restored period.
    period = (Integer)h.get(ConfigKeys.settingCode20000);
    mode = (Integer)h.get(ConfigKeys.settingCode20001);
    startIndex3 = period - 1;
    seriesColors = toColorArray(h.get(ConfigKeys.settingCode20002));
    
    // Check parameters
    if (mode > 2 || mode < 0)
    {
      mode = 0;
    }
    
    // Reset everything
    calculators = null;
    onChanged(Series.EVENT_RESET);
  }

  
  @Override
  public PlotPoint getRowAt(int rowIndex)
  {
    // Is data available?
    if (empty)
      //No data
      return null;
    
    String tit = formatter.getText(LabelKeys.channelTitle);
    String[] labs = new String[5];
    double[] vals = new double[5];
    Color[] cols = new Color[6];
    cols[0] = chart.getColor((short) 1);

    for (int i = 0; i < 5; ++i)
    {
      if (calculators[0].getData()[i] == null)
      {
        // Input not available yet
        continue;
      }

      switch (i)
      {
        // The period label gets a trailing space here, unlike in measureRow. The row test uses
        // period - 1, which equals startIndex3 after every place that assigns period.
        case 0: labs[0] = String.valueOf(period + " "); 
                if (rowIndex >= period - 1)
                  //We have data
                  vals[0] = calculators[0].getData()[0].get(rowIndex - startIndex3); 
                else
                  //Data not available yet
                  vals[0] = Double.NaN;
                cols[i + 1] = seriesColors[0]; 
                break;
        
        case 1: labs[1] = decodeText(""); 
                if (rowIndex >= period - 1)
                  //We have data
                  vals[1] = calculators[0].getData()[2].get(rowIndex - startIndex3); 
                else
                  //Data not available yet
                  vals[1] = Double.NaN;
                cols[i + 1] = seriesColors[1]; 
                break;
        
        case 2: labs[2] = decodeText(""); 
                if (rowIndex >= period - 1)
                  //We have data
                  vals[2] = calculators[0].getData()[1].get(rowIndex - startIndex3); 
                else
                  //Data not available yet
                  vals[2] = Double.NaN;
                cols[i + 1] = seriesColors[2]; 
                break;

        case 3: labs[3] = decodeText(""); 
                if (rowIndex >= period - 1)
                  //We have data
                  vals[3] = calculators[0].getData()[3].get(rowIndex - startIndex3); 
                else
                  //Data not available yet
                  vals[3] = Double.NaN;
                cols[i + 1] = seriesColors[2]; 
                break;
        
        case 4: labs[4] = decodeText(""); 
                if (rowIndex >= period - 1)
                  //We have data
                  vals[4] = calculators[0].getData()[4].get(rowIndex - startIndex3); 
                else
                  //Data not available yet
                  vals[4] = Double.NaN;
                cols[i + 1] = seriesColors[1]; 
                break;
      }
    }

    PlotPoint ti = new PlotPoint(tit, labs, formatLabels(vals, 3), cols);
    
    return ti;
  }



    /**
     * Each character is XORed with one of five masks chosen by its position modulo 5, so the masks
     * repeat every five characters. XOR is its own inverse, so applying the method twice returns
     * the original input.
     */
    private static String decodeText(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int len = chars.length;
        int mask = 0;

        for (int i = 0; i < len; i++)
        {
            switch (i % 5)
            {
                case 0:
                    mask = 82;
                    break;
                case 1:
                    mask = 45;
                    break;
                case 2:
                    mask = 106;
                    break;
                case 3:
                    mask = 20;
                    break;
                default:
                    mask = 119;
                    break;
            }

            chars[i] = (char)(chars[i] ^ mask);
        }

        return new String(chars);
    }
}
