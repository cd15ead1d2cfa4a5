/*
 * Gives each thread a default-locale NumberFormat with no fraction digits and no grouping, e.g.
 * 1234.6 becomes 1235.
 */
package indicators;

import java.text.NumberFormat;
import java.util.Locale;

public final class Fraction0Format extends ThreadLocal {

	protected Object initialValue() {
		final NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
		nf.setMaximumFractionDigits(0);
		nf.setMinimumFractionDigits(0);
		nf.setGroupingUsed(false);
		return nf;
	}
}
