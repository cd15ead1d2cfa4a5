/*
 * Scales the gap between a long and a short exponential moving average of the first series to a
 * range of -100 to 100. Each value is the spread (long minus short) divided by the largest
 * absolute spread over the last window bars, times 100. Output starts once the series holds as
 * many points as the largest of the two periods and the window. computeAll builds the averages and
 * all values, while updateLast feeds the newest point to both averages and rebuilds the spread to
 * work out the last value.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class NormalizedSpread extends Calculator {
    public NormalizedSpread(Dataset[] datasets, int shortPeriod, int longPeriod, int window) {
        this.shortPeriod = shortPeriod;
        this.longPeriod = longPeriod;
        this.window = window;
        backup = new Dataset[1];
        reset(datasets);
    }

    @Override
    protected void calculate(double[] y) {
        int minSize;
        // minSize becomes the largest of window, longPeriod and shortPeriod.
        if (window < Math.max(longPeriod, shortPeriod)) {
            minSize = Math.max(longPeriod, shortPeriod);
        } else {
            minSize = window;
        }
        if (datasets[0].size() > minSize) updateLast();
        else if (datasets[0].size() == minSize) {
            if (lastAdded) updateLast();
            else computeAll();
        }
    }

    @Override
    protected void recompute() {
        int minSize;
        if (window < Math.max(longPeriod, shortPeriod)) {
            minSize = Math.max(longPeriod, shortPeriod);
        } else {
            minSize = window;
        }
        if (datasets[0].size() >= minSize) computeAll();
    }

    protected void computeAll() {
        ready = false;
        backup[0] = new Dataset();
        currentValue = 0;
        longAverage = new ExponentialMovingAverage(new Dataset[] { datasets[0] }, longPeriod);
        shortAverage = new ExponentialMovingAverage(new Dataset[] { datasets[0] }, shortPeriod);
        Dataset spread = new Dataset();
        for (int i = 0; i < longAverage.getData()[0].size(); i++)
            spread.add(longAverage.getData()[0].get(i)
                    - shortAverage.getData()[0].get(i));
        // Example: window 3 with spreads 2, -4 and 1 gives a largest magnitude of 4 and a value of
        // 100 * 1 / 4 = 25.
        for (int i = window - 1; i < spread.size(); i++) {
            double max = Double.NEGATIVE_INFINITY;
            for (int j = 0; j < window; j++)
                if (Math.abs(spread.get(i - j)) > max) max = Math.abs(spread.get(i - j));
            maxAbs = max;
            // When every spread in the window is zero, the previous bar's value is repeated, or 0
            // for the first bar.
            if (maxAbs > 0) currentValue = 100 * (spread.get(i) / maxAbs);
            backup[0].add(currentValue);
        }
        ready = true;
    }

    protected void updateLast() {
        ready = false;
        // These locals shadow the fields, so here an all-zero window yields 0 instead of repeating
        // the previous value.
        double max = 0, currentValue = 0;
        if (lastAdded) {
            longAverage.replaceLast(new double[] { datasets[0].get(datasets[0].size() - 1) });
            shortAverage.replaceLast(new double[] { datasets[0].get(datasets[0].size() - 1) });
        } else {
            longAverage.add(new double[] { datasets[0].get(datasets[0].size() - 1) });
            shortAverage.add(new double[] { datasets[0].get(datasets[0].size() - 1) });
        }
        Dataset spread = new Dataset();
        for (int i = 0; i < longAverage.getData()[0].size(); i++)
            spread.add(longAverage.getData()[0].get(i)
                    - shortAverage.getData()[0].get(i));
        max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < window; i++)
            if (Math.abs(spread.get(spread.size() - 1 - i)) > max)
                max = Math.abs(spread.get(spread.size() - 1 - i));
        if (max > 0)
            currentValue =
                    100 * (spread.get(spread.size() - 1) / max);
        if (lastAdded) {
            backup[0].setLast(currentValue);
        } else backup[0].add(currentValue);
        ready = true;
    }

    @Override
    public void configure(Vector v) {
        // The window is read from index 0 and the short and long periods from indexes 1 and 2.
        window = ParamDescriptor.getInt(v, 0);
        shortPeriod = ParamDescriptor.getInt(v, 1);
        longPeriod = ParamDescriptor.getInt(v, 2);
        if (shortAverage != null) shortAverage.configure(v);
        // Removing index 0 shifts the caller's vector down by one before the long average reads
        // it, so the two averages see it with different leading entries.
        v.removeElementAt(0);
        if (longAverage != null) longAverage.configure(v);
        ready = false;
        recompute();
    }

    @Override
    public Vector getParameters() {
        return null;
    }

    private ExponentialMovingAverage longAverage, shortAverage;
    private int shortPeriod, longPeriod, window;
    private double maxAbs, currentValue;
}
