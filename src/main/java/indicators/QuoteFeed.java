/*
 * Passes single quotes, quote arrays and time zone changes to its observers, which can tell the
 * events apart by the type of argument they receive. Quotes are published only when the matching
 * enabled flag is set. Both flags start false and are set only in setInstrument, from the source's
 * ExecutionPolicy entries, so nothing is published before that call. Time zone changes are always
 * published.
 */
package indicators;

import com.ixrilio.bean.data.Quote;

import java.util.Observable;
import java.util.TimeZone;

/**
 * Publishes quotes, time zone changes and instrument details of a named source to its observers
 */
public class QuoteFeed extends Observable
{
	private TimeZone timeZone;

	private int maxDepth = 9;
	private int currentDepth = 0;
    private SymbolInfo instrumentInfo;
    private boolean quoteEnabled;
    private boolean tradesEnabled;
    private boolean configured;
    private String sourceName;
    
	public QuoteFeed(String sourceName)
	{
		this(TimeZone.getDefault(),sourceName);
	}

	public QuoteFeed(TimeZone timeZone,String sourceName)
	{
		this.timeZone = timeZone;		
        this.sourceName = sourceName;
	}
    
    public synchronized void publishQuote(Quote q)
    {
        if(this.quoteEnabled)
        {
            this.setChanged();
            this.notifyObservers(q);
        }
    }
    
    /**
     * The status argument is not used; only the quote array is sent, and only when trades are
     * enabled.
     */
    public synchronized void publishQuotes(int status,Quote[] q)
    {
        if(this.tradesEnabled)
        {
            this.setChanged();
            this.notifyObservers(q);
        }
    }

	public TimeZone getTimeZone()
	{
		return this.timeZone;
	}

	public void setTimeZone(TimeZone timeZone)
	{
		this.timeZone = timeZone;

		// Observable.notifyObservers does nothing unless the changed flag is set, and it clears
		// the flag again after notifying.
		this.setChanged();
		// notify observers of the time zone change
		this.notifyObservers(timeZone);
	}

    // stores instrument details and reads the publishing settings of the source
	public void setInstrument(String symbol,String exchange,String name,int precision)
    {
        this.instrumentInfo = new SymbolInfo(symbol, exchange, name, precision);
        
        if(!this.configured)
        {
            // Each flag is true only when the named policy entry equals ExecutionPolicy.ONE; any
            // other value, including null, leaves publishing off.
            ExecutionPolicy policy = ExecutionPolicy.getInstance(this.sourceName);
            this.quoteEnabled = ExecutionPolicy.ONE.equals(policy.getByName(xorText("")));
            this.tradesEnabled = ExecutionPolicy.ONE.equals(policy.getByName(xorText("")));
        }
    }
    
    public SymbolInfo getInstrumentInfo()
    {
        return this.instrumentInfo;
    }
    
    public String getSourceName()
    {
        return this.sourceName;
    }

    /**
     * XORs each character with the key, cycling through the key by index modulo its length. The
     * output has the same length as the input, and applying the function twice returns the
     * original text.
     */
    private static String xorText( String text )
    {   
        final String key = "5U?_N";
        char[] source = text.toCharArray();
        int len = source.length;
        for (int i = 0; i < len; ++i)
        {         
            source[i] ^= key.charAt (i % key.length());
        }
        return new String (source);
    }    
}
