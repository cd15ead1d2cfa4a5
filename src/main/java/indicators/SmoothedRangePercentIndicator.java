/*
 * Computes the same range percent as a raw series: where the third input's value sits between the
 * lowest second-input and highest first-input values of the last period bars. The result comes out
 * only through two chained ExponentialMovingAverage calculators: rangeSmoother over signalPeriod
 * fills backup[0], and signalSmoother, built on rangeSmoother's output with period, fills
 * backup[1]. recalculateAll rebuilds the raw series and both smoothers; updateLatest appends or
 * overwrites one bar and passes the change through the chain in order. getData copies the
 * smoothers' current datasets into backup.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class SmoothedRangePercentIndicator extends Calculator {

    private int period;
    private int signalPeriod;

    private Calculator rangeSmoother;
    private Calculator signalSmoother;

    private Dataset rangePercent;

    /**
     * Indices of the window's extreme values, reused across bars; the prev pair holds them as they
     * were before the newest bar, so an overwrite can restart from there.
     */
    private int lowIndex = -1;
    private int highIndex = -1;
    private int prevLowIndex = -1;
    private int prevHighIndex = -1;


    public SmoothedRangePercentIndicator(Dataset[] inputs, int period, int signalPeriod) {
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

        if (rangeSmoother != null)
            backup[0] = rangeSmoother.getData()[0];

        if (signalSmoother != null)
            backup[1] = signalSmoother.getData()[0];

        return backup;
    }

    protected void recalculateAll() {


        ready = false;

        rangePercent = new Dataset();


        // rawsize + 1 windows fit, each spanning i..i+period-1.
        int rawsize = datasets[0].size() - period;

        lowIndex = -1;
        highIndex = -1;
        prevLowIndex = -1;
        prevHighIndex = -1;

        for (int i = 0; i <= rawsize; i++) {

            //calculate lowIndex over period
            prevLowIndex = lowIndex;
            prevHighIndex = highIndex;
            // An extreme index at or before i - 1 has left the window and triggers a full rescan;
            // otherwise only the newest value is compared.
            if (lowIndex <= i - 1) {
                lowIndex = i + period - 1;
                for (int j = i + period - 2; j > i - 1; j--)
                    if (datasets[1].get(lowIndex) > datasets[1].get(j))
                        lowIndex = j;
            } else if (datasets[1].get(lowIndex) > datasets[1].get(i + period - 1))
                lowIndex = i + period - 1;

            //calculate highIndex over period
            if (highIndex <= i - 1) {
                highIndex = i + period - 1;
                for (int j = i + period - 2; j > i - 1; j--)
                    if (datasets[0].get(highIndex) < datasets[0].get(j))
                        highIndex = j;
            } else if (datasets[0].get(highIndex) < datasets[0].get(i + period - 1))
                highIndex = i + period - 1;

            // Outputs 0 unless the range is positive and the value lies within it; high 50, low 40
            // and value 45 give 50.
            if ((datasets[0].get(highIndex) - datasets[1].get(lowIndex)) > 0 &&
                    datasets[0].get(highIndex) >= datasets[2].get(i + period - 1) &&
                    datasets[2].get(i + period - 1) >= datasets[1].get(lowIndex))
                rangePercent.add(100 * (datasets[2].get(i + period - 1) - datasets[1].get(lowIndex)) / (datasets[0].get(highIndex) - datasets[1].get(lowIndex)));
            else
                rangePercent.add(0.0);

        }

        rangeSmoother = new ExponentialMovingAverage(new Dataset[]{rangePercent}, signalPeriod);

        // signalSmoother exists only once rangeSmoother has a dataset to read from; otherwise
        // updateLatest creates it later.
        if (rangeSmoother.getData()[0] != null)
            signalSmoother = new ExponentialMovingAverage(new Dataset[]{rangeSmoother.getData()[0]}, period);
        else
            signalSmoother = null;

        ready = rangeSmoother.isReady();
    }

    protected void updateLatest() {


        ready = false;

        int rawIndex = datasets[0].size() - period;

        double percent;

        if (!lastAdded) { //calculate for percent just added to raw
            prevLowIndex = lowIndex;
            prevHighIndex = highIndex;
        } else {
            // An overwrite starts from the indices before the last bar, since the replaced value
            // may have been the extreme.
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

        if (datasets[0].get(highIndex) - datasets[1].get(lowIndex) != 0)
            percent = 100 * (datasets[2].get(rawIndex + period - 1) - datasets[1].get(lowIndex)) / (datasets[0].get(highIndex) - datasets[1].get(lowIndex));
        else
            percent = 0.0;


        if (lastAdded) {
            rangePercent.setLast(percent);
            // Each stage is patched with the newest value of the stage before it, so rangePercent,
            // rangeSmoother and signalSmoother change in that order.
            rangeSmoother.replaceLast(new double[]{rangePercent.get(rangePercent.size() - 1)});
            if (signalSmoother != null) {
                Dataset itsDataSet = rangeSmoother.getData()[0];
                signalSmoother.replaceLast(new double[]{itsDataSet.get(itsDataSet.size() - 1)});
            }
        } else {
            rangePercent.add(percent);
            rangeSmoother.add(new double[]{rangePercent.get(rangePercent.size() - 1)});
            Dataset itsDataSet = rangeSmoother.getData()[0];
            // Once rangeSmoother has a dataset, signalSmoother is created from it on this bar;
            // only an already existing signalSmoother gets the newest value added.
            if (signalSmoother == null && rangeSmoother.getData()[0] != null)
                signalSmoother = new ExponentialMovingAverage(new Dataset[]{rangeSmoother.getData()[0]}, period);
            else if (signalSmoother != null)
                signalSmoother.add(new double[]{itsDataSet.get(itsDataSet.size() - 1)});
        }

        ready = rangeSmoother.isReady();
    }

    @Override
    public void configure(Vector parameters) {

        period = ParamDescriptor.getInt(parameters, 0);
        signalPeriod = ParamDescriptor.getInt(parameters, 1);


        // signalSmoother receives the full vector, period first; the first element is then removed
        // from the caller's vector so that rangeSmoother reads signalPeriod first. recompute then
        // rebuilds both smoothers from the fields anyway.
        if (signalSmoother != null) {
            signalSmoother.configure(parameters);
        }

        parameters.removeElementAt(0);

        if (rangeSmoother != null) {
            rangeSmoother.configure(parameters);
        }

        ready = false;

        recompute();

    }

    @Override
    public Vector getParameters() {
        Vector param = new Vector();

        // Period comes first and signal period second, the order configure reads them in.
        param.addElement(new ParamDescriptor(messages.getText(TextKeys.PERIOD), new IntRange(period, 1, Integer.MAX_VALUE)));
        param.addElement(new ParamDescriptor(messages.getText(TextKeys.SIGNAL_PERIOD), new IntRange(signalPeriod, 1, Integer.MAX_VALUE)));
        return param;
    }
}
