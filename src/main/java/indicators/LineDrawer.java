/*
 * Static routines that draw straight onto a Graphics: dashed lines along either axis, thick
 * segments built from rectangles or a six-point polygon, dotted arcs, a dotted Bresenham line, and
 * bevelled frames with black triangles in UIManager colors. No state lasts between calls except
 * the shared arrowShape polygon. drawArrow overwrites it on every diagonal call, so calls must not
 * run on several threads at once.
 */
package indicators;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.UIManager;

//           Static helpers for drawing dashed, dotted and thick lines,
//           dotted arcs and bevelled borders and buttons.

public class LineDrawer{
  /**
   * Reused outline for thick diagonal segments; only drawArrow writes its points.
   */
  private static Polygon arrowShape = new Polygon(new int[6], new int[6], 6);

  public static void drawHorizontalDashes(Graphics g, int yPosition, int pixelStart, int pixelEnd, int minPixelClearance, int plotPointWidth, int plotPointThickness){
    // minPixelClearance is the dash length and plotPointWidth the gap between dashes; a dash
    // shorter than the thickness is replaced by thickness plus gap.
    if (minPixelClearance < plotPointThickness) minPixelClearance = plotPointThickness + plotPointWidth;

    // prevent overdrawing pixels (on inclusive reference)
    minPixelClearance--;

    int start = Math.min(pixelEnd, pixelStart);
    int end = Math.max(pixelEnd, pixelStart);

    // A zero gap means a solid line: one drawLine when thin, otherwise a filled band centred on
    // yPosition.
    if (plotPointWidth == 0){
      if (plotPointThickness == 1) g.drawLine(pixelStart, yPosition, pixelEnd, yPosition);
      else g.fillRect(start, yPosition - plotPointThickness / 2, end - start, plotPointThickness);
      return;
    }

    // Each pass draws one dash and moves start past the dash and the gap. Example: clearance 5 (4
    // after the decrement), gap 3 and span 0..20 draw 0..4 and 8..12; at start 16 the remaining 4
    // is not more than 7, so the loop stops and the tail draws 16..20.
    while ((end - start) > (minPixelClearance + plotPointWidth)){
      if (plotPointThickness == 1) g.drawLine(start, yPosition, start + minPixelClearance, yPosition);
      else g.fillRect(start, yPosition - plotPointThickness / 2, minPixelClearance, plotPointThickness);
      start += minPixelClearance + plotPointWidth + 1;
    }

    // A thin tail is clipped to end; a thick tail fills the whole remainder.
    if (plotPointThickness == 1) g.drawLine(start, yPosition, Math.min(end, start + minPixelClearance), yPosition);
    else g.fillRect(start, yPosition - plotPointThickness / 2, end - start, plotPointThickness);
  }

  /**
   * Thin dashed vertical line; the thickness is fixed at 1.
   */
  public static void drawVerticalLine(Graphics g, int xPosition, int pixelStart, int pixelEnd, int minPixelClearance, int plotPointWidth){
    drawVerticalDashes(g, xPosition, pixelStart, pixelEnd, minPixelClearance, plotPointWidth, 1);
  }

  /**
   * Same steps as drawHorizontalDashes with the axes swapped, centring thick dashes on xPosition.
   */
  public static void drawVerticalDashes(Graphics g, int xPosition, int pixelStart, int pixelEnd, int minPixelClearance, int plotPointWidth, int plotPointThickness){
    if (minPixelClearance < plotPointThickness) minPixelClearance = plotPointThickness + plotPointWidth;

    // prevent overdrawing pixels (on inclusive reference)
    minPixelClearance--;

    int start = Math.min(pixelEnd, pixelStart);
    int end = Math.max(pixelEnd, pixelStart);

    if (plotPointWidth == 0){
      if (plotPointThickness == 1) g.drawLine(xPosition, pixelStart, xPosition, pixelEnd);
      else g.fillRect(xPosition - plotPointThickness / 2, start, plotPointThickness, end - start);
      return;
    }

    while ((end - start) > (minPixelClearance + plotPointWidth)){
      if (plotPointThickness == 1) g.drawLine(xPosition, start, xPosition, start + minPixelClearance);
      else g.fillRect(xPosition - plotPointThickness / 2, start, plotPointThickness, minPixelClearance);
      start += minPixelClearance + plotPointWidth + 1;
    }

    if (plotPointThickness == 1) g.drawLine(xPosition, start, xPosition, Math.min(end, start + minPixelClearance));
    else g.fillRect(xPosition - plotPointThickness / 2, start, plotPointThickness, end - start);

  }


