/*
 * Computes a simple moving average of the first input dataset into backup[0], one value per bar
 * from the period-th input onward. Calculator calls calculate for new input and recompute for
 * rebuilds. Both delegate either to fillAverages for a full pass or to updateLastAverage for the
 * newest window. configure reads the period from the first ParamDescriptor and rebuilds, and
 * getParameters offers the period as an integer of at least 1.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * This indicator calculates the moving average of the first line over a fixed period (window). It is used
 * by the {@link CrossCounter} indicator.
 */
public class SimpleMovingAverage extends Calculator {
    private int period; // moving average period

    /**
     * Creates a WindowBuffer object and computes the moving average of the input.
     *
     * @param datasets   input series
     * @param period     moving average period
     */
    public SimpleMovingAverage(Dataset[] datasets, int period) {
        this.period = period;
        // A single output dataset, replaced on every full rebuild.
        backup = new Dataset[1];

        reset(datasets);
    }

    /**
     * Updates the moving average.
     */
    @Override
    protected void calculate(double[] input) {
        // A zero period would divide by zero, so nothing is computed until the period is set.
        if(period != 0)
        if (datasets[0].size() > period) {
            // Once past the first window, only the newest window is summed again. For example,
            // period 3 and inputs 1 to 5 give (3+4+5)/3 = 4.
            updateLastAverage();
        }
        else if (datasets[0].size() == period) {
            // At exactly period inputs, fillAverages builds the first average, unless lastAdded is
            // set, in which case the last average is overwritten. Fewer inputs produce nothing.
            if (lastAdded) {
                updateLastAverage();
            }
            else {
                fillAverages();
            }
        }
    }

    @Override
    protected void recompute() {
        // With fewer inputs than the period, the previous output and the ready flag are left as
        // they are.
        if ((datasets[0].size() >= period) && (period != 0)) {
            fillAverages();
        }
    }

    /**
     * Rebuilds all averages with a running sum. backup index j is the average of inputs
     * j..j+period-1, so it belongs to bar j+period-1. Example: period 3 and inputs 1,2,3,4 give 2
     * and 3.
     */
    protected void fillAverages() {
        // ready stays false while the series is rebuilt.
        ready = false;

        double sum = 0.0;
        backup[0] = new Dataset();

        // The first window is summed once; after that each step drops the oldest input and adds
        // the newest. A full pass therefore costs one subtraction and one addition per bar.
        for (int i = 0; i < period; i++) {
            sum += datasets[0].get(i);
        }
        backup[0].add(sum / (double) period);
        for (int i = period; i < datasets[0].size(); i++) {
            sum -= datasets[0].get(i - period);
            sum += datasets[0].get(i);
            backup[0].add(sum / (double) period);
        }

        ready = true;
    }

    /**
     * Sums the last period inputs again. With lastAdded the final average is overwritten;
     * otherwise one is appended.
     */
    protected void updateLastAverage() {
        ready = false;

        double sum = 0.0;

        // Sums indices size-period through size-1, which costs period additions instead of keeping
        // a running sum.
        for (int i = datasets[0].size() - period; i < datasets[0].size(); i++) {
            sum += datasets[0].get(i);
        }
        if (lastAdded) {
            backup[0].setLast(sum / (double) period);
        }
        else {
            backup[0].add(sum / (double) period);
        }

        ready = true;
    }

    @Override
    public void configure(Vector params) {
        period = ParamDescriptor.getInt(params, 0);

        // ready is cleared before rebuilding and stays false if there are fewer inputs than the
        // new period.
        ready = false;
        recompute();
    }

    @Override
    public Vector getParameters() {
        Vector params = new Vector();

        // IntRange carries the current period with bounds 1 and Integer.MAX_VALUE. The label comes
        // from the inherited messages bundle.
        params.addElement(new ParamDescriptor(
            messages.getText( LabelKeys.PERIOD ), new IntRange(period,	1, Integer.MAX_VALUE)));

        return params;
    }
}
