/*
 * Gives each thread a default-locale NumberFormat with exactly three fraction digits, ungrouped,
 * e.g. 0.5 becomes 0.500 in English.
 */
package indicators;

import java.text.NumberFormat;
import java.util.Locale;

public final class Fraction3Format extends ThreadLocal {

	protected Object initialValue() {
		final NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
		nf.setMaximumFractionDigits(3);
		nf.setMinimumFractionDigits(3);
		nf.setGroupingUsed(false);
		return nf;
	}
}
