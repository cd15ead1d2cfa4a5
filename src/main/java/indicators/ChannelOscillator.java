package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * This indicator calculates a channel deviation oscillator: the deviation of a middle series from the
 * midpoint of the high/low channel, relative to half the channel range, plus a smoothed signal line.
 */

public class ChannelOscillator extends Calculator {
	private int windowSize; // the period of the high/low extremum
	private int smoothLength; // the length of the first (midpoint) and first (range)
	// EMA
	private int signalLength; // the length of the second (midpoint) and second (range) EMA
	private int lagLength; // length of the oscillator smoothing

	// intern components
	private ExponentialMovingAverage midpointDeviation;
	private ExponentialMovingAverage deviationAverage;
	private ExponentialMovingAverage rangeSeries;
	private ExponentialMovingAverage rangeAverage;
	private ExponentialMovingAverage oscillatorSmooth;

	/**
	 * Creates an ChannelOscillator object. It stores the parameters, allocates space for the data line and calculates
	 * the oscillator series over all data.
	 * 
	 * @param datasets                  high, low and middle series
	 * @param windowSize                window size
	 * @param smoothLength              smoothing length for the midpoint deviation and the high-low range
	 * @param signalLength              second smoothing length for the midpoint deviation and the high-low range
	 * @param lagLength                 smoothing length of the oscillator line
	 */
	public ChannelOscillator(Dataset[] datasets, int windowSize, int smoothLength, int signalLength, int lagLength) {
		this.windowSize = windowSize;
		this.smoothLength = smoothLength;
		this.signalLength = signalLength;
		this.lagLength = lagLength;

		backup = new Dataset[2];

		reset(datasets);
	}

	/**
	 * Updates the oscillator series.
	 */
	@Override
	protected void calculate(double[] input) {
		// Output starts once windowSize + smoothLength + signalLength - 1 bars exist; with 2, 25
		// and 12 that is 38 bars. Below that nothing is computed.
		if (datasets[0].size() > windowSize + smoothLength - 1 + signalLength - 1 + 1) {
			updateLastOscillator();
		} else if (datasets[0].size() == windowSize + smoothLength - 1 + signalLength - 1 + 1) {
			if (lastAdded) {
				updateLastOscillator();
			} else {
				fillOscillator();
			}
		}
	}

	@Override
	protected void recompute() {
		if (datasets[0].size() >= windowSize + smoothLength - 1 + signalLength - 1 + 1) {
			fillOscillator();
		}
	}

	/**
	 * Rebuilds everything, and the fresh EMA chains drop any earlier state. backup[0] holds the
	 * raw oscillator and backup[1] its lagLength smoothing.
	 */
	protected void fillOscillator() {
		ready = false;

		backup[0] = new Dataset();
		backup[1] = new Dataset();

		midpointDeviation = new ExponentialMovingAverage(new Dataset[] { new Dataset() }, smoothLength);
		deviationAverage = new ExponentialMovingAverage(new Dataset[] { new Dataset() }, signalLength);
		rangeSeries = new ExponentialMovingAverage(new Dataset[] { new Dataset() }, smoothLength);
		rangeAverage = new ExponentialMovingAverage(new Dataset[] { new Dataset() }, signalLength);
		oscillatorSmooth = new ExponentialMovingAverage(new Dataset[] { new Dataset() }, lagLength);

		for (int i = 0; i < datasets[0].size(); i++) {
			// The first bar used is index windowSize; earlier bars only serve as window history.
			if (i >= windowSize) {
				// Highest value of datasets[0] and lowest of datasets[1] over the windowSize bars
				// ending at i.
				double max = datasets[0].get(i);
				double min = datasets[1].get(i);

				// find high/low values over the window
				for (int k = 1; k < windowSize; k++) {
					if (datasets[0].get(i - k) > max)
						max = datasets[0].get(i - k);
					if (datasets[1].get(i - k) < min)
						min = datasets[1].get(i - k);

				}

				// third input line is the middle series for calculating the midpoint differences
				midpointDeviation.add(new double[] { datasets[2].get(i) - 0.5 * (max + min) });


				// Each stage is fed only once the stage before it has output, so the chains fill
				// one after another and output begins later than windowSize.
				if (midpointDeviation.getData()[0] != null && midpointDeviation.getData()[0].size() > 0)
					deviationAverage.add(new double[] { midpointDeviation.getData()[0].get(midpointDeviation.getData()[0].size() - 1) });

				rangeSeries.add(new double[] { max - min });
						
				if (rangeSeries.getData()[0] != null && rangeSeries.getData()[0].size() > 0)
					rangeAverage.add(new double[] { rangeSeries.getData()[0].get(rangeSeries.getData()[0].size() - 1) });
						
				// value = 100 * smoothed deviation / half the smoothed range. Example: middle 105,
				// max 110 and min 90 give a deviation of 5 and a half range of 10, so 50 before
				// smoothing. A zero smoothed range yields an infinite or NaN value.
				if (deviationAverage.getData()[0] != null && deviationAverage.getData()[0].size() > 0) {
					double summand1 = 1 * deviationAverage.getData()[0].get(deviationAverage.getData()[0].size() - 1);
					double summand = 0.5 * rangeAverage.getData()[0].get(rangeAverage.getData()[0].size() - 1);
					double value = 100 * (summand1 / summand);
					
					oscillatorSmooth.add(new double[] { value });
					backup[0].add(value);
					// backup[1] gets an entry only when the lag EMA has output, so it can be
					// shorter than backup[0].
					if (oscillatorSmooth.getData()[0] != null && oscillatorSmooth.getData()[0].size() > 0)
						backup[1].add(oscillatorSmooth.getData()[0].get(
								oscillatorSmooth.getData()[0].size() - 1));
				}
			
			}
		}

		ready = true;
	}

