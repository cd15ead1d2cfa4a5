/*
 * Computes a trailing band that switches sides of datasets[2], splitting it into upperValues and
 * lowerValues, which getData exposes as backup[0] and backup[1]. For each bar, bandAt uses a
 * smoothed true range times multiplier as the band width, holds the extreme datasets[2] value
 * since the last flip as a stop, and offsets the band from that stop. The trend flips when
 * datasets[2] crosses the band. previousAverage, the stops and trend carry from one bar to the
 * next, and restoreOrSaveState snapshots them so a replaced bar restarts from the same state.
 * calculate feeds each new value into the two EMA buffers before the band is computed.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class PriceChannelCalculator extends Calculator
{
  private Dataset lowerValues;
  private Dataset upperValues;
  private ExponentialMovingAverage highBuffer;
  private ExponentialMovingAverage lowBuffer;
  private int period;
  private double multiplier;

  private double rangeAverage;
  private double bandWidth;
  private double upperStop;
  private double lowerStop;
  private double bandValue;
  private int trend;
  private double previousAverage;

  private int savedIndex = -1;
  private double savedAverage;
  private double savedUpperStop;
  private double savedLowerStop;
  private int savedTrend;

  private double highValue;
  private double lowValue;
  private double closeValue;

  private double highWindowed;
  private double lowWindowed;

  public PriceChannelCalculator(Dataset[] inputs, int length, double factor)
  {
    super();
    period = length;
    multiplier = factor;

    backup = new Dataset[2];
    reset(inputs);
  }


  @Override
  protected void calculate(double[] values)
  {
    if (lastAdded) {
      highBuffer.replaceLast(new double[]{values[0]});
      lowBuffer.replaceLast(new double[]{values[1]});
    } else {
      highBuffer.add(new double[]{values[0]});
      lowBuffer.add(new double[]{values[1]});
    }

    if (datasets[0].size() > period)
      update();
    else if (datasets[0].size() == period)
      if (!lastAdded)
        reset();
      else
        update();
  }

  @Override
  public Dataset[] getData()
  {
    // Copies the current output references on each call, because reset replaces upperValues and
    // lowerValues with new Datasets.
    backup[0] = upperValues;
    backup[1] = lowerValues;
    return backup;
  }

  @Override
  public void recompute()
  {
    // The buffers are rebuilt before reset because bandAt reads their output at every bar.
    highBuffer = new ExponentialMovingAverage(new Dataset[]{datasets[0]}, period - 1);
    lowBuffer = new ExponentialMovingAverage(new Dataset[]{datasets[1]}, period - 1);

    if (datasets[0].size() >= period)
      reset();
  }

  protected void reset()
  {
    ready = false;
    upperValues = new Dataset();
    lowerValues = new Dataset();
    rangeAverage = 0.0D;
    bandWidth = 0.0D;
    upperStop = 0.0D;
    lowerStop = 0.0D;
    bandValue = 0.0D;

    trend = 1;

    previousAverage = 0.0D;
    // A savedIndex of −1 matches no bar, so the first bandAt call saves state rather than
    // restoring it.
    savedIndex = -1;
    highValue = 0.0D;
    lowValue = 0.0D;
    closeValue = 0.0D;
    highWindowed = 0.0D;
    lowWindowed = 0.0D;

    double[] result = new double[2];

    for (int i = period - 1; i < datasets[0].size(); i++) {
      result = bandAt(i);

      if ((result[0] != -1.0D) && (result[1] != -1.0D)) {
        upperValues.add(result[0]);
        lowerValues.add(result[1]);
      }
    }
    ready = true;
  }

  protected void update()
  {
    ready = false;

    double[] result = new double[2];

    result = bandAt(datasets[0].size() - 1);

    if ((result[0] != -1.0D) && (result[1] != -1.0D)) {
      if (lastAdded) {
        upperValues.setLast(result[0]);
        lowerValues.setLast(result[1]);
      } else {
        upperValues.add(result[0]);
        lowerValues.add(result[1]);
      }
    }

    ready = true;
  }

  private double smoothedAverage(int length, int index, double previous)
  {
    double result = 0.0D;

    // i is index − length + 2. Below 1 the result is 0, and at index length − 1, the first bar
    // reset visits, the raw true range seeds the average. After that, with length 10, previous 1.5
    // and range 2.5, the step gives (9 × 1.5 + 2.5) / 10 = 1.6.
    int i = index - (length - 1) + 1;

    if ((i < 1) || (length == 0)) {
      return result;
    }
    if (i == 1) {
      result = trueRange(index);
    }
    else
      result = ((length - 1) * previous + trueRange(index)) / length;
    return result;
  }

  public double trueRange(int index)
  {
    // Needs index ≥ 1, since it reads datasets[2] at the previous bar.
    double temp = datasets[2].get(index - 1);
    double high = datasets[0].get(index);
    double low = datasets[1].get(index);

    return (temp > high ? temp : high) - (temp < low ? temp : low);
  }

  public double highestOver(Dataset data, int end, int length)
  {
    // Starting from negative infinity lets any value win; an empty window returns it unchanged.
    double max = (-1.0F / 0.0F);
    for (int i = end - length + 1; i <= end; i++) {
      double value = data.get(i);
      if (value > max) {
        max = value;
      }
    }
    return max;
  }

  public double lowestOver(Dataset data, int end, int length)
  {
    double min = (1.0F / 0.0F);
    for (int i = end - length + 1; i <= end; i++) {
      double value = data.get(i);
      if (value < min) {
        min = value;
      }
    }
    return min;
  }

  // returns {upper, NaN} or {NaN, lower} depending on the side of the close; {-1, -1} when the close sits on the band
  private double[] bandAt(int index)
  {
    restoreOrSaveState(index);
    highValue = datasets[0].get(index);
    lowValue = datasets[1].get(index);
    closeValue = datasets[2].get(index);
    rangeAverage = smoothedAverage(period, index, previousAverage);
    bandWidth = (rangeAverage * multiplier);

    highWindowed = highBuffer.getData()[0].get(index - (period - 1) + 1);
    lowWindowed = lowBuffer.getData()[0].get(index - (period - 1) + 1);

    // The stops are initialized from the window only once, when index − period + 2 equals period,
    // that is at index 2 × period − 2 (8 for period 5). If both tests pass, the low branch runs
    // last and leaves trend at 0.
    if (index - (period - 1) + 1 == period) {
      upperStop = closeValue;
      lowerStop = closeValue;
      if (highValue >= highWindowed) {
        upperStop = highestOver(datasets[2], index, period);
        bandValue = (upperStop - bandWidth);
        trend = 1;
      }
      if (lowValue <= lowWindowed) {
        lowerStop = lowestOver(datasets[2], index, period);
        bandValue = (lowerStop + bandWidth);
        trend = 0;
      }
    }

    if (trend == 1) {
      if (closeValue > upperStop) {
        upperStop = closeValue;
      }
      bandValue = (upperStop - bandWidth);
      if (closeValue < bandValue) {
        trend = 0;
        lowerStop = closeValue;
        bandValue = (lowerStop + bandWidth);
      }
    }
    // A flip to 0 in the block above falls through here, so the new lower stop is checked in the
    // same call.
    if (trend == 0) {
      if (closeValue < lowerStop) {
        lowerStop = closeValue;
      }
      bandValue = (lowerStop + bandWidth);
      if (closeValue > bandValue) {
        trend = 1;
        upperStop = closeValue;
        bandValue = (upperStop - bandWidth);
      }
    }
    // smoothedAverage chains from this value, so each call continues from the previous index's
    // average, stops and trend.
    previousAverage = rangeAverage;

    if (closeValue > bandValue) {
      return new double[]{bandValue, (0.0F / 0.0F)};
    }
    if (closeValue < bandValue) {
      return new double[]{(0.0F / 0.0F), bandValue};
    }

    return new double[]{-1, -1};
  }

  private void restoreOrSaveState(int index)
  {
    // A repeat call for the same index means the bar is being replaced, so the state saved before
    // its first computation is restored and the recurrence is not applied twice.
    if (index == savedIndex) {
      previousAverage = savedAverage;
      upperStop = savedUpperStop;
      lowerStop = savedLowerStop;
      trend = savedTrend;
    } else {
      savedIndex = index;
      savedAverage = previousAverage;
      savedUpperStop = upperStop;
      savedLowerStop = lowerStop;
      savedTrend = trend;
    }
  }

  @Override
  public void configure(Vector params) {
    period = ParamDescriptor.getInt(params, 0);
    multiplier = ParamDescriptor.getDouble(params, 1);

    ready = false;
    recompute();
  }

  @Override
  public Vector getParameters() {
    Vector vector = new Vector();
    // A minimum period of 2 keeps the EMA length period − 1 at 1 or more.
    vector.addElement(new ParamDescriptor(messages.getText(LabelKeys.CHANNEL_PERIOD), new IntRange(
      period, 2, Integer.MAX_VALUE)));
    vector.addElement(new ParamDescriptor(messages.getText(LabelKeys.MULTIPLIER), new DoubleRange(
      multiplier, (-1.0F / 0.0F), Double.MAX_VALUE)));
    return vector;
  }
}
