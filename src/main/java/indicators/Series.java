/*
 * Turns quotes from a QuoteFeed into a BarSeries of candles of one fixed period and rebroadcasts
 * changes to its own observers. As an Observer of the feed, update routes each payload: null
 * resets, a Quote array rebuilds from history, and a single Quote extends or updates the open bar.
 * A TimeZone re-expresses bar times, and any other payload is read as a Long offset. Bar times are
 * the aligned end of each period, computed by alignToPeriod on the shared quoteCalendar; periods
 * of 7 and 29 days are handled as weekly and monthly. Observers receive the event objects through
 * fireEvent.
 */
package indicators;

import com.ixrilio.bean.data.BeanInstrument;
import com.ixrilio.bean.data.Quote;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

public class Series extends Observable implements Observer
{
	/**
	 * Events are told apart by identity; each is a distinct Object passed to notifyObservers.
	 */
	public final static Object EVENT_RESET = new Object();
	public final static Object EVENT_NEW_BAR = new Object();
	public final static Object EVENT_UPDATE = new Object();

	private BarSeries series;
	private long periodMillis;
    /**
     * Holds the result of alignToPeriod for the open bar, or -1 before any bar exists. For
     * intraday periods this is the boundary at or after the quote; for example, a 10:02 quote with
     * 5-minute bars gives 10:05.
     */
    private long currentBarStart = -1; // current bar start, millis in time zone of quotes
	private Calendar quoteCalendar,barStartCalendar,stepCalendar;
    private SimpleDateFormat dateFormat;
    private Candle currentBar = null;
    /**
     * Set from a Long payload as that value modulo periodMillis, and used to shift intraday
     * boundaries. For example, an offset of 60,000 with 5-minute bars puts the boundaries at :01,
     * :06 and so on.
     */
    private long timeOffset;//bar start

	private TimeZone timeZone;


	private int lastBarIndex = -1;
    private int lastDayIndex = -1;

    public final static Integer VALUE_ONE = new Integer(1);
    public final static Integer VALUE_TWO = new Integer(2);

	private QuoteFeed quoteSource;

	/**
	 * Without a feed, the calendars, time zone and date format stay null, so the formatting
	 * methods need the other constructor.
	 */
	public Series(int periodSeconds)
	{
		this.series = new BarSeries();
		// Multiplying by 1000L keeps the product a long. A 29-day period is 2,505,600 s, and ×1000
		// would exceed the int range.
		this.periodMillis = periodSeconds * 1000L;
	}

	public Series(int periodSeconds, QuoteFeed quoteSource)
	{
		this.timeZone = quoteSource.getTimeZone();
		this.barStartCalendar = Calendar.getInstance(this.timeZone);
		this.stepCalendar = Calendar.getInstance(this.timeZone);
		this.quoteCalendar = Calendar.getInstance(this.timeZone); 
        this.dateFormat = new SimpleDateFormat(xorText(""));
		this.periodMillis = periodSeconds * 1000L;

		this.quoteSource = quoteSource;
		// Once registered, quotes can arrive through update as soon as the constructor returns,
		// before any observer has subscribed.
		this.quoteSource.addObserver(this);
		this.series = new BarSeries();
	}

	public BarSeries getSeries()
	{
		return this.series;
	}

	public void fireEvent(Object eventType)
	{
		if(this.series != null)
		{
			// The series count is refreshed before observers run, so they read the current size.
			this.series.refreshCount();
		}

		this.setChanged();
		this.notifyObservers(eventType);
	}

