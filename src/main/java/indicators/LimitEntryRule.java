/*
 * Turns each bar into at most one order by comparing how far the last close sits from an
 * exponentially smoothed close with a band of rangeMultiplier times a smoothed range. update
 * smooths both series from the values stored by the previous call. It then checks four crossings,
 * of zero and of the band, against the previous bar's position and band, and stores the new values
 * for the next call. setParameters and reset clear that stored history.
 */
package indicators;

import blue.chart.strategy.data.MarketStatus;
import blue.chart.strategy.data.Order;

import com.ixrilio.bean.data.Quote;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Rule that trades crossings of the close around its smoothed average and around bands
 * derived from the smoothed bar range.
 */
public class LimitEntryRule implements Rule
{
   private List orders;
   /** Smoothed range, smoothed close, distance from the average and band width of the previous update. */
   private double prevRangeAverage = 0.0, prevCloseAverage = 0.0, prevPosition = 0.0, prevBand = 0.0;
   private MessageBundle strings = Messages.getProvider();
   /** Smoothing length for the range and close averages. */
   private int rangeLength = 25;
   /** Multiplier applied to the range to create entry bands. */
   private double rangeMultiplier = 1.75;

   public LimitEntryRule()
   {
   }

   public List getOrders()
   {
      return orders;
   }

   public void update(MarketStatus marketStatus)
   {
      orders = null;
      double variation1 = 0.0;
      double variation2 = 0.0;
      double closeAverage = 0.0;
      double rangeAverage = 0.0;
      double position = 0.0;
      double brange = 0.0;
      // With one bar or fewer nothing is computed, and the zeros below become the stored history,
      // so the next call compares against a position and band of zero.
      if (marketStatus.getSize() > 1)
      {
         Order order = null;
         double close = ((Quote)marketStatus.getQuote(1)).getClose();
         // Both averages use the same length; with rangeLength 25 the factor is 2/26, so a
         // previous average of 100 and a new value of 113 give 101.
         rangeAverage = smoothValue(marketStatus, prevRangeAverage, rangeLength, barRange(marketStatus, 0));
         closeAverage = smoothValue(marketStatus, prevCloseAverage, rangeLength, close);
         double upperBand = closeAverage + rangeMultiplier * rangeAverage;
         double lowerBand = closeAverage - rangeMultiplier * rangeAverage;
         position = close - closeAverage;
         brange = rangeMultiplier * rangeAverage;
         // Each check overwrites order, so when several crossings happen on one bar only the last
         // match survives: -1 beats 2, 2 beats 1, 1 beats -2. This first one fires when the
         // position rises above the lower band after being at or below the previous bar's lower
         // band.
         if (position > -1.0 * brange && prevPosition <= -1.0 * prevBand)
         {
            order = new Order((byte) -2);
            order.setExecutionMethod((byte) 0);
         }
         if (position > 0.0 && prevPosition <= 0.0)
         {
            order = new Order((byte) 1);
            order.setExecutionMethod((byte) 0);
         }
         // The position falls back under the band after being at or above the previous bar's band.
         if (position < brange && prevPosition >= prevBand)
         {
            order = new Order((byte) 2);
            order.setExecutionMethod((byte) 0);
         }
         if (position < 0.0 && prevPosition >= 0.0)
         {
            order = new Order((byte) -1);
            order.setExecutionMethod((byte) 0);
         }
         if (order != null)
         {
            // The date comes from quote 0, while the close used above comes from quote 1.
            order.setGeneratingDate(new Date(marketStatus.getQuote(0).getTimeMillis()));
            orders = new ArrayList();
            orders.add(order);
         }
      }
      // Stored even when no order is made, because the next call's crossings and smoothing start
      // from these values.
      prevRangeAverage = rangeAverage;
      prevCloseAverage = closeAverage;
      prevPosition = position;
      prevBand = brange;
   }

   public Vector getParameters()
   {
      Vector v = new Vector();
      v.add(new ParamDescriptor(strings.getText(LabelKeys.LIMIT_ENTRY_RANGE_LENGTH), new IntRange(rangeLength, 0, Integer.MAX_VALUE)));
      v.add(new ParamDescriptor(strings.getText(LabelKeys.LIMIT_ENTRY_RANGE_MULTIPLIER), new DoubleRange(rangeMultiplier, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY)));
      return v;
   }

   public void setParameters(Vector parameters)
   {
      rangeLength = ParamDescriptor.getInt(parameters, 0);
      rangeMultiplier = ParamDescriptor.getDouble(parameters, 1);
      reset();
   }

   public double barRange(MarketStatus marketStatus, int offset)
   {
      // Larger of the prior bar's field 3 and this bar's field 1, minus the smaller of field 3 and
      // field 2; 10, 12 and 11 give 12 - 10 = 2, so a gap widens the range.
      double previousClose = marketStatus.getPrice(offset + 2, 3);
      double high = marketStatus.getPrice(offset + 1, 1);
      double low = marketStatus.getPrice(offset + 1, 2);
      double maxValue = (previousClose > high ? previousClose : high);
      double minValue = (previousClose < low ? previousClose : low);
      double result = maxValue - minValue;
      return result;
   }

   private double smoothValue(MarketStatus marketStatus, double previous, int length, double current)
   {
      double result = 0.0;
      // Up to size 3 the new value passes through unsmoothed, which seeds the average instead of
      // blending it with the zero history.
      if (marketStatus.getSize() <= 3)
         result = current;
      else
      {
         double smoothingFactor = (2.0 / (length + 1));
         result = smoothingFactor * current + (1.0 - smoothingFactor) * previous;
      }
      return result;
   }

   public void onBar(MarketStatus marketStatus)
   {
   }

   public void reset()
   {
      // Zeroing the stored averages and position makes the next update blend and compare against
      // zero.
      orders = null;
      prevPosition = 0.0;
      prevRangeAverage = 0.0;
      prevCloseAverage = 0.0;
   }
}
