/*
 * Follows a trailing level kept a weighted-range distance from the highest or lowest close,
 * flipping sides when the close crosses it, and turns crossings into entry or exit orders.
 * weightedRange and trueRange give the distance. update keeps highest, lowest, trailLevel,
 * position and entryBar across calls, so bars must arrive in order and reset must run before a new
 * series. A crossing sets position and an entry price. While position differs from the market
 * position an entry order is built, and a signal older than five bars gives way to a market exit.
 */
package indicators;

import blue.chart.strategy.data.MarketStatus;
import blue.chart.strategy.data.Order;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Trailing Stop
 * Trailing Stop Buy&Sell
 *
 */
public class TrailingStopRule implements Rule {

    private List orders;
    private double multiplier;
    private int period;
    /**
     * The lastIndex value when the latest signal fired; used to age signals.
     */
    private int entryBar;
    /**
     * Signal state: 1 long, -1 short, 0 none; compared with the market position on each bar.
     */
    private double position;
    private double entryPrice;
    private double trailLevel;
    /**
     * Both start at the infinities, so the first close replaces each of them.
     */
    private double highest;
    private double lowest;
    private MessageBundle translator;

    public TrailingStopRule() {
        this(3, 21);
    }

    /**
     * p becomes multiplier and m becomes period, so the default constructor gives multiplier 3 and
     * period 21.
     */
    public TrailingStopRule(int p, int m) {
        translator = Messages.getProvider();

        multiplier = p;
        period = m;
        entryBar = 0;
        trailLevel = 0;
        position = 0;
        entryPrice = 0;
        highest = Double.NEGATIVE_INFINITY;
        lowest = Double.POSITIVE_INFINITY;
    }

    public List getOrders() {
        return orders;
    }

    public void update(MarketStatus s) {
        orders = null;
        double newTrailLevel = trailLevel;
        Order o = null;

        // Waits for more than period + 1 bars, because trueRange reads prices up to shift period +
        // 1.
        if (s.getSize() > (period + 1)) {
            double wr = weightedRange(s, period);
            double stopDistance = multiplier * wr;
            double close = s.getPrice(1, 3);

            highest = close > highest ? close : highest;
            lowest = close < lowest ? close : lowest;

            // lastIndex is 1 on the first bar past warm-up (size = period + 2), where the level is
            // seeded below the highest close.
            if (lastIndex(s) == 1) {
                newTrailLevel = highest - stopDistance;
            }

            // Example: highest 105 and stopDistance 3 give a level of 102; a close of 101 moves
            // the level to lowest + 3 and restarts highest at 101.
            if (close < newTrailLevel) {
                newTrailLevel = lowest + stopDistance;
                highest = close;
            } else if (close > newTrailLevel) {
                newTrailLevel = highest - stopDistance;
                lowest = close;
            }

            double pastClose = s.getPrice(2, 3);
            // A cross needs the previous close on the other side of the old level and the current
            // close beyond the new one. Longs enter at the bar's type-2 price, shorts at its
            // type-1 price.
            if (close > newTrailLevel && pastClose <= trailLevel) {
                position = 1;                                       // Long signal
                entryPrice = s.getPrice(1, 2);
                entryBar = lastIndex(s);                            // Store the entering bar number
            }
            if (close < newTrailLevel && pastClose >= trailLevel) {
                position = -1;                                      // Short signal
                entryPrice = s.getPrice(1, 1);
                entryBar = lastIndex(s);                            // Store the entering bar number
            }

            trailLevel = newTrailLevel;
            byte position2 = s.getMarketPosition();

            // Entry orders use execution method 2 at entryPrice and are rebuilt each bar until the
            // market position matches.
            if (position != position2) {                                          // Signal differs from the market position
                if (position == 1) {                                              // and we are long
                    o = new Order((byte) 1);                                      // Buy Order
                    o.setExecutionMethod((byte) 2);
                    o.setPrice(entryPrice);
                    o.setGeneratingDate(new Date(s.getQuote(0).getTimeMillis()));
                }
                if (position == -1) {                                             // and we are short
                    o = new Order((byte) -1);                                     // Sell Order
                    o.setExecutionMethod((byte) 2);
                    o.setPrice(entryPrice);
                    o.setGeneratingDate(new Date(s.getQuote(0).getTimeMillis()));
                }
                // Example: entryBar 10 and lastIndex 16 give 6 > 5, so the signal resets to 0 and
                // the exit checks below replace any entry order with a market close.
                if (position == 1 && (lastIndex(s) - entryBar) > 5) {             // Drop a long signal older than 5 bars
                    position = 0;
                }
                if (position == -1 && (lastIndex(s) - entryBar) > 5) {            // Drop a short signal older than 5 bars
                    position = 0;
                }

                if (position == 0 && position2 == 1) {                            // Exit long orders
                    o = new Order((byte) 2);
                    o.setExecutionMethod((byte) 1);
                    o.setGeneratingDate(new Date(s.getQuote(1).getTimeMillis()));
                }
                if (position == 0 && position2 == -1) {                           // Exit short orders
                    o = new Order((byte) -2);
                    o.setExecutionMethod((byte) 1);
                    o.setGeneratingDate(new Date(s.getQuote(1).getTimeMillis()));
                }

                if (o != null) {                                                  // Add new order
                    orders = new ArrayList<>();
                    orders.add(o);
                }
            }
        }

    }

