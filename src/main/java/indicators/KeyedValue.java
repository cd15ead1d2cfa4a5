/*
 * Pairs a key with a display label: equality goes by key alone, and toString returns the label for
 * menu text.
 */
package indicators;

public class KeyedValue {

	private Object key;
	private String label;

	public KeyedValue(Object key, String label) {
		this.key = key;
		this.label = label;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof KeyedValue) {
			return ((KeyedValue) obj).key.equals(key);
		}
		return false;
	}

	@Override
	public String toString() {
		return label;
	}

	public Object getKey() {
		return key;
	}

}
