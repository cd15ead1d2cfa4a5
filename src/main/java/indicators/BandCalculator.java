/*
 * Computes a three-series band indicator over the first input series. The middle series is a
 * simple moving average, and the upper and lower bands sit a multiple of the window's standard
 * deviation away from it. recompute rebuilds the average and, once the series holds at least one
 * full window, fills both bands; calculate then keeps them in step with each new or replaced
 * sample. The inherited lastAdded flag chooses between appending and overwriting the last point,
 * and ready is cleared while the bands are being rebuilt.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class BandCalculator extends Calculator {
	private SimpleMovingAverage middleAverage;
	private Dataset upperBand;
	private Dataset lowerBand;
	private int period;
	private double deviationMultiplier;

	public BandCalculator(Dataset[] datasets, int period, double deviationMultiplier) {
		this.period = period;
		this.deviationMultiplier = deviationMultiplier;
		// Reused output array for getData, holding the upper band, the middle average and the
		// lower band in that order.
		this.backup = new Dataset[3];
		reset(datasets);
	}

	@Override
	public void recompute() {
		this.middleAverage = new SimpleMovingAverage(this.datasets, this.period);
		if (this.datasets[0].size() >= this.period)
			computeBands();
	}

	@Override
	public void calculate(double[] values) {
		if (this.lastAdded)
			this.middleAverage.replaceLast(values);
		else {
			this.middleAverage.add(values);
		}
		// Bands begin once the input holds period samples. At exactly period, a fresh sample
		// builds them from scratch, while a replaced sample recomputes only the last point.
		if (this.datasets[0].size() > this.period)
			updateBands();
		else if (this.datasets[0].size() == this.period)
			if (!this.lastAdded)
				computeBands();
			else
				updateBands();
	}

	@Override
	public Dataset[] getData() {
		this.backup[0] = this.upperBand;
		this.backup[1] = this.middleAverage.getData()[0];
		this.backup[2] = this.lowerBand;
		return this.backup;
	}

	protected void computeBands() {
		this.ready = false;
		this.upperBand = new Dataset();
		this.lowerBand = new Dataset();
		Dataset avgDataset = this.middleAverage.getData()[0];
		for (int i = 0; i < avgDataset.size(); i++) {
			double sqrAvgSum = 0.0D;

			// Average i is paired with raw samples i through i+period-1. For example, period 3
			// over 1, 2, 3 gives average 2, squared deviations summing to 2, variance 2/3 and a
			// deviation of about 0.816, so multiplier 2 yields bands of 3.633 and 0.367.
			for (int j = 0; j < this.period; j++) {
				sqrAvgSum += Math.pow(this.datasets[0].get(j + i) - avgDataset.get(i), 2.0D);
			}
			// This is the population deviation: the sum is divided by period, not period-1, and a
			// period of 0 gives zero width instead of dividing by zero.
			double avgStd = this.period != 0 ? Math.sqrt(sqrAvgSum / this.period) : 0.0D;

			this.upperBand.add(avgDataset.get(i) + this.deviationMultiplier * avgStd);
			this.lowerBand.add(avgDataset.get(i) - this.deviationMultiplier * avgStd);
		}

		this.ready = true;
	}

	protected void updateBands() {
		this.ready = false;
		Dataset avgDataset = this.middleAverage.getData()[0];
		int idx = avgDataset.size() - 1;
		double sqrAvgSum = 0.0D;

		for (int j = 0; j < this.period; j++) {
			sqrAvgSum += Math.pow(this.datasets[0].get(j + idx) - avgDataset.get(idx), 2.0D);
		}
		double avgStd = this.period != 0 ? Math.sqrt(sqrAvgSum / this.period) : 0.0D;

		// A replaced sample overwrites the last band entries, so the bands stay the same length as
		// the average.
		if (!this.lastAdded) {
			this.upperBand.add(avgDataset.get(idx) + this.deviationMultiplier * avgStd);
			this.lowerBand.add(avgDataset.get(idx) - this.deviationMultiplier * avgStd);
		} else {
			this.upperBand.set(this.upperBand.size() - 1, avgDataset
					.get(idx) + this.deviationMultiplier * avgStd);

			this.lowerBand.set(this.lowerBand.size() - 1, avgDataset
					.get(idx) - this.deviationMultiplier * avgStd);
		}

		this.ready = true;
	}

	@Override
	public void configure(Vector paramValues) {
		this.period = ParamDescriptor.getInt(paramValues, 0);
		this.deviationMultiplier = ParamDescriptor.getDouble(paramValues, 1);
		if (this.middleAverage != null) {
			// Drops the multiplier so the average sees only the period at index 0; this edits the
			// caller's vector in place.
			paramValues.removeElementAt(1);
			this.middleAverage.configure(paramValues);
		}
		this.ready = false;
		recompute();
	}

	@Override
	public Vector getParameters() {
		Vector params = new Vector();
		params.addElement(new ParamDescriptor(messages.getText(MessageKeys.PERIOD),
				new IntRange(this.period, 1, Integer.MAX_VALUE)));

		params.addElement(new ParamDescriptor(messages.getText(MessageKeys.MULTIPLIER),
				new DoubleRange(this.deviationMultiplier, -100.0D, 100.0D)));

		return params;
	}
}
