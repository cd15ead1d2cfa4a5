/*
 * Turns mouse presses and drags on a RangeSlider into value and extent changes. A press records
 * the part hit and, for a grip or span side, a grab offset in value units; a drag then moves the
 * left edge (value) or the right edge (value plus extent) so the pointer keeps that offset. Arrow
 * and track presses set a direction and step and start the inherited repeat timer. Both handlers
 * return at once while getMaxValue is zero.
 */
package indicators;

import java.awt.event.MouseEvent;

public class SliderMouseHandler2 extends SliderMouseHandler {

  public SliderMouseHandler2(BaseSlider slider) {
    super(slider);
  }

  @Override
  public void mousePressed(MouseEvent e) {
    RangeSlider rs = (RangeSlider) e.getSource();
    if (rs.getMaxValue() == 0)  return;

    rs.requestFocus();

    pressedPart = rs.hitTest(e.getX(), e.getY());

    pressed = true;

    if (pressedPart == RangeSlider.LEFT_THUMB || pressedPart == RangeSlider.LEFT_SPAN) {
      target = 0;
      rs.valueToPixel(rs.getValue() - rs.getMinimum());
      // Marking the left part as current makes RangeSlider.setValue keep the right edge's pixel
      // fixed during the drag.
      rs.setCurrentPart(pressedPart);
      // compute grab offset in value units
      if (rs.getOrientation() == BaseSlider.HORIZONTAL) {
         // Offset from the left edge; e.g. value 25 and a press mapping to 28 give 3, so pointer
         // value 33 later sets value 30.
         grabOffset = rs.pixelToValue(e.getX()) - rs.getValue();
      } else {
         grabOffset = rs.pixelToValue(e.getY()) - rs.getValue();
      }
    } else if (pressedPart == RangeSlider.RIGHT_THUMB || pressedPart == RangeSlider.RIGHT_SPAN) {
      target = 0;
      rs.valueToPixel(rs.getValue() + rs.getExtent());
      rs.setCurrentPart(pressedPart);
      if (rs.getOrientation() == BaseSlider.HORIZONTAL) {
        // Offset measured back from the right edge; e.g. value 25, extent 30 and a press mapping
        // to 54 give 1.
        grabOffset = rs.getValue() + rs.getExtent() - rs.pixelToValue(e.getX());
      } else {
        grabOffset = rs.getValue() + rs.getExtent() - rs.pixelToValue(e.getY());
      }
    } else if (pressedPart == BaseSlider.START_ARROW || pressedPart == BaseSlider.START_ARROW_ACTIVE) {
      rs.setCurrentPart(BaseSlider.START_ARROW);
      startArrowPressed = true;
      direction = -1;
      // Arrows step by the unit increment and track presses by the block increment; the repeat
      // timer applies the step in the chosen direction.
      target = rs.getUnitIncrement();
      repeatTimer.start();
    } else if (pressedPart == BaseSlider.END_ARROW || pressedPart == BaseSlider.END_ARROW_ACTIVE) {
      rs.setCurrentPart(BaseSlider.END_ARROW);
      endArrowPressed = true;
      direction = +1;
      target = rs.getUnitIncrement();
      repeatTimer.start();
    } else if (pressedPart == BaseSlider.THUMB) {
      target = 0;
      rs.valueToPixel(rs.getValue() - rs.getMinimum());
      // compute grab offset in value units
      if (rs.getOrientation() == BaseSlider.HORIZONTAL) {
         grabOffset = rs.pixelToValue(e.getX()) - rs.getValue();
      } else {
         grabOffset = rs.pixelToValue(e.getY()) - rs.getValue();
      }
    } else if (pressedPart == BaseSlider.BEFORE_THUMB) {
      if (rs.getOrientation() == BaseSlider.HORIZONTAL) {
         // The pressed pointer coordinate is stored as anchor for the repeat stepping.
         anchor = e.getX();
      } else {
         anchor = e.getY();
      }
      direction = -1;
      target = rs.getBlockIncrement();
      repeatTimer.start();
    } else if (pressedPart == BaseSlider.AFTER_THUMB) {
      if (rs.getOrientation() == BaseSlider.HORIZONTAL) {
         anchor = e.getX();
      } else {
         anchor = e.getY();
      }
      direction = +1;
      target = rs.getBlockIncrement();
      repeatTimer.start();
    }
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    RangeSlider rs = (RangeSlider) e.getSource();
    if (rs.getMaxValue() == 0)  return;
    SliderPart part = rs.hitTest(e.getX(), e.getY());
    // During a track press the drag only pauses or resumes repeating: back over the same track
    // part restarts the timer, anywhere else stops it and clears the current part.
    if (pressedPart == BaseSlider.BEFORE_THUMB && part != RangeSlider.LEFT_THUMB) {
      if (part == BaseSlider.BEFORE_THUMB) {
         rs.setCurrentPart(part);
         repeatTimer.start();
      } else {
         rs.setCurrentPart(BaseSlider.NO_PART);
         repeatTimer.stop();
         rs.repaint();
      }
      return;
    }
    if (pressedPart == BaseSlider.AFTER_THUMB && part != RangeSlider.RIGHT_THUMB) {
      if (part == BaseSlider.AFTER_THUMB) {
         rs.setCurrentPart(part);
         repeatTimer.start();
      } else {
         rs.setCurrentPart(BaseSlider.NO_PART);
         repeatTimer.stop();
         rs.repaint();
      }
      return;
    }
    
    // Snapshot taken so a repaint is requested only if the drag actually changed value or extent.
    int value = rs.getValue();
    int extent = rs.getExtent();

    int p;
    if (rs.getOrientation() == BaseSlider.HORIZONTAL) {
      p = e.getX();
    } else {
      p = e.getY();
    }
    if (pressedPart == RangeSlider.LEFT_THUMB || pressedPart == RangeSlider.LEFT_SPAN) {
      // The left edge is clamped to the minimum; past the right edge it snaps to minWidth short of
      // it, e.g. value 20, extent 30, minWidth 1 and pointer value 60 give v 49 and extent 1.
      int v = rs.pixelToValue(p) - grabOffset;
      if (v < rs.getMinimum()) {
        v = rs.getMinimum();
      } else if (v > value + extent) {
        v = value + extent - rs.getMinWidth();
      }
      int s = value + rs.getExtent() - v;
      if (s >= rs.getMinWidth()) {
        // Growing leftward sets value first and shrinking sets extent first, so value plus extent
        // never passes the old right edge between the two calls.
        if (value > v) {
            rs.setValue(v);
            rs.setExtent(s);
        } else if (value < v) {
            rs.setExtent(s);
            rs.setValue(v);
        }
      }
    } else if (pressedPart == RangeSlider.RIGHT_THUMB || pressedPart == RangeSlider.RIGHT_SPAN) {
      // Pulled left of the value, the right edge snaps to value plus minWidth; the new extent is
      // then capped at maxValue by setExtent.
      int v = rs.pixelToValue(p) + grabOffset;
      if (v < value) {
        v = value + rs.getMinWidth();
      } 
      int s = v - rs.getValue();
      if (s >= rs.getMinWidth()) rs.setExtent(s);
      
    } else {
      // Other parts, such as the central thumb, use the base drag handling.
      super.mouseDragged(e);
    }

    if (value != rs.getValue() || extent != rs.getExtent()) {
      rs.repaint();
    }

    if (rs.getOrientation() == BaseSlider.HORIZONTAL) {
      // The anchor follows the pointer after every drag that reaches here.
      anchor = e.getX();
    } else {
      anchor = e.getY();
    }
  }
  
}
