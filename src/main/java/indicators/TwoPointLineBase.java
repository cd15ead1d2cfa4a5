/*
 * Base for two-anchor line tools. It holds the line style, the width and the left and right
 * extension flags, and turns anchors into pixel segments extended to the plot edges. computePoints
 * maps prices to y, applies the extensions against the chart's plot bounds, and writes the result
 * into one Point pair reused by every call. drawSegment draws that pair, while drawLine works from
 * raw pixels against the graphics clip. saveColors and restoreColors persist style, width and
 * extension under fixed keys.
 */
package indicators;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Vector;

public abstract class TwoPointLineBase extends DrawingTool
{
  protected Byte lineStyle = OUTLINE_STYLE;
  protected int lineWidth = FILL_STYLE.intValue();

  protected boolean extendLeft;
  protected boolean extendRight;
  /**
   * Reused result buffer of computePoints; callers must read it before the next call.
   */
  private Point[] points;

  protected TwoPointLineBase(BaseIndicator chart, int x, double y)
  {
    super(chart, 2, 1);
    // Every anchor slot up to pointCount starts at the click position.
    for (int i = 0; i <= this.pointCount; i++) {
      this.barIndexes[i] = x;
      this.prices[i] = y;
    }
    this.selectedIndex = 1;
    this.points = new Point[2];
    points[0] = new Point();
    points[1] = new Point();
  }

  @Override
  public byte getKind() {
    return 0;
  }

  protected void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
    int startLineX;
    int startLineY;
    int p1Y;
    int p2Y;

    // Endpoints are swapped so x1 <= x2; after this, p1Y holds the end x and p2Y the end y.
    if (x1 > x2) {
      int tmp = x1;
      p1Y = y1;
      x1 = x2;
      y1 = y2;
      x2 = tmp;
      y2 = p1Y;
    }

    startLineX = x1;
    startLineY = y1;
    p1Y = x2;
    p2Y = y2;