	public void update(Observable o, Object params)
	{
		if(params == null) // quote feed reset
		{
			// A fresh series that is not ready replaces the old one.
			this.series = new BarSeries();
			this.series.setReady(false);
			this.fireEvent(EVENT_RESET);
			return;			
		}

		if(params instanceof Quote[])
		{
			// history message
            synchronized(this)
            {
                if(o instanceof QuoteFeed)
                {
                    // A feed payload carries its instrument, so the rebuilt series gets a
                    // BeanInstrument built from the feed's symbol info. Other sources load history
                    // without one.
                    SymbolInfo qi = ((QuoteFeed) o).getInstrumentInfo();
                    BeanInstrument bi = new BeanInstrument(qi.getSymbol(),qi.getPrecision(),qi.getName(),qi.getExchange());
                    this.loadQuotes( (Quote[]) params,bi );
                }
                else
                    this.loadHistory( (Quote[]) params );
            }
		}

		else if(params instanceof Quote)
		{
			synchronized(this)
            {
                // quotes message
                if(this.series != null && !this.series.isReady())
                {
                    // The first live quote marks the series ready.
                    this.series.setReady( true );
                }
                
                this.addQuote( (Quote) params );
            }
		}

		else if(params instanceof TimeZone)
		{
            synchronized (this)
            {   
                this.changeTimeZone( (TimeZone) params);
            }
		}
        else
        {
            // Any other payload is cast to Long, so another type throws ClassCastException. With
            // periodMillis zero the value is ignored. Example: 90,000 with 60,000 ms bars gives an
            // offset of 30,000.
            if(this.periodMillis!=0)
                this.timeOffset = ((Long)params).longValue()%this.periodMillis;
        }

	}
	
    private void changeTimeZone( TimeZone newTimeZone )
    {
        if(this.series != null)
        {
            // cal is put in the old zone before setTimeInMillis and moved to the new zone
            // afterwards. The instant therefore stays the same while its calendar fields are read
            // in the new zone before being copied to the bar.
            Calendar cal = Calendar.getInstance(this.timeZone);
        
            this.series.refreshCount();
        
            // Intraday bars all keep their instants and only change the zone in which their fields
            // are read.
            if(this.getPeriodSeconds() < 24 * 60 * 60)
            {
                for(int i = 0; i < this.series.getSize(); i++)
                {
                    Bar bar = this.series.getBar(i);
                    cal.setTimeZone(this.timeZone);
                    cal.setTimeInMillis(bar.getTimeMillis());
                    cal.setTimeZone(newTimeZone);
                    bar.setCalendar(cal);
                }
            }
            else if(this.series.getSize() > 0)
            {
                // For daily and longer periods only the last bar, which is the open one, is
                // re-expressed in the new zone.
                Bar bar = this.series.getBar(this.series.getSize() - 1);

                // if time is exactly midnight don't adjust
                if(bar.getHour() != 0 || bar.getMinutes() != 0)
                {
                    cal.setTimeZone(this.timeZone);
                    cal.setTimeInMillis(bar.getTimeMillis());
                    cal.setTimeZone(newTimeZone);
                    bar.setCalendar(cal);
                }
            }
        }

        // update calendars
        this.timeZone = newTimeZone;
        // quoteCalendar keeps its own zone, because applyQuoteTime sets that zone from each quote.
        this.barStartCalendar.setTimeZone( this.timeZone );
        this.stepCalendar.setTimeZone( this.timeZone );

        // Observers receive null as the event object after a zone change.
        this.fireEvent(null);
    }

	private void loadHistory(Quote[] history)
	{
		this.loadQuotes(history,null);
	}

	private void loadQuotes(Quote[] quotes, BeanInstrument instrument)
	{
		boolean isDaily = this.getPeriodSeconds() >= 24 * 60 * 60;

        // The open-bar state is cleared first, so an empty history leaves no open bar and
        // currentBarStart back at -1, yet still fires EVENT_RESET.
        this.currentBarStart = -1;
        this.currentBar = null;
        this.series = new BarSeries(instrument);

		// Every quote except the last becomes a finished candle, and the last becomes the open bar
		// that later live quotes extend. For example, 100 quotes give 99 closed candles and one
		// open bar.
		for(int i = 0; i < quotes.length - 1; i++)
		{
			series.addBar( new Candle(quotes[i],this.timeZone,isDaily) );
		}

		if(quotes.length > 0)
		{	
			Quote last = quotes[quotes.length - 1];
			boolean isMidnight = last.getHour() == 0 && last.getMinutes() == 0;
            
            this.applyQuoteTime(last);
            // alignToPeriod reuses quoteCalendar, so this call must come after applyQuoteTime has
            // loaded the last quote's time into it.
            this.currentBarStart = this.alignToPeriod(quoteCalendar.getTimeInMillis());
            this.currentBar = new Candle(last,this.timeZone,isMidnight);            
            series.addBar(this.currentBar);
		}

        this.fireEvent(EVENT_RESET);
	}

