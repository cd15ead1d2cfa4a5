/*
 * Turns each bar's market status into at most one exit or gap-entry order, which getOrders exposes
 * until the next update. update clears the list and runs its rules in a fixed order. Each matching
 * rule replaces the previous order, so a gap order beats a profit or loss exit. onBar instead
 * appends a gap order to whatever update left. Parameters travel as a Vector whose index order
 * getParameters and setParameters share, and setParameters ends with reset, which only drops
 * pending orders.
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
 * Rule implementation Class.
 * 
 */
public class ExitRule implements Rule {
    /**
     * Null when the last update produced nothing; otherwise a one-element list, to which onBar may
     * append.
     */
    private List orders;

    /**
     * Bars after entry before a position still showing a loss is closed; the default is 8.
     */
    private int exitBars;

    /**
     * Fraction of the gap bar's high-low range added to (long) or taken from (short) the open to
     * price the gap order.
     */
    private double longOffsetRatio;
    private double shortOffsetRatio;

    /**
     * Minimum bars since entry before the open-beyond-entry close rules apply to longs and shorts;
     * 0 lets them apply from the entry bar onward.
     */
    private int longMinBars;
    private int shortMinBars;

    private MessageBundle translator;

    public ExitRule() {

        translator = Messages.getProvider();

        exitBars = 8;
        longOffsetRatio = 0.2;
        shortOffsetRatio = 0.2;

        longMinBars = 0;
        shortMinBars = 0;
    }

    public List getOrders() {
        return orders;
    }

    /**
     * Order codes as the comments label them: 1 buy, -1 sell, 2 close long, -2 close short. Each
     * later rule assigns o anew, so only the last match is emitted.
     */
    public void update(MarketStatus i) {

        // Temporary values from market status.
        int barsSinceEntry = i.getBarsSinceEntry();
        byte currentPosition = i.getMarketPosition();
        double entryPrice = i.getEntryPrice();
        double pp = i.getPositionProfit();

        // Temporary order storage
        Order o = null;

        /**
         * Exit Logic.
         */
        orders = null;

        // Quote 0 supplies the open used against the entry price and as the gap order base; quotes
        // 1 and 2 are the pair tested for a gap.
        Quote q0 = i.getQuote(0);
        Quote q1 = i.getQuote(1);
        Quote q2 = i.getQuote(2);

        /**
         * General rules.
         */
        // Require that a specific number of bars have passed since an entry order has been placed
        if (barsSinceEntry >= longMinBars && currentPosition == 1) {
            // close the long position.
            if (q0.getOpen() > entryPrice) {
                // Example: long entered at 100 and the current open is 101, so a close-long order
                // with execution method 1 is created.
                o = newOrder((byte) 2, xorDecode(""));

                o.setGeneratingDate(new Date(i.getQuote(1).getTimeMillis()));
            }
        }

        if (barsSinceEntry >= shortMinBars && currentPosition == -1) {
            if (q0.getOpen() < entryPrice) {
                // close the short position.
                o = newOrder((byte) -2, xorDecode(""));

                o.setGeneratingDate(new Date(i.getQuote(1).getTimeMillis()));
            }
        }

        // Require that a specific number of bars have passed since an entry order has been placed
        if (barsSinceEntry >= exitBars && pp < 0) {
            // Long or Short Exit with market order.
            if (currentPosition == 1) {

                // Losing positions are closed once barsSinceEntry reaches exitBars, e.g. 8 bars
                // with negative position profit, whatever the open did.
                o = newOrder((byte) 2, xorDecode(""));

                o.setGeneratingDate(new Date(i.getQuote(1).getTimeMillis()));

            } else if (currentPosition == -1) {

                o = newOrder((byte) -2, xorDecode(""));

                o.setGeneratingDate(new Date(i.getQuote(1).getTimeMillis()));
            }
        }

        /**
         * Special order.
         */
        if (q2 != null) {
            // we are dealing with gaps.
            if (q1.getHigh() < q2.getLow()) {
                // Quote 1's high lies below quote 2's low, so a buy with execution method 3 is
                // placed above quote 0's open.
                o = new Order((byte) 1);

                o.setExecutionMethod((byte) 3);
                // Example: open 50, quote 1 high 49 and low 47, ratio 0.2, giving 50 + 2 * 0.2 =
                // 50.4.
                o.setPrice(q0.getOpen() + ((q1.getHigh() - q1.getLow()) * longOffsetRatio));

                o.setGeneratingDate(new Date(i.getQuote(1).getTimeMillis()));
            }

            if (q1.getLow() > q2.getHigh()) {
                // Mirror case: quote 1 sits wholly above quote 2, so a sell is priced below the
                // open by the same scaled range.
                o = new Order((byte) -1);

                o.setExecutionMethod((byte) 3);
                o.setPrice(q0.getOpen() - ((q1.getHigh() - q1.getLow()) * shortOffsetRatio));

                o.setGeneratingDate(new Date(i.getQuote(1).getTimeMillis()));
            }
        }

        // Add new order.
        if (o != null) {
            // The list is built only when an order exists, leaving orders null otherwise.
            orders = new ArrayList<>(1);
            orders.add(o);
        }
    }

