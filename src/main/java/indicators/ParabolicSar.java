package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Parabolic Sar (Stop & Reverse) indicator
 *
 */
public class ParabolicSar extends Calculator
{
	// parameters
	private double accelerationStep;

	// result variables
	private Dataset sarValues;
	private int startIndex;

	// algorithm variables
  private double sar;
	private double prevHigh;
	private double prevLow;
	private double highestHigh;
	private double lowestLow;
	private double accelFactor;
	private byte trend;
	private byte prevTrend;

	// latest calculation results
	private double savedSar;
	private double savedHigh;
	private double savedLow;
	private double savedHighest;
	private double savedLowest;
	private double savedAccelFactor;
	private byte savedTrend;
  private byte savedPrevTrend;

	/**
	 * @param accelerationStep defines the pace of change in the indicator values
	 */
	public ParabolicSar(Dataset[] datasets, double accelerationStep)
	{
    super();
		this.accelerationStep = accelerationStep;
		this.backup = new Dataset[2];
		this.reset(datasets);
	}

	@Override
	protected void calculate(double[] data)
	{
		// trend is 0 until a starting bar is found, and again after a failed search, so every new
		// bar retries the full calculation until one exists.
		if((this.datasets[0].size() > 1) && (this.trend == 0))
			this.calculateAll();
		else if(this.datasets[0].size() == 2)
			if(this.lastAdded)
				this.calculateLatest();
			else
				this.calculateAll();
		else if(this.datasets[0].size() > 2)
			this.calculateLatest();
	}

	@Override
	protected void recompute()
	{
		if(this.datasets[0].size() > 1)
			this.calculateAll();
	}

  @Override
  public Dataset[] getData()
  {
      // Created on the first call. Later calls update the same entry.
      if(this.backup[1] == null)
      {
          // the second dataset holds the index of the first trend point
          this.backup[1] = new Dataset();
          this.backup[1].add((double)this.startIndex);
      }
      else
      {
          this.backup[1].setLast((double)this.startIndex);
      }
      return this.backup;
  }

