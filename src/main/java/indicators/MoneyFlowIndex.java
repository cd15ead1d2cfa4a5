/*
 * Computes a money flow index from five input series. The first four are averaged into a typical
 * price per bar, leaving out the first when it is zero, and the fifth is the volume. For each bar,
 * volume times typical price over the last period+1 bars is summed: into positive flow when the
 * typical price rose from the bar before, and into negative flow otherwise. The result is 100 -
 * 100/(1 + positive/negative). computeAll rebuilds the whole output, while updateLast works out
 * only the newest bar from the raw series.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class MoneyFlowIndex extends Calculator {

    public MoneyFlowIndex(Dataset[] d, int n) {
        period = n;
        backup = new Dataset[1];
        reset(d);
    }

    @Override
    protected void calculate(double[] input) {
        // Output needs period+2 bars, because the oldest of the period+1 summed bars must still
        // have a previous bar to compare against.
        if (datasets[0].size() > period + 2) updateLast();
        else if (datasets[0].size() == period + 2) {
            if (!lastAdded) computeAll();
            else updateLast();
        }
    }

    @Override
    protected void recompute() {
        // At period+1 bars this still runs, but it yields an empty series, because the output loop
        // starts at index period+1.
        if (datasets[0].size() <= period) return;
        computeAll();
    }

    protected void computeAll() {
        ready = false;
        double[] typicalP = new double[datasets[0].size()];
        double[] volume = new double[datasets[0].size()];
        double sumPositive, sumNegative, ratio;
        backup[0] = new Dataset();
        for (int i = 0; i < typicalP.length; i++) {
            volume[i] = datasets[4].get(i);
            if (datasets[0].get(i) != 0) {
                typicalP[i] = (datasets[0].get(i) + datasets[1].get(i) +
                        datasets[2].get(i) +
                        datasets[3].get(i)) * 0.25;
            } else {
                typicalP[i] = (datasets[1].get(i) + datasets[2].get(i) +
                        datasets[3].get(i)) / 3;
            }
        }
        // Output index 0 belongs to bar period+1, so the series holds size - period - 1 values.
        for (int i = period + 1; i < typicalP.length; i++) {
            sumNegative = sumPositive = 0;
            for (int j = 0; j <= period; j++) {
                // Equal typical prices count as negative flow.
                if (typicalP[i - j] > typicalP[i - j - 1]) {
                    sumPositive += volume[i - j] * typicalP[i - j];
                } else {
                    sumNegative += volume[i - j] * typicalP[i - j];
                }
            }
            if (sumNegative != 0) {
                ratio = sumPositive / sumNegative;
            } else {
                // With no negative flow the ratio is infinite, so the index is 100. Example: a
                // positive flow of 300 and a negative flow of 100 give ratio 3 and index 100 -
                // 100/4 = 75.
                ratio = Double.POSITIVE_INFINITY;
            }
            if (1 + ratio != 0) {
                backup[0].add(100 - 100 / (1 + ratio));
            } else {
                backup[0].add(0.0);
            }
        }
        ready = true;
    }

    protected void updateLast() {
        ready = false;
        double typicalP, typicalCurrent, typicalPrevious, sumPositive, sumNegative, ratio;
        double lastIndex;
        int i = datasets[0].size() - 1;
        double positive = datasets[1].get(i) +
                datasets[2].get(i) +
                datasets[3].get(i);
        if (datasets[0].get(i) != 0)
            positive += datasets[0].get(i);
        typicalP = positive / ((datasets[0].get(i) != 0) ? 4.0 : 3.0);
        sumNegative = sumPositive = 0;
        // The typical price of each bar in the window is recomputed from the raw series with the
        // same formula computeAll uses.
        for (int j = 0; j <= period; j++) {
            typicalCurrent = datasets[1].get(i - j) +
                    datasets[2].get(i - j) +
                    datasets[3].get(i - j);
            if (datasets[0].get(i - j) != 0)
                typicalCurrent += datasets[0].get(i - j);
            typicalCurrent = typicalCurrent / ((datasets[0].get(i - j) != 0) ? 4.0 : 3.0);
            typicalPrevious = datasets[1].get(i - j - 1) +
                    datasets[2].get(i - j - 1) +
                    datasets[3].get(i - j - 1);
            if (datasets[0].get(i - j - 1) != 0)
                typicalPrevious += datasets[0].get(i - j - 1);
            typicalPrevious = typicalPrevious /
                    ((datasets[0].get(i - j - 1) != 0) ? 4.0 : 3.0);
            if (typicalCurrent > typicalPrevious) {
                sumPositive += datasets[4].get(i - j) * typicalCurrent;
            } else {
                sumNegative += datasets[4].get(i - j) * typicalCurrent;
            }
        }
        if (sumNegative != 0) {
            ratio = sumPositive / sumNegative;
        } else {
            ratio = Double.POSITIVE_INFINITY;
        }
        if (1 + ratio != 0) {
            lastIndex = 100 - 100 / (1 + ratio);
        } else {
            lastIndex = 0;
        }
        // A replaced last bar overwrites the final output value; a new bar appends one.
        if (lastAdded) {
            backup[0].setLast(lastIndex);
        } else {
            backup[0].add(lastIndex);
        }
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