    /**
     * Every exit built here uses execution method 1, unlike the gap orders, which set their own
     * method and price.
     */
    private Order newOrder(byte type, String comments) {

        // Temporary order storage
        Order o = new Order(type);
        o.setExecutionMethod((byte) 1);
        return o;

    }

    /**
     * The index order 0 to 4 here must match the indices read in setParameters.
     */
    public Vector getParameters() {
        Vector v = new Vector<>();
        v.add(new ParamDescriptor(translator.getText(LabelKeys.EXIT_BARS),
                new IntRange(exitBars, 1, 1000)));
        v.add(new ParamDescriptor(translator.getText(LabelKeys.LONG_OFFSET_RATIO),
                new DoubleRange(longOffsetRatio, 1.0, 1000.0)));
        v.add(new ParamDescriptor(translator.getText(LabelKeys.SHORT_OFFSET_RATIO),
                new DoubleRange(shortOffsetRatio, 1.0, 1000.0)));

        v.add(new ParamDescriptor(translator.getText(LabelKeys.LONG_MIN_BARS),
                new IntRange(longMinBars, 1, 1000)));
        v.add(new ParamDescriptor(translator.getText(LabelKeys.SHORT_MIN_BARS),
                new IntRange(shortMinBars, 1, 1000)));
        return v;
    }

    public void setParameters(Vector p) {
        exitBars = ParamDescriptor.getInt(p, 0);
        longOffsetRatio = ParamDescriptor.getDouble(p, 1);
        shortOffsetRatio = ParamDescriptor.getDouble(p, 2);

        longMinBars = ParamDescriptor.getInt(p, 3);
        shortMinBars = ParamDescriptor.getInt(p, 4);
        // reset only clears pending orders; the new values take effect from the next update.
        reset();
    }

    public void reset() {
        orders = null;
    }

    /**
     * Unlike update, compares quote 0 with quote 1, uses execution method 4, and sets a price that
     * is only the scaled range, e.g. high 10, low 8, ratio 0.2 gives 0.4.
     */
    public void onBar(MarketStatus i) {
        Order o = null;

        Quote q0 = i.getQuote(0);
        Quote q1 = i.getQuote(1);

        if (q1 != null) {
            // we are dealing with gaps.
            if (q0.getHigh() < q1.getLow()) {
                o = new Order((byte) 1);
                o.setExecutionMethod((byte) 4);
                o.setPrice((q0.getHigh() - q0.getLow()) * longOffsetRatio);
            }

            if (q0.getLow() > q1.getHigh()) {
                o = new Order((byte) -1);
                o.setExecutionMethod((byte) 4);
                o.setPrice((q0.getHigh() - q0.getLow()) * shortOffsetRatio);
            }
        }

        // Add new order.
        if (o != null) {
            o.setGeneratingDate(new Date(i.getQuote(0).getTimeMillis()));

            // Appends to any list update left, so both orders are returned until the next update
            // clears them.
            if (orders == null) {
                orders = new ArrayList<>(1);
            }
            orders.add(o);
        }
    }

/**
 * XORs each character with one of five keys picked by its index modulo 5; applying it twice
 * restores the input.
 */
private static String xorDecode(String encoded) {
        char[] chars = encoded.toCharArray();
        int l = chars.length;
        for ( int i=0; i<l; i++ ) {
                int key;
                switch ( i % 5 ) {
                        case 0: key = 92; break;
                        case 1: key = 84; break;
                        case 2: key = 105; break;
                        case 3: key = 50; break;
                        default: key = 126; break;
                }
                chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars);
}
}
