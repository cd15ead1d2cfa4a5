/*
 * Signals a buy or sell whenever the slope of a Hull-style moving average changes direction. Each
 * update feeds the price at shift 1 into a full-period and a half-period WeightedAverage. It then
 * builds the Hull input from twice the half value minus the full value and smooths it over the
 * square-root period. Trend state (prevValue, prevTrend) carries across calls, so bars must arrive
 * in order. reset, also run by setParameters, recomputes the periods and rebuilds all three
 * averages.
 */
package indicators;

import blue.chart.calculator.data.Dataset;
import blue.chart.strategy.data.MarketStatus;
import blue.chart.strategy.data.Order;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * ScaleRule implementation Class.
 *
 */
public class ScaleRule implements Rule {
    private List orders;
    private double prevValue;
    private double hullDiff;
    /**
     * trend holds upTrend (2), downTrend (1), or 0 before any slope is seen.
     */
    private int trend; // 1: Down, 2: Up
    private int prevTrend;
    private int upTrend; // Current trend is UP!
    private int downTrend; // Current trend is DOWN!
    private WeightedAverage fullWma, halfWma, hullSeries;

    /**
     * Derived from period by computePeriods; a period of 21 gives 11 and 5.
     */
    int halfPeriod = 0;
    int sqrtPeriod = 0;
    /**
     * Latest 2 * WMA(half) and WMA(full) values; their difference is what the Hull series smooths.
     */
    double lastHalf, lastFull;
    private int priceType;
    private int period;

    private MessageBundle translator;

    /**
     * priceType selects the field passed to getPrice; period sets the full WMA length.
     */
    public ScaleRule(int priceType, int period) {
        translator = Messages.getProvider();

        this.priceType = priceType;
        this.period = period;

        upTrend = 2;
        downTrend = 1;
        hullDiff = 0;
        prevValue = 0;
        lastHalf = 0;
        lastFull = 0;
        trend = 0;
        prevTrend = 0;

        computePeriods();
        // Prepare the calculator objects to compute the indicator
        fullWma = new WeightedAverage(new Dataset[]{new Dataset()}, period);
        halfWma = new WeightedAverage(new Dataset[]{new Dataset()}, halfPeriod);

        hullSeries = new WeightedAverage(new Dataset[]{new Dataset()}, sqrtPeriod);
    }

    public ScaleRule() {
        // Defaults to price type 3 and period 21.
        this(3, 21);
    }

    public List getOrders() {
        return orders;
    }

    public void update(MarketStatus i) {
        orders = null;
        Order o = null;

        // Nothing happens until more than two bars exist; prevValue and prevTrend stay untouched
        // until then.
        if (i.getSize() > 2) {
            // Calculate WMAs and HullSeries values
            fullWma.add(new double[]{i.getPrice(1, priceType)});
            halfWma.add(new double[]{i.getPrice(1, priceType)});

            // A slot is appended holding the previous difference, so that computeHull can
            // overwrite it with the current one through replaceLast.
            hullSeries.add(new double[]{(lastHalf - lastFull)});

            // Check Trend
            if (i.getSize() > period + 1) {
                // Calc indicator bar values!
                hullDiff = computeHull(i, period);

                // Equal values leave trend unchanged, so a flat Hull value never signals.
                if (hullDiff > prevValue) {
                    trend = upTrend;
                }

                if (hullDiff < prevValue) {
                    trend = downTrend;
                }

                // if trend changes in UP direction
                if ((prevTrend != trend) && (trend == upTrend)) {
                    // signal buy setup
                    o = new Order((byte) 1);
                    // Because prevTrend starts at 0, the first slope seen after warm-up also
                    // counts as a change and emits an order.
                    o.setExecutionMethod((byte) 1);
                    o.setGeneratingDate(new Date(i.getQuote(1).getTimeMillis()));
                }

                // if trend changes in DOWN direction
                if ((prevTrend != trend) && (trend == downTrend)) {
                    // signal sell setup
                    o = new Order((byte) -1);
                    o.setExecutionMethod((byte) 1);
                    o.setGeneratingDate(new Date(i.getQuote(1).getTimeMillis()));
                }

                if (o != null) {
                    orders = new ArrayList<>();
                    orders.add(o);
                }
            }

            // Runs on every call past two bars, so before the period is reached prevValue keeps
            // the last hullDiff (0 after reset).
            prevValue = hullDiff;
            prevTrend = trend;
        }
    }

    private void computePeriods() {
        // get roundup rounding value - helper
        double sp = Math.ceil(period / 2.0);
        double ssqrt = Math.sqrt(period);
        double ss = Math.ceil(ssqrt);

        // For an integer period, sp minus period/2 is 0 or 0.5, so halfPeriod always ends as the
        // ceiling; e.g. 21 gives 11.
        if (sp - (period / 2.0) <= 0.5) {
            halfPeriod = (int) sp;
        } else {
            halfPeriod = (int) Math.floor(period / 2.0);
        }

        // Rounds the square root to nearest with ties up: 21 gives sqrt 4.58, ceiling 5, gap 0.42,
        // so 5; 17 gives 4.12, gap 0.88, so the floor, 4.
        if (ss - ssqrt <= 0.5) {
            sqrtPeriod = (int) ss;
        } else {
            sqrtPeriod = (int) Math.floor(ssqrt);
        }
    }

    public Vector getParameters() {
        Vector v = new Vector<>();
        // Index 0 is the price type and index 1 the period, matching setParameters.
        v.add(new ParamDescriptor(translator.getText(LabelKeys.HULL_PRICE_TYPE),
                new IntRange(priceType, 0, 3)));
        v.add(new ParamDescriptor(translator.getText(LabelKeys.HULL_PERIOD),
                new IntRange(period, 0, Integer.MAX_VALUE)));
        return v;
    }

    public void setParameters(Vector p) {
        priceType = ParamDescriptor.getInt(p, 0);
        period = ParamDescriptor.getInt(p, 1);

        reset();
    }

    private double computeHull(MarketStatus s, int i) {
        double hullVal = 0;

        // HMA = WMA(2*WMA(n/2)-WMA(n)),sqrt(n))*/

        // get 2 * WMA(n/2)
        Dataset[] tempDataset = halfWma.getData();
        // Reads the newest entry of each average's data, so update must have added the current
        // price first.
        lastHalf = 2 * tempDataset[0].get(tempDataset[0].size() - 1);

        // get WMA(n)
        tempDataset = fullWma.getData();
        lastFull = tempDataset[0].get(tempDataset[0].size() - 1);

        // update hull series
        hullSeries.replaceLast(new double[]{(lastHalf - lastFull)});

        // get final HMA value
        tempDataset = hullSeries.getData();
        // Returns the newest smoothed value, which update compares with prevValue.
        hullVal = tempDataset[0].get(tempDataset[0].size() - 1);

        return hullVal;
    }

    public void reset() {
        orders = null;
        hullDiff = 0;
        prevValue = 0;
        lastHalf = 0;
        lastFull = 0;
        trend = 0;
        prevTrend = 0;

        // Periods are recomputed before the averages are rebuilt because setParameters may have
        // changed period.
        computePeriods();

        Dataset[] data = new Dataset[]{new Dataset()};
        fullWma = new WeightedAverage(data, period);
        halfWma = new WeightedAverage(data, halfPeriod);
        hullSeries = new WeightedAverage(data, sqrtPeriod);
    }

    /**
     * Per-bar calls produce no orders here; all the work happens in update.
     */
    public void onBar(MarketStatus i) {
    }
}
