package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Indicator DonchianMidpoint.
 * This indicator allows the user to configure the basic parameter of the DonchianMidpoint indicator
 */
public class DonchianMidpoint extends Calculator {
    private int period;

    /**
     * Build a DonchianMidpoint indicator
     *
     * @param ds           a <Code> Dataset </Code> value with 2 Dataset (High,Low) (Ex: High and Low)
     * @param period       the window to search the high and low to compute the actual value of the midpoint
     */
    public DonchianMidpoint(Dataset[] ds, int period) {
        this.period = period;
        backup = new Dataset[1];
        reset(ds);
    }

    /**
     * the last element/value of the dataset has been changed (Dataset.setLast)
     *
     * @param value the value of the last updated element
     */
    public void calculate(double[] value) {
        // At exactly period values, a replaced last value is updated incrementally, while an
        // append triggers a full rebuild.
        if (datasets[0].size() > period) {
            updateLast();
        } else if (datasets[0].size() == period) {
            if (lastAdded)
                updateLast();
            else
                initialize();
        }
    }

    /**
     * a value has been replaced inside at least one dataset (Dataset.set).
     */
    public void recompute() {
        if (datasets[0].size() >= period) {
            initialize();
        }
    }

    /**
     * this function is used to initialize all the parameters of the indicator. This function is called by the constructor
     * and each times it is needed to completely recompute the indicator from the scratch since it could happen either
     * to reset the state of the indicator or to grant that the indicator is brought in a safe state.
     */
    protected void initialize() {
        double maxH, minL;
        int i, j, w;
        ready = false;
        w = period;

            backup[0] = new Dataset();

            // The first midpoint is at index period, so with exactly period values the output
            // stays empty. Dataset 0 supplies the highs and dataset 1 the lows.
            for (i=w; i<datasets[0].size(); i++) {
                maxH = datasets[0].get(i);
                minL = datasets[1].get(i);
                // Together with bar i, the window spans w bars, from i - w + 1 through i. Example:
                // w 3 and i 5 cover bars 3, 4 and 5.
                for (j=i-1; j>i-w; j--) {
                    if (datasets[0].get(j)>maxH)
                        maxH = datasets[0].get(j);
                    if (datasets[1].get(j)<minL)
                        minL = datasets[1].get(j);
                }
                // Example: highest high 12 and lowest low 8 give 10.
                backup[0].add((maxH+minL)/2);
            }

        ready = true;
    }

    /**
     * the last element/value of the dataset has been changed (Dataset.setLast)
     */
    protected void updateLast() {
        double maxH, minL;
        int i, k, w;
        ready = false;
        i = datasets[0].size() - 1;
        w = period;

            // Same start as initialize, so no midpoint exists before index period.
            if (i >= w) {
                maxH = datasets[0].get(i);
                minL = datasets[1].get(i);
                for (k=i-1; k>i-w; k--) {
                    if (datasets[0].get(k)>maxH)
                        maxH = datasets[0].get(k);
                    if (datasets[1].get(k)<minL)
                        minL = datasets[1].get(k);
                }
                if (lastAdded)
                    backup[0].setLast((maxH+minL)/2);
                else
                    backup[0].add((maxH+minL)/2);
            }

        ready = true;
    }

    /**
     * Configures the <Code>Calculator</Code> according to the Vector of parameters
     * passed as receive. The values' order into the <Code>Vector</Code> must be the same
     * returned by the getParameters function.
     * <p>
     * After a call to this function the Calculator must be completely initialized.
     *
     * @param param a <Code> Vector </Code> containing the parameters using to instantiate
     *              the <Code>Calculator</Code> the entry returned by getParameters. The entries of the vector has to
     *              be followed the same format returned by the getParameters entries.
     */
    public void configure(Vector param) {
        // The only parameter, read at index 0 as listed by getParameters.
        period = ParamDescriptor.getInt(param, 0);
        ready = false;
        recompute();
    }

    /**
     * Returns a <Code>Vector</Code> of objects describing the data structure for each parameters
     * that must be provided as input when starting its execution.
     *
     * @return a <Code>Vector</Code> of ParamDescriptor
     * @see ParamDescriptor
     */
    public Vector getParameters() {
        Vector v;
        v = new Vector();
        v.addElement(new ParamDescriptor(messages.getText(LabelKeys.PERIOD), new IntRange(25, 1, Integer.MAX_VALUE), new IntRange(period, 1, Integer.MAX_VALUE)));
        return v;
    }
}