    /**
     * LastIndex of the series
     */
    private int lastIndex(MarketStatus s) {
        // Counts bars past the period warm-up; callers use only differences and the value 1.
        return s.getSize() - 1 - period;
    }

    /**
     * Range of the bar at the given shift, measured against the previous close.
     */
    public double trueRange(MarketStatus s, int shift) {
        // Returns max(prevClose, low) minus min(prevClose, high), taking the bar at shift + 1 and
        // its previous close at shift + 2.
        double prevClose = s.getPrice(shift + 2, 3);
        double low = s.getPrice(shift + 1, 1);
        double high = s.getPrice(shift + 1, 2);
        return (prevClose > low ? prevClose : low) - (prevClose < high ? prevClose : high);
    }

    /**
     * Calculates the linearly weighted range over the given number of bars, using the trueRange().
     */
    public double weightedRange(MarketStatus s, int n) {
        // The newest bar weighs n and the oldest 1: n = 3 gives weights 3, 2, 1, summing to 6. x
        // also stops at getSize, and n <= 0 returns 0.
        double sx = 0;
        double sxy = 0;
        for (int x = 0; x < n && x < s.getSize(); x++) {
            sxy += trueRange(s, x) * (n - x);
            sx += n - x;
        }
        if (sx > 0) {
            return sxy / sx;
        }
        return 0;
    }

    /**
     * Index 0 is the multiplier and index 1 the period, as setParameters reads them.
     */
    public Vector getParameters() {
        Vector v = new Vector<>();
        v.add(new ParamDescriptor(translator.getText(LabelKeys.TRAILING_MULTIPLIER),
                new DoubleRange(multiplier, 0, Double.MAX_VALUE)));
        v.add(new ParamDescriptor(translator.getText(LabelKeys.TRAILING_PERIOD),
                new IntRange(period, 1, 1000)));
        return v;
    }

    public void setParameters(Vector p) {
        multiplier = ParamDescriptor.getDouble(p, 0);
        period = ParamDescriptor.getInt(p, 1);
        reset();
    }

    /**
     * Clears all trailing state but keeps the parameters.
     */
    public void reset() {
        orders = null;
        entryBar = 0;
        trailLevel = 0;
        position = 0;
        entryPrice = 0;
        highest = Double.NEGATIVE_INFINITY;
        lowest = Double.POSITIVE_INFINITY;
    }

    public void onBar(MarketStatus s) {
    }
}
