package indicators;

import blue.chart.strategy.data.MarketStatus;
import blue.chart.strategy.data.Order;
import blue.util.Util;

import com.ixrilio.bean.data.Quote;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Long rule that enters after a pullback and exits with a trailing stop based on the
 * average bar range.
 */
public class BreakEvenRule implements Rule
{
   private List orders;

   /** Rolling window used to compute average range. */
   private RollingAverage averageWindow;
   /** Trailing high of the previous update and the current average range. */
   private double breakoutHigh, averageRange;
   /** Bar index at which the position was entered. */
   private int lookback;
   /** Current trailing stop price. */
   private double stopPrice;
   private int marketPosition;
   private MessageBundle strings = Messages.getProvider();
   /** Length of the range calculation window. */
   private int rangeLength = 10;
   /** Minimum average range to trigger an entry. */
   private int minRange = 10;
   /** Multiple of the average range between the trailing high and the stop. */
   private double stopDistance = 2.5;

   /**
    * Creates a new instance with default values.
    */
   public BreakEvenRule()
   {
      super();
      lookback = 0;
      stopPrice = 0.0;
      marketPosition = 0;
      averageWindow = new RollingAverage(this, rangeLength);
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
      double hsar = Double.NEGATIVE_INFINITY;
      Order order = null;
      marketPosition = marketStatus.getMarketPosition();
      // A range is added on every update, including early ones. The average always divides by
      // rangeLength, so it reads low until the window fills.
      averageRange = averageWindow.add(barRange(marketStatus, 0));

      // The pattern reads quotes at offsets one to four, and the size must exceed rangeLength + 1
      // so the range window has had time to fill.
      if (marketStatus.getSize() > 4 && marketStatus.getSize() > rangeLength + 1)
      {
         // Fetch quotes for simple price pattern evaluation.
         Quote quote0 = marketStatus.getQuote(1);
         Quote quote1 = marketStatus.getQuote(2);
         Quote quote2 = marketStatus.getQuote(3);
         Quote quote3 = marketStatus.getQuote(4);

         // Buy after three falling bars when the last bar stays below the recent high, opens above
         // the previous low and the average range exceeds the minimum.
         if (marketPosition != 1 && quote1.getClose() < quote1.getOpen() && quote2.getClose() < quote2.getOpen() && quote3.getClose() < quote3.getOpen() && quote0.getHigh() < marketStatus.getHighest(1, 2, 3) && quote0.getOpen() > quote1.getLow()
                  && averageRange > minRange)
         {
            // Entry requires not being long and trailing requires being long, so both never fire
            // in the same update.
            order = new Order((byte) 1);
            order.setExecutionMethod((byte) 0);
            order.setGeneratingDate(new Date(marketStatus.getQuote(0).getTimeMillis()));
            // Records the bar offset at entry. Trailing starts only once an update sees a
            // different offset, that is, a later bar count.
            lookback = entryBarOffset(marketStatus);
            // The stop restarts from zero for each new entry, so the max below is not held by an
            // earlier position.
            stopPrice = 0.0;
         }
         // After the entry bar, trail a stop below the highest high.
         if (marketPosition == 1 && entryBarOffset(marketStatus) != lookback)
         {
            // breakoutHigh holds the trailing high of the previous update. It is NEGATIVE_INFINITY
            // after any update that did not trail.
            hsar = trailingHigh(marketStatus, breakoutHigh);
            // The stop only ratchets up. High 105, average range 2 and distance 2.5 give 100, but
            // a prior stop of 101 is kept.
            stopPrice = Util.maxDouble(new double[]{stopPrice, hsar - stopDistance * averageRange});
            order = new Order((byte) 2);
            order.setExecutionMethod((byte) 3);
            order.setPrice(stopPrice);
            order.setGeneratingDate(new Date(marketStatus.getQuote(0).getTimeMillis()));
         }
         if (order != null)
         {
            orders = new ArrayList();
            orders.add(order);
         }
      }
      // Assigned unconditionally, so an update outside the trailing branch drops the tracked high.
      breakoutHigh = hsar;
   }

   /**
    * Gets the parameters of the rule.
    *
    * @return Vector the parameters of the rule
    */
   public Vector getParameters()
   {
      Vector v = new Vector();
      v.add(new ParamDescriptor(strings.getText(LabelKeys.BREAK_EVEN_RANGE_LENGTH), new IntRange(rangeLength, 1, Integer.MAX_VALUE)));
      v.add(new ParamDescriptor(strings.getText(LabelKeys.BREAK_EVEN_MIN_RANGE), new IntRange(minRange, 0, Integer.MAX_VALUE)));
      v.add(new ParamDescriptor(strings.getText(LabelKeys.BREAK_EVEN_STOP_DISTANCE), new DoubleRange(stopDistance, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY)));
      return v;
   }

   /**
    * Sets the parameters of the rule.
    *
    * @param parameters additional parameters
    */
   public void setParameters(Vector parameters)
   {
      rangeLength = ParamDescriptor.getInt(parameters, 0);
      minRange = ParamDescriptor.getInt(parameters, 1);
      stopDistance = ParamDescriptor.getDouble(parameters, 2);
      reset();
   }

   public void onBar(MarketStatus marketStatus)
   {
   }

   private double barRange(MarketStatus marketStatus, int offset)
   {
      double previousClose = marketStatus.getPrice(offset + 2, 3);
      double high = marketStatus.getPrice(offset + 1, 1);
      double low = marketStatus.getPrice(offset + 1, 2);

      double maxValue = (previousClose > high ? previousClose : high);
      double minValue = (previousClose < low ? previousClose : low);
      double result = maxValue - minValue;

      return result;
   }

   private int entryBarOffset(MarketStatus marketStatus)
   {
      // Grows by one per added bar and serves only to tell the entry bar from later bars.
      return marketStatus.getSize() - 1 - rangeLength;
   }

   private double trailingHigh(MarketStatus marketStatus, double current)
   {
      double high = marketStatus.getQuote(1).getHigh();
      // When not long, the passed high is returned unchanged.
      if (marketStatus.getMarketPosition() == 1)
      {
         if (high > current)
         {
            return high;
         }
         else
         {
            return current;
         }
      }
      else
         return current;
   }

   public void reset()
   {
      orders = null;
      // Resizing also clears the window's values.
      averageWindow.setLength(rangeLength);
   }
}
