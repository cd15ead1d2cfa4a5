package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Indicator TrixIndicator.
 * This indicator allows the user to configure the basic parameter of the TrixIndicator indicator
 */
public class TrixIndicator extends Calculator {
    private int period;
    private int signalPeriod;
    private int count;
    private double singleEma=0,doubleEma=0,tripleEma=0,previousTripleEma=tripleEma,alpha=0;
    private double previousSingleEma=0,previousDoubleEma=0;
    private LinearForecast signalBuffer;


    /**
     * Build a TrixIndicator indicator
     *
     * @param ds   a <Code> Dataset </Code> value with 1 Dataset (Close) (Ex: Close)
     * @param period    the period to calculate the EMA1, EMA2 and EMA3 of the specified data
     * @param signalPeriod period of the signal line
     */
    public TrixIndicator(Dataset[] ds, int period, int signalPeriod) {
        this.period = period;
        this.signalPeriod = signalPeriod;
        backup = new Dataset[2];
        reset(ds);
    }

    /**
     * the last element/value of the dataset has been changed (Dataset.setLast)
     *
     * @param value the value of the last updated element
     */
    protected void calculate(double[] value) {
        // Once signalPeriod values exist, the first output corresponds to index signalPeriod - 1.
        if (datasets[0].size()>signalPeriod) {
            updateLast();
        } else if (datasets[0].size()==signalPeriod) {
            if (lastAdded)
                updateLast();
            else
                initialize();
        }
    }

    /**
     * a value has been replaced inside at least one dataset (Dataset.set).
     */
    protected void recompute() {
        if (datasets[0].size() >= signalPeriod)
            initialize();
    }

    /**
     * this function is used to initialize all the parameters of the indicator. This function is called by the constructor
     * and each times it is needed to completely recompute the indicator from the scratch since it could happen either
     * to reset the state of the indicator or to grant that the indicator is brought in a safe state.
     */
    protected void initialize() {
        int i;
        ready = false;
        backup[0] = new Dataset();
        backup[1] = new Dataset();
        // count numbers the processed bars, and bar 1 seeds the smoothing.
        count = 0;
        double TRIX=0.0;

        this.signalBuffer = new LinearForecast(new Dataset[]{new Dataset()}, signalPeriod);

        for(i=signalPeriod-1; i<datasets[0].size(); i++) {
            // Works on logarithms of the closes: a zero close gives negative infinity and a
            // negative one NaN.
            double input=Math.log(datasets[0].get(i));
            count++;

            // The first bar seeds all three averages and outputs 0, having no earlier value to
            // compare with.
            if(count == 1) {
                tripleEma = input;
                doubleEma= input;
                singleEma=input;
                // Example: period 3 gives alpha 0.5, and period 9 gives 0.2.
                alpha = 2d/(period+1.0);
            } else {
                previousTripleEma = tripleEma;
                previousSingleEma = singleEma;
                previousDoubleEma = doubleEma;
                // Each stage smooths the output of the one before it, so the order of these three
                // lines matters.
                singleEma = ((input - singleEma)*alpha) + singleEma;
                doubleEma = ((singleEma - doubleEma)*alpha) + doubleEma;
                tripleEma = ((doubleEma - tripleEma)*alpha) + tripleEma;
                // The change in the third stage times 100. On log inputs this is roughly a
                // percentage change.
                TRIX = (tripleEma-previousTripleEma)*100;
            }

            backup[0].add(TRIX);

            signalBuffer.add(new double[]{TRIX});
            // backup[1] gains an entry only when the signal buffer holds data, so it may hold
            // fewer entries than backup[0].
            if(signalBuffer.getData()[0]!=null && signalBuffer.getData()[0].size()>0)
                backup[1].add(signalBuffer.getData()[0].get(signalBuffer.getData()[0].size()-1));

        }

        ready = true;
    }

    /**
     * the last element/value of the dataset has been changed (Dataset.setLast)
     */
    protected void updateLast() {
        ready = false;
        double TRIX=0.0;
        int i;
        i = datasets[0].size() - 1;
        double input=Math.log(datasets[0].get(i));

        // Only an appended bar advances count. A replacement keeps the same bar number.
        if(!lastAdded)	count++;

        if(count == 1) {
            tripleEma = input;
            doubleEma= input;
            singleEma=input;
            alpha = 2d/(period+1.0);
        } else {
            if(lastAdded) {
                singleEma = previousSingleEma;
                doubleEma = previousDoubleEma;
                tripleEma = previousTripleEma;
            }
            previousTripleEma = tripleEma;
            previousSingleEma = singleEma;
            previousDoubleEma = doubleEma;
            singleEma = ((input - singleEma)*alpha) + singleEma;
            doubleEma = ((singleEma - doubleEma)*alpha) + doubleEma;
            tripleEma = ((doubleEma - tripleEma)*alpha) + tripleEma;
            TRIX = (tripleEma-previousTripleEma)*100;
        }

        if(lastAdded) {
            backup[0].setLast(TRIX);
            signalBuffer.replaceLast(new double[] {TRIX});

            if(signalBuffer.getData()[0]!=null && signalBuffer.getData()[0].size()>0)
                backup[1].setLast(signalBuffer.getData()[0].get(signalBuffer.getData()[0].size()-1));
        } else {
            backup[0].add(TRIX);
            signalBuffer.add(new double[] {TRIX});

            if(signalBuffer.getData()[0]!=null && signalBuffer.getData()[0].size()>0)
                backup[1].add(signalBuffer.getData()[0].get(signalBuffer.getData()[0].size()-1));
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
        period = ParamDescriptor.getInt(param, 0);
        // Read by position, in the order listed by getParameters.
        signalPeriod = ParamDescriptor.getInt(param, 1);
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
        v.addElement(new ParamDescriptor(messages.getText(LabelKeys.TRIX_PERIOD), new IntRange(3, 1, Integer.MAX_VALUE), new IntRange(period, 1, Integer.MAX_VALUE)));
        v.addElement(new ParamDescriptor(messages.getText(LabelKeys.SIGNAL_PERIOD), new IntRange(8, 2, Integer.MAX_VALUE), new IntRange(signalPeriod, 2, Integer.MAX_VALUE)));
        return v;
    }
}
