package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Indicator RollingVolatility.
 * This indicator allows the user to configure the basic parameter of the RollingVolatility indicator
 */
public class RollingVolatility extends Calculator {
    private int period;
    private int warmup;
    private SimpleMovingAverage closes,returns,squaredReturns,volatility;
    private int offset;

    /**
     * Build a RollingVolatility indicator
     *
     * @param ds                a <Code> Dataset </Code> value with 1 Dataset (Close) (Ex: Close or Details.Close)
     * @param period            the backtracking to compute the actual value of the volatility
     */
    public RollingVolatility(Dataset[] ds, int period) {
        this.period = period;
        backup = new Dataset[1];
        // Output starts once warmup + 1 values exist. Example: period 20 gives 49, so 50 values
        // are needed; period 80 gives 79.
        warmup = Math.max(period, 50) - 1; // set the warmup
        reset(ds);
    }

    /**
     * the last element/value of the dataset has been changed (Dataset.setLast)
     *
     * @param value the value of the last updated element
     */
    public void calculate(double[] value) {
        if (datasets[0].size() > warmup+1) {
            updateLast();
        } else if (datasets[0].size() == warmup+1) {
            if (lastAdded)
                updateLast();
            else
                initialize();
        }
    }

    /**
     * a value has been replaced inside at least one dataset (Dataset.set).
     */
    public void recompute() {
        if (datasets[0].size() >= warmup+1) {
            initialize();
        }
    }

    /**
     * this function is used to initialize all the parameters of the indicator. This function is called by the constructor
     * and each times it is needed to completely recompute the indicator from the scratch since it could happen either
     * to reset the state of the indicator or to grant that the indicator is brought in a safe state.
     */
    protected void initialize() {
        int i;
        ready = false;

        backup[0] = new Dataset();
        Dataset[] padded = new Dataset[1];
        padded[0] = new Dataset();
        // The padding puts warmup zeros ahead of the first computed value, so the value for bar i
        // is read back at index i.
        for(int e=0; e<warmup; e++) {
            padded[0].add(0);
        }

        closes = new SimpleMovingAverage(datasets,period);
        returns = new SimpleMovingAverage(padded,50);
        squaredReturns = new SimpleMovingAverage(padded,50);
        volatility = new SimpleMovingAverage(padded,period);

        // Both branches give period - 1. Example: period 80 gives 79, and period 20 gives 49 - 50
        // + 20 = 19. Each return compares the close with the one offset bars earlier.
        if(period>=50){
            offset=warmup;
        }else{
            offset=warmup-50+period;
        }

        // i starts at warmup, which is at least 49, so neither i - offset nor i - 49 is ever
        // negative.
        for (i = warmup; i < datasets[0].size(); i++) {
            // Percentage change times 100. A zero earlier close makes the result infinite or NaN.
            double logReturn = 100 * (datasets[0].get(i) - closes.getData()[0].get(i-offset)) / closes.getData()[0].get(i-offset);
            returns.add(new double[]{logReturn});
            double mean = returns.getData()[0].get(i-49);
            double squareRet = logReturn * logReturn;
            squaredReturns.add(new double[]{(squareRet)});
            // Math.sqrt returns NaN when the difference is negative.
            double sampleStdDev = Math.sqrt(squaredReturns.getData()[0].get(i-49) - mean * mean);
            volatility.add(new double[]{(sampleStdDev)});
            backup[0].add(volatility.getData()[0].get(i));
        }

        ready = true;
    }

    /**
     * the last element/value of the dataset has been changed (Dataset.setLast)
     */
    protected void updateLast() {
        int i;
        ready = false;

        i = datasets[0].size() - 1;

        double lastClose =  datasets[0].get(i);

        // The close buffer must hold the new value before the return below reads it.
        if (lastAdded) {
            closes.replaceLast(new double[]{lastClose});
        }else{
            closes.add(new double[]{lastClose});
        }

        // offset is set only by initialize, which must have run before any incremental update.
        double logReturn = 100*(datasets[0].get(i)-closes.getData()[0].get(i-offset)) / closes.getData()[0].get(i-offset);

        if (lastAdded) {
            returns.replaceLast(new double[]{logReturn});
            double squareRet = logReturn * logReturn;
            squaredReturns.replaceLast(new double[]{(squareRet)});
        }else{
            returns.add(new double[]{logReturn});
            double squareRet = logReturn * logReturn;
            squaredReturns.add(new double[]{(squareRet)});
        }

        double mean = returns.getData()[0].get(i-49);

        double sampleStdDev = Math.sqrt(squaredReturns.getData()[0].get(i-49) - mean * mean);
        if (lastAdded) {
            volatility.replaceLast(new double[]{(sampleStdDev)});
            backup[0].setLast(volatility.getData()[0].get(i));
        }else{
            volatility.add(new double[]{(sampleStdDev)});
            backup[0].add(volatility.getData()[0].get(i));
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
        period = ParamDescriptor.getInt(param, 0);
        // offset is recomputed in initialize, which recompute calls only once enough data exists.
        warmup = Math.max(period, 50) - 1; // set the warmup if changed by the input selection
        ready = false;
        recompute();
    }

    /**
     * Returns a <Code>Vector</Code> of objects describing the data structure for each parameters
     * that must be provided as input when starting its execution.
     *
     * @return a <Code>Vector</Code> of ParamDescriptor
     * @see ParamDescriptor
     */
    public Vector getParameters() {
        Vector v;
        v = new Vector();
        v.addElement(new ParamDescriptor(messages.getText(LabelKeys.PERIOD), new IntRange(25, 1, Integer.MAX_VALUE), new IntRange(period, 1, Integer.MAX_VALUE)));
        return v;
    }
}
