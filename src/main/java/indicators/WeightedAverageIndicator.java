package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Weighted average of datasets[0] over period bars. Each bar's weight is the sum of its squared
 * differences to the period bars before it, so each value needs 2 * period bars.
 */
public class WeightedAverageIndicator extends Calculator {

  private int period;

  //
  // Constructor
  //

  public WeightedAverageIndicator(Dataset[] data, int period) {
    this.period = period;
    backup = new Dataset[1];
    reset(data);
  }

  //
  // Implementation methods
  //
  // Process each added data element only if 2 * period - 1 bars of
  // data have already been added - otherwise, do nothing -
  // i.e. eat all of the data added till then
  //
  // If lastAdded is true, it means that we have not added the
  // new element but only changed the last one. In this case,
  // we invoke updateLast()
  //

  @Override
  public void calculate(double[] v) {

    // At exactly 2 * period - 1 bars, computeAll finds no bar to compute yet. The first value
    // comes with the next bar through updateLast.
    if (datasets[0].size() > (2 * period - 1)) {
      updateLast();
    }

    else if (datasets[0].size() == (2 * period - 1)) {

      if (lastAdded == true) {
        updateLast();
      }

      else {
        computeAll();
      }

    }

  }

  //
  // End calculate
  //

  /**
   * Complete re-computation
   */

  @Override
  public void recompute() {

    if (datasets[0].size() >= (2 * period - 1)) {
      computeAll();
    }

  }

  //
  // End recompute
  //

  /**
   * protected internal method to calculate Weighted Average
   * Indicator
   */

  protected void computeAll() {
    ready = false;
    double weightSum;
    double sum;
    double bottomLine;
    double topLine;
    backup[0] = new Dataset();
    // index - (j + k) reaches index - (2 * period - 1), so the loop starts where that is bar 0.
    // Example with period 2 and values 1, 2, 3, 5: the weights are 13 (for 5) and 5 (for 3), and
    // the result is (65 + 15) / 18 ≈ 4.44.
    for (int index = (2 * period - 1); index < datasets[0].size(); index++) {
      weightSum = 0;
      sum = 0;
      for (int j = 0; j < period; j++) {
        bottomLine = 0;
        for (int k = 1; k <= period; k++) {
          topLine = ((datasets[0].get(index - j)) - (datasets[0].get(index - (j + k)))) *
              ((datasets[0].get(index - j)) - (datasets[0].get(index - (j + k))));
          bottomLine += topLine;
        }
        weightSum += (datasets[0].get(index - j)) * bottomLine;
        sum = sum + bottomLine;
      }
      // Bars whose weights are all zero have equal prices over the window and take their own value
      if (sum == 0) {
        weightSum = datasets[0].get(index);
        sum = 1;
      }
      if (sum != 0) {
        // Every bar past the warmup adds one output entry.
        backup[0].add(weightSum / sum);
      }

    }

    ready = true;
  }

  //
  // End computeAll
  //

  /**
   * Sets the last element of the arraylist - corresponds to the last
   * element added
   * Assumes that the previous computation has been done upto dataElements
   * - 1 elements
   */

  protected void updateLast() {
    ready = false;
    double weightSum;
    double sum;
    double bottomLine;
    double topLine;
    int index = datasets[0].size() - 1;
    // Bars before 2 * period - 1 have too little history and are left out.
    if (index >= (2 * period - 1)) {
      weightSum = 0;
      sum = 0;
      for (int j = 0; j < period; j++) {
        bottomLine = 0;
        for (int k = 1; k <= period; k++) {
          topLine = ((datasets[0].get(index - j)) - (datasets[0].get(index - (j + k)))) *
              ((datasets[0].get(index - j)) - (datasets[0].get(index - (j + k))));
          bottomLine += topLine;
        }
        weightSum += (datasets[0].get(index - j)) * bottomLine;
        sum = sum + bottomLine;
      }
      if (sum == 0) {
        weightSum = datasets[0].get(index);
        sum = 1;
      }
      if (sum != 0) {
        // An edit of the last bar overwrites the last output; a new bar appends.
        if (lastAdded) {
          backup[0].setLast(weightSum / sum);
        }

        else {
          backup[0].add(weightSum / sum);
        }

      }

    }

    ready = true;
  }

  //
  // End updateLast
  //

  /**
   * Configure the weighted average indicator with new values.
   * Details of Vector elements are as follows
   * 0:ParamDescriptor - period input
   */
  @Override
  public void configure(Vector param) {
    period = ParamDescriptor.getInt(param, 0);
    ready = false;
    recompute();
  }

  //
  // End configure
  //

  /**
   * Gets the parameters - the returned vector must correspond to the
   * one which is sent in configure
   */
  @Override
  public Vector getParameters() {
    Vector v = new Vector();
    v.addElement(new ParamDescriptor(messages.getText(LabelKeys.PERIOD), new IntRange(15, 1, Integer.MAX_VALUE), new IntRange(period, 1, Integer.MAX_VALUE)));
    return v;
  }
  //
  // End getParameters
  //
}
