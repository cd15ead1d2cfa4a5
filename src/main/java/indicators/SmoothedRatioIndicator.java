/*
 * Derives an oscillator from one input series. Each bar's change from the previous bar, and the
 * absolute value of that change, each pass through three chained exponential moving averages. 100
 * times the smoothed change over the smoothed absolute change is then smoothed once more.
 * computeAll builds all seven ExponentialMovingAverage stages fresh and feeds them bar by bar,
 * handing each stage the newest output of the one before it. updateLast pushes only the final bar
 * through the same chain and relies on the stages that computeAll left behind.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class SmoothedRatioIndicator extends Calculator {

  /**
   * Period of the first EMA in both the change chain and the absolute-change chain.
   */
  private int periodA;

  /**
   * Period of the second EMA in both chains.
   */
  private int periodB;

  /**
   * Period of the third EMA in both chains.
   */
  private int periodC;

  /**
   * Period of the single EMA applied to the ratio.
   */
  private int periodD;

  /**
   * One bar for the first difference plus period - 1 for each of the four stages; calculate and
   * recompute wait for warmup + 1 bars.
   */
  private int warmup;

  //
  // Implementation Member Variables
  //
  private double difference;

  private double absDifference;

  private double ratio;

  /**
   * Holds three stages for the change, three for the absolute change and one for the ratio. They
   * are assigned only in computeAll, and updateLast keeps feeding the stages that computeAll left.
   */
  private ExponentialMovingAverage
      emaDifference, emaOfEmaDifference,
      emaOfEmaDifferenceSmoothed,
      emaAbsDifference, emaOfEmaAbsDifference,
      emaOfEmaAbsSmoothed, ratioSmoothed;

  //
  // Constructor
  //

  public SmoothedRatioIndicator(Dataset[] data, int periodA,
      int periodB, int periodC, int periodD) {
    this.periodA = periodA;
    this.periodB = periodB;
    this.periodC = periodC;
    this.periodD = periodD;
    // For example, periods 25, 13, 7 and 5 give 1 + 24 + 12 + 6 + 4 = 47, so output starts once 48
    // bars exist.
    warmup = 1 + periodA - 1 + periodB - 1 + periodC - 1 + periodD - 1;
    backup = new Dataset[1];
    reset(data);
  }

  //
  // Implementation methods
  //
  // Process each added data element only if warmup + 1 bars of
  // data have already been added - otherwise, do nothing -
  // i.e. eat all of the data added till then
  //
  // If lastAdded is true, it means that we have not added the
  // new element but only changed the last one. In this case,
  // we invoke updateLast()
  //

  @Override
  protected void calculate(double[] v) {

    // Beyond warmup + 1 bars, each call extends or rewrites only the last output.
    if (datasets[0].size() > warmup + 1) {
      updateLast();
    }

    else if (datasets[0].size() == warmup + 1) {
      // At the threshold, a replaced bar goes through updateLast, while an appended bar triggers
      // the first full build.
      if (lastAdded) {
        updateLast();
      }

      else {
        computeAll();
      }

    }

  }

  //
  // Complete re-computation
  //

  @Override
  protected void recompute() {

    if (datasets[0].size() >= warmup + 1) {
      computeAll();
    }

  }

  // End recompute
  //

  protected void computeAll() {
    ready = false;
    // Both the output and all stages are recreated on each rebuild, so no value from an earlier
    // period setting carries over.
    backup[0] = new Dataset();
    emaDifference = new ExponentialMovingAverage(new Dataset[]{new Dataset()}, periodA);
    emaOfEmaDifference = new ExponentialMovingAverage(new Dataset[]{new Dataset()},
        periodB);
    emaOfEmaDifferenceSmoothed = new ExponentialMovingAverage(new Dataset[]{new Dataset()},
        periodC);
    emaAbsDifference = new ExponentialMovingAverage(new Dataset[]{new Dataset()}, periodA);
    emaOfEmaAbsDifference = new ExponentialMovingAverage(new Dataset[]{new Dataset()},
        periodB);
    emaOfEmaAbsSmoothed = new ExponentialMovingAverage(new Dataset[]{new Dataset()},
        periodC);
    ratioSmoothed = new ExponentialMovingAverage(new Dataset[]{new Dataset()},
        periodD);

    // Starts at 1 because each step needs the previous bar.
    for (int i = 1; i < datasets[0].size(); i++) {

      difference = datasets[0].get(i) - datasets[0].get(i - 1);
      absDifference = Math.abs(datasets[0].get(i) -
          datasets[0].get(i - 1));

      // Each stage gets one input per bar, namely the newest output of the stage before, matching
      // how updateLast feeds them later.
      emaDifference.add(new double[]{difference});
      // The null and size checks hold a stage back until the stage before it has produced output.
      if (emaDifference.getData()[0] != null && emaDifference.getData()[0].size() > 0) {
        emaOfEmaDifference.add(new double[]{emaDifference.getData()[0].get(
            emaDifference.getData()[0].size() -
                1)});
      }

      if (emaOfEmaDifference.getData()[0] != null && emaOfEmaDifference.getData()[0].size() > 0) {
        emaOfEmaDifferenceSmoothed.add(new double[]{emaOfEmaDifference.getData()[0].get(
            emaOfEmaDifference.getData()[0].size() -
                1)});
      }

      // The absolute-change chain mirrors the change chain stage for stage.
      emaAbsDifference.add(new double[]{absDifference});
      if (emaAbsDifference.getData()[0] != null && emaAbsDifference.getData()[0].size() > 0) {
        emaOfEmaAbsDifference.add(new double[]{emaAbsDifference.getData()[0].get(
            emaAbsDifference.getData()[0].size() -
                1)});
      }

      if (emaOfEmaAbsDifference.getData()[0] != null && emaOfEmaAbsDifference.getData()[0].size() > 0) {
        emaOfEmaAbsSmoothed.add(new double[]{emaOfEmaAbsDifference.getData()[0].get(
            emaOfEmaAbsDifference.getData()[0].size() -
                1)});
      }

      if (emaOfEmaAbsSmoothed.getData()[0] != null && emaOfEmaAbsSmoothed.getData()[0].size() > 0) {
        // A zero smoothed absolute change sets the ratio to 0 instead of dividing by zero.
        ratio = (emaOfEmaAbsSmoothed.getData()[0].get(i) != 0)
            ? 100 * emaOfEmaDifferenceSmoothed.getData()[0].get(i) /
            emaOfEmaAbsSmoothed.getData()[0].get(i) : 0;

        // Only the newest value of the final stage is written to the output.
        ratioSmoothed.add(new double[]{ratio});
        if (ratioSmoothed.getData()[0] != null && ratioSmoothed.getData()[0].size() > 0) {
          backup[0].add(ratioSmoothed.getData()[0].get(
              ratioSmoothed.getData()[0].size() - 1));
        }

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

    // Only the last two bars are used, so a replaced last bar gives a new difference for the same
    // step.
    difference = datasets[0].get(datasets[0].size() - 1) -
        datasets[0].get(datasets[0].size() - 2);
    absDifference = Math.abs(datasets[0].get(datasets[0].size() - 1) -
        datasets[0].get(datasets[0].size() - 2));
    // A replaced bar goes through replaceLast at every stage, so each stage rewrites its last
    // value instead of growing. An appended bar is added to every stage instead.
    if (lastAdded) {
      emaDifference.replaceLast(new double[]{difference});
    }

    else {
      emaDifference.add(new double[]{difference});
    }

    if (emaDifference.getData()[0] != null && emaDifference.getData()[0].size() > 0) {
      if (lastAdded) {
        emaOfEmaDifference.replaceLast(new double[]{emaDifference.getData()[0].get(
            emaDifference.getData()[0].size() -
                1)});
      }

      else {
        emaOfEmaDifference.add(new double[]{emaDifference.getData()[0].get(
            emaDifference.getData()[0].size() -
                1)});
      }

    }

    if (emaOfEmaDifference.getData()[0] != null && emaOfEmaDifference.getData()[0].size() > 0) {
      if (lastAdded) {
        emaOfEmaDifferenceSmoothed.replaceLast(new double[]{emaOfEmaDifference.getData()[0].get(
            emaOfEmaDifference.getData()[0].size() -
                1)});
      }

      else {
        emaOfEmaDifferenceSmoothed.add(new double[]{emaOfEmaDifference.getData()[0].get(
            emaOfEmaDifference.getData()[0].size() -
                1)});
      }

    }

    if (lastAdded) {
      emaAbsDifference.replaceLast(new double[]{absDifference});
    }

    else {
      emaAbsDifference.add(new double[]{absDifference});
    }

    if (emaAbsDifference.getData()[0] != null && emaAbsDifference.getData()[0].size() > 0) {
      if (lastAdded) {
        emaOfEmaAbsDifference.replaceLast(
            new double[]{emaAbsDifference.getData()[0].get(
                emaAbsDifference.getData()[0].size() -
                    1)});
      }

      else {
        emaOfEmaAbsDifference.add(new double[]{emaAbsDifference.getData()[0].get(
            emaAbsDifference.getData()[0].size() -
                1)});
      }

    }

    if (emaOfEmaAbsDifference.getData()[0] != null && emaOfEmaAbsDifference.getData()[0].size() > 0) {
      if (lastAdded) {
        emaOfEmaAbsSmoothed.replaceLast(
            new double[]{emaOfEmaAbsDifference.getData()[0].get(
                emaOfEmaAbsDifference.getData()[0].size() -
                    1)});
      }

      else {
        emaOfEmaAbsSmoothed.add(new double[]{emaOfEmaAbsDifference.getData()[0].get(
            emaOfEmaAbsDifference.getData()[0].size() -
                1)});
      }

    }

    if (emaOfEmaAbsSmoothed.getData()[0] != null && emaOfEmaAbsSmoothed.getData()[0].size() > 0) {
      // Uses the same zero-denominator guard as computeAll.
      ratio = (emaOfEmaAbsSmoothed.getData()[0].get(datasets[0].size() - 1) != 0)
          ? 100 * emaOfEmaDifferenceSmoothed.getData()[0].get(datasets[0].size() -
          1) /
          emaOfEmaAbsSmoothed.getData()[0].get(datasets[0].size() - 1) : 0;
      if (lastAdded) {
        ratioSmoothed.replaceLast(new double[]{ratio});
      }

      else {
        ratioSmoothed.add(new double[]{ratio});
      }

      if (ratioSmoothed.getData()[0] != null && ratioSmoothed.getData()[0].size() > 0) {
        if (lastAdded) {
          // Matches the stages: the last output is rewritten for a replaced bar and a new one is
          // appended otherwise.
          backup[0].setLast(ratioSmoothed.getData()[0].get(
              ratioSmoothed.getData()[0].size() - 1));
        }

        else {
          backup[0].add(ratioSmoothed.getData()[0].get(
              ratioSmoothed.getData()[0].size() - 1));
        }

      }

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
    // Parameter positions 0 to 3 map to the four stage periods in chain order.
    periodA = ParamDescriptor.getInt(param, 0);
    periodB = ParamDescriptor.getInt(param, 1);
    periodC = ParamDescriptor.getInt(param, 2);
    periodD = ParamDescriptor.getInt(param, 3);
    // Must be recomputed here because calculate and recompute both test against it.
    warmup = 1 + periodA - 1 + periodB - 1 + periodC - 1 + periodD - 1;
    ready = false;
    recompute();
  }

  /**
   * Gets the parameters - the returned vector must correspond to the
   * one which is sent in configure.
   */
  @Override
  public Vector getParameters() {
    return null;
  }
  //
  // End getParameters
  //
}
