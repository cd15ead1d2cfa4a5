package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Indicator AroonOscillator.
 * This indicator allows the user to configure the basic parameter of the AroonOscillator indicator
 */
public class AroonOscillator extends Calculator {

    private int shortPeriod;
    private int longPeriod;
    private int prevUpState;
    private int prevDownState;
    private int upState;
    private int downState;
    private int result;


    /**
     * Build a AroonOscillator indicator
     *
     * @param ds            a <Code> Dataset </Code> value with 2 Dataset (High,Low) (Ex: High and Low)
     * @param shortPeriod   short Aroon Oscillator period
     * @param longPeriod    long Aroon Oscillator period
     */

    public AroonOscillator(Dataset[] ds, int shortPeriod, int longPeriod) {
        this.shortPeriod = shortPeriod;
        this.longPeriod = longPeriod;
        backup = new Dataset[1];
        // Without datasets the indicator starts with two empty datasets and stays not ready.
        if (ds!=null)
            reset(ds);
        else {
            ready = false;
            datasets = new Dataset[2];
            datasets[0] = new Dataset();
            datasets[1] = new Dataset();
        }
    }

    public AroonOscillator(int shortPeriod, int longPeriod) {
        this(null, shortPeriod, longPeriod);
    }


    /**
     * the last element/value of the dataset has been changed (Dataset.setLast)
     *
     * @param value the value of the last updated element
     */

    protected void calculate(double[] value) {

        // aroonDirection looks back up to twice the larger period, so nothing is produced before
        // that many values. Example: periods 5 and 10 need 20 values.
        if (datasets[0].size()>Math.max(shortPeriod,longPeriod)*2) {
            updateLast();
        } else if (datasets[0].size()==Math.max(shortPeriod,longPeriod)*2) {
            // On reaching the threshold by appending, the output and the states are cleared. The
            // block below then always runs updateLast.
            if (!lastAdded) {
                backup[0] = new Dataset();
                upState=0;
                downState=0;
            }        {
                updateLast();
            }
        }
    }

    /**
     * a value has been replaced inside at least one dataset (Dataset.set).
     */

    protected void recompute() {
        if (datasets[0].size() >= Math.max(shortPeriod,longPeriod)*2) {
            initialize();
        }

    }

    /**
     * this function is used to initialize all the parameters of the indicator. This function is called by the constructor
     * and each times it is needed to completely recompute the indicator from the scratch since it could happen either
     * to reset the state of the indicator or to grant that the indicator is brought in a safe state.
     */
    protected void initialize() {

        int i;
        lastAdded = false;
        ready = false;
        upState=0;
        downState=0;

        backup[0] = new Dataset();

        // Starting one below twice the larger period keeps every look-back, which reaches down to index -
        // 2 * period + 1, at index 0 or above.
        for (i=Math.max(shortPeriod,longPeriod)*2-1; i<datasets[0].size(); i++) {
            prevUpState=upState;
            prevDownState=downState;
            int up1 = aroonDirection(datasets, i,shortPeriod);
            int up2 = aroonDirection(datasets, i,shortPeriod*2);
            int down1 = aroonDirection(datasets, i,longPeriod);
            int down2 = aroonDirection(datasets, i,longPeriod*2);
            // A state changes only when the single and double windows agree on a nonzero
            // direction. Otherwise it keeps its previous value.
            if(up1==up2&&up1!=0){
                upState=up1;
            }
            if(down1==down2&&down1!=0){
                downState=down1;
            }
            // Integer division: two equal states give 1 or -1, while opposite or zero states give
            // 0.
            result=(upState+downState)/2;

            backup[0].add(result);
        }
        ready=true;
    }

    /**
     * Dataset 0 holds highs and dataset 1 lows. Returns 1 when the highest high is more recent
     * than the lowest low, -1 for the reverse and 0 on a tie.
     */
    public int aroonDirection(Dataset[] ds, int index, int period){
        int highestHigh=barsSinceHighest(ds[0], index,period);
        int lowestLow=barsSinceLowest(ds[1], index,period);
        if(highestHigh<lowestLow){
            return 1;
        } else if (highestHigh>lowestLow) {
            return -1;
        }else{
            return 0;
        }
    }

    private int barsSinceHighest(Dataset h, int index, int period) {
        double maxH = Double.NEGATIVE_INFINITY;
        int maxHIndex = -1;

        // The strict comparison, while walking back, keeps the most recent of equal highs. A
        // period of 0 or less returns index + 1.
        for (int j = index; j > index - period; j--) {
            if (h.get(j) > maxH) {
                maxH = h.get(j);
                maxHIndex = j;
            }
        }
        return index - maxHIndex;
    }

    private int barsSinceLowest(Dataset l, int index, int period) {
        double minL = Double.MAX_VALUE;
        int minLIndex = -1;

        for (int j = index; j > index - period; j--) {
            if (l.get(j) < minL) {
                minL = l.get(j);
                minLIndex = j;
            }
        }
        return index - minLIndex;
    }


    /**
     * the last element/value of the dataset has been changed (Dataset.setLast)
     */

    protected void updateLast() {
        int i;
        i = datasets[0].size()-1;
        ready = false;

        // On append the states are saved. On replacement they are restored first, so the replaced
        // bar is evaluated from the state before it.
        if(!lastAdded){
            prevUpState=upState;
            prevDownState=downState;
        }else{
            upState=prevUpState;
            downState=prevDownState;
        }

        int up1 = aroonDirection(datasets, i,shortPeriod);
        int up2 = aroonDirection(datasets, i,shortPeriod*2);
        int down1 = aroonDirection(datasets, i,longPeriod);
        int down2 = aroonDirection(datasets, i,longPeriod*2);

        if(up1==up2&&up1!=0){
            upState=up1;
        }
        if(down1==down2&&down1!=0){
            downState=down1;
        }

        result=(upState+downState)/2;

        if (lastAdded) {
            backup[0].setLast(result);
        } else {
            backup[0].add(result);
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

    @Override
    public void configure(Vector param) {
        shortPeriod=ParamDescriptor.getInt(param,0);
        longPeriod=ParamDescriptor.getInt(param,1);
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

    @Override
    public Vector getParameters() {
        Vector v;
        v = new Vector();
        v.addElement(new ParamDescriptor(messages.getText(LabelKeys.SHORT_PERIOD),new IntRange(shortPeriod,3,Integer.MAX_VALUE)));
        v.addElement((new ParamDescriptor(messages.getText(LabelKeys.LONG_PERIOD), new IntRange(longPeriod, 3, Integer.MAX_VALUE))));
        return v;
    }
}