	/**
	 * called for incoming messages of quotes type
	 */
	private void addQuote(Quote q)
	{
		if(this.series == null)
		{
			this.series = new BarSeries();
		}
        
		boolean isMidnight = q.getHour() == 0 && q.getMinutes() == 0;

        this.applyQuoteTime(q);
        // newBarStart is the raw quote time and has not yet been aligned.
        long newBarStart = quoteCalendar.getTimeInMillis();
        
        AppActions.log(1, xorText("")+this.currentBarStart +xorText("")+this.periodMillis+xorText("")  +newBarStart);

        // A quote at or before the open bar's end falls in that bar's period or in an earlier one.
        // Only a quote in the open bar's period changes anything; older quotes leave the series as
        // it is.
        if(this.currentBarStart != -1 && this.periodMillis != 0 && newBarStart <= this.currentBarStart)
        {
            boolean isOnCurrentBar = this.alignToPeriod(newBarStart) == this.currentBarStart;
            // For daily periods alignToPeriod has overwritten quoteCalendar, so it is set back to
            // the quote time before updateBarStart reads it.
            this.quoteCalendar.setTimeInMillis(newBarStart);
            AppActions.log(1,xorText("")+isOnCurrentBar);
            
            // update current bar
        	if(isOnCurrentBar)
        	{
                this.updateBarStart(this.quoteCalendar); 

        		// The open bar keeps its open price, widens its high and low, takes the latest
        		// close, and adds the quote's volume to its own.
        		this.currentBar.setHigh( Math.max(currentBar.getHigh(), q.getHigh()) );
        		this.currentBar.setLow( Math.min(currentBar.getLow(), q.getLow()) );
        		this.currentBar.setClose(q.getClose());
        		this.currentBar.setVolume(currentBar.getVolume() + q.getVolume());
        		this.currentBar.setCumulativeVolume(q.getCumulativeVolume());
        		this.currentBar.setPricePerc(q.getPricePerc());

        		this.fireEvent(EVENT_UPDATE);
        	}
        }
        else
        {
            // add new bar 
       		// finalize current bar
            if(this.currentBarStart != -1 && this.periodMillis > 0)
            {
                // finalize open bar date
                long currentBarEnd = this.currentBarStart;
                // For daily and longer bars, the 23:59:59.999 end maps back to midnight of the
                // same day: subtracting 86,400,000 ms and adding 1 gives 00:00:00.000. Intraday
                // bars keep their end time.
                if(this.periodMillis >= MILLIS_IN_DAY)
                    currentBarEnd = this.currentBarStart - MILLIS_IN_DAY + 1;
              
                quoteCalendar.setTimeInMillis(currentBarEnd); 
                this.updateBarStart(quoteCalendar);
            }

            // The new bar's aligned end replaces currentBarStart only after the previous bar has
            // been finalized with the old value.
            this.currentBarStart = this.alignToPeriod(newBarStart);
            this.currentBar = new Candle(q,this.timeZone,isMidnight);            
            series.addBar(this.currentBar);
            AppActions.log(1,xorText("")+this.currentBarStart);

            this.fireEvent(EVENT_NEW_BAR);
        }
	}

    /**
     * 86,400,000 fits in an int, so the constant expression is exact before it is widened to long.
     */
    private static final long MILLIS_IN_DAY = 24 * 60 * 60 * 1000;
  
