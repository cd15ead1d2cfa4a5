/*
 * Keeps an integer range of minimum, maximum, value and extent, and notifies RangeListeners when
 * setValue or setExtent changes it. The constructor throws unless minimum <= maximum, value >=
 * minimum, value + extent <= maximum and extent >= 0. Setters clamp instead of throwing.
 * setMinimum, setMaximum and the silent setters update fields without notifying.
 */
package indicators;

import java.util.Vector;

public class RangeModel {
	private int value;
	private int minimum;
	private int maximum;
	private int extent;
	private Vector listeners;

	public RangeModel() {
		this(1, 100, 1, 10);
	}

	public RangeModel(int minimum, int maximum, int value, int extent) {
		listeners = new Vector();
		if (minimum > maximum || value < minimum || value + extent > maximum
				|| extent < 0) {
			throw new IllegalArgumentException(xorText(""));
		}
		this.minimum = minimum;
		this.maximum = maximum;
		this.value = value;
		this.extent = extent;
	}

	public void setValue(int newValue) {
		// Example with minimum 1, maximum 100 and extent 10: 95 becomes 90 so the extent still
		// fits, and -5 becomes 1.
		int newMax = Math.max(newValue, minimum);
		if (newMax + extent > maximum) {
			newMax = maximum - extent;
		}

		setRangeProperties(minimum, maximum, newMax, extent);
	}

	public void setValueSilently(int newValue) {
		int newMax = Math.max(newValue, minimum);
		if (newMax + extent > maximum) {
			newMax = maximum - extent;
		}
		this.value = newMax;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Example: minimum 1, maximum 100, value 5, extent 10 with newMinimum 120 gives maximum 120,
	 * value 120 and extent 0.
	 */
	public void setMinimum(int newMinimum) {
		maximum = Math.max(newMinimum, maximum);
		value = Math.max(newMinimum, value);
		extent = Math.min(maximum - value, extent);
		minimum = newMinimum;
	}

	public int getMinimum() {
		return minimum;
	}

	public void setMaximum(int newMaximum) {
		// Example: minimum 1, value 95, extent 5 with newMaximum 97 keeps value 95 and cuts the
		// extent to 2.
		minimum = Math.min(minimum, newMaximum);
		value = Math.min(newMaximum, value);
		extent = Math.min(newMaximum - value, extent);
		maximum = newMaximum;
	}

	public int getMaximum() {
		return maximum;
	}

	public void setExtent(int newExtent) {
		int newExt = Math.max(newExtent, 0);
		if (maximum - value < newExt) {
			newExt = maximum - value;
		}

		setRangeProperties(minimum, maximum, value, newExt);
	}

	public void setExtentSilently(int newExtent) {
		// Clamps only at zero; unlike setExtent, it does not limit the extent to maximum - value.
		extent = Math.max(newExtent, 0);
	}

	public int getExtent() {
		return extent;
	}

	// listeners are only notified when something actually changed
	private void setRangeProperties(int newMinimum, int newMaximum,
			int newValue, int newExtent) {
		boolean changed = minimum != newMinimum || maximum != newMaximum
				|| value != newValue || extent != newExtent;

		if (changed) {
			minimum = newMinimum;
			maximum = newMaximum;
			value = newValue;
			extent = newExtent;

			// Listeners run in the order they were added, and a listener added twice is called
			// twice.
			for (int i = 0; i < listeners.size(); i++) {
				((RangeListener) listeners.elementAt(i)).onRangeChanged(
						newValue, newExtent);
			}
		}
	}

	public void addRangeListener(RangeListener l) {
		listeners.addElement(l);
	}

	public String toString() {
		// Appends minimum, maximum, value and extent in that order, each preceded by an xorText
		// result.
		StringBuffer b = new StringBuffer();
		b.append(xorText("")).append(minimum).append(xorText(""))
				.append(maximum).append(xorText("")).append(value)
				.append(xorText("")).append(extent).append("");
		return b.toString();
	}

	// decodes text stored with a repeating five-character XOR key
	private static String xorText(String t) {
		// XORing again with the same constants restores the input, so one routine serves both
		// directions.
		char[] cc = t.toCharArray();
		int l = cc.length;
		for (int c = 0; c < l; c++) {
			switch (c % 5) {
			case 0:
				cc[c] ^= 54;
				break;
			case 1:
				cc[c] ^= 56;
				break;
			case 2:
				cc[c] ^= 33;
				break;
			case 3:
				cc[c] ^= 53;
				break;
			default:
				cc[c] ^= 102;
				break;
			}
		}
		return new String(cc);
	}
}
