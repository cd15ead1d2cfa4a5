package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Crossover signal calculator.
 */
public class CrossoverSignal extends Calculator {

    /**
     * periodAverage uses periodA and secondAverage uses periodB.
     */
    private Calculator periodAverage, secondAverage;

    /**
     * Holds 0 for the bars before the first average is complete,
     * 1 where the difference of the averages is non-negative and
     * 2 where it is negative.
     */
    private Dataset signal;

    private Dataset crossDiff;

    private int periodA, periodB;

    /**
     * Constructs the indicator given a price series and the periods
     * of the two simple moving averages.
     *
     * @param price  the source datasets
     * @param a      the slow period for the moving averages
     * @param b      the fast period for the moving averages
     */
    public CrossoverSignal(Dataset[] price, int a, int b) {
        periodA = a;
        periodB = b;
        crossDiff = null;
        // The outputs are difference, periodB average, periodA average and signal.
        backup = new Dataset[4];
        reset(price);
    }

    /**
     * Get the value of the calculated dataset.
     * @return the value of the calculated dataset
     */
    @Override
    public Dataset[] getData() {
        backup[0] = crossDiff;
        backup[1] = secondAverage.getData()[0];
        backup[2] = periodAverage.getData()[0];
        backup[3] = signal;

        return backup;
    }

    @Override
    public void calculate(double[] info) {
        if (lastAdded) {
            periodAverage.replaceLast(info);
            secondAverage.replaceLast(info);
        } else {
            periodAverage.add(info);
            secondAverage.add(info);
        }

        if (datasets[0].size() > longerPeriod()) {
            updateLast();
        } else if (datasets[0].size() == longerPeriod()) {
            // When a bar at exactly the longer period's count of values is revised, its existing entries are updated
            // rather than rebuilt.
            if (lastAdded) {
                updateLast();
            } else {
                initialize();
            }
        }
    }

    @Override
    public void recompute() {
        periodAverage = new SimpleMovingAverage(datasets, periodA);
        secondAverage = new SimpleMovingAverage(datasets, periodB);

        if (datasets[0].size() >= longerPeriod()) {
            initialize();
        }
    }

    private int longerPeriod() {
        return Math.max(periodA, periodB);
    }

    protected void initialize() {
        ready = false;

        Dataset shortSeries = periodAverage.getData()[0];
        Dataset longSeries = secondAverage.getData()[0];

        crossDiff = new Dataset();

        for (int i = longerPeriod() - periodA; i < shortSeries.size(); i++) {
            // Both averages start at bar period - 1, so the periodB series runs periodA - periodB
            // values ahead. When periodB is longer, the loop starts later instead. With periodA 20
            // and periodB 5, index 0 pairs with index 15, both at bar 19.
            crossDiff.add(longSeries.get(
                i + periodA - periodB) - shortSeries.get(i));
        }

        signal = new Dataset(datasets[0].size());

        // The padding of one less than the longer period in zeros lines the signal up with the price bars.
        for (int i = 0; i < longerPeriod() - 1; i++) {
            signal.add(0.0);
        }

        for (int i = 0; i < crossDiff.size(); i++) {
            if (crossDiff.get(i) >= 0.0) {
                signal.add(1.0);
            } else {
                signal.add(2.0);
            }
        }

        ready = true;
    }

    protected void updateLast() {
        ready = false;

        Dataset shortSeries = periodAverage.getData()[0];
        Dataset longSeries = secondAverage.getData()[0];
        int i = shortSeries.size() - 1;

        if (lastAdded) {
            crossDiff.setLast(longSeries.
                get(i + periodA - periodB) - shortSeries.get(i));
            if (crossDiff.getFromEnd(0) >= 0.0) {
                    signal.setLast(1.0);
            } else {
                    signal.setLast(2.0);
            }
        } else {
            crossDiff.add(longSeries.
                get(i + periodA - periodB) - shortSeries.get(i));
            if (crossDiff.getFromEnd(0) >= 0.0) {
                signal.add(1.0);
            } else {
                signal.add(2.0);
            }
        }

        ready = true;
    }

    @Override
    public void configure(Vector parameters) {
        // The vector order is periodB, then periodA. After one removal the periodA average reads
        // its period at index 0.
        periodB = ParamDescriptor.getInt(parameters, 0);
        periodA = ParamDescriptor.getInt(parameters, 1);

        if (secondAverage != null) {
            secondAverage.configure(parameters);
        }

        parameters.removeElementAt(0);

        if (periodAverage != null) {
            periodAverage.configure(parameters);
        }

        ready = false;
        recompute();
    }

    @Override
    public Vector getParameters() {
        Vector settings = new Vector();

        settings.addElement(new ParamDescriptor(messages.getText(LabelKeys.FIRST_PERIOD),
            new IntRange(periodB, 1, Integer.MAX_VALUE)));
        settings.addElement(new ParamDescriptor(messages.getText(LabelKeys.THIRD_PERIOD),
            new IntRange(periodA, 1, Integer.MAX_VALUE)));

        return settings;
    }

}
