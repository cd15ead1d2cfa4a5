/*
 * Averages the first input series over its last period values, weighting each value by its
 * absolute change from five bars earlier, and writes the result to backup[0]. calculate rebuilds
 * once the series holds 5 + period values and afterwards lets updateLatest slide running sums kept
 * in fields, so updateLatest depends on sums left by an earlier rebuild.
 */
package indicators;

import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class AdaptiveMovingAverage2 extends blue.chart.calculator.Calculator {
    private int period;
    /**
     * Running totals over the current window: weightSum adds the weights, weightedSum adds weight
     * times value, and their ratio is the output.
     */
    private double weightSum;
    private double weightedSum;
    /**
     * Weight and term of the newest bar, kept so that an overwrite of that bar can subtract them
     * before adding the new ones.
     */
    private double weightedTerm;
    private double weight;

    public AdaptiveMovingAverage2(Dataset[] inputs, int period) {
        this.period = period;
        backup = new Dataset[1];
        reset(inputs);
    }

    @Override
    public void calculate(double[] input) {

        // 5 + period values are needed because the oldest value in the first window takes its
        // weight from five bars further back.
        if (datasets[0].size() > 5 + period) {//only update if already calculated
            updateLatest();
        } else if (datasets[0].size() == 5 + period) {//calculate if first valid result
            if (lastAdded)
                updateLatest();
            else
                recalculateAll();
        }

    }

    @Override
    public void recompute() {
        if (datasets[0].size() >= 5 + period)
            recalculateAll();
    }

    protected void recalculateAll() {

        ready = false;
        backup[0] = new Dataset();
        // With period 3, start is 7: the window covers indices 5, 6 and 7, weighted by |x5-x0|,
        // |x6-x1| and |x7-x2|.
        int start = 5 + period - 1;

        weightedSum = 0;
        weightSum = 0;

        for (int i = period - 1; i >= 0; i--) {
            weight = Math.abs(datasets[0].get(start - i) - datasets[0].get(start - i - 5));
            weightedTerm = weight * datasets[0].get(start - i);
            weightedSum += weightedTerm;
            weightSum += weight;
        }
        // A zero total weight adds no value, so backup[0] can be shorter than the input.
        if (weightSum != 0) backup[0].add(weightedSum / weightSum);

        for (int i = start + 1; i < datasets[0].size(); i++) {
            weight = Math.abs(datasets[0].get(i) - datasets[0].get(i - 5));
            // The weight of the value leaving the window is recomputed from the data rather than
            // stored.
            double oldcap = Math.abs(datasets[0].get(i - period) - datasets[0].get(i - period - 5));
            weightedSum -= oldcap * datasets[0].get(i - period);
            weightedTerm = weight * datasets[0].get(i);
            weightedSum += weightedTerm;
            weightSum -= oldcap;
            weightSum += weight;
            if (weightSum != 0) backup[0].add(weightedSum / weightSum);
        }
        ready = true;

    }

    protected void updateLatest() {
        ready = false;
        int start = datasets[0].size() - 1;
        // An overwrite removes the old newest term held in the fields; a new bar instead drops the
        // value that falls out of the window.
        if (lastAdded) {
            weightedSum -= weightedTerm;
            weightSum -= weight;
            weight = Math.abs(datasets[0].get(start) - datasets[0].get(start - 5));
            weightedTerm = weight * datasets[0].get(start);
            weightedSum += weightedTerm;
            weightSum += weight;
        } else {
            double oldcap = Math.abs(datasets[0].get(start - period) - datasets[0].get(start - period - 5));
            weight = Math.abs(datasets[0].get(start) - datasets[0].get(start - 5));
            weightedSum -= oldcap * datasets[0].get(start - period);
            weightedTerm = weight * datasets[0].get(start);
            weightedSum += weightedTerm;
            weightSum -= oldcap;
            weightSum += weight;
        }
        // The else belongs to the inner if, so with zero total weight the output is neither set
        // nor extended.
        if (weightSum != 0) if (lastAdded) backup[0].setLast(weightedSum / weightSum);//fill AMA line
        else backup[0].add(weightedSum / weightSum);//fill AMA line

        ready = true;
    }

    @Override
    public void configure(Vector parameters) {

        // recompute rebuilds only if the series already holds 5 + period values.
        period = ParamDescriptor.getInt(parameters, 0);

        ready = false;
        recompute();

    }

    @Override
    public Vector getParameters() {
        Vector param = new Vector();

        // Offers 15 as the default and the current period as the value, both limited to at least
        // 1.
        param.addElement(new ParamDescriptor(messages.getText(TextKeys.AVERAGE_PERIOD), new IntRange(15, 1, Integer.MAX_VALUE), new IntRange(period, 1, Integer.MAX_VALUE)));

        return param;
    }


}
