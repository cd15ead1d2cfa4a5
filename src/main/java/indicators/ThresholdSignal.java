package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Signal line that switches to 1 or -1 when the rates of change of the typical price pass the threshold and
 * tolerance; otherwise it keeps its previous value.
 */
public class ThresholdSignal extends Calculator {
	private int warmup; // number of bars needed before the first signal

	private int fastPeriod;
	private int slowPeriod;
	private double tolerance = 0;
	private double threshold = 0;

	/**
	 * Creates a ThresholdSignal object and computes the signal series over all data.
	 * 
	 * @param input
	 *            four price series averaged into a typical price
	 * @param warmup
	 *            number of bars needed before the first signal
	 * @param fastPeriod
	 *            period of the fast rate of change
	 * @param slowPeriod
	 *            period of the slow rate of change
	 * @param tolerance
	 *            tolerated negative fast rate of change
	 * @param threshold
	 *            threshold for the slow rate of change
	 */
	public ThresholdSignal(Dataset[] input, int warmup, int fastPeriod, int slowPeriod,
			double tolerance, double threshold) {
		this.warmup = warmup;

		this.fastPeriod = fastPeriod;
		this.slowPeriod = slowPeriod;
		this.tolerance = tolerance;
		this.threshold = threshold;

		backup = new Dataset[1];

		reset(input);
	}

	/**
	 * Updates the signal.
	 */
	@Override
	protected void calculate(double[] input) {

		if (datasets[0].size() > warmup)
			updateLastSignal();
		else if (datasets[0].size() == warmup)
			if (lastAdded)
				updateLastSignal();
			else
				fillSignal();
	}

	@Override
	protected void recompute() {

		if (datasets[0].size() >= warmup)
			fillSignal();
	}

	/**
	 * backup index j belongs to bar j + warmup - 1, so the previous signal of bar i sits at i -
	 * warmup. Example: with warmup 5, bar 6 reads backup[1], the signal of bar 5. The first bar
	 * starts from 0.
	 */
	protected void fillSignal() {
		ready = false;

		double f;
		int base_index = (warmup - 1);

		backup[0] = new Dataset();
		f = 0;

		for (int i = base_index; i < datasets[0].size(); i++) {
			if (i > base_index)
				f = backup[0].get(i - warmup);

			// The two rules exclude each other through the slow rate, so at most one sets f;
			// otherwise the previous value is kept.
			if (rateOfChange(i, slowPeriod) > threshold && rateOfChange(i, fastPeriod) >= -tolerance)
				f = 1;

			if (rateOfChange(i, slowPeriod) <= threshold && rateOfChange(i, fastPeriod) < -tolerance)
				f = -1;

			backup[0].add(f);
		}

		ready = true;
	}

	/**
	 * At exactly warmup bars there is no predecessor and the signal starts from 0. With lastAdded,
	 * i - warmup still points at the previous bar, so the revised bar is recomputed from it.
	 */
	protected void updateLastSignal() {
		ready = false;

		double f = 0;
		int i = datasets[0].size() - 1;

		if (datasets[0].size() > warmup)
			f = backup[0].get(i - warmup);

		if (rateOfChange(i, slowPeriod) > threshold && rateOfChange(i, fastPeriod) >= -tolerance)
			f = 1;

		if (rateOfChange(i, slowPeriod) <= threshold && rateOfChange(i, fastPeriod) < -tolerance)
			f = -1;

		if (lastAdded)
			backup[0].setLast(f);
		else
			backup[0].add(f);

		ready = true;
	}

	@Override
	public void configure(Vector params) {
		fastPeriod = ParamDescriptor.getInt(params, 0);
		slowPeriod = ParamDescriptor.getInt(params, 1);
		tolerance = ParamDescriptor.getDouble(params, 2);
		threshold = ParamDescriptor.getDouble(params, 3);
		// Warmup covers the longer period so that rateOfChange never reaches before bar 0.
		warmup = Math.max(fastPeriod, slowPeriod);

		ready = false;
		recompute();
	}

	@Override
	public Vector getParameters() {
		return null;
	}

	private double typicalPrice(int i) {
		return (datasets[0].get(i) + datasets[1].get(i) + datasets[2].get(i) + datasets[3]
				.get(i)) / 4;
	}

	/**
	 * Compares bar i with bar i - t + 1, a span of t bars inclusive. Example: t 5 and i 4 compare
	 * bars 4 and 0.
	 */
	private double rateOfChange(int i, int t) {
		return typicalPrice(i) / typicalPrice(i - t + 1) - 1;
	}

}
