package indicators;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener that disposes the tabbed dialog.
 */
class DisposeListener implements ActionListener {

	final TabbedDialog dialog;

	DisposeListener(TabbedDialog tabbedDialog) {
		dialog = tabbedDialog;
	}

	public void actionPerformed(ActionEvent actionevent) {
		dialog.dispose();
	}
}
