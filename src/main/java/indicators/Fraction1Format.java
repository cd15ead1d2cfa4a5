/*
 * Gives each thread a default-locale NumberFormat with exactly one fraction digit, ungrouped, e.g.
 * 1234.56 becomes 1234.6 in English.
 */
package indicators;

import java.text.NumberFormat;
import java.util.Locale;

public final class Fraction1Format extends ThreadLocal {

	protected Object initialValue() {
		final NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
		nf.setMaximumFractionDigits(1);
		nf.setMinimumFractionDigits(1);
		nf.setGroupingUsed(false);
		return nf;
	}
}
