package indicators;

import blue.chart.calculator.data.Dataset;
import blue.chart.strategy.data.MarketStatus;
import blue.chart.strategy.data.Order;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Entry rule that uses ThresholdSignal to generate buy and sell orders.
 */
public class AlertRule implements Rule 
{

  /**
   * The orders, produced by the last call to update().
   */
  private List orders;

  /**
   * Number of bars needed before the signal is read.
   */
  private int windowLength;

  /**
   * First period passed to the calculator.
   */
  private int fastPeriod;

  /**
   * Second period passed to the calculator.
   */
  private int slowPeriod;

  /**
   * Upper threshold passed to the calculator.
   */
  private double upThreshold = 0;

  /**
   * Lower threshold passed to the calculator.
   */
  private double downThreshold = 0;

  double lastSignal;

  /**
   * Calculator.
   */
  private ThresholdSignal calculator;

  private MessageBundle strings = Messages.getProvider();

  /**
   * Constructor.
   */
  public AlertRule() 
  {
    fastPeriod = 15;
    slowPeriod = 5;
    upThreshold = 0.018;
    downThreshold = 0.014;
    
    // The signal is read only after as many bars as the longer of the two periods.
    windowLength = Math.max(fastPeriod, slowPeriod);
    lastSignal = 0;
    calculator = new ThresholdSignal(new Dataset[]{new Dataset(), new Dataset(), new Dataset(), new Dataset()}, windowLength, fastPeriod, slowPeriod, upThreshold, downThreshold);
  }

  
  /**
   * Update the rule with a new market status.
   * 
   * @param marketStatus the market status
   */
  public void update(MarketStatus marketStatus) 
  {
    orders = null;

    Order order = null;

    if (marketStatus.getSize() - 1 > 0)
    {
      // Feeds price fields 0 to 3 of the bar at offset 1.
      calculator.add(new double[]{marketStatus.getPrice(1, 0), marketStatus.getPrice(1, 1), marketStatus.getPrice(1, 2), marketStatus.getPrice(1, 3)});

      if (marketStatus.getSize() - 1 >= windowLength)
      {
        double curentSignal = 0;
        Dataset signal = calculator.getData()[0];
        curentSignal = signal.get(signal.size() - 1);

        // generate an order when the signal changes
        if (curentSignal != lastSignal && lastSignal != 0)
        {
          if (curentSignal == 1)
          {
            order = new Order((byte) 1);
            order.setExecutionMethod((byte) 1);
            order.setGeneratingDate(new Date(marketStatus.getQuote(1).getTimeMillis()));
          }
          if (curentSignal == -1)
          {
            order = new Order((byte) -1);
            order.setExecutionMethod((byte) 1);
            order.setGeneratingDate(new Date(marketStatus.getQuote(1).getTimeMillis()));
          }
          if (order != null)
          {
            orders = new ArrayList();
            orders.add(order);
          }
        }
        // Updated on every read, even when no order is made.
        lastSignal = curentSignal;
      }
    }
  }

  
  /**
   * Method being invoked when a new bar is added to the series.
   *
   * @param marketStatus the market status data
   */
  public void onBar(MarketStatus marketStatus) 
  {
  }

  
  /**
   * Returns the parameters of the rule.
   * 
   * @return Vector the parameters of the rule
   */
  public Vector getParameters() 
  {
    Vector v = new Vector();
    v.add(new ParamDescriptor(strings.getText(LabelKeys.ALERT_FAST_PERIOD), new IntRange(fastPeriod, 1, Integer.MAX_VALUE)));
    v.add(new ParamDescriptor(strings.getText(LabelKeys.ALERT_SLOW_PERIOD), new IntRange(slowPeriod, 1, Integer.MAX_VALUE)));
    // Double.MIN_VALUE is the smallest positive double, so both thresholds must be above zero.
    v.add(new ParamDescriptor(strings.getText(LabelKeys.ALERT_UP_THRESHOLD), new DoubleRange(upThreshold, Double.MIN_VALUE, Double.MAX_VALUE)));
    v.add(new ParamDescriptor(strings.getText(LabelKeys.ALERT_DOWN_THRESHOLD), new DoubleRange(downThreshold, Double.MIN_VALUE, Double.MAX_VALUE)));
    
    return v;
  }

  
  /**
   * Sets the parameters of the rule.
   * 
   * @param parameters additional parameters
   */
  public void setParameters(Vector parameters) 
  {
    fastPeriod = ParamDescriptor.getInt(parameters,0);
    slowPeriod = ParamDescriptor.getInt(parameters,1);
    upThreshold = ParamDescriptor.getDouble(parameters,2);
    downThreshold = ParamDescriptor.getDouble(parameters,3);
    // Recomputed before reset, because reset builds the calculator from it.
    windowLength = Math.max(fastPeriod, slowPeriod);
    
    reset();
  }

  
  public void reset()
  {
    orders = null;
    lastSignal = 0;
    Dataset[] dataList = new Dataset[]{new Dataset(), new Dataset(), new Dataset(), new Dataset()};
    calculator = new ThresholdSignal(dataList, windowLength, fastPeriod, slowPeriod, upThreshold, downThreshold);
  }


  public List getOrders() 
  {
    return orders;
  }
}
