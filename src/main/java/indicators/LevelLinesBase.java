/*
 * Draws horizontal price levels across the span between two bars, with the prices computed by a
 * subclass in updateLevels. priceRange gives subclasses the low and high over a bar range. Handles
 * move only horizontally: setPrice ignores its input, and setBarIndex recomputes the levels after
 * each accepted move. paint and hitTestPoint read levelValues, levelCount and the extend flags.
 * createLevelProperties and restoreState share one positional order, and saveColors and
 * restoreColors persist style and extension under the same keys TwoPointLineBase uses.
 */
package indicators;

import blue.util.Util;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Vector;

public abstract class LevelLinesBase extends DrawingTool
{
  protected Byte lineStyle = OUTLINE_STYLE;

  protected int levelCount;
  protected double[] levelValues;
  protected boolean extendLeft;
  protected boolean extendRight;

  public LevelLinesBase(BaseIndicator chart, int x)
  {
    super(chart, 2, 1);
    for (int i = 0; i <= this.pointCount; i++)
      this.barIndexes[i] = x;
    // Five levels, so the middle one drawn dashed is index 2.
    this.levelCount = 5;
    this.levelValues = new double[this.levelCount];
    // updateLevels is called from the constructor, so a subclass override runs before that
    // subclass's own field initializers.
    updateLevels();
    this.selectedIndex = 1;
  }

  @Override
  public byte getKind() {
    return 0;
  }

  @Override
  public void paint(Graphics g)
  {
    g.setColor(this.colors[0]);

    int[] levelPlotData = new int[this.levelCount];

    for (int i = 0; i < this.levelCount; i++) {
      levelPlotData[i] = this.chart.valueToY(this.levelValues[i]);
    }

    int plotX1 = this.chart.getPixelX(this.barIndexes[0]);
    int plotX2 = this.chart.getPixelX(this.barIndexes[1]);

    // Labels stay centered on the left end of the range even when the lines are extended.
    int left = Math.min(plotX1, plotX2);
    int right = Math.max(plotX1, plotX2);
    int pos = left;

    Rectangle plotBounds = this.chart.getPlotBounds();

    if (isSelected()) {
      // When selected, dashed vertical guides mark both ends of the bar range across the full plot
      // height.
      LineDrawer.drawVerticalLine(g, pos, plotBounds.y, plotBounds.y + plotBounds.height, 3, 3);

      LineDrawer.drawVerticalLine(g, right, plotBounds.y, plotBounds.y + plotBounds.height, 3, 3);
    }

    if (this.extendLeft)
      pos = this.chart.getPlotBounds().x;
    if (this.extendRight) {
      right = this.chart.getPlotBounds().x + this.chart.getPlotBounds().width;
    }
    g.setFont(Util.mediumFont);
    FontMetrics fm = g.getFontMetrics();
    for (int i = 0; i < this.levelCount; i++) {
      // the middle level is always dashed, and every level is dashed in the alternate style
      if ((i == this.levelCount / 2) || (ZERO.equals(this.lineStyle))) {
        LineDrawer.drawHorizontalDashes(g, levelPlotData[i], pos, right, 6, 4, 1);

        // Lifts the label of a dashed level by handleSize.
        levelPlotData[i] -= this.handleSize;
      } else {
        g.drawLine(pos, levelPlotData[i], right, levelPlotData[i]);
      }
      if (isSelected()) {
        // Labels use data-model color 1, then the tool color is restored for the next line.
        g.setColor(this.chart.getDataModel().getColor((short) 1));
        String label = Util.formatNumber(this.levelValues[i]);
        g.drawString(label, left - fm.stringWidth(label) / 2, levelPlotData[i] - 2);
        g.setColor(this.colors[0]);
      }

    }

    if (isSelected())
      drawHandles(g);
  }

  @Override
  public int hitTestPoint(int x, int y)
  {
    int result = -1;
    if ((result = findHandle(x, y)) != -1) {
      this.selectedIndex = result;
      return result;
    }

    int plotX1 = this.chart.getPixelX(this.barIndexes[0]);
    int plotX2 = this.chart.getPixelX(this.barIndexes[1]);
    // The span test uses strict bounds, so a cursor exactly on an end bar misses unless that side
    // extends.
    if (((this.extendLeft) || (x > Math.min(plotX1, plotX2))) && ((this.extendRight) || (x < Math.max(plotX1, plotX2))))
    {
      boolean found = false;
      for (int i = 0; i < this.levelCount; i++)
      {
        int plotY = this.chart.valueToY(this.levelValues[i]);
        // A level is hit when y is strictly within dimensions pixels of it; the first match ends
        // the search.
        if ((y > plotY - this.dimensions) && (y < plotY + this.dimensions)) {
          found = true;
          break;
        }
      }
      if (found) {
        // Only the cursor's bar is stored in the slot at pointCount; prices are left untouched.
        this.barIndexes[this.pointCount] = this.chart.indexAtX(x);
        this.selectedIndex = this.pointCount;
        return this.selectedIndex;
      }
    }
    this.selectedIndex = -1;
    return -1;
  }