    /**
     * Copies c's time into barStartCalendar and hands that calendar to the open bar, so currentBar
     * must already exist.
     */
    private void updateBarStart( Calendar c )
    {
        // at exactly midnight only the date is taken over
        boolean isMidnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0;
        if(isMidnight)
        {
            // The fields are set in barStartCalendar's own zone, so the bar lands on midnight of
            // c's calendar date.
            this.barStartCalendar.set(Calendar.MILLISECOND,0);
            this.barStartCalendar.set(Calendar.SECOND,0);
            this.barStartCalendar.set(Calendar.MINUTE,0);
            this.barStartCalendar.set(Calendar.HOUR_OF_DAY,0);
            this.barStartCalendar.set(Calendar.DAY_OF_MONTH,c.get(Calendar.DAY_OF_MONTH));
            this.barStartCalendar.set(Calendar.MONTH,c.get(Calendar.MONTH));
            this.barStartCalendar.set(Calendar.YEAR,c.get(Calendar.YEAR));
        }
        else
            this.barStartCalendar.setTimeInMillis( c.getTimeInMillis() );
        
        this.currentBar.setCalendar(this.barStartCalendar);
    }
    
    /**
     * Builds quoteCalendar from the quote's separate date and time fields, creating the calendar
     * on first use.
     */
    private void applyQuoteTime(Quote q)
    {
        // if already initialized detect if quote time zone has changed
        String quoteTimeZoneID = q.getTimeZoneID();
                   
        if(this.quoteCalendar == null)
        {
            this.quoteCalendar = Calendar.getInstance(TimeZone.getTimeZone(q.getTimeZoneID()));
        }
        else
        {
            if(!quoteTimeZoneID.equals( this.quoteCalendar.getTimeZone() ))
            {
                this.quoteCalendar.setTimeZone( TimeZone.getTimeZone(q.getTimeZoneID()) );
            }
        }

        // set the quote date and time
        this.quoteCalendar.set(Calendar.MILLISECOND,q.getMilliseconds());
        this.quoteCalendar.set(Calendar.SECOND,q.getSeconds());
        this.quoteCalendar.set(Calendar.MINUTE,q.getMinutes());
        this.quoteCalendar.set(Calendar.HOUR_OF_DAY,q.getHour());
        this.quoteCalendar.set(Calendar.DAY_OF_MONTH,q.getDay());
        // Quote months are 1-based while Calendar months are 0-based, hence the minus one.
        this.quoteCalendar.set(Calendar.MONTH,q.getMonth() -1);
        this.quoteCalendar.set(Calendar.YEAR,q.getYear());
    }

    public long alignToPeriod(long millis)
    {
        long alignedTime;
        
        // A zero period returns millis unchanged. Intraday times are rounded up to the next
        // boundary after subtracting timeOffset. For example, with 300,000 ms bars and no offset,
        // 610,000 gives ceil(2.03) × 300,000 = 900,000, while 600,000 stays 600,000.
        if(this.periodMillis == 0)
            alignedTime = millis;      
        else if(this.periodMillis < MILLIS_IN_DAY) // NOT DAILY OR LONGER
            alignedTime = ((long)Math.ceil( (double) (millis - this.timeOffset)/periodMillis ) * periodMillis) + this.timeOffset;
        else
        {
            // Daily and longer periods end at 23:59:59.999 of the day. This overwrites
            // quoteCalendar, which callers must reload before reading the quote time again.
            this.quoteCalendar.setTimeInMillis(millis);
            this.quoteCalendar.set(Calendar.HOUR_OF_DAY,23);
            this.quoteCalendar.set(Calendar.MINUTE,59);
            this.quoteCalendar.set(Calendar.SECOND,59);
            this.quoteCalendar.set(Calendar.MILLISECOND,999);
         
            if(this.getPeriodSeconds() == 7 * 24 * 60 * 60) // WEEKLY
            {
                // Calendar.FRIDAY is 6, so the padding moves the end forward to Friday. A
                // Wednesday (4) adds 2 days, while a Saturday (7) gives -1 and so adds 6.
                int padding = 6 - this.quoteCalendar.get(Calendar.DAY_OF_WEEK);
                this.quoteCalendar.add(Calendar.DAY_OF_MONTH, padding >= 0 ? padding : padding + 7);  
            }
            else if(this.getPeriodSeconds() == 29 * 24 * 60 * 60) // MONTHLY
            {
                // Monthly bars end on the month's last day, for example the 30th in April.
                this.quoteCalendar.set(Calendar.DAY_OF_MONTH,this.quoteCalendar.getActualMaximum( Calendar.DAY_OF_MONTH ));
            }

            alignedTime = this.quoteCalendar.getTimeInMillis();
        }            

        return alignedTime;
    }

