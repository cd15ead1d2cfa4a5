package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * For each bar from period on, this gives how far datasets[0] lies from its rolling mean, in
 * standard deviations, scaled by multiplier / 3.
 */
public class VolatilityAdjustedAverage extends Calculator {

  private int period;

  private int multiplier;

  private SimpleMovingAverage window;

  private double runningSum = 0;

  private double previousValue;

  public VolatilityAdjustedAverage(Dataset[] data, int period, int multiplier) {
    this.period = period;
    this.multiplier = multiplier;
    backup = new Dataset[1];
    reset(data);
  }

  @Override
  public Dataset[] getData() {
    return backup;
  }

  @Override
  protected void calculate(double[] v) {

    // The window must take the new or edited bar before any value is computed, because
    // standardDeviation reads its mean from it.
    if (lastAdded) {
      window.replaceLast(v);
    }

    else {
      window.add(v);
    }

    // At exactly period bars computeAll outputs nothing, since its loop starts at index period.
    // Values begin with the next bar.
    if ((datasets[0].size() > period)) {
      updateLast();
    }

    else if (datasets[0].size() == period) {
      computeAll();
    }

  }

  /**
   * Rebuilds the window buffer and recomputes all values
   */
  @Override
  public void recompute() {
    window = new SimpleMovingAverage(new Dataset[]{datasets[0]}, period);

    if (datasets[0].size() >= period) {
      computeAll();
    }

  }

  /**
   * Computes the values over all available bars
   */
  protected void computeAll() {
    ready = false;
    double Value;
    backup[0] = new Dataset();
    previousValue = 0;
    runningSum = 0;
    for (int index = period; index < datasets[0].size(); index++) {
      Value = computeValue(datasets[0], index, period, multiplier, previousValue);
      backup[0].add(Value);
      previousValue = Value;
    }
    ready = true;
  }

  /**
   * Updates or appends the value for the last bar
   */
  protected void updateLast() {
    ready = false;
    double Value;
    Value = computeValue(datasets[0], (datasets[0].size() - 1),
        period, multiplier, previousValue);

    if (lastAdded) {
      backup[0].setLast(Value);
    }

    else {
      backup[0].add(Value);
    }

    previousValue = Value;

    ready = true;
  }

  /**
   * Distance of the value at pos from its rolling mean, in standard
   * deviations, divided by 3 and scaled by stdd. Returns lastValue when
   * the deviation is zero.
   */
  private double computeValue(Dataset data, int pos, int n, int stdd, double lastValue) {
    double value = 0;
    double SD;
    double SUM;
    double x;
    x = data.get(pos);
    SD = standardDeviation(data, pos, n, 1);
    // The running sum must advance on every bar
    SUM = rollingMean(data, pos, n);

    // Example: x 12, mean 10, SD 2 and multiplier 3 give (2 / 2) / 3 * 3 = 1.
    value = (SD == 0.0D) ? lastValue : (((x - SUM) / SD) / 3.0D * stdd);
    return value;
  }

  /**
   * Mean of the n values ending at pos, kept as a running sum
   */
  private double rollingMean(Dataset data, int pos, int n) {

    // A full re-sum happens on the first output bar (pos == n) and on every edit of the last bar,
    // where sliding would count that bar twice. Otherwise the sum slides: with n 3, pos 4 adds bar
    // 4 and drops bar 1. Sliding relies on the previous call having been for pos - 1.
    if ((pos - n + 1 == 1) || lastAdded) {
      runningSum = 0;
      for (int i = 0; i < n; i++) {
        runningSum += data.get(pos - i);
      }

    }

    else {
      runningSum += data.get(pos) - data.get(pos - n);
    }

    return (n > 0) ? (runningSum / n) : 0;
  }

  /**
   * Standard deviation of the n values ending at pos around the window's
   * mean; divides by n when stdd is 1, else by n - 1
   */
  private double standardDeviation(Dataset data,
      int pos, int n, int stdd) {
    int m = 0;
    double rollingMean;
    double aDiff;
    double Sum;
    double stdDev = 0;
    // computeValue always passes 1, so the divisor here is n. The m > 0 check guards an n of 0.
    m = (stdd == 1) ? n : (n - 1);

    if (m > 0) {
      // The mean is read from the window at pos - n + 1, not from runningSum.
      rollingMean = window.getData()[0].get(pos - n + 1);
      Sum = 0;
      for (int i = 0; i < n; i++) {
        aDiff = Math.abs(data.get(pos - i) - rollingMean);
        Sum += Math.pow(aDiff, 2);
      }

      stdDev = Math.sqrt(Sum / m);
    }

    return stdDev;
  }

  @Override
  public void configure(Vector param) {
    period = ParamDescriptor.getInt(param, 0);
    multiplier = ParamDescriptor.getInt(param, 1);
    ready = false;
    recompute();
  }

  @Override
  public Vector getParameters() {
    Vector v = new Vector();
    v.addElement(new ParamDescriptor(messages.getText(LabelKeys.STD_DEV_PERIOD), new IntRange(period, 1, Integer.MAX_VALUE)));
    v.addElement(new ParamDescriptor(messages.getText(LabelKeys.MULTIPLIER), new IntRange(multiplier, 0, Integer.MAX_VALUE)));
    return v;
  }
}