  @Override
  public boolean isLocked()
  {
    return true;
  }

  @Override
  public void setBarIndex(int handleIndex, int x)
  {
    // Bars at or beyond the chart's count are rejected, and the levels stay as they were.
    if (x >= this.chart.getCount())
      return;
    super.setBarIndex(handleIndex, x);
    updateLevels();
  }

  /**
   * Price input is ignored because the level prices come only from updateLevels.
   */
  @Override
  public void setPrice(int handleIndex, double yValue)
  {
  }

  protected abstract void updateLevels();

  // lowest low and highest high over the bar range
  protected double[] priceRange(int start, int end)
  {
    // Starts from the extremes so the first bar sets both values. Example: start 5 and end 3 scan
    // bars 3, 4 and 5 inclusive, so at least one bar is always read.
    double[] result = { Double.MAX_VALUE, Double.NEGATIVE_INFINITY };

    int min = start < end ? start : end;
    int max = start < end ? end : start;
    for (int i = min; i <= max; i++) {
      double lowPrice = this.chart.getQuote(i).getLow();
      double highPrice = this.chart.getQuote(i).getHigh();
      if (result[0] > lowPrice)
        result[0] = lowPrice;
      if (result[1] < highPrice)
        result[1] = highPrice;
    }
    return result;
  }

  protected Vector createLevelProperties() {
    Vector result = new Vector();

    Vector options1 = new Vector();
    options1.addElement(this.settings.getText(Labels.STYLE_OUTLINE));
    options1.addElement(this.settings.getText(Labels.STYLE_FILL));
    Vector values = new Vector();
    values.addElement(OUTLINE_STYLE);
    values.addElement(ZERO);
    // The order is style, color, extend left, extend right, and restoreState reads these same
    // indices.
    result.addElement(new ParamDescriptor(this.settings.getText(Labels.STYLE), new ChoiceValue(options1, values, 0), new ChoiceValue(options1, values, this.lineStyle.equals(OUTLINE_STYLE) ? 0 : 1)));

    result.addElement(new ParamDescriptor(this.settings.getText(Labels.COLOR), new ColorProperty(DEFAULT_COLOR, true), new ColorProperty(this.colors[0], true)));

    result.addElement(new ParamDescriptor(this.settings.getText(Labels.EXTEND_LEFT), BooleanValue.of(false), BooleanValue.of(this.extendLeft)));

    result.addElement(new ParamDescriptor(this.settings.getText(Labels.EXTEND_RIGHT), BooleanValue.of(false), BooleanValue.of(this.extendRight)));

    return result;
  }

  @Override
  public void restoreState(Vector data)
  {
    this.extendLeft = ((BooleanValue)data.elementAt(2)).booleanValue();
    this.extendRight = ((BooleanValue)data.elementAt(3)).booleanValue();

    this.lineStyle = ((Byte)((ChoiceValue)data.elementAt(0)).getValue());

    this.colors[0] = ((ColorProperty)data.elementAt(1)).getColor();
    this.chart.repaint();
  }

  @Override
  protected HashMap saveColors() {
    HashMap result = super.saveColors();
    result.put(ChartKeys.settingCode201, this.lineStyle);
    result.put(ChartKeys.settingCode203, new Byte((byte)(this.extendLeft ? 1 : 0)));
    result.put(ChartKeys.settingCode204, new Byte((byte)(this.extendRight ? 1 : 0)));
    return result;
  }

  @Override
  public void restoreColors(HashMap data) {
    // All three keys must be present; a missing key throws before the inherited restore runs.
    this.extendRight = (((Byte)data.get(ChartKeys.settingCode204)).intValue() == 1);
    this.extendLeft = (((Byte)data.get(ChartKeys.settingCode203)).intValue() == 1);
    this.lineStyle = ((Byte)data.get(ChartKeys.settingCode201));
    super.restoreColors(data);
  }
}
