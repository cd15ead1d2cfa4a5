/*
 * Keeps the bar history and trading-position state that a strategy's rules read while bars are fed
 * in or replayed. Bars are appended with addQuote, which advances currentBar. Price, date and time
 * lookups take a barsAgo offset that getPrice and getQuote turn into the absolute index currentBar
 * - barsAgo, so 0 is always the newest bar. Entries and exits are stacks of bar indexes and prices
 * read back from their end. The market position is stored per bar in marketPositions and carried
 * forward by setCurrentBar, and reset clears all per-run state, optionally keeping the quotes for
 * a replay.
 */
package indicators;

import blue.chart.calculator.data.Dataset;
import blue.chart.strategy.data.MarketStatus;

import com.ixrilio.bean.data.Quote;
import com.ixrilio.interpreter.exceptions.runtime.MaxBarsBackOverflowCustomRuntimeException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MarketStatusImpl implements MarketStatus {
    protected double pointValue;
    protected double precision;
    private int currentContracts;
    private Dataset entryPrices;
    private ByteList marketPositions;
    /**
     * Index of the bar being evaluated, -1 before any bar; getSize reports currentBar + 1.
     */
    private int currentBar;
    private IntList entryBars;
    /**
     * Position held now; setCurrentBar copies it into marketPositions for each new bar and
     * getPositionProfit uses it as a multiplier.
     */
    private byte marketPosition;
    private IntList exitBars;
    private Dataset exitPrices;
    /**
     * Incremented by each accepted setCurrentBar; resetRealBar sets it to 0, while reset or a -1
     * position sets it to -1.
     */
    private int realCurrentBar;
    /**
     * Bars indexed by absolute bar number; entries past currentBar may remain after reset(true)
     * but getQuoteAt does not show them.
     */
    private List quotes = new ArrayList();
    
    public MarketStatusImpl() {
        currentBar=-1;
        realCurrentBar=-1;
        currentContracts=0;
        marketPosition=0;
        marketPositions=new ByteList();
        entryBars=new IntList();
        exitBars=new IntList();
        entryPrices=new Dataset();
        exitPrices=new Dataset();
    }
    
    /**
     * The add must come first: setCurrentBar ignores any position not below quotes.size(), so
     * currentBar + 1 is accepted only once the new bar is in the list.
     */
    public void addQuote(Bar quote){
        quotes.add(quote);
        setCurrentBar(currentBar+1);
    }
    
    /**
     * Sets the counter to 0 rather than -1, so the next accepted setCurrentBar makes it 1.
     */
    public void resetRealBar() {
    	realCurrentBar=0;
    }
    
    public int getRealCurrentBar() {
        return realCurrentBar;
    }
    
    public int getBarsSinceEntry() {
    	return getBarsSinceEntry(0);
    }
    
    /**
     * Offset 0 is the latest entry. Example: entries at bars 4 and 9 with currentBar 12 give 3 for
     * offset 0 and 8 for offset 1; an offset with no entry gives 0, the same as an entry on the
     * current bar.
     */
    public int getBarsSinceEntry(int ingressiAgo) {
        if(ingressiAgo>=0 && ingressiAgo < entryBars.size()){
            return currentBar - entryBars.getFromEnd(ingressiAgo);
        }
        return 0;
    }
    
    public int getBarsSinceExit() {
    	return getBarsSinceExit(0);
    }

    /**
     * Same scheme as getBarsSinceEntry applied to exitBars; an offset with no recorded exit
     * returns 0.
     */
    public int getBarsSinceExit(int uscitaAgo) {
        if(uscitaAgo>=0 && uscitaAgo < exitBars.size()){
            return currentBar - exitBars.getFromEnd(uscitaAgo);
        }
        return 0;
    }
        
    public float getClose() {
        return getClose(0);
    }
    
    public float getClose(int barsAgo) {
        return getPrice(barsAgo,3);
    }

    public int getCurrentBar() {
        return currentBar;
    }
    
    public int getCurrentContracts() {
        return currentContracts;
    }
    
    /**
     * Uses the wall clock, not any bar's timestamp, unlike getDate.
     */
    public int getCurrentDate() {
        return toDateInt(new Date());
    }

    public int getCurrentTime() {
        return toTimeInt(new Date());
    }

    public int getDate() {
        return getDate(0);
    }
        
    /**
     * Offsets outside 0..currentBar return 0 before getQuote could hand back null.
     */
    public int getDate(int barsAgo) {
        if(barsAgo<0 || barsAgo > currentBar){
            return 0;
        }
        return toDateInt(new Date(getQuote(barsAgo).getTimeMillis()));
    }
    
    public int getEntryDate() {
    	return getEntryDate(0);
    }

    /**
     * The entry is turned into a barsAgo offset through getBarsSinceEntry, and that bar's
     * timestamp is formatted.
     */
    public int getEntryDate(int ingressoAgo) {
        if(ingressoAgo>=0 && ingressoAgo < entryBars.size()){
            int dataBarra=this.getBarsSinceEntry(ingressoAgo);
            return toDateInt(new Date(getQuote(dataBarra).getTimeMillis()));
        }
        return 0;
    }
        
    public double getEntryPrice() {
    	return getEntryPrice(0);
    }

    /**
     * Read from the end of entryPrices, so offset 0 is the most recent entry price; offsets with
     * no entry give 0.
     */
    public double getEntryPrice(int ingressoAgo) {
        if(ingressoAgo>=0 && ingressoAgo < entryPrices.size()){
            return entryPrices.getFromEnd(ingressoAgo);
        }
        return 0;
    }

    public int getEntryTime() {
    	return getEntryTime(0);
    }

	/**
	 * Same lookup as getEntryDate, formatted as a time instead of a date.
	 */
	public int getEntryTime(int ingressoAgo) {
        if(ingressoAgo>=0 && ingressoAgo < entryBars.size()){
            int dataBarra=this.getBarsSinceEntry(ingressoAgo);
            return toTimeInt(new Date(getQuote(dataBarra).getTimeMillis()));
        }
        return 0;
    }

    public int getExitDate() {
    	return getExitDate(0);
    }
    
	/**
	 * Mirrors getEntryDate using exitBars and getBarsSinceExit.
	 */
	public int getExitDate(int uscitaAgo) {
        if(uscitaAgo>=0 && uscitaAgo < exitBars.size()) {
            int dataBarra=getBarsSinceExit(uscitaAgo);
            return toDateInt(new Date(getQuote(dataBarra).getTimeMillis()));
        }
        return 0;
    }

    public double getExitPrice() {
    	return getExitPrice(0);
    }

	public double getExitPrice(int uscitaAgo) {
        if(uscitaAgo>=0 && uscitaAgo < exitPrices.size()) {
            return exitPrices.getFromEnd(uscitaAgo);
        }
        return 0;
    }

    public int getExitTime() {
    	return getExitTime(0);
    }
    
	/**
	 * Mirrors getEntryTime using exitBars and getBarsSinceExit.
	 */
	public int getExitTime(int uscitaAgo) {
        if(uscitaAgo>=0 && uscitaAgo < exitBars.size()){
            int dataBarra=getBarsSinceExit(uscitaAgo);
            return toTimeInt(new Date(getQuote(dataBarra).getTimeMillis()));
        }
        return 0;  
    }

    public float getHigh() {
        return getHigh(0);
    }
    
    public float getHigh(int barsAgo) {
        return getPrice(barsAgo,1);
    }
            
    /**
     * i is the field code passed to getPriceAt; the scan starts one bar back, so the current bar
     * is left out.
     */
    public float getHighest(int i,int barsAgo) {
        return getHighest(i,1,barsAgo);
    }

    /**
     * When getHighestBar finds no bar it returns -1, which getPrice maps to position currentBar +
     * 1 and so to the -1 missing-quote value.
     */
    public float getHighest(int i, int startAgo, int barsAgo) {
        return getPrice(getHighestBar(i,startAgo,barsAgo),i);
    }

    public int getHighestBar(int i,int barsAgo) {
        return getHighestBar(i,1,barsAgo);
    }
    
    /**
     * Checks offsets startAgo through startAgo + barsAgo - 1, stopping at getSize(), and returns
     * the offset with the highest value. Example: startAgo 1 and barsAgo 3 check offsets 1, 2 and
     * 3. The strict comparison keeps the newest of equal values; a barsAgo of 0 or less returns
     * -1.
     */
    public int getHighestBar(int i, int startAgo, int barsAgo) {
        int iHigh=-1;
        double dHigh=Double.NEGATIVE_INFINITY;
        double dPoint;
        for(int j=startAgo;j<=startAgo+barsAgo-1 && j<getSize();j++){
            dPoint=getPrice(j,i);
            if(dPoint>dHigh){
                dHigh=dPoint;
                iHigh=j;
            }
        }
        return iHigh;
    }

    public float getLow() {
        return getLow(0);
    }
    
    public float getLow(int barsAgo) {
        return getPrice(barsAgo,2);
    }
        
    /**
     * A -1 from getLowestBar turns into a -1 price in the same way as in getHighest.
     */
    public float getLowest(int i,int barsAgo) {
        return getPrice(getLowestBar(i,barsAgo),i);
    }
    
    /**
     * Has no startAgo: it always checks offsets 1 to barsAgo, bounded by getSize(), so the current
     * bar is skipped; the strict comparison keeps the newest of equal lows.
     */
    public int getLowestBar(int i,int barsAgo){
        int iLow=-1;
        double dLow=Double.POSITIVE_INFINITY;
        double dPoint;
        for(int j=1;j<=barsAgo && j<getSize();j++) {
            dPoint=getPrice(j,i);
            if(dPoint<dLow){
                dLow=dPoint;
                iLow=j;
            }
        }
        return iLow;
    }

    public synchronized byte getMarketPosition() {
        return marketPosition;
    }

    /**
     * marketPositions is indexed by bar, so offset 0 is the current bar's position; offsets
     * outside the list give 0.
     */
    public synchronized byte getMarketPosition(int barsAgo) {
        if(barsAgo>=0 && barsAgo < marketPositions.size()){
            return marketPositions.getFromEnd(barsAgo);
        }
        return 0;
    }    
    
    /**
     * Built while holding the same lock as the position setters, so it cannot see a
     * setMarketPositionForBars loop half done.
     */
    public synchronized ByteList getMarketPositions() {
        return new ByteList(marketPositions.toArray());
    }
    
    public float getOpen() {
        return getOpen(0);
    }

    public float getOpen(int barsAgo) {
        return getPrice(barsAgo,0);
    }

    public double getPointvalue() {
        return this.pointValue;
    }
    
	/**
	 * Newest close minus the latest entry price, times marketPosition, in price units and not
	 * scaled by pointValue. Example: close 105, entry 100 and position 1 give 5. With no entry the
	 * entry price counts as 0.
	 */
	public double getPositionProfit() {
        double dProfit=(getQuote(0).getClose() - getEntryPrice(0))*marketPosition;
        return dProfit;
    }
    
    public double getPrecision() {
        return this.precision;
    }
    
    /**
     * Converts the relative offset into an absolute index; a negative barsAgo points past
     * currentBar and yields -1.
     */
    public float getPrice(int barsAgo,int field) {
        return getPriceAt(currentBar-barsAgo,field);
    }
    
    /**
     * Field codes are 0 open, 1 high, 2 low, 3 close and 4 volume; any other code, or a position
     * with no visible quote, returns -1.
     */
    public float getPriceAt(int position, int field) {
        switch(field){
            case 0 : {
                Quote quote=getQuoteAt(position);
                if(quote!=null)
                    return quote.getOpen();
                else
                    return -1;
            }
            case 1 : {
                Quote quote=getQuoteAt(position);
                if(quote!=null)
                    return quote.getHigh();
                else
                    return -1;
            }
            case 2 : {
                Quote quote=getQuoteAt(position);
                if(quote!=null)
                    return quote.getLow();
                else
                    return -1;
            }
            case 3 : {
                Quote quote=getQuoteAt(position);
                if(quote!=null)
                    return quote.getClose();
                else
                    return -1;
            }
            case 4 : {
                Quote quote=getQuoteAt(position);
                if(quote!=null)
                    return quote.getVolume();
                else
                    return -1;
            }                
        }
        return -1;
    }
    
    public Bar getQuote(int barsAgo) {
        return this.getQuoteAt(currentBar-barsAgo);
    }
    
    /**
     * Only indexes 0..currentBar are visible, so quotes kept by reset(true) stay hidden until
     * setCurrentBar moves over them again.
     */
    public Bar getQuoteAt(int position) {
        if(position>=0 && position<=currentBar) {
            return (Bar)quotes.get(position);
        }
        return null;
    }

    public int getSize() {
        return currentBar+1;
    }
    
    public int getTime() {
        return getTime(0);
    }

    public int getTime(int barsAgo) {
        if(barsAgo<0 || barsAgo > currentBar){
            return 0;
        }
        return toTimeInt(new Date(getQuote(barsAgo).getTimeMillis()));
    }
        
    public float getVolume() {
    	return getVolume(0);
    }
        
    public float getVolume(int barsAgo) {
        return getPrice(barsAgo,4);
    }
            
    /**
     * flush true keeps the quote list so setParameters can replay the same bars; false empties it
     * for calculate. In both cases the position, the entry and exit records and the per-bar
     * position history start over.
     */
    public void reset(boolean flush){
        currentBar=-1;
        currentContracts=0;
        if(quotes == null) {
            quotes = new ArrayList();
        }
        if(!flush) {
            quotes.clear();
        }
        realCurrentBar=-1;
        marketPosition=0;
        marketPositions=new ByteList();
        entryBars=new IntList();
        exitBars=new IntList();
        entryPrices=new Dataset();
        exitPrices=new Dataset();
    }
    
    /**
     * -1 empties the quote list. A valid index moves currentBar there and records the current
     * marketPosition for that bar, appending when the history is short and overwriting otherwise.
     * An index at or beyond quotes.size() is ignored without any change. Example: after
     * reset(true) with 5 quotes, calls for 0 to 4 rebuild marketPositions from index 0.
     */
    public void setCurrentBar(int position){
        if(position==-1){
            quotes.clear();
            currentBar=position;
            realCurrentBar=-1;
        } else if(position<quotes.size() && position>=0) {
            currentBar=position;
            realCurrentBar++;
            if(marketPositions.size()<=position){
                marketPositions.append(marketPosition);
            }else{
                marketPositions.set(position,marketPosition);
            }
        }
    }
    
    public void setCurrentContracts(int newValue){
        this.currentContracts=newValue;
    }

    /**
     * Stamps the entry with the current bar for getBarsSinceEntry and getEntryDate; bars and
     * prices are pushed together, so they stay paired when counted from the end.
     */
    public void recordEntry(double price) {
        entryBars.add(currentBar);
        entryPrices.add(price);
    }
    
    public void recordExit(double price) {
        exitBars.add(currentBar);
        exitPrices.add(price);
    }
    
    /**
     * Overwrites the newest bar in place without moving currentBar or touching marketPositions;
     * processLastBar uses it for the bar being updated.
     */
    public void replaceQuote(Bar newBar){
        quotes.set(currentBar,newBar);
    }

    /**
     * The current bar's history slot is updated only when setCurrentBar has already created it;
     * marketPosition changes in every case and is carried into later bars.
     */
    public synchronized void setMarketPosition(byte newPosition) {
        if(marketPositions.size()>currentBar && currentBar>=0){
            marketPositions.set(currentBar,newPosition);
        }
        marketPosition=newPosition;
    }
    
    /**
     * Rewrites the last barsAgo + 1 slots, current bar included. Example: currentBar 10 and
     * barsAgo 2 set bars 8, 9 and 10. If there are fewer bars, only marketPosition changes.
     */
    public synchronized void setMarketPositionForBars(byte newPosition,int barsAgo){
        if(currentBar>=barsAgo){
            for(int i=0;i<=barsAgo;i++){
                marketPositions.set(currentBar-i,newPosition);
            }
        }
        marketPosition=newPosition;
    }

    public void setPointValue(double value) {
        this.pointValue=value;
    }
    
    public void setPrecision(double value) {
        this.precision=value;
    }
 
    /**
     * Formats the date with the pattern returned by decryptString, parses the text as an int and
     * subtracts 19000000; non-numeric text makes Integer.parseInt throw NumberFormatException.
     */
    private int toDateInt(Date d){
        return Integer.parseInt(new SimpleDateFormat(decryptString("")).format(d))-19000000;
    }

    /**
     * Same formatting and parsing as toDateInt, without the subtraction.
     */
    private int toTimeInt(Date d){
        return Integer.parseInt(new SimpleDateFormat(decryptString("")).format(d));
    }


    /**
     * Timestamp in milliseconds of the newest visible bar.
     */
    public long getRealTime() {
        return getQuote(0).getTimeMillis();
    }


    /**
     * The custom accessors share getCustomValue, which uses the getPriceAt field codes plus 5 for
     * date and 6 for time.
     */
    public float getCustomOpen(int barsAgo, int periodo,  int lag) {
        return getCustomValue(barsAgo, periodo, lag, 0);
    }

    public float getCustomHigh(int barsAgo, int periodo,  int lag) {
        return getCustomValue(barsAgo, periodo, lag, 1);
    }

    public float getCustomLow(int barsAgo, int periodo,  int lag) {
        return getCustomValue(barsAgo, periodo, lag, 2);
    }

    public float getCustomClose(int barsAgo, int periodo,  int lag) {
        return getCustomValue(barsAgo, periodo, lag, 3);
    }

    public float getCustomVolume(int barsAgo, int periodo,  int lag) {
        return getCustomValue(barsAgo, periodo, lag, 4);
    }

    public int getCustomDate(int barsAgo, int periodo,  int lag) {
        return (int)getCustomValue(barsAgo, periodo, lag, 5);
    }

    public int getCustomTime(int barsAgo, int periodo,  int lag) {
        return (int)getCustomValue(barsAgo, periodo, lag, 6);
    }


    /**
     * Unlike getPrice, an offset outside 0..currentBar throws
     * MaxBarsBackOverflowCustomRuntimeException with a field-specific message, the bar count
     * currentBar + 1, barsAgo, periodo and lag; periodo and lag serve no other purpose. A field
     * code outside 0 to 6 also reaches the throw, with an empty message.
     */
    private float getCustomValue(int barsAgo, int periodo,  int lag, int field) {
        int index = currentBar-barsAgo;
        if(index>=0 && index<=currentBar) {
            // No null check is needed here: the index was just bounded by currentBar, and
            // setCurrentBar keeps currentBar below quotes.size().
            Bar quote = (Bar)quotes.get(index);
            switch(field){
                case 0 : {
                    return quote.getOpen();
                }
                case 1 : {
                    return quote.getHigh();
                }
                case 2 : {
                    return quote.getLow();
                }
                case 3 : {
                    return quote.getClose();
                }
                case 4 : {
                    return quote.getVolume();
                }
                case 5 : {
                    return toDateInt(new Date(quote.getTimeMillis()));
                }
                case 6 : {
                    return toTimeInt(new Date(quote.getTimeMillis()));
                }
            }
        }
        // The exception message is picked per field code, one case for each accessor.
        String outString="";
        switch(field){
            case 0 : {
                outString=decryptString("");
                break;
            }
            case 1 : {
                outString=decryptString("");
                break;
            }
            case 2 : {
                outString=decryptString("");
                break;
            }
            case 3 : {
                outString=decryptString("");
                break;
            }
            case 4 : {
                outString=decryptString("");
                break;
            }
            case 5 : {
                outString=decryptString("");
                break;
            }
            case 6 : {
                outString=decryptString("");
                break;
            }
        }
        throw new MaxBarsBackOverflowCustomRuntimeException(outString,currentBar+1,barsAgo,periodo,lag);
    }


    // XOR-decodes a string with a five-value repeating key
	private static String decryptString(String s) {
        // The key value is chosen by the character's index modulo 5, and XOR undoes itself, so the
        // same method encodes and decodes.
        char chars[] = s.toCharArray();
        for(int i = 0, z = chars.length; i < z; i++)
            switch(i % 5) {
            case 0:
                chars[i] = (char)(chars[i] ^ 107);
                break;

            case 1:
                chars[i] = (char)(chars[i] ^ 109);
                break;

            case 2:
                chars[i] = (char)(chars[i] ^ 60);
                break;

            case 3:
                chars[i] = (char)(chars[i] ^ 60);
                break;

            case 4:
                chars[i] = (char)(chars[i] ^ 109);
                break;
            }

        return new String(chars);
	}


}
