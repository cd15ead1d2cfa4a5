/*
 * Records the combo box's selected item. The constructor selects the first entry and stores it,
 * and each action event from the box replaces the stored item.
 */
package indicators;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

public class ComboSelectionTracker implements ActionListener {
	private JComboBox combo;
	private Object lastSelected;

	public ComboSelectionTracker(JComboBox comboBox) {
		combo = comboBox;
		// The box must hold at least one item, or selecting index 0 throws.
		comboBox.setSelectedIndex(0);
		lastSelected = comboBox.getSelectedItem();
	}

	public void actionPerformed(ActionEvent e) {
		lastSelected = combo.getSelectedItem();
	}
}
