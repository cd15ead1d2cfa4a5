/*
 * Computes a least-squares moving average of the first input series into backup[0]. For each bar
 * it averages two estimates over the last period bars: the window mean plus one bar of regression
 * slope, and the regression line's value at the newest bar. slopeAt, meanAt and interceptAt each
 * rescan the window from the data, so no state besides the output carries over between bars.
 * rebuildAll writes one output per bar from index period - 1 on, and appendLast handles only the
 * newest bar.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class LeastSquaresMovingAverage extends Calculator {

    private int period;

    public LeastSquaresMovingAverage(Dataset[] source, int period) {
        this.period = period;
        backup = new Dataset[1];
        reset(source);
    }

    @Override
    protected void calculate(double[] source) {
        // Output needs period bars. At exactly period bars a new bar rebuilds everything; beyond
        // that only the newest bar is computed.
        if (datasets[0].size() > period) {
            appendLast();
        } else if (datasets[0].size() == period) {
            if (lastAdded) {
                appendLast();
            } else {
                rebuildAll();
            }
        }
    }

    @Override
    protected void recompute() {
        if (datasets[0].size() >= period) {
            rebuildAll();
        }
    }

    protected void rebuildAll() {
        ready = false;
        backup[0] = new Dataset();

        for (int i = period - 1; i < datasets[0].size(); i++) {
            // Example with period 3 and prices 1, 2, 3: slope 1 plus mean 2 gives 3, the line
            // value is also 3, so the output is 3.
            double value1 = slopeAt(datasets[0], period, i) + meanAt(datasets[0], period, i);
            double value2 = interceptAt(datasets[0], period, 0, i);
            backup[0].add((value1 + value2) / 2d);
        }

        ready = true;
    }

    /*
     * Value of the least-squares regression line fitted over the "period" points
     * ending at "index", taken "off" points before "index".
     */
    private double interceptAt(Dataset source, int period, int off, int index) {
        double b = 0.0;
        double sxx = 0.0;
        double sx, sy, sxy, xnew;

        sy = 0.0;
        sxy = 0.0;
        // x = i counts back from index, so x = 0 is the newest bar. sx and sxx are the closed-form
        // sums of 0..period-1 and of their squares, and the integer division for sxx is exact.
        for (int i = 0; i < period; i++) {
            sy += source.get(index - i);
        }

        sx = period * (period - 1) * 0.5;
        sxx = (period - 1) * period * (2 * period - 1) / 6;
        for (int i = 0; i < period; i++) {
            sxy += i * source.get(index - i);
        }

        xnew = period - 1 - off;

        // den is the negative of the usual denominator, so b is the slope per bar forward in time.
        // den is zero for period 0 or 1, where b stays 0. The next line then starts from the
        // window mean and steps by b, landing on the fitted value off bars before index; with the
        // prices 1, 2, 3, off 0 gives 3.
        double den = (sx * sx - period * sxx);
        if (den != 0) {
            b = (period * sxy - sx * sy) / den;
        }
        b = (sy - b * sx) / period + b * xnew;
        return b;
    }

    private double meanAt(Dataset source, int period, int index) {
        double sy = 0.0;

        for (int i = 0; i < period; i++) {
            sy += source.get(index - i);
        }
        // An empty window yields 0 instead of dividing by zero.
        return (period > 0) ? (sy / period) : 0.0;
    }

    private double slopeAt(Dataset source, int period, int index) {
        // slope of the least-squares regression line over the period ending at "index"
        double b = 0.0;
        double sx, sxx, sxy, sy;

        if (period == 0) {
            // no points: slope stays 0
        } else {
            sx = period * (period - 1) * 0.5;
            sxx = (period - 1) * period * (2 * period - 1) / 6;
            sxy = 0.0;
            for (int i = 0; i < period; i++) {
                sxy += i * source.get(index - i);
            }
            sy = 0.0;
            for (int i = 0; i < period; i++) {
                sy += source.get(index - i);
            }

            // Uses the same sign convention as interceptAt: rising prices give a positive slope,
            // and period 1 gives den 0 and slope 0.
            double den = sx * sx - period * sxx;
            b = (den != 0) ? ((period * sxy - sx * sy) / den) : 0;
        }
        return b;
    }

    protected void appendLast() {
        ready = false;

        double value1 = slopeAt(datasets[0], period, datasets[0].size() - 1) + meanAt(datasets[0], period,
                                                                                      datasets[0].size() - 1);
        double value2 = interceptAt(datasets[0], period, 0, datasets[0].size() - 1);

        // An in-place update of the newest bar overwrites the last output; a new bar appends one.
        if (lastAdded) {
            backup[0].setLast((value1 + value2) / 2d);
        } else {
            backup[0].add((value1 + value2) / 2d);
        }

        ready = true;
    }

    /**
     * Reads the new period and rebuilds the output if at least period bars exist.
     */
    @Override
    public void configure(Vector parameters) {
        period = ParamDescriptor.getInt(parameters, 0);
        ready = false;
        recompute();
    }

    @Override
    public Vector getParameters() {
        Vector param = new Vector<>();
        param.addElement(new ParamDescriptor(messages.getText(LabelKeys.PERIOD), new IntRange(period, 1, Integer.MAX_VALUE)));
        return param;
    }
}
