package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Indicator StochasticOscillator.
 * This indicator allows the user to configure the basic parameter of the StochasticOscillator indicator
 */
public class StochasticOscillator2 extends Calculator {

    /**
     * Both smoothing passes start at index warmup - 1, so warmup must cover the larger of the two
     * windows.
     */
    private int period;
    private int smoothPeriod;
    private int signalPeriod;
    private int lookback;
    private int warmup;
    private SimpleMovingAverage lows,highs,closes;
    private Dataset rawK;

    /**
     * Build a StochasticOscillator indicator
     *
     * @param ds                a <Code> Dataset </Code> value with 3 Dataset
     *                          (Lows,Highs,Closes) requested in order respecting the order or (low,high,close)
     * @param period            period for LowPeriod and HighPeriod
     * @param smoothPeriod      first period to smooth the stochasticOscillator
     * @param signalPeriod      second period to smooth the stochasticOscillator
     */
    public StochasticOscillator2(Dataset[] ds,int period,int smoothPeriod, int signalPeriod) {
        this.period = period;
        this.smoothPeriod = smoothPeriod;
        this.signalPeriod = signalPeriod;
        this.warmup = Math.max(smoothPeriod, signalPeriod);
        // Example: period 14, smoothPeriod 3 and signalPeriod 5 give warmup 5 and lookback 13 + 4
        // = 17, so output begins once 18 values exist.
        this.lookback = period - 1 + this.warmup - 1;
        backup = new Dataset[2];
        reset(ds);
    }

    /**
     * the last element/value of the dataset has been changed (Dataset.setLast)
     *
     * @param value the value of the last updated element
     */
    protected void calculate(double[] value) {
        // Past the threshold every change is handled incrementally. At exactly lookback + 1
        // values, a replaced last point is also incremental, while an append rebuilds all state
        // from scratch.
        if (datasets[0].size()>lookback+1) {
            updateLast();
        } else if (datasets[0].size()==lookback+1) {
            if (lastAdded) {
                updateLast();
            } else {
                initialize();
            }
        }
    }

    /**
     * a value has been replaced inside at least one dataset (Dataset.set).
     */
    protected void recompute() {
        if (datasets[0].size() >= lookback+1) {
            initialize();
        }
    }

    /**
     * this function is used to initialize all the parameters of the indicator. This function is called by the constructor
     * and each times it is needed to completely recompute the indicator from the scratch since it could happen either
     * to reset the state of the indicator or to grant that the indicator is brought in a safe state.
     */
    protected void initialize() {
        ready = false;
        backup[0] = new Dataset();
        backup[1] = new Dataset();

        lows = new SimpleMovingAverage(new Dataset[]{datasets[0]},period);
        highs = new SimpleMovingAverage(new Dataset[]{datasets[1]},period);
        closes = new SimpleMovingAverage(new Dataset[]{datasets[2]},period);

        // rawStochastic reads back window - 1 positions, so starting at warmup - 1 keeps every
        // index at or above zero for both windows.
        for (int i = warmup-1; i < lows.getData()[0].size(); i++) {
            backup[0].add(rawStochastic(i,smoothPeriod));
        }

        // rawK starts at the same index as backup[0], so the two series stay aligned entry for
        // entry.
        rawK = new Dataset();

        for (int i = warmup - 1; i < lows.getData()[0].size(); i++) {
            rawK.add(rawStochastic(i, signalPeriod));
        }

        // Each smoothed value moves halfway toward the new raw value. Example: previous 40 and raw
        // 60 give 40 + 0.5 * 20 = 50.
        double smoothing = 0.5;

        for (int i = 0; i < rawK.size(); i++) {
            // The first smoothed value is the raw value itself, since there is no earlier one.
            if (i == 0) {
                backup[1].add(rawK.get(i));
            } else {
                backup[1].add(backup[1].get(i - 1) + smoothing * (rawK.get(i) - backup[1].get(i - 1)));
            }
        }
        ready = true;
    }

