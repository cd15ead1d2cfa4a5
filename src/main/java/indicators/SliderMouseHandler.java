/*
 * Drives a BaseSlider from the mouse. A press picks the action from the part under the pointer.
 * The arrows and the track beside the thumb start a 100 ms repeating Swing Timer that steps the
 * value by the unit or block increment. The thumb records a grab offset that mouseDragged uses to
 * follow the pointer. The fields carry this choice between the mouse callbacks and
 * actionPerformed, and mouseReleased stops the timer and clears the flags. Every mouse callback
 * except the empty mouseClicked returns at once while the extent is 0.
 */
package indicators;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.Timer;

public class SliderMouseHandler implements ActionListener, MouseListener, MouseMotionListener {
    /**
     * Sign of each step: -1 toward the minimum, 1 toward the maximum.
     */
    protected int direction;
    /**
     * Step per timer tick: the unit or block increment, or 0 while the thumb is held.
     */
    protected int target;
    /**
     * Pointer position along the track, in pixels, near which block scrolling stops.
     */
    protected int anchor;
    /**
     * Model units between the value under the pointer and the thumb's value when pressed.
     */
    protected int grabOffset;
    protected SliderPart pressedPart;
    protected boolean startArrowPressed;
    protected boolean endArrowPressed;
    protected boolean pressed;
    protected Timer repeatTimer;
    private BaseSlider slider;

    public SliderMouseHandler(BaseSlider slider) {
        this.slider = slider;
        repeatTimer = new Timer(100, this);
    }

    public void actionPerformed(ActionEvent evt) {
        // setValue clamps, so at either end the timer keeps firing without moving the value.
        slider.setValue(slider.getValue() + direction * target);
        slider.repaint();
        // block scrolling stops once the thumb reaches the pointer
        if (target == slider.getBlockIncrement()) {
            // Example with anchor 200: scrolling forward stops once the thumb's far end maps past
            // pixel 185, and scrolling backward once its start maps before 215. Block mode is
            // recognised by target equalling the block increment, so arrow repeats are also
            // checked when both increments are equal.
            if (direction > 0) {
                if (slider.valueToPixel(slider.getValue() + slider.getExtent()) > anchor - 15) {
                    repeatTimer.stop();
                }
            } else if (direction < 0) {
                if (slider.valueToPixel(slider.getValue()) < anchor + 15) {
                    repeatTimer.stop();
                }
            }
        }
    }

    public void mouseClicked(MouseEvent evt) { }

    public void mouseEntered(MouseEvent evt) {
    	BaseSlider s = (BaseSlider)evt.getSource();
        if (s.getExtent() == 0) {
            return;
        }
        SliderPart part = s.hitTest(evt.getX(), evt.getY());
        // Resumes repeating when the pointer comes back over the arrow still held down.
        if ((startArrowPressed || endArrowPressed) && part == pressedPart) {
            s.setCurrentPart(part);
            repeatTimer.start();
        }
        if (s.isInteractive() && !pressed) {
            s.setPartHighlighted(s.hitTest(evt.getX(), evt.getY()), true);
            s.repaint();
        }
    }

    public void mouseExited(MouseEvent evt) {
    	BaseSlider s = (BaseSlider)evt.getSource();
        
        if (s.getExtent() == 0) {
            return;
        }
        // Pauses arrow repeats while the pointer is outside the slider.
        if (s.getCurrentPart() == BaseSlider.START_ARROW || s.getCurrentPart() == BaseSlider.END_ARROW) {
            s.setCurrentPart(BaseSlider.NO_PART);
            repeatTimer.stop();
        }
        if (s.isInteractive() && !pressed) {
            // pressedPart holds the hovered part here, so this removes the hover highlight.
            s.setPartHighlighted(pressedPart, false);
            s.repaint();
        } else if (pressedPart == BaseSlider.START_ARROW || pressedPart == BaseSlider.END_ARROW) {
            s.repaint();
        }
    }

    public void mousePressed(MouseEvent evt) {
    	BaseSlider s = (BaseSlider)evt.getSource();
        
        if (s.getExtent() == 0) {
            return;
        }
        s.requestFocus();
        pressedPart = s.hitTest(evt.getX(), evt.getY());
        pressed = true;
        // The _ACTIVE parts are accepted too, though hitTest itself never returns them.
        if (pressedPart == BaseSlider.START_ARROW || pressedPart == BaseSlider.START_ARROW_ACTIVE) {
            s.setCurrentPart(BaseSlider.START_ARROW);
            startArrowPressed = true;
            direction = -1;
            target = s.getUnitIncrement();
            repeatTimer.start();
        } else if (pressedPart == BaseSlider.END_ARROW || pressedPart == BaseSlider.END_ARROW_ACTIVE) {
            s.setCurrentPart(BaseSlider.END_ARROW);
            endArrowPressed = true;
            direction = 1;
            target = s.getUnitIncrement();
            repeatTimer.start();
        } else if (pressedPart == BaseSlider.THUMB) {
            target = 0;
            s.valueToPixel(s.getValue() - s.getMinimum());
            if (s.getOrientation() == BaseSlider.HORIZONTAL) {
                // Example: value 30 with the pointer over unit 34 gives offset 4, so dragging to
                // unit 50 sets the value to 46.
                grabOffset = s.pixelToValue(evt.getX()) - s.getValue();
            } else {
                grabOffset = s.pixelToValue(evt.getY()) - s.getValue();
            }
        } else if (pressedPart == BaseSlider.BEFORE_THUMB) {
            if (s.getOrientation() == BaseSlider.HORIZONTAL) {
                // actionPerformed stops block scrolling near this press point.
                anchor = evt.getX();
            } else {
                anchor = evt.getY();
            }
            direction = -1;
            target = s.getBlockIncrement();
            repeatTimer.start();
        } else if (pressedPart == BaseSlider.AFTER_THUMB) {
            if (s.getOrientation() == BaseSlider.HORIZONTAL) {
                anchor = evt.getX();
            } else {
                anchor = evt.getY();
            }
            direction = 1;
            target = s.getBlockIncrement();
            repeatTimer.start();
        }
    }

