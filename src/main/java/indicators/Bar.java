/*
 * Extends the quote type with a bar time in milliseconds, a calendar setter and a final flag.
 */
package indicators;

import com.ixrilio.bean.data.ExtendedQuote;

import java.util.Calendar;

public interface Bar extends ExtendedQuote
{
	public long getTimeMillis();
	public void setCalendar( Calendar c );
	public boolean isFinal();
	
}
