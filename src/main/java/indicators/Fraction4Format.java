/*
 * Gives each thread a default-locale NumberFormat with exactly four fraction digits, ungrouped,
 * e.g. 1.23456 becomes 1.2346 in English.
 */
package indicators;

import java.text.NumberFormat;
import java.util.Locale;

public final class Fraction4Format extends ThreadLocal {

	protected Object initialValue() {
		final NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
		nf.setMaximumFractionDigits(4);
		nf.setMinimumFractionDigits(4);
		nf.setGroupingUsed(false);
		return nf;
	}
}
