package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Decibel filter: the smoothed power of two filters over 7-bar price changes, relative to the smoothed
 * high-low range, expressed in decibels.
 */
public class DecibelFilter extends Calculator {
  private int period;
  private List stateA; // two sets of filter registers
  private List stateB;
  private List deltaHistory; // last five 7-bar price changes

  private double powerEstimate; // smoothed power estimate
  private double decibelValue; // smoothed decibel value
  private double smoothedRange;

  // filter state as it was before the last bar was committed
  private List prevStateA;
  private List prevStateB;
  private List prevDeltaHistory;
  private double prevPowerEstimate;
  private double prevDecibelValue;
  private double prevSmoothedRange;

  /**
   * Creates a DecibelFilter object. It stores the parameters, allocates space for the data line and
   * calculates the associated series over all usable data.
   * 
   * @param datasets price series followed by the high and low series
   * @param period   minimum number of bars before the series is calculated
   */
  public DecibelFilter(Dataset[] datasets, int period) {
    this.period = period;

    backup = new Dataset[1];

    reset(datasets);
  }

  /**
   * Updates the decibel value.
   */
  @Override
  public void calculate(double[] input) {
    if (datasets[0].size() > period)
      updateLastDecibels();
    else if (datasets[0].size() == period)
      if (lastAdded)
        updateLastDecibels();
      else
        fillDecibels();
  }

  @Override
  public void recompute() {
    if (datasets[0].size() >= period) {
      fillDecibels();
    }
  }

  protected void fillDecibels() {
    ready = false;

    double b;
    double a;

    backup[0] = new Dataset();

    stateA = new ArrayList();
    stateA.add(new Double(0));
    stateA.add(new Double(0));
    stateA.add(new Double(0));

    stateB = new ArrayList();
    stateB.add(new Double(0));
    stateB.add(new Double(0));

    deltaHistory = new ArrayList();
    deltaHistory.add(new Double(0));
    deltaHistory.add(new Double(0));
    deltaHistory.add(new Double(0));
    deltaHistory.add(new Double(0));
    deltaHistory.add(new Double(0));

    powerEstimate = 0;
    decibelValue = 0;
    smoothedRange = 0;
    saveState();

    // Processing starts at bar 15 whatever the period, so output needs at least 16 bars; earlier
    // bars only serve as history.
    for (int i = 15; i < datasets[0].size(); i++) {
      saveState();
      // 7-bar price change
      double delta = datasets[0].get(i) - datasets[0].get(i - 7);
      // deltaHistory stays five long with index 4 the newest change; index 0 is four bars back and
      // index 2 two bars back.
      deltaHistory.remove(0);
      deltaHistory.add(new Double(delta));
      // The range is smoothed with weight 0.2 on the current high minus low, starting from 0.
      double range = 0.2 * (datasets[1].get(i) - datasets[2].get(i)) + 0.8 * smoothedRange;
      smoothedRange = range;
      // stateA holds three values and stateB two, so remove(0) returns a from three bars back and
      // b from two bars back.
      a = 1.25 * ((((Double) deltaHistory.get(0)).doubleValue()
          - 0.635 * ((Double) deltaHistory.get(2)).doubleValue()))
          + 0.635 * ((Double) stateA.remove(0)).doubleValue();
      stateA.add(new Double(a));
      b = ((Double) deltaHistory.get(2)).doubleValue()
          - 0.338 * ((Double) deltaHistory.get(4)).doubleValue()
          + 0.338 * ((Double) stateB.remove(0)).doubleValue();
      stateB.add(new Double(b));

      // exponential smoothing of the power estimate
      double power = 0.2 * (a * a + b * b) + 0.8 * powerEstimate;
      powerEstimate = power;

      // prevent taking logarithms of negative or zero power estimates
      if (power < 0.001) {
        power = 0.001;
      }

      // only calculated for a positive smoothed range
      if (range > 0) {
        double decibels =
            0.25 * (10.0 * Math.log(power / (range * range)) / Math.log(10.0) + 1.9) + (0.75) * decibelValue;
        decibelValue = decibels;
        backup[0].add(decibels);
      }
    }

    ready = true;
  }

  protected void updateLastDecibels() {
    ready = false;

    double a;
    double b;

    int i = datasets[0].size() - 1;

    double delta = datasets[0].get(i) - datasets[0].get(i - 7);
    List hist = lastAdded ? prevDeltaHistory : deltaHistory;
    List regA = lastAdded ? prevStateA : stateA;
    List regB = lastAdded ? prevStateB : stateB;
    double baseRange = lastAdded ? prevSmoothedRange : smoothedRange;
    double basePower = lastAdded ? prevPowerEstimate : powerEstimate;
    double baseDecibels = lastAdded ? prevDecibelValue : decibelValue;
    double range = 0.2 * (datasets[1].get(i) - datasets[2].get(i)) + 0.8 * baseRange;
    // Repeats one step of fillDecibels without shifting the stored state; a revised bar starts from
    // the state saved before the last bar was committed. History indices 1 and 3 become 0 and 2
    // after the shift, and delta is the new index 4.
    a = 1.25 * ((((Double) hist.get(1)).doubleValue() - 0.635 * ((Double) hist.get(3)).doubleValue()))
        + 0.635 * ((Double) regA.get(0)).doubleValue();
    b = ((Double) hist.get(3)).doubleValue() - 0.338 * delta + 0.338 * ((Double) regB.get(0)).doubleValue();
    double power = 0.2 * (a * a + b * b) + 0.8 * basePower;

    if (power < 0.001) {
      power = 0.001;
    }

    // only calculated for a positive smoothed range
    if (range > 0) {
      double decibels = 0.25 * (10 * Math.log(power / (range * range)) / Math.log(10) + 1.9) + (0.75) * baseDecibels;

      // A revised last bar overwrites the output and commits every register again from the saved
      // state; a new bar saves the state first and appends.
      if (lastAdded) {
        backup[0].setLast(decibels);
        deltaHistory = new ArrayList(prevDeltaHistory);
        stateA = new ArrayList(prevStateA);
        stateB = new ArrayList(prevStateB);
      }

      else {
        saveState();
        backup[0].add(decibels);
      }
      deltaHistory.remove(0);
      deltaHistory.add(new Double(delta));
      smoothedRange = range;
      stateA.remove(0);
      stateA.add(new Double(a));
      stateB.remove(0);
      stateB.add(new Double(b));
      powerEstimate = power;
      decibelValue = decibels;
    }

    ready = true;
  }

  private void saveState() {
    prevStateA = new ArrayList(stateA);
    prevStateB = new ArrayList(stateB);
    prevDeltaHistory = new ArrayList(deltaHistory);
    prevPowerEstimate = powerEstimate;
    prevDecibelValue = decibelValue;
    prevSmoothedRange = smoothedRange;
  }

  @Override
  public void configure(Vector params) {
    // There are no parameters, so configuring only rebuilds the series.
    ready = false;
    recompute();
  }

  @Override
  public Vector getParameters() {
    Vector params = new Vector();

    return params;
  }
}
