package indicators;

import blue.chart.strategy.data.MarketStatus;
import blue.chart.strategy.data.Order;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * EMA spread entry rule with stop-distance exits.
 *
 */
public class TimeExitRule implements Rule {

    private List orders;
    private int fastPeriod;
    private int slowPeriod;
    private double stopDistance;
    private double close;
    private double high;
    private double low;
    private double fastEma;
    private double slowEma;
    private double lowSpread;
    private double highSpread;
    private double trend;
    private byte marketPosition;
    private boolean longSignal = false;
    private boolean shortSignal = false;
    private double prevFastEma;
    private double prevSlowEma;
    private double prevTrend;
    private double prevLowSpread;
    private double prevHighSpread;

    private MessageBundle translator;

    public TimeExitRule() {
        this(10, 60, 700);
    }

    public TimeExitRule(int f, int s, int ds) {

        translator = Messages.getProvider();

        fastPeriod = f;
        slowPeriod = s;
        stopDistance = ds;
    }

    public List getOrders() {
        return orders;
    }

    public void update(MarketStatus s) {

        if (s.getSize() <= 2) {
            return;    //abort calculation
        }

        Order o = null;      // Temporary order storage
        orders = null;      // Reset

        // Read the necessary quote fields
        close = s.getPrice(1, 3);
        high = s.getPrice(1, 2);
        low = s.getPrice(1, 1);

        // compute indicators
        fastEma = ema(s, prevFastEma, fastPeriod, 1);
        slowEma = ema(s, prevSlowEma, fastPeriod, 2);
        lowSpread = low - fastEma;
        highSpread = high - slowEma;
        trend = ema(s, prevTrend, slowPeriod, 3);
        marketPosition = s.getMarketPosition();

        // Signal rules!
        longSignal = (trend > prevTrend && close > trend && highSpread < 0);
        shortSignal = (trend < prevTrend && close < trend && lowSpread > 0);

        if (longSignal && highSpread > prevHighSpread) {

            // Signal an entry buy signal
            o = new Order((byte) 1);                                      // Buy Order
            o.setExecutionMethod((byte) 1);
            o.setGeneratingDate(new Date(s.getQuote(1).getTimeMillis()));

        } else if (shortSignal && lowSpread < prevLowSpread) {

            // Signal an entry sell signal
            o = new Order((byte) -1);                                     // Sell Order
            o.setExecutionMethod((byte) 1);
            o.setGeneratingDate(new Date(s.getQuote(1).getTimeMillis()));

        } else if (marketPosition == 1) {

            // If there is a safety stoploss, this allows to have a cap on the maximum loss.
            o = new Order((byte) 2);                                        // Close Buy Order
            o.setExecutionMethod((byte) 3);
            o.setPrice(close - (stopDistance / s.getPointvalue()));         // 'Stop distance' under close price
            o.setGeneratingDate(new Date(s.getQuote(0).getTimeMillis()));

            // If a signal is issued in the opposite direction.
            if (lowSpread < 0 && prevLowSpread >= 0) {
                // Close position with a market order.
                o = new Order((byte) 2);                                      // Cover Buy Order
                o.setExecutionMethod((byte) 1);
                o.setGeneratingDate(new Date(s.getQuote(1).getTimeMillis()));
            }

        } else if (marketPosition == -1) {

            // If there is a safety stoploss, this allows to have a cap on the maximum loss.
            o = new Order((byte) -2);                                       // Close Sell Order
            o.setExecutionMethod((byte) 3);
            o.setPrice(close + (stopDistance / s.getPointvalue()));         // 'Stop distance' over close price
            o.setGeneratingDate(new Date(s.getQuote(0).getTimeMillis()));

            // If a signal is issued.
            if (highSpread > 0 && prevHighSpread <= 0) {
                // Cover the short position with a market order.
                o = new Order((byte) -2);                                       // Cover Sell Order
                o.setExecutionMethod((byte) 1);
                o.setGeneratingDate(new Date(s.getQuote(1).getTimeMillis()));
            }
        }

        if (o != null) {
            orders = new ArrayList<>();
            orders.add(o);
        }

        // Maintain previous values
        prevFastEma = fastEma;
        prevSlowEma = slowEma;
        prevLowSpread = lowSpread;
        prevHighSpread = highSpread;
        prevTrend = trend;
    }

    /**
     * Computes the EMA.
     */
    private double ema(MarketStatus s, double prev_ema, int n, int type) {
        double k;    // Smooting exponential modifier
        double ema = 0;

        if (s.getSize() <= 3) {
            // too few bars: take the raw price
            ema = s.getPrice(1, type);
        } else {
            // compute exponential moving average
            k = 2.0 / (n + 1);
            ema = (k * s.getPrice(1, type)) + (1.0 - k) * prev_ema;
        }
        return ema;
    }

    public Vector getParameters() {
        Vector v = new Vector<>();
        v.add(new ParamDescriptor(translator.getText(LabelKeys.FAST_PERIOD),
                new IntRange(fastPeriod, 1, 1000)));
        v.add(new ParamDescriptor(translator.getText(LabelKeys.SLOW_PERIOD),
                new IntRange(slowPeriod, 1, 1000)));
        v.add(new ParamDescriptor(translator.getText(LabelKeys.STOP_DISTANCE),
                new DoubleRange(stopDistance, 1.0, Double.POSITIVE_INFINITY)));
        return v;
    }

    public void setParameters(Vector p) {
        fastPeriod = ParamDescriptor.getInt(p, 0);
        slowPeriod = ParamDescriptor.getInt(p, 1);
        stopDistance = ParamDescriptor.getDouble(p, 2);
        reset();
    }

    public void reset() {
        orders = null;
        prevFastEma = 0;
        prevSlowEma = 0;
        prevTrend = 0;
        prevLowSpread = 0;
        prevHighSpread = 0;
    }

    public void onBar(MarketStatus s) {
    }
}
