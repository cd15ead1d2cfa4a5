package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Envelope bands around an adaptive moving average of the typical price.
 * The variant selects one of three sets of band factors. The output holds
 * the central average followed by the four bands.
 */
public class EnvelopeBands2 extends Calculator {

    /**
     * Each row is one variant, picked by variant (0-2). Columns are outer upper, inner upper,
     * inner lower, outer lower. With a central value of 100 and variant 0 the bands are 106.18,
     * 107.64, 93.82 and 92.36, in output order.
     */
    private static double[][] ratios =
            {{1.0764, 1.0618, 0.9382, 0.9236},
             {1.0764, 1.0382, 0.9618, 0.9236},
             {1.0764, 1.05, 0.95, 0.9236}};

    private AdaptiveAverage trend;
    private Dataset bandA, bandB, bandC, bandD;
    private int period, variant;

    /**
     * Constructs the calculator given three price series and the period
     * of the underlying adaptive moving average.
     *
     * @param source the source datasets
     * @param period the period for the underlying adaptive moving average
     * @param variant which adjustment factors to use (0-2)
     */
    public EnvelopeBands2(Dataset[] source, int period, int variant) {
        this.period = period;
        this.variant = variant;
        // Slot 0 holds the central average and slots 1-4 hold the four bands.
        backup = new Dataset[5];
        reset(source);
    }

    /** The incremental calculation method. */
    @Override
    protected void calculate(double[] info) {
        // A revised last bar replaces the average's last value. Any other bar extends the average
        // by one value.
        if (lastAdded) {
            trend.replaceLast(info);
        } else {
            trend.add(info);
        }

        // The bands first appear once period + 1 values exist, and are then built over the whole
        // average series. After that only the newest band value is added or overwritten.
        if (datasets[0].size() > period + 1) {
            updateLast();
        } else if (datasets[0].size() == period + 1) {
            initialize();
        }
    }

    /**
     * Pre-load the indicator when settings are changed.
     * The indicator is built up using only the data that was
     * previously in the source datasets.
     */
    @Override
    protected void recompute() {
        trend = new AdaptiveAverage(datasets, period);
        if (datasets[0].size() >= period + 1) {
            initialize();
        }
    }

    /**
     * Reset all permanent datasets and pre-load new data
     * into the system if data is available.
     */
    @Override
    public void reset(Dataset[] newData) {
        bandA = null;
        bandB = null;
        bandC = null;
        bandD = null;
        // Series 0 is the typical price, the mean of the three inputs. Series 1 is its absolute
        // change from the previous bar, and the first bar gets 0.0.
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

        // Stale bands from earlier data must not be returned after a reset.
        for (int i = 0; i < backup.length; i++) {
            backup[i] = null;
        }

        recompute();
    }

    @Override
    public void add(double[] data) {
        double average = (data[0] + data[1] + data[2]) / 3;
        double direction = 0.0;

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

        int index = datasets[0].size();
        // The last stored value is the one being replaced, so the change is measured against the
        // bar before it.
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
        // The central series is fetched on each call because recompute replaces the average
        // object.
        backup[0] = trend.getData()[0];
        return backup;
    }

    protected void initialize() {
        ready = false;
        bandA = new Dataset();
        bandB = new Dataset();
        bandC = new Dataset();
        bandD = new Dataset();
        backup[1] = bandA;
        backup[2] = bandB;
        backup[3] = bandC;
        backup[4] = bandD;

        // The bands get one value per central value, so all five series share one length.
        Dataset trendSeries = trend.getData()[0];
        for (int i = 0; i < trendSeries.size(); i++) {
            double value = trendSeries.get(i);
            bandA.add(value * ratios[variant][1]);
            bandB.add(value * ratios[variant][0]);
            bandC.add(value * ratios[variant][2]);
            bandD.add(value * ratios[variant][3]);
        }

        ready = true;
    }

    protected void updateLast() {
        ready = false;

        double value = trend.getData()[0].get(
            trend.getData()[0].size() - 1);

        if (lastAdded) {
            bandA.setLast(value * ratios[variant][1]);
            bandB.setLast(value * ratios[variant][0]);
            bandC.setLast(value * ratios[variant][2]);
            bandD.setLast(value * ratios[variant][3]);
        } else {
            bandA.add(value * ratios[variant][1]);
            bandB.add(value * ratios[variant][0]);
            bandC.add(value * ratios[variant][2]);
            bandD.add(value * ratios[variant][3]);
        }

        ready = true;
    }

    @Override
    public void configure(Vector parameters) {
        // The vector holds the period at index 0 and the variant at index 1. The variant must stay
        // within 0-2 because it selects a row of ratios.
        period = ParamDescriptor.getInt(parameters, 0);
        variant = ParamDescriptor.getInt(parameters, 1);

        if (trend != null) {
            // This removes the variant from the caller's vector, so the average reads the period
            // at index 0.
            parameters.removeElementAt(1);
            trend.configure(parameters);
        }

        ready = false;

        recompute();
    }

    @Override
    public Vector getParameters() {
        Vector settings = new Vector();

        settings.addElement(new ParamDescriptor(messages.getText(LabelKeys.PERIOD),
            new IntRange(period, 1, Integer.MAX_VALUE)));
        settings.addElement(new ParamDescriptor(messages.getText(LabelKeys.VARIANT),
            new IntRange(variant, 0, 2)));

        return settings;
    }

}
