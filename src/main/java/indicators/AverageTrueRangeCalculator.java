/*
 * Builds a smoothed range series in backup[0], one value per input bar after the first. Each bar's
 * range runs from the lower of datasets[2] at the previous bar and datasets[1] at the current bar
 * to the higher of datasets[2] at the previous bar and datasets[0] at the current bar. Every value
 * after the first follows a recursive average weighted 1/period. reset replays every bar, and
 * update computes only the newest value, then overwrites or appends it depending on lastAdded.
 * Both entry points wait for two bars because each range reads the bar before.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class AverageTrueRangeCalculator extends Calculator
{
  private int period;

  public AverageTrueRangeCalculator(Dataset[] inputs, int length)
  {
    super();
    period = length;

    backup = new Dataset[1];
    reset(inputs);
  }

  @Override
  protected void calculate(double[] values)
  {
    if (datasets[0].size() >= 2)
      update();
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

    backup[0] = new Dataset();
    for (int i = 0; i < datasets[0].size() - 1; i++) {
      double rangeHigh = datasets[2].get(i);
      double rangeLow = rangeHigh;
      if (rangeHigh <= datasets[0].get(i + 1)) {
        rangeHigh = datasets[0].get(i + 1);
      }
      if (rangeLow >= datasets[1].get(i + 1)) {
        rangeLow = datasets[1].get(i + 1);
      }

      if (i == 0)
        backup[0].add(rangeHigh - rangeLow);
      else {
        // Each new value keeps (period − 1)/period of the previous one; with period 14, previous
        // 2.0 and range 3.0 it gives (13 × 2.0 + 3.0) / 14 ≈ 2.071.
        backup[0].add(((period - 1) * backup[0].get(i - 1) + rangeHigh - rangeLow) / period);
      }
    }

    ready = true;
  }

  protected void update()
  {
    ready = false;

    // Output index i is built from input bars i and i + 1, so the newest output sits one below the
    // last input index.
    int i = datasets[2].size() - 2;

    double rangeHigh = datasets[2].get(i);
    double rangeLow = rangeHigh;
    if (rangeHigh <= datasets[0].get(i + 1)) {
      rangeHigh = datasets[0].get(i + 1);
    }
    if (rangeLow >= datasets[1].get(i + 1)) {
      rangeLow = datasets[1].get(i + 1);
    }

    double value;
    if (i == 0) {
      value = rangeHigh - rangeLow;
      // A new first output starts a fresh series so it is not appended after values from an
      // earlier sequence.
      if (!lastAdded)
        backup[0] = new Dataset();
    } else {
      value = ((period - 1) * backup[0].get(i - 1) + rangeHigh - rangeLow) / period;
    }

    if (lastAdded)
      backup[0].setLast(value);
    else {
      backup[0].add(value);
    }

    ready = true;
  }

  @Override
  public void configure(Vector params)
  {
    period = ParamDescriptor.getInt(params, 0);

    ready = false;
    recompute();
  }

  @Override
  public Vector getParameters()
  {
    Vector vector = new Vector();
    vector.addElement(new ParamDescriptor(messages.getText(LabelKeys.PERIOD), new IntRange(
      period, 1, Integer.MAX_VALUE)));
    return vector;
  }
}
