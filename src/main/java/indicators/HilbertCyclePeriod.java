package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/*
 * Estimates the dominant cycle length of the median price: the number of bars
 * the phase needs to advance by 360 degrees, smoothed over time.
 */

public class HilbertCyclePeriod extends Calculator {
	/**
	 * Shared by all instances; warmupLength is taken from them when an instance is built.
	 */
	public static int smoothPeriod = 7;
	public static int detrendPeriod = 4;
	public static int quadratureLag = 2;
	public static int minCycle = 1;
	public static int phaseLag = 1;
	public static int maxCycleWindow = 50;

	private int warmupLength;
	private Dataset priceDiff = new Dataset();
	private Dataset inPhase = new Dataset();
	private Dataset quadrature = new Dataset();
	private Dataset phaseAngle = new Dataset();
	private Dataset phaseDelta = new Dataset();

	private double lastPeriod = 0;
	private double smoothedPeriod = 0;
	private double basePeriod = 0;
	private double baseSmoothed = 0;
	private double prevInPhase = 0;
	private double prevQuadrature = 0;

	public HilbertCyclePeriod(Dataset[] datasets) {
		// With the defaults 50+7+4+1+1 = 63, so results need 64 bars. At exactly 64 the passes
		// below leave 57, 53, 52 and 51 entries and one output.
		warmupLength = maxCycleWindow + smoothPeriod + detrendPeriod +
			minCycle + phaseLag;

		backup = new Dataset[1];
		reset(datasets);
	}

	@Override
	protected void calculate(double[] values) {
		if (datasets[0].size() > warmupLength + 1) {
			computeLast();
		} else if (datasets[0].size() == warmupLength + 1) {
			if (lastAdded) {
				computeLast();
			} else {
				computeAll();
			}
		}
	}

	@Override
	protected void recompute() {
		if (datasets[0].size() >= warmupLength + 1) {
			computeAll();
		}
	}

