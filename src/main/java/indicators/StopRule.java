/*
 * Produces at most one order per bar from three exponential moving averages of one price series.
 * update advances all three averages from their previous values, then checks, in fixed priority, a
 * long entry, a short entry, a long exit and a short exit, and stores the single winning order in
 * a fresh list. The previous averages are kept in fields between calls, so update must be called
 * once per bar in sequence; reset and setParameters clear only the pending orders and leave the
 * averages in place.
 */
package indicators;

import blue.chart.strategy.data.MarketStatus;
import blue.chart.strategy.data.Order;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class StopRule implements Rule {
    /**
     * Passed through as the price mode of MarketStatus.getPrice; getParameters limits it to 0 to
     * 3.
     */
    private int priceType;
    private int fastPeriod;
    private int mediumPeriod;
    private int slowPeriod;
    /**
     * Averages from the previous update call, used both to seed the next average and for the
     * crossover tests.
     */
    private double prevFast;
    private double prevMedium;
    private double prevSlow;
    private List pendingOrders;
    private MessageBundle labels = Messages.getProvider();

    public StopRule() {
        // Defaults: price mode 3 and periods 6, 12 and 28.
        this(3, 6, 12, 28);
    }

    public StopRule(int priceType, int fastPeriod, int mediumPeriod, int slowPeriod) {
        this.priceType = priceType;
        this.fastPeriod = fastPeriod;
        this.mediumPeriod = mediumPeriod;
        this.slowPeriod = slowPeriod;
    }

    public List getOrders() {
        return pendingOrders;
    }

    public void update(MarketStatus data) {
        double fast = 0d;
        double medium = 0d;
        double slow = 0d;
        Order order = null;

        // The averages are computed even when the size check below fails, so the running state
        // advances on every call.
        fast = computeEma(data, prevFast, fastPeriod, priceType);
        medium = computeEma(data, prevMedium, mediumPeriod, priceType);
        slow = computeEma(data, prevSlow, slowPeriod, priceType);
        pendingOrders = null;

        if (data.getSize() > 1) {
            // long entry
            if ((fast > medium) && (prevFast <= prevMedium) && (medium > slow)) {
                // Reached when fast crosses above medium on this call (previous fast at or below
                // previous medium) while medium is above slow; this case beats every other one.
                order = new Order((byte) 1);
                order.setExecutionMethod((byte) 1);
            } else {
                // short entry
                if ((fast < medium) && prevFast >= prevMedium && medium < slow) {
                    // Mirror crossing: fast drops below medium after being at or above it, with
                    // medium below slow.
                    order = new Order((byte) -1);
                    order.setExecutionMethod((byte) 1);
                } else {
                    // long exit
                    if (fast < medium && data.getMarketPosition() == 1) {
                        // Exits need no crossing: every bar with fast below medium while long
                        // gives a long exit, so it repeats until the position changes.
                        order = new Order((byte) 2);
                        order.setExecutionMethod((byte) 1);
                    } else {
                        // short exit
                        if (fast > medium && data.getMarketPosition() == -1) {
                            order = new Order((byte) -2);
                            order.setExecutionMethod((byte) 1);
                        }
                    }
                }
            }
            // set the order
            if (order != null) {
                // Stamped with the time of the quote at index 1, the same index computeEma prices.
                order.setGeneratingDate(new Date(data.getQuote(1).getTimeMillis()));
                pendingOrders = new ArrayList();
                pendingOrders.add(order);
            }
        }

        // Saved last so the crossover tests above compared this bar with the previous call.
        prevFast = fast;
        prevMedium = medium;
        prevSlow = slow;
    }

    public Vector getParameters() {
        Vector params = new Vector();
        params.add(new ParamDescriptor(labels.getText(LabelKeys.PRICE_TYPE), new IntRange(priceType, 0, 3)));
        params.add(new ParamDescriptor(labels.getText(LabelKeys.FAST_PERIOD), new IntRange(fastPeriod, 1, 1000)));
        params.add(new ParamDescriptor(labels.getText(LabelKeys.MEDIUM_PERIOD), new IntRange(mediumPeriod, 1, 1000)));
        params.add(new ParamDescriptor(labels.getText(LabelKeys.SLOW_PERIOD), new IntRange(slowPeriod, 1, 1000)));

        return params;
    }

    public void setParameters(Vector params) {
        priceType = ParamDescriptor.getInt(params, 0);
        fastPeriod = ParamDescriptor.getInt(params, 1);
        mediumPeriod = ParamDescriptor.getInt(params, 2);
        slowPeriod = ParamDescriptor.getInt(params, 3);
        // reset clears only pending orders; the previous averages carry over into the new periods.
        reset();
    }

    public void onBar(MarketStatus data) {
        // do nothing.
    }

    public void reset() {
        pendingOrders = null;
    }

    private double computeEma(MarketStatus data, double previousEma, int reference, int priceMode) {
        double result = 0d;
        // use the plain price until enough bars are available
        if (data.getSize() <= 3) {
            // With three quotes or fewer the average is just the current price, which seeds the
            // recursion.
            result = data.getPrice(1, priceMode);
        } else {
            // EMA weight 2/(n+1): period 6 gives 2/7, about 0.286, so price 10 and previous 9
            // yield about 9.29.
            double smooth = 2d / (reference + 1d);
            result = smooth * data.getPrice(1, priceMode) + (1 - smooth) * previousEma;
        }
        return result;
    }
}
