/*
 * Builds orders from bar ranges (high minus low). The latest quote's range (index 1) and the
 * previous quote's range (index 0) each feed their own moving average. update, run on each bar,
 * replaces the order list: when the latest range is below its average, it adds a type 1 order
 * above the previous open and a type -1 order below it, each offset by that range. onBar reuses
 * the prior range and average that update stored and can append two more orders with execution
 * method 4 to the same list.
 */
package indicators;

import blue.chart.strategy.data.MarketStatus;
import blue.chart.strategy.data.Order;

import com.ixrilio.bean.data.Quote;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class RangeBreakoutStrategy3 implements Rule {
    private List orders;
    private RangeAverager currentRangeAverager;
    private RangeAverager priorRangeAverager;
    private double currentRangeAverage;
    private double priorRangeAverage;
    private double priorRange;
    private MessageBundle resources;
    private int period;

    public RangeBreakoutStrategy3() {
        this.resources = Messages.getProvider();
        this.period = 20;
        this.currentRangeAverager = new RangeAverager(this, this.period);
        this.priorRangeAverager = new RangeAverager(this, this.period);
    }

    public List getOrders() {
        return this.orders;
    }

    public void update(MarketStatus data) {
        // Cleared so that a bar with no orders leaves getOrders returning null.
        this.orders = null;
        Quote quote = data.getQuote(1);
        Quote prior_quote = data.getQuote(0);
        // E.g. a high of 105 and a low of 101 give a range of 4.
        double quote_range = quote.getHigh() - quote.getLow();
        this.currentRangeAverage = this.currentRangeAverager.addValue(quote_range);
        this.priorRange = prior_quote.getHigh() - prior_quote.getLow();
        this.priorRangeAverage = this.priorRangeAverager.addValue(this.priorRange);

        // Warm-up gate: with period 20, orders start once the size is 22.
        if (data.getSize() > this.period + 1) {
            Order long_entry = null;
            Order short_entry = null;

            if (quote_range < this.currentRangeAverage) {
                long_entry = new Order((byte)1);
                long_entry.setExecutionMethod((byte)3);
                // Example: prior open 50 and a range of 4 give a price of 54 here and 46 for the
                // other order.
                long_entry.setPrice(prior_quote.getOpen() + quote_range);
            }
            
            if (quote_range < this.currentRangeAverage) {
                short_entry = new Order((byte)-1);
                short_entry.setExecutionMethod((byte)3);
                short_entry.setPrice(prior_quote.getOpen() - quote_range);
            }

            // Both orders use the same test, so they are created together, and the long one is
            // always first in the list.
            if (long_entry != null || short_entry != null) {
                this.orders = new ArrayList();

                if (long_entry != null) {
                    long_entry.setGeneratingDate(new Date(data.getQuote(1).getTimeMillis()));
                    this.orders.add(long_entry);
                }

                if (short_entry != null) {
                    short_entry.setGeneratingDate(new Date(data.getQuote(1).getTimeMillis()));
                    this.orders.add(short_entry);
                }

                // When already long, a long entry goes behind the short one.
                if (data.getMarketPosition() == 1) {
                    // Because the long order is always added first, checking element 0 is enough;
                    // the list becomes [type -1, type 1].
                    Order order_first = (Order)this.orders.get(0);
                    if (order_first.getType() == 1) {
                        order_first = (Order)this.orders.remove(0);
                        this.orders.add(order_first);
                    }
                }
            }
        }
    }

    public Vector getParameters() {
        Vector parameters = new Vector();
        // The single parameter is read back from index 0 by setParameters. The minimum of 1 keeps
        // the averagers' modulo away from zero.
        parameters.add(new ParamDescriptor(this.resources.getText(LabelKeys.rangeAveragePeriod), new IntRange(this.period, 1, Integer.MAX_VALUE)));
        return parameters;
    }

    public void setParameters(Vector parameters) {
        this.period = ParamDescriptor.getInt(parameters, 0);
        this.reset();
    }

    /**
     * Both averagers restart empty at the current period.
     */
    public void reset() {
        this.orders = null;
        this.currentRangeAverager.resize(this.period);
        this.priorRangeAverager.resize(this.period);
    }

    /**
     * Applies the below-average test to the prior range using the values from the last update
     * call. New orders take their date from quote 0 and are appended after any orders update
     * produced.
     */
    public void onBar(MarketStatus data) {
        Order long_entry = null;
        Order short_entry = null;
        if (data.getSize() > this.period + 1) {
            if (this.priorRange < this.priorRangeAverage) {
                long_entry = new Order((byte)1);
                long_entry.setExecutionMethod((byte)4);
                long_entry.setPrice(this.priorRange);
            }

            if (this.priorRange < this.priorRangeAverage) {
                short_entry = new Order((byte)-1);
                short_entry.setExecutionMethod((byte)4);
                short_entry.setPrice(this.priorRange);
            }

            if (long_entry != null || short_entry != null) {
                // Null when update produced no orders for this bar.
                if (this.orders == null) {
                    this.orders = new ArrayList();
                }

                if (long_entry != null) {
                    long_entry.setGeneratingDate(new Date(data.getQuote(0).getTimeMillis()));
                    this.orders.add(long_entry);
                }

                if (short_entry != null) {
                    short_entry.setGeneratingDate(new Date(data.getQuote(0).getTimeMillis()));
                    this.orders.add(short_entry);
                }

            }
        }
    }
}
