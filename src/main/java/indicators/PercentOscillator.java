package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Class implements a percent oscillator
 */
public class PercentOscillator extends Calculator {
  private Calculator fastCalculator;
  private Calculator slowCalculator;
  private int fastPeriod;
  private int slowPeriod;

  /**
   * Constructor for a percent oscillator with a single dataset and two
   * periods.
   *
   * @param datasets the input data
   * @param fast     the fast period
   * @param slow     the slow period
   */
  public PercentOscillator(Dataset[] datasets, int fast, int slow) {
    fastPeriod = fast;
    slowPeriod = slow;
    backup = new Dataset[1];

    reset(datasets);
  }

  /**
   * Function to control calculations.
   *
   * @param ols the new data
   */
  @Override
  public void calculate(double[] ols) {
    // Both moving averages take the new values first, so their last entries already include the
    // bar computed below.
    if (lastAdded) {
      fastCalculator.replaceLast(ols);
      slowCalculator.replaceLast(ols);
    } else {
      fastCalculator.add(ols);
      slowCalculator.add(ols);
    }

    // Output waits on both the fast and the slow period being filled.
    int period = Math.max(fastPeriod, slowPeriod);
    if (datasets[0].size() > period) {
      calculateLast();
    } else if (datasets[0].size() == period) {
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
  public void recompute() {
    // Fresh averages over the same datasets replace the old ones whenever the whole set is redone.
    fastCalculator = new ExponentialMovingAverage(datasets, fastPeriod);
    slowCalculator = new ExponentialMovingAverage(datasets, slowPeriod);

    if (datasets[0].size() >= Math.max(fastPeriod, slowPeriod)) {
      calculateAll();
    }
  }

  /**
   * Calculates the PO for the datasets by the periods
   */
  protected void calculateAll() {
    ready = false;

    Dataset fastData = fastCalculator.getData()[0];
    Dataset slowData = slowCalculator.getData()[0];

    backup[0] = new Dataset();

    // The oscillator is the slow average's distance from the fast one in percent. For example,
    // fast 50 and slow 52 give 4. A zero fast value gives 0.
    for (int i = 0; i < fastData.size(); i++) {
      if (fastData.get(i) != 0) {
        backup[0]
            .add((double) (100.0 * ((slowData.get(i) - fastData.get(i)) / fastData
                .get(i))));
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

    Dataset fastData = fastCalculator.getData()[0];
    Dataset slowData = slowCalculator.getData()[0];

    int i = fastData.size() - 1;
    double ols = 0.0;

    if (fastData.get(i) != 0) {
      ols = (double) (100.0 * ((slowData.get(i) - fastData.get(i)) / fastData
          .get(i)));
    }

    if (lastAdded) {
      backup[0].setLast(ols);
    } else {
      backup[0].add(ols);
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
    // slow has to be first fast second
    slowPeriod = ParamDescriptor.getInt(params, 0);
    fastPeriod = ParamDescriptor.getInt(params, 1);

    if (slowCalculator != null) {
      slowCalculator.configure(params);
    }

    // The slow calculator reads the slow period at index 0. Dropping that element moves the fast
    // period to index 0 for the fast calculator. The caller's list loses its first element.
    params.removeElementAt(0);

    if (fastCalculator != null) {
      fastCalculator.configure(params);
    }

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
    temp.addElement(new ParamDescriptor(messages.getText(MessageKeys.SLOW_PERIOD), new IntRange(slowPeriod, 2,
        Integer.MAX_VALUE)));
    temp.addElement(new ParamDescriptor(messages.getText(MessageKeys.FAST_PERIOD), new IntRange(fastPeriod, 2,
        Integer.MAX_VALUE)));

    return temp;
  }
}
