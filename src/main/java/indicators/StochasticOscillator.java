/*
 * Computes a %K line over a sliding window of period bars, from the highest datasets[0] and lowest
 * datasets[1] in the window and the datasets[2] value of its newest bar. lowIndex and highIndex
 * remember where the extremes sit, so most steps compare only the newest bar and the window is
 * rescanned only when an extreme drops out. recalculate walks all windows; later bars go through
 * updateLast, which restores the indexes saved before the newest bar whenever that bar is
 * replaced.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class StochasticOscillator extends Calculator {

	private int period;

	private int lowIndex = -1;
	private int highIndex = -1;
	/**
	 * Extreme indexes from before the newest window, restored when that window's bar is replaced;
	 * -1 forces a full rescan.
	 */
	private int prevLowIndex = -1;
	private int prevHighIndex = -1;

	public StochasticOscillator(Dataset[] d, int kPeriod) {
		period = kPeriod;
		backup = new Dataset[1];
		reset(d);
	}

	@Override
	protected void calculate(double[] data) {
		if (datasets[0].size() > period)
			updateLast();
		else if (datasets[0].size() == period) {
			if (lastAdded)
				updateLast();
			else
				recalculate();
		}
	}

	@Override
	protected void recompute() {
		if (datasets[0].size() >= period) {
			recalculate();
		}
	}
	
	protected void recalculate() {
		ready = false;
		backup[0] = new Dataset();
		lowIndex = -1;
		highIndex = -1;
		prevLowIndex = -1;
		prevHighIndex = -1;
		double percentK;

		// Window i covers bars i to i + period - 1, so output k belongs to bar k + period - 1; 10
		// bars with period 3 give 8 values.
		for (int i = 0; i <= datasets[0].size() - period; i++) {
			
			// lowest low == datasets[1]
			// highest high == datasets[0]
			prevLowIndex = lowIndex;
			prevHighIndex = highIndex;
			// An index before i has left the window (or is the initial -1), so the window is
			// rescanned from its newest bar back; the strict test keeps the newer bar on ties.
			if (lowIndex <= i - 1) {
				lowIndex = i + period - 1;
				for (int j = i + period - 2; j > i - 1; j--) {
					if (datasets[1].get(lowIndex) > datasets[1].get(j)) {
						lowIndex = j;
					}
				}
			} else {
				// The old low is still inside, so only the newest bar can beat it; on a tie the
				// older index stays.
				if (datasets[1].get(lowIndex) > datasets[1].get(i + period - 1)) {
					lowIndex = i + period - 1;
				}
			}
				
			if (highIndex <= i - 1) {
				highIndex = i + period - 1;
				for (int j = i + period - 2; j > i - 1; j--) {
					if (datasets[0].get(highIndex) < datasets[0].get(j)) {
						highIndex = j;
					}
				}
			} else {
				if (datasets[0].get(highIndex) < datasets[0].get(i + period - 1)) {
					highIndex = i + period - 1;
				}
			}
				
			
			// %K is 100 minus the distance below the high as a share of the range: high 110, low
			// 100, value 104 gives 100 - 60 = 40; a flat window or a value outside the range gives
			// 0.
			if (datasets[0].get(highIndex)
					- datasets[1].get(lowIndex) > 0 && (datasets[0].get(highIndex) >= datasets[2].get(i + period - 1))
			&& (datasets[2].get(i + period - 1)) >= datasets[1].get(lowIndex)) {
					percentK = 100 - (100 * (datasets[0].get(highIndex) - datasets[2].get(i + period - 1))
							/ (datasets[0].get(highIndex) - datasets[1].get(lowIndex))); 
			} else {
				percentK = 0;
			}
			backup[0].add(percentK);
		}
		ready = true;
	}

	protected void updateLast() {
		ready = false;
		// Start of the newest window: 20 bars with period 14 give 6.
		int iIndex = datasets[0].size() - period;
		// A new bar saves the current indexes; a replacement restores them, so the extremes are
		// found as if the replaced value had never been seen.
		if(!lastAdded) {
			prevLowIndex = lowIndex;
			prevHighIndex = highIndex;
		} else {
			lowIndex = prevLowIndex;
			highIndex = prevHighIndex;
		}
		if (lowIndex <= iIndex - 1) {
			lowIndex = iIndex + period - 1;
			for (int j = iIndex + period - 2; j > iIndex - 1; j--) {
				if (datasets[1].get(lowIndex) > datasets[1].get(j)) {
					lowIndex = j;
				}
			}
		} else {
			if (datasets[1].get(lowIndex) > datasets[1].get(iIndex + period - 1)) {
				lowIndex = iIndex + period - 1;
			}
		}
			
		if (highIndex <= iIndex - 1) {
			highIndex = iIndex + period - 1;
			for (int j = iIndex + period - 2; j > iIndex - 1; j--) {
				if (datasets[0].get(highIndex) < datasets[0].get(j)) {
					highIndex = j;
				}
			}
		} else {
			if (datasets[0].get(highIndex) < datasets[0].get(iIndex + period - 1)) {
				highIndex = iIndex + period - 1;
			}
		}

		double percentK;
		// Only a zero range gives 0 here.
		if (datasets[0].get(highIndex) - datasets[1].get(lowIndex) != 0) {
			percentK = 100 - (100 * (datasets[0].get(highIndex) - datasets[2].get(iIndex + period - 1))
					/ (datasets[0].get(highIndex) - datasets[1].get(lowIndex))); 
		} else {
			percentK = 0;
		}
		if(lastAdded)
			backup[0].setLast(percentK);
		else {
			backup[0].add(percentK);
		}
		
		ready = true;
	}

	@Override
	public void configure(Vector params) {
		// recompute rebuilds only when at least period bars exist.
		period = ParamDescriptor.getInt(params, 0);
		ready = false;
		recompute();
	}

	@Override
	public Vector getParameters() {
		Vector vec = new Vector();
		vec.addElement(new ParamDescriptor(messages.getText(LabelKeys.stochasticPeriod),
				new IntRange(period, 1, Integer.MAX_VALUE)));
		return vec;
	}

}
