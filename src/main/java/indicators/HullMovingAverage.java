/*
 * Computes a Hull moving average of the first input series. The result is a weighted average over
 * sqrtPeriod bars of twice a halfPeriod weighted average minus a period weighted average. Three
 * WeightedAverage objects hold the intermediate series: rebuildAll creates them and fills them
 * from all bars, and appendLast later feeds or replaces only the newest bar. The single output
 * series is kept in backup[0].
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class HullMovingAverage extends Calculator {

    private int period;
    private int halfPeriod;
    private int sqrtPeriod;
    private WeightedAverage fullWma;
    private WeightedAverage halfWma;
    private WeightedAverage diffWma;

    public HullMovingAverage(Dataset[] source, int period) {
        this.period = period;
        computePeriods();

        backup = new Dataset[1];
        reset(source);
    }

    private void computePeriods() {
        // Half the period
        if (Math.ceil(period / 2d) - period / 2d <= 0.5) {
            halfPeriod = (int) Math.ceil(period / 2d);
        } else {
            halfPeriod = (int) Math.floor(period / 2d);
        }

        // Square root of the period
        if (Math.ceil(Math.sqrt(period)) - Math.sqrt(period) <= 0.5) {
            sqrtPeriod = (int) Math.ceil(Math.sqrt(period));
        } else {
            sqrtPeriod = (int) Math.floor(Math.sqrt(period));
        }
    }

    public int getSqrtPeriod() {
        return sqrtPeriod;
    }

    @Override
    public void calculate(double[] source) {
        // Nothing is computed until period - 1 bars exist. At exactly that count a new bar
        // rebuilds everything.
        if (datasets[0].size() > period - 1) {
            appendLast();
        } else if (datasets[0].size() == period - 1) {
            if (lastAdded) {
                appendLast();
            } else {
                rebuildAll();
            }
        }
    }

    @Override
    public void recompute() {
        if (datasets[0].size() >= period - 1) {
            rebuildAll();
        }
    }

    protected void rebuildAll() {
        ready = false;
        backup[0] = new Dataset();

        halfWma = new WeightedAverage(datasets, halfPeriod);
        fullWma = new WeightedAverage(datasets, period);

        // diffWma averages the differences rather than prices, so it is built over its own empty
        // Dataset.
        diffWma = new WeightedAverage(new Dataset[] {
                new Dataset()
        }, sqrtPeriod);

        // Full-WMA entry j is paired with half-WMA entry j + period - halfPeriod. With period 21
        // and halfPeriod 11, j = 0 pairs with half entry 10.
        for (int i = period - 1; i < datasets[0].size(); i++) {
            // indices must be shifted by "period - 1"
            int j = i - (period - 1);

            double value1 = 2d * halfWma.getData()[0].get(j + period - halfPeriod);
            double value2 = fullWma.getData()[0].get(j);

            diffWma.add(new double[] {
                    value1 - value2
            });

            // Output starts only when j reaches sqrtPeriod. With sqrtPeriod 5, the first value is
            // diffWma entry 1, taken at j = 5.
            if (j >= sqrtPeriod) {
                backup[0].add(diffWma.getData()[0].get(j - sqrtPeriod + 1));
            }
        }

        ready = true;
    }

    /**
     * halfWma, fullWma and diffWma stay null until rebuildAll runs, so a rebuild must happen
     * before this is called.
     */
    protected void appendLast() {
        ready = false;

        double lastValue = datasets[0].get(datasets[0].size() - 1);

        // An in-place update of the newest bar replaces the last input of each average; a new bar
        // appends one.
        if (lastAdded) {
            halfWma.replaceLast(new double[] {
                    lastValue
            });
            fullWma.replaceLast(new double[] {
                    lastValue
            });
        } else {
            halfWma.add(new double[] {
                    lastValue
            });
            fullWma.add(new double[] {
                    lastValue
            });
        }

        // Uses the same index pairing as rebuildAll, applied to the newest bar.
        int j = datasets[0].size() - 1 - (period - 1);

        double value1 = 2d * halfWma.getData()[0].get(j + period - halfPeriod);
        double value2 = fullWma.getData()[0].get(j);

        if (lastAdded) {
            diffWma.replaceLast(new double[] {
                    value1 - value2
            });

            if (j >= sqrtPeriod) {
                backup[0].setLast(diffWma.getData()[0].get(j - sqrtPeriod + 1));
            }
        } else {
            diffWma.add(new double[] {
                    value1 - value2
            });

            if (j >= sqrtPeriod) {
                backup[0].add(diffWma.getData()[0].get(j - sqrtPeriod + 1));
            }
        }

        ready = true;
    }

    /**
     * Reads the new period, derives halfPeriod and sqrtPeriod again, then rebuilds if enough bars
     * exist.
     */
    @Override
    public void configure(Vector parameters) {
        period = ParamDescriptor.getInt(parameters, 0);
        computePeriods();
        ready = false;
        recompute();
    }

    @Override
    public Vector getParameters() {
        Vector param = new Vector<>();
        // The first range holds 21 and the second holds the current period; both are bounded below
        // by 1.
        param.addElement(new ParamDescriptor(messages.getText(LabelKeys.PERIOD), new IntRange(21, 1, Integer.MAX_VALUE),
                                             new IntRange(period, 1, Integer.MAX_VALUE)));
        return param;
    }
}
