/*
 * Computes Wilder's +DI, -DI and DX lines from three input series, which the true-range formula
 * treats as high, low and close. computeAll seeds the sums from the first period bar pairs, then
 * applies Wilder smoothing to every later bar. updateLast extends or rewrites only the final
 * entry. calculate chooses between the two by bar count and by lastAdded, which marks a replaced
 * rather than an appended bar. updateLast depends on the running sums and their previous-bar
 * copies that computeAll leaves behind.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class DirectionalIndicator extends Calculator {

  /**
   * Smoothed +DM sum as it stood before the newest bar. updateLast restarts from it when that bar
   * is replaced, so the bar is never counted twice.
   */
  private double previousPlusSum;

  private double plusSum;

  private double previousMinusSum;

  private double minusSum;

  /**
   * Previous-bar copy of trueRangeSum, used the same way as previousPlusSum.
   */
  private double previousTrueRange;

  private double trueRangeSum;

  private int period;

  /**
   * Holds one entry per bar from bar period onward; entry k belongs to bar k + period.
   */
  private Dataset plusDi;

  private Dataset minusDi;

  private Dataset dx;

  //
  // Constructor
  //

  public DirectionalIndicator(Dataset[] data, int period) {
    this.period = period;
    // Needs three slots before any computeAll call writes DX, -DI and +DI into it.
    backup = new Dataset[3];
    reset(data);
  }

  @Override
  protected void calculate(double[] v) {

    // Once past period + 2 bars, each call only extends or rewrites the last entry. With fewer
    // bars nothing is produced.
    if ((datasets[0].size() > (period + 2))) {
      updateLast();
    }

    else if (datasets[0].size() == (period + 2)) {
      // At exactly period + 2 bars, a replaced bar is handled as a rewrite of the last entry,
      // while an appended bar triggers a full build.
      if (lastAdded == true) {
        updateLast();
      }

      else {
        computeAll();
      }
    }

  }

  /**
   * Complete re-computation once enough bars are available
   */
  @Override
  protected void recompute() {

    if (datasets[0].size() >= (period + 2)) {
      computeAll();
    }

  }

  /**
   * Computes +DI, -DI and DX over all available bars
   */
  protected void computeAll() {
    ready = false;
    double tempTrueRange;
    double highDiff;
    double lowDiff;
    double plusDM;
    double minusDM;
    // Cleared so that a rebuild after configure or recompute starts from zero, not from the old
    // totals.
    trueRangeSum = 0;
    minusSum = 0;
    plusSum = 0;
    plusDi = new Dataset();
    minusDi = new Dataset();
    dx = new Dataset();
    // This slot order fixes where each series lives: DX first, then -DI, then +DI.
    backup[0] = dx;
    backup[1] = minusDi;
    backup[2] = plusDi;
    for (int i = 0; i < period; i++) {
      highDiff = datasets[0].get(i + 1) - datasets[0].get(i);
      lowDiff = datasets[1].get(i) - datasets[1].get(i + 1);
      plusDM = 0;
      minusDM = 0;
      // Only the larger of the up-move and down-move counts. A tie goes to the down branch: if
      // both are 2, minusDM is 2 and plusDM is 0.
      if (highDiff > lowDiff) {
        plusDM = (highDiff > 0) ? highDiff : 0;
      }

      else {
        minusDM = (lowDiff > 0) ? lowDiff : 0;
      }
      // Calc TrueRange
      tempTrueRange = Math.max(Math.max(datasets[0].get(i + 1) - datasets[1].get(i + 1),
          Math.abs(datasets[0].get(i + 1) - datasets[2].get(i))), Math.abs(datasets[1].get(i + 1) - datasets[2].get(i)));
      // For the first period pairs these are plain sums, which seed the smoothing below.
      plusSum += plusDM;
      minusSum += minusDM;
      trueRangeSum += tempTrueRange;
    }
    // Calculate the DMIs
    if (trueRangeSum != 0) {
      // A zero total true range means flat bars, so both lines are set to 0 instead of dividing by
      // zero.
      minusDi.add(100 * (minusSum / trueRangeSum));
      plusDi.add(100 * (plusSum / trueRangeSum));
    }

    else {
      minusDi.add(0);
      plusDi.add(0);
    }
    // Calc DX
    if (plusDi.get(0) != (-minusDi.get(0))) {
      dx.add(100 * (Math.abs(plusDi.get(0) - minusDi.get(0)) / (plusDi.get(0) + minusDi.get(0))));
    }

    else {
      // Reached when +DI and -DI are both 0, because 0.0 == -0.0. DX is then 0 rather than 0/0.
      dx.add(0);
    }
    // Remaining bars use the smoothed sums
    for (int index = period; index < (datasets[0].size() - 1); index++) {
      // Saved on every step, so that after the loop the previous fields hold the sums before the
      // last bar, as updateLast expects.
      previousMinusSum = minusSum;
      previousPlusSum = plusSum;
      previousTrueRange = trueRangeSum;
      highDiff = datasets[0].get(index + 1) - datasets[0].get(index);
      lowDiff = datasets[1].get(index) - datasets[1].get(index + 1);
      plusDM = 0;
      minusDM = 0;
      if (highDiff > lowDiff) {
        plusDM = (highDiff > 0) ? highDiff : 0;
      }

      else {
        minusDM = (lowDiff > 0) ? lowDiff : 0;
      }
      // Calc TrueRange
      tempTrueRange = Math.max(Math.max(datasets[0].get(index + 1) - datasets[1].get(index + 1),
          Math.abs(datasets[0].get(index + 1) - datasets[2].get(index))), Math.abs(datasets[1].get(index + 1) - datasets[2].get(index)));
      // Smooth the sums
      minusSum = previousMinusSum - (previousMinusSum / period) + minusDM;
      // Wilder smoothing drops one period's share and adds the new value. For example, period 14,
      // sum 28 and new DM 3 give 28 - 2 + 3 = 29.
      plusSum = previousPlusSum - (previousPlusSum / period) + plusDM;
      trueRangeSum = previousTrueRange - (previousTrueRange / period) + tempTrueRange;
      if (trueRangeSum != 0) {
        minusDi.add(100 * (minusSum / trueRangeSum));
        plusDi.add(100 * (plusSum / trueRangeSum));
      }

      else {
        minusDi.add(0);
        plusDi.add(0);
      }
      // Entry index - period + 1 is the one just added; for example, period 14 and index 14 give
      // entry 1.
      if ((plusDi.get(index - period + 1)) != (-minusDi.get(index - period + 1))) {
        dx.add(100 * (Math.abs(plusDi.get(index - period + 1) - minusDi.get(index - period + 1)) /
            (plusDi.get(index - period + 1) + minusDi.get(index - period + 1))));
      }

      else {
        dx.add(0);
      }

    }
    ready = true;
  }

  /**
   * Updates or appends the values for the last bar
   */
  protected void updateLast() {
    ready = false;
    double tempTrueRange;
    double highDiff;
    double lowDiff;
    double plusDM;
    double minusDM;
    // An appended bar makes the current sums the new base. A replaced bar reuses the saved base,
    // so its old contribution drops out.
    if (!lastAdded) {
      previousMinusSum = minusSum;
      previousPlusSum = plusSum;
      previousTrueRange = trueRangeSum;
    }
    // index and index + 1 are the last two bars. With period 14 and 17 bars, index is 15 and entry
    // 2 (the last of three) is updated.
    int index = datasets[0].size() - 2;
    highDiff = datasets[0].get(index + 1) - datasets[0].get(index);
    lowDiff = datasets[1].get(index) - datasets[1].get(index + 1);
    plusDM = 0;
    minusDM = 0;
    if (highDiff > lowDiff) {
      plusDM = (highDiff > 0) ? highDiff : 0;
    }

    else {
      minusDM = (lowDiff > 0) ? lowDiff : 0;
    }
    // Calc TrueRange
    tempTrueRange = Math.max(Math.max(datasets[0].get(index + 1) - datasets[1].get(index + 1),
        Math.abs(datasets[0].get(index + 1) - datasets[2].get(index))), Math.abs(datasets[1].get(index + 1) - datasets[2].get(index)));
    // Smooth the sums
    minusSum = previousMinusSum - (previousMinusSum / period) + minusDM;
    plusSum = previousPlusSum - (previousPlusSum / period) + plusDM;
    trueRangeSum = previousTrueRange - (previousTrueRange / period) + tempTrueRange;
    // A replaced bar overwrites its existing entry; an appended bar adds a new entry at that same
    // position.
    if (lastAdded) {
      if (trueRangeSum != 0) {
        minusDi.set(index - period + 1, 100 * (minusSum / trueRangeSum));
        plusDi.set(index - period + 1, 100 * (plusSum / trueRangeSum));
      }

      else {
        minusDi.set(index - period + 1, 0);
        plusDi.set(index - period + 1, 0);
      }
      if ((plusDi.get(index - period + 1)) != (-minusDi.get(index - period + 1))) {
        dx.set(index - period + 1, 100 * (Math.abs(plusDi.get(index - period + 1) - minusDi.get(index - period + 1)) /
            (plusDi.get(index - period + 1) + minusDi.get(index - period + 1))));
      }

      else {
        dx.set(index - period + 1, 0);
      }
    }

    else {
      if (trueRangeSum != 0) {
        minusDi.add(100 * (minusSum / trueRangeSum));
        plusDi.add(100 * (plusSum / trueRangeSum));
      }

      else {
        minusDi.add(0);
        plusDi.add(0);
      }
      if ((plusDi.get(index - period + 1)) != (-minusDi.get(index - period + 1))) {
        dx.add(100 * (Math.abs(plusDi.get(index - period + 1) - minusDi.get(index - period + 1)) /
            (plusDi.get(index - period + 1) + minusDi.get(index - period + 1))));
      }

      else {
        dx.add(0);
      }
    }

    ready = true;
  }

  @Override
  public void configure(Vector param) {
    // If fewer than period + 2 bars exist, recompute does nothing and ready stays false.
    period = ParamDescriptor.getInt(param, 0);
    ready = false;
    recompute();
  }

  @Override
  public Vector getParameters() {
    Vector v = new Vector();
    // The allowed period starts at 2.
    v.addElement(new ParamDescriptor(messages.getText(LabelKeys.PERIOD), new IntRange(period, 2, Integer.MAX_VALUE)));
    return v;
  }
  //
  // End getParameters
  //
}
