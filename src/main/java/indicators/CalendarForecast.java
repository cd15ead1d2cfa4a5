package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * The CalendarForecast indicator provides a projection of values based on
 * calendar periods like week, month, etc.
 */
public class CalendarForecast extends Calculator {
  /**
   * Timestamps in milliseconds, one per bar, kept at the same index as the price datasets.
   */
  private List timestamps;

  private Dataset average;
  private Dataset projectionA;
  private Dataset projectionB;
  private Dataset trend;
  private Dataset lowerProjection;
  private Dataset bandLower;
  private Dataset bandUpper;
  private int startIndex;

  private int calendarField;

  private Calendar calendar;

  private int currentPeriod;

  /**
   * Bars hold open, high, low and close in that order. previousBar is the last completed calendar
   * period and currentBar the one in progress.
   */
  private double previousBar[];
  private double currentBar[];

  private int periodChanges;

  /**
   * Counts bars of the first period, set by calculateAll and raised as new bars arrive. It
   * then equals the index of the first bar of the second period and becomes startIndex in
   * calculateLast.
   */
  private int barCount = 1;

  /**
   * Constructor for the CalendarForecast object
   *
   * @param datasets      the input data
   * @param calendarField the calendar field to be used as reference
   * @param cal           the Calendar for lookup
   */
  public CalendarForecast(Dataset[] datasets, int calendarField, Calendar cal) {
    this.calendarField = calendarField;
    // Slots 0 to 6 hold the output series, and slot 7 holds the index of the first bar with
    // output.
    backup = new Dataset[8];
    initialize(datasets, cal);
  }

  /**
   * Function to control calculations
   *
   * @param ols the new data
   */
  @Override
  protected void calculate(double[] ols) {
    // A single bar only seeds currentBar and the period; every later bar goes through
    // calculateLast.
    if (datasets[0].size() == 1) {
      if (lastAdded) {
        calculateLast();
      } else {
        calculateAll();
      }
    } else if (datasets[0].size() > 1) {
      calculateLast();
    }
  }

  /**
   * Function to recompute the whole data set
   */
  @Override
  protected void recompute() {
    if (datasets[0].size() >= 1) {
      calculateAll();
    }
  }

  @Override
  public Dataset[] getData() {
    // the last Dataset holds the index of the first projected bar
    if (backup[7] == null) {
      backup[7] = new Dataset();
      backup[7].add((double) startIndex);
    }
    return backup;
  }

