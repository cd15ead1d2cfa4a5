/*
 * Gives each thread a default-locale NumberFormat with exactly five fraction digits, ungrouped,
 * e.g. 2 becomes 2.00000 in English.
 */
package indicators;

import java.text.NumberFormat;
import java.util.Locale;

public final class Fraction5Format extends ThreadLocal {

	protected Object initialValue() {
		final NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
		nf.setMaximumFractionDigits(5);
		nf.setMinimumFractionDigits(5);
		nf.setGroupingUsed(false);
		return nf;
	}
}
