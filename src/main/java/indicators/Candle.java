/*
 * Builds one price bar from a quote. The quote's date and time fields become a calendar instant in
 * the requested time zone, and the calendar's broken-down fields are cached. Prices and volume are
 * copied, and the dividend, target, stop and colour fields are copied only when the quote is an
 * ExtendedQuote. The setters let a caller overwrite close, high, low, volume, price percentage or
 * the time after construction.
 */
package indicators;

import com.ixrilio.bean.data.ExtendedQuote;
import com.ixrilio.bean.data.Quote;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Candle implements Bar
{	
	private long timeMillis;
	private float open;
	private float high;
	private float low;
	private float close;
	private long volume;
	private long cumulativeVolume;
    private float pricePerc;
    
    private int day;
    private int month;
    private int year;
    
    private int hour;
    private int minutes;
    private int seconds;
    private int milliseconds;
    
    private String timeZoneId;

    private boolean finalFlag;
        
    private String dividendType;
    private String dividendCurrency;
    /**
     * These stay at -1, and the other dividend fields stay null, when the source quote is not an
     * ExtendedQuote.
     */
    private double dividendValue = -1;
    private double dividendYield = -1;
    private Date dividendDeclaredDate;
    private Date dividendExpireDate;
    private Date dividendPaymentDate;
    private Date dividendRecordDate;
    
    private float target;
    private float stop;
    private int color;

	/**
	 * In both branches the calendar ends up in timeZone, but the instant differs. With isDailyExt
	 * set, the quote's clock fields are read as wall time in timeZone. Otherwise they are read in
	 * the quote's own zone and then shifted. Example: 10:00 read in UTC and moved to a zone two
	 * hours ahead keeps the same timeMillis but caches hour 12.
	 */
	public Candle(Quote quote,TimeZone timeZone,boolean isDailyExt)
	{
        this.timeZoneId = timeZone.getID();
        // The same flag that picks the calendar branch is what isFinal reports.
        this.finalFlag = isDailyExt;
        
        // the flagged bar takes the quote time as it is in the chart time zone,
        // others are converted from the quote time zone
        Calendar c;
        
        if(isDailyExt)
            c = this.buildCalendar(quote,timeZone);
        else
        {
            // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
            c = this.buildCalendar(quote,TimeZone.getTimeZone( quote.getTimeZoneID() ));
            c.setTimeZone(timeZone);
        }
        
		this.setCalendar(c);

		this.open = quote.getOpen();
		this.high = quote.getHigh();
		this.low = quote.getLow();
		this.close = quote.getClose();
		this.volume = quote.getVolume();
		this.cumulativeVolume = quote.getCumulativeVolume();
        this.pricePerc = quote.getPricePerc();
        
        if(quote instanceof ExtendedQuote)
        {
            ExtendedQuote eq = (ExtendedQuote) quote;
            
            this.dividendType = eq.getDividendType();
            this.dividendCurrency = eq.getDividendCurrency();
            this.dividendValue = eq.getDividendValue();
            this.dividendYield = eq.getDividendYield();
            this.dividendDeclaredDate = eq.getDividendDeclaredDate();
            this.dividendExpireDate = eq.getDividendExpireDate();
            this.dividendPaymentDate = eq.getDividendPaymentDate();
            this.dividendRecordDate = eq.getDividendRecordDate();
            this.target = eq.getTarget();
            this.stop = eq.getStop();
            this.color = eq.getColor();
        }

	}
    
    /**
     * Calendar.getInstance starts at the current time, so every field from millisecond up to year
     * is overwritten to keep none of the current time. The quote month is 1-based and
     * Calendar.MONTH is 0-based, hence the -1: quote month 3 becomes Calendar value 2, which is
     * March.
     */
    private Calendar buildCalendar(Quote quote,TimeZone timeZone)
    {
        Calendar c = Calendar.getInstance(timeZone);
        c.set(Calendar.MILLISECOND,quote.getMilliseconds());
        c.set(Calendar.SECOND,quote.getSeconds());
        c.set(Calendar.MINUTE,quote.getMinutes());
        c.set(Calendar.HOUR_OF_DAY,quote.getHour());
        c.set(Calendar.DAY_OF_MONTH,quote.getDay());
        c.set(Calendar.MONTH,quote.getMonth() -1);
        c.set(Calendar.YEAR,quote.getYear());  
      
        // Computing the time here fixes the instant in the zone the fields were set in. Without
        // it, a later setTimeZone would make the calendar read the same wall-clock fields in the
        // new zone and give a different instant.
        c.get( Calendar.MILLISECOND); // forces the calendar to recompute its time
        
        return c;
    }
    
	public int getDay()
	{
		return this.day;
	}

	public int getMonth()
	{
		return this.month;
	}

	public int getYear()
	{
		return this.year;
	}
    
	public int getHour()
	{
		return this.hour;
	}

	public int getMinutes()
	{
		return this.minutes;
	}

	public int getSeconds()
	{
		return this.seconds;
	}

	public int getMilliseconds()
	{
		return this.milliseconds;
	}

	public float getOpen()
	{
		return this.open;
	}

	public float getHigh()
	{
		return this.high;
	}

	public float getLow()
	{
		return this.low;
	}

	public float getClose()
	{
		return this.close;
	}

	public long getVolume()
	{
		return this.volume;
	}

	public long getCumulativeVolume()
	{
		return this.cumulativeVolume;
	}

    public float getPricePerc()
	{
		return this.pricePerc;
	}

	public long getTimeMillis()
	{
		return this.timeMillis;
	}

	public String getTimeZoneID()
	{
		return this.timeZoneId;
	}

	/**
	 * Copies the instant, the zone ID and each date and time field into this candle, so later
	 * changes to the calendar do not reach it. MONTH is shifted back to 1-based, so Calendar value
	 * 0 is stored as 1.
	 */
	public void setCalendar( Calendar current )
	{
		this.timeMillis = current.getTimeInMillis();
		this.timeZoneId = current.getTimeZone().getID();

		this.milliseconds = current.get(Calendar.MILLISECOND);
		this.seconds = current.get(Calendar.SECOND);
		this.minutes = current.get(Calendar.MINUTE);
		this.hour = current.get(Calendar.HOUR_OF_DAY);
		this.day = current.get(Calendar.DAY_OF_MONTH);
		this.month = current.get(Calendar.MONTH) + 1;
		this.year = current.get(Calendar.YEAR);
	}
    
	/**
	 * Together with the setters below, lets a caller update the candle in place. Open and the
	 * dividend fields have no setter.
	 */
	public void setVolume( long vol )
	{
		this.volume = vol;
	}

	public void setClose( float px )
	{
		this.close = px;
	}

	public void setCumulativeVolume(long cumVolume)
	{
		this.cumulativeVolume = cumVolume;
	}
    
	public void setHigh( float px )
	{
		this.high = px;
	}
    
	public void setLow( float px )
	{
		this.low = px;
	}    
    
	public void setPricePerc( float px )
	{
		this.pricePerc = px;
	}

    public boolean isFinal()
    {
        return this.finalFlag;
    }
    
    public String getDividendType()
    {
        return this.dividendType;
    }
    
    public double getDividendValue()
    {
        return this.dividendValue;
    }
    
    public String getDividendCurrency()
    {
        return this.dividendCurrency;
    }
    
    public double getDividendYield()
    {
        return this.dividendYield;
    }
    
    public Date getDividendDeclaredDate()
    {
        return this.dividendDeclaredDate;
    }
    
    public Date getDividendExpireDate()
    {
        return this.dividendExpireDate;
    }
    
    public Date getDividendPaymentDate()
    {
        return this.dividendPaymentDate;
    }
    
    public Date getDividendRecordDate()
    {
        return this.dividendRecordDate;
    }
    
    public float getTarget()
    {
        return this.target;
    }
    
    public float getStop()
    {
        return this.stop;
    }

    public int getColor()
    {
        return this.color;
    }

}
