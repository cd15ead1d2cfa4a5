/*
 * Asks the chart listener, on a background thread, to load the selected template or workspace by
 * name. It reports the outcome in the status label and re-enables the buttons.
 */
package indicators;

class LoadTask implements Runnable {

	final TemplateDialog dialog;

	LoadTask(TemplateDialog t) {
		dialog = t;
	}

	public void run() {
		if (dialog.templateMode) {
				if (dialog.templateList.getSelectedIndex() != -1) {
						// The list is left unchanged on either outcome. The selection is only
						// scrolled into view, and the status shows 2 on success or 4 on failure.
						if (dialog.chartListener.loadTemplateEvent(0,(String) dialog.templateList.getSelectedValue())) {
							dialog.templateList.ensureIndexIsVisible(dialog.templateList.getSelectedIndex());
							dialog.setButtonsState((byte) 2, true);
						} else {
							dialog.templateList.ensureIndexIsVisible(dialog.templateList.getSelectedIndex());
							dialog.setButtonsState((byte) 4, true);
						}
					} else {
						dialog.setButtonsState((byte) 4, true);
					}
				} else {
					if (dialog.workspaceList.getSelectedIndex() != -1) {
						if (dialog.chartListener.loadWorkspaceEvent(0, (String) dialog.workspaceList.getSelectedValue())) {
							dialog.workspaceList.ensureIndexIsVisible(dialog.workspaceList.getSelectedIndex());
							dialog.setButtonsState((byte) 2, true);
						} else {
							dialog.workspaceList.ensureIndexIsVisible(dialog.workspaceList.getSelectedIndex());
							dialog.setButtonsState((byte) 4, true);
							}
					} else {
						dialog.setButtonsState((byte) 4, true);
						}
				} 
		}
}
