/*
 * Shows a single output line from a DetrendedSeries calculator built over the high, low and close
 * datasets (1, 2 and 3) with a configurable period. onChanged builds the calculator, or feeds it
 * the latest quote, for each data event. onDataChanged then passes output 0 to an overlay when one
 * exists. Drawing, legend and row values all start at row 66, and drawGrid adds a price-axis
 * marker holding the last value. getSubItems, setData, buildState and restoreState handle the
 * period and the single color.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import com.ixrilio.bean.data.Quote;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class MovingAverageIndicator2 extends BaseIndicator
{
  /**
   * Window length given to DetrendedSeries when it is built; setData hands later changes over
   * through configure.
   */
  private int period;  
  
  
  public MovingAverageIndicator2(ChartContext chart)
  {
    // initColors runs first because setData writes seriesColors[0], and initParams raises the
    // reset that builds the calculator.
    super(chart, 26);
    initColors();
    initParams();
  }
  
  
  // --------------------------------------------------------------------
  //       Override ChartPanel2
  // --------------------------------------------------------------------
  
  @Override
  public double[] getDataRange()
  {
    // The base range is returned unchanged, with no logarithmic adjustment.
    return super.getDataRange();
  }
  
  
  // Used to initialize the parameters
  public void initParams()
  {
    // Default period 8; the reset raised next builds the calculator with it.
    period = 8;
    onChanged(Series.EVENT_RESET);
  }
  
  
  @Override
  protected void onDataChanged()
  {
    // No data available?
    if (!chart.hasData())
    {
      // Do nothing
      return;
    }
    
    // Update overlays
    if (overlay != null)
    {
      overlay.setData(calculators[0].getData()[0], null, dataSource.getSize());
    }
  }
  
  
  @Override
  protected void onChanged(Object eventType)
  {
    // A null event only clears empty. Every other event starts as empty until the calculator
    // reports ready.
    if (eventType == null)
    {
      empty = false;
      return;
    }
    else
    {
      empty = true;
    }

    Dataset highDataset, lowDataset, closeDataset;
    
    // Datasets 1, 2 and 3 feed the calculator in the same order as the high, low and close values
    // taken from live quotes below.
    if (!allDatasetsReady())
    {
      // Create the datasets on the fly
      highDataset = dataSource.getDataset(1);
      lowDataset = dataSource.getDataset(2);
      closeDataset = dataSource.getDataset(3);
      
      // Create one calculator and fill it
      calculators = new Calculator[1];
      calculators[0] = new DetrendedSeries(new Dataset[] {highDataset, lowDataset, closeDataset}, period);
    }
    else
    {
      // Check event type
      if (eventType.equals(Series.EVENT_RESET))
      {
        // Apply new dataset changes to the calculators
        highDataset = dataSource.getDataset(1);
        lowDataset = dataSource.getDataset(2);
        closeDataset = dataSource.getDataset(3);
        calculators[0].reset(new Dataset[] {highDataset, lowDataset, closeDataset});
      }
      else if (eventType.equals(Series.EVENT_NEW_BAR))
      {
        // New bar has arrived: pass new data to calculators
        Quote q = dataSource.getLatestQuote();
        calculators[0].add(new double[] {q.getHigh(), q.getLow(), q.getClose()});
      }
      else if (eventType.equals(Series.EVENT_UPDATE))
      {
        // Live bar has changed: pass new data to calculators
        Quote q = dataSource.getLatestQuote();
        calculators[0].replaceLast(new double[] {q.getHigh(), q.getLow(), q.getClose()});
      }
    }
    
    // empty follows the calculator's readiness, which getRowAt checks before reading any values.
    empty = !calculators[0].isReady();
    
    onDataChanged();
  }
  
  
  @Override
  protected void drawGrid(Graphics2D g)
  {
    // Draw line of last value on price axis
    if (66 > lastIndex - 1)
      // There is no data for this chart panel! Return immediately
      return;
    
    // One axis entry at 0.0 labeled "0" is passed along with the last value and its formatLabels
    // text.
    double[] axisValues = {0.0};
    String[] axisLabels = {"0"};
    
    double[] v = new double[1];
    v[0] = calculators[0].getData()[0].get(lastIndex - 1 - 66);
    
    String[] vs = formatLabels(v, 3);
    
    g.setFont(Util.mediumFont);
    super.drawPriceAxis(g, axisValues, axisLabels, v, vs, seriesColors);
  }
  
  
  // Return the y position for the next row
  @Override
  protected int[] measureRow(Graphics2D g, int rowIndex, int x, int y)
  {
    String tit = formatter.getText(LabelKeys.maTitle);
    String[] labs = new String[1];
    double[] vals = new double[1];
    Color[] cols = new Color[2];
    cols[0] = chart.getColor((short) 1);
    
    // Rows below 66 leave the label null, the value 0.0 and the color null. From row 66 on, row r
    // reads output index r - 66, so row 66 reads index 0.
    if (rowIndex >= 66)
    {
      labs[0] = String.valueOf(period);
      vals[0] = calculators[0].getData()[0].get(rowIndex - 66);
      cols[1] = seriesColors[0];
    }
    
    int lastY = drawSeriesLabel(g, x, y, tit, labs, vals, cols, 3);
    
    return new int[] { lastY };
  }

  
  @Override
  protected void paintData(Graphics2D g)
  {
    // Draw primary series
    drawLineSeries(g, calculators[0].getData()[0], 66, minValue, maxValue, seriesColors);
  }

  
  @Override
  public void initColors()
  {
    // A single chart color is the default, the same one getSubItems offers. An open popup is
    // refreshed afterward.
    seriesColors = new Color[1];
    seriesColors[0] = chart.getColor((short) 62);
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
    seriesColors[0] = ParamDescriptor.removeColor(params, 1);
    
    // Reprocess historical data
    calculators[0].configure(params);
    empty = !calculators[0].isReady();
    onDataChanged();
  }
  
  
  @Override
  public Vector getSubItems()
  {
    Vector params = new Vector();

    // Period defaults to 8 and is bounded to 1 and above. The color default is the chart color
    // initColors uses, and this order fixes the positions setData reads.
    params.addElement(new ParamDescriptor(formatter.getText(LabelKeys.periodLabel), 
                                    new IntRange(8, 1, Integer.MAX_VALUE), 
                                    new IntRange(period, 1, Integer.MAX_VALUE)));
    
    params.addElement(new ParamDescriptor(formatter.getText(LabelKeys.maColorLabel), 
                                    new ColorProperty(chart.getColor((short) 62), true), 
                                    new ColorProperty(seriesColors[0], true)));

    return params;
  }

  
  @Override
  protected HashMap buildState()
  {
    // Only the period and the color list are saved. The list is an Arrays.asList view backed by
    // seriesColors.
    HashMap h = new HashMap();
    h.put(ConfigKeys.settingCode20000, new Integer(period));
    h.put(ConfigKeys.settingCode20001, Arrays.asList(seriesColors));
    return h;
  }

  
  @Override
  protected void restoreState(HashMap h)
  {
    // Unboxing throws NullPointerException if the period key is missing. The period is applied
    // without a range check, and the restored color list replaces seriesColors before the
    // calculator is dropped and a reset raised.
    period = (Integer)h.get(ConfigKeys.settingCode20000);
    seriesColors = toColorArray(h.get(ConfigKeys.settingCode20001));
    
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
    
    String tit = formatter.getText(LabelKeys.maTitle);
    String[] labs = new String[1];
    double[] vals = new double[1];
    Color[] cols = new Color[2];
    cols[0] = chart.getColor((short) 1);

    // The label joins the period with decodeText's result. For rows below 66, the value read is
    // then replaced by NaN.
    labs[0] = String.valueOf(period + decodeText(""));
    vals[0] = calculators[0].getData()[0].get(rowIndex - 66);
    cols[1] = seriesColors[0];
    
    if (rowIndex < 66)
      //Data not available yet
      vals[0] = Double.NaN;
    
    PlotPoint ti = new PlotPoint(tit, labs, formatLabels(vals, 3), cols);
    
    return ti;
  }




    /**
     * Each character is XORed with one of five masks chosen by its position modulo 5. XOR is its
     * own inverse, so applying the method twice returns the original input.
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
                    mask = 75;
                    break;
                case 1:
                    mask = 105;
                    break;
                case 2:
                    mask = 54;
                    break;
                case 3:
                    mask = 123;
                    break;
                default:
                    mask = 76;
                    break;
            }

            chars[i] = (char)(chars[i] ^ mask);
        }

        return new String(chars);
    }
}
