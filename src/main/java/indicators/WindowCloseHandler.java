/*
 * On window closing, sets the owner's running flag to false and then hides the window; it neither
 * disposes the window nor exits.
 */
package indicators;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseHandler extends WindowAdapter {

	final MainWindow owner;

	WindowCloseHandler(MainWindow owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void windowClosing(WindowEvent e) {

		this.owner.setRunning(false);
		this.owner.setVisible(false);

		return;
	}

}