    public void mouseReleased(MouseEvent evt) {
    	BaseSlider s = (BaseSlider)evt.getSource();
        
        if (s.getExtent() == 0) {
            return;
        }
        SliderPart part = s.hitTest(evt.getX(), evt.getY());
        // Release ends every mode: the timer stops and all flags reset before the highlight moves
        // to the part under the pointer.
        s.setCurrentPart(BaseSlider.NO_PART);
        grabOffset = -2;
        repeatTimer.stop();
        startArrowPressed = false;
        endArrowPressed = false;
        pressed = false;
        if (s.isInteractive() && part != pressedPart) {
            s.setPartHighlighted(pressedPart, false);
            s.setPartHighlighted(part, true);
            pressedPart = part;
            s.repaint();
        } else if (pressedPart == BaseSlider.START_ARROW || pressedPart == BaseSlider.END_ARROW) {
            s.repaint();
        }
    }

    public void mouseDragged(MouseEvent evt) {
    	BaseSlider s = (BaseSlider)evt.getSource();
        if (s.getExtent() == 0) {
            return;
        }
        SliderPart part = s.hitTest(evt.getX(), evt.getY());
        // While an arrow or the track is held, leaving the pressed part pauses repeats and
        // returning resumes them.
        if (pressedPart == BaseSlider.START_ARROW) {
            if (part == BaseSlider.START_ARROW) {
                s.setCurrentPart(part);
                repeatTimer.start();
            } else {
                s.setCurrentPart(BaseSlider.NO_PART);
                repeatTimer.stop();
                s.repaint();
            }
            return;
        }
        if (pressedPart == BaseSlider.END_ARROW) {
            if (part == BaseSlider.END_ARROW) {
                s.setCurrentPart(part);
                repeatTimer.start();
            } else {
                s.setCurrentPart(BaseSlider.NO_PART);
                repeatTimer.stop();
                s.repaint();
            }
            return;
        }
        // Dragging from the track onto the thumb falls through, so the timer keeps running while
        // anchor follows the pointer below.
        if (pressedPart == BaseSlider.BEFORE_THUMB && part != BaseSlider.THUMB) {
            if (part == BaseSlider.BEFORE_THUMB) {
                s.setCurrentPart(part);
                repeatTimer.start();
            } else {
                s.setCurrentPart(BaseSlider.NO_PART);
                repeatTimer.stop();
                s.repaint();
            }
            return;
        }
        if (pressedPart == BaseSlider.AFTER_THUMB && part != BaseSlider.THUMB) {
            if (part == BaseSlider.AFTER_THUMB) {
                s.setCurrentPart(part);
                repeatTimer.start();
            } else {
                s.setCurrentPart(BaseSlider.NO_PART);
                repeatTimer.stop();
                s.repaint();
            }
            return;
        }
        int oldValue = s.getValue();
        if (pressedPart == BaseSlider.THUMB) {
            if (s.getOrientation() == BaseSlider.HORIZONTAL) {
                // Subtracting the grab offset keeps the same point of the thumb under the pointer;
                // setValue clamps at the ends.
                s.setValue(s.pixelToValue(evt.getX()) - grabOffset);
            } else {
                s.setValue(s.pixelToValue(evt.getY()) - grabOffset);
            }
        }
        if (s.getOrientation() == BaseSlider.HORIZONTAL) {
            anchor = evt.getX();
        } else {
            anchor = evt.getY();
        }
        if (oldValue != s.getValue()) {
            s.repaint();
        }
    }

    public void mouseMoved(MouseEvent evt) {
        BaseSlider s = (BaseSlider) evt.getSource();
        
        if (s.getExtent() == 0) {
            return;
        }
        SliderPart part = s.hitTest(evt.getX(), evt.getY());
        // Hover tracking reuses pressedPart as the highlighted part until the next press.
        s.setCurrentPart(BaseSlider.NO_PART);
        if (s.isInteractive() && part != pressedPart) {
            s.setPartHighlighted(pressedPart, false);
            s.setPartHighlighted(part, true);
            pressedPart = part;
            s.repaint();
        }
    }
}
