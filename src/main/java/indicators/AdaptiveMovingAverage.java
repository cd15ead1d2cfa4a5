package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Adaptive moving average indicator.
 */
public class AdaptiveMovingAverage extends Calculator {
  /**
   * The price used is the midpoint of the first two datasets and the distance is their difference.
   * Every smoothed state starts at the first midpoint.
   */
  private int period;

  // last calculations for future values
  private double lastSlope;
  private double lastDelta;
  private double lastAverage;

  // state before the last bar, used when the last bar is updated in place
  private double prevSlope;
  private double prevDelta;
  private double prevAverage;

  /**
   * Constructor for the AdaptiveMovingAverage object
   *
   * @param datasets the input data
   * @param period   the period of the AMA
   */
  public AdaptiveMovingAverage(Dataset[] datasets, int period) {
    this.period = period;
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

  @Override
  protected void recompute() {
    if (datasets[0].size() >= period) {
      calculateAll();
    }
  }

  protected void calculateAll() {
    //should check for datasets[0].size() = datasets[1].size()

    double sc, er = 0.0, slope, dist, ama;

    // ready stays false while backup[0] is rebuilt.
    ready = false;

    backup[0] = new Dataset();
    ama = (datasets[0].get(0) + datasets[1].get(0)) / 2;
    double slope0 = ama;
    double price0 = ama;
    double ama0 = ama;
    double dist0 = ama;
    slope = ama;
    dist = ama;

    // Output starts at the second bar, so backup holds one value fewer than the input.
    for (int i = 1; i < datasets[0].size(); i++) {
      prevSlope = slope0;
      prevDelta = dist0;
      prevAverage = ama0;
      ama = (datasets[0].get(i) + datasets[1].get(i)) / 2;

      // calculate slope
      slope = 0.2 * (ama - price0) + 0.8 * slope0;
      // calculate distance
      dist = 0.1 * (datasets[0].get(i) - datasets[1].get(i)) + 0.8 * dist0;

      // smoothing coefficient; a zero distance keeps the previous ratio
      if (dist != 0) {
        er = Math.abs(slope / dist);
      }
      // sc stays within 0 to 1 and grows with er. For example, er 0 gives 0, er 1 gives (-1 + sqrt
      // 17) / 8, about 0.39, and very large er approaches 1.
      sc = (-Math.pow(er, 2) + Math
          .sqrt(Math.pow(er, 4) + 16 * Math.pow(er, 2))) / 8.0;

      // final ama value
      ama = sc * ama + (1 - sc) * ama0;

      backup[0].add(ama);

      price0 = (datasets[0].get(i) + datasets[1].get(i)) / 2;
      slope0 = slope;
      dist0 = dist;
      ama0 = ama;
    }

    // save the slope, distance and ama for the next calculation
    lastSlope = slope;
    lastDelta = dist;
    lastAverage = ama;

    ready = true;
  }

  protected void calculateLast() {
    ready = false;
    double sc, er, slope = 0.0, dist = 0.0, ama = 0.0;

    double price0;
    int i = datasets[0].size();

    price0 = (datasets[0].get(i - 2) + datasets[1].get(i - 2)) / 2;
    ama = (datasets[0].get(i - 1) + datasets[1].get(i - 1)) / 2;

    if (!lastAdded) {
      prevSlope = lastSlope;
      prevDelta = lastDelta;
      prevAverage = lastAverage;
    }

    // calculate slope
    slope = 0.2 * (ama - price0) + 0.8 * prevSlope;
    // calculate distance
    dist = 0.1 * (datasets[0].get(i - 1) - datasets[1].get(i - 1))
        + 0.8 * prevDelta;

    // smoothing coefficient
    if (dist != 0) {
      er = Math.abs(slope / dist);
    } else {
      // With er 0 the coefficient is 0, so ama repeats the previous average.
      er = 0;
    }
    sc = (-Math.pow(er, 2) + Math
        .sqrt(Math.pow(er, 4) + 16 * Math.pow(er, 2))) / 8.0;

    // final ama value
    ama = sc * ama + (1 - sc) * prevAverage;

    // lastAdded overwrites the last output instead of appending one.
    if (lastAdded) {
      backup[0].setLast(ama);
    } else {
      backup[0].add(ama);
    }

    // save the slope, distance and ama for the next calculation
    lastSlope = slope;
    lastDelta = dist;
    lastAverage = ama;

    ready = true;
  }

  /**
   * Method to configure this calculator.
   *
   * @param params a list of parameters
   */
  @Override
  public void configure(Vector params) {
    // No parameters are read; configuring only rebuilds from the current data.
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
