package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Subtracts a simple moving average from the output of a
 * TrendStrengthCalculator, leaving the variations around its trend.
 * Before the average is complete, the running mean of the values
 * seen so far is subtracted instead.
 */
public class DetrendedSeries extends Calculator {

    private int period;
    private TrendStrengthCalculator source;
    private SimpleMovingAverage smoother;
    private Dataset series, average;
    /**
     * This is the sum of series values at indices below period. It is only used while the moving
     * average is incomplete.
     */
    private double runningSum;

    /**
     * Constructs the indicator given the source datasets and a
     * number of bars to feed into a simple moving average.
     *
     * @param price the source datasets
     * @param period the length of the moving average
     */
    public DetrendedSeries(Dataset[] price, int period) {
        this.period = period;
        backup = new Dataset[1];
        reset(price);
    }

    @Override
    protected void calculate(double[] info) {
        if (lastAdded) {
            // The replaced value must leave the running sum before the source produces its
            // revision.
            if (series != null) {
                runningSum -= series.get(series.size() - 1);
            }
            source.replaceLast(info);
        } else {
            source.add(info);
        }

        // The source may yield no series yet. In that case nothing downstream is computed for this
        // bar.
        series = source.getData()[0];

        if (series != null) {
            // The smoother is built from the whole series the first time one exists. From then on
            // it is fed only the newest value.
            if (smoother == null) {
                smoother = new SimpleMovingAverage(
                    new Dataset[] {series}, period);
            } else if (lastAdded) {
                smoother.replaceLast(
                    new double[] {series.get(series.size() - 1)});
            } else {
                smoother.add(
                    new double[] {series.get(series.size() - 1)});
            }

            average = smoother.getData()[0];
        } else {
            return;
        }

        if (average != null) {
            if (series.size() > period + 1) {
                if (lastAdded) {
                    updateLast();
                } else {
                    initialize();
                }
            } else if (series.size() == period + 1) {
                initialize();
            }
        }
    }

    /**
     * Pre-load the indicator when settings are changed.
     * The indicator is built up using only the data that was
     * previously in the source datasets.
     */
    @Override
    protected void recompute() {
        source = new TrendStrengthCalculator(datasets);
        series = source.getData()[0];

        if (series != null) {
            smoother = new SimpleMovingAverage(
                new Dataset[] {series}, period);
            average = smoother.getData()[0];
            if (average != null) {
                initialize();
            }
        }
    }

    protected void initialize() {
        ready = false;

        backup[0] = new Dataset(series.size());
        runningSum = 0.0;

        for (int i = 0; i < series.size(); i++) {
            // The running sum is divided by period, not by the count seen. With period 4 and
            // values 2, 4, 6 this gives 1.5, 2.5 and 3.
            if (i < period) {
                runningSum += series.get(i);
                backup[0].add(series.get(i) - runningSum / period);
            } else {
                // The average's index 0 matches series index period - 1. With period 4, series
                // index 5 pairs with average index 2.
                backup[0].add(series.get(i) - average.get(i - period + 1));
            }
        }

        ready = true;
    }

    protected void updateLast() {
        ready = false;

        int index = series.size() - 1;

        if (lastAdded) {
            if (index < period) {
                runningSum += series.get(index);
                backup[0].setLast(series.get(index) - runningSum / period);
            } else {
                backup[0].setLast(series.get(index) -
                    average.get(index - period + 1));
            }
        } else {
            if (index < period) {
                runningSum += series.get(index);
                backup[0].add(series.get(index) - runningSum / period);
            } else {
                backup[0].add(series.get(index) -
                    average.get(index - period + 1));
            }
        }

        ready = true;
    }

    @Override
    public void configure(Vector parameters) {
        period = ParamDescriptor.getInt(parameters, 0);

        // The smoother reads the period from index 0 of the same vector.
        if (smoother != null) {
            smoother.configure(parameters);
        }

        ready = false;

        recompute();
    }

    @Override
    public Vector getParameters() {
        Vector settings = new Vector();

        settings.addElement(new ParamDescriptor(messages.getText(LabelKeys.PERIOD),
            new IntRange(period, 1, Integer.MAX_VALUE)));

        return settings;
    }

}
