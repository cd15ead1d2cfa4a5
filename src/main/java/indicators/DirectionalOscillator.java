package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/*
 * Smoothed difference between the smoothed upward and downward bar moves.
 */
public class DirectionalOscillator extends Calculator {
	/**
	 * Period smooths the up and down moves; signalPeriod smooths their difference.
	 */
	private int period;
	private int signalPeriod;
	/**
	 * computeAll rebuilds these three averages and computeLast only extends them, so computeLast
	 * must not run before a computeAll.
	 */
	private ExponentialMovingAverage upMoves;
	private ExponentialMovingAverage downMoves;
	private ExponentialMovingAverage oscillator;

	public DirectionalOscillator(Dataset[] datasets, int period, int signalPeriod) {

		this.period=period;
		this.signalPeriod=signalPeriod;


		backup=new Dataset[1];
		reset(datasets);
	}

	@Override
	public void calculate(double[] values) {
		// Past the threshold only the newest bar is processed. At exactly period+signalPeriod
		// bars, a new bar triggers the first full pass and a replaced bar updates only the last
		// value.
		if (datasets[0].size()>period+signalPeriod) {
			computeLast();

		} else if (datasets[0].size()==period+signalPeriod) {
			if (lastAdded) {
				computeLast();
			} else {
				computeAll();
			}
		}
	}

	@Override
	public void recompute() {
		// Needs at least period+signalPeriod bars; with fewer nothing is computed.
		if (datasets[0].size()>=period+signalPeriod) {
			computeAll();
		}
	}

	/**
	 * Rebuilds every series from the first bar, so backup[0] always matches the whole input.
	 */
	protected void computeAll() {
		double upValue;
		double downValue;

		ready=false;
		backup[0]=new Dataset();

		upMoves=new ExponentialMovingAverage(new Dataset[] {
				new Dataset()
			},
			period);
		downMoves=new ExponentialMovingAverage(new Dataset[] {
				new Dataset()
			},
			period);

		oscillator=new ExponentialMovingAverage(new Dataset[] {
				new Dataset()
			},
			signalPeriod);

		// Starts at 1 because every bar reads datasets[3] of the bar before it.
		for (int i=1; i<datasets[0].size(); i++) {
			// Both moves start as the datasets[1] to datasets[2] spread or larger. Each leaf below
			// overrides exactly one of them, so the other keeps this starting value.
			upValue=((datasets[3].get(i-1)>0)?datasets[1].get(i)-datasets[2].get(i):Math.max(datasets[0].get(i)-datasets[3].get(i-1), datasets[1].get(i)-datasets[2].get(i)));
			downValue=((datasets[3].get(i-1)<0)?datasets[1].get(i)-datasets[2].get(i):Math.max(datasets[3].get(i-1)-datasets[0].get(i), datasets[1].get(i)-datasets[2].get(i)));
			if (datasets[3].get(i)==datasets[0].get(i)) {
				if ((datasets[1].get(i)-datasets[3].get(i))==(datasets[3].get(i)-datasets[2].get(i))) {
					if (datasets[3].get(i-1)>datasets[0].get(i)) {
						upValue=Math.max(datasets[1].get(i)-datasets[0].get(i), datasets[3].get(i)-datasets[2].get(i));
					} else {
						downValue=Math.max(datasets[0].get(i)-datasets[2].get(i), datasets[1].get(i)-datasets[3].get(i));
					}
				} else if (datasets[1].get(i)-datasets[3].get(i)>datasets[3].get(i)-datasets[2].get(i)) {
					if (datasets[3].get(i-1)<datasets[0].get(i)) {
						upValue=Math.max(datasets[1].get(i)-datasets[3].get(i-1), datasets[3].get(i)-datasets[2].get(i));
					} else {
						upValue=datasets[1].get(i)-datasets[0].get(i);
					}
				} else {
					if (datasets[3].get(i-1)>datasets[0].get(i)) {
						downValue=Math.max(datasets[3].get(i-1)-datasets[2].get(i), datasets[1].get(i)-datasets[3].get(i));
					} else {
						downValue=datasets[0].get(i)-datasets[2].get(i);
					}
				}
			} else if (datasets[3].get(i)<datasets[0].get(i)) {
				if (datasets[3].get(i-1)<datasets[0].get(i)) {
					upValue=Math.max(datasets[1].get(i)-datasets[3].get(i-1), datasets[3].get(i)-datasets[2].get(i));
				} else {
					upValue=Math.max(datasets[1].get(i)-datasets[0].get(i), datasets[3].get(i)-datasets[2].get(i));
				}
			} else {
				if (datasets[3].get(i-1)>datasets[0].get(i)) {
					downValue=Math.max(datasets[3].get(i-1)-datasets[2].get(i), datasets[1].get(i)-datasets[3].get(i));
				} else {
					downValue=Math.max(datasets[0].get(i)-datasets[2].get(i), datasets[1].get(i)-datasets[3].get(i));
				}
			}

			// Both moves are stored before the oscillator reads their last entries.
			upMoves.add(new double[] {
					upValue
				});
			downMoves.add(new double[] {
					downValue
				});

			// The averages emit nothing until warmed up, so backup[0] starts later than the input
			// and is shorter than it.
			if (upMoves.getData()[0]!=null&&upMoves.getData()[0].size()>0) {
				oscillator.add(new double[] {
						(upMoves.getData()[0].get(upMoves.getData()[0].size()-1)-
						 downMoves.getData()[0].get(downMoves.getData()[0].size()-1))
					});

				if (oscillator.getData()[0]!=null&&oscillator.getData()[0].size()>0) {
					backup[0].add(oscillator.getData()[0].get(oscillator.getData()[0].size()-1));
				}
			}
		}

		ready=true;
	}

