/*
 * Runs three adaptive averages of different periods over one shared pair of internal series,
 * derived from three input series. The inputs become a typical price, the mean of the three
 * values, plus the absolute change of that price from the previous bar. reset does this for
 * existing data, and add and replaceLast do it for each new or revised bar. Every bar is forwarded
 * to all three averages, and the indicator is ready only when each of them is. getData exposes the
 * first output series of each average, in the order first, second, third.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Three adaptive moving averages calculated at the same time.
 */
public class TripleMovingAverage extends Calculator {

    /**
     * All three are built over the same datasets array, so they see identical input.
     */
    private AdaptiveAverage first;
    private AdaptiveAverage second;
    private AdaptiveAverage third;
    private int firstPeriod;
    private int secondPeriod;
    private int thirdPeriod;

    /**
     * Constructs the calculator given three price series and the desired
     * values for moving average periods 1-3.
     *
     * @param source the source datasets
     * @param a the period for the first adaptive moving average
     * @param b the period for the second adaptive moving average
     * @param c the period for the third adaptive moving average
     */
    public TripleMovingAverage(
        Dataset[] source, int a, int b, int c) {

        firstPeriod = a;
        secondPeriod = b;
        thirdPeriod = c;
        backup = new Dataset[3];

        reset(source);
    }

    /** The incremental calculation method. */
    @Override
    protected void calculate(double[] info) {
        ready = false;

        if (lastAdded) {
            first.replaceLast(info);
            second.replaceLast(info);
            third.replaceLast(info);
        } else {
            first.add(info);
            second.add(info);
            third.add(info);
        }

        // If any one average is still short of data, the whole indicator stays unready.
        ready = first.ready && second.ready && third.ready;
    }

    /** Pre-load the indicator using the datasets already available. */
    @Override
    protected void recompute() {
        ready = false;

        first = new AdaptiveAverage(datasets, firstPeriod);
        second = new AdaptiveAverage(datasets, secondPeriod);
        third = new AdaptiveAverage(datasets, thirdPeriod);

        ready = first.ready && second.ready && third.ready;
    }

    @Override
    public void reset(Dataset[] newData) {
        // datasets[0] holds the typical price and datasets[1] its absolute change from the
        // previous bar. The first bar has no predecessor, so its change is 0.
        datasets = new Dataset[2];
        datasets[0] = new Dataset();
        datasets[1] = new Dataset();

        for (int i = 0; i < newData[0].size(); i++) {
            datasets[0].add((newData[0].get(i) +
                newData[1].get(i) + newData[2].get(i)) / 3);
            if (i > 0) {
                datasets[1].add(Math.abs(datasets[0].get(i) -
                    datasets[0].get(i - 1)));
            } else {
                datasets[1].add(0.0);
            }
        }

        recompute();
    }

    @Override
    public void add(double[] data) {
        double average = (data[0] + data[1] + data[2]) / 3;
        double direction = 0.0;

        // This is the size before the bar is added, so index - 1 is the previous bar.
        int index = datasets[0].size();
        if (index > 0) {
            direction = Math.abs(average - datasets[0].get(index - 1));
        }

        super.add(new double[] {average, direction});
    }

    @Override
    public void replaceLast(double[] data) {
        double average = (data[0] + data[1] + data[2]) / 3;
        double direction = 0.0;

        // The last stored bar is the one being replaced, so the comparison reaches back to index -
        // 2. With stored prices 10 and 12, a replacement price of 11 gives a change of 1. With a
        // single bar, the change stays 0.
        int index = datasets[0].size();
        if (index > 1) {
            direction = Math.abs(average - datasets[0].get(index - 2));
        }

        super.replaceLast(new double[] {average, direction});
    }

    /**
     * Returns the stored backup resulting array from the last complete
     * calculation.
     */
    @Override
    public Dataset[] getData() {
        // Each slot is reread from its average on every call.
        backup[0] = first.getData()[0];
        backup[1] = second.getData()[0];
        backup[2] = third.getData()[0];

        return backup;
    }

    /**
     * Rebuilds only this average over the current datasets; ready is left as it was.
     */
    public void setFirstPeriod(int value) {
        firstPeriod = value;
        first = new AdaptiveAverage(datasets, firstPeriod);
    }

    public void setSecondPeriod(int value) {
        secondPeriod = value;
        second = new AdaptiveAverage(datasets, secondPeriod);
    }

    public void setThirdPeriod(int value) {
        thirdPeriod = value;
        third = new AdaptiveAverage(datasets, thirdPeriod);
    }

    @Override
    public void configure(Vector parameters) {
        // Positions match getParameters: first, second, third.
        firstPeriod = ParamDescriptor.getInt(parameters, 0);
        secondPeriod = ParamDescriptor.getInt(parameters, 1);
        thirdPeriod = ParamDescriptor.getInt(parameters, 2);

        if (first != null) {
            first.configure(parameters);
        }

        // Shifting the vector puts the next average's period at index 0. Together with the later
        // removal, two entries are taken out of the caller's vector.
        parameters.removeElementAt(0);

        if (second != null) {
            second.configure(parameters);
        }

        parameters.removeElementAt(0);

        if (third != null) {
            third.configure(parameters);
        }

        ready = false;

        // recompute builds three new averages from the stored periods, replacing those configured
        // above.
        recompute();
    }

    @Override
    public Vector getParameters() {
        Vector settings = new Vector();

        settings.addElement(new ParamDescriptor(messages.getText(LabelKeys.FIRST_PERIOD),
            new IntRange(firstPeriod, 1, Integer.MAX_VALUE)));
        settings.addElement(new ParamDescriptor(messages.getText(LabelKeys.SECOND_PERIOD),
            new IntRange(secondPeriod, 1, Integer.MAX_VALUE)));
        settings.addElement(new ParamDescriptor(messages.getText(LabelKeys.THIRD_PERIOD),
            new IntRange(thirdPeriod, 1, Integer.MAX_VALUE)));

        return settings;
    }

}
