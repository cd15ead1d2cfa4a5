/*
 * Disposes the log window it was built with when that window is being closed.
 */
package indicators;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloser extends WindowAdapter {
	final LogWindow frame;

	WindowCloser(LogWindow frame) {
		this.frame = frame;
	}

	@Override
	public void windowClosing(WindowEvent w) {
		this.frame.dispose();
	}
}
