/*
 * Sets both arcRadii and arcSizes to the ratios 38.2, 50 and 61.8 on an arc tool and reports type
 * id 20.
 */
package indicators;

public class FibRetracement extends ArcLineTool
{
  public FibRetracement(BaseIndicator chart, int barIndex, double yValue)
  {
    super(chart, barIndex, yValue);
    this.arcRadii = new double[] { 38.2D, 50.0D, 61.8D };
  }

  @Override
  public int getTypeId() {
    return 20;
  }

  @Override
  protected void initValues()
  {
    this.arcSizes = new double[] { 38.2D, 50.0D, 61.8D };
  }
}
