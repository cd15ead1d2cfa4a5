/*
 * A radio menu item that carries a value whose toString gives its text. A left-button release only
 * ever selects and never clears, and it is not passed to Swing, so the menu stays open. A
 * ButtonGroup holding the item deselects the others. Disabled items drop all mouse events.
 */
package indicators;

import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import javax.swing.JRadioButtonMenuItem;

public class ValueRadioMenuItem extends JRadioButtonMenuItem implements ValueHolder2 {

	private Object value;

	public ValueRadioMenuItem(Object value, String name, boolean enabled, ItemListener listener) {
		super(value.toString());
		this.value = value;
		setName(name);
		setEnabled(enabled);
		addItemListener(listener);
	}

	protected void processMouseEvent(MouseEvent e) {
		if (isEnabled()) {
			if (e.getID() == MouseEvent.MOUSE_RELEASED && e.getButton() == MouseEvent.BUTTON1) {
				setSelected(true);
				repaint();
			} else {
				super.processMouseEvent(e);
			}
		}
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return value.toString();
	}

}
