/*
 * Forwards presses and drags on a ColorSlider to its handleMouse, which checks the event id
 * itself.
 */
package indicators;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

class MouseHandler2 extends MouseAdapter implements MouseMotionListener {
	final ColorSlider owner;

	MouseHandler2(ColorSlider slider) {
		super();
		owner = slider;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		owner.handleMouse(e);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		owner.handleMouse(e);
	}

	/**
	 * Required by MouseMotionListener; movement without a button pressed changes nothing.
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
	}
}