    /**
     * Steps barCount periods from the open bar's time; negative counts go back.
     */
    public long shiftBarTime( int barCount ) 
    {
        int periodSec = this.getPeriodSeconds();
    
        long start = this.currentBarStart;
        // For daily and longer bars the 23:59:59.999 end is first turned back into that day's
        // midnight.
        if(periodSec >= 24 * 60 * 60)
            start = start + 1 - MILLIS_IN_DAY;

        // stepCalendar follows the zone of quoteCalendar, which is the zone of the last quote.
        stepCalendar.setTimeZone( this.quoteCalendar.getTimeZone() );
    
        stepCalendar.setTimeInMillis(start);

        switch(periodSec)
        {
        	case 24*60*60:
        		stepCalendar.add(Calendar.DAY_OF_MONTH,barCount);
        		break;
        	case 7*24*60*60:
        		stepCalendar.add(Calendar.WEEK_OF_YEAR,barCount);
        		break;
        	case 29*24*60*60:
        		stepCalendar.add(Calendar.MONTH,barCount);
                // After the month step, the day is pinned to the last day of that month. Stepping
                // one month from 31 January therefore lands on the last day of February.
                stepCalendar.set(Calendar.DAY_OF_MONTH,stepCalendar.getActualMaximum( Calendar.DAY_OF_MONTH ));
        		break;
        	default:
        	{
                // Sub-minute periods step in seconds and longer ones in whole minutes. For
                // example, 3 bars of 300 s add 15 minutes.
                if(periodSec < 60) // LOWER THAN MINUTE
                    stepCalendar.add(Calendar.SECOND,barCount * periodSec);
                else
                    stepCalendar.add(Calendar.MINUTE,barCount * (periodSec/60));
            }
        }
    
        return stepCalendar.getTimeInMillis();
    }
    
    public String formatBarTime( int n )
    {
        long time = this.shiftBarTime(n);

        // Daily and longer times are formatted in the quote's zone, and intraday times in the
        // feed's zone, the same choice that formatTime makes.
        if(this.getPeriodSeconds() >= 24 * 60 * 60)
            this.dateFormat.setTimeZone( this.quoteCalendar.getTimeZone() );
        else
            this.dateFormat.setTimeZone( this.timeZone );
        
        return this.dateFormat.format(new Date(time));
    }
    
    public String formatTime( long millis )
    {
        this.stepCalendar.setTimeInMillis( millis );

        if(this.getPeriodSeconds() >= 24 * 60 * 60)
            this.dateFormat.setTimeZone( this.quoteCalendar.getTimeZone() );
        else
            this.dateFormat.setTimeZone( this.timeZone );
        
        return this.dateFormat.format( this.stepCalendar.getTime() );
    }
    
	public void subscribe(Observer observer)
	{
		this.addObserver(observer);

		// if data already loaded then fire load event
		if(this.series.getSize() > 0)
		{
			// notifyObservers reaches every observer, so a late subscriber also triggers a reset
			// for those already registered. With an empty series nothing is sent.
			this.fireEvent(EVENT_RESET);
		}
	}

	public int getPeriodSeconds()
	{
		// The result is in whole seconds, matching the second-based period constants used in the
		// comparisons.
		return (int)(this.periodMillis / 1000);
	}

    public TimeZone getTimeZone()
    {
        return this.timeZone;
    }

    /**
     * XORs each character with the repeating five-character key, so applying the method twice
     * restores the input.
     */
    private static String xorText( String text )
    {   
        final String key = "eemn\r";
        char[] source = text.toCharArray();
        int len = source.length;
        for (int i = 0; i < len; ++i)
        {         
            source[i] ^= key.charAt (i % key.length());
        }
        return new String (source);
    }
}
