/*
 * Gives each thread its own default NumberFormat, as format instances are not synchronized.
 */
package indicators;

import java.text.NumberFormat;

public final class DefaultNumberFormat extends ThreadLocal {

	protected Object initialValue() {
		return NumberFormat.getInstance();
	}
}
