/*
 * Renames the selected template or workspace to the text in the name field. It runs on a
 * background thread after actionPerformed has disabled the buttons. A blank name is rejected with
 * a message, and a name not yet in the list is renamed in place. A name already present is renamed
 * only after the user confirms the overwrite. Each outcome ends with setButtonsState re-enabling
 * the buttons, and the field is reset to the selection whenever the rename does not go through.
 */
package indicators;

import javax.swing.JOptionPane;

class RenameTask implements Runnable {

	final TemplateDialog dialog;

	RenameTask(TemplateDialog t) {
		dialog = t;
	}

	public void run() {
		int n;
		if (dialog.templateMode) {
			// isBlank treats null and whitespace-only text alike, so a name of spaces is refused
			// before the listener is called.
			if (dialog.isBlank(dialog.templateNameField.getText())) {
				JOptionPane.showMessageDialog(dialog,
					dialog.messages.getText(LabelKeys.EMPTY_NAME_MESSAGE),
					dialog.messages.getText(LabelKeys.ERROR_TITLE),
					JOptionPane.ERROR_MESSAGE);
				dialog.templateNameField.setText((String) dialog.templateList.getSelectedValue());
				dialog.templateList.ensureIndexIsVisible(dialog.templateList.getSelectedIndex());
				dialog.setButtonsState((byte) 4, true);
			} else if (dialog.isNewName(dialog.templates, dialog.templateNameField.getText())) {
				// The listener gets the old name from the selection and the new name from the
				// field. The vector is changed only if the listener reports success.
				if (dialog.chartListener.renameTemplateEvent(0, (String) dialog.templateList.getSelectedValue(), dialog.templateNameField.getText())) {
					int oldIndex = dialog.templateList.getSelectedIndex();
					// Replacing in place keeps the entry's position: renaming B to X in [A, B, C]
					// gives [A, X, C], with index 1 still selected.
					dialog.templates.setElementAt(dialog.templateNameField.getText(), oldIndex);
					// setListData installs a new model and clears the selection, which empties the
					// name field through valueChanged. The old index is therefore selected again
					// afterwards to restore both the selection and the field.
					dialog.templateList.setListData(dialog.templates);
					dialog.templateList.setSelectedIndex(oldIndex);
					dialog.templateList.ensureIndexIsVisible(oldIndex);
					dialog.templateList.repaint();
					dialog.setButtonsState((byte) 2, true);
				} else {
					JOptionPane.showMessageDialog(dialog,
						dialog.messages.getText(LabelKeys.RENAME_FAILED_MESSAGE),
						dialog.messages.getText(LabelKeys.ERROR_TITLE),
						JOptionPane.ERROR_MESSAGE);
					dialog.templateNameField.setText((String) dialog.templateList.getSelectedValue());
					dialog.templateList.ensureIndexIsVisible(dialog.templateList.getSelectedIndex());
					dialog.setButtonsState((byte) 4, true);
				}
			} else {
				// An existing name means the rename would replace another entry, so the user must
				// confirm first.
				n = JOptionPane.showConfirmDialog(dialog,
											 dialog.messages.getText(LabelKeys.TEMPLATE_EXISTS_MESSAGE),
											 dialog.messages.getText(LabelKeys.CONFIRM_TITLE),
											 JOptionPane.OK_CANCEL_OPTION);
				// Cancelling or closing the prompt restores the field and sets status 5; only OK
				// goes on.
				if ((n == JOptionPane.CANCEL_OPTION) || (n == JOptionPane.CLOSED_OPTION)) {
					// resetting template name field
					dialog.templateNameField.setText((String) dialog.templateList.getSelectedValue());
					dialog.templateList.ensureIndexIsVisible(dialog.templateList.getSelectedIndex());
					dialog.setButtonsState((byte) 5, true);
				}
				// OK_OPTION and YES_OPTION share the value 0, so this test matches the OK button
				// of the OK/Cancel prompt.
				if (n == JOptionPane.YES_OPTION) {
					if (dialog.chartListener.renameTemplateEvent(0, (String) dialog.templateList.getSelectedValue(), dialog.templateNameField.getText())) {
						// When the target differs from the selection, the existing entry with that
						// name is dropped first, so the list ends with one copy. Example: renaming
						// A to C in [A, B, C] removes C, then A, then appends C, giving [B, C]
						// with index 1 selected. Renaming an entry to its own name just moves it
						// to the end.
						if (!dialog.templateList.getSelectedValue().equals(dialog.templateNameField.getText())) {
							dialog.templates.remove(dialog.templateNameField.getText());
						}
						dialog.templates.remove(dialog.templateList.getSelectedValue());
						dialog.templates.addElement(dialog.templateNameField.getText());
						dialog.templateList.setListData(dialog.templates);
						dialog.templateList.setSelectedIndex(dialog.templates.size() - 1);
						dialog.templateList.ensureIndexIsVisible(dialog.templates.size() - 1);
						dialog.templateList.repaint();
						dialog.setButtonsState((byte) 2, true);
					} else {
						JOptionPane.showMessageDialog(dialog,
							dialog.messages.getText(LabelKeys.RENAME_FAILED_MESSAGE),
							dialog.messages.getText(LabelKeys.ERROR_TITLE),
							JOptionPane.ERROR_MESSAGE);
						dialog.templateList.ensureIndexIsVisible(dialog.templateList.getSelectedIndex());
						dialog.setButtonsState((byte) 4, true);
					}
				}
				// Runs after every outcome of the prompt, so the field shows whatever is now
				// selected.
				dialog.templateNameField.setText((String) dialog.templateList.getSelectedValue());
			}
		} else {
			// Same flow as the template branch, but on the workspace vector, list and field, using
			// the listener's workspace event.
			if (dialog.isBlank(dialog.workspaceNameField.getText())) {
				JOptionPane.showMessageDialog(dialog,
					dialog.messages.getText(LabelKeys.EMPTY_NAME_MESSAGE),
					dialog.messages.getText(LabelKeys.ERROR_TITLE),
					JOptionPane.ERROR_MESSAGE);
				dialog.workspaceNameField.setText((String) dialog.workspaceList.getSelectedValue());
				dialog.workspaceList.ensureIndexIsVisible(dialog.workspaceList.getSelectedIndex());
				dialog.setButtonsState((byte) 4, true);
			} else if (dialog.isNewName(dialog.workspaces, dialog.workspaceNameField.getText())) {
				if (dialog.chartListener.renameWorkspaceEvent(0,
						(String) dialog.workspaceList.getSelectedValue(),
						dialog.workspaceNameField.getText())) {
					int oldIndex = dialog.workspaceList.getSelectedIndex();
					dialog.workspaces.setElementAt(dialog.workspaceNameField.getText(), oldIndex);
					dialog.workspaceList.setListData(dialog.workspaces);
					dialog.workspaceList.setSelectedIndex(oldIndex);
					dialog.workspaceList.ensureIndexIsVisible(oldIndex);
					dialog.workspaceList.repaint();
					dialog.setButtonsState((byte) 2, true);
				} else {
					JOptionPane.showMessageDialog(dialog,
							dialog.messages.getText(LabelKeys.RENAME_FAILED_MESSAGE),
							dialog.messages.getText(LabelKeys.ERROR_TITLE),
							JOptionPane.ERROR_MESSAGE);
					dialog.workspaceNameField.setText((String) dialog.workspaceList.getSelectedValue());
					dialog.workspaceList.ensureIndexIsVisible(dialog.workspaceList.getSelectedIndex());
					dialog.setButtonsState((byte) 4, true);
				}
			} else {
				n = JOptionPane.showConfirmDialog(dialog,
											 dialog.messages.getText(LabelKeys.WORKSPACE_EXISTS_MESSAGE),
											 dialog.messages.getText(LabelKeys.CONFIRM_TITLE),
											 JOptionPane.OK_CANCEL_OPTION);
				if ((n == JOptionPane.CANCEL_OPTION) || (n == JOptionPane.CLOSED_OPTION)) {
					// resetting workspace name field
					dialog.workspaceNameField.setText((String) dialog.workspaceList.getSelectedValue());
					dialog.workspaceList.ensureIndexIsVisible(dialog.workspaceList.getSelectedIndex());
					dialog.setButtonsState((byte) 5, true);
				}
				if (n == JOptionPane.YES_OPTION) {
					if (dialog.chartListener.renameWorkspaceEvent(0,
							(String) dialog.workspaceList.getSelectedValue(),
							dialog.workspaceNameField.getText())) {
						if (!dialog.workspaceList.getSelectedValue().equals(dialog.workspaceNameField.getText())) {
							dialog.workspaces.remove(dialog.workspaceNameField.getText());
						}
						dialog.workspaces.remove(dialog.workspaceList.getSelectedValue());
						dialog.workspaces.addElement(dialog.workspaceNameField.getText());
						dialog.workspaceList.setListData(dialog.workspaces);
						dialog.workspaceList.setSelectedIndex(dialog.workspaces.size() - 1);
						dialog.workspaceList.ensureIndexIsVisible(dialog.workspaces.size() - 1);
						dialog.workspaceList.repaint();
						dialog.setButtonsState((byte) 2, true);
					} else {
						JOptionPane.showMessageDialog(dialog,
								dialog.messages.getText(LabelKeys.RENAME_FAILED_MESSAGE),
								dialog.messages.getText(LabelKeys.ERROR_TITLE),
								JOptionPane.ERROR_MESSAGE);
						dialog.workspaceList.ensureIndexIsVisible(dialog.workspaceList.getSelectedIndex());
						dialog.setButtonsState((byte) 4, true);
					}
				}
				dialog.workspaceNameField.setText((String)dialog.workspaceList.getSelectedValue());
			}
		}
	}
}
