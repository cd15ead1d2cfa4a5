package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * This indicator counts the price bar to moving average crossings within a given period.
 */
public class CrossCounter extends Calculator {
  private int windowLength; // count window length

  private int shift; // moving average period
  private int crossCount; // total crossings within the given period
  private boolean previousCross;
  private SimpleMovingAverage averageIndicator;

  /**
   * Creates a CrossCounter object. It stores the parameters, allocates space for the data line and
   * calculates the crossing number series over all data.
   * 
   * @param datasets     input series
   * @param windowLength count window length
   * @param shift        moving average period
   */
  public CrossCounter(Dataset[] datasets, int windowLength, int shift) {
    this.windowLength = windowLength;
    this.shift = shift;

    backup = new Dataset[1];

    reset(datasets);
  }

  /**
   * Updates the crossing number series.
   */
  @Override
  public void calculate(double[] input) {
    // The first count belongs to bar windowLength + shift - 1. Its window starts at bar shift, the
    // earliest bar with an average for both itself and its predecessor.
    if (datasets[0].size() > windowLength + shift)
      updateLastCrossCount();
    else if (datasets[0].size() == windowLength + shift)
      if (lastAdded) {
        updateLastCrossCount();
      } else {
        fillCrossCount();
      }
  }

  @Override
  public void recompute() {
    if (datasets[0].size() >= windowLength + shift) {
      fillCrossCount();
    }
  }

  protected void fillCrossCount() {
    ready = false;

    backup[0] = new Dataset();

    averageIndicator = new SimpleMovingAverage(datasets, shift); // the moving average

    // calculate the average crossing series for the whole chart
    crossCount = 0;

    // Example: windowLength 40 and shift 10 put the first count at bar 49, checking bars 10 to 49.
    int i = windowLength + shift - 1;
    previousCross = isCrossing(i);
    for (int k = 0; k < windowLength; k++)
      // count the crossings in the first full window ending at index i
      if (isCrossing(i - k)) {
        crossCount++;
      }

    backup[0].add((double) crossCount);

    // add the next bars and subtract the bars at the beginning of the period
    for (int k = i + 1; k < datasets[0].size(); k++) {
      // The window ending at k covers bars k - windowLength + 1..k, so bar k - windowLength drops
      // out.
      if (isCrossing(k - windowLength)) {
        crossCount--;
      }

      // previousCross keeps the status of the last bar so that a revised last bar can correct the
      // count.
      previousCross = isCrossing(k);
      if (previousCross) {
        crossCount++;
      }

      backup[0].add((double) crossCount);
    }

    ready = true;
  }

  /**
   * The average index is the bar index minus (shift - 1), because the first WindowBuffer average
   * belongs to bar shift - 1. A price equal to the average on either bar always counts as a
   * crossing.
   */
  private boolean isCrossing(int i) {
    Dataset[] wbBackup = averageIndicator.getData();

    if ((datasets[0].get(i) >= wbBackup[0].get(i - (shift - 1)))
        && (datasets[0].get(i - 1) <= wbBackup[0].get(i - 1 - (shift - 1)))
        || (datasets[0].get(i) <= wbBackup[0].get(i - (shift - 1)))
        && (datasets[0].get(i - 1) >= wbBackup[0].get(i - 1 - (shift - 1)))) {
      return true;
    } else {
      return false;
    }
  }

  protected void updateLastCrossCount() {
    // The moving average is updated first because isCrossing at bar i reads its newest value.
    ready = false;

    // feed the newest price into the moving average
    if (lastAdded)
      averageIndicator.replaceLast(new double[] {datasets[0].get(datasets[0].size() - 1)});
    else
      averageIndicator.add(new double[] {datasets[0].get(datasets[0].size() - 1)});

    // Register a price crossing of the moving average at the last bar.
    int i = datasets[0].size() - 1;
    if (lastAdded) {
      // recalculate the crossing of the last bar and correct the count by the previous result
      boolean val = isCrossing(i);
      // Only a change of status alters the count, so repeated revisions of one bar never count it
      // twice.
      if (val) {
        if (!previousCross) {
          crossCount++;
        }
      } else {
        if (previousCross) {
          crossCount--;
        }
      }
      backup[0].setLast((double) crossCount);
      previousCross = val;
    } else {
      // subtract the crossing that left the window
      if (isCrossing(i - windowLength)) {
        crossCount--;
      }

      // add the crossing at the new bar
      previousCross = isCrossing(i);
      if (previousCross) {
        crossCount++;
      }

      backup[0].add((double) crossCount);
    }

    ready = true;
  }

  @Override
  public void configure(Vector params) {
    // Indices follow the order of getParameters.
    windowLength = ParamDescriptor.getInt(params, 0);
    shift = ParamDescriptor.getInt(params, 1);

    ready = false;
    recompute();
  }

  @Override
  public Vector getParameters() {
    Vector params = new Vector();

    params.addElement(
        new ParamDescriptor(messages.getText(LabelKeys.PERIOD), new IntRange(40, 1, Integer.MAX_VALUE),
            new IntRange(windowLength, 1, Integer.MAX_VALUE)));
    params.addElement(new ParamDescriptor(messages.getText(LabelKeys.AVERAGE_PERIOD),
        new IntRange(10, 1, Integer.MAX_VALUE), new IntRange(shift, 1, Integer.MAX_VALUE)));
    return params;
  }
}
