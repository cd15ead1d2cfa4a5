package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Indicator CrossTrendIndicator.
 * This indicator allows the user to configure the basic parameter of the CrossTrendIndicator
 */
public class CrossTrendIndicator extends Calculator {
    private int fastPeriod;
    private int slowPeriod;
    private SimpleMovingAverage slowSeries;
    private SimpleMovingAverage fastSeries;
    private int trendCount=0;
    private double accumulatedDiff=0;
    private int prevTrendCount=0;
    private double prevAccumulatedDiff=0;

    /**
     * Build a CrossTrendIndicator indicator
     *
     * @param ds        a <Code> Dataset </Code> value (Close) (Ex: Close or Details.Close)
     * @param fastPeriod   fast period
     * @param slowPeriod   slow period
     */
    public CrossTrendIndicator(Dataset[] ds, int fastPeriod, int slowPeriod) {
        // Swaps the periods without a temporary so that fastPeriod never exceeds slowPeriod. Int
        // wraparound does not break the swap. Example: fast 20 and slow 10 become 30, then slow
        // 20, then fast 10.
        if(fastPeriod>slowPeriod){
            fastPeriod=fastPeriod+slowPeriod;
            slowPeriod=fastPeriod-slowPeriod;
            fastPeriod=fastPeriod-slowPeriod;
        }
        this.fastPeriod = fastPeriod;
        this.slowPeriod = slowPeriod;
        backup = new Dataset[2];
        reset(ds);
    }

    /**
     * the last element/value of the dataset has been changed (Dataset.setLast)
     *
     * @param value the value of the last updated element
     */
    protected void calculate(double[] value) {
        if (datasets[0].size()>slowPeriod) {
            updateLast();
        } else if (datasets[0].size()==slowPeriod) {
            initialize();
        }
    }

