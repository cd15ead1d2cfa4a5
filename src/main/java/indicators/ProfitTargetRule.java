package indicators;

import blue.chart.strategy.data.MarketStatus;
import blue.chart.strategy.data.Order;

import com.ixrilio.bean.data.Quote;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Generates long and short orders when an adaptive moving average moves away from its last
 * turning point by more than a threshold derived from the deviation of its changes.
 */
public class ProfitTargetRule implements Rule
{
   private List orders;
   /** Moving‑average length. */
   private int period;
   /** Multiplier to scale trend sensitivity. */
   private int multiplier;
   /** Internal state variables. */
   private double breakoutHigh, breakoutLow, threshold;
   /** Adaptive smoothing state. */
   private double efficiencyRatio, priceChange, smoothingRatio, absoluteChangeSum;
   private double[] changeWindow;
   private int windowIndex;
   private MessageBundle strings = Messages.getProvider();
   /** Adaptive moving‑average state. */
   private double adaptiveAverage, previousAverage, varianceSum;
   private double[] deviationWindow;
   private double windowMean, meanSum;
   private double[] meanWindow;
   private int meanIndex;

   /**
    * Creates a new instance with default parameters.
    */
   public ProfitTargetRule()
   {
      period = 10;
      multiplier = 15;
      reset();
   }

   /**
    * Get the orders, produced by the last call to update().
    *
    * @return List the orders, produced by the last call to update()
    */
   public List getOrders()
   {
      return orders;
   }

   /**
    * Update the rule with a new market status.
    *
    * @param marketStatus the market status
    */
   public void update(MarketStatus marketStatus)
   {
      orders = null;

      // No orders and no state change until more than period + 2 bars exist. With period 10, the
      // first update that proceeds has 13 bars.
      if (marketStatus.getSize() <= period + 2)
         return;

      // Get the closing prices and compute the adaptive moving average and volatility threshold.
      Quote current = marketStatus.getQuote(1);
      Quote previous = marketStatus.getQuote(2);
      Quote previousPeriod = marketStatus.getQuote(1 + period);
      if (marketStatus.getSize() == period + 3)
      {
         breakoutHigh = current.getClose();
         breakoutLow = current.getClose();
      }
      // The last argument counts processed updates from 2 upward (13 - 11 = 2 for period 10). Both
      // helpers use it to pick the ring slot.
      updateAverage(current.getClose(), previous.getClose(), previousPeriod == null ? 0.0 : previousPeriod.getClose(), marketStatus.getSize() - (period + 1));
      double standardDeviation = computeDeviation(adaptiveAverage - previousAverage, period, marketStatus.getSize() - (period + 1));
      Order order = null;
      // Multiplier is a percentage of one deviation: multiplier 15 and deviation 0.4 give a
      // threshold of 0.06.
      threshold = multiplier * standardDeviation / 100;
      // breakoutHigh follows the average while it falls and breakoutLow follows it while it rises,
      // so each holds the last turning value.
      if (adaptiveAverage < previousAverage)
         breakoutHigh = adaptiveAverage;
      if (adaptiveAverage > previousAverage)
         breakoutLow = adaptiveAverage;
      // Else-if lets the long test win, so at most one order comes out of each update.
      if (adaptiveAverage - breakoutHigh > threshold)
         order = new Order((byte) 1);
      else
         if (breakoutLow - adaptiveAverage > threshold)
            order = new Order((byte) -1);
      if (order != null)
      {
         order.setGeneratingDate(new Date(marketStatus.getQuote(0).getTimeMillis()));
         orders = new ArrayList();
         orders.add(order);
      }
   }

   private double updateAverage(double price, double previous, double previousPeriod, int length)
   {
      // Ring buffer of the last period absolute changes. The replaced value is subtracted first,
      // so absoluteChangeSum always equals the window total.
      windowIndex = length % period;
      absoluteChangeSum -= changeWindow[windowIndex];
      changeWindow[windowIndex] = Math.abs(price - previous);
      absoluteChangeSum += changeWindow[windowIndex];
      if (length < period)
      {
         if (length == 2)
         {
            adaptiveAverage = previousAverage = price;
            return adaptiveAverage;
         }
         previousAverage = adaptiveAverage;
         adaptiveAverage = price;
      }
      else
      {
         priceChange = Math.abs(price - previousPeriod);
         // Flat prices leave the sum at zero, and the ratio is set to 0 instead of dividing by it.
         if ((absoluteChangeSum == 0.0))
            smoothingRatio = 0.0;
         else
            smoothingRatio = priceChange / absoluteChangeSum;
         // The smoothing factor ranges from 0.0645² ≈ 0.0042 at ratio 0 to 0.666² ≈ 0.4436 at
         // ratio 1.
         efficiencyRatio = Math.pow((smoothingRatio * 0.6015) + 0.0645, 2.0);
         previousAverage = adaptiveAverage;
         adaptiveAverage = previousAverage + efficiencyRatio * (price - previousAverage);
      }
      return adaptiveAverage;
   }

   private double computeDeviation(double sample, int length, int index)
   {
      // Mean and deviation both divide by length, so zero slots not yet filled count as samples
      // until period updates have passed.
      windowMean = rollingMean(sample, length, index);
      deviationWindow[index % length] = sample;
      varianceSum = 0.0;
      for (int i = 0; i < deviationWindow.length; i++)
         varianceSum += Math.pow(deviationWindow[i] - windowMean, 2.0);
      return Math.sqrt(varianceSum / length);
   }

   private double rollingMean(double sample, int length, int index)
   {
      meanIndex = index % length;
      meanSum -= meanWindow[meanIndex];
      meanWindow[meanIndex] = sample;
      meanSum += meanWindow[meanIndex];
      return meanSum / length;
   }

   /**
    * Gets the parameters of the rule.
    *
    * @return Vector the parameters of the rule
    */
   public Vector getParameters()
   {
      Vector v = new Vector();
      // Period must be at least 1, because it sizes the arrays and is a modulo divisor.
      v.add(new ParamDescriptor(strings.getText(LabelKeys.PROFIT_TARGET_PERIOD), new IntRange(period, 1, 1000)));
      v.add(new ParamDescriptor(strings.getText(LabelKeys.PROFIT_TARGET_MULTIPLIER), new IntRange(multiplier, 0, 1000)));
      return v;
   }

   /**
    * Sets the parameters of the rule.
    *
    * @param parameters additional parameters
    */
   public void setParameters(Vector parameters)
   {
      period = ParamDescriptor.getInt(parameters, 0);
      multiplier = ParamDescriptor.getInt(parameters, 1);
      reset();
   }

   public void onBar(MarketStatus marketStatus)
   {
   }

   /**
    * Resets the rule
    */
   public void reset()
   {
      orders = null;
      absoluteChangeSum = 0.0;
      // These arrays are sized by period, so reset must run after every period change.
      changeWindow = new double[period];
      adaptiveAverage = 0.0;
      previousAverage = 0.0;
      varianceSum = 0.0;
      deviationWindow = new double[period];
      meanSum = 0.0;
      meanWindow = new double[period];
   }
}
