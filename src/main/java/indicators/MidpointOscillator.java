/*
 * Computes a smoothed oscillator that places each datasets[0] value against the midpoint of the
 * highest datasets[1] value and the lowest datasets[2] value over firstPeriod bars. For each bar,
 * the distance from that midpoint and the high-low range each pass through two chained exponential
 * averages: secondPeriod first, then thirdPeriod. The result is the smoothed distance as a
 * percentage of half the smoothed range. recalculate rebuilds all four averages and the output
 * from the first usable bar, and update extends or revises them by one bar, so update relies on an
 * earlier recalculate having created the averages.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class MidpointOscillator extends Calculator {
    private int firstPeriod;
    private int secondPeriod;
    private int thirdPeriod;
    /**
     * Bars consumed before output starts: firstPeriod - 1 for the high-low window, plus
     * secondPeriod - 1 and thirdPeriod - 1 for the two smoothings. With periods 10, 3 and 3 this
     * is 9 + 2 + 2 = 13, so output needs 14 bars.
     */
    private int warmupLength;
    private ExponentialMovingAverage centerDiff;
    private ExponentialMovingAverage centerAverage;
    private ExponentialMovingAverage rangeDiff;
    private ExponentialMovingAverage rangeAverage;

    public MidpointOscillator(Dataset[] datasets, int firstPeriod, int secondPeriod, int thirdPeriod) {
        this.backup = new Dataset[1];
        this.firstPeriod = firstPeriod;
        this.secondPeriod = secondPeriod;
        this.thirdPeriod = thirdPeriod;
        this.warmupLength = firstPeriod - 1 + secondPeriod - 1 + thirdPeriod - 1;
        this.reset(datasets);
    }

    @Override
    protected void calculate(double[] results) {
        // Past the first full bar the averages already exist, so only the newest bar is processed.
        // At exactly warmupLength + 1 bars, a newly appended bar triggers a full rebuild, while a
        // repeat call for that same bar goes through update.
        if (this.datasets[0].size() > this.warmupLength + 1) {
            this.update();
        } else if (this.datasets[0].size() == this.warmupLength + 1) {
            if (this.lastAdded) {
                this.update();
            } else {
                this.recalculate();
            }
        }

    }

    @Override
    protected void recompute() {
        if (this.datasets[0].size() >= this.warmupLength + 1) {
            this.recalculate();
        }

    }

    protected void recalculate() {
        // ready stays false while the averages and the output are being replaced.
        this.ready = false;
        this.backup[0] = new Dataset();
        double range = 0.0D;
        double center = 0.0D;
        // New averages over new empty datasets are built on every rebuild, so values from an
        // earlier pass or earlier parameters are not chained into them.
        this.centerDiff = new ExponentialMovingAverage(new Dataset[]{new Dataset()}, this.secondPeriod);
        this.centerAverage = new ExponentialMovingAverage(new Dataset[]{new Dataset()}, this.thirdPeriod);
        this.rangeDiff = new ExponentialMovingAverage(new Dataset[]{new Dataset()}, this.secondPeriod);
        this.rangeAverage = new ExponentialMovingAverage(new Dataset[]{new Dataset()}, this.thirdPeriod);

        // Starts at firstPeriod - 1 because maxOver and minOver look back firstPeriod bars
        // including the anchor; with firstPeriod 10 the first bar used is 9, which reads bars 0
        // through 9.
        for (int i = this.firstPeriod - 1; i < this.datasets[0].size(); ++i) {
            double dataset1Max = this.maxOver(this.datasets[1], this.firstPeriod, i);
            double dataset2Min = this.minOver(this.datasets[2], this.firstPeriod, i);
            // Worked case: value 105, highest 110 and lowest 90 give midpoint 100, distance 5 and
            // range 20.
            this.centerDiff.add(new double[]{this.datasets[0].get(i) - 0.5D * (dataset1Max + dataset2Min)});
            this.rangeDiff.add(new double[]{dataset1Max - dataset2Min});
            // Each later stage is fed the newest value of the stage before it, and only once that
            // stage reports an output dataset.
            if (this.centerDiff.getData()[0] != null) {
                this.centerAverage.add(new double[]{this.centerDiff.getData()[0].get(this.centerDiff.getData()[0].size() - 1)});
            }

            if (this.rangeDiff.getData()[0] != null) {
                this.rangeAverage.add(new double[]{this.rangeDiff.getData()[0].get(this.rangeDiff.getData()[0].size() - 1)});
            }

            if (this.centerAverage.getData()[0] != null) {
                // Continuing the example with smoothing that leaves values unchanged: 100 * 5 /
                // (0.5 * 20) = 50. A value at the highest point gives 100 and one at the lowest
                // gives -100. A smoothed range of 0 makes the double division give an infinite or
                // NaN value.
                double oscillator = 100.0D * this.centerAverage.getData()[0].get(this.centerAverage.getData()[0].size() - 1) / (0.5D * this.rangeAverage.getData()[0].get(this.rangeAverage.getData()[0].size() - 1));
                this.backup[0].add(oscillator);
            }
        }

        this.ready = true;
    }

    /**
     * Returns the largest of the length values ending at anchor and running backward; with length
     * 3 and anchor 5 it reads bars 5, 4 and 3. anchor must be at least length - 1. Starting from
     * negative infinity means the first value always replaces it, and a length of 0 returns
     * negative infinity.
     */
    private double maxOver(Dataset series, int length, int anchor) {
        double sessionHigh = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < length; ++i) {
            if (series.get(anchor - i) > sessionHigh) {
                sessionHigh = series.get(anchor - i);
            }
        }

        return sessionHigh;
    }

    /**
     * Mirror of maxOver for the smallest value; a length of 0 returns positive infinity.
     */
    private double minOver(Dataset series, int length, int anchor) {
        double sessionLow = Double.POSITIVE_INFINITY;

        for (int i = 0; i < length; ++i) {
            if (series.get(anchor - i) < sessionLow) {
                sessionLow = series.get(anchor - i);
            }
        }

        return sessionLow;
    }

    /**
     * Processes only the newest bar. When lastAdded is set, each average and the output replace
     * their last entry instead of appending, so a repeat call for the same bar does not add a
     * second entry.
     */
    protected void update() {
        this.ready = false;
        double curHigh = this.maxOver(this.datasets[1], this.firstPeriod, this.datasets[0].size() - 1);
        double curLow = this.minOver(this.datasets[2], this.firstPeriod, this.datasets[0].size() - 1);
        if (this.lastAdded) {
            this.centerDiff.replaceLast(new double[]{this.datasets[0].get(this.datasets[0].size() - 1) - 0.5D * (curHigh + curLow)});
            this.rangeDiff.replaceLast(new double[]{curHigh - curLow});
        } else {
            this.centerDiff.add(new double[]{this.datasets[0].get(this.datasets[0].size() - 1) - 0.5D * (curHigh + curLow)});
            this.rangeDiff.add(new double[]{curHigh - curLow});
        }

        if (this.centerDiff.getData()[0] != null) {
            if (this.lastAdded) {
                this.centerAverage.replaceLast(new double[]{this.centerDiff.getData()[0].get(this.centerDiff.getData()[0].size() - 1)});
            } else {
                this.centerAverage.add(new double[]{this.centerDiff.getData()[0].get(this.centerDiff.getData()[0].size() - 1)});
            }
        }

        if (this.rangeDiff.getData()[0] != null) {
            if (this.lastAdded) {
                this.rangeAverage.replaceLast(new double[]{this.rangeDiff.getData()[0].get(this.rangeDiff.getData()[0].size() - 1)});
            } else {
                this.rangeAverage.add(new double[]{this.rangeDiff.getData()[0].get(this.rangeDiff.getData()[0].size() - 1)});
            }
        }

        if (this.centerAverage.getData()[0] != null) {
            double oscillator = 100.0D * this.centerAverage.getData()[0].get(this.centerAverage.getData()[0].size() - 1) / (0.5D * this.rangeAverage.getData()[0].get(this.rangeAverage.getData()[0].size() - 1));
            if (this.lastAdded) {
                this.backup[0].setLast(oscillator);
            } else {
                this.backup[0].add(oscillator);
            }
        }

        this.ready = true;
    }

    @Override
    public void configure(Vector parameters) {
        // Parameters are read by position: 0 is firstPeriod, 1 is secondPeriod and 2 is
        // thirdPeriod. warmupLength is then derived again the same way as in the constructor,
        // before the rebuild.
        this.firstPeriod = ParamDescriptor.getInt(parameters, 0);
        this.secondPeriod = ParamDescriptor.getInt(parameters, 1);
        this.thirdPeriod = ParamDescriptor.getInt(parameters, 2);
        this.warmupLength = this.firstPeriod - 1 + this.secondPeriod - 1 + this.thirdPeriod - 1;
        // recompute rebuilds only when enough bars exist, so with too few bars ready remains
        // false.
        this.ready = false;
        this.recompute();
    }

    @Override
    public Vector getParameters() {
        return null;
    }
}
