/*
 * Alternating peak and trough marker over two series, written to backup[0]. While state is 0 it
 * looks for a local maximum in datasets[0]; while state is 1 it looks for a local minimum in
 * datasets[1]. Each output slot is NaN unless an extreme was confirmed on that bar, in which case
 * it holds the value from the bar before.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class PeakTroughCalculator extends Calculator {
    private int initialState=0;
    private int state;
    /**
     * The state before the newest bar was processed, so a replaced last bar can be recomputed from
     * the same starting point.
     */
    int         savedState;

    public PeakTroughCalculator(Dataset[] data) {
        backup=new Dataset[1];

        reset(data);
        }

    @Override
    public void calculate(double[] input) {
        if (datasets[0].size()>3)
            recalculateLast();
        else
            if (datasets[0].size()==3) {
                if (lastAdded)
                    recalculateLast();
                else
                    recalculateAll();
                }
        }

    @Override
    public void recompute() {
        if (datasets[0].size()>=2)
            recalculateAll();
        }

    /**
     * Output slot k belongs to bar k+2. For example, datasets[0] values 1, 3, 2 make the first
     * slot 3 and move state to 1; if a trough also shows on that same bar, it overwrites the peak
     * and state returns to 0.
     */
    protected void recalculateAll() {
        ready=false;
        backup[0]=new Dataset();
        state=initialState;

        for (int i=2;i<datasets[0].size();i++) {
            savedState=state;
            backup[0].add(Double.NaN);

            if (state==0) {
                if (datasets[0].get(i-1)>datasets[0].get(i-2) && datasets[0].get(i-1)>datasets[0].get(i)) {
                    backup[0].setLast(datasets[0].get(i-1)); // peak
                    state=1;
                    }
                }

            if (state==1) {
                if (datasets[1].get(i-1)<datasets[1].get(i-2) && datasets[1].get(i-1)<datasets[1].get(i)) {
                    backup[0].setLast(datasets[1].get(i-1)); // trough
                    state=0;
                    }
                }
            }

        ready=true;
        }

    protected void recalculateLast() {
        ready=false;

        int i=datasets[0].size()-1;

        // When the last bar was replaced, state is rolled back and the last slot is cleared
        // instead of a new slot being appended.
        if (lastAdded) {
            state=savedState;
            backup[0].setLast(Double.NaN);
            }
        else {
            savedState=state;
            backup[0].add(Double.NaN);
            }
        
        if (state==0) {
            if (datasets[0].get(i-1)>datasets[0].get(i-2) && datasets[0].get(i-1)>datasets[0].get(i)) {
                backup[0].setLast(datasets[0].get(i-1)); // peak
                state=1;
                }
            }

        if (state==1) {
            if (datasets[1].get(i-1)<datasets[1].get(i-2) && datasets[1].get(i-1)<datasets[1].get(i)) {
                backup[0].setLast(datasets[1].get(i-1)); // trough
                state=0;
                }
            }

        ready=true;
        }

    @Override
    public void configure(Vector parameters) {
        ready=false;
        recompute();
        }

    @Override
    public Vector getParameters() {
        return null;
        }
    }
