/*
 * A submenu labelled by its value's toString that keeps the value for later lookup.
 */
package indicators;

import javax.swing.JMenu;

public class ValueMenu extends JMenu {

	private Object value;

	public ValueMenu(Object value) {
		super(value.toString());
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

}
