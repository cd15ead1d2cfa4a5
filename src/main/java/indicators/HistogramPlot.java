/*
 * Builds histogram bars where each sample adds its weight instead of counting as one; with no
 * weights it defers to ProfileHistogram. setData stores the data and weights and resets offset,
 * ignoring its mode argument, while setScaleMode picks between log and linear bin placement.
 */
package indicators;

import blue.chart.calculator.data.Dataset;

public class HistogramPlot extends ProfileHistogram {
	private Dataset weights = null;
	private int scaleMode;

	@Override
	public void setData(Dataset data, Dataset weights, int mode) {
		this.data = data;
		this.weights = weights;
		this.offset = 0;
	}

	protected void setScaleMode(int mode) {
		this.scaleMode = mode;
	}

	@Override
	protected long[] buildHistogram(int x1, int y1) {
		if (weights == null) {
			return super.buildHistogram(x1, y1);
		}

		long bars[];

		if (binCount < 0) {
			return null;
		} else {
			bars = new long[binCount];
		}

		// The range from minValue to maxValue is split into binCount equal bins; min 0, max 10 and
		// 5 bins give width 2, and a linear value of 7 lands in bin round(3.5) = 4.
		binWidth = (maxValue - minValue) / binCount;
		int h2;

		for (int i2 = x1; i2 < y1; i2++) {
			// bin index, taken on the logarithm of the value in this mode
			if (scaleMode == ChartContext.MODE_NONE) {
				h2 = (int)(Math.round(
					(Math.log(data.get(i2)) - minValue) / binWidth));
			} else {
				h2 = (int)(Math.round(
					(data.get(i2) - minValue) / binWidth));
			}

			// Indices outside the bins are clamped into the first or last bin instead of being
			// dropped.
			if (h2 < 0) {
				h2 = 0;
			}

			if (h2 >= binCount) {
				h2 = binCount - 1;
			}

			if (binCount == 0) {
				return null;
			}

			// The weight is truncated to int before it is added; samples run from x1 inclusive to
			// y1 exclusive.
			bars[h2] += (int)weights.get(i2);
		}

		return bars;
	}
}