	/**
	 * Processes only the last bar. The stages are updated in chain order because each one reads
	 * the last value the previous stage just produced.
	 */
	protected void updateLastOscillator() {
		ready = false;

		int index = datasets[0].size() - 1;

		// A revised last bar replaces the last value in every stage and in both outputs instead of
		// appending.
		if (lastAdded) {
			if (index >= windowSize) {
				double max = datasets[0].get(index);
				double min = datasets[1].get(index);

				// find high/low values over the window
				for (int k = 1; k < windowSize; k++) {
					if (datasets[0].get(index - k) > max)
						max = datasets[0].get(index - k);
					if (datasets[1].get(index - k) < min)
						min = datasets[1].get(index - k);
				}

				// third input line is the middle series for calculating the midpoint differences
				midpointDeviation.replaceLast(new double[] { datasets[2].get(index) - 0.5 * (max + min) });

				if (midpointDeviation.getData()[0] != null && midpointDeviation.getData()[0].size() > 0)
					deviationAverage
							.replaceLast(new double[] { midpointDeviation.getData()[0].get(midpointDeviation.getData()[0].size() - 1) });

				rangeSeries.replaceLast(new double[] { max - min });
				if (rangeSeries.getData()[0] != null && rangeSeries.getData()[0].size() > 0)
					rangeAverage.replaceLast(new double[] { rangeSeries.getData()[0].get(rangeSeries.getData()[0].size() - 1) });
				
				if (deviationAverage.getData()[0] != null && deviationAverage.getData()[0].size() > 0) {
					double value = 100 * (deviationAverage.getData()[0].get(deviationAverage.getData()[0].size() - 1) / (0.5 * rangeAverage.getData()[0].get(rangeAverage
							.getData()[0].size() - 1)));

					oscillatorSmooth.replaceLast(new double[] { value });
					backup[0].setLast(value);

					if (oscillatorSmooth.getData()[0] != null && oscillatorSmooth.getData()[0].size() > 0)
						backup[1].setLast(oscillatorSmooth.getData()[0]
								.get(oscillatorSmooth.getData()[0].size() - 1));
				}
			}
		} else {
			if (index >= windowSize) {
				double max = datasets[0].get(index);
				double min = datasets[1].get(index);

				// find high/low values over the window
				for (int k = 1; k < windowSize; k++) {
					if (datasets[0].get(index - k) > max)
						max = datasets[0].get(index - k);
					if (datasets[1].get(index - k) < min)
						min = datasets[1].get(index - k);

				}

				// third input line is the middle series for calculating the midpoint differences
				midpointDeviation.add(new double[] { datasets[2].get(index) - 0.5	* (max + min) });
						
				if (midpointDeviation.getData()[0] != null && midpointDeviation.getData()[0].size() > 0)
					deviationAverage.add(new double[] { midpointDeviation.getData()[0].get(midpointDeviation.getData()[0].size() - 1 ) });
						
				rangeSeries.add(new double[] { max - min });
				
				if (rangeSeries.getData()[0] != null && rangeSeries.getData()[0].size() > 0)
					rangeAverage.add(new double[] { rangeSeries.getData()[0].get(rangeSeries.getData()[0].size() - 1) });
								
				if (deviationAverage.getData()[0] != null && deviationAverage.getData()[0].size() > 0) {	
					double value = 100 * (deviationAverage.getData()[0].get(deviationAverage.getData()[0].size() - 1) / (0.5 * rangeAverage.getData()[0].get(rangeAverage
							.getData()[0].size() - 1)));
					
					oscillatorSmooth.add(new double[] { value });
					backup[0].add(value);
					
					if (oscillatorSmooth.getData()[0] != null && oscillatorSmooth.getData()[0].size() > 0)
						backup[1].add(oscillatorSmooth.getData()[0].get(oscillatorSmooth.getData()[0].size() - 1));
				}
			}
		}
		ready = true;
	}

	@Override
	public void configure(Vector params) {
		// Indices 0..3 follow the order of getParameters. With too few bars, recompute builds
		// nothing and ready stays false.
		windowSize = ParamDescriptor.getInt(params, 0);
		smoothLength = ParamDescriptor.getInt(params, 1);
		signalLength = ParamDescriptor.getInt(params, 2);
		lagLength = ParamDescriptor.getInt(params, 3);

		ready = false;
		recompute();
	}

	@Override
	public Vector getParameters() {
		Vector params = new Vector();

		// Entry order must match the indices read in configure.
		params.addElement(new ParamDescriptor(messages.getText(LabelKeys.WINDOW_SIZE), new IntRange(2, 1, Integer.MAX_VALUE),
				new IntRange(windowSize, 1, Integer.MAX_VALUE)));
		params.addElement(new ParamDescriptor(messages.getText(LabelKeys.SMOOTH_LENGTH), new IntRange(25, 1, Integer.MAX_VALUE),
				new IntRange(smoothLength, 1, Integer.MAX_VALUE)));
		params.addElement(new ParamDescriptor(messages.getText(LabelKeys.SIGNAL_LENGTH), new IntRange(12, 1, Integer.MAX_VALUE),
				new IntRange(signalLength, 1, Integer.MAX_VALUE)));
		params.addElement(new ParamDescriptor(messages.getText(LabelKeys.LAG_LENGTH), new IntRange(5, 1, Integer.MAX_VALUE),
				new IntRange(lagLength, 1, Integer.MAX_VALUE)));

		return params;
	}
}
