package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Class implements the rate of change indicator.
 */
public class RateOfChange extends Calculator {
  private int period;

  /**
   * Constructor for the RateOfChange object
   *
   * @param datasets the input data
   * @param arraySize the period for the calculations
   */
  public RateOfChange(Dataset[] datasets,  int arraySize) {
    period = arraySize;

    backup = new Dataset[1];

    reset(datasets);
  }

  /**
   * Function to control calculations
   *
   * @param ols the new data
   */
  @Override
  protected void calculate(double[] ols) {
    // Each output compares a bar with the one period bars earlier, so period + 1 values are
    // needed.
    if (datasets[0].size() > period + 1) {
      calculateLast();
    } else if (datasets[0].size() == period + 1) {
      if (lastAdded) {
        calculateLast();
      } else {
        calculateAll();
      }
    }
  }

  /**
   * Function to recompute the whole data set
   */
  @Override
  protected void recompute() {
    // size > period is the same bound as the size == period + 1 start used in calculate.
    if (datasets[0].size() > period) {
      calculateAll();
    }
  }

  /**
   * Calculates the ROC for the datasets by the periods
   */
  protected void calculateAll() {
    ready = false;

    backup[0] = new Dataset();

    // Output starts at index period, so it has period fewer values than the input.
    for (int i = period; i < datasets[0].size(); i++) {
      // Percent change over period bars: 110 against 100 gives 10. A zero base gives 0 instead of
      // a division.
      if (datasets[0].get(i - period) != 0) {
        backup[0].add((double) (100 * (datasets[0].get(i)
            / datasets[0].get(i - period) - 1)));
      } else {
        backup[0].add((double) 0);
      }
    }

    ready = true;
  }

  /**
   * Calculate the last value in the dataset
   */
  protected void calculateLast() {
    ready = false;

    double v = 0.0;

    int i = datasets[0].size() - 1;

    if (datasets[0].get(i - period) != 0) {
      v = (double) (100 * (datasets[0].get(i) / datasets[0].get(i - period) - 1));
    }

    // A replaced bar overwrites the last output; otherwise one is appended.
    if (lastAdded) {
      backup[0].setLast(v);
    } else {
      backup[0].add(v);
    }

    ready = true;
  }

  /**
   * Method to configure this calculator.
   *
   * @param params a list of parameters
   */
  @Override
  public void configure(Vector params) {
    period = ParamDescriptor.getInt(params, 0);

    ready = false;
    recompute();
  }

  /**
   * Returns a list of the parameter descriptors for this calculator.
   *
   * @return the parameter descriptors.
   */
  @Override
  public Vector getParameters() {
    Vector temp = new Vector();
    temp.addElement(new ParamDescriptor(messages.getText(MessageKeys.ROC_PERIOD), new IntRange(
        period, 1, Integer.MAX_VALUE)));

    return temp;
  }
}
