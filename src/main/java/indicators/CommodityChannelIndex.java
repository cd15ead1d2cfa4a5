package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class CommodityChannelIndex extends Calculator {
	private int period;
	private SimpleMovingAverage typicalSeries;

	/**
	 * period is set before reset, which receives the raw input.
	 */
	public CommodityChannelIndex(Dataset[] datasets, int period) {
		this.period=period;

		backup=new Dataset[1];
		reset(datasets);
	}

	protected void computeAll() {
		ready=false;

		double[] arrTypicalSeries=typicalSeries.getData()[0].toArray();

		double meanD;
		backup[0]=new Dataset(arrTypicalSeries.length);
		// Entry i of the moving average covers inputs i to i+period-1, so it is compared with
		// input i+period-1. Example with period 3 and sums 27, 30, 33: mean 30, mean deviation 2,
		// value 3/(0.015*2) = 100.
		for (int i=0; i<arrTypicalSeries.length; i++) {
			meanD=0;
			for (int j=i; j<period+i; j++) {
				meanD+=Math.abs(arrTypicalSeries[i]-datasets[0].get(j));
			}
			meanD=meanD/period;

			// A flat window has zero deviation, so 0 is written instead of dividing by it.
			if (meanD!=0) {
				backup[0].add((datasets[0].get(i+period-1)-
							   arrTypicalSeries[i])/(0.015*meanD));
			} else {
				backup[0].add(0);
			}
		}

		ready=true;
	}

	protected void computeLast() {

		ready=false;

		double[] arrTypicalSeries=typicalSeries.getData()[0].toArray();

		int i=arrTypicalSeries.length-1;

		double meanD=0;
		for (int j=i; j<period+i; j++) {
			meanD+=Math.abs(arrTypicalSeries[i]-datasets[0].get(j));
		}
		meanD=meanD/period;

		if (lastAdded) {
			if (meanD!=0) {
				backup[0].setLast((datasets[0].get(i+period-1)-
								   arrTypicalSeries[i])/(0.015*meanD));
			} else {
				backup[0].setLast(0);
			}
		} else {
			if (meanD!=0) {
				backup[0].add((datasets[0].get(i+period-1)-
							   arrTypicalSeries[i])/(0.015*meanD));
			} else {
				backup[0].add(0);
			}
		}

		ready=true;
	}

	@Override
	protected void calculate(double[] values) {
		// The moving average is updated first because both compute methods read it.
		if (lastAdded) {
			typicalSeries.replaceLast(values);
		} else {
			typicalSeries.add(values);
		}

		if (typicalSeries.getData()!=null&&period>0) {
			if (datasets[0].size()-period>0) {
				computeAll();

			} else if (datasets[0].size()-period==0) {
				if (lastAdded) {
					computeLast();
				} else {
					computeAll();
				}
			}
		}
	}

	@Override
	protected void recompute() {
		typicalSeries=new SimpleMovingAverage(datasets, period);
		if (datasets[0].size()-period>=0&&period>0&&typicalSeries.getData()!=null) {
			computeAll();
		}
	}

	@Override
	public void add(double[] values) {
		super.add(new double[] {
				values[0]+values[1]+values[2]
			});
	}

	/**
	 * Every bar is reduced to the sum of its first three values, as in add and replaceLast, so
	 * history and live bars agree. Using the sum rather than its average leaves the index
	 * unchanged, since the deviation and the mean deviation scale alike.
	 */
	@Override
	public void reset(Dataset[] datasets) {
		Dataset calcClose=new Dataset(datasets[0].size());
		for (int i=0; i<datasets[0].size(); i++) {
			calcClose.add(datasets[0].get(i)+
						  datasets[1].get(i)+
						  datasets[2].get(i));
		}

		super.reset(new Dataset[] {
						calcClose
					});
	}

	@Override
	public void replaceLast(double[] values) {
		super.replaceLast(new double[] {
				values[0]+values[1]+values[2]
			});
	}


	@Override
	public void configure(Vector params) {
		period=ParamDescriptor.getInt(params, 0);
		if (typicalSeries!=null) {
			typicalSeries.configure(params);
		}

		ready=false;
		recompute();
	}

	@Override
	public java.util.Vector getParameters() {
		Vector params=new Vector();

		// A single value, the current period, with a minimum of 2.
		params.addElement(new ParamDescriptor(messages.getText(LabelKeys.CCI_PERIOD),
										new IntRange(period,
														   2,
														   Integer.MAX_VALUE)));

		return params;
	}
}
