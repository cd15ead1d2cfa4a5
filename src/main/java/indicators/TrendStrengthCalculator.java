/*
 * Oscillator computed from cData and oData, written to backup[0]. For each bar and for lags 8 to
 * 65, it takes the largest positive rise from earlier oData to the current cData and from earlier
 * cData to the current oData, each divided by the square root of the lag, then divides both by
 * buffer's series. The output is (upSum-downSum)*50/3 over three-entry running sums.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class TrendStrengthCalculator extends Calculator {
    /**
     * Companion calculator whose first series is the divisor; recompute rebuilds it with 34, and
     * calculate feeds it every input.
     */
    private TrueRangeCalculator buffer;
    private Dataset             upSeries;
    private Dataset             downSeries;
    private double              upSum;
    private double              downSum;

    public TrendStrengthCalculator(Dataset[] datasets) {
        backup=new Dataset[1];

        reset(datasets);
    }

    protected void recalculateAll() {
        ready=false;

        Dataset cData=datasets[0];
        Dataset oData=datasets[1];

        int size=cData.size();
        Dataset diffByPer=buffer.getData()[0];

        upSeries=new Dataset(size-64);
        downSeries=new Dataset(size-64);

        // Two zero seeds let the running window subtract index i-2 from the second pass on; they
        // never reach the output.
        upSeries.add(0.0);
        downSeries.add(0.0);

        upSeries.add(0.0);
        downSeries.add(0.0);

        upSum=0.0d;
        downSum=0.0d;

        backup[0]=new Dataset(upSeries.size()-2);

        double upExp;
        double downExp;
        double upMax;
        double downMax;

        // With 67 bars the loop runs once (i=1), with the current bar at i+65=66; each later bar
        // adds one pass and one output.
        for (int i=1;i<size-65;i++) {
            upMax=0.0;
            downMax=0.0;

            for (int j=8;j<=65;j++) {
                upExp=(cData.get(i+65)-oData.get(i+65-j))/Math.sqrt(j);
                downExp=(cData.get(i+65-j)-oData.get(i+65))/Math.sqrt(j);

                if (upExp>upMax)
                    upMax=upExp;
                if (downExp>downMax)
                    downMax=downExp;
                }

            // A zero divisor gives 0 for both scaled values instead of an infinite or NaN ratio.
            if (diffByPer.get(i+31)!=0.0d) {
                upSeries.add(upMax/diffByPer.get(i+31));
                downSeries.add(downMax/diffByPer.get(i+31));
                }
            else {
                upSeries.add(0.0);
                downSeries.add(0.0);
                }

            // At i=1 the sum is up[2] alone and at i=2 it is up[2]+up[3]; after that it covers the
            // last three entries. For example, entries 0.3, 0.6 and 0.9 sum to 1.8, and with downs
            // summing to 0.6 the output is 1.2*50/3=20.
            if (i!=1) {
                upSum+=upSeries.get(i+1)-upSeries.get(i-2);
                downSum+=downSeries.get(i+1)-downSeries.get(i-2);
                }
            else {
                upSum=upSeries.get(2);
                downSum=downSeries.get(2);
                }

            backup[0].add((upSum-downSum)*50.0d/3.0d);
            }

        ready=true;
        }

    protected void recalculateLast() {
        ready=false;

        Dataset cData=datasets[0];
        Dataset oData=datasets[1];

        int size=cData.size();
        double data[]=buffer.getData()[0].toArray();

        // i is chosen so that i+65 is the newest bar, matching the last pass of recalculateAll.
        int i=size-66;

        double upMax=0.0;
        double downMax=0.0;

        double upExp;
        double downExp;

        for (int j=8;j<=65;j++) {
            upExp=(cData.get(i+65)-oData.get(i+65-j))/Math.sqrt(j);
            downExp=(cData.get(i+65-j)-oData.get(i+65))/Math.sqrt(j);

            if (upExp>upMax)
                upMax=upExp;
            if (downExp>downMax)
                downMax=downExp;
            }

        // no true range over the period (a flat stretch) gives 0, as in the full build
        double up=data[i+31]!=0.0d ? upMax/data[i+31] : 0.0;
        double down=data[i+31]!=0.0d ? downMax/data[i+31] : 0.0;

        // For a replaced bar, the old entry's window change is taken out of the sums before the
        // new entry's change is added.
        if (lastAdded) {
            upSum-=upSeries.get(i+1)-upSeries.get(i-2);
            downSum-=downSeries.get(i+1)-downSeries.get(i-2);

            upSeries.setLast(up);
            downSeries.setLast(down);

            upSum+=upSeries.get(i+1)-upSeries.get(i-2);
            downSum+=downSeries.get(i+1)-downSeries.get(i-2);

            backup[0].setLast((upSum-downSum)*50.0d/3.0d);
            }
        else {
            upSeries.add(up);
            downSeries.add(down);

            upSum+=upSeries.get(i+1)-upSeries.get(i-2);
            downSum+=downSeries.get(i+1)-downSeries.get(i-2);

            backup[0].add((upSum-downSum)*50.0d/3.0d);
            }

        ready=true;
        }

    @Override
    protected void calculate(double[] input) {
        // buffer is updated first, so its series already includes this input when recalculateLast
        // reads it.
        if (lastAdded)
            buffer.replaceLast(input);
        else
            buffer.add(input);

        if (datasets[0].size()>67)
            recalculateLast();
        else
            if (datasets[0].size()==67) {
                if (lastAdded)
                    recalculateLast();
                else
                    recalculateAll();
                }
        }

    @Override
    protected void recompute() {
        buffer=new TrueRangeCalculator(datasets,34);

        if (datasets[0].size()>=67)
            recalculateAll();
        }

    @Override
    public void configure(Vector parameters) {
        ready=false;
        }

    @Override
    public Vector getParameters() {
        return null;
        }
    }
