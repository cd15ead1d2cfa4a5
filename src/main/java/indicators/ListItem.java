package indicators;

/**
 * Wraps a value with a flag saying whether it may be selected. Its text and equality come from the
 * wrapped value, and ListItemRenderer shows unselectable items differently.
 */
public class ListItem {
	private boolean selectable;
	private Object value;

	public ListItem(Object value, boolean selectable) {
		this.value = value;
		this.selectable = selectable;
	}

	public boolean isSelectable() {
		return selectable;
	}

	@Override
	public String toString() {
		return value.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ListItem)) {
			return false;
		} else {
			ListItem other = (ListItem) o;
			// Two items with equal values are equal whatever their flags.
			return value.equals(other.value);
		}
	}
}