	protected void computeLast() {
		double upValue;
		double downValue;

		ready=false;

		// Reads bar i-1, so two bars are needed; with both periods at least 1 the calculate
		// threshold ensures that.
		int i=datasets[0].size()-1;

		upValue=((datasets[3].get(i-1)>0)?datasets[1].get(i)-datasets[2].get(i):Math.max(datasets[0].get(i)-datasets[3].get(i-1), datasets[1].get(i)-datasets[2].get(i)));
		downValue=((datasets[3].get(i-1)<0)?datasets[1].get(i)-datasets[2].get(i):Math.max(datasets[3].get(i-1)-datasets[0].get(i), datasets[1].get(i)-datasets[2].get(i)));
		if (datasets[3].get(i)==datasets[0].get(i)) {
			if ((datasets[1].get(i)-datasets[3].get(i))==(datasets[3].get(i)-datasets[2].get(i))) {
				if (datasets[3].get(i-1)>datasets[0].get(i)) {
					upValue=Math.max(datasets[1].get(i)-datasets[0].get(i), datasets[3].get(i)-datasets[2].get(i));
				} else {
					downValue=Math.max(datasets[0].get(i)-datasets[2].get(i), datasets[1].get(i)-datasets[3].get(i));
				}
			} else if (datasets[1].get(i)-datasets[3].get(i)>datasets[3].get(i)-datasets[2].get(i)) {
				if (datasets[3].get(i-1)<datasets[0].get(i)) {
					upValue=Math.max(datasets[1].get(i)-datasets[3].get(i-1), datasets[3].get(i)-datasets[2].get(i));
				} else {
					upValue=datasets[1].get(i)-datasets[0].get(i);
				}
			} else {
				if (datasets[3].get(i-1)>datasets[0].get(i)) {
					downValue=Math.max(datasets[3].get(i-1)-datasets[2].get(i), datasets[1].get(i)-datasets[3].get(i));
				} else {
					downValue=datasets[0].get(i)-datasets[2].get(i);
				}
			}
		} else if (datasets[3].get(i)<datasets[0].get(i)) {
			if (datasets[3].get(i-1)<datasets[0].get(i)) {
				upValue=Math.max(datasets[1].get(i)-datasets[3].get(i-1), datasets[3].get(i)-datasets[2].get(i));
			} else {
				upValue=Math.max(datasets[1].get(i)-datasets[0].get(i), datasets[3].get(i)-datasets[2].get(i));
			}
		} else {
			if (datasets[3].get(i-1)>datasets[0].get(i)) {
				downValue=Math.max(datasets[3].get(i-1)-datasets[2].get(i), datasets[1].get(i)-datasets[3].get(i));
			} else {
				downValue=Math.max(datasets[0].get(i)-datasets[2].get(i), datasets[1].get(i)-datasets[3].get(i));
			}
		}

		// A replaced bar overwrites the last entry of every series instead of appending, so all
		// lengths stay as they were.
		if (lastAdded) {
			upMoves.replaceLast(new double[] {
					upValue
				});
			downMoves.replaceLast(new double[] {
					downValue
				});

			if (upMoves.getData()[0]!=null&&upMoves.getData()[0].size()>0) {
				oscillator.replaceLast(new double[] {
						(upMoves.getData()[0].get(upMoves.getData()[0].size()-1)-
						 downMoves.getData()[0].get(downMoves.getData()[0].size()-1))
					});

				if (oscillator.getData()[0]!=null&&oscillator.getData()[0].size()>0) {
					backup[0].setLast(oscillator.getData()[0].get(oscillator.getData()[0].size()-1));
				}
			}
		} else {
			upMoves.add(new double[] {
					upValue
				});
			downMoves.add(new double[] {
					downValue
				});

			if (upMoves.getData()[0]!=null&&upMoves.getData()[0].size()>0) {
				oscillator.add(new double[] {
						(upMoves.getData()[0].get(upMoves.getData()[0].size()-1)-
						 downMoves.getData()[0].get(downMoves.getData()[0].size()-1))
					});

				if (oscillator.getData()[0]!=null&&oscillator.getData()[0].size()>0) {
					backup[0].add(oscillator.getData()[0].get(oscillator.getData()[0].size()-1));
				}
			}
		}

		ready=true;
	}


	@Override
	public void configure(Vector params) {
		// Index order matches getParameters: period first, then signalPeriod.
		period=ParamDescriptor.getInt(params, 0);
		signalPeriod=ParamDescriptor.getInt(params, 1);


		ready=false;
		// With too few bars recompute does nothing and ready stays false.
		recompute();
	}

	@Override
	public java.util.Vector getParameters() {
		Vector params=new Vector();

		// Each entry holds a default (20, then 5) and the current value, both limited to 1 or
		// more.
		params.addElement(new ParamDescriptor(messages.getText(LabelKeys.PERIOD),
										new IntRange(20,
														   1,
														   Integer.MAX_VALUE),
										new IntRange(period,
														   1,
														   Integer.MAX_VALUE)));
		params.addElement(new ParamDescriptor(messages.getText(LabelKeys.SIGNAL_PERIOD),
										new IntRange(5,
														   1,
														   Integer.MAX_VALUE),
										new IntRange(signalPeriod,
														   1,
														   Integer.MAX_VALUE)));


		return params;
	}
}