    private double rawStochastic(int index, int window) {
        double lowest = lowestOver(lows.getData()[0], window, index);
        double range = highestOver(highs.getData()[0], window, index) - lowest;
        // A flat window, where highest equals lowest, yields 0 instead of dividing by zero.
        // Example: lowest 10, highest 20 and close 15 give 50.
        return (range > 0) ? ((closes.getData()[0].get(index) - lowest) / range) * 100 : 0;
    }

    private double highestOver(Dataset ds, int window, int index) {
        // Starting at negative infinity lets the first value in the window always win. With a
        // window of 0 the result stays infinite and rawStochastic returns 0.
        double max = Double.NEGATIVE_INFINITY;
        for (int k = 0; k < window; k++) {
            if (ds.get(index - k) > max) {
                max = ds.get(index - k);
            }
        }
        return max;
    }

    private double lowestOver(Dataset ds, int window, int index) {
        double min = Double.POSITIVE_INFINITY;
        for (int k = 0; k < window; k++) {
            if (ds.get(index - k) < min) {
                min = ds.get(index - k);
            }
        }
        return min;
    }

    protected void updateLast() {
        ready = false;

        // All three buffers take the new value before rawStochastic reads them below.
        if (lastAdded) {
            lows.replaceLast(new double[]{datasets[0].get(datasets[0].size()-1)});
            highs.replaceLast(new double[]{datasets[1].get(datasets[1].size()-1)});
            closes.replaceLast(new double [] {datasets[2].get(datasets[2].size()-1)});
        }else{
            lows.add(new double[]{datasets[0].get(datasets[0].size()-1)});
            highs.add(new double[]{datasets[1].get(datasets[1].size()-1)});
            closes.add(new double [] {datasets[2].get(datasets[2].size()-1)});
        }

            if (lastAdded) {
                backup[0].setLast(rawStochastic(lows.getData()[0].size()-1,smoothPeriod));
            } else {
                backup[0].add(rawStochastic(lows.getData()[0].size()-1,smoothPeriod));
            }

            if (lastAdded) {
                rawK.setLast(rawStochastic(lows.getData()[0].size() - 1, signalPeriod));
            } else {
                rawK.add(rawStochastic(lows.getData()[0].size() - 1, signalPeriod));
            }

            double smoothing = 0.5;

            // At exactly lookback + 1 values this bar is the first output, so the smoothed series
            // is seeded with the raw value, as initialize does.
            if (datasets[0].size() == lookback+1) {
                if (lastAdded) {
                    backup[1].setLast(rawK.get(rawK.size() - 1));
                } else {
                    backup[1].add(rawK.get(rawK.size() - 1));
                }
            } else {
                if (lastAdded) {
                    backup[1].setLast(backup[1].get(backup[1].size() - 2) + smoothing * (rawK.get(rawK.size() - 1) - backup[1].get(backup[1].size() - 2)));
                } else {
                    backup[1].add(backup[1].get(backup[1].size() - 1) + smoothing * (rawK.get(rawK.size() - 1) - backup[1].get(backup[1].size() - 1)));
                }
            }
        ready = true;
    }

    /**
     * Configures the <Code>Calculator</Code> according to the Vector of parameters
     * passed as receive. The values' order into the <Code>Vector</Code> must be the same
     * returned by the getParameters function.
     * <p>
     * After a call to this function the Calculator must be completely initialized.
     *
     * @param param a <Code> Vector </Code> containing the parameters using to instantiate
     *              the <Code>Calculator</Code> the entry returned by getParameters. The entries of the vector has to
     *              be followed the same format returned by the getParameters entries.
     */
    public void configure(Vector param) {
        this.period = ParamDescriptor.getInt(param,0);
        this.smoothPeriod = ParamDescriptor.getInt(param,1);
        this.signalPeriod = ParamDescriptor.getInt(param,2);

        this.warmup = Math.max(smoothPeriod, signalPeriod);
        this.lookback = period - 1 + this.warmup - 1;

        // With too little data recompute does nothing, and the indicator stays not ready.
        ready = false;
        recompute();
    }

    /**
     * This indicator does not describe its parameters.
     *
     * @return always null
     */
    public Vector getParameters() {
        return null;
    }
}
