/*
 * Draws a two-anchor tool whose enabled levels are lines from the first anchor to the second
 * anchor's bar at a price interpolated between the two anchors, extended toward the side of the
 * second anchor. paint recomputes extendLeft and extendRight on every call, and hitTestPoint and
 * computePoints read them, so hit testing follows the last paint. The ratios, levelEnabled and
 * levels arrays are parallel per level. createProperties and restoreState agree on one positional
 * order, and saveColors and restoreColors persist the ratios, the visibility flags and extend
 * under their own keys.
 */
package indicators;

import blue.util.Util;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public abstract class FibRetracementBase extends TwoPointLineBase
{
  /**
   * Default value per level, offered as the reset value in the properties; createProperties
   * indexes ratios and levelEnabled by levels.length, so levels must be no longer than ratios.
   */
  protected double[] levels;
  /**
   * Current percentages from the first anchor's price toward the second's: 0 gives the first
   * anchor's price and 100 the second's.
   */
  protected double[] ratios;
  protected boolean[] levelEnabled;
  /**
   * While true, paint adds the anchor-to-anchor baseline and hitTestPoint also tests that
   * baseline.
   */
  protected boolean hovered;
  /**
   * Keeps hovered set when the cursor leaves the tool, so the baseline stays drawn.
   */
  protected boolean extend;

  protected FibRetracementBase(BaseIndicator chart, int x, double y)
  {
    super(chart, x, y);
    // initLevels runs before levelEnabled is sized from ratios, so a subclass must fill ratios
    // there; that subclass's own field initializers have not run yet.
    initLevels();
    levelEnabled = new boolean[ratios.length];
    for (int i = 0; i < levelEnabled.length; i++) {
      levelEnabled[i] = true;
    }
  }

  protected abstract void initLevels();

  @Override
  public void paint(Graphics g)
  {
    int plotX1 = this.chart.getPixelX(this.barIndexes[0]);
    int plotY1 = this.chart.valueToY(this.prices[0]);
    int plotX2 = this.chart.getPixelX(this.barIndexes[1]);
    int plotY2 = this.chart.valueToY(this.prices[1]);

    g.setColor(this.colors[0]);

    // When both anchors are on one bar, the extension direction depends on whether the second
    // anchor lies lower on screen (greater y), and a single vertical line stands in for all
    // levels.
    if (plotX1 == plotX2) {
      if (plotY2 > plotY1) {
        this.extendLeft = false;
        this.extendRight = true;
      } else {
        this.extendLeft = true;
        this.extendRight = false;
      }
      if (hasEnabledLevel())
        drawSegment(g, plotX1, this.prices[0], plotX2, this.prices[1]);
    }
    else {
      // Levels extend away from the first anchor toward the side of the second.
      if (plotX2 > plotX1) {
        this.extendLeft = false;
        this.extendRight = true;
      } else {
        this.extendLeft = true;
        this.extendRight = false;
      }
      for (int i = 0; i < this.ratios.length; i++)
        if (this.levelEnabled[i]) {
          // Example: with anchors at 100 and 200 and ratio 38.2, the value is 100 + 38.2 * 100 /
          // 100 = 138.2, the price the level reaches at the second anchor's bar.
          double value = this.prices[0] + this.ratios[i] * (this.prices[1] - this.prices[0]) / 100.0D;

          drawSegment(g, plotX1, this.prices[0], plotX2, value);
        }
    }
    if (this.hovered) {
      // The baseline is drawn unextended in outline style with data-model color 1. The saved flags
      // and style are then put back, so level drawing and hit testing see the paint state.
      boolean savedExtendLeft = this.extendLeft;
      boolean savedExtendRight = this.extendRight;
      Byte savedLineStyle = this.lineStyle;

      this.lineStyle = OUTLINE_STYLE;
      this.extendRight = false;
      this.extendLeft = false;
      g.setColor(this.chart.getDataModel().getColor((short) 1));
      drawSegment(g, plotX1, this.prices[0], plotX2, this.prices[1]);
      this.extendLeft = savedExtendLeft;
      this.extendRight = savedExtendRight;
      this.lineStyle = savedLineStyle;
    }
    if (isSelected()) {
      drawHandles(g);
      g.setFont(Util.mediumFont);
      FontMetrics fm = g.getFontMetrics();
      String label = this.chart.formatValue(this.prices[0]);
      // Each anchor's price label is centered above its point, clear of the handle.
      g.drawString(label, plotX1 - fm.stringWidth(label) / 2, plotY1 - handleSize - 2);
      label = this.chart.formatValue(this.prices[1]);
      g.drawString(label, plotX2 - fm.stringWidth(label) / 2, plotY2 - handleSize - 2);
    }
  }

  @Override
  public int hitTestPoint(int x, int y) {
    int result = -1;
    // A handle hit marks the tool hovered, so the baseline shows while dragging.
    if ((result = findHandle(x, y)) != -1) {
      this.hovered = true;
      this.selectedIndex = result;
      return result;
    }

    int plotX1 = this.chart.getPixelX(this.barIndexes[0]);
    int plotX2 = this.chart.getPixelX(this.barIndexes[1]);
    int plotY1 = this.chart.valueToY(this.prices[0]);
    int plotY2 = this.chart.valueToY(this.prices[1]);

    for (int i = 0; i < this.ratios.length; i++)
    {
      if (this.levelEnabled[i]) {
        double value = this.prices[0] + this.ratios[i] * (this.prices[1] - this.prices[0]) / 100.0D;
        Point[] points = computePoints(plotX1, this.prices[0], plotX2, value);
        int px;
        int py;
        // computePoints returns a shared array, so the far end is read at once: the right end when
        // extending right, otherwise the left end. The tested line runs from the first anchor to
        // that end.
        if (this.extendRight) {
          px = points[1].x;
          py = points[1].y;
        } else {
          px = points[0].x;
          py = points[0].y;
        }
        result = plotY1 - py;

        int result2 = px - plotX1;
        int result3 = plotX1 * py - px * plotY1;

        // distance from the cursor to the level line
        double distance = Math.abs(result * x + result2 * y + result3) / Math.sqrt(result * result + result2 * result2);
        // A hit needs the cursor within dimensions pixels of the line. Unless the line is
        // vertical, the cursor must also be inside the anchor span on each side that does not
        // extend.
        if ((distance <= this.dimensions) && ((px - plotX1 == 0) || ((this.extendLeft) || (x > Math.min(plotX1, px))) && ((this.extendRight) || (x < Math.max(plotX1, px))))) {
          // The cursor's bar and price go into the slot at pointCount, which becomes the
          // selection.
          this.barIndexes[this.pointCount] = this.chart.indexAtX(x);
          this.prices[this.pointCount] = this.chart.yToValue(y);
          this.hovered = true;
          this.selectedIndex = this.pointCount;
          return this.selectedIndex;
        }
      }
    }
    // The unextended baseline is tested only while hovered, matching when paint draws it.
    if (this.hovered) {
      result = plotY1 - plotY2;

      int result2 = plotX2 - plotX1;
      int result3 = plotX1 * plotY2 - plotX2 * plotY1;

      double distance = Math.abs(result * x + result2 * y + result3) / Math.sqrt(result * result + result2 * result2);
      if ((distance <= this.dimensions) && ((plotX2 - plotX1 == 0) || ((x > Math.min(plotX1, plotX2)) && (x < Math.max(plotX1, plotX2))))) {
        this.barIndexes[this.pointCount] = this.chart.indexAtX(x);
        this.prices[this.pointCount] = this.chart.yToValue(y);
        this.selectedIndex = this.pointCount;
        return this.selectedIndex;
      }
    }
    // A miss clears hovered unless extend is on; the selection is cleared either way.
    if (!this.extend) {
      this.hovered = false;
    }
    this.selectedIndex = -1;
    return -1;
  }

  @Override
  public Vector createProperties() {
    // Entries are inserted at indices 0 to 2 ahead of the inherited color entry, giving the order
    // extend, style, width, color, then a value and visibility pair per level. restoreState reads
    // by these positions, so both must change together.
    Vector result = super.createProperties();
    result.add(0, new ParamDescriptor(this.settings.getText(Labels.EXTEND), BooleanValue.of(false), BooleanValue.of(this.extend)));

    Vector options1 = new Vector();
    options1.addElement(this.settings.getText(Labels.STYLE_OUTLINE));
    options1.addElement(this.settings.getText(Labels.STYLE_FILL));
    Vector values = new Vector();
    values.addElement(OUTLINE_STYLE);
    values.addElement(ZERO);
    result.add(1, new ParamDescriptor(this.settings.getText(Labels.STYLE), new ChoiceValue(options1, values, 0), new ChoiceValue(options1, values, this.lineStyle.equals(OUTLINE_STYLE) ? 0 : 1)));

    Vector options2 = new Vector();
    options2.addElement(this.settings.getText(Labels.WIDTH_THIN));
    options2.addElement(this.settings.getText(Labels.WIDTH_MEDIUM));
    options2.addElement(this.settings.getText(Labels.WIDTH_THICK));
    values = new Vector();
    values.addElement(FILL_STYLE);
    values.addElement(LINE_WIDTH);
    values.addElement(FIVE);
    int selected = 0;
    // Picks the width choice whose value equals lineWidth and falls back to the first choice when
    // none matches.
    for (int i = 0; i < values.size(); i++) {
      if (this.lineWidth == ((Byte)values.get(i)).intValue()) {
        selected = i;
        break;
      }
    }
    result.add(2, new ParamDescriptor(this.settings.getText(Labels.WIDTH), new ChoiceValue(options2, values, 0), new ChoiceValue(options2, values, selected)));
    for (int i = 0; i < this.levels.length; i++) {
      result.addElement(new ParamDescriptor(this.settings.getText(Labels.LEVEL_VALUE), new DoubleRange(this.levels[i], 0.0D, 100.0D), new DoubleRange(this.ratios[i], 0.0D, 100.0D)));

      result.addElement(new ParamDescriptor(this.settings.getText(Labels.LEVEL_VISIBLE), BooleanValue.of(true), BooleanValue.of(this.levelEnabled[i])));
    }

    return result;
  }

  @Override
  public void restoreState(Vector data) {
    this.extend = ((BooleanValue)data.elementAt(0)).booleanValue();
    this.lineStyle = ((Byte)((ChoiceValue)data.elementAt(1)).getValue());
    // Only the outline style keeps the chosen width; any other style resets lineWidth to
    // FILL_STYLE's value.
    if (this.lineStyle.equals(OUTLINE_STYLE))
      this.lineWidth = ((Byte)((ChoiceValue)data.elementAt(2)).getValue()).intValue();
    else
      this.lineWidth = FILL_STYLE.intValue();
    this.colors[0] = ((ColorProperty)data.elementAt(3)).getColor();

    // Level pairs begin after the four fixed entries.
    int idx = 4;
    for (int i = 0; i < this.levels.length; i++) {
      this.ratios[i] = ((Double)((DoubleRange)data.elementAt(idx++)).getValue()).doubleValue();
      this.levelEnabled[i] = ((BooleanValue)data.elementAt(idx++)).booleanValue();
    }
    this.chart.repaint();
  }

  @Override
  protected HashMap saveColors() {
    HashMap result = super.saveColors();
    ArrayList ratioList = new ArrayList();
    ArrayList enabledList = new ArrayList();
    // Ratios and flags are stored as parallel lists, with each flag as byte 1 or 0.
    for (int i = 0; i < this.ratios.length; i++) {
      ratioList.add(new Double(this.ratios[i]));
      enabledList.add(new Byte((byte)(this.levelEnabled[i] ? 1 : 0)));
    }
    result.put(ChartKeys.settingCode207, ratioList);
    result.put(ChartKeys.settingCode208, enabledList);
    result.put(ChartKeys.settingCode209, new Byte((byte)(this.extend ? 1 : 0)));
    return result;
  }

  @Override
  public void restoreColors(HashMap data) {
    // Both lists must hold at least ratios.length entries; a missing key or a shorter list throws
    // before super.restoreColors runs.
    ArrayList ratioList = (ArrayList)data.get(ChartKeys.settingCode207);
    ArrayList enabledList = (ArrayList)data.get(ChartKeys.settingCode208);
    for (int i = this.ratios.length - 1; i >= 0; i--) {
      this.ratios[i] = ((Double)ratioList.get(i)).doubleValue();
      this.levelEnabled[i] = (((Byte)enabledList.get(i)).intValue() == 1);
    }
    this.extend = (((Byte)data.get(ChartKeys.settingCode209)).intValue() == 1);
    // hovered is cleared, so a restored tool starts without the baseline.
    this.hovered = false;
    super.restoreColors(data);
  }

  private boolean hasEnabledLevel() {
    // Returns true when at least one level is visible, and false for an empty array.
    boolean result = false;
    for (int i = 0; i < this.levelEnabled.length; i++) {
      result = (result | this.levelEnabled[i]);
    }
    return result;
  }
}