  /**
   * Calculates the CalendarForecast for the datasets by the periods
   */
  protected void calculateAll() {
    ready = false;

    average = null;
    barCount = datasets[1].size();

    previousBar = new double[4];
    currentBar = new double[4];

    Dataset open = datasets[0];
    Dataset high = datasets[1];
    Dataset low = datasets[2];
    Dataset close = datasets[3];

    calendar.setTime(new Date(((Long) timestamps.get(0)).longValue()));
    currentPeriod = calendar.get(calendarField);

    currentBar[0] = open.get(0);
    currentBar[1] = high.get(0);
    currentBar[2] = low.get(0);
    currentBar[3] = close.get(0);

    periodChanges = 0;
    for (int i = 1; i < high.size(); i++) {
      calendar.setTime(new Date(((Long) timestamps.get(i)).longValue()));
      // Only the field value is compared. Two consecutive bars a full cycle apart, such as the
      // same month of two years with Calendar.MONTH, therefore stay in one period.
      if (currentPeriod == (calendar.get(calendarField))) {
        currentBar[1] = Math.max(high.get(i), currentBar[1]);
        currentBar[2] = Math.min(low.get(i), currentBar[2]);
        currentBar[3] = close.get(i);
      } else {
        System.arraycopy(currentBar, 0, previousBar, 0, currentBar.length);
        currentBar[0] = open.get(i);
        currentBar[1] = high.get(i);
        currentBar[2] = low.get(i);
        currentBar[3] = close.get(i);

        currentPeriod = calendar.get(calendarField);
        periodChanges++;
      }

      // There is no output until one period has completed. startIndex becomes the first bar of the
      // second period.
      if (periodChanges == 0)
        continue;

      if (average == null) {
        startIndex = i;
        backup[7] = new Dataset();
        backup[7].add((double) startIndex);

        average = new Dataset(high.size() - startIndex);
        projectionA = new Dataset(high.size() - startIndex);
        projectionB = new Dataset(high.size() - startIndex);
        trend = new Dataset(high.size() - startIndex);
        lowerProjection = new Dataset(high.size() - startIndex);
        bandLower = new Dataset(high.size() - startIndex);
        bandUpper = new Dataset(high.size() - startIndex);
        backup[0] = average;
        backup[1] = projectionA;
        backup[2] = projectionB;
        backup[3] = trend;
        backup[4] = lowerProjection;
        backup[5] = bandLower;
        backup[6] = bandUpper;
      }

      // technically is a typical price but that does not care since is only a
      // naming thing.
      average.add((previousBar[1] + previousBar[2] + previousBar[3]) / 3.0);

      // These use the previous period's high H, low L and close C, with P = (H+L+C)/3. projectionA
      // is 2P-L, lowerProjection 2P-H, projectionB P+(H-L), bandLower P-(H-L), trend H+2(P-L) and
      // bandUpper L-2(H-P). For example, H 110, L 90, C 100 give 110, 90, 120, 80, 130 and 70.
      projectionA.add((2 * average.get(i - startIndex)) - previousBar[2]);

      lowerProjection
          .add((2 * average.get(i - startIndex)) - previousBar[1]);

      // projectionA minus lowerProjection equals H minus L, the previous period's range.
      projectionB.add(average.get(i - startIndex)
          + (projectionA.get(i - startIndex) - lowerProjection.get(i
              - startIndex)));

      bandLower.add(average.get(i - startIndex)
          - (projectionA.get(i - startIndex) - lowerProjection.get(i
              - startIndex)));

      trend.add(previousBar[1] + (2 * (average.get(i - startIndex) - previousBar[2])));

      bandUpper.add(previousBar[2] - (2 * (previousBar[1] - average.get(i - startIndex))));
    }

    ready = true;
  }

  protected void calculateLast() {
    ready = false;

    Dataset open = datasets[0];
    Dataset high = datasets[1];
    Dataset low = datasets[2];
    Dataset close = datasets[3];

    int i = high.size() - 1;

    calendar.setTime(new Date(((Long) timestamps.get(i)).longValue()));

    if (currentPeriod == (calendar.get(calendarField))) {
      currentBar[1] = Math.max(high.get(i), currentBar[1]);
      currentBar[2] = Math.min(low.get(i), currentBar[2]);
      currentBar[3] = close.get(i);

      if (!lastAdded) {
        barCount++;
      }
    } else {
      System.arraycopy(currentBar, 0, previousBar, 0, currentBar.length);
      currentBar[0] = open.get(i);
      currentBar[1] = high.get(i);
      currentBar[2] = low.get(i);
      currentBar[3] = close.get(i);

      currentPeriod = calendar.get(calendarField);
      periodChanges++;
    }

    // With no completed period yet, the outputs are left untouched but ready is set.
    if (periodChanges == 0) {
      ready = true;
      return;
    }

    if (average == null) {
      startIndex = barCount;
      backup[7] = new Dataset();
      backup[7].add((double) startIndex);

      average = new Dataset(high.size() - startIndex);
      projectionA = new Dataset(high.size() - startIndex);
      projectionB = new Dataset(high.size() - startIndex);
      trend = new Dataset(high.size() - startIndex);
      lowerProjection = new Dataset(high.size() - startIndex);
      bandLower = new Dataset(high.size() - startIndex);
      bandUpper = new Dataset(high.size() - startIndex);
      backup[0] = average;
      backup[1] = projectionA;
      backup[2] = projectionB;
      backup[3] = trend;
      backup[4] = lowerProjection;
      backup[5] = bandLower;
      backup[6] = bandUpper;
    }

    // A replaced bar overwrites the last value of each series instead of appending.
    if (lastAdded) {
      // technically is a typical price but that does not care since is only
      // a naming thing.
      average.setLast((previousBar[1] + previousBar[2] + previousBar[3]) / 3.0);

      projectionA.setLast((2 * average.get(i - startIndex))
          - previousBar[2]);

      lowerProjection.setLast((2 * average.get(i - startIndex))
              - previousBar[1]);

      projectionB.setLast(average.get(i - startIndex) + (projectionA.get(i - startIndex) - lowerProjection.get(i - startIndex)));

      bandLower.setLast(average.get(i - startIndex) - (projectionA.get(i - startIndex) - lowerProjection.get(i - startIndex)));

      trend.setLast(previousBar[1] + (2 * (average.get(i - startIndex) - previousBar[2])));

      bandUpper.setLast(previousBar[2] - (2 * (previousBar[1] - average.get(i - startIndex))));
    } else {
      // technically is a typical price but that does not care since is only
      // a naming thing.
      average.add((previousBar[1] + previousBar[2] + previousBar[3]) / 3.0);

      projectionA.add((2 * average.get(i - startIndex))
          - previousBar[2]);

      lowerProjection.add((2 * average.get(i - startIndex))
              - previousBar[1]);

      projectionB.add(average.get(i - startIndex) + (projectionA.get(i - startIndex) - lowerProjection.get(i - startIndex)));

      bandLower.add(average.get(i - startIndex) - (projectionA.get(i - startIndex) - lowerProjection.get(i - startIndex)));

      trend.add(previousBar[1] + (2 * (average.get(i - startIndex) - previousBar[2])));

      bandUpper.add(previousBar[2] - (2 * (previousBar[1] - average.get(i - startIndex))));
    }

    ready = true;
  }

