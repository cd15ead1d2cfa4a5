/*
 * Turns each bar into at most one band-reversal order. The mid price of the latest quote (index 1)
 * feeds a moving mean and a deviation around that mean, and the close feeds a second average.
 * update has to run on every bar so that the three rolling buffers stay in step. Once the market
 * holds more than period + 1 bars, the bands (mean plus each multiplier times the deviation)
 * decide an entry while the position is flat, and the close average decides an exit while a
 * position is held. Parameters travel in the order period, upper multiplier, lower multiplier, and
 * setting them rebuilds the buffers through reset.
 */
package indicators;

import blue.chart.strategy.data.MarketStatus;
import blue.chart.strategy.data.Order;

import com.ixrilio.bean.data.Quote;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class BandReversalStrategy implements Rule {
    private PriceAverager closeAverager;
    private double closeAverage;
    private double midPrice;
    private double mean;
    private double stdDev;
    private double upperBand;
    private double lowerBand;
    private PriceAverager meanAverager;
    private RollingStdDev deviationCalc;
    private List orders;
    /**
     * Package-visible because RollingStdDev reads it on every call, both to pick its buffer slot
     * and to divide its sum.
     */
    int period;
    private double upperMultiplier;
    private double lowerMultiplier;
    private MessageBundle resources;

    public BandReversalStrategy() {
        this.resources = Messages.getProvider();
        this.period = 35;
        this.upperMultiplier = 2.0D;
        // Negative, so that mean + lowerMultiplier * stdDev falls below the mean; the defaults 2.0
        // and -2.0 give bands the same distance from the mean on each side.
        this.lowerMultiplier = -2.0D;
        this.deviationCalc = new RollingStdDev(this, this.period);
        this.meanAverager = new PriceAverager(this, this.period);
        this.closeAverager = new PriceAverager(this, this.period);
    }

    public List getOrders() {
        // Null when the latest update produced no order.
        return this.orders;
    }

    public void update(MarketStatus data) {
        // Cleared first, so a bar with no signal leaves getOrders returning null rather than the
        // previous bar's list.
        this.orders = null;
        Quote quote;
        quote = data.getQuote(1);
        // Mid price of the latest bar, e.g. open 10 and close 12 give 11.
        this.midPrice = (quote.getClose() + quote.getOpen()) / 2.0F;
        this.mean = this.meanAverager.addValue(this.midPrice);
        // Runs after the mean update so the deviation is measured around the mean that already
        // includes this bar.
        this.stdDev = this.deviationCalc.addAndDeviation(this.midPrice, this.mean);
        this.closeAverage = this.closeAverager.addValue(quote.getClose());
        // Warm-up gate: the buffers start zero-filled and divide by the full period, so early
        // averages are pulled toward zero; with period 35, signals start once the size is 37. The
        // gate counts market bars, not bars since the last reset.
        if (data.getSize() > this.period + 1) {
            Order order = null;
            // Example: mean 100, stdDev 1.5 and multipliers 2 and -2 give an upper band of 103 and
            // a lower band of 97.
            this.upperBand = this.mean + this.upperMultiplier * this.stdDev;
            this.lowerBand = this.mean + this.lowerMultiplier * this.stdDev;
            // The else-if chain yields at most one order per bar. Entries are checked only when
            // the position is 0: a close above the upper band gives type 1, and a close below the
            // lower band gives type -1. Both use execution method 1 and the date of quote 1.
            if (data.getMarketPosition() == 0 && quote.getClose() > this.upperBand) {
                order = new Order((byte)1);
                order.setExecutionMethod((byte)1);
                order.setGeneratingDate(new Date(data.getQuote(1).getTimeMillis()));
            } else if (data.getMarketPosition() == 0 && quote.getClose() < this.lowerBand) {
                order = new Order((byte) -1);
                order.setExecutionMethod((byte)1);
                order.setGeneratingDate(new Date(data.getQuote(1).getTimeMillis()));
            } else if (data.getMarketPosition() == 1 && quote.getClose() < this.closeAverage) {
                order = new Order((byte)2);
                order.setExecutionMethod((byte)0);
                order.setGeneratingDate(new Date(data.getQuote(0).getTimeMillis()));
            } else if (data.getMarketPosition() == -1 && quote.getClose() > this.closeAverage) {
                order = new Order((byte) -2);
                order.setExecutionMethod((byte)0);
                order.setGeneratingDate(new Date(data.getQuote(0).getTimeMillis()));
            }
            
            if (order != null) {
                this.orders = new ArrayList();
                this.orders.add(order);
            }
        }
    }

    public Vector getParameters() {
        Vector parameters = new Vector();
        // The order of these three entries must match the indexes that setParameters reads back.
        // The minimum of 1 keeps the averagers' modulo away from zero.
        parameters.add(new ParamDescriptor(this.resources.getText(LabelKeys.bandPeriod), new IntRange(this.period, 1, Integer.MAX_VALUE)));
        parameters.add(new ParamDescriptor(this.resources.getText(LabelKeys.upperBandMultiplier), new DoubleRange(this.upperMultiplier, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY)));
        parameters.add(new ParamDescriptor(this.resources.getText(LabelKeys.lowerBandMultiplier), new DoubleRange(this.lowerMultiplier, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY)));
        return parameters;
    }

    /**
     * Expects the vector in the order getParameters builds: period, upper multiplier, lower
     * multiplier.
     */
    public void setParameters(Vector parameters) {
        this.period = ParamDescriptor.getInt(parameters, 0);
        this.upperMultiplier = ParamDescriptor.getDouble(parameters, 1);
        this.lowerMultiplier = ParamDescriptor.getDouble(parameters, 2);
        this.reset();
    }

    /**
     * All three buffers restart empty at the current period, so RollingStdDev's slot index and
     * divisor agree with its new buffer length again.
     */
    public void reset() {
        this.orders = null;
        this.deviationCalc.resize(this.period);
        this.meanAverager.resize(this.period);
        this.closeAverager.resize(this.period);
    }

    /**
     * Does nothing; all signals come from update.
     */
    public void onBar(MarketStatus data) {
    }
}