	protected void computeAll() {
		ready = false;

		// computeLast builds on these series and the four scalars, so every full pass starts them
		// from empty.
		backup[0] = new Dataset();
		priceDiff = new Dataset();
		inPhase = new Dataset();
		quadrature = new Dataset();
		phaseAngle = new Dataset();
		phaseDelta = new Dataset();
		lastPeriod = 0;
		smoothedPeriod = 0;
		prevInPhase = 0;
		prevQuadrature = 0;

		double alpha = 0.635;
		double beta = 0.338;

		double angle = 0;
		double delta = 0;
		double cnt = 0;
		double instPeriod = 0;
		double smoothed = 0;

		for (int i = smoothPeriod; i < datasets[0].size(); i++) {
			// Change of the midpoint of datasets[0] and datasets[1] over seven bars.
			priceDiff.add((0.5 * (datasets[0].get(i) + datasets[1].get(i))) -
				(0.5 * (datasets[0].get(i - 7) +
					datasets[1].get(i - 7))));
		}

		for (int i = detrendPeriod; i < priceDiff.size(); i++) {
			if (inPhase.size() > 2) {
				// Feedback from the entry three back, zero until that entry exists.
				prevInPhase = inPhase.get(inPhase.size() - 3);
			} else {
				prevInPhase = 0;
			}
			inPhase.add((1.25 * (priceDiff.get(i - 4) -
						alpha * priceDiff.get(i - 2))) +
						(alpha * prevInPhase));
		}

		for (int i = quadratureLag; i < priceDiff.size(); i++) {
			if (quadrature.size() > 1) {
				// Feedback from the entry two back, zero until that entry exists.
				prevQuadrature = quadrature.get(quadrature.size() - 2);
			} else {
				prevQuadrature = 0;
			}
			quadrature.add((priceDiff.get(i - 2) - beta * priceDiff.get(i)) +
				(beta * prevQuadrature));
		}

		for (int i = minCycle; i < inPhase.size(); i++) {
			angle = 0;
			if (Math.abs(inPhase.get(i) + inPhase.get(i - 1)) > 0) {
				// inPhase entry i matches priceDiff index i+4 and quadrature entry k matches k+2,
				// so the offset detrendPeriod-quadratureLag (2) aligns them. atan yields 0 to 90
				// degrees; a zero in-phase sum leaves 0 to avoid dividing by it.
				angle = Math.atan(Math.abs((quadrature.get(detrendPeriod - quadratureLag + i) +
					quadrature.get(detrendPeriod - quadratureLag + i - 1)) /
					(inPhase.get(i) + inPhase.get(i - 1)))) * 180 / Math.PI;
			}

			// The signs move the angle into its quadrant, giving 0 to 360; a zero in either keeps
			// the first quadrant.
			if (inPhase.get(i) < 0 && quadrature.get(detrendPeriod - quadratureLag + i) > 0) {
				angle = 180 - angle;
			}

			if (inPhase.get(i) < 0 && quadrature.get(detrendPeriod - quadratureLag + i) < 0) {
				angle = 180 + angle;
			}

			if (inPhase.get(i) > 0 && quadrature.get(detrendPeriod - quadratureLag + i) < 0) {
				angle = 360 - angle;
			}

			phaseAngle.add(angle);
		}

		for (int i = phaseLag; i < phaseAngle.size(); i++) {
			delta = phaseAngle.get(i - 1) - phaseAngle.get(i);
			// A drop from under 90 to over 270 counts as a wrap: previous 10 and current 350 give
			// 20.
			if (phaseAngle.get(i - 1) < 90 && phaseAngle.get(i) > 270) {
				delta = 360 + phaseAngle.get(i - 1) - phaseAngle.get(i);
			}

			// Clamped to 1..60, so a full 360 needs at least seven deltas (j of 6).
			if (delta < 1) {
				delta = 1;
			}

			if (delta > 60) {
				delta = 60;
			}

			phaseDelta.add(delta);
		}

		for (int i = maxCycleWindow; i < phaseDelta.size(); i++) {
			cnt = 0;
			instPeriod = 0;
			for (int j = 0; j < maxCycleWindow + 1; j++) {
				cnt = cnt + phaseDelta.get(i - j);
				// instPeriod is the first j where the running sum passes 360; a constant delta of
				// 20 gives 18. If 51 deltas never pass 360, the previous period is reused.
				if (cnt > 360 && instPeriod == 0) {
					instPeriod = j;
				}
			}

			if (instPeriod == 0) {
				instPeriod = lastPeriod;
			}

			// Starts from 0, so early values ramp up: two periods of 20 give 5, then 8.75.
			smoothed = 0.25 * instPeriod + 0.75 * smoothedPeriod;
			basePeriod = lastPeriod;
			baseSmoothed = smoothedPeriod;
			lastPeriod = instPeriod;
			smoothedPeriod = smoothed;
			backup[0].add(smoothed);
		}

		ready = true;
	}

