/*
 * Computes, as a percentage, where the first input series stands between a BandCalculator's upper
 * and lower bands, keeping its own output in backup[0]. recompute builds a new band and an empty
 * output from the whole datasets. calculate passes each added or replaced bar on to the band, and
 * fillValues then extends the output once the band reports ready.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Where the input stands between the bands of {@link BandCalculator}: 0 on the lower band, 100 on
 * the upper band. Index k belongs to bar k+period-1, as in BandCalculator.
 */
public class StochasticCalculator extends Calculator {
	private BandCalculator band;
	private int period;
	private double deviationMultiplier;

	public StochasticCalculator(Dataset[] datasets, int period, double deviationMultiplier) {
		this.period = period;
		this.deviationMultiplier = deviationMultiplier;
		this.backup = new Dataset[1];
		reset(datasets);
	}

	@Override
	protected void recompute() {
		this.ready = false;
		this.band = new BandCalculator(this.datasets, this.period, this.deviationMultiplier);
		this.backup[0] = new Dataset();
		if (this.band.isReady()) {
			fillValues();
		}
	}

	@Override
	protected void calculate(double[] values) {
		if (this.lastAdded)
			this.band.replaceLast(values);
		else {
			this.band.add(values);
		}
		if (this.band.isReady()) {
			fillValues();
		}
	}

	/**
	 * Appends the values of the bands not yet converted; with lastAdded the final value is
	 * computed again.
	 */
	protected void fillValues() {
		this.ready = false;
		Dataset[] bands = this.band.getData();
		int last = bands[0].size() - 1;
		// A replaced last bar changes the band's last value, so an output entry already stored at
		// that index is computed again before any missing ones are appended.
		if (this.lastAdded && this.backup[0].size() > last) {
			this.backup[0].set(last, percentOfBand(bands, last));
		}
		while (this.backup[0].size() <= last) {
			this.backup[0].add(percentOfBand(bands, this.backup[0].size()));
		}
		this.ready = true;
	}

	private double percentOfBand(Dataset[] bands, int index) {
		double upper = bands[0].get(index);
		double lower = bands[2].get(index);
		// Equal bands would divide by zero, so the midpoint 50 is returned instead.
		if (upper == lower)
			return 50.0D;
		// Band index k reads input k + period - 1: with period 20, band index 0 uses input bar 19.
		return 100.0D * (this.datasets[0].get(index + this.period - 1) - lower) / (upper - lower);
	}

	@Override
	public void configure(Vector paramValues) {
		this.period = ParamDescriptor.getInt(paramValues, 0);
		this.deviationMultiplier = ParamDescriptor.getDouble(paramValues, 1);
		this.ready = false;
		recompute();
	}

	@Override
	public Vector getParameters() {
		// the same period and multiplier as its bands
		return this.band.getParameters();
	}
}
