/*
 * Resets the chart panel's pointer state as the mouse enters or leaves it, and shows a crosshair
 * pointer on entry.
 */
package indicators;

import blue.util.Util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PanelMouseHandler extends MouseAdapter {

	final ChartPanel owner;

	PanelMouseHandler(ChartPanel owner) {
		this.owner = owner;
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// With both coordinates at -1 the panel's paint code skips the crosshair, so the following
		// repaint draws the chart without it.
		owner.cursorX = -1;
		owner.cursorY = -1;
		owner.repaint();
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		owner.setCursor(Util.crosshairCursor);
	}
}
