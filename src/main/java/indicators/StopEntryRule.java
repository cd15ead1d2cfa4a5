/*
 * Emits orders of type 1 and -1 from a triple exponential smoothing of the log of one price field.
 * Each update pushes 100 times that smoothing's change onto the front of recentValues. Once there
 * are more than barsBack + 1 bars, it fits a least-squares line to the newest barsBack values.
 * mode1 trades crossings of that change through zero, and mode2 trades crossings through the
 * fitted value against lastSlope from the previous call. The smoothing seeds itself on the same
 * bar where the fitting starts.
 */
package indicators;

import blue.chart.strategy.data.MarketStatus;
import blue.chart.strategy.data.Order;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class StopEntryRule implements Rule 
{
  private List orders;
  private int priceField;
  private int slopeWindow;
  private int barsBack;
  private double emaFast;
  private double emaMid;
  /**
   * Stays zero until the seed bar, so before it the three averages do not move.
   */
  private double emaAlpha;
  private double emaSlow;
  private double lastEma;

  private int mode1;
  private int mode2;
  /**
   * Newest value sits at index 0; each update inserts one entry and none are removed.
   */
  private List recentValues;
  /**
   * Fitted value from the previous update, or 0 when that update fit no line.
   */
  private double lastSlope;

  private MessageBundle strings = Messages.getProvider();

  public StopEntryRule(int priceField, int slopeWindow, int barsBack, int mode1, int mode2) 
  {
    this.priceField = priceField;
    this.slopeWindow = slopeWindow;
    this.barsBack = barsBack;
    
    this.mode1 = mode1; 
    this.mode2 = mode2; 
    emaSlow = emaMid = emaFast = lastEma = 0;
    emaAlpha = 0;
    recentValues = new ArrayList();
  }

  public StopEntryRule() 
  {
    // Price field 3, a smoothing window of 3 (factor 0.5), a fit over 8 values, and both modes on.
    this(3, 3, 8, 1, 1);
  }

  /**
   * Get the orders, produced by the last call to update().
   * @return List the orders, produced by the last call to update()
   */
  public List getOrders() 
  {
    return orders;
  }


  /**
   * Update the rule with a new market status.
   * @param marketStatus the market status
   */
  public void update(MarketStatus marketStatus) 
  {
    orders = null;
    
    Order bo1 = null;
    Order bo2 = null;
    
    double emaValue, slope = 0;
    emaValue  = logEma(marketStatus, (float)marketStatus.getPrice(1, priceField), slopeWindow);

    recentValues.add(0, new Double(emaValue));
    // The first size passing this test, barsBack + 2, is also where barOffset is 1, so the
    // smoothing seeds and yields 0 on that bar. get(1) and the fit need at least two and at least
    // barsBack entries in the list.
    if (marketStatus.getSize() > barsBack + 1) 
    {
      slope = regressionSlope(marketStatus, recentValues, barsBack, 0);
      
      if (mode1 == 1) 
      {
        if (((Double)recentValues.get(0)).doubleValue() > 0 && ((Double)recentValues.get(1)).doubleValue() <= 0) 
        {
          bo1 = new Order((byte) 1);
          bo1.setExecutionMethod((byte) 0);
        }
        if (((Double)recentValues.get(0)).doubleValue() < 0 && ((Double)recentValues.get(1)).doubleValue() >= 0) 
        {
          bo2 = new Order((byte) -1);
          bo2.setExecutionMethod((byte) 0);
        }
      }
      if (mode2 == 1) 
      {
        // Runs after mode1 and replaces its order of the same direction; the value must move from
        // at or below the previous fitted value to above the current one.
        if (((Double)recentValues.get(0)).doubleValue() > slope && ((Double)recentValues.get(1)).doubleValue() <= lastSlope) 
        {
          bo1 = new Order((byte) 1);
          bo1.setExecutionMethod((byte) 0);
        }
        if (((Double)recentValues.get(0)).doubleValue() < slope && ((Double)recentValues.get(1)).doubleValue() >= lastSlope) 
        {
          bo2 = new Order((byte) -1);
          bo2.setExecutionMethod((byte) 0);
        }
      }
      
      if (bo1 != null || bo2 != null) 
      {
        orders = new ArrayList();
        if (bo1 != null) 
        {
          bo1.setGeneratingDate(new Date(marketStatus.getQuote(0).getTimeMillis()));
          orders.add(bo1);
        }
        if (bo2 != null) 
        {
          bo2.setGeneratingDate(new Date(marketStatus.getQuote(0).getTimeMillis()));
          orders.add(bo2);
        }
        // Both orders can exist when the modes disagree; with market position 1 and the type 1
        // order first, it is moved behind the type -1 order.
        if (marketStatus.getMarketPosition() == 1 && ((Order)orders.get(0)).getType() == 1) 
        {
          Order bo = (Order)orders.remove(0);
          orders.add(bo);
        }
      }
    }
    
    // Set on every call, so a bar before the fitting starts leaves 0 for the next comparison.
    lastSlope = slope;
  }


  /**
   * Returns the parameters of the rule.
   * @return Vector the parameters of the rule
   */
  public Vector getParameters() 
  {
    Vector v = new Vector();
    v.add(new ParamDescriptor(strings.getText(LabelKeys.STOP_ENTRY_PRICE_FIELD), new IntRange(priceField, 0, 3)));
    v.add(new ParamDescriptor(strings.getText(LabelKeys.STOP_ENTRY_SLOPE_WINDOW), new IntRange(slopeWindow, 0, Integer.MAX_VALUE)));
    v.add(new ParamDescriptor(strings.getText(LabelKeys.STOP_ENTRY_BARS_BACK), new IntRange(barsBack, 0, Integer.MAX_VALUE)));
    
    v.add(new ParamDescriptor(strings.getText(LabelKeys.STOP_ENTRY_MODE1), new IntRange(mode1, 0, 1)));
    v.add(new ParamDescriptor(strings.getText(LabelKeys.STOP_ENTRY_MODE2), new IntRange(mode2, 0, 1)));
    
    return v;
  }


  /**
   * Sets the parameters of the rule.
   * @param parameters additional parameters
   */
  public void setParameters(Vector parameters) 
  {
    priceField = ParamDescriptor.getInt(parameters, 0);
    slopeWindow = ParamDescriptor.getInt(parameters, 1);
    barsBack = ParamDescriptor.getInt(parameters, 2);
    
    mode1 = ParamDescriptor.getInt(parameters, 3);
    mode2 = ParamDescriptor.getInt(parameters, 4);
    
    reset();
  }


  private int barOffset(MarketStatus marketStatus) 
  {
    return (marketStatus.getSize() - 1 - barsBack);
  }


  private double logEma(MarketStatus marketStatus, float price, int priceWindow) 
  {
    double res = 0;
    double emaAlphaBar = 0;
    double priceBar    = Math.log(price);
    int offset = barOffset(marketStatus);
    
    // Seeds all three averages with the log price and sets the factor from the window, so window 3
    // gives 2/4 = 0.5; res stays 0 for this bar.
    if (offset == 1) 
    {
      emaSlow = emaMid = emaFast = priceBar;
      emaAlpha = 2.0 / ((double)priceWindow + 1);
    }
    else 
    {
      // Each average follows the one before it, so emaSlow is smoothed three times, and res is 100
      // times its change since the previous call.
      emaFast = emaAlpha * (priceBar - emaFast) + emaFast;
      emaMid = (emaAlpha * (emaFast - emaMid)) + emaMid;
      emaSlow = emaAlpha * (emaMid - emaSlow) + emaSlow;
      res = 100 * (emaSlow - lastEma);
    }
    
    lastEma = emaSlow;

    return res;
  }


  private double regressionSlope(MarketStatus marketStatus, List f, int barsBack, int iof) 
  {
    double liner = 0;
    double linett = 0;
    double uln = 0;
    double i = 0;
    
    int value = 0;
    double varianceB = 0;
    double varianceA = 0;
    double sumvalues = 0;
    
    double arr = 0;
    double brr = 0;
    
    // With no values to fit, the result is 0.
    if (barsBack == 0) 
    {
      return 0;
    }
    sumvalues = listSum(f, barsBack);
    // arr is the sum of x = 0..n-1 and brr the sum of their squares; n(n-1)(2n-1) is always
    // divisible by 6, so the integer division is exact.
    arr = barsBack * (barsBack - 1) * 0.5;
    brr = (barsBack - 1) * barsBack * (2 * barsBack - 1) / 6;
    for (int count = 0; count < barsBack; count++) 
    {
      liner += count * ((Double)f.get(count)).doubleValue();
    }
    varianceB = (barsBack * liner - arr * sumvalues);
    // This is the negative of the usual least-squares denominator, so uln is the slope per bar
    // forward in time, since x counts back from the newest value.
    varianceA = ((arr * arr) - (barsBack * brr));
    if (varianceA != 0.0) 
    {
      uln = varianceB / varianceA;
    } 
    else 
    {
      uln = 0;
    }
    // Because arr = n(n-1)/2, linett is the fitted line's value iof entries back, which is the
    // newest one for iof 0. Values 3, 2, 1 (newest first) give varianceB -6, varianceA -6, uln 1,
    // i 1 and linett 3.
    i = (sumvalues - (uln * arr)) / barsBack;
    linett = i + uln * (barsBack - 1 - iof);
    
    return linett;
  }


  private double listSum(List f, int barsBack) 
  {
    // Sums the newest barsBack entries of the list.
    double out = 0;
    for (int i = 0; i < barsBack; ++i) 
    {
      out += ((Double)f.get(i)).doubleValue();
    }
    return out;
  }

  
  /**
   * Method being invoked when a new bar is added to the series.
   *
   * @param marketStatus the market status data
   */
  public void onBar(MarketStatus marketStatus) 
  {
  }
  
  
  public void reset()
  {
    // Clears the history and the smoothing state, so the averages stay frozen until the next seed
    // bar at barOffset 1.
    orders = null;
    recentValues = new ArrayList();
    emaFast = emaMid = emaSlow = emaAlpha = 0;
  }
}
