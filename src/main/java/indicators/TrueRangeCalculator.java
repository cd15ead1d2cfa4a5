/*
 * Derives a per-sample range from three input series and feeds it into a simple moving average,
 * whose output is what getData returns. Each range runs from the lower of the previous
 * third-series value and the current second-series value up to the higher of that previous value
 * and the current first-series value. recompute rebuilds the whole range series from index 1 once
 * two samples exist; calculate then adds or replaces only the newest range.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class TrueRangeCalculator extends Calculator {
	private Calculator delegate;

	public TrueRangeCalculator(Dataset[] datasets, int period) {
		this.backup = new Dataset[1];
		// The average starts on an empty series and is reset with the ranges later.
		this.delegate = new SimpleMovingAverage(new Dataset[] {
				new Dataset() }, period);
		reset(datasets);
	}

	@Override
	public Dataset[] getData() {
		if (this.delegate != null) {
			return this.delegate.getData();
		}
		return this.backup;
	}

	@Override
	protected void calculate(double[] values) {
		if (this.datasets[0].size() > 2)
			updateTrueRange();
		else if (this.datasets[0].size() == 2)
			if (this.lastAdded)
				updateTrueRange();
			else
				computeTrueRanges();
	}

	@Override
	protected void recompute() {
		if (this.datasets[0].size() >= 2)
			computeTrueRanges();
	}

	protected void computeTrueRanges() {
		this.ready = false;
		Dataset[] tempDataset = new Dataset[1];
		tempDataset[0] = new Dataset();
		for (int i = 1; i < this.datasets[0].size(); i++) {
			double value = this.datasets[2].get(i - 1);
			double high = value;
			double low = value;
			if (value <= this.datasets[0].get(i)) {
				high = this.datasets[0].get(i);
			}
			if (low >= this.datasets[1].get(i)) {
				low = this.datasets[1].get(i);
			}
			// For example, a previous value of 10 with a current first of 12 and second of 9 gives
			// 12 - 9 = 3; with a previous value of 14 it gives 14 - 9 = 5.
			value = high - low;
			tempDataset[0].add(value);
		}
		this.delegate.reset(tempDataset);
		// Ready follows the average, which may still lack a full window.
		this.ready = this.delegate.isReady();
	}

	protected void updateTrueRange() {
		this.ready = false;
		int idx = this.datasets[0].size() - 1;
		double value = this.datasets[2].get(idx - 1);
		double high = value;
		double low = value;
		if (value <= this.datasets[0].get(idx)) {
			high = this.datasets[0].get(idx);
		}
		if (low >= this.datasets[1].get(idx)) {
			low = this.datasets[1].get(idx);
		}
		value = high - low;
		double[] params = { value };
		if (this.lastAdded) {
			this.delegate.replaceLast(params);
		} else {
			this.delegate.add(params);
		}
		this.ready = true;
	}

	@Override
	public void configure(Vector params) {
		// Parameters go straight to the average; the ranges themselves take none.
		this.delegate.configure(params);
		this.ready = false;
	}

	@Override
	public Vector getParameters() {
		return this.delegate.getParameters();
	}
}
