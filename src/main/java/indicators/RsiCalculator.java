/*
 * Turns the series in datasets[0] into an RSI line and a simple moving average of that line, the
 * two datasets getData returns. recalculate builds both from scratch once period + 2 values exist.
 * After that, updateLast redoes only the newest value, reusing gainSum, lossSum and the running
 * averages left by earlier calls. When lastAdded is set, the newest input replaces the last one,
 * so outputs are overwritten with setLast instead of appended.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class RsiCalculator extends Calculator {

	private int period;
	private int smoothPeriod;
	private Dataset rsiData;
	private SimpleMovingAverage smoother;
	/**
	 * recalculate uses addition before it fetches substraction, because the second computeChange
	 * call overwrites the first result.
	 */
	private double[] changes = new double[2];
	/**
	 * gainSum and lossSum hold the totals over the first period changes; prevAvg* keep the
	 * averages from before the newest bar so a replaced bar is smoothed from them again.
	 */
	private double gainSum, lossSum, avgGain, avgLoss, prevAvgGain, prevAvgLoss;

	public RsiCalculator(Dataset[] d, int period, int sPeriod) {
		this.period = period;
		smoothPeriod = sPeriod;
		backup = new Dataset[2];
		reset(d);
	}

	@Override
	protected void calculate(double[] data) {
		// Below period + 2 values nothing is produced; at exactly period + 2 a new bar rebuilds
		// everything, while a replaced bar only redoes the second value and its smoothed copy.
		if (datasets[0].size() > period + 2)
			updateLast();
		else if (datasets[0].size() == period + 2) {
			if (lastAdded) {
				updateLast();
				smoother.replaceLast(new double[] { rsiData.get(rsiData.size() - 1) });
			} else
				recalculate();
		}
	}

	@Override
	protected void recompute() {
		if (datasets[0].size() >= period + 2) {
			recalculate();
		}
	}

	@Override
	public Dataset[] getData() {
		if (smoother != null) {
			backup[0] = rsiData;
			backup[1] = smoother.getData()[0];
		}
		return backup;
	}

	protected void recalculate() {
		ready = false;
		rsiData = new Dataset();
		backup[0] = rsiData;
		gainSum = 0;
		lossSum = 0;
		// Uses changes 0..period-1, i.e. inputs 0 through period, so RSI value k belongs to input
		// index k + period.
		for (int i = 0; i < period; i++) {
			double[] gains = computeChange(i);
			gainSum = gainSum + gains[0];
			lossSum += gains[1];
		}
		avgGain = gainSum / period;
		avgLoss = lossSum / period;
		// If every change in the window is zero this is 0/0 and the value is NaN.
		rsiData.add(100.0 * avgGain / (avgGain + avgLoss));
		double[] addition = computeChange(period);
		// The second value moves the window one step (add change period, drop change 0) and
		// divides, a plain average over changes 1..period.
		avgGain = gainSum + addition[0];
		avgLoss = lossSum + addition[1];

		double[] substraction = computeChange(0);
		avgGain = (avgGain - substraction[0]) / period;
		avgLoss = (avgLoss - substraction[1]) / period;
		rsiData.add(100.0 * avgGain / (avgGain + avgLoss));
		for (int i = period + 2; i < datasets[0].size(); i++) {
			prevAvgGain = avgGain;
			prevAvgLoss = avgLoss;
			double[] chainges = computeChange(i - 1);
			// Wilder step: period 14, prevAvgGain 0.5 and a gain of 1.2 give (0.5*13 + 1.2)/14 =
			// 0.55.
			avgGain = (prevAvgGain * (period - 1) + chainges[0]) / period;
			avgLoss = (prevAvgLoss * (period - 1) + chainges[1]) / period;
			rsiData.add(100.0 * avgGain / (avgGain + avgLoss));
		}
		smoother = new SimpleMovingAverage(new Dataset[] { rsiData }, smoothPeriod);
		ready = true;
	}

	protected void updateLast() {
		ready = false;
		int iIndex = datasets[0].size() - 1;
		// Index period + 1 is the second RSI value, rebuilt from gainSum and lossSum the same way
		// as in recalculate.
		if (iIndex == period + 1) {
			double[] addition = computeChange(period);
			avgGain = gainSum + addition[0];
			avgLoss = lossSum + addition[1];

			double[] substraction = computeChange(0);
			avgGain = (avgGain - substraction[0]) / period;
			avgLoss = (avgLoss - substraction[1]) / period;
			if (lastAdded) {
				rsiData.setLast(100.0 * avgGain / (avgGain + avgLoss));
			} else {
				rsiData.add(100.0 * avgGain / (avgGain + avgLoss));
			}
		} else {
			// Only a new bar moves the current averages into prevAvg*, so repeated replacements of
			// one bar each start from the averages before it.
			if(!lastAdded) {
				prevAvgGain = avgGain;
				prevAvgLoss = avgLoss;
			}
			
			double[] chainges = computeChange(iIndex - 1);
			avgGain = (prevAvgGain * (period - 1) + chainges[0]) / period;
			avgLoss = (prevAvgLoss * (period - 1) + chainges[1]) / period;
			if(lastAdded) {
				rsiData.setLast(100.0 * avgGain / (avgGain + avgLoss));
				smoother.replaceLast(new double[] {rsiData.get(rsiData.size() - 1)});
			}
			else {
				rsiData.add(100.0 * avgGain / (avgGain + avgLoss));
				smoother.add(new double[] {rsiData.get(rsiData.size() - 1)});
			}
		}
		
		ready = true;
	}

	// Splits the close-to-close change into gain [0] and loss [1]; reuses one buffer
	private double[] computeChange(int index) {
		changes[0] = datasets[0].get(index + 1) - datasets[0].get(index);
		if (changes[0] < 0) {
			changes[1] = -changes[0];
			changes[0] = 0;
		} else
			changes[1] = 0;
		return changes;
	}

	@Override
	public void configure(Vector params) {
		// With a smoother present, element 0 is removed from the caller's vector so the smoothing
		// period becomes the smoother's element 0; recompute then rebuilds if enough data exists.
		period = ParamDescriptor.getInt(params, 0);
		smoothPeriod = ParamDescriptor.getInt(params, 1);
		
		if(smoother != null) {
			params.removeElementAt(0);
			smoother.configure(params);
		}
		ready = false;
		recompute();
	}

	@Override
	public Vector getParameters() {
		Vector vec = new Vector();
		vec.addElement(new ParamDescriptor(messages.getText(LabelKeys.rsiPeriod),
				new IntRange(period, 1, Integer.MAX_VALUE)));
		vec.addElement(new ParamDescriptor(messages.getText(LabelKeys.smoothingPeriod),
				new IntRange(smoothPeriod, 1, Integer.MAX_VALUE)));
		return vec;
	}

}
