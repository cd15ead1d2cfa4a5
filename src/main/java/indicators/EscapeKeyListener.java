/*
 * Hides the dialog, without disposing it, when Escape is pressed on a component this listener is
 * attached to.
 */
package indicators;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EscapeKeyListener extends KeyAdapter {

	final TemplateDialog dialog;

	EscapeKeyListener(TemplateDialog t) {
		dialog = t;
	}

	public void keyPressed(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
			dialog.setVisible(false);
		}
	}
}
