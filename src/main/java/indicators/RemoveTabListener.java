/*
 * Handles a Remove button inside a tab. It finds the indicator the button belongs to and unhooks
 * and forgets both its Remove and Close buttons. It then drops the indicator's dialog and content
 * pane from the tabbed dialog's maps and removes the selected tab.
 */
package indicators;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

class RemoveTabListener implements ActionListener {

	final TabbedDialog dialog;

	RemoveTabListener(TabbedDialog tabbedDialog) {
		dialog = tabbedDialog;
	}

	public void actionPerformed(ActionEvent actionevent) {
		BaseIndicator qObject = (BaseIndicator) dialog.okTargets
				.get(actionevent.getSource());
		dialog.removeOkListener((JButton) actionevent.getSource());
		dialog.okTargets.remove(actionevent.getSource());
		dialog.removeCancelListener((JButton) dialog.cancelButtons.get(qObject));
		dialog.cancelButtons.remove(qObject);
		dialog.dialogs.remove(qObject);

		dialog.getContentPanes().remove(qObject);
		dialog.getTabs().remove(dialog.getTabs().getSelectedComponent());

	}
}
