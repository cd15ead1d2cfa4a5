/*
 * Hides the order dialog it was built with when Escape is pressed while that dialog is visible;
 * other keys do nothing.
 */
package indicators;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EscapeKeyListener2 extends KeyAdapter {

	final OrderDialog dialog;

	EscapeKeyListener2(OrderDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public void keyPressed(KeyEvent e) {

		if ((e.getKeyCode() == KeyEvent.VK_ESCAPE) && this.dialog.isVisible()) {
			this.dialog.setVisible(false);
		}

		return;
	}

}
