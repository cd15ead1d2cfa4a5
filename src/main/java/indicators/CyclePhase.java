package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * Cycle Phase indicator, giving the phase of the analysed data in degrees.
 */
public class CyclePhase extends Calculator {
  private int period;
  private double sumCos;
  private double sumSin;

  /**
   * Constructor for the CyclePhase object
   *
   * @param datasets the input data
   * @param period   the period for the calculations
   */
  public CyclePhase(Dataset[] datasets, int period) {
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
  public void calculate(double[] ols) {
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
    if (datasets[0].size() >= period) {
      calculateAll();
    }
  }

  /**
   * Calculates the CyclePhase for the datasets by the periods
   */
  protected void calculateAll() {
    double vv, phase;

    ready = false;

    backup[0] = new Dataset();

    // sumCos and sumSin are cleared for each window, so each phase uses only that window's totals.
    for (int i = period - 1; i < datasets[0].size(); i++) {
      sumCos = 0;
      sumSin = 0;

      for (int x = 0; x < period; x++) {
        vv = datasets[0].get(i - x);

        if (period != 0) {
          // 360 * x / period is integer division, so angles are whole degrees. For example, period
          // 7 and x 1 give 51 rather than 51.43.
          sumCos += Math.cos(360 * x / period * Math.PI / 180)
              * vv;
          sumSin += Math.sin(360 * x / period * Math.PI / 180)
              * vv;
        }
      }

      // A near-zero cosine sum skips the division and takes plus or minus 90. A sine sum of
      // exactly 0 gives -90.
      if (Math.abs(sumCos) > 0.001) {
        phase = Math.atan(sumSin / sumCos) * 180 / Math.PI;
      } else {
        phase = 90 * (sumSin > 0 ? 1 : -1);
      }

      // atan covers only -90 to 90. The shift for a negative cosine sum, the later +90 and the
      // wrap keep the result within 0 to 360.
      if (sumCos < 0) {
        phase += 180;
      }

      phase += 90;

      if (phase < 0) {
        phase += 360;
      }

      if (phase > 360) {
        phase -= 360;
      }

      backup[0].add((double) phase);
    }

    ready = true;
  }

  /**
   * Calculate the last value in the dataset
   */
  protected void calculateLast() {
    ready = false;

    double vv, phase;

    // The sums for the last window start from zero.
    sumCos = 0;
    sumSin = 0;

    int i = datasets[0].size() - 1;

    for (int x = 0; x < period; x++) {
      vv = datasets[0].get(i - x);

      if (period != 0) {
        sumCos += Math.cos(360 * x / period * Math.PI / 180)
            * vv;
        sumSin += Math.sin(360 * x / period * Math.PI / 180)
            * vv;
      }
    }

    if (Math.abs(sumCos) > 0.001) {
      phase = Math.atan(sumSin / sumCos) * 180 / Math.PI;
    } else {
      phase = 90 * (sumSin > 0 ? 1 : -1);
    }

    if (sumCos < 0) {
      phase += 180;
    }

    phase += 90;

    if (phase < 0) {
      phase += 360;
    }

    if (phase > 360) {
      phase -= 360;
    }

    if (lastAdded) {
      backup[0].setLast(phase);
    } else {
      backup[0].add(phase);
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
    temp.addElement(new ParamDescriptor(messages.getText(MessageKeys.CYCLE_PERIOD), new IntRange(15, 1,
        Integer.MAX_VALUE), new IntRange(period, 1, Integer.MAX_VALUE)));

    return temp;
  }
}
