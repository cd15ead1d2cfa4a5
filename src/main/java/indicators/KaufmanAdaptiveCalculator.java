/*
 * Writes to backup[0] a simple average of datasets[0] whose length adapts per bar, starting at bar
 * shortPeriod + longPeriod − 1, the first with enough history. computeAdaptiveIndex scores how far
 * the recent changes sit within their recent range and keeps the last shortPeriod scores in
 * ratioHistory. It then maps the newest score's place among them onto a length between
 * efficiencyPeriod and smoothingPeriod, which average uses. ratioHistory is shared state: reset
 * seeds it, and update rolls back one shift before revising a replaced bar.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class KaufmanAdaptiveCalculator extends Calculator
{
  private int shortPeriod;
  private int longPeriod;
  private int smoothingPeriod;
  private int efficiencyPeriod;

  private List ratioHistory;
  private Object droppedRatio;

  public KaufmanAdaptiveCalculator(Dataset[] inputs, int shortLength, int longLength, int efficiencyLength, int smoothingLength)
  {
    super();
    shortPeriod = shortLength;
    longPeriod = longLength;
    efficiencyPeriod = efficiencyLength;
    smoothingPeriod = smoothingLength;

    backup = new Dataset[1];
    reset(inputs);
  }

  @Override
  protected void calculate(double[] values)
  {
    if (datasets[0].size() > shortPeriod + longPeriod) {
      update();
    } else if (datasets[0].size() == shortPeriod + longPeriod) {
      if (lastAdded)
        update();
      else
        reset();
    }
  }

  @Override
  protected void recompute()
  {
    if (datasets[0].size() >= shortPeriod + longPeriod - 1)
      reset();
  }

  /**
   * Reads datasets[0] back to index − (window − 1) − steps, so index must be at least window +
   * steps − 1.
   */
  private int computeAdaptiveIndex(int index, int window, int steps, int minPeriod, int maxPeriod)
  {
    int j;
    int i;
    double result = 0;

    double other = maxPeriod - minPeriod;

    for (j = 1; j <= steps; j++) {
      double value = datasets[0].get(index) - datasets[0].get(index - j);
      double min = value;
      double max = value;

      for (i = 1; i < window; i++) {
        value = datasets[0].get(index - i) - datasets[0].get(index - i - j);
        if (min > value)
          min = value;
        if (max < value)
          max = value;
      }

      // Scales the current lag-j change into 0..1 within that lag's window; with min −2, max 4 and
      // a change of 1 this adds (1 + 2) / 6 = 0.5.
      value = datasets[0].get(index) - datasets[0].get(index - j) - min;
      value /= max - min;
      result += value;
    }
    // Removing first keeps ratioHistory at exactly window entries, which the loop below reads by
    // index. update undoes the previous shift before it revises the newest bar.
    droppedRatio = ratioHistory.remove(0);
    ratioHistory.add(new Double(result));

    double min = ((Double)ratioHistory.get(0)).doubleValue();
    double max = min;

    for (i = 1; i < window; i++) {
      double value = ((Double)ratioHistory.get(i)).doubleValue();
      if (min > value)
        min = value;
      if (max < value)
        max = value;
    }

    // Maps the newest score linearly between the history's min and max; with minPeriod 3,
    // maxPeriod 6, scores ranging 0.5 to 2.5 and a result of 1.5 this gives 3 + round(0.5 × 3) =
    // 5.
    int period = (int)(minPeriod + Math.round((result - min) / (max - min) * other));

    return period;
  }

  private double average(Dataset data, int end, int count)
  {
    // A length of 0, reachable because the parameter ranges allow 0, yields 0 instead of a
    // division.
    if (count == 0) {
      return 0.0D;
    }
    double sum = 0.0D;
    for (int j = 0; j < count; j++) {
      sum += data.get(end - j);
    }
    return sum / count;
  }

  protected void reset()
  {
    ready = false;

    backup[0] = new Dataset();

    // Seeding with shortPeriod zeros gives ratioHistory exactly window entries before the first
    // remove and add.
    ratioHistory = new ArrayList();
    int i;
    for (i = 1; i <= shortPeriod; i++) {
      ratioHistory.add(new Double(0.0D));
    }
    for (i = shortPeriod + longPeriod - 1; i < datasets[0].size(); i++) {
      int period = computeAdaptiveIndex(i, shortPeriod, longPeriod, efficiencyPeriod, smoothingPeriod);
      backup[0].add(average(datasets[0], i, period));
    }

    ready = true;
  }

  protected void update()
  {
    ready = false;

    int i = datasets[0].size() - 1;

    // The replaced bar already shifted ratioHistory once; removing its score and restoring
    // droppedRatio returns the list to its earlier state so the bar is not counted twice.
    if (lastAdded) {
      ratioHistory.remove(ratioHistory.size() - 1);
      ratioHistory.add(0, droppedRatio);
    }

    int period = computeAdaptiveIndex(i, shortPeriod, longPeriod, efficiencyPeriod, smoothingPeriod);

    if (lastAdded)
      backup[0].setLast(average(datasets[0], i, period));
    else {
      backup[0].add(average(datasets[0], i, period));
    }

    ready = true;
  }

  @Override
  public void configure(Vector params) {
    shortPeriod = ParamDescriptor.getInt(params, 0);
    longPeriod = ParamDescriptor.getInt(params, 1);
    efficiencyPeriod = ParamDescriptor.getInt(params, 2);
    smoothingPeriod = ParamDescriptor.getInt(params, 3);

    ready = false;
    recompute();
  }

  @Override
  public Vector getParameters() {
    Vector vector = new Vector();
    vector.addElement(new ParamDescriptor(messages.getText(LabelKeys.PERIOD), new IntRange(
      20, 1, Integer.MAX_VALUE), new IntRange(shortPeriod, 1, Integer.MAX_VALUE)));
    vector.addElement(new ParamDescriptor(messages.getText(LabelKeys.LONG_PERIOD), new IntRange(
      3, 1, Integer.MAX_VALUE), new IntRange(longPeriod, 1, Integer.MAX_VALUE)));
    vector.addElement(new ParamDescriptor(messages.getText(LabelKeys.EFFICIENCY_PERIOD), new IntRange(
      3, 0, Integer.MAX_VALUE), new IntRange(efficiencyPeriod, 0, Integer.MAX_VALUE)));
    vector.addElement(new ParamDescriptor(messages.getText(LabelKeys.SMOOTHING_PERIOD), new IntRange(
      6, 0, Integer.MAX_VALUE), new IntRange(smoothingPeriod, 0, Integer.MAX_VALUE)));
    return vector;
  }
}
