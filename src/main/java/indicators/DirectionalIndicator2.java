package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Directional indicator.
 * <p/>
 * Gives the smoothed upward change as a percentage of the smoothed total
 * change over the period.
 */
public class DirectionalIndicator2 extends Calculator {
  private int period;
  private int smoothing;

  private double averagePositive = 0.0;
  private double averageNegative = 0.0;

  private double previousPositive = 0.0;
  private double previousNegative = 0.0;

  /**
   * Constructor for the DirectionalIndicator object.
   *
   * @param datasets  the input data
   * @param period    the period for the calculations
   * @param smoothing the smoothing value
   */
  public DirectionalIndicator2(Dataset[] datasets, int period, int smoothing) {
    this.period = period;
    this.smoothing = smoothing;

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
    // The change spans period bars, so the first output needs period + 1 values.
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
    if (datasets[0].size() >= period + 1) {
      calculateAll();
    }
  }

  /**
   * Calculates the Directional Indicator for the datasets by the periods
   */
  protected void calculateAll() {
    double sDi = 0.0;
    double sDiMinus = 0.0;

    double sumDiPlus = 0.0;
    double sumDiMinus = 0.0;

    ready = false;

    backup[0] = new Dataset();

    // Both smoothed sums start at 0, so the first output is 100 for a rise and 0 for a fall or no
    // change.
    for (int i = period; i < datasets[0].size(); i++) {
      double ols = 0.0;

      // A smoothing of 0 or less yields 0 for every bar and keeps both sums at 0.
      if (smoothing > 0) {
        double deltaUp = datasets[0].get(i) - datasets[0].get(i - period);
        double deltaDown;

        // split the change into its upward and downward parts
        if (deltaUp >= 0) {
          deltaDown = 0.0;
        } else {
          deltaDown = -deltaUp;
          deltaUp = 0;
        }
        // Running average over smoothing steps. For example, smoothing 3, previous 2 and a new
        // rise of 5 give (2*2 + 5) / 3 = 3.
        sDi = (sumDiPlus * (smoothing - 1) + deltaUp) / (double) smoothing;
        sDiMinus = (sumDiMinus * (smoothing - 1) + deltaDown)
            / (double) smoothing;

        // The result lies in 0 to 100, and with no change in either direction it is 0.
        if ((sDi + sDiMinus) != 0.0) {
          ols = 100 * sDi / (sDi + sDiMinus);
        } else {
          ols = 0.0;
        }
      }

      previousPositive = sumDiPlus;
      previousNegative = sumDiMinus;

      sumDiPlus = sDi;
      sumDiMinus = sDiMinus;

      backup[0].add(ols);
    }

    averagePositive = sDi;
    averageNegative = sDiMinus;

    ready = true;
  }

  /**
   * Calculate the last value in the dataset
   */
  protected void calculateLast() {
    ready = false;

    double sDi = 0.0;
    double sDiMinus = 0.0;

    double ols = 0.0;

    if (smoothing > 0) {
      double deltaUp = datasets[0].get(datasets[0].size() - 1)
          - datasets[0].get(datasets[0].size() - 1 - period);
      double deltaDown;

      // split the change into its upward and downward parts
      if (deltaUp >= 0) {
        deltaDown = 0.0;
      } else {
        deltaDown = -deltaUp;
        deltaUp = 0;
      }
      double basePositive = lastAdded ? previousPositive : averagePositive;
      double baseNegative = lastAdded ? previousNegative : averageNegative;
      sDi = (basePositive * (smoothing - 1) + deltaUp)
          / (double) smoothing;
      sDiMinus = (baseNegative * (smoothing - 1) + deltaDown)
          / (double) smoothing;

      if ((sDi + sDiMinus) != 0.0) {
        ols = 100 * sDi / (sDi + sDiMinus);
      } else {
        ols = 0.0;
      }
    }

    // The averages before the last bar are kept, so replacing the last bar recomputes from them.
    if (lastAdded) {
      averagePositive = sDi;
      averageNegative = sDiMinus;

      backup[0].setLast(ols);
    } else {
      previousPositive = averagePositive;
      previousNegative = averageNegative;
      averagePositive = sDi;
      averageNegative = sDiMinus;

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
    period = ParamDescriptor.getInt(params, 0);
    smoothing = ParamDescriptor.getInt(params, 1);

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
    return null;
  }
}
