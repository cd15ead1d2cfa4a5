/*
 * The same ring-buffer average, used by RangeBreakoutStrategy3. addValue overwrites the oldest
 * slot, adjusts the running sum and divides by the full period; resize empties the buffer. A
 * period of 0 makes addValue throw ArithmeticException.
 */
package indicators;

/** Moving average over a ring buffer of the last {@code period} values. */
public class RangeAverager {
    final RangeBreakoutStrategy3 strategy;
    private int period;
    private double[] average;
    private int i;
    private double sum;

    public RangeAverager(RangeBreakoutStrategy3 strategy, int period) {
        this.strategy = strategy;
        this.period = period;
        this.average = new double[period];
    }

    public double addValue(double value) {
        this.i %= this.period;
        this.sum -= this.average[this.i];
        this.average[this.i] = value;
        this.sum += this.average[this.i];
        ++this.i;
        return this.sum / this.period;
    }

    public void resize(int period) {
        this.period = period;
        this.average = new double[period];
        this.i = 0;
        this.sum = 0.0D;
    }
}
