package indicators;

import blue.chart.calculator.data.Dataset;
import blue.chart.strategy.data.MarketStatus;
import blue.chart.strategy.data.Order;

import com.ixrilio.bean.data.Quote;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Rule that trades whenever the signal of the Aroon oscillator differs from the current market position.
 */
public class PeriodRule implements Rule 
{

  /**
   * The orders, produced by the last call to update().
   */
  private List orders;

  private AroonOscillator calculator;

  private int highWindow, lowWindow;

  private MessageBundle strings = Messages.getProvider();

  public PeriodRule(int longperiod, int shortperiod) 
  {
    highWindow = longperiod;
    lowWindow = shortperiod;
    calculator = new AroonOscillator(longperiod, shortperiod);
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
    Quote q = marketStatus.getQuote(1);
    // Each update feeds one high/low pair, taken from the bar at offset 1.
    calculator.add(new double[]{q.getHigh(), q.getLow()});

    Dataset[] data = calculator.getData();
    Dataset signal = data[0];
    // No order is made until the calculator has produced at least one signal value.
    if (signal != null && signal.size() > 0)
    {
      double signalValue = signal.get(signal.size() - 1);
      byte position = marketStatus.getMarketPosition();

      // The signal is compared directly with the market position, and only a mismatch yields an
      // order.
      if (signalValue != position)
      {
        Order order = null;
        // The cast truncates, and values other than 1, 0 and -1 produce no order.
        switch((int)signalValue)
        {
          case 1:    
            // open long position
            order = new Order((byte) 1);
            order.setExecutionMethod((byte) 1);
            break;
          case 0:
            // A zero signal closes the position: type 2 when long, otherwise -2.
            if (position == 1)
            {
              order = new Order((byte) 2);
              order.setExecutionMethod((byte) 1);
            }
            else
            {
              order = new Order((byte) -2);
              order.setExecutionMethod((byte) 1);
            }
            break;
          case -1:
            // open short position
            order = new Order((byte) -1);
            order.setExecutionMethod((byte) 1);
            break;
        }

        if (order != null)
        {
          // Dated with the bar at offset 1, unlike the other rules, which use offset 0.
          order.setGeneratingDate(new Date(marketStatus.getQuote(1).getTimeMillis()));
          orders = new ArrayList();
          orders.add(order);
        }
      }
    }
  }


  /**
   * Returns the parameters of the rule.
   * @return Vector the parameters of the rule
   */
  public Vector getParameters() 
  {
    Vector v = new Vector();
    v.add(new ParamDescriptor(strings.getText(LabelKeys.PERIOD_RULE_LONG_PERIOD), new IntRange(highWindow, 0, 1000)));
    v.add(new ParamDescriptor(strings.getText(LabelKeys.PERIOD_RULE_SHORT_PERIOD), new IntRange(lowWindow, 0, 1000)));

    return v;
  }

  /**
   * Sets the parameters of the rule.
   * @param parameters additional parameters
   */
  public void setParameters(Vector parameters) 
  {
    highWindow = ParamDescriptor.getInt(parameters,0);
    lowWindow = ParamDescriptor.getInt(parameters,1);

    orders = null;
    // New periods take effect only through a newly built calculator.
    calculator = new AroonOscillator(highWindow, lowWindow);
  }


  /**
   * Method being invoked when a new bar is added to the series.
   * @param marketStatus the market status data
   */
  public void onBar(MarketStatus marketStatus) 
  {
  }


  /**
   * Resets the rule
   */
  public void reset()
  {
    calculator.reset(new Dataset[]{new Dataset(), new Dataset()});
    orders = null;
  }

}