	protected void calculateAll()
	{
		this.ready = false;

		this.trend = 0;
    Dataset high = this.datasets[0];
		Dataset low = this.datasets[1];
    int count = high.size();

		// The factor starts at accelerationStep and is reset to it at each reversal.
		this.accelFactor = this.accelerationStep;

		// find a first point with a trend
		this.startIndex = 1;
		// Up trend: high and low both strictly above the previous bar. Down trend: both strictly
		// below. The down test is written with !(>=), so a NaN comparison also counts as below.
		// Bars matching neither test are skipped.
		while(this.startIndex < count)
		{
			if((high.get(this.startIndex) > high.get(this.startIndex-1)) &&
			   (low.get(this.startIndex) > low.get(this.startIndex-1)))
			{
				this.trend = 1;
				break;
			}
			else if(!(high.get(this.startIndex) >= high.get(this.startIndex-1)) &&
					!(low.get(this.startIndex) >= low.get(this.startIndex-1)))
			{
				this.trend = -1;
				break;
			}

			this.startIndex++;
		}

		// what if no point was found?
		// we can't count any indicator values
		if(this.startIndex+1 > count)
		{
			// No trend bar was found, so trend goes back to 0, ready stays false and backup[0]
			// keeps its old values.
			this.trend = 0;
			return;
		}
		else
		{
			// start from the first bar
			this.highestHigh = high.get(0);
			this.lowestLow = low.get(0);

			// find initial highest high and lowest low
			for(int i = 1; i < this.startIndex+1; i++)
			{
				// update if necessary
				if(high.get(i) > this.highestHigh)
				{
					this.highestHigh = high.get(i);
				}
				if(low.get(i) < this.lowestLow)
				{
					this.lowestLow = low.get(i);
				}
			}
		}

		// initialize values array
		this.sarValues = new Dataset(count-this.startIndex);
		this.backup[0] = this.sarValues;

		// the first value depends on the trend direction
		if(this.trend < 0)
		{
			this.sarValues.add(this.highestHigh);
		}
		else
		{
			this.sarValues.add(this.lowestLow);
		}

		// initialize prev values
		this.sar = this.sarValues.get(0);

		this.prevTrend = this.trend;
		this.prevHigh = high.get(this.startIndex);
		this.prevLow = low.get(this.startIndex);

		// loop through
		for(int i = this.startIndex + 1; i < count; i++)
		{
			// calc or incr
			double h = high.get(i);
			double l = low.get(i);

			double ret = 0;

			// update highest high and lowest low
			if(h > this.highestHigh)
			{
				this.highestHigh = h;
			}
			if(l < this.lowestLow)
			{
				this.lowestLow = l;
			}

			// see if should change trend (accel fact should reset)
			if(this.trend == 1)
			{
				// An up trend flips when the low touches or crosses the SAR, and a down trend when
				// the high does. The extremes were updated first, so a new trend starts from an
				// extreme that includes this bar.
				if(l <= this.sar)
				{
					this.trend = -1;
				}
			}
			else
			{
				if(h >= this.sar)
				{
					this.trend = 1;
				}
			}

			// is the SAR falling or rising?
			if(this.trend == 1)
			{
				if(this.prevTrend != 1)
				{
					// must be the new trend start,
					// use old lowest low for sar
					ret = this.lowestLow;

					// also reset accel factor and
					// the high and low to the current bar
					this.accelFactor = this.accelerationStep;
					// The extremes restart at the current bar, so the new trend tracks only its
					// own bars.
					this.lowestLow = l;
					this.highestHigh = h;
				}
				else
				{
					// sar rising
					ret = this.sar + this.accelFactor * (this.highestHigh-this.sar);

					// increase accel factor if price rose
					if((this.highestHigh > this.prevHigh) && (this.accelFactor < 0.2))
					{
						// The factor grows by accelerationStep per new extreme and is capped at
						// 0.2. A step of 0.02 climbs 0.04, 0.06 and so on up to 0.2. A step of
						// 0.15 goes 0.15, then 0.2.
						this.accelFactor += Math.min(this.accelerationStep,
													 0.2 - this.accelFactor);
					}
				}

				// ensure sar doesn't pass the current low
				if(ret > l)
					ret = l;

				// ensure sar doesn't pass the last low
				if(ret > this.prevLow)
					ret = this.prevLow;
			}
			else
			{
				if(this.prevTrend != -1)
				{
					// must be the new trend start,
					// use old highest high for sar
					ret = this.highestHigh;

					// also reset accel factor, high and low
					this.accelFactor = this.accelerationStep;
					this.lowestLow = l;
					this.highestHigh = h;
				}
				else
				{
					// sar falling
					ret = this.sar + this.accelFactor * (this.lowestLow-this.sar);

					// increase accel factor if price fell
					if((this.lowestLow < this.prevLow) && (this.accelFactor < 0.2))
					{
						this.accelFactor += Math.min(this.accelerationStep,
													 0.2 - this.accelFactor);
					}
				}

				// ensure sar doesn't pass the current high
				if(ret < h)
					ret = h;

				// ensure sar doesn't pass the last high
				if(ret < this.prevHigh)
					ret = this.prevHigh;
			}

			// store the value
			this.sarValues.add(ret);

			// note the latest calculation for next time
			if(i == count - 2)
			{
				// This holds the state after the second-to-last bar, so calculateLatest can
				// recompute a revised last bar from it.
				this.savedSar = ret;
				this.savedHigh = h;
				this.savedHighest = this.highestHigh;
				this.savedLow = l;
				this.savedLowest = this.lowestLow;
				this.savedAccelFactor = this.accelFactor;
				this.savedTrend = this.trend;
        // trend is used here because prevTrend is set to it at the end of this iteration.
        this.savedPrevTrend = this.trend;
			}

			// pre-calc pre-vars
			this.sar = ret;
			this.prevHigh = h;
			this.prevLow = l;
      this.prevTrend = this.trend;
		}

		this.ready = true;
	}