    // Extension here is clipped to the graphics clip rectangle, whereas computePoints uses the
    // chart's plot bounds.
    Rectangle bounds = g.getClipBounds();
    if (x1 == x2) {
      // For a vertical line, both flags together span the full clip height, and right-only runs
      // down to the bottom edge.
      if ((this.extendRight) && (this.extendLeft)) {
        startLineY = bounds.y;
        p2Y = bounds.y + bounds.height;
      } else if (this.extendRight) {
        if (y1 < y2) {
          p2Y = bounds.y + bounds.height;
        } else {
          startLineY = y2;
          p2Y = bounds.y + bounds.height;
        }
      } else if (this.extendLeft) {
        if (y1 > y2) {
          int tmp = bounds.y;
        } else {
          int end = y2;
          int tmp = bounds.y;
        }
      }
    } else {
      // line through both points as a*x + b*y + c = 0
      int result = y1 - y2;
      int result2 = x2 - x1;
      int result3 = x1 * y2 - x2 * y1;
      if (this.extendLeft) {
        if (y1 < y2) {
          // Solves a*x + b*y + c = 0 for x at the top edge with integer division. For (20,20) to
          // (30,30): a = -10, b = 10, c = 0, so at y = 0 the start is x = -(10*0 + 0) / -10 = 0.
          startLineX = -(result2 * bounds.y + result3) / result;
          startLineY = bounds.y;
        } else if (y1 > y2) {
          startLineX = -(result2 * (bounds.y + bounds.height) + result3) / result;

          startLineY = bounds.y + bounds.height;
        } else {
          startLineX = bounds.x;
        }
        // If the edge crossing falls left of the clip, the start moves to the left edge and y is
        // solved there instead.
        if (startLineX < bounds.x) {
          startLineY = -(result * bounds.x + result3) / result2;
          startLineX = bounds.x;
        }
      }
      if (this.extendRight) {
        if (y1 < y2) {
          p1Y = -(result2 * (bounds.y + bounds.height) + result3) / result;

          p2Y = bounds.y + bounds.height;
        } else if (y1 > y2) {
          p1Y = -(result2 * bounds.y + result3) / result;

          p2Y = bounds.y;
        } else {
          p1Y = bounds.x + bounds.width;
        }
        // If the crossing falls past the right edge, the end is pinned to that edge and y is
        // solved there.
        if (p1Y > bounds.x + bounds.width) {
          p2Y = -(result * (bounds.x + bounds.width) + result3) / result2;

          p1Y = bounds.x + bounds.width;
        }
      }
    }
    // Outline style draws with lineWidth; any other style draws a Bresenham line with a fixed
    // argument of 5.
    if (OUTLINE_STYLE.equals(this.lineStyle)) {
      LineDrawer.drawSegment(g, startLineX, startLineY, p1Y, p2Y, this.lineWidth);
    }
    else
      LineDrawer.drawBresenhamLine(g, startLineX, startLineY, p1Y, p2Y, 5);
  }

  protected void drawSegment(Graphics g, int x1, double p1, int x2, double p2)
  {
    Point[] points = computePoints(x1, p1, x2, p2);
    if (OUTLINE_STYLE.equals(this.lineStyle))
      LineDrawer.drawSegment(g, points[0].x, points[0].y, points[1].x, points[1].y, this.lineWidth);
    else
      LineDrawer.drawBresenhamLine(g, points[0].x, points[0].y, points[1].x, points[1].y, 5);
  }

  protected Point[] computePoints(int x1, double p1, int x2, double p2)
  {
    // Orders the anchors by x so the extension formulas can treat x1 as the left point.
    if (x1 > x2) {
      int tmp = x1;
      double d = p1;
      x1 = x2;
      p1 = p2;
      x2 = tmp;
      p2 = d;
    }

    int startLineX = x1;
    int startLineY = this.chart.valueToY(p1);
    int p1Y = x2;
    int p2Y = this.chart.valueToY(p2);

    Rectangle bounds = this.chart.getPlotBounds();
    // For a single bar the line is vertical: with both flags it spans the plot height, otherwise
    // its ends move to the top or bottom edge depending on which price is larger and which anchor
    // lies inside the plot.
    if (x1 == x2) {
      if ((this.extendRight) && (this.extendLeft)) {
        startLineY = bounds.y;
        p2Y = bounds.y + bounds.height;
      } else if ((!this.extendRight) && ((bounds.contains(p1Y, p2Y)) || (!bounds.contains(startLineX, startLineY)))) {
        if ((this.extendLeft) || ((!bounds.contains(startLineX, startLineY)) && (bounds.contains(p1Y, p2Y)))) {
          if (p1 < p2) {
            p2Y = this.chart.valueToY(p1);
            startLineY = bounds.y;
          } else {
            p2Y = this.chart.valueToY(p2);
            startLineY = bounds.y;
          }
        }
      } else if (p1 > p2) {
        p2Y = bounds.y + bounds.height;
      } else {
        startLineY = this.chart.valueToY(p2);
        p2Y = bounds.y + bounds.height;
      }
    }
    else {
      double result = 0.0D;
      double result2 = 0.0D;
      double result3 = 0.0D;
      double result4 = 0.0D;
      double value1 = 0.0D;
      double value2 = 0.0D;
      // on a logarithmic scale the slope is taken in log space
      if (this.chart.getScaleMode() == ChartContext.MODE_NONE) {
        // When the mode equals MODE_NONE, prices pass through Math.log. result3 and result4 are
        // the bottom and top edge values in the same space, result is v1 - v2, and result2 is the
        // pixel distance x2 - x1.
        result = Math.log(p1) - Math.log(p2);

        result2 = x2 - x1;
        result3 = Math.log(this.chart.yToValue(bounds.y + bounds.height));

        result4 = Math.log(this.chart.yToValue(bounds.y));

        value1 = Math.log(p1);
        value2 = Math.log(p2);
      } else {
        result = p1 - p2;

        result2 = x2 - x1;
        result3 = this.chart.yToValue(bounds.y + bounds.height);

        result4 = this.chart.yToValue(bounds.y);

        value1 = p1;
        value2 = p2;
      }
      if (this.extendLeft) {
        // Both scale modes use the same formulas here because any log was already applied above.
        if (this.chart.getScaleMode() == ChartContext.MODE_NONE) {
          if (p1 > p2) {
            // Moves from the second point to where the line meets the top edge. Linear example: x1
            // = 0 at 110 and x2 = 10 at 100 with top value 120 give result = 10, result2 = 10, so
            // x = 10 - round(10 * (120 - 100) / 10) = -10.
            startLineX = x2 - (int)Math.round(result2 * (result4 - value2) / result);

            startLineY = bounds.y;
          } else if (p1 < p2) {
            startLineX = x2 + (int)Math.round(result2 * (value2 - result3) / result);

            startLineY = bounds.y + bounds.height;
          } else {
            // Equal prices give a horizontal line that starts at the plot's left edge.
            startLineX = bounds.x;
          }
        } else if (p1 > p2) {
          startLineX = x2 - (int)Math.round(result2 * (result4 - value2) / result);

          startLineY = bounds.y;
        } else if (p1 < p2) {
          startLineX = x2 + (int)Math.round(result2 * (value2 - result3) / result);

          startLineY = bounds.y + bounds.height;
        } else {
          startLineX = bounds.x;
        }

      }

      if (this.extendRight) {
        if (p1 > p2) {
          // A falling line runs on to the bottom edge. With the example above and bottom value 90,
          // x = 0 + round(10 * (110 - 90) / 10) = 20.
          p1Y = x1 + (int)Math.round(result2 * (value1 - result3) / result);

          p2Y = bounds.y + bounds.height;
        } else if (p1 < p2) {
          // A rising line runs on to the top edge.
          p1Y = x2 - (int)Math.round(result2 * (result4 - value2) / result);

          p2Y = bounds.y;
        } else {
          p1Y = bounds.x + bounds.width;
        }
      }
    }
    // The shared array is overwritten and returned, not copied.
    this.points[0].x = startLineX;
    this.points[0].y = startLineY;
    this.points[1].x = p1Y;
    this.points[1].y = p2Y;
    return this.points;
  }

  protected Vector createProperties() {
    Vector result = new Vector();
    // Holds only the color entry; subclasses insert or append their own entries around it.
    result.addElement(new ParamDescriptor(this.settings.getText(Labels.COLOR), new ColorProperty(DEFAULT_COLOR, true), new ColorProperty(this.colors[0], true)));

    return result;
  }

  @Override
  protected HashMap saveColors() {
    HashMap result = super.saveColors();
    result.put(ChartKeys.settingCode201, this.lineStyle);
    result.put(ChartKeys.settingCode202, new Byte((byte)this.lineWidth));
    result.put(ChartKeys.settingCode203, new Byte((byte)(this.extendLeft ? 1 : 0)));
    result.put(ChartKeys.settingCode204, new Byte((byte)(this.extendRight ? 1 : 0)));
    return result;
  }

  @Override
  public void restoreColors(HashMap data) {
    // All four keys must be present; a missing key throws before the inherited restore runs.
    this.lineStyle = ((Byte)data.get(ChartKeys.settingCode201));
    this.lineWidth = ((Byte)data.get(ChartKeys.settingCode202)).intValue();
    this.extendLeft = (((Byte)data.get(ChartKeys.settingCode203)).intValue() == 1);
    this.extendRight = (((Byte)data.get(ChartKeys.settingCode204)).intValue() == 1);
    super.restoreColors(data);
  }
}
