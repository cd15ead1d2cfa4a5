/*
 * Smooths the first input series twice with simple moving averages: an inner average of the input,
 * and an outer average taken over the inner average's output. Each new input goes to the inner
 * average first, and its newest value is then fed to the outer one, so the two stay in step bar by
 * bar. No output exists until the input holds period points. Until the averages are built, getData
 * hands out the backup array instead of the outer average's data.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class DoubleSmoothedAverage extends Calculator {

    public DoubleSmoothedAverage(Dataset[] d, int n) {
        period = n;
        backup = new Dataset[1];
        reset(d);
    }

    @Override
    protected void calculate(double[] input) {
        ready = false;
        if (period < 1) return;
        if (datasets[0].size() < period) return;
        if (lastAdded) {
            innerSmoother.replaceLast(input);
            Dataset inner = innerSmoother.getData()[0];
            outerSmoother.replaceLast(new double[]{inner.get(inner.size() - 1)});
        } else {
            if (datasets[0].size() == period) {
                // Reaching exactly period points on an append builds both averages from the whole
                // series, instead of feeding them a single value.
                buildSmoothers();
            } else {
                innerSmoother.add(input);
                Dataset inner = innerSmoother.getData()[0];
                outerSmoother.add(new double[]{inner.get(inner.size() - 1)});
            }
        }
        ready = true;
    }

    @Override
    protected void recompute() {
        ready = false;
        if (period < 1) return;
        if (datasets[0].size() < period) return;
        buildSmoothers();
    }

    @Override
    public Dataset[] getData() {
        if (outerSmoother != null) return outerSmoother.getData();
        return backup;
    }

    protected void buildSmoothers() {
        // The inner average must be reset before the outer one, because the outer one is rebound
        // to the inner one's data and reads its newest values.
        if (innerSmoother != null) {
            innerSmoother.reset(datasets);
            outerSmoother.reset(new Dataset[]{innerSmoother.getData()[0]});
        } else {
            innerSmoother = new SimpleMovingAverage(datasets, period);
            outerSmoother = new SimpleMovingAverage(new Dataset[]{innerSmoother.getData()[0]}, period);
        }
        ready = true;
    }

    @Override
    public void configure(Vector v) {
        period = ParamDescriptor.getInt(v, 0);
        if (innerSmoother != null) innerSmoother.configure(v);
        if (outerSmoother != null) outerSmoother.configure(v);
        ready = false;
        // recompute rebuilds both averages from the current series once it holds at least period
        // points; otherwise ready stays false.
        recompute();
    }

    @Override
    public Vector getParameters() {
        Vector v = new Vector();
        v.addElement(
                new ParamDescriptor(messages.getText(LabelKeys.PERIOD),
                        new IntRange(period, 1, Integer.MAX_VALUE))
        );
        return v;
    }

    private SimpleMovingAverage innerSmoother, outerSmoother;
    private int period;
}
