/*
 * Takes the bar-to-bar change of datasets[0] and smooths both the change and its absolute value
 * through two chained ExponentialMovingAverage stages, fastPeriod then slowPeriod. backup[0] gets
 * 100 times the smoothed change over the smoothed absolute change, and backup[1] gets that ratio
 * smoothed again over signalPeriod. reset rebuilds every stage from empty and replays all changes,
 * while update feeds only the newest change; applyDelta does the stage-by-stage work for both. All
 * five averages must receive the same add or replace call for each bar to stay aligned.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class RelativeStrengthCalculator extends Calculator {
    private int fastPeriod;
    private int slowPeriod;
    private int signalPeriod;

    private ExponentialMovingAverage gainAverage;
    private ExponentialMovingAverage gainSmoothed;
    private ExponentialMovingAverage lossAverage;
    private ExponentialMovingAverage lossSmoothed;
    private ExponentialMovingAverage rsiAverage;

    public RelativeStrengthCalculator(Dataset[] inputs, int fast,
                                      int slow, int signal) {
        super();
        fastPeriod = fast;
        slowPeriod = slow;
        signalPeriod = signal;

        backup = new Dataset[2];

        reset(inputs);
    }

    @Override
    protected void calculate(double[] values) {
        // At exactly two bars, a new bar means the first change, so everything is rebuilt; a
        // replaced second bar only revises it.
        if (datasets[0].size() > 2) {
            update();
        } else if (datasets[0].size() == 2) {
            if (lastAdded) {
                update();
            } else {
                reset();
            }
        }
    }

    @Override
    protected void recompute() {
        if (datasets[0].size() >= 2)
            reset();
    }

    protected void reset() {
        ready = false;
        gainAverage = new ExponentialMovingAverage(new Dataset[]{new Dataset()}, fastPeriod);
        gainSmoothed = new ExponentialMovingAverage(new Dataset[]{new Dataset()}, slowPeriod);
        lossAverage = new ExponentialMovingAverage(new Dataset[]{new Dataset()}, fastPeriod);
        lossSmoothed = new ExponentialMovingAverage(new Dataset[]{new Dataset()}, slowPeriod);
        rsiAverage = new ExponentialMovingAverage(new Dataset[]{new Dataset()}, signalPeriod);

        backup[0] = new Dataset();
        backup[1] = new Dataset();

        // Starts at 1 because each change needs the previous bar, so n bars give n − 1 changes.
        for (int i = 1; i < datasets[0].size(); i++) {
            double delta = datasets[0].get(i) - datasets[0].get(i - 1);
            applyDelta(false, delta, Math.abs(delta));
        }
        ready = true;
    }

    // shared helper: applies a new delta value to all running smoothers and writes output
    private void applyDelta(boolean isUpdate, double delta, double absDelta) {
        // On a replacement each stage overwrites its last input; appending here instead would
        // leave the stages one entry longer than the bars they describe.
        if (isUpdate) {
            gainAverage.replaceLast(new double[]{delta});
            lossAverage.replaceLast(new double[]{absDelta});
        } else {
            gainAverage.add(new double[]{delta});
            lossAverage.add(new double[]{absDelta});
        }

        Dataset fastGain = gainAverage.getData()[0];
        Dataset fastLoss = lossAverage.getData()[0];

        // Each later stage runs only once the stage before it has produced output, so backup[0]
        // and backup[1] may stay shorter than the change series.
        if (fastGain != null && fastGain.size() > 0) {
            if (isUpdate) {
                gainSmoothed.replaceLast(new double[]{fastGain.get(fastGain.size() - 1)});
                lossSmoothed.replaceLast(new double[]{fastLoss.get(fastLoss.size() - 1)});
            } else {
                gainSmoothed.add(new double[]{fastGain.get(fastGain.size() - 1)});
                lossSmoothed.add(new double[]{fastLoss.get(fastLoss.size() - 1)});
            }

            Dataset smoothGain = gainSmoothed.getData()[0];
            Dataset smoothLoss = lossSmoothed.getData()[0];

            if (smoothGain != null && smoothGain.size() > 0) {
                // When the smoothed absolute change is zero, as on flat prices, the ratio is taken
                // as zero instead of dividing.
                double rs = smoothLoss.get(smoothLoss.size() - 1) == 0 ? 0 : 100.0 * smoothGain.get(smoothGain.size() - 1) /
                        smoothLoss.get(smoothLoss.size() - 1);

                // With a smoothed change of 0.5 and a smoothed absolute change of 2.0, the value
                // written is 100 × 0.5 / 2.0 = 25.
                if (isUpdate) {
                    backup[0].setLast(rs);
                    rsiAverage.replaceLast(new double[]{rs});
                } else {
                    backup[0].add(rs);
                    rsiAverage.add(new double[]{rs});
                }

                Dataset rsiData = rsiAverage.getData()[0];
                // The signal line is read back from rsiAverage after each change and mirrors
                // backup[0]'s add or replace.
                if (rsiData != null && rsiData.size() > 0) {
                    if (isUpdate) backup[1].setLast(rsiData.get(rsiData.size() - 1));
                    else backup[1].add(rsiData.get(rsiData.size() - 1));
                }
            }
        }
    }

    protected void update() {
        ready = false;
        int last = datasets[0].size() - 1;
        double delta = datasets[0].get(last) - datasets[0].get(last - 1);
        double absDelta = Math.abs(delta);

        // lastAdded selects whether the newest change replaces the previous last one or is
        // appended.
        if (lastAdded) {
            applyDelta(true, delta, absDelta);
        } else {
            applyDelta(false, delta, absDelta);
        }
        ready = true;
    }

    @Override
    public void configure(Vector params) {
        // New periods only take effect through recompute, which rebuilds every average from the
        // start.
        fastPeriod = ParamDescriptor.getInt(params, 0);
        slowPeriod = ParamDescriptor.getInt(params, 1);
        signalPeriod = ParamDescriptor.getInt(params, 2);

        ready = false;
        recompute();
    }

    @Override
    public Vector getParameters() {
        Vector vector = new Vector();
        vector.addElement(new ParamDescriptor(messages.getText(LabelKeys.FAST_PERIOD), new IntRange(
                34, 1, Integer.MAX_VALUE), new IntRange(fastPeriod, 1,
                Integer.MAX_VALUE)));
        vector.addElement(new ParamDescriptor(messages.getText(LabelKeys.SLOW_PERIOD), new IntRange(
                8, 1, Integer.MAX_VALUE), new IntRange(slowPeriod, 1,
                Integer.MAX_VALUE)));
        vector.addElement(new ParamDescriptor(messages.getText(LabelKeys.SIGNAL_PERIOD), new IntRange(
                5, 1, Integer.MAX_VALUE), new IntRange(signalPeriod, 1,
                Integer.MAX_VALUE)));
        return vector;
    }
}