  /**
   * Thickness 1 is a plain line; wider segments go through drawArrow with no outline.
   */
  public static void drawSegment(Graphics g, int pixelStartX, int pixelStartY, int pixelEndX, int pixelEndY, int thickness){
    if (thickness == 1){
      g.drawLine(pixelStartX, pixelStartY, pixelEndX, pixelEndY);
      return;
    }
    drawArrow(g, pixelStartX, pixelStartY, pixelEndX, pixelEndY, thickness, false);
  }

  public static void drawArrow(Graphics g, int pixelStartX, int pixelStartY, int pixelEndX, int pixelEndY, int thickness, boolean drawOutline){
    // Half the thickness, rounded down: thickness 5 gives 2, so bands reach 2 pixels each side of
    // the line.
    int leftWidth = thickness/2;
    int rightWidth = 1;

    // special case for vertical line segments
    if (pixelEndX == pixelStartX){
      if (thickness == 1){
        g.drawLine(pixelStartX, pixelStartY, pixelEndX, pixelEndY);
        if (drawOutline){
          g.setColor(Color.yellow);
          g.drawRect(pixelStartX -1, Math.min(pixelStartY, pixelEndY) - 1, 2, Math.abs(pixelEndY - pixelStartY) + 2);
        }
        return;
      }
      else{
        // The band starts leftWidth left of the line so it is roughly centred; the yellow outline
        // sits one pixel outside it.
        g.fillRect(pixelStartX - leftWidth, Math.min(pixelStartY, pixelEndY), thickness, Math.abs(pixelEndY - pixelStartY));
        if (drawOutline){
          g.setColor(Color.yellow);
          g.drawRect(pixelStartX - leftWidth -1, Math.min(pixelStartY, pixelEndY) - 1, thickness + 1, Math.abs(pixelEndY - pixelStartY) + 2);
        }
      }
    }
    else {
      // Direction signs are +1 or -1; x differs in this branch, so the division is safe, and y is
      // divided only when it differs too.
      int xDirection = (pixelEndX - pixelStartX)/(Math.abs(pixelEndX - pixelStartX));
      int yDirection = 1;
      if (pixelEndY != pixelStartY){
        yDirection = (pixelEndY - pixelStartY)/(Math.abs(pixelEndY - pixelStartY));

        // calculate the coordinates of the polygon that encloses the thick line
        arrowShape.xpoints[0] = pixelStartX + xDirection * leftWidth;
        arrowShape.xpoints[1] = pixelStartX - xDirection * leftWidth;
        arrowShape.xpoints[2] = pixelStartX - xDirection * leftWidth;

        arrowShape.xpoints[3] = pixelEndX - xDirection * leftWidth;
        arrowShape.xpoints[4] = pixelEndX + xDirection * leftWidth;
        arrowShape.xpoints[5] = pixelEndX + xDirection * leftWidth;

        // Each end point is pushed out by leftWidth on both axes to form the band. Example: start
        // (0,0), end (10,10), thickness 4 gives leftWidth 2, x points 2,-2,-2,8,12,12 and y points
        // -2,-2,2,12,12,8.
        arrowShape.ypoints[0] = pixelStartY - yDirection * leftWidth;
        arrowShape.ypoints[1] = pixelStartY - yDirection * leftWidth;
        arrowShape.ypoints[2] = pixelStartY + yDirection * leftWidth;

        arrowShape.ypoints[3] = pixelEndY + yDirection * leftWidth;
        arrowShape.ypoints[4] = pixelEndY + yDirection * leftWidth;
        arrowShape.ypoints[5] = pixelEndY - yDirection * leftWidth;

        g.fillPolygon(arrowShape);
        // draw the outline in yellow when requested
        if (drawOutline) g.setColor(Color.yellow);
        // The outline is drawn every time, in the fill color unless an outline was requested, so
        // the polygon's edge pixels are covered as well.
        g.drawPolygon(arrowShape);
      }
      // thin solid horizontal line
      else if (thickness == 1){
        g.drawLine(pixelStartX, pixelStartY, pixelEndX, pixelEndY);
        if (drawOutline){
          g.setColor(Color.yellow);
          g.drawRect(Math.min(pixelEndX, pixelStartX) - 1, pixelStartY - 1, Math.abs(pixelEndX - pixelStartX) + 2, 2);
        }
      }
      // thick horizontal line
      else{
        g.fillRect(Math.min(pixelEndX, pixelStartX), pixelStartY - leftWidth, Math.abs(pixelEndX - pixelStartX), thickness);
        if (drawOutline){
          g.setColor(Color.yellow);
          g.drawRect(Math.min(pixelEndX, pixelStartX) - 1, pixelStartY - leftWidth - 1, Math.abs(pixelEndX - pixelStartX) + 2, thickness + 1);
        }
      }
    }
  }
  // degrees are measured conterclockwise from +x axis in degrees
  public static void drawDottedArc(Graphics g, int x, int y, int width, int height, int arcDistance, int startDegree, int endDegree){
    // The box diagonal serves as the radius, and unit, pi times it over 360, is the pixel length
    // assigned to one degree. Example: width 30 and height 40 give diagonal 50 and unit about
    // 0.436, so arcDistance 5 gives 11-degree dashes.
    double radius = Math.sqrt(width * width + height * height);
    double circumference = radius * Math.PI;
    double unit = circumference / 360.0;
    if (unit != 0.0){
      int degrees = (int) Math.floor(arcDistance / unit);
      // Dash lengths under one degree fall back to 10 degrees.
      if (degrees <= 0) degrees = 10;
      // A negative endDegree makes each drawArc sweep clockwise.
      if (endDegree < 0) degrees *= -1;
      // Each pass draws one dash and skips an equal gap, so the step is twice the dash angle; the
      // absolute endDegree acts as the sweep added to startDegree.
      for (int i=startDegree; Math.abs(i) < (startDegree + Math.abs(endDegree)); i += (2 * degrees)){
        g.drawArc(x, y, width, height, i, degrees);
      }
    }
  }



