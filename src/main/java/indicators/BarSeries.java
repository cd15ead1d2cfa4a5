/*
 * Keeps bars in the order they were added and pulls one numeric field out of them, chosen by an
 * integer code: 0 open, 1 high, 2 low, 3 close, 4 volume, 5 typical price, 6 and 7 midpoints, 8
 * bar time, 9 percent change from the previous close. The bulk extractors, getSize and
 * getLatestQuote read barCount rather than the live vector size, so bars added with addBar stay
 * out of their results until refreshCount runs. getBar clamps indices to the first or last bar,
 * which gives the percent-change code a previous bar at index 0.
 */
package indicators;

import blue.chart.calculator.data.Dataset;

import com.ixrilio.bean.data.BeanInstrument;

import java.util.Vector;

public class BarSeries
{
	private Vector bars;
	/**
	 * Holds -1 until the first refreshCount call, then the vector size at the time of the most
	 * recent call.
	 */
	private int barCount;
	private boolean dirty = false;
	private BeanInstrument instrument;
	/**
	 * Only stored and returned here; nothing in this class checks it.
	 */
	private boolean ready;

	public BarSeries(BeanInstrument instrument)
	{
		this.bars = new Vector();
		this.barCount = -1;
		this.dirty = false;
		this.instrument = instrument;
		this.ready = true;
	}

	public BarSeries()
	{
		this.bars = new Vector();
		this.barCount = -1;
		this.dirty = false;
		this.instrument = null;
		this.ready = true;
	}
    
	/**
	 * Does not update barCount, so call refreshCount after adding bars.
	 */
	public void addBar( Bar bar )
	{
		this.bars.addElement( bar );
	}
    
    public double[] getSeriesValues(int seriesType)
    {
       // The array length comes from barCount, so refreshCount must have run first: with the
       // starting value of -1 this allocation throws NegativeArraySizeException.
       double[] output = new double[this.barCount]; 
    	
       switch(seriesType)
       {
	   		case 0: // open

                for(int i = 0; i < output.length; i++)
                {
                    output[i] = ((Bar) this.bars.elementAt(i)).getOpen();;
                }

	   			break;

	   		case 1: // high
                for(int i = 0; i < output.length; i++)
                {
                    output[i] = ((Bar) this.bars.elementAt(i)).getHigh();;
                }

	   			break;

	   		case 2: // low
	   		
	   			for(int i = 0; i < output.length; i++)
                {
                    output[i] = ((Bar) this.bars.elementAt(i)).getLow();;
                }
	   			break;

	   		case 3: // close
	   		
	   			for(int i = 0; i < output.length; i++)
                {
                    output[i] = ((Bar) this.bars.elementAt(i)).getClose();;
                }
	   			break;

            case 4: // volume
            	for(int i = 0; i < output.length; i++)
                {
                    output[i] = ((Bar) this.bars.elementAt(i)).getVolume();;
                }

	   			break;

	   		// Example: high 12, low 8 and close 10 give (10 + 12 + 8) / 3 = 10.
	   		case 5: // (high + low + close) / 3
	   		
	   			for(int i = 0; i < output.length; i++)
                {
            		Bar bar = (Bar) this.bars.elementAt(i);
                    output[i] = (bar.getClose() + bar.getHigh() + bar.getLow()) / 3;
                }
	   			break;

           // The long millisecond time is widened to double.
           case 8: // bar time in millis
            	for(int i = 0; i < output.length; i++)
                {
                    output[i] = ((Bar) this.bars.elementAt(i)).getTimeMillis();
                }
                
	   			break;
                
           case 9:
                
                // price change percentage
                for(int i = 0; i < output.length; i++)
                {
                    // At i = 0, getBar(-1) clamps to bar 0, so the first value compares the bar
                    // with itself and is 0 when its close is nonzero. Example: a previous close of
                    // 50 and a close of 51 give (1 * 100) / 50 = 2.0. A previous close of 0 gives
                    // Infinity or NaN under double division.
                    Bar prev = this.getBar(i-1);
                    double prevPx = prev.getClose();
                            
                    Bar bar = (Bar) this.bars.elementAt(i);
                    double px = this.getBar(i).getClose();
                    
                    output[i] = ((px - prevPx) * 100) / prevPx;
                }
                
	   			break;
                
	   		// Unlisted codes, including 6 and 7, leave every element at its default of 0.
	   		default:
	   			// no default
	   	}
        
       return output;
   }
    
