/*
 * Computes a linearly weighted moving average of the first series. Over each window of period
 * bars, the newest bar has weight period and the oldest has weight 1, and the weighted sum is
 * divided by the total weight.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class WeightedAverage extends Calculator {
    public WeightedAverage(Dataset[] datasets, int n) {
        period = n;
        backup = new Dataset[1];
        reset(datasets);
    }

    @Override
    public void calculate(double[] input) {
        if (datasets[0].size() > period) {
            updateLast();
        } else if (datasets[0].size() == period) {
            if (lastAdded) updateLast();
            else computeAll();
        }
    }

    @Override
    public void recompute() {
        if (datasets[0].size() >= period) computeAll();
    }

    protected void computeAll() {
        ready = false;
        // There is one output per full window, which is size - period + 1 values, so the capacity
        // is set up front.
        backup[0] = new Dataset(datasets[0].size() - period + 1);
        for (int j, i = period - 1; i < datasets[0].size(); i++) {
            double sum = 0, sumIndex = 0;
            for (j = 0; j < period; j++) {
                // Example: period 3 with values 1, 2 and 3 (oldest first) gives (3*3 + 2*2 + 1*1)
                // / 6 = 14 / 6, about 2.33.
                sum += datasets[0].get(i - j) * (period - j);
                sumIndex += (period - j);
            }
            backup[0].add(sum / sumIndex);
        }
        ready = true;
    }

    protected void updateLast() {
        ready = false;
        int i = datasets[0].size() - 1;
        double sum = 0, sumIndex = 0;
        // The whole window is weighted again on each update, at a cost of period steps per bar,
        // because every weight shifts when a bar arrives.
        for (int j = 0; j < period; j++) {
            sum += datasets[0].get(i - j) * (period - j);
            sumIndex += (period - j);
        }
        if (lastAdded) backup[0].setLast(sum / sumIndex);
        else backup[0].add(sum / sumIndex);
        ready = true;
    }

    @Override
    public void configure(Vector v) {
        period = ParamDescriptor.getInt(v, 0);
        ready = false;
        recompute();
    }

    @Override
    public Vector getParameters() {
        Vector v = new Vector();
        v.addElement(new ParamDescriptor(
                messages.getText(LabelKeys.PERIOD),
                new IntRange(period, 1, Integer.MAX_VALUE)
        ));
        return v;
    }

    private int period;
}
