/*
 * Expresses where the third input's value sits between the lowest second-input value and the
 * highest first-input value of the last period bars, as a percent in backup[0]. That series feeds
 * an ExponentialMovingAverage over signalPeriod, whose output getData copies into backup[1].
 * recalculateAll rebuilds everything and creates the smoother. updateLatest then appends or
 * overwrites one bar, reuses the tracked extreme indices and forwards the new value to the
 * smoother. Readiness follows the smoother.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class RangePercentIndicator extends Calculator {

    private int period;
    private int signalPeriod;

    private Dataset rangePercent;
    private Calculator smoother;

    /**
     * Indices of the window's lowest and highest values, carried between bars so that only an
     * extreme leaving the window forces a rescan; the prev pair holds them as they were before the
     * newest bar, for overwrites.
     */
    private int lowIndex = -1;
    private int highIndex = -1;
    private int prevLowIndex = -1;
    private int prevHighIndex = -1;


    public RangePercentIndicator(Dataset[] inputs, int period, int signalPeriod) {
        this.signalPeriod = signalPeriod;
        this.period = period;
        backup = new Dataset[2];
        reset(inputs);
    }

    @Override
    protected void calculate(double[] input) {

        if (datasets[0].size() > period) {//only update if already calculated
            updateLatest();
        } else if (datasets[0].size() == period) {//calculate if first valid result
            if (lastAdded)
                updateLatest();
            else
                recalculateAll();
        }

    }

    @Override
    protected void recompute() {
        if (datasets[0].size() >= period)
            recalculateAll();
    }

    @Override
    public Dataset[] getData() {

        if (smoother != null)
            backup[1] = smoother.getData()[0];

        return backup;
    }

    protected void recalculateAll() {

        ready = false;

        lowIndex = -1;
        highIndex = -1;
        prevLowIndex = -1;
        prevHighIndex = -1;


        rangePercent = new Dataset();
        backup[0] = rangePercent;

        // Window i spans i..i+period-1, so rawsize + 1 windows fit: with period 3 and 5 values,
        // windows start at 0, 1 and 2.
        int rawsize = datasets[0].size() - period;

        for (int i = 0; i <= rawsize; i++) {

            //calculate lowIndex over period
            prevLowIndex = lowIndex;
            prevHighIndex = highIndex;
            // An index at or before i - 1 has left the window, so the minimum is searched again
            // over the whole window; otherwise only the newest value can replace it.
            if (lowIndex <= i - 1) {
                lowIndex = i + period - 1;
                for (int j = i + period - 2; j > i - 1; j--)
                    if (datasets[1].get(lowIndex) > datasets[1].get(j))
                        lowIndex = j;
            } else {
                datasets[1].get(i + period - 1);
                datasets[1].get(lowIndex);
                if (datasets[1].get(lowIndex) > datasets[1].get(i + period - 1))
                    lowIndex = i + period - 1;
            }

            //calculate highIndex over period
            if (highIndex <= i - 1) {
                highIndex = i + period - 1;
                for (int j = i + period - 2; j > i - 1; j--)
                    if (datasets[0].get(highIndex) < datasets[0].get(j))
                        highIndex = j;
            } else if (datasets[0].get(highIndex) < datasets[0].get(i + period - 1))
                highIndex = i + period - 1;
            // Outputs 0 unless the range is positive and the value lies inside it; with high 110,
            // low 100 and value 104 the result is 40.
            if ((datasets[0].get(highIndex) - datasets[1].get(lowIndex)) > 0 &&
                    datasets[0].get(highIndex) >= datasets[2].get(i + period - 1) &&
                    datasets[2].get(i + period - 1) >= datasets[1].get(lowIndex))
                rangePercent.add(100 * (datasets[2].get(i + period - 1) - datasets[1].get(lowIndex)) / (datasets[0].get(highIndex) - datasets[1].get(lowIndex)));
            else
                rangePercent.add(0.0);

        }

        // A fresh smoother is built from the whole rebuilt series, so earlier smoothed values are
        // dropped.
        smoother = new ExponentialMovingAverage(new Dataset[]{rangePercent}, signalPeriod);


        ready = smoother.isReady();


    }

    protected void updateLatest() {


        ready = false;

        // rawIndex is the start of the newest window, whose last bar is rawIndex + period - 1.
        int rawIndex = datasets[0].size() - period;

        double percent;

        // An overwrite restores the indices from before the last bar, since that bar's old value
        // may have been the extreme.
        if (!lastAdded) { //calculate for percent just added to raw
            prevLowIndex = lowIndex;
            prevHighIndex = highIndex;
        } else {
            lowIndex = prevLowIndex;
            highIndex = prevHighIndex;
        }

        if (lowIndex <= rawIndex - 1) {

            lowIndex = rawIndex + period - 1;
            for (int j = rawIndex + period - 2; j > rawIndex - 1; j--)
                if (datasets[1].get(lowIndex) > datasets[1].get(j))
                    lowIndex = j;
        } else if (datasets[1].get(lowIndex) > datasets[1].get(rawIndex + period - 1))
            lowIndex = rawIndex + period - 1;

        if (highIndex <= rawIndex - 1) {
            highIndex = rawIndex + period - 1;
            for (int j = rawIndex + period - 2; j > rawIndex - 1; j--)
                if (datasets[0].get(highIndex) < datasets[0].get(j))
                    highIndex = j;
        } else if (datasets[0].get(highIndex) < datasets[0].get(rawIndex + period - 1))
            highIndex = rawIndex + period - 1;

        // Only a zero range maps to 0 here; the value is not required to lie inside the range.
        if (datasets[0].get(highIndex) - datasets[1].get(lowIndex) != 0)
            percent = 100 * (datasets[2].get(rawIndex + period - 1) - datasets[1].get(lowIndex)) / (datasets[0].get(highIndex) - datasets[1].get(lowIndex));
        else
            percent = 0.0;


        if (lastAdded) {
            rangePercent.setLast(percent);
            // The smoother is patched or extended in step with rangePercent, using the value just
            // stored.
            smoother.replaceLast(new double[]{rangePercent.get(rangePercent.size() - 1)});
        } else {
            rangePercent.add(percent);
            smoother.add(new double[]{rangePercent.get(rangePercent.size() - 1)});
        }

        ready = smoother.isReady();
    }

    @Override
    public void configure(Vector parameters) {

        period = ParamDescriptor.getInt(parameters, 0);
        signalPeriod = ParamDescriptor.getInt(parameters, 1);

        if (smoother != null) {
            // Removes the first element from the caller's vector so the smoother reads the signal
            // period as its first parameter; recompute then rebuilds the smoother with
            // signalPeriod anyway.
            parameters.removeElementAt(0);
            smoother.configure(parameters);
        }

        ready = false;

        recompute();

    }

    @Override
    public Vector getParameters() {
        Vector param = new Vector();

        param.addElement(new ParamDescriptor(messages.getText(TextKeys.PERIOD), new IntRange(period, 1, Integer.MAX_VALUE)));
        // Period comes first and signal period second, the order configure reads them in.
        param.addElement(new ParamDescriptor(messages.getText(TextKeys.SIGNAL_PERIOD), new IntRange(signalPeriod, 1, Integer.MAX_VALUE)));
        return param;
    }
}