	protected void calculateLatest()
	{
		this.ready = false;

		// restore or save variables used in calculations
		if(this.lastAdded)
		{
			// A revised bar restores the state from before it and replaces its value. Otherwise
			// the current state is saved first. Either way, the saved fields end up holding the
			// state before the newest bar.
			this.sar = this.savedSar;
			this.prevHigh = this.savedHigh;
			this.highestHigh = this.savedHighest;
			this.prevLow = this.savedLow;
			this.lowestLow = this.savedLowest;
			this.accelFactor = this.savedAccelFactor;
			this.trend = this.savedTrend;
			this.prevTrend = this.savedPrevTrend;
		}
		else
		{
			this.savedSar = this.sar;
			this.savedHigh = this.prevHigh;
			this.savedHighest = this.highestHigh;
			this.savedLow = this.prevLow;
			this.savedLowest = this.lowestLow;
			this.savedAccelFactor = this.accelFactor;
			this.savedTrend = this.trend;
			this.savedPrevTrend = this.prevTrend;
		}

    Dataset high = this.datasets[0];
		Dataset low = this.datasets[1];

		int i = high.size() - 1;

		// calc or incr
		double h = high.get(i);
		double l = low.get(i);

		double ret = 0;

		// update highest high and lowest low
		if(h > this.highestHigh)
		{
			this.highestHigh = h;
		}
		if(l < this.lowestLow)
		{
			this.lowestLow = l;
		}

		// see if should change trend (accel fact should reset)
		if(this.trend == 1)
		{
			if(l <= this.sar)
			{
				this.trend = -1;
			}
		}
		else
		{
			if(h >= this.sar)
			{
				this.trend = 1;
			}
		}

		// is the SAR falling or rising?
		if(this.trend == 1)
		{
			if(this.prevTrend != 1)
			{
				// must be the new trend start,
				// use old lowest low for sar
				ret = this.lowestLow;

				// also reset accel factor and
				// the high and low to the current bar
				this.accelFactor = this.accelerationStep;
				this.lowestLow = l;
				this.highestHigh = h;
			}
			else
			{
				// sar rising
				ret = this.sar + this.accelFactor * (this.highestHigh-this.sar);

				// increase accel factor if price rose
				if((this.highestHigh > this.prevHigh) && (this.accelFactor < 0.2))
				{
					this.accelFactor += Math.min(this.accelerationStep,
												 0.2 - this.accelFactor);
				}
			}

			// ensure sar doesn't pass the current low
			if(ret > l)
				ret = l;

			// ensure sar doesn't pass the last low
			if(ret > this.prevLow)
				ret = this.prevLow;
		}
		else
		{
			if(this.prevTrend != -1)
			{
				// must be the new trend start,
				// use old highest high for sar
				ret = this.highestHigh;

				// also reset accel factor, high and low
				this.accelFactor = this.accelerationStep;
				this.lowestLow = l;
				this.highestHigh = h;
			}
			else
			{
				// sar falling
				ret = this.sar + this.accelFactor * (this.lowestLow-this.sar);

				// increase accel factor if price fell
				if((this.lowestLow < this.prevLow) && (this.accelFactor < 0.2))
				{
					this.accelFactor += Math.min(this.accelerationStep,
												 0.2 - this.accelFactor);
				}
			}

			// ensure sar doesn't pass the current high
			if(ret < h)
				ret = h;

			// ensure sar doesn't pass the last high
			if(ret < this.prevHigh)
				ret = this.prevHigh;
		}

		// store the value
		if(this.lastAdded)
			this.sarValues.setLast(ret);
		else
			this.sarValues.add(ret);

		// pre-calc pre-vars
		this.sar = ret;
		this.prevHigh = h;
		this.prevLow = l;
		this.prevTrend = this.trend;

		this.ready = true;
	}

	@Override
	public void configure(Vector newParams)
	{
		this.accelerationStep = ParamDescriptor.getDouble(newParams, 0);
		this.ready = false;
		this.recompute();
	}

	@Override
	public Vector getParameters()
	{
		Vector vecParam = new Vector();
		// The upper bound of 0.2 matches the acceleration cap used in the calculations.
		vecParam.addElement(new ParamDescriptor(messages.getText(LabelKeys.accelerationStep),
			new DoubleRange(this.accelerationStep, Double.NEGATIVE_INFINITY, 0.2)));
		return vecParam;
	}
}
