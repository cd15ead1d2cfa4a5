/*
 * Concrete retracement tool with type id 17 and levels at 38.2, 50 and 61.8. It starts hovered and
 * opens a settings dialog that is built on first use.
 */
package indicators;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;

public class FibRetracementDialog extends FibRetracementBase
{
  private MixedLayoutDialog settingsFrame;

  public FibRetracementDialog(BaseIndicator chart, int barIndex, double yValue)
  {
    super(chart, barIndex, yValue);
    this.hovered = true;
    this.levels = new double[] { 38.2D, 50.0D, 61.8D };
  }

  @Override
  public int getTypeId() {
    return 17;
  }

  @Override
  protected void initLevels()
  {
    // Called from the base constructor, before this constructor assigns levels.
    this.ratios = new double[] { 38.2D, 50.0D, 61.8D };
  }

  @Override
  public void setColor(Color color) {
    // The dialog is built once, parented to the nearest enclosing Frame or null. Later calls reuse
    // it with the properties captured at creation.
    if (this.settingsFrame == null) {
      Container parent = this.chart;
      while ((!(parent instanceof Frame)) && (parent != null))
        parent = parent.getParent();
      this.settingsFrame = new MixedLayoutDialog((Frame)parent, this, createProperties());
    }

    this.settingsFrame.setBackground(color);
    this.settingsFrame.setVisible(true);
  }
}