    /**
     * Takes the same codes as getSeriesValues, adds 6 (high-low midpoint) and 7 (open-close
     * midpoint) and has no case for 8. Values are appended in bar order for the first barCount
     * bars, and an unlisted code returns the Dataset with nothing added.
     */
    public Dataset getDataset( int seriesType )
    {
        Dataset output = new Dataset(this.barCount);

       switch(seriesType)
       {
    	case 0: // open

           for(int i = 0; i < this.barCount; i++)
           {
               output.add( ((Bar) this.bars.elementAt(i)).getOpen());
           }

           break;

    	case 1: // high

            for(int i = 0; i < this.barCount; i++)
           {
               output.add( ((Bar) this.bars.elementAt(i)).getHigh());
           }

           break;

    	case 2: // low

        	for(int i = 0; i < this.barCount; i++)
           {
               output.add( ((Bar) this.bars.elementAt(i)).getLow());
           }
           break;

    	case 3: // close

        	for(int i = 0; i < this.barCount; i++)
        	{
                output.add( ((Bar) this.bars.elementAt(i)).getClose());
        	}
        	break;

        case 4: // volume
            for(int i = 0; i < this.barCount; i++)
           {
               output.add( ((Bar) this.bars.elementAt(i)).getVolume());
           }

           break;

    	case 5: // (high + low + close) / 3

        	for(int i = 0; i < this.barCount; i++)
        	{
        		Bar bar = (Bar) this.bars.elementAt(i);
                output.add( (bar.getClose() + bar.getHigh() + bar.getLow()) / 3);
        	}
        	break;

       case 6: // (high + low) / 2
        	for(int i = 0; i < this.barCount; i++)
           {
               Bar bar = (Bar) this.bars.elementAt(i);
             output.add( (bar.getHigh() + bar.getLow()) / 2);
           }
           break;

       case 7: // (open + close) / 2
        	for(int i = 0; i < this.barCount; i++)
           {
               Bar bar = (Bar) this.bars.elementAt(i);
               output.add( (bar.getOpen() + bar.getClose()) / 2);
           }
           break;

       case 9:
            
            // price change percentage
            for(int i = 0; i < this.barCount; i++)
            {
                // As in getSeriesValues, index -1 clamps to bar 0, so the first percent change is
                // 0 when that close is nonzero.
                Bar prev = this.getBar(i-1);
                double prevPx = prev.getClose();
                        
                Bar bar = (Bar) this.bars.elementAt(i);
                double px = bar.getClose();
                
                double val = ((px - prevPx) * 100) / prevPx;
                output.add( val );
            }
               
        	break;
       	default:
       		// no default
       	}
       
       return output;
    }
    
	/**
	 * Returns -1 before the first refreshCount, because barCount starts there.
	 */
	public int getSize()
	{
		if(this.bars == null)
		{
			return -1;
		}

		return this.barCount;
	}

	public BeanInstrument getInstrument()
	{
		return this.instrument;
	}

	/**
	 * Returns null when there are no bars. A negative index returns the first bar and an index
	 * past the end returns the last; with three bars, getBar(5) returns bar 2. This clamping lets
	 * callers read neighbours at the edges without bounds checks.
	 */
	public Bar getBar(int i)
	{
		if(this.bars.isEmpty() )
			return null;
		
		if( i < 0 )
       	{
       		return (Bar) this.bars.elementAt(0);
       	}
        
        if(i >= this.bars.size() )
       	{
       		return (Bar) this.bars.elementAt(this.bars.size() -1);
       	}

		return (Bar) this.bars.elementAt(i);
	}
    
    /**
     * Uses barCount, so it returns the last bar as of the latest refreshCount. Before any refresh
     * the index is -2, which clamps to the first bar, or gives null if the series is empty.
     */
    public Bar getLatestQuote()
    {
        return this.getBar(this.barCount - 1);
    }

   /**
    * Returns one value for one bar without building an array. Codes 0 to 8 go through getBar, so
    * out-of-range indices clamp. Codes with no case fall through to the final return of 0.
    */
   public double getValue( int i, int seriesType )
   {
       switch(seriesType)
       {
    	case 0: // open

           return this.getBar(i).getOpen();

    	case 1: // high

           return this.getBar(i).getHigh();

    	case 2: // low
    		{
				return this.getBar(i).getLow();
		}

    	case 3: // close
    		{   
				return this.getBar(i).getClose();
	    	}

       	case 4: // volume

           return this.getBar(i).getVolume();

    	case 5: // (high + low + close) / 3

    		return (this.getBar(i).getClose() + this.getBar(i).getHigh() + this.getBar(i).getLow()) / 3;

       	case 6: // (high + low) / 2

       		return (this.getBar(i).getHigh() + this.getBar(i).getLow()) / 2;

       	case 7: // (open + close) / 2

       		return (this.getBar(i).getOpen() + this.getBar(i).getClose()) / 2;

       	case 8: // bar time in millis
            
            return this.getBar(i).getTimeMillis();
        
       	case 9: // price change percentage
            {
                Bar prev = this.getBar(i-1);
                double prevPx = prev.getClose();
                        
                Bar bar = (Bar) this.bars.elementAt(i);
                double px = bar.getClose();
                
                return ((px - prevPx) * 100) / prevPx;
            }
       	}
       
       return 0;
   }

	/**
	 * Takes a snapshot of the vector size. This is the only place barCount changes after
	 * construction.
	 */
	public void refreshCount()
	{
		this.barCount = this.bars.size();
	}

    public boolean isReady()
    {
        return this.ready;
    }
    
    public void setReady(boolean ready)
    {
        this.ready = ready;
    }

}
