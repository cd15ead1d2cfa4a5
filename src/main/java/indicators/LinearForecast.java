package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Least-squares regression line over a moving window of bars,
 * giving the value of the fitted line at the last bar of each window.
 */
public class LinearForecast extends Calculator {

    private int period;

    private double sumIndex, sumIndexSquares, denominator, windowSum;

    /**
     * Constructs the indicator given one price series and a
     * number of bars to fit.
     *
     * @param price the price
     * @param period the number of bars in the regression window
     */
    public LinearForecast(Dataset[] price, int period) {
        this.period = period;
        backup = new Dataset[1];
        reset(price);
    }

    /** The incremental calculation method. */
    @Override
    protected void calculate(double[] info) {
        // A period of 0 or 1 never produces output.
        if (period > 1) {
            if (datasets[0].size() == period + 1) {
                if (lastAdded) {
                    updateLast();
                } else {
                    initialize();
                }
            } else if (datasets[0].size() > period + 1) {
                updateLast();
            }
        }
    }

    /**
     * Pre-load the indicator when settings are changed.
     * The indicator is built up using only the data that was
     * previously in the source datasets.
     */
    @Override
    protected void recompute() {
        if (datasets[0].size() > period && period > 1) {
            initialize();
        }
    }

    protected void initialize() {
        ready = false;

        // These are sums of x and x squared for x from 0 to period - 1. For period 5 they are 10
        // and 30, so the denominator is 100 - 150 = -50.
        sumIndex = period * (period - 1) * 0.5;
        sumIndexSquares = (period - 1) * period * (2 * period - 1) / 6.0;
        denominator = sumIndex * sumIndex - period * sumIndexSquares;
        // There is one value per full window, and the first one falls at bar period - 1.
        backup[0] = new Dataset(datasets[0].size() - period + 1);
        windowSum = 0;

        // This primes the sum with all but the last bar of the first window.
        for (int i = 0; i < period - 1; i++) {
            windowSum += datasets[0].get(i);
        }

        for (int i = period - 1; i < datasets[0].size(); i++) {
            if (i == period - 1) {
                windowSum += datasets[0].get(i);
            } else {
                windowSum += datasets[0].get(i) -
                    datasets[0].get(i - period);
            }

            double sumXJ = 0.0;

            // Here j counts bars back from bar i. The flipped sign of the denominator turns that
            // back-count slope into a forward slope. For period 3 and values 1, 2, 3, sumXJ = 4, y
            // = -6, the slope is 1, the intercept is 1 and the output is 3.
            for (int j = 1; j < period; j++) {
                sumXJ += j * datasets[0].get(i - j);
            }

            double y2 = sumIndex * windowSum;
            double y = period * sumXJ - y2;
            double slope = 0.0;

            // The denominator is zero only for period 1, which the guards exclude.
            if (denominator != 0.0) {
                slope = y / denominator;
            }

            double intercept = (windowSum - slope * sumIndex) / period;
            // The intercept is the line's value at the window's oldest bar, so adding slope *
            // (period - 1) gives the newest bar.
            backup[0].add(intercept + slope * (period - 1));
        }

        ready = true;
    }

    protected void updateLast() {
        ready = false;

        int i = datasets[0].size() - 1;

        if (i == period - 1) {
            windowSum += datasets[0].get(i);
        } else {
            windowSum += datasets[0].get(i) -
                datasets[0].get(i - period);
        }

        double sumXJ = 0.0;

        for (int j = 1; j < period; j++) {
            sumXJ += j * datasets[0].get(i - j);
        }

        double y2 = sumIndex * windowSum;
        double y = period * sumXJ - y2;
        double slope = 0.0;

        if (denominator != 0.0) {
            slope = y / denominator;
        }

        double intercept = (windowSum - slope * sumIndex) / period;

        if (lastAdded) {
            backup[0].setLast(intercept + slope * (period - 1));
        } else {
            backup[0].add(intercept + slope * (period - 1));
        }

        ready = true;
    }

    /** Removes the replaced bar from the window sum before recalculating. */
    @Override
    public void replaceLast(double[] data) {
        // This undoes the last bar's part in the window sum, so updateLast can add the replacement
        // exactly once.
        int i = datasets[0].size() - 1;

        if (i == period - 1) {
            windowSum -= datasets[0].get(i);
        } else {
            windowSum -= datasets[0].get(i) -
                datasets[0].get(i - period);
        }

        super.replaceLast(data);
    }

    @Override
    public void configure(Vector parameters) {
        period = ParamDescriptor.getInt(parameters, 0);

        ready = false;
        recompute();
    }

    @Override
    public Vector getParameters() {
        Vector settings = new Vector();

        settings.addElement(new ParamDescriptor(messages.getText(LabelKeys.PERIOD),
            new IntRange(period, 0, Integer.MAX_VALUE)));

        return settings;
    }

}
