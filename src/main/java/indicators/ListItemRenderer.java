/*
 * One reusable label renders every list cell. Each call sets the selection or normal colours and
 * the list font, then takes the text from toString. ListItem values marked unselectable are shown
 * on the plain background, with a foreground colour looked up from UIManager, even when selected.
 */
package indicators;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class ListItemRenderer extends JLabel implements ListCellRenderer {
	public ListItemRenderer() {
		// Opaque so that the background colours chosen per cell are painted.
		setOpaque(true);
		setBorder(new EmptyBorder(1, 1, 1, 1));
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}

		setFont(list.getFont());
		// A null value renders as an empty cell.
		if (value == null) {
			setText("");
		} else {
			if (value instanceof ListItem && !((ListItem) value).isSelectable()) {
				setBackground(list.getBackground());
				setForeground(UIManager.getColor(decrypt("")));
			}

			setText(value.toString());
		}

		// The same instance is returned for every cell; the list paints it and then reconfigures
		// it for the next cell.
		return this;
	}

	/**
	 * Each character is XORed with a key chosen by index mod 5; a second pass returns the input.
	 */
	private static String decrypt(String text) {
		char[] chars = text.toCharArray();
		int length = chars.length;

		for(int i = 0; i < length; ++i) {
			int index = i;
			char c = chars[i];
			int key;
			switch(i % 5) {
				case 0:
					key = 23;
					break;
				case 1:
					key = 1;
					break;
				case 2:
					key = 103;
					break;
				case 3:
					key = 109;
					break;
				default:
					key = 43;
			}

			chars[index] = (char)(c ^ key);
		}

		return new String(chars);
	}
}
