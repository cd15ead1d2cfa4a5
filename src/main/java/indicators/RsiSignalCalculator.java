/*
 * Derives long and short markers from an RSI of datasets[0]. A 3-bar weighted average of that RSI
 * must form a trough (three falls then a rise) or a peak (three rises then a fall); the turning
 * value is then compared with bands built from a 50-bar average of the RSI and with the price and
 * RSI at the previous trough or peak. recalculate walks every bar from startIndex and updateLast
 * handles only the newest bar; each adds or sets exactly one value per bar in each of the six
 * output datasets. The prev* fields carry the last trough and peak between bars, and base* keep
 * their values from before the newest bar so it can be replaced.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class RsiSignalCalculator extends Calculator {
	
	private int period;
	private double factor;
	
	/**
	 * References from the latest trough (prevRsi, prevLow, prevStop) and peak (prevRsiPeak,
	 * prevHigh, prevHighStop); 0 means none has been seen since the last rebuild.
	 */
	private double prevRsi = 0, prevLow = 0, prevStop = 0, prevRsiPeak = 0, prevHigh = 0, prevHighStop = 0;
	/** The same references as they were before the latest bar, so a replaced bar starts from them. */
	private double baseRsi = 0, baseLow = 0, baseStop = 0, baseRsiPeak = 0, baseHigh = 0, baseHighStop = 0;
	private double lowerBand = 0, upperBand = 0;
	private RsiCalculator rsiCalc;
	private Dataset rsiData;
	private Dataset smoothedRsi;
	/**
	 * startIndex = period + 49, e.g. 63 for period 14; bar i reads the smoothed RSI at i -
	 * startIndex and the RSI at i - period.
	 */
	private int startIndex;
	private WeightedAverage smoother;
	private Dataset maData;
	

	public RsiSignalCalculator(Dataset[] d, int period, double factor) {
		this.period = period;
		this.factor = factor;
		startIndex = (period + 1) + 49 - 1;
		backup = new Dataset[6];
		reset(d);
	}
	
	@Override
	protected void calculate(double data[]) {
		// Work starts at period + 51 bars, two more than startIndex; at that count a new bar
		// rebuilds everything while a replaced bar goes through updateLast.
		if(datasets[0].size() > period + 2 + 49)
			updateLast();
		else if(datasets[0].size() == period + 2 + 49) {
				if(lastAdded)
					updateLast();
				else
					recalculate();
			
		}
	}
	
	@Override
	protected void recompute() {
		if (datasets[0].size() >= period + 2 + 49) {
			recalculate();
		}
	}
	
	protected void recalculate() {
		ready = false;
		backup[0] = new Dataset();
		backup[1] = new Dataset();
		backup[2] = new Dataset();
		backup[3] = new Dataset();
		backup[4] = new Dataset();
		backup[5] = new Dataset();
		double longClose = 0, shortClose = 0, longStop = 0, shortStop = 0;
		prevRsi = 0;
		prevLow = 0;
		prevStop = 0;
		prevRsiPeak = 0;
		prevHigh = 0;
		prevHighStop = 0;
		lowerBand = 0;
		upperBand = 0;
		
		// A fresh inner RSI with smoothing period 50 and a 3-bar weighted average of its RSI line
		// replace any earlier ones.
		rsiCalc = new RsiCalculator(new Dataset[] {datasets[0]}, period, 50);
		rsiData = rsiCalc.getData()[0];
		smoothedRsi = rsiCalc.getData()[1];
		smoother = new WeightedAverage(new Dataset[] {rsiCalc.getData()[0]}, 3);
		maData = smoother.getData()[0];
		for(int i = startIndex; i < datasets[0].size(); i++) {
			// Saved before bar i changes prev*, so after the loop base* hold the state before the
			// last bar for a later replacement.
			keepBase();
			int rp = 1 + period;
			// index = i - period is bar i's slot in rsiData and maIndex = index - 2 its slot in
			// maData; at i = startIndex these are 49 and 47, so the earliest read, maIndex - 4, is
			// 43.
			int index = 1 + i - rp;
			int maIndex = index - 2;
			// With smoothed RSI 50 the bands are 60 - 50/1.68 ≈ 30.24 and 40 + 50/1.68 ≈ 69.76;
			// both move with the smoothed RSI and always stay 100/1.68 - 20 ≈ 39.52 apart.
			lowerBand = 60 - ((100 - smoothedRsi.get(i - startIndex)) / 1.68);
			upperBand = 40 + (smoothedRsi.get(i - startIndex) / 1.68);
			// Trough test: ma[m-4] > ma[m-3] > ma[m-2] > ma[m-1] < ma[m], with m = maIndex.
			if(maData.get(maIndex - 1) < maData.get(maIndex) && maData.get(maIndex - 1) < maData.get(maIndex - 2) && maData.get(maIndex - 2) < maData.get(maIndex - 3) && maData.get(maIndex - 3) < maData.get(maIndex - 4)) {
				// Code 1: trough under lowerBand + 15, price below the previous trough's price and
				// RSI above the previous trough's RSI; branches are tried in order, so codes 2 and
				// 3 apply only when 1 fails.
				if(maData.get(maIndex - 1) < lowerBand + 15 && datasets[0].get(i) < prevLow && prevRsi < rsiData.get(index)) {
					// Long stop lies factor below datasets[2]: 100 with factor 0.0005 gives 99.95.
					longStop = datasets[2].get(i) - datasets[2].get(i) * factor;
					backup[0].add(longStop);
					longClose = 1;
					backup[1].add(longClose);
				}else if(maData.get(maIndex - 1) < lowerBand){
					longStop = datasets[2].get(i) - datasets[2].get(i) * factor;
					backup[0].add(longStop);
					longClose = 2;
					backup[1].add(longClose);
				}
				else if(maData.get(maIndex - 1) > upperBand - 15 && datasets[0].get(i) > prevLow && prevRsi < rsiData.get(index)) {
					longStop = datasets[2].get(i) - datasets[2].get(i) * factor;
					backup[0].add(longStop);
					longClose = 3;
					backup[1].add(longClose);
				}
				else {
					longClose = 0;
					longStop = Double.NaN;
					backup[0].add(longStop);
					backup[1].add(longClose);
				}
					// Every trough, whatever its code, becomes the reference for the next one.
					prevLow = datasets[0].get(i);
					prevStop = datasets[2].get(i);
					prevRsi = rsiData.get(index);
					
			}
			else {
				longClose = 0;
				longStop = Double.NaN;
				backup[0].add(longStop);
				backup[1].add(longClose);
			}
			
			// backup[2] repeats the latest trough level on each bar; 0, meaning no trough yet, is
			// written as NaN.
			if(prevStop != 0) {
				backup[2].add(prevStop);
			}
			else {
				backup[2].add(Double.NaN);
			}
			
			// prevHighStop is read before the peak block below can update it for this bar.
			if(prevHighStop != 0) {
				backup[3].add(prevHighStop);
			}
			else {
				backup[3].add(Double.NaN);
			}
			
			// Peak test mirrors the trough: ma[m-4] < ma[m-3] < ma[m-2] < ma[m-1] > ma[m].
			if(maData.get(maIndex - 1) > maData.get(maIndex) && maData.get(maIndex - 1) > maData.get(maIndex - 2) && maData.get(maIndex - 2) > maData.get(maIndex - 3) && maData.get(maIndex - 3) > maData.get(maIndex - 4)) {
				// Code 4: peak above upperBand + 15, price above the previous peak's price and RSI
				// below the previous peak's RSI; code 5 needs only the peak above upperBand, and
				// code 6 a peak under lowerBand + 15 with lower price and lower RSI.
				if(maData.get(maIndex - 1) > upperBand + 15 && datasets[0].get(i) > prevHigh && prevRsiPeak > rsiData.get(index)) {
					// Short stop lies factor above datasets[1]: 100 with factor 0.0005 gives
					// 100.05.
					shortStop = datasets[1].get(i) + datasets[1].get(i) * factor;
					backup[4].add(shortStop);
					shortClose = 4;
					backup[5].add(shortClose);
				}else if(maData.get(maIndex - 1) > upperBand){
					shortStop = datasets[1].get(i) + datasets[1].get(i) * factor;
					backup[4].add(shortStop);
					shortClose = 5;
					backup[5].add(shortClose);
				}
				else if(maData.get(maIndex - 1) < lowerBand + 15 && datasets[0].get(i) < prevHigh && prevRsiPeak > rsiData.get(index)) {
					shortStop = datasets[1].get(i) + datasets[1].get(i) * factor;
					backup[4].add(shortStop);
					shortClose = 6;
					backup[5].add(shortClose);
				}
				else {
					shortClose = 0;
					shortStop = Double.NaN;
					backup[4].add(shortStop);
					backup[5].add(shortClose);
				}
					// Every peak, whatever its code, becomes the reference for the next one.
					prevHigh = datasets[0].get(i);
					prevHighStop = datasets[1].get(i);
					prevRsiPeak = rsiData.get(index);
					
			}
			else {
				shortClose = 0;
				shortStop = Double.NaN;
				backup[4].add(shortStop);
				backup[5].add(shortClose);
			}
			
		}
		ready = true;
	}
	
	protected void updateLast() {
		ready = false;
		// Runs the same tests as recalculate for the newest bar only; a replacement overwrites the
		// last output values, a new bar appends them.
		int index, maIndex;
		double longClose = 0, shortClose = 0, longStop = 0, shortStop = 0;
		int iIndex = datasets[0].size() - 1;
		// A replaced bar starts from the references held before it was added, writes its trough
		// or peak into these copies, and the copies then become the stored references.
		double tempRsi = lastAdded ? baseRsi : prevRsi;
		double tempLow = lastAdded ? baseLow : prevLow;
		double tempStop = lastAdded ? baseStop : prevStop;
		double tempRsiPeak = lastAdded ? baseRsiPeak : prevRsiPeak;
		double tempHigh = lastAdded ? baseHigh : prevHigh;
		double tempHighStop = lastAdded ? baseHighStop : prevHighStop;
		double tempLowerBand = lowerBand;
		double tempUpperBand = upperBand;
		
		if(lastAdded) {
			// The inner RSI and weighted average take the replaced input first, since the tests
			// below read this bar's RSI and average.
			rsiCalc.replaceLast(new double[] {datasets[0].get(iIndex)});
			rsiData.setLast(rsiCalc.getData()[0].get(rsiCalc.getData()[0].size() - 1));
			smoothedRsi.setLast(rsiCalc.getData()[1].get(rsiCalc.getData()[1].size() - 1));
			smoother.replaceLast(new double[] {rsiCalc.getData()[0].get(rsiCalc.getData()[0].size() - 1)});
			maData.setLast(smoother.getData()[0].get(smoother.getData()[0].size() - 1));
				// Same mapping as recalculate: RSI at iIndex - period, average two slots earlier.
				index = 1 + iIndex - (1 + period);
				maIndex = index - 2;
				lowerBand = 60 - ((100 - smoothedRsi.get(iIndex - startIndex)) / 1.68);
				upperBand = 40 + (smoothedRsi.get(iIndex - startIndex) / 1.68);
				if(maData.get(maIndex - 1) < maData.get(maIndex) && maData.get(maIndex - 1) < maData.get(maIndex - 2) && maData.get(maIndex - 2) < maData.get(maIndex - 3) && maData.get(maIndex - 3) < maData.get(maIndex - 4)) {
						// Compares with tempLow and tempRsi, the references from before this bar,
						// so a replaced bar is never compared with its own earlier version.
						if(maData.get(maIndex - 1) < lowerBand + 15 && datasets[0].get(iIndex) < tempLow && tempRsi < rsiData.get(index)) {
							longStop = datasets[2].get(iIndex) - datasets[2].get(iIndex) * factor;
							backup[0].setLast(longStop);
							longClose = 1;
							backup[1].setLast(longClose);
						}else if(maData.get(maIndex - 1) < lowerBand){
							longStop = datasets[2].get(iIndex) - datasets[2].get(iIndex) * factor;
							backup[0].setLast(longStop);
							longClose = 2;
							backup[1].setLast(longClose);
						}
						else if(maData.get(maIndex - 1) > upperBand - 15 && datasets[0].get(iIndex) > tempLow && tempRsi < rsiData.get(index)) {
							longStop = datasets[2].get(iIndex) - datasets[2].get(iIndex) * factor;
							backup[0].setLast(longStop);
							longClose = 3;
							backup[1].setLast(longClose);
						}
						else {
							longClose = 0;
							longStop = Double.NaN;
							backup[0].setLast(longStop);
							backup[1].setLast(longClose);
						}
						
						// Only the temp copies change here; they become prev* once both trough and
						// peak blocks finish.
						tempLow = datasets[0].get(iIndex);
						tempStop = datasets[2].get(iIndex);
						tempRsi = rsiData.get(index);
				}
					else {
						longClose = 0;
						longStop = Double.NaN;
						backup[0].setLast(longStop);
						backup[1].setLast(longClose);
					}
				
					// tempHighStop still holds the peak reference from before this bar, matching
					// the order in recalculate.
					if(tempStop != 0) {
						backup[2].setLast(tempStop);
					}
					else {
						backup[2].setLast(Double.NaN);
					}
					
					if(tempHighStop != 0) {
						backup[3].setLast(tempHighStop);
					}
					else {
						backup[3].setLast(Double.NaN);
					}
					
					if(maData.get(maIndex - 1) > maData.get(maIndex) && maData.get(maIndex - 1) > maData.get(maIndex - 2) && maData.get(maIndex - 2) > maData.get(maIndex - 3) && maData.get(maIndex - 3) > maData.get(maIndex - 4)) {
						if(maData.get(maIndex - 1) > upperBand + 15 && datasets[0].get(iIndex) > tempHigh && tempRsiPeak > rsiData.get(index)) {
							shortStop = datasets[1].get(iIndex) + datasets[1].get(iIndex) * factor;
							backup[4].setLast(shortStop);
							shortClose = 4;
							backup[5].setLast(shortClose);
						}else if(maData.get(maIndex - 1) > upperBand){
							shortStop = datasets[1].get(iIndex) + datasets[1].get(iIndex) * factor;
							backup[4].setLast(shortStop);
							shortClose = 5;
							backup[5].setLast(shortClose);
						}
						else if(maData.get(maIndex - 1) < lowerBand + 15 && datasets[0].get(iIndex) < tempHigh && tempRsiPeak > rsiData.get(index)) {
							shortStop = datasets[1].get(iIndex) + datasets[1].get(iIndex) * factor;
							backup[4].setLast(shortStop);
							shortClose = 6;
							backup[5].setLast(shortClose);
						}
						else {
							shortClose = 0;
							shortStop = Double.NaN;
							backup[4].setLast(shortStop);
							backup[5].setLast(shortClose);
						}
						
							tempHigh = datasets[0].get(iIndex);
							tempHighStop = datasets[1].get(iIndex);
							tempRsiPeak = rsiData.get(index);
							
					}
					else {
						shortClose = 0;
						shortStop = Double.NaN;
						backup[4].setLast(shortStop);
						backup[5].setLast(shortClose);
					}
			prevRsi = tempRsi;
			prevLow = tempLow;
			prevStop = tempStop;
			prevRsiPeak = tempRsiPeak;
			prevHigh = tempHigh;
			prevHighStop = tempHighStop;
			// replacing the last bar keeps the stored bands
			lowerBand = tempLowerBand;
			upperBand = tempUpperBand;
		}
		else {
				// keepBase runs before prev* change, so base* describe the state before this new
				// bar for any later replacement.
				keepBase();
				// The new input goes to the inner RSI first and its newest RSI to the weighted
				// average, so index and maIndex below point at this bar.
				rsiCalc.add(new double[] {datasets[0].get(iIndex)});
				smoother.add(new double[] {rsiCalc.getData()[0].get(rsiCalc.getData()[0].size() - 1)});
				index = 1 + iIndex - (1 + period);
				maIndex = index - 2;
				lowerBand = 60 - ((100 - smoothedRsi.get(iIndex - startIndex)) / 1.68);
				upperBand = 40 + (smoothedRsi.get(iIndex - startIndex) / 1.68);
				if(maData.get(maIndex - 1) < maData.get(maIndex) && maData.get(maIndex - 1) < maData.get(maIndex - 2) && maData.get(maIndex - 2) < maData.get(maIndex - 3) && maData.get(maIndex - 3) < maData.get(maIndex - 4)) {
						if(maData.get(maIndex - 1) < lowerBand + 15 && datasets[0].get(iIndex) < prevLow && prevRsi < rsiData.get(index)) {
							longStop = datasets[2].get(iIndex) - datasets[2].get(iIndex) * factor;
							backup[0].add(longStop);
							longClose = 1;
							backup[1].add(longClose);
						}else if(maData.get(maIndex - 1) < lowerBand){
							longStop = datasets[2].get(iIndex) - datasets[2].get(iIndex) * factor;
							backup[0].add(longStop);
							longClose = 2;
							backup[1].add(longClose);
						}
						else if(maData.get(maIndex - 1) > upperBand - 15 && datasets[0].get(iIndex) > prevLow && prevRsi < rsiData.get(index)) {
							longStop = datasets[2].get(iIndex) - datasets[2].get(iIndex) * factor;
							backup[0].add(longStop);
							longClose = 3;
							backup[1].add(longClose);
						}
						else {
							longClose = 0;
							longStop = Double.NaN;
							backup[0].add(longStop);
							backup[1].add(longClose);
						}
							prevLow = datasets[0].get(iIndex);
							prevStop = datasets[2].get(iIndex);
							prevRsi = rsiData.get(index);
							
					}
					else {
						longClose = 0;
						longStop = Double.NaN;
						backup[0].add(longStop);
						backup[1].add(longClose);
					}
					
					if(prevStop != 0) {
						backup[2].add(prevStop);
					}
					else {
						backup[2].add(Double.NaN);
					}
					
					if(prevHighStop != 0) {
						backup[3].add(prevHighStop);
					}
					else {
						backup[3].add(Double.NaN);
					}
					
					if(maData.get(maIndex - 1) > maData.get(maIndex) && maData.get(maIndex - 1) > maData.get(maIndex - 2) && maData.get(maIndex - 2) > maData.get(maIndex - 3) && maData.get(maIndex - 3) > maData.get(maIndex - 4)) {
						if(maData.get(maIndex - 1) > upperBand + 15 && datasets[0].get(iIndex) > prevHigh && prevRsiPeak > rsiData.get(index)) {
							shortStop = datasets[1].get(iIndex) + datasets[1].get(iIndex) * factor;
							backup[4].add(shortStop);
							shortClose = 4;
							backup[5].add(shortClose);
						}else if(maData.get(maIndex - 1) > upperBand){
							shortStop = datasets[1].get(iIndex) + datasets[1].get(iIndex) * factor;
							backup[4].add(shortStop);
							shortClose = 5;
							backup[5].add(shortClose);
						}
						else if(maData.get(maIndex - 1) < lowerBand + 15 && datasets[0].get(iIndex) < prevHigh && prevRsiPeak > rsiData.get(index)) {
							shortStop = datasets[1].get(iIndex) + datasets[1].get(iIndex) * factor;
							backup[4].add(shortStop);
							shortClose = 6;
							backup[5].add(shortClose);
						}
						else {
							shortClose = 0;
							shortStop = Double.NaN;
							backup[4].add(shortStop);
							backup[5].add(shortClose);
						}
							prevHigh = datasets[0].get(iIndex);
							prevHighStop = datasets[1].get(iIndex);
							prevRsiPeak = rsiData.get(index);
							
					}
					else {
						shortClose = 0;
						shortStop = Double.NaN;
						backup[4].add(shortStop);
						backup[5].add(shortClose);
					}
		}
		
		ready = true;
		
	}
	
	/** Keeps the references as they stand before the next bar, so a replaced bar starts from them. */
	private void keepBase() {
		baseRsi = prevRsi;
		baseLow = prevLow;
		baseStop = prevStop;
		baseRsiPeak = prevRsiPeak;
		baseHigh = prevHigh;
		baseHighStop = prevHighStop;
	}
	
	@Override
	public void configure(Vector params) {
		// startIndex follows the new period before recompute; with fewer than period + 51 bars
		// recompute does nothing and ready stays false.
		period = ParamDescriptor.getInt(params, 0);
		factor = ParamDescriptor.getDouble(params, 1);
		startIndex = (period + 1) + 49 - 1;

		ready = false;
		recompute();
	}

	@Override
	public Vector getParameters() {
		Vector vec = new Vector();
		// Each descriptor gets two ranges, one from a fixed value (7, then .0005) and one from the
		// current setting, with minimum 1 for the period and 0.0 for the factor.
		vec.addElement(new ParamDescriptor(messages.getText(LabelKeys.signalPeriod),
				new IntRange(7, 1, Integer.MAX_VALUE),
				new IntRange(period, 1, Integer.MAX_VALUE)));
		vec.addElement(new ParamDescriptor(messages.getText(LabelKeys.stopFactor),
				new DoubleRange(.0005, 0.0, Double.MAX_VALUE),
				new DoubleRange(factor, 0.0, Double.MAX_VALUE)));
		return vec;
	}
	

}
