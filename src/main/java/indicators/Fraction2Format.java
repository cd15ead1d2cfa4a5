/*
 * Gives each thread a default-locale NumberFormat with exactly two fraction digits, ungrouped,
 * e.g. 1234.5 becomes 1234.50 in English.
 */
package indicators;

import java.text.NumberFormat;
import java.util.Locale;

public final class Fraction2Format extends ThreadLocal {

	protected Object initialValue() {
		final NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		nf.setGroupingUsed(false);
		return nf;
	}
}
