/*
 * A plain menu item carrying a value; it reports each left-button release to its ItemListeners as
 * a SELECTED item event. By default the release stops here, so the menu stays open. With
 * passThrough, the release also reaches Swing's normal handling.
 */
package indicators;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;

public class ValueMenuItem extends JMenuItem implements ValueHolder2 {

	private Object value;
	private boolean passThrough;

	public ValueMenuItem(Object value, String name, boolean enabled, ItemListener listener) {
		this(value, name, enabled, listener, false);
	}

	public ValueMenuItem(Object value, String name, boolean enabled, ItemListener listener, boolean passThrough) {
		super(value.toString());
		this.value = value;
		this.passThrough = passThrough;
		setName(name);
		setEnabled(enabled);
		addItemListener(listener);
	}

	protected void processMouseEvent(MouseEvent e) {
		if (isEnabled()) {
			if (e.getID() == MouseEvent.MOUSE_RELEASED && e.getButton() == MouseEvent.BUTTON1) {
				// The event is built by hand and sent directly to each registered listener. The
				// item's own selection never changes, so every release reports SELECTED again.
				ItemEvent e2 = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this, ItemEvent.SELECTED);
				ItemListener[] listeners = getItemListeners();
				for (int i = 0; i < listeners.length; i++) {
					listeners[i].itemStateChanged(e2);
				}
				if (passThrough) {
					super.processMouseEvent(e);
				} else {
					repaint();
				}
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