	protected void computeLast() {
		ready = false;

		double alpha = 0.635;
		double beta = 0.338;

		double angle = 0;
		double delta = 0;
		double cnt = 0;
		double instPeriod = 0;
		double smoothed = 0;

		// A replaced bar reuses prevInPhase and prevQuadrature from when it was appended, so its
		// feedback matches the appended version.
		if (lastAdded) {
			priceDiff.setLast((0.5 * (datasets[0].get(datasets[0].size() - 1) +
					datasets[1].get(datasets[1].size() - 1))) -
				(0.5 * (datasets[0].get(datasets[0].size() - 1 - 7) +
					datasets[1].get(datasets[1].size() - 1 - 7))));

			inPhase.setLast((1.25 * (priceDiff.get(priceDiff.size() - 1 - 4) -
						alpha * priceDiff.get(priceDiff.size() - 1 - 2))) +
						(alpha * prevInPhase));

			quadrature.setLast((priceDiff.get(priceDiff.size() - 1 - 2) -
						beta * priceDiff.get(priceDiff.size() - 1)) +
						(beta * prevQuadrature));
		} else {
			priceDiff.add((0.5 * (datasets[0].get(datasets[0].size() - 1) +
					datasets[1].get(datasets[1].size() - 1))) -
				(0.5 * (datasets[0].get(datasets[0].size() - 1 - 7) +
					datasets[1].get(datasets[1].size() - 1 - 7))));

			if (inPhase.size() > 2) {
				prevInPhase = inPhase.get(inPhase.size() - 3);
			} else {
				prevInPhase = 0;
			}
			inPhase.add((1.25 * (priceDiff.get(priceDiff.size() - 1 - 4) -
							alpha * priceDiff.get(priceDiff.size() - 1 - 2))) +
						(alpha * prevInPhase));

			if (quadrature.size() > 1) {
				prevQuadrature = quadrature.get(quadrature.size() - 2);
			} else {
				prevQuadrature = 0;
			}

			quadrature.add((priceDiff.get(priceDiff.size() - 1 - 2) -
						beta * priceDiff.get(priceDiff.size() - 1)) +
						(beta * prevQuadrature));
		}

		angle = 0;
		if (Math.abs(inPhase.get(inPhase.size() - 1) +
			inPhase.get(inPhase.size() - 1 - 1)) > 0) {
			angle = Math.atan(Math.abs((quadrature.get(detrendPeriod - quadratureLag +
						inPhase.size() - 1) +
						quadrature.get(detrendPeriod - quadratureLag + inPhase.size() - 1 - 1)) /
						(inPhase.get(inPhase.size() - 1) +
						inPhase.get(inPhase.size() - 1 - 1)))) * 180 / Math.PI;
		}

		if (inPhase.get(inPhase.size() - 1) < 0 &&
			quadrature.get(detrendPeriod - quadratureLag + inPhase.size() - 1) > 0) {
			angle = 180 - angle;
		}

		if (inPhase.get(inPhase.size() - 1) < 0 &&
			quadrature.get(detrendPeriod - quadratureLag + inPhase.size() - 1) < 0) {
			angle = 180 + angle;
		}

		if (inPhase.get(inPhase.size() - 1) > 0 &&
			quadrature.get(detrendPeriod - quadratureLag + inPhase.size() - 1) < 0) {
			angle = 360 - angle;
		}

		if (lastAdded) {
			phaseAngle.setLast(angle);
		} else {
			phaseAngle.add(angle);
		}

		delta = phaseAngle.get(phaseAngle.size() - 1 - 1) -
			phaseAngle.get(phaseAngle.size() - 1);
		if (phaseAngle.get(phaseAngle.size() - 1 - 1) < 90 &&
			phaseAngle.get(phaseAngle.size() - 1) > 270) {
			delta = 360 + phaseAngle.get(phaseAngle.size() - 1 - 1) -
				phaseAngle.get(phaseAngle.size() - 1);
		}

		if (delta < 1) {
			delta = 1;
		}

		if (delta > 60) {
			delta = 60;
		}

		if (lastAdded) {
			phaseDelta.setLast(delta);
		} else {
			phaseDelta.add(delta);
		}

		cnt = 0;
		instPeriod = 0;
		for (int j = 0; j < maxCycleWindow + 1; j++) {
			cnt = cnt + phaseDelta.get(phaseDelta.size() - 1 - j);
			if (cnt > 360 && instPeriod == 0) {
				instPeriod = j;
			}
		}

		if (!lastAdded) {
			basePeriod = lastPeriod;
			baseSmoothed = smoothedPeriod;
		}

		if (instPeriod == 0) {
			instPeriod = basePeriod;
		}

		smoothed = 0.25 * instPeriod + 0.75 * baseSmoothed;

		// basePeriod and baseSmoothed advance only on a new bar, so repeated replacements of the
		// forming bar all smooth from the same base.
		if (lastAdded) {
			backup[0].setLast(smoothed);
		} else {
			backup[0].add(smoothed);
		}

		lastPeriod = instPeriod;
		smoothedPeriod = smoothed;


		ready = true;
	}


	@Override
	public void configure(Vector params) {
		// No parameters are read; this only rebuilds from the current data.
		ready = false;
		recompute();
	}

	@Override
	public java.util.Vector getParameters() {
		// Callers get null, not an empty list, since nothing is tunable.
		return null;
	}
}
