package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Exponential moving average of datasets[0]. The output has one entry per input bar.
 */
public class ExponentialMovingAverage extends Calculator {

  private int period;

  //
  // Implementation Member Variables
  //
  private double smoothingFactor;


  //
  // Constructor
  //

  public ExponentialMovingAverage(Dataset[] data, int period) {
    this.period = period;
    backup = new Dataset[1];
    reset(data);
  }

  //
  // Implementation methods
  //
  // Process each added data element only if period bars of
  // data have already been added - otherwise, do nothing -
  // i.e. eat all of the data added till then
  //
  // If lastAdded is true, it means that we have not added the
  // new element but only changed the last one. In this case,
  // we invoke updateLast()
  //

  @Override
  protected void calculate(double[] v) {

    // Ignore a zero period
    if (period != 0) {

      if (datasets[0].size() > period) {
        updateLast();
      }

      else if (datasets[0].size() == period) {
        if (!lastAdded) {
          computeAll();
        }

        else {
          updateLast();
        }

      }

    }

  }

  //
  // End calculate
  //

  //
  // Complete re-computation
  //

  @Override
  protected void recompute() {

    if (datasets[0].size() >= period) {

      // Parameter range check
      if (period > 0) {
        computeAll();
      }

    }

  }

  //
  // End recompute
  //


  protected void computeAll() {

    ready = false;
    backup[0] = new Dataset(datasets[0].size());
    // For example, period 9 gives 2 / 10 = 0.2. updateLast reuses this value, so computeAll must
    // have run first.
    smoothingFactor = 2.0 / (period + 1);

    for (int i = 0; i < datasets[0].size(); i++) {
      // The first period - 1 bars are copied unchanged and seed the recursion. Period 1 gives a
      // factor of 1, which is a plain copy.
      if (period == 1 || i < period - 1) {
        backup[0].add(datasets[0].get(i));
      }

      else {
        backup[0].add(smoothingFactor * datasets[0].get(i) +
            (1 - smoothingFactor) * (backup[0].get(i - 1)));
      }

    }

    ready = true;

  }
  //
  // End computeAll
  //

  //
  // Sets the last element of the arraylist - corresponds to the last
  // element added
  //
  // Assumes that the previous computation has been done upto dataElements
  // - 1 elements
  //
  protected void updateLast() {
    ready = false;
    // Output and input have equal length, so last_elt - 1 is the previous output.
    int last_elt = datasets[0].size() - 1;
    // An edit recomputes the last value from the unchanged previous output; a new bar appends.
    if (lastAdded) {
      backup[0].setLast(smoothingFactor * datasets[0].get(last_elt) +
          (1 - smoothingFactor) * (backup[0].get(last_elt - 1)));
    }

    else {
      backup[0].add(smoothingFactor * datasets[0].get(last_elt) +
          (1 - smoothingFactor) * (backup[0].get(last_elt - 1)));
    }

    ready = true;
  }
  //
  // End updateLast
  //

  //
  // Configuration
  //
  @Override
  public void configure(Vector param) {

    period = ParamDescriptor.getInt(param, 0);
    ready = false;
    recompute();

  }

  @Override
  public Vector getParameters() {

    Vector v = new Vector();
    v.addElement(new ParamDescriptor(messages.getText(LabelKeys.PERIOD), new IntRange(period, 1, Integer.MAX_VALUE)));
    return v;

  }

  //
  // End getParameters
  //
}
