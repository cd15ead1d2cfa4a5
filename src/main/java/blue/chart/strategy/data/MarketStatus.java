/*
 * Read access to a bar series and to position and trade figures for indicator and strategy code.
 * Its only method that changes state is reset(boolean). Many getters come in pairs, one without
 * arguments and one taking an int, such as getClose() and getClose(int). The getCustom methods
 * also take a symbol number next to an index and an offset.
 */
package blue.chart.strategy.data;

import indicators.Bar;
import indicators.ByteList;

/**
 * Marktwerte wie Volumen, Zeit, Preise etc.
 */
 public interface MarketStatus
{
   /**
    * Byte codes with the same type as the getMarketPosition results: positive for long, negative
    * for short, zero for flat.
    */
   public static final byte LONG_POSITION = 1;
   public static final byte SHORT_POSITION = -1;
   public static final byte FLAT = 0;
   
   /**
    * Int codes 0 to 6 for the fields of a bar; they have the same int type as the type and
    * priceType parameters of getPriceAt, getPrice, getHighest and getHighestBar.
    */
   public static final int OPEN = 0;
   public static final int HIGH = 1;
   public static final int LOW = 2;
   public static final int CLOSE = 3;
   public static final int VOLUME = 4;
   public static final int DATE = 5;
   public static final int TIME = 6;
   
   public double getPrecision();
   
   /**
    * Two ways of reaching a bar, getQuoteAt and getQuote, each with a matching price getter that
    * takes the same index plus a field code.
    */
   public Bar getQuoteAt(int index);
   
   public float getPriceAt(int index, int type);
   
   public Bar getQuote(int index);
   
   public float getPrice(int index, int type);
   
   public int getSize();
   
   public byte getMarketPosition();
   
   public ByteList getMarketPositions();
   
   public double getEntryPrice();
   
   public int getBarsSinceEntry();
   
   public double getPositionProfit();
   
   public int getHighestBar(int num, int offset);
   
   public int getHighestBar(int num, int offset, int priceType);
   
   public int getLowestBar(int num, int offset);
   
   public float getHighest(int num, int offset);
   
   public float getHighest(int num, int offset, int priceType);
   
   public float getLowest(int num, int offset);
   
   public double getPointvalue();
   
   public byte getMarketPosition(int i);
   
   public float getOpen();
   
   public float getOpen(int i);
   
   public float getHigh();
   
   public float getHigh(int i);
   
   public float getLow();
   
   public float getLow(int i);
   
   public float getClose();
   
   public float getClose(int i);
   
   public float getVolume();
   
   public float getVolume(int i);
   
   public int getDate();
   
   public int getDate(int i);
   
   public int getTime();
   
   public int getTime(int i);
   
   public int getCurrentDate();
   
   public int getCurrentTime();
   
   public int getCurrentBar();
   
   public int getBarsSinceEntry(int index);
   
   public int getBarsSinceExit();
   
   public int getBarsSinceExit(int index);
   
   public double getEntryPrice(int index);
   
   public int getEntryDate();
   
   public int getEntryDate(int index);
   
   public int getEntryTime();
   
   public int getEntryTime(int index);
   
   public double getExitPrice();
   
   public double getExitPrice(int index);
   
   public int getExitDate();
   
   public int getExitDate(int index);
   
   public int getExitTime();
   
   public int getExitTime(int index);
   
   public int getCurrentContracts();
   
   public long getRealTime(); 
   
   /**
    * CustomCalculator.reset passes false here.
    */
   public void reset(boolean replayMode);
   
   /**
    * Sits next to getCurrentBar; CustomCalculator clears the matching state with resetRealBar
    * after a bars-back overflow.
    */
   public int getRealCurrentBar();
   
   public float getCustomOpen(int symbolNumber, int index, int offset);
   
   public float getCustomHigh(int symbolNumber, int index, int offset);
   
   public float getCustomLow(int symbolNumber, int index, int offset);
   
   public float getCustomClose(int symbolNumber, int index, int offset);
   
   public float getCustomVolume(int symbolNumber, int index, int offset);

   public int getCustomDate(int symbolNumber, int index, int offset);
   
   public int getCustomTime(int symbolNumber, int index, int offset);
}
