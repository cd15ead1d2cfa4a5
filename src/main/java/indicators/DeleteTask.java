/*
 * Deletes the selected template or workspace through the chart listener on a background thread. On
 * success it drops the entry from the dialog's list and restores the buttons. The dialog's
 * templateMode flag decides which list is used.
 */
package indicators;

class DeleteTask implements Runnable {

	final TemplateDialog dialog;

	DeleteTask(TemplateDialog t) {
		dialog = t;
	}

	public void run() {
		if (dialog.templateMode) {
				if (dialog.templateList.getSelectedIndex() != -1) {
						// The name sent is the field's text, but the entry removed is the one at
						// the selected index. valueChanged keeps the two equal after a click in
						// the list.
						if (dialog.chartListener.deleteTemplateEvent(0, dialog.templateNameField.getText())) {
							int oldIndex = dialog.templateList.getSelectedIndex();
							dialog.templates.remove(oldIndex);
							dialog.templateList.setListData(dialog.templates);
							dialog.templateList.repaint();
							dialog.setButtonsState((byte) 2, true);
						} else {
							dialog.setButtonsState((byte) 4, true);
						}
					} else {
						dialog.setButtonsState((byte) 4, true);
					}
				} else {
					if (dialog.workspaceList.getSelectedIndex() != -1) {
							if (dialog.chartListener.deleteWorkspaceEvent(0, dialog.workspaceNameField.getText())) {
								int oldIndex = dialog.workspaceList.getSelectedIndex();
								dialog.workspaces.remove(oldIndex);
								dialog.workspaceList.setListData(dialog.workspaces);
								dialog.workspaceList.repaint();
								dialog.setButtonsState((byte) 2, true);
								} else {
									dialog.setButtonsState((byte) 4, true);
								}
					} else {
						dialog.setButtonsState((byte) 4, true);
					}
				} 
		}
}
