/*
 * Draws an envelope around two simple moving averages. The upper band is the period average of the
 * first series raised by upperPercent percent, and the lower band is the average of the second
 * series lowered by lowerPercent percent. Running sums give each new value in constant time. The
 * prev sums hold each total from before the newest bar was added, so a bar that replaces the last
 * one can be recomputed without being counted twice. getData returns the lower band first and the
 * upper band second.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class MovingAverageEnvelope extends Calculator {
    public MovingAverageEnvelope(Dataset[] datasets, int n, double pu, double pl) {
        period = n;
        upperPercent = pu;
        lowerPercent = pl;
        upperBand = null;
        lowerBand = null;
        backup = new Dataset[2];
        reset(datasets);
    }

    @Override
    public Dataset[] getData() {
        backup[0] = lowerBand;
        backup[1] = upperBand;
        return backup;
    }

    @Override
    public void calculate(double[] input) {
        if (datasets[0].size() > period) {
            updateLast();
        } else if (datasets[0].size() == period) {
            if (lastAdded) updateLast();
            else computeAll();
        }
    }

    @Override
    public void recompute() {
        if (datasets[0].size() >= period) computeAll();
    }

    protected void computeAll() {
        ready = false;
        upperBand = new Dataset();
        lowerBand = new Dataset();
        backup[0] = lowerBand;
        backup[1] = upperBand;
        prevSumFirst = 0;
        sumFirst = 0;
        prevSumSecond = 0;
        sumSecond = 0;
        for (int i = 0; i < period; i++) {
            // After this loop the prev sums hold only the first period-1 values, which updateLast
            // needs if the first full bar is replaced.
            prevSumFirst = sumFirst;
            prevSumSecond = sumSecond;
            sumFirst += datasets[0].get(i);
            sumSecond += datasets[1].get(i);
        }
        // Example: period 3, first-series values 10, 11 and 12, and upperPercent 2 give 33 / 3 *
        // 102 / 100 = 11.22.
        upperBand.add(sumFirst / period * (100 + upperPercent) / 100);
        lowerBand.add(sumSecond / period * (100 - lowerPercent) / 100);
        for (int i = period; i < datasets[0].size(); i++) {
            prevSumFirst = sumFirst;
            prevSumSecond = sumSecond;
            sumFirst += datasets[0].get(i);
            sumFirst -= datasets[0].get(i - period);
            sumSecond += datasets[1].get(i);
            sumSecond -= datasets[1].get(i - period);
            upperBand.add(sumFirst / period * (100 + upperPercent) / 100);
            lowerBand.add(sumSecond / period * (100 - lowerPercent) / 100);
        }
        ready = true;
    }

    protected void updateLast() {
        ready = false;
        int i = datasets[0].size() - 1;
        // With only one full window there is nothing to drop, so a replaced last value is added to
        // the sum of the earlier period-1 values.
        if (i == (period - 1) && lastAdded) {
            sumFirst = prevSumFirst + datasets[0].get(i);
            sumSecond = prevSumSecond + datasets[1].get(i);
            upperBand.setLast(sumFirst / period * (100 + upperPercent) / 100);
            lowerBand.setLast(sumSecond / period * (100 - lowerPercent) / 100);
            ready = true;
            return;
        }
        // On a new bar the current sums become the base. On a replacement, the base saved before
        // the last bar is reused so the old value drops out.
        if (!lastAdded) {
            prevSumFirst = sumFirst;
            prevSumSecond = sumSecond;
        }
        // Slides the window: with period 3 at i = 5, the base covers bars 2 to 4, so adding bar 5
        // and subtracting bar 2 leaves bars 3 to 5.
        sumFirst = prevSumFirst + datasets[0].get(i);
        sumFirst -= datasets[0].get(i - period);
        sumSecond = prevSumSecond + datasets[1].get(i);
        sumSecond -= datasets[1].get(i - period);
        if (lastAdded) {
            upperBand.setLast(sumFirst / period * (100 + upperPercent) / 100);
            lowerBand.setLast(sumSecond / period * (100 - lowerPercent) / 100);
        } else {
            upperBand.add(sumFirst / period * (100 + upperPercent) / 100);
            lowerBand.add(sumSecond / period * (100 - lowerPercent) / 100);
        }
        ready = true;
    }

    @Override
    public void configure(Vector v) {
        // Parameters are read by position (period, then upper percent, then lower percent), in the
        // same order getParameters lists them.
        period = ParamDescriptor.getInt(v, 0);
        upperPercent = ParamDescriptor.getDouble(v, 1);
        lowerPercent = ParamDescriptor.getDouble(v, 2);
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
        v.addElement(new ParamDescriptor(
                messages.getText(LabelKeys.UPPER_PERCENT),
                new DoubleRange(upperPercent, 0.0, 10.0)
        ));
        v.addElement(new ParamDescriptor(
                messages.getText(LabelKeys.LOWER_PERCENT),
                new DoubleRange(lowerPercent, 0.0, 10.0)
        ));
        return v;
    }

    private double upperPercent;
    private double lowerPercent;
    private Dataset upperBand;
    private Dataset lowerBand;
    private int period;
    private double sumFirst;
    private double sumSecond;
    private double prevSumFirst;
    private double prevSumSecond;
}
