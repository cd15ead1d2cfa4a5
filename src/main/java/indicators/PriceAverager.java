/*
 * Keeps a running sum over a fixed ring buffer, so each addValue costs constant time. The result
 * always divides by the full period, so it reads low until the buffer fills; e.g. with period 4, a
 * first value of 8 returns 2.0. A period of 0 makes addValue throw ArithmeticException.
 */
package indicators;

/** Moving average over a ring buffer of the last {@code period} values. */
public class PriceAverager {
    final BandReversalStrategy strategy;
    private int period;
    private double[] values;
    private int index;
    private double sum;

    public PriceAverager(BandReversalStrategy strategy, int period) {
        this.strategy = strategy;
        this.period = period;
        this.values = new double[period];
    }

    public double addValue(double value) {
        this.index %= this.period;
        this.sum -= this.values[this.index];
        this.values[this.index] = value;
        this.sum += this.values[this.index];
        ++this.index;
        return this.sum / this.period;
    }

    public void resize(int period) {
        this.period = period;
        this.values = new double[period];
        this.index = 0;
        this.sum = 0.0D;
    }
}