  /**
   * Plots a dotted line pixel by pixel with integer Bresenham stepping, drawing runs of dotSpacing
   * pixels separated by dotSpacing skipped pixels. The endpoints are ordered so x never decreases,
   * and four branches cover steep and shallow slopes going down or up.
   */
  public static void drawBresenhamLine(Graphics g, int leftX, int leftY, int rightX, int rightY, int dotSpacing){
    // dots still to draw in the current run, and gap pixels counted so far
    int dotCount = dotSpacing;
    int dotCycle = 0;
    int ix, iy, iEndX, iEndY;
    int deltaX = Math.abs(rightX - leftX);
    int deltaY = Math.abs(rightY - leftY);
    // Shallow lines step in x and track deltaY, steep lines step in y and track deltaX; a negative
    // error keeps the minor coordinate unchanged on that step.
    int shallowError = deltaY*2 - deltaX;
    int shallowStep = deltaY*2;
    int shallowDiagonalStep = (deltaY - deltaX)*2;
    int steepError = deltaX*2 - deltaY;
    int steepStep = deltaX*2;
    int steepDiagonalStep = (deltaX - deltaY)*2;
    // Double division, so a vertical line gives an infinite slope and lands in a steep branch,
    // while two identical points give NaN and draw only the start pixel.
    double slope = (double)(rightY - leftY)/(double)(rightX - leftX);

    // Swapping keeps the walk left to right; the slope is the same whichever way round the points
    // are.
    if (leftX > rightX) {
      ix = rightX;
      iy = rightY;
      iEndX = leftX;
      iEndY = leftY;
    }
    else{
      ix = leftX;
      iy = leftY;
      iEndX = rightX;
      iEndY = rightY;
    }

    // The start pixel is always drawn and does not count toward the dot pattern.
    g.drawLine(ix, iy, ix, iy);
    // slope is positive down-right
    if (slope > 0.0){
      // steep, stepping down
      if (slope > 1.0){
          while (iy < iEndY){
              iy++;
              if (steepError < 0){
                 steepError += steepStep;
              }
              else {
                 ix++;
                 steepError += steepDiagonalStep;
              }
              if (dotCount > 0){
                 dotCount--;
                 g.drawLine(ix, iy, ix, iy);
              }
              else{
                 // Skipped pixels are counted until dotSpacing of them have passed, then a new run
                 // begins. Example with dotSpacing 2: after the start pixel the walk draws 2,
                 // skips 2, draws 2, and so on.
                 if (++dotCycle == dotSpacing){
                   dotCount = dotCycle;
                   dotCycle = 0;
                 }
              }
          }
      }
      // shallow, stepping right
      else{
          while (ix < iEndX){
            ix++;
            if (shallowError < 0){
               shallowError += shallowStep;
            }
            else {
               iy++;
               shallowError += shallowDiagonalStep;
            }
            if (dotCount > 0){
                dotCount--;
                g.drawLine(ix, iy, ix, iy);
            }
            else{
                 if (++dotCycle == dotSpacing){
                   dotCount = dotCycle;
                   dotCycle = 0;
                 }
            }
          }
      }
    }
    else{
      // slope is negative up-right
      if (slope < -1.0){
        // steep, stepping up
        while (iy > iEndY){
            iy--;

            if (steepError < 0){
               steepError += steepStep;
            }
            else {
               ix++;
               steepError += steepDiagonalStep;
            }


            if (dotCount > 0){
                dotCount--;
                g.drawLine(ix, iy, ix, iy);
            }
            else{
                 if (++dotCycle == dotSpacing){
                   dotCount = dotCycle;
                   dotCycle = 0;
                 }
            }
        }
      }
      // shallow, stepping right
      else {
        // Horizontal lines land here: deltaY is 0, so the error starts negative, never rises, and
        // y never changes.
        while (ix < iEndX){
        ix++;
        if (shallowError < 0){
           shallowError += shallowStep;
        }
        else {
           iy--;
           shallowError += shallowDiagonalStep;
        }
        if (dotCount > 0){
           dotCount--;
           g.drawLine(ix, iy, ix, iy);
        }
        else{
           if (++dotCycle == dotSpacing){
             dotCount = dotCycle;
             dotCycle = 0;
           }
        }
        }
      }
    }
  }

