/*
 * Produces a smoothed average of the first series of an inner DirectionalIndicator and exposes it
 * as the third output, next to that indicator's second and third series. Smoothing starts once the
 * input holds twice the period. The first value is a plain mean of the inner series' first period
 * entries, and each later value blends the previous result with the newest inner entry. calculate
 * forwards each sample to the inner indicator before updating the average, and lastAdded decides
 * between appending and overwriting.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class SmoothedAverageCalculator extends Calculator {
	private int period;
	private DirectionalIndicator smoother;

	public SmoothedAverageCalculator(Dataset[] datasets, int period) {
		this.period = period;
		this.backup = new Dataset[3];
		reset(datasets);
	}

	@Override
	public Dataset[] getData() {
		Dataset[] data = this.smoother.getData();
		this.backup[0] = data[1];
		this.backup[1] = data[2];
		return this.backup;
	}

	@Override
	protected void calculate(double[] values) {
		if (this.lastAdded)
			this.smoother.replaceLast(values);
		else
			this.smoother.add(values);
		int datasetLen = this.datasets[0].size();
		if (datasetLen > this.period * 2)
			updateAverage();
		else if (datasetLen == this.period * 2)
			computeSimpleAverage();
	}

	@Override
	protected void recompute() {
		this.smoother = new DirectionalIndicator(this.datasets, this.period);
		if (this.datasets[0].size() >= this.period * 2)
			computeInitialAverage();
	}

	protected void computeInitialAverage() {
		this.ready = false;
		// Clearing lastAdded makes computeSimpleAverage start a new output series instead of
		// overwriting index 0.
		this.lastAdded = false;
		computeSimpleAverage();
		double avg = this.backup[2].get(0);
		Dataset avgDataset = this.smoother.getData()[0];
		for (int i = 1; i < avgDataset.size() - this.period + 1; i++) {
			// Each step keeps (period-1)/period of the previous value. For example, period 14,
			// previous 20 and new 34 give (20*13+34)/14 = 21.
			avg = (avg * (this.period - 1) + avgDataset.get(i + this.period - 1)) / this.period;

			this.backup[2].add(avg);
		}
		this.ready = true;
	}

	protected void updateAverage() {
		this.ready = false;
		Dataset avgDataset = this.smoother.getData()[0];
		int idx = avgDataset.size() - 1;
		if (!this.lastAdded) {
			double avg = (this.backup[2].get(this.backup[2].size() - 1) * (this.period - 1) + avgDataset
					.get(idx)) / this.period;

			this.backup[2].add(avg);
		} else {
			// For a replaced sample the previous result is the second-to-last entry, because the
			// last one is being overwritten.
			double avg = (this.backup[2].get(this.backup[2].size() - 2) * (this.period - 1) + avgDataset
					.get(idx)) / this.period;

			this.backup[2].setLast(avg);
		}

		this.ready = true;
	}

	private void computeSimpleAverage() {
		this.ready = false;
		double smaVal = 0.0D;
		if (!this.lastAdded) {
			this.backup[2] = new Dataset();
		}
		Dataset avgDataset = this.smoother.getData()[0];
		for (int i = 0; i < this.period; i++) {
			smaVal += avgDataset.get(i);
		}
		if (!this.lastAdded)
			this.backup[2].add(smaVal / this.period);
		else {
			// When the seed sample itself is replaced, only index 0 is rewritten.
			this.backup[2].set(0, smaVal / this.period);
		}
		this.ready = true;
	}

	@Override
	public void configure(Vector params) {
		this.period = ParamDescriptor.getInt(params, 0);
		if (this.smoother != null) {
			this.smoother.configure(params);
		}
		this.ready = false;
		recompute();
	}

	@Override
	public Vector getParameters() {
		Vector params = new Vector();
		params.addElement(new ParamDescriptor(messages.getText(MessageKeys.PERIOD),
				new IntRange(this.period, 3, Integer.MAX_VALUE)));

		return params;
	}
}
