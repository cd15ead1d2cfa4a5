/*
 * Turns each bar into at most one price order per call, driven by the last value of an Aroon
 * oscillator and by a price offset built from two recent price ranges. update clears
 * pendingOrders, feeds a high/low pair to each of two oscillators, reads currentBands and may
 * store a fresh one-element list. onBar reads previousBands without feeding it and appends its own
 * order to whatever update left, so calling onBar after update can leave two orders in the list.
 * setParameters and reset rebuild or clear both oscillators and drop pending orders.
 */
package indicators;

import blue.chart.calculator.data.Dataset;
import blue.chart.strategy.data.MarketStatus;
import blue.chart.strategy.data.Order;

import com.ixrilio.bean.data.Quote;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class EntryRule implements Rule {
    /**
     * Null when the last update produced no order; otherwise a list holding the order from update
     * and any order added by a later onBar call, returned as is by getOrders.
     */
    private List pendingOrders;
    /**
     * Fed the high/low of the quote at index 1 on each update that passes the size check; its last
     * oscillator value drives update's orders.
     */
    private AroonOscillator currentBands;
    /**
     * Fed the high/low of the quote at index 0 on each update; onBar reads its last value but
     * never adds to it.
     */
    private AroonOscillator previousBands;
    private double upFactor;
    private double downFactor;
    private int entryPeriod;
    private int exitPeriod;
    private int bandPeriod;
    private MessageBundle labels = Messages.getProvider();

    public EntryRule() {
        // Defaults: both factors 0.5, entry and exit periods 1, and period 9 for both oscillator
        // arguments.
        this(0.5d, 0.5d, 1, 1, 9);
    }

    public EntryRule(double kup, double kdown, int lentry, int lexit, int laroon) {
        upFactor = kup;
        downFactor = kdown;
        entryPeriod = lentry;
        exitPeriod = lexit;
        bandPeriod = laroon;
        currentBands = new AroonOscillator(bandPeriod, bandPeriod);
        previousBands = new AroonOscillator(bandPeriod, bandPeriod);
    }

    public List getOrders() {
        return pendingOrders;
    }

    /**
     * Needs more than two quotes; with fewer, pendingOrders ends null and neither oscillator
     * receives data, so their history only grows on bars where the size test passes.
     */
    public void update(MarketStatus data) {

        Quote today = null;
        Quote yesterday = null;

        double value = 0d,previous=0d;
        float rangeHigh = 0.0f;
        float rangeLow = 0.0f;
        float high = 0.0f;
        float low = 0.0f;

        Order order = null;

        // Cleared first so an order from an earlier bar is not reported again when this bar gives
        // none.
        pendingOrders = null;
        if (data.getSize() > 2) {
            today = data.getQuote(1);
            yesterday = data.getQuote(0);
            // update reference bands.
            currentBands.add(new double[] { today.getHigh(), today.getLow() });
            previousBands.add(new double[] { yesterday.getHigh(), yesterday.getLow() });

            // Only the first dataset of the oscillator output is read; until it holds a value, no
            // order is made.
            Dataset oscillatorDataset = currentBands.getData()[0];

            if (oscillatorDataset != null && oscillatorDataset.size() > 0) {
                value = oscillatorDataset.get(oscillatorDataset.size() - 1);

                int marketPosition = data.getMarketPosition();

                // evaluate entry rule.
                rangeHigh = data.getHighest(1, entryPeriod);
                // Range offset: the larger of highest(1) minus lowest(3) and highest(3) minus
                // lowest(2) over entryPeriod; for example 105-98=7 against 104-100=4 gives 7. The
                // next rule does the same over exitPeriod.
                rangeHigh = (rangeHigh - data.getLowest(3, entryPeriod) >= data.getHighest(3, entryPeriod) - data.getLowest(2, entryPeriod)) ? rangeHigh - data.getLowest(3, entryPeriod) : data.getHighest(3, entryPeriod) - data.getLowest(2, entryPeriod);
                // evaluate exit rule.
                high = data.getHighest(1, exitPeriod);
                high = (high - data.getLowest(3, exitPeriod) >= data.getHighest(3, exitPeriod) - data.getLowest(2, exitPeriod)) ? high - data.getLowest(3, exitPeriod) : data.getHighest(3, exitPeriod) - data.getLowest(2, exitPeriod);

                // define price for reversing.
                double br = upFactor * high ;
                // The exit range feeds the upward offset and the entry range the downward one;
                // with upFactor 0.5 and an exit range of 7, br is 3.5, so a type 1 order is priced
                // 3.5 above the index-0 open.
                double sr = downFactor * rangeHigh ;

                // no position.
                if (marketPosition == 0) {
                    // Flat: only an exact oscillator value of 1 or -1 makes an order; any other
                    // value leaves order and the list null.
                    if (value == 1) {

                        // set order.
                        order = new Order((byte) 1);
                        order.setExecutionMethod((byte) 3);
                        order.setPrice(yesterday.getOpen() + br);
                    }
                    if (value == -1) {
                        // set order
                        order = new Order((byte) -1);
                        order.setExecutionMethod((byte) 3);
                        order.setPrice(yesterday.getOpen() - sr);
                    }
                } else {
                    // SHORT POSITION
                    if (marketPosition == -1) {
                        // set order
                        order = new Order((byte) -2);
                        // Any non-zero position makes an order whatever the oscillator value:
                        // position -1 gets type -2 priced above the open by br.
                        order.setExecutionMethod((byte) 3);
                        order.setPrice(yesterday.getOpen() + br);
                    } else {
                        // set order.
                        order = new Order((byte) 2);
                        // Every other non-zero position, not only 1, gets type 2 priced below the
                        // open by sr.
                        order.setExecutionMethod((byte) 3);
                        order.setPrice(yesterday.getOpen() - sr);
                    }

                }
                // set orders and register them.
                if (order != null) {
                    // Stamped with the time of the quote at index 1, the same quote fed to
                    // currentBands.
                    order.setGeneratingDate(new Date(data.getQuote(1).getTimeMillis()));
                    pendingOrders = new ArrayList();
                    pendingOrders.add(order);
                }
            }
        }
    }

    /**
     * Repeats update's price logic with execution method 4, but reads previousBands, needs only
     * more than one quote, sets the price to the bare offset br or sr instead of open plus offset,
     * and stamps the quote at index 0. It does not clear pendingOrders.
     */
    public void onBar(MarketStatus data) {

        Quote today = null;
        double value;
        float rangeHigh = 0.0f;
        float rangeLow = 0.0f;
        float high = 0.0f;
        float low = 0.0f;

        Order order = null;

        if (data.getSize() > 1) {
            today = data.getQuote(0);

            Dataset oscillatorDataset = previousBands.getData()[0];

            if (oscillatorDataset != null && oscillatorDataset.size() > 0) {
                value = oscillatorDataset.get(oscillatorDataset.size() - 1);

                int marketPosition = data.getMarketPosition();

                // evaluate entry rule.
                rangeHigh = data.getHighest(1, entryPeriod);
                rangeHigh = (rangeHigh - data.getLowest(3, entryPeriod) >= data.getHighest(3, entryPeriod) - data.getLowest(2, entryPeriod)) ? rangeHigh - data.getLowest(3, entryPeriod) : data.getHighest(3, entryPeriod) - data.getLowest(2, entryPeriod);
                // evaluate exit rule.
                high = data.getHighest(1, exitPeriod);
                high = (high - data.getLowest(3, exitPeriod) >= data.getHighest(3, exitPeriod) - data.getLowest(2, exitPeriod)) ? high - data.getLowest(3, exitPeriod) : data.getHighest(3, exitPeriod) - data.getLowest(2, exitPeriod);

                // define price for reversing.
                double br = upFactor * high;
                double sr = downFactor * rangeHigh;

                // no position.
                if (marketPosition == 0) {
                    if (value == 1) {

                        // set order.
                        order = new Order((byte) 1);
                        order.setExecutionMethod((byte) 4);
                        order.setPrice(br);
                    }
                    if (value == -1) {
                        // set order
                        order = new Order((byte) -1);
                        order.setExecutionMethod((byte) 4);
                        order.setPrice(sr);
                    }
                } else {
                    // SHORT POSITION
                    if (marketPosition == -1) {
                        // set order
                        order = new Order((byte) -2);
                        order.setExecutionMethod((byte) 4);
                        order.setPrice(br);
                    } else {
                        // set order.
                        order = new Order((byte) 2);
                        order.setExecutionMethod((byte) 4);
                        order.setPrice(sr);
                    }

                }
                // set order and register them.
                if (order != null) {
                    order.setGeneratingDate(new Date(data.getQuote(0).getTimeMillis()));
                    // Appends to the list left by update, creating one only when update produced
                    // none.
                    if (pendingOrders == null) {
                        pendingOrders = new ArrayList();
                    }
                    pendingOrders.add(order);
                }
            }
        }
    }

    /**
     * Descriptor order is positional: setParameters reads indices 0 to 4 in this same sequence, so
     * a change here must be matched there.
     */
    public Vector getParameters() {
        Vector params = new Vector();
        params.add(new ParamDescriptor(labels.getText(LabelKeys.UP_FACTOR), new DoubleRange(upFactor, 1, 1000)));
        params.add(new ParamDescriptor(labels.getText(LabelKeys.DOWN_FACTOR), new DoubleRange(downFactor, 1, 1000)));
        params.add(new ParamDescriptor(labels.getText(LabelKeys.ENTRY_PERIOD), new IntRange(entryPeriod, 1, 1000)));
        params.add(new ParamDescriptor(labels.getText(LabelKeys.EXIT_PERIOD), new IntRange(exitPeriod, 1, 1000)));
        params.add(new ParamDescriptor(labels.getText(LabelKeys.BAND_PERIOD), new IntRange(bandPeriod, 1, 1000)));
        return params;
    }

    public void setParameters(Vector params) {
        upFactor = ParamDescriptor.getDouble(params, 0);
        downFactor = ParamDescriptor.getDouble(params, 1);
        entryPeriod = ParamDescriptor.getInt(params, 2);
        exitPeriod = ParamDescriptor.getInt(params, 3);
        bandPeriod = ParamDescriptor.getInt(params, 4);
        pendingOrders = null;
        // New oscillators discard all history, so no orders are made until fresh bars give the
        // oscillator output a value again.
        currentBands = new AroonOscillator(bandPeriod, bandPeriod);
        previousBands = new AroonOscillator(bandPeriod, bandPeriod);
    }

    public void reset() {
        Dataset[] market = new Dataset[2];
        market[0] = new Dataset();
        market[1] = new Dataset();
        // Both oscillators are reset with the same array holding the same two empty Dataset
        // instances.
        currentBands.reset(market);
        previousBands.reset(market);
        pendingOrders = null;
    }

}
