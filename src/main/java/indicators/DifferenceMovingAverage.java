/*
 * Derives three series from one price input: the difference of a long-period and a short-period
 * exponential average, an exponential average of that difference, and the residual of the
 * difference minus its average. Each call to calculate feeds the new or revised bar to the two
 * price averages. It then either rebuilds everything through initialize or extends the derived
 * series by one value through updateLast. The derived series are paired by position, so a value at
 * index i always combines values at index i. A null output from any nested average leaves the
 * indicator unready, and the next calculate retries the full build.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Exponential moving average of the difference between two other
 * exponential moving averages, together with that difference and
 * the residual between the difference and its average.
 */
public class DifferenceMovingAverage extends Calculator {

    /**
     * getData returns these in the order smoothed difference, difference, residual.
     */
    private Dataset smoothedDiff, diff, residual;
    private int shortPeriod, longPeriod, diffPeriod;
    private ExponentialMovingAverage
        shortAverage, longAverage, diffAverage;

    /**
     * Constructs the calculator given one price series and the desired
     * values for the three moving average periods.
     *
     * @param source the prices to calculate the MAs from
     * @param a the first moving average period
     * @param b the second moving average period
     * @param c the third moving average period
     */
    public DifferenceMovingAverage(
        Dataset[] source, int a, int b, int c) {

        shortPeriod = a;
        longPeriod = b;
        diffPeriod = c;
        // Three output slots, refilled from the fields on every getData call.
        backup = new Dataset[3];

        reset(source);
    }

    /** The incremental calculation method. */
    @Override
    protected void calculate(double[] info) {
        // A revision of the current bar replaces the averages' last value rather than adding a new
        // one.
        if (lastAdded) {
            shortAverage.replaceLast(info);
            longAverage.replaceLast(info);
        } else {
            shortAverage.add(info);
            longAverage.add(info);
        }

        // A null diffAverage or residual marks an unfinished build, so the whole chain is rebuilt.
        // initialize replaces the two price averages with new ones built from datasets.
        if (diffAverage == null || residual == null) {
            initialize();
        } else {
            updateLast();
        }
    }

    @Override
    protected void recompute() {
        initialize();
    }

    /**
     * Returns the stored backup resulting array from the last complete
     * calculation.
     */
    @Override
    public Dataset[] getData() {
        backup[0] = smoothedDiff;
        backup[1] = diff;
        backup[2] = residual;

        return backup;
    }

    protected void initialize() {
        ready = false;

        shortAverage = new ExponentialMovingAverage(
            datasets, shortPeriod);
        longAverage = new ExponentialMovingAverage(
            datasets, longPeriod);

        Dataset shortSeries = shortAverage.getData()[0];
        Dataset longSeries = longAverage.getData()[0];

        // Either average may have no output yet. Clearing diffAverage keeps calculate on the
        // rebuild path, and ready stays false.
        if (shortSeries == null || longSeries == null) {
            diffAverage = null;
            return;
        }

        diff = new Dataset(longSeries.size());

        // Indexes both series up to the long series' length, so the short series must be at least
        // as long. A long value of 10.4 and a short value of 10.1 give 0.3.
        for (int i = 0; i < longSeries.size(); i++) {
            diff.add(longSeries.get(i) - shortSeries.get(i));
        }

        diffAverage = new ExponentialMovingAverage(
            new Dataset[] {diff}, diffPeriod);

        smoothedDiff = diffAverage.getData()[0];

        // Residual stays null here, which keeps calculate rebuilding until the difference average
        // produces output.
        if (smoothedDiff == null) {
            residual = null;
            return;
        }

        residual = new Dataset(smoothedDiff.size());

        // Pairs the difference and its average by position: a difference of 0.3 with an average of
        // 0.2 gives a residual of 0.1.
        for (int i = 0; i < smoothedDiff.size(); i++) {
            residual.add(diff.get(i) - smoothedDiff.get(i));
        }

        ready = true;
    }

    protected void updateLast() {
        ready = false;

        Dataset shortSeries = shortAverage.getData()[0];
        Dataset longSeries = longAverage.getData()[0];
        // Newest index of the price averages; the difference for that bar goes to the last
        // position in diff.
        int i = longSeries.size() - 1;

        if (lastAdded) {
            diff.setLast(longSeries.get(i) - shortSeries.get(i));
            diffAverage.replaceLast(
                new double[] {diff.get(diff.size() - 1)});
        } else {
            diff.add(longSeries.get(i) - shortSeries.get(i));
            diffAverage.add(
                new double[] {diff.get(diff.size() - 1)});
        }

        smoothedDiff = diffAverage.getData()[0];

        // With no smoothed output yet, the residual is left as is and ready remains false.
        if (smoothedDiff == null) {
            return;
        }

        // Residual follows the smoothed series' last index, matching the position pairing used in
        // initialize.
        i = smoothedDiff.size() - 1;

        if (lastAdded) {
            residual.setLast(diff.get(i) - smoothedDiff.get(i));
        } else {
            residual.add(diff.get(i) - smoothedDiff.get(i));
        }

        ready = true;
    }

    @Override
    public void configure(Vector parameters) {
        // Positions follow getParameters: long period, then short period, then smoothing period.
        longPeriod = ParamDescriptor.getInt(parameters, 0);
        shortPeriod = ParamDescriptor.getInt(parameters, 1);
        diffPeriod = ParamDescriptor.getInt(parameters, 2);

        if (longAverage != null) {
            longAverage.configure(parameters);
        }

        // Dropping the head puts the next average's period at index 0 for its configure. Together
        // with the later removal, this takes two entries out of the caller's vector.
        parameters.removeElementAt(0);

        if (shortAverage != null) {
            shortAverage.configure(parameters);
        }

        parameters.removeElementAt(0);

        if (diffAverage != null) {
            diffAverage.configure(parameters);
        }

        ready = false;

        // recompute replaces all three nested averages with new ones built from the stored
        // periods.
        recompute();
    }

    @Override
    public Vector getParameters() {
        Vector settings = new Vector();

        settings.addElement(new ParamDescriptor(messages.getText(LabelKeys.FIRST_PERIOD),
            new IntRange(longPeriod, 1, Integer.MAX_VALUE)));
        settings.addElement(new ParamDescriptor(messages.getText(LabelKeys.THIRD_PERIOD),
            new IntRange(shortPeriod, 1, Integer.MAX_VALUE)));
        // The smoothing period has a lower limit of 3; the other two periods have a lower limit of
        // 1.
        settings.addElement(new ParamDescriptor(messages.getText(LabelKeys.SMOOTHING_PERIOD),
            new IntRange(diffPeriod, 3, Integer.MAX_VALUE)));

        return settings;
    }

}
