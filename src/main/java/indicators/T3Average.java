/*
 * Computes a triple-smoothed average of datasets[0] by applying the same step three times: an
 * exponential average scaled by 1 + volumeFactor, minus the average of that average scaled by
 * volumeFactor. stage1Series feeds stage 2, stage2Series feeds stage 3, and stage3Series is the
 * output. For each stage, recalculate also creates the pair of exponential averages over that
 * stage's input. update then uses these pairs through smoothStep to extend or revise every stage
 * by one bar.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class T3Average extends Calculator {
    private int period;
    private double volumeFactor;
    /**
     * Temporary averages used only inside t3Series and replaced on each call.
     */
    private ExponentialMovingAverage scratchEma;
    private ExponentialMovingAverage scratchEmaOfEma;
    private Dataset stage1Series;
    private Dataset stage2Series;
    private Dataset stage3Series;
    /**
     * Persistent average pairs, one pair per stage, fed one value at a time by update.
     */
    private ExponentialMovingAverage inputEma;
    private ExponentialMovingAverage inputEmaOfEma;
    private ExponentialMovingAverage stage1Ema;
    private ExponentialMovingAverage stage1EmaOfEma;
    private ExponentialMovingAverage stage2Ema;
    private ExponentialMovingAverage stage2EmaOfEma;

    public T3Average(Dataset[] datasets, int period, double volumeFactor) {
        this.period = period;
        this.volumeFactor = volumeFactor;
        this.backup = new Dataset[1];
        this.reset(datasets);
    }

    @Override
    protected void calculate(double[] results) {
        // Output needs at least period bars. At exactly period bars, a newly appended bar rebuilds
        // everything; later bars, and repeat calls for the same bar, go through update.
        if (this.datasets[0].size() > this.period) {
            this.update();
        } else if (this.datasets[0].size() == this.period) {
            if (this.lastAdded) {
                this.update();
            } else {
                this.recalculate();
            }
        }

    }

    @Override
    protected void recompute() {
        if (this.datasets[0].size() >= this.period) {
            this.recalculate();
        }

    }

    protected void recalculate() {
        this.ready = false;
        this.backup[0] = new Dataset();
        this.stage1Series = this.t3Series(this.datasets[0], this.period, this.volumeFactor);
        // These averages repeat what t3Series computed for stage 1 but are kept so update can add
        // to them; the same holds for the stage 2 and stage 3 pairs below.
        this.inputEma = new ExponentialMovingAverage(new Dataset[]{this.datasets[0]}, this.period);
        Dataset smoothedData = this.inputEma.getData()[0];
        this.inputEmaOfEma = new ExponentialMovingAverage(new Dataset[]{smoothedData}, this.period);
        this.stage2Series = this.t3Series(this.stage1Series, this.period, this.volumeFactor);
        this.stage1Ema = new ExponentialMovingAverage(new Dataset[]{this.stage1Series}, this.period);
        Dataset stage1Ema = this.stage1Ema.getData()[0];
        this.stage1EmaOfEma = new ExponentialMovingAverage(new Dataset[]{stage1Ema}, this.period);
        this.stage3Series = this.t3Series(this.stage2Series, this.period, this.volumeFactor);
        this.stage2Ema = new ExponentialMovingAverage(new Dataset[]{this.stage2Series}, this.period);
        Dataset stage2Ema = this.stage2Ema.getData()[0];
        this.stage2EmaOfEma = new ExponentialMovingAverage(new Dataset[]{stage2Ema}, this.period);

        // The output is a value-by-value copy of stage3Series, so update writes to both series
        // separately.
        for (int i = 0; i < this.stage3Series.size(); ++i) {
            this.backup[0].add(this.stage3Series.get(i));
        }

        this.ready = true;
    }

    // EMA * (1 + vf) minus EMA-of-EMA * vf, element by element.
    private Dataset t3Series(Dataset src, int period, double vf) {
        this.scratchEma = new ExponentialMovingAverage(new Dataset[]{src}, period);
        Dataset singleEma = this.scratchEma.getData()[0];
        Dataset t1 = new Dataset();

        int i;
        for (i = 0; i < singleEma.size(); ++i) {
            t1.add(singleEma.get(i) * (1.0D + vf));
        }

        this.scratchEmaOfEma = new ExponentialMovingAverage(new Dataset[]{singleEma}, period);
        Dataset doubleEma = this.scratchEmaOfEma.getData()[0];

        for (i = 0; i < doubleEma.size(); ++i) {
            // Scales the second average's own dataset in place, so scratchEmaOfEma is left holding
            // scaled values and is not read again.
            doubleEma.set(i, doubleEma.get(i) * vf);
        }

        Dataset t3 = new Dataset(t1.size());

        // t1 and the scaled second average are paired by position, which needs both averages to
        // return the same number of values. With vf 0.7, an average of 10 and an
        // average-of-average of 9 give 17 - 6.3 = 10.7.
        for (i = 0; i < t1.size(); ++i) {
            t3.add(t1.get(i) - doubleEma.get(i));
        }

        return t3;
    }

    /**
     * Advances one stage by one bar. The input goes into singleEma, its newest value goes into
     * doubleEma, and the t3Series formula is applied to the two newest values. With lastAdded set,
     * both averages replace their last entry instead of appending.
     */
    private double smoothStep(double input, double factor, ExponentialMovingAverage singleEma, ExponentialMovingAverage doubleEma) {
        if (this.lastAdded) {
            singleEma.replaceLast(new double[]{input});
        } else {
            singleEma.add(new double[]{input});
        }

        double latestEma = singleEma.getData()[0].get(singleEma.getData()[0].size() - 1);
        double t1 = latestEma * (1.0D + factor);
        if (this.lastAdded) {
            doubleEma.replaceLast(new double[]{latestEma});
        } else {
            doubleEma.add(new double[]{latestEma});
        }

        double latestDoubleEma = doubleEma.getData()[0].get(doubleEma.getData()[0].size() - 1);
        double t3Value = t1 - latestDoubleEma * factor;
        return t3Value;
    }

    protected void update() {
        this.ready = false;
        if (this.lastAdded) {
            // The stages are chained: each smoothStep result is written to its stage series before
            // the next stage reads that series' last value.
            this.stage1Series.setLast(this.smoothStep(this.datasets[0].get(this.datasets[0].size() - 1), this.volumeFactor, this.inputEma, this.inputEmaOfEma));
            this.stage2Series.setLast(this.smoothStep(this.stage1Series.get(this.stage1Series.size() - 1), this.volumeFactor, this.stage1Ema, this.stage1EmaOfEma));
            this.stage3Series.setLast(this.smoothStep(this.stage2Series.get(this.stage2Series.size() - 1), this.volumeFactor, this.stage2Ema, this.stage2EmaOfEma));
            this.backup[0].setLast(this.stage3Series.get(this.stage3Series.size() - 1));
        } else {
            this.stage1Series.add(this.smoothStep(this.datasets[0].get(this.datasets[0].size() - 1), this.volumeFactor, this.inputEma, this.inputEmaOfEma));
            this.stage2Series.add(this.smoothStep(this.stage1Series.get(this.stage1Series.size() - 1), this.volumeFactor, this.stage1Ema, this.stage1EmaOfEma));
            this.stage3Series.add(this.smoothStep(this.stage2Series.get(this.stage2Series.size() - 1), this.volumeFactor, this.stage2Ema, this.stage2EmaOfEma));
            this.backup[0].add(this.stage3Series.get(this.stage3Series.size() - 1));
        }

        this.ready = true;
    }

    @Override
    public void configure(Vector parameters) {
        // period is parameter 0 and volumeFactor is parameter 1, the same order getParameters
        // lists them in.
        this.period = ParamDescriptor.getInt(parameters, 0);
        this.volumeFactor = ParamDescriptor.getDouble(parameters, 1);
        this.ready = false;
        this.recompute();
    }

    @Override
    public Vector getParameters() {
        Vector parameters = new Vector();
        // The period is limited to 1 and above, and the volume factor to 0 through 10.
        parameters.addElement(new ParamDescriptor(messages.getText(LabelKeys.period), new IntRange(this.period, 1, Integer.MAX_VALUE)));
        parameters.addElement(new ParamDescriptor(messages.getText(LabelKeys.volumeFactor), new DoubleRange(this.volumeFactor, 0.0D, 10.0D)));
        return parameters;
    }
}
