/*
 * Writes each value into slot count mod strategy.period and then makes a full pass over the
 * buffer, summing squared differences from the given mean; empty slots count as zero. Example:
 * values 1 and 3, mean 2 and period 2 give sqrt(2 / 2) = 1.
 */
package indicators;

/** Standard deviation of the buffered values around a given mean. */
public class RollingStdDev {
    final BandReversalStrategy strategy;
    private double sum;
    private int count;
    private double[] values;

    public RollingStdDev(BandReversalStrategy strategy, int period) {
        this.strategy = strategy;
        this.values = new double[period];
    }

    public double addAndDeviation(double value, double mean) {
        this.values[this.count % this.strategy.period] = value;
        this.sum = 0.0D;

        for(int i = 0; i < this.values.length; ++i) {
            this.sum += Math.pow(this.values[i] - mean, 2.0D);
        }

        ++this.count;
        return Math.sqrt(this.sum / this.strategy.period);
    }

    public void resize(int period) {
        this.values = new double[period];
        this.count = 0;
    }
}