  /**
   * Method to configure this calculator.
   * <p/>
   * Is a dummy operation since this calculator does not support configuration.
   *
   * @param params a list of parameters
   */
  @Override
  public void configure(Vector params) {
    ready = false;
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

  /**
   * Replaces addtion of new values of this calculator.
   * <p/>
   * It is not supported by this calculator. Instead of use this method use the
   * method for add timed data.
   */
  @Override
  public void add(double[] ols) {
    // do nothing, this calculator does not support this addition kind.
  }

  /**
   * Resets the data of this calculator.
   * <p/>
   * It is not supported by this calculator. Instead use initialize to reset the
   * calculator.
   */
  @Override
  public void reset(Dataset[] datasets) {
    // do nothing, this calculator does not support this addition kind.
  }

  /**
   * Replaces the data of this calculator.
   * <p/>
   * It is not supported by this calculator. Instead of use this method use the
   * method for add timed data.
   */
  @Override
  public void replaceLast(double[] ols) {
    // do nothing, this calculator does not support this addition kind.
  }

  /**
   * Add a new value to the calculator.
   *
   * @param ols           the new values to add
   * @param timeStampMark the time stamp
   */
  public void addTimedData(double[] ols, Long timeStampMark) {
    // The timestamp is appended before super.add so that timestamps already covers the newest
    // bar's index when calculateLast reads it.
    timestamps.add(timeStampMark);
    super.add(ols);
  }

  /**
   * Initialize the calculator with the given data
   *
   * @param datasets  the datasets
   * @param cal       is the Calendar for look up
   */
  public void initialize(Dataset[] datasets, Calendar cal) {
    calendar = cal;
    timestamps = new ArrayList();
    // datasets[4] carries the timestamps as doubles. Only the four price datasets reach the base
    // reset; calling super bypasses the no-op override.
    for (int i = 0; i < datasets[4].size(); i++) {
      timestamps.add(new Long(((long) datasets[4].get(i))));
    }
    // adapt the array to one with only the needed values
    super.reset(new Dataset[]{
        datasets[0], datasets[1], datasets[2], datasets[3]});
  }

  /**
   * Replaces the last value for the calculator.
   *
   * @param ols           the new values
   * @param timeStampMark the time stamp
   */
  public void replaceTimedData(double ols[], Long timeStampMark) {
    // Overwrites the newest timestamp. An empty list throws IndexOutOfBoundsException.
    timestamps.set((timestamps.size() - 1), timeStampMark);

    super.replaceLast(ols);
  }
}
