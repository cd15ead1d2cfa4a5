package indicators;

import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * Listens to the close event of the tabbed dialog, removes its button
 * listeners and restores the original content panels of the dialogs belonging
 * to the child charts.
 */
class CloseListener extends WindowAdapter {

	final TabbedDialog dialog;

	CloseListener(TabbedDialog tabbedDialog) {
		super();
		dialog = tabbedDialog;
	}

	@Override
	public void windowClosed(WindowEvent windowevent) {
		for (Iterator iter = dialog.okTargets.keySet().iterator(); iter
				.hasNext();) {
			dialog.removeOkListener((JButton) iter.next());
		}

		for (Iterator iter = dialog.cancelButtons.values().iterator(); iter
				.hasNext();) {
			dialog.removeCancelListener((JButton) iter.next());
		}

		for (Iterator iter = dialog.dialogs.keySet().iterator(); iter.hasNext();) {
			Object qObject = iter.next();
			((JDialog) dialog.dialogs.get(qObject))
					.setContentPane((Container) dialog.contentPanes
							.get(qObject));
		}

		if (windowevent != null)
			super.windowClosed(windowevent);
	}
}
