/*
 * Adds a per-bar momentum term to a running total in backup[0] and feeds every total into two
 * SimpleMovingAverage instances, whose outputs become backup[1] and backup[2]. reset zeroes the
 * running state and replays all bars from the second on. update processes only the newest bar: it
 * either appends it or, when lastAdded is set, swaps the replaced bar's momentum out of the total.
 * momentum, lastMomentum and previousMomentum are shared by both paths and must stay in step with
 * the last two bars written.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class CumulativeMomentumCalculator extends Calculator
{

  private double weight;
  private int firstPeriod;
  private int secondPeriod;

  private double momentum;
  private double lastMomentum;
  private double previousMomentum;
  private double cumulative;
  private SimpleMovingAverage firstSeries;
  private SimpleMovingAverage secondSeries;

  {
    // The weight of 0.5 averages the two ratio terms and also halves the sum of the two raw
    // differences that scales them.
    weight = .5;
    lastMomentum = 0;
  }

  public CumulativeMomentumCalculator(Dataset[] inputs, int first, int second)
  {
    super();
    firstPeriod = first;
    secondPeriod = second;

    backup = new Dataset[3];
    reset(inputs);
  }

  @Override
  protected void calculate(double[] values)
  {
    // With exactly two bars, a fresh bar triggers a full reset because it yields the first output;
    // a replaced second bar goes through update.
    if (datasets[0].size() > 2) {
      update();
    } else if (datasets[0].size() == 2) {
      if (lastAdded)
        update();
      else
        reset();
    }
  }

  @Override
  protected void recompute()
  {
    if (datasets[0].size() >= 2)
      reset();
  }

  protected void reset()
  {
    ready = false;
    cumulative = 0.0;
    previousMomentum = 0.0;
    momentum = 0.0;

    for (int i = 0; i < backup.length; i++) {
      backup[i] = new Dataset();
    }

    firstSeries = new SimpleMovingAverage(new Dataset[]{new Dataset()}, firstPeriod);
    secondSeries = new SimpleMovingAverage(new Dataset[]{new Dataset()}, secondPeriod);

    for (int i = 1; i < datasets[0].size(); i++) {
      previousMomentum = momentum;
      double temp = datasets[3].get(i - 1);
      double min = temp;
      if (temp <= datasets[1].get(i)) {
        temp = datasets[1].get(i);
      }
      if (min >= datasets[2].get(i)) {
        min = datasets[2].get(i);
      }
      double diff = temp - min;

      // A zero span or a zero datasets[1] − datasets[2] difference would divide by zero, so the
      // previous momentum is carried forward instead.
      if ((diff == 0.0)
        || (datasets[1].get(i) - datasets[2].get(i) == 0.0)) {
        momentum = previousMomentum;
      } else {
        momentum = (((datasets[3].get(i) - datasets[3].get(i - 1)) / diff)
          + ((datasets[3].get(i) - datasets[0].get(i)) / (datasets[1].get(i) - datasets[2].get(i))))
          * weight;
      }

      // Only the magnitude of the ratio survives; the sign comes from the raw differences. For a
      // ratio of 0.6, a datasets[3] change of 2 and a datasets[3] − datasets[0] of 1, momentum is
      // 0.6 × (3 × 0.5) = 0.9.
      momentum = Math.abs(momentum)
        * (((datasets[3].get(i) - datasets[3].get(i - 1)) + (datasets[3].get(i) - datasets[0].get(i))) * weight);

      lastMomentum = momentum;

      cumulative += momentum;

      firstSeries.add(new double[]{cumulative});
      secondSeries.add(new double[]{cumulative});

      backup[0].add(cumulative);
    }

    backup[1] = firstSeries.getData()[0];
    backup[2] = secondSeries.getData()[0];

    ready = true;
  }

  protected void update()
  {
    ready = false;

    int i = datasets[0].size() - 1;

    double temp = datasets[3].get(i - 1);
    double min = temp;
    if (temp <= datasets[1].get(i)) {
      temp = datasets[1].get(i);
    }
    if (min >= datasets[2].get(i)) {
      min = datasets[2].get(i);
    }
    double diff = temp - min;

    if ((diff == 0.0)
      || (datasets[1].get(i) - datasets[2].get(i) == 0.0)) {
      // When the last bar is being replaced, lastMomentum is the value being replaced, so the
      // fallback uses previousMomentum, the momentum of the bar before.
      momentum = lastAdded ? previousMomentum : lastMomentum;
    } else {
      momentum = (((datasets[3].get(i) - datasets[3].get(i - 1)) / diff)
        + ((datasets[3].get(i) - datasets[0].get(i))
        / (datasets[1].get(i) - datasets[2].get(i))))
        * weight;
    }
    momentum = Math.abs(momentum)
      * (((datasets[3].get(i) - datasets[3].get(i - 1))
      + (datasets[3].get(i) - datasets[0].get(i))) * weight);

    if (lastAdded) {
      // Swapping the old contribution for the new one keeps cumulative equal to the sum over all
      // bars without replaying them.
      cumulative -= lastMomentum;
      cumulative += momentum;
      lastMomentum = momentum;
      backup[0].setLast(cumulative);

      firstSeries.replaceLast(new double[]{cumulative});
      secondSeries.replaceLast(new double[]{cumulative});
    } else {
      cumulative += momentum;
      previousMomentum = lastMomentum;
      lastMomentum = momentum;
      backup[0].add(cumulative);

      firstSeries.add(new double[]{cumulative});
      secondSeries.add(new double[]{cumulative});
    }

    backup[1] = firstSeries.getData()[0];
    backup[2] = secondSeries.getData()[0];

    ready = true;
  }

  @Override
  public void configure(Vector params)
  {
    firstPeriod = ParamDescriptor.getInt(params, 0);
    secondPeriod = ParamDescriptor.getInt(params, 1);

    ready = false;
    recompute();
  }

  @Override
  public Vector getParameters()
  {
    Vector vector = new Vector();
    vector.addElement(new ParamDescriptor(messages.getText(LabelKeys.FIRST_PERIOD), new IntRange(
      9, 1, Integer.MAX_VALUE), new IntRange(firstPeriod, 1,
      Integer.MAX_VALUE)));
    vector.addElement(new ParamDescriptor(messages.getText(LabelKeys.SECOND_PERIOD), new IntRange(
      200, 1, Integer.MAX_VALUE), new IntRange(secondPeriod, 1,
      Integer.MAX_VALUE)));
    return vector;
  }
}