    /**
     * a value has been replaced inside at least one dataset (Dataset.set).
     */
    protected void recompute() {
        if (datasets[0].size() >= slowPeriod) {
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
        ready = false;
        backup[0] = new Dataset();
        backup[1] = new Dataset();
        trendCount=0;
        accumulatedDiff=0;
        prevTrendCount=0;
        prevAccumulatedDiff=0;

        fastSeries = new SimpleMovingAverage(new Dataset[] {this.datasets[0]},fastPeriod);
        slowSeries = new SimpleMovingAverage(new Dataset[] {this.datasets[0]},slowPeriod);

        Dataset slowSeriesDataSet = slowSeries.getData()[0];
        Dataset fastSeriesDataSet = fastSeries.getData()[0];

        // Never negative because of the swap in the constructor and in configure.
        int offset=slowPeriod-fastPeriod;

        // Index 0 of the slow series is paired with index offset of the fast series, and that
        // pairing holds through the loop.
        double lastSlowEma = slowSeriesDataSet.get(0);
        double lastFastEma = fastSeriesDataSet.get(0+offset);

        // Starts at 1 because each step compares against the previous pair, so the output has one
        // entry fewer than the slow series.
        for(i=1; i<slowSeriesDataSet.size(); i++) {
            prevTrendCount=trendCount;
            prevAccumulatedDiff=accumulatedDiff;
            double nextSlowEma=slowSeriesDataSet.get(i);
            double nextFastEma=fastSeriesDataSet.get(i+offset);

            // If the trend changes reset last swing
            if((lastFastEma<=lastSlowEma && nextFastEma>nextSlowEma)||(lastFastEma>=lastSlowEma && nextFastEma<nextSlowEma)){
                // Moving away from an equal pair also counts as a change here, so the count
                // restarts from 0.
                trendCount=0;
                accumulatedDiff=0;
            }
            // Trend rises
            if(nextFastEma>nextSlowEma){
                trendCount++;
            }
            // Trend falls
            if(nextFastEma<nextSlowEma){
                trendCount--;
            }

            // Each difference is weighted by how many bars the trend has lasted. Example: the
            // third bar of a rise with fast minus slow 0.5 adds 1.5.
            accumulatedDiff = accumulatedDiff + (Math.abs(trendCount) * (nextFastEma - nextSlowEma));

            backup[0].add((accumulatedDiff));

            // Direction is 1 or -1 by the sign of trendCount, and 0 only while trendCount is 0. An
            // equal pair leaves trendCount, and so the direction, unchanged.
            backup[1].add(0.0);
            if(trendCount>0){
                backup[1].setLast(1);
            }
            if(trendCount<0){
                backup[1].setLast(-1);
            }

            lastFastEma=nextFastEma;
            lastSlowEma=nextSlowEma;
        }

        ready = true;
    }

    /**
     * the last element/value of the dataset has been changed (Dataset.setLast)
     */
    protected void updateLast() {
        ready = false;
        int i;
        i = datasets[0].size()-1;

        // A replaced last bar starts from the state before that bar. This keeps repeated
        // replacements of one bar from piling up.
        if(lastAdded){
            this.trendCount=this.prevTrendCount;
            this.accumulatedDiff=this.prevAccumulatedDiff;
        }
        int TempNumberOfBars = this.trendCount;
        double TempSumCrossDifs = this.accumulatedDiff;

        if(lastAdded){
            slowSeries.replaceLast(new double[]{datasets[0].get(i)});
            fastSeries.replaceLast(new double[]{datasets[0].get(i)});
        }else{
            slowSeries.add(new double[]{datasets[0].get(i)});
            fastSeries.add(new double[]{datasets[0].get(i)});
        }

        Dataset slowSeriesDataSet = slowSeries.getData()[0];
        Dataset fastSeriesDataSet = fastSeries.getData()[0];

        double nextSlowEma=slowSeriesDataSet.get(slowSeriesDataSet.size()-1);
        double nextFastEma=fastSeriesDataSet.get(fastSeriesDataSet.size()-1);
        // Needs at least two entries in each series to read the previous pair.
        double lastSlowEma=slowSeriesDataSet.get(slowSeriesDataSet.size()-2);
        double lastFastEma=fastSeriesDataSet.get(fastSeriesDataSet.size()-2);

        // If the trend changes reset last swing
        if((lastFastEma<lastSlowEma && nextFastEma>nextSlowEma)||(lastFastEma>lastSlowEma && nextFastEma<nextSlowEma)){
            this.trendCount=0;
            this.accumulatedDiff=0;
        }
        // Trend rises
        if(nextFastEma>nextSlowEma){
            this.trendCount++;
        }
        // Trend falls
        if(nextFastEma<nextSlowEma){
            this.trendCount--;
        }

        this.accumulatedDiff = this.accumulatedDiff + (Math.abs(this.trendCount) * (nextFastEma - nextSlowEma));

        if(lastAdded){
            backup[0].setLast(this.accumulatedDiff);
            if(this.trendCount>0){
                backup[1].setLast(+1);
            }
            if(this.trendCount<0){
                backup[1].setLast(-1);
            }
        }else{
            this.prevTrendCount=TempNumberOfBars;
            this.prevAccumulatedDiff=TempSumCrossDifs;
            backup[0].add(this.accumulatedDiff);
            backup[1].add(0.0);
            if(this.trendCount>0){
                backup[1].setLast(1);
            }
            if(this.trendCount<0){
                backup[1].setLast(-1);
            }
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
        fastPeriod = ParamDescriptor.getInt(param, 0);
        slowPeriod = ParamDescriptor.getInt(param, 1);
        // Same swap as the constructor, so the two periods may be given in either order.
        if(fastPeriod>slowPeriod){
            fastPeriod=fastPeriod+slowPeriod;
            slowPeriod=fastPeriod-slowPeriod;
            fastPeriod=fastPeriod-slowPeriod;
        }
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
        v.addElement(new ParamDescriptor(messages.getText(LabelKeys.FAST_PERIOD), new IntRange(5, 1, Integer.MAX_VALUE), new IntRange(fastPeriod, 1, Integer.MAX_VALUE)));
        v.addElement(new ParamDescriptor(messages.getText(LabelKeys.SLOW_PERIOD), new IntRange(15, 1, Integer.MAX_VALUE), new IntRange(slowPeriod, 1, Integer.MAX_VALUE)));
        return v;
    }
}