  /**
   * Draws a two-pixel frame: the first two colors on the top and left edges, outer then inner, and
   * the last two on the bottom and right, inner then outer. The four colors come from UIManager,
   * so they follow the installed look and feel.
   */
  public static void drawBevelBorder(Graphics g, int x, int y, int width, int height){
    g.setColor(UIManager.getColor(decodeText("")));
    g.drawLine(x, y, x + width - 2, y);
    g.drawLine(x, y, x, y + height - 2);

    g.setColor(UIManager.getColor(decodeText("")));
    g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
    g.drawLine(x + 1, y + 1, x + 1, y + height - 2);

    g.setColor(UIManager.getColor(decodeText("")));
    g.drawLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
    g.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 2);

    g.setColor(UIManager.getColor(decodeText("")));
    g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);

  }

  /**
   * Draws the same frame as drawBevelBorder, then a black triangle whose y points span 3 to 9
   * whatever y is; down moves it up one pixel. direction 1 puts the tip at x + 14, pointing right,
   * and any other value uses x points 5 to 14 with the tip at 5.
   */
  public static void drawBevelButton(Graphics g, int x, int y, int width, int height, int direction, boolean down){
    int down_offset = 0;
    if (down) down_offset = 1;

    g.setColor(UIManager.getColor(decodeText("")));
    g.drawLine(x, y, x + width - 2, y);
    g.drawLine(x, y, x, y + height - 2);

    g.setColor(UIManager.getColor(decodeText("")));
    g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
    g.drawLine(x + 1, y + 1, x + 1, y + height - 2);

    g.setColor(UIManager.getColor(decodeText("")));
    g.drawLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
    g.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 2);

    g.setColor(UIManager.getColor(decodeText("")));
    g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);

    int[] x_pts;
    int[] y_pts = new int[]{6  - down_offset, 3  - down_offset, 9  - down_offset};
    if (direction == 1){
      x_pts = new int[]{x + 14, x + 5, x + 5};
    }
    else x_pts = new int[]{5, 14, 14};


    g.setColor(Color.black);
    g.fillPolygon(x_pts, y_pts, 3);
  }

  /**
   * One-color outline on all four sides, then a black triangle one pixel right and down of the one
   * in drawBevelButton; direction 1 points it right.
   */
  public static void drawBevelTriangle(Graphics g, int x, int y, int width, int height, int direction){
    g.setColor(UIManager.getColor(decodeText("")));
    g.drawLine(x, y, x + width - 2, y);
    g.drawLine(x, y, x, y + height - 2);
    g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);

    int[] x_pts;
    int[] y_pts = new int[]{7, 4, 10};
    if (direction == 1){
      x_pts = new int[]{x + 15, x + 6, x + 6};
    }
    else x_pts = new int[]{6, 15, 15};


    g.setColor(Color.black);
    g.fillPolygon(x_pts, y_pts, 3);
  }
  /**
   * XORs each character with one of five fixed characters chosen by position modulo 5; the result
   * has the same length, and applying it twice gives back the input.
   */
  private static String decodeText(String text){
    char[] chars = text.toCharArray();
    for (int i=0, length = chars.length; i < length; i++) {
      char shift = 0;
        switch (i % 5) {
            case 0:
                shift = 'a';
                break;
            case 1:
                shift = 'K';
                break;
            case 2:
                shift = ';';
                break;
            case 3:
                shift = (char) 127;
                break;
            default:
                shift = 's';
                break;
        }
        chars[i] = (char)(chars[i] ^ shift);
    }
    return new String(chars);
  }


}
