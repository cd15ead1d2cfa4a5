package blue.chart.custom.indicator.data;

import blue.chart.calculator.data.Dataset;

import com.ixrilio.interpreter.exceptions.runtime.MaxBarsBackOverflowCustomRuntimeException;

/**
 * Prinzip: Index = size() - 1 - barsBack
 */
 
public class PlotDataset extends Dataset
{   
   public void plot(int barsBack, double value, int lineNumber, int columnNumber)
   {    
		int index = this.size() - 1 - barsBack;
		if (index >= 0)      
			this.set(index, value);
		else //Bereich außerhalb MaxBarsBack
		{     
			for (int x = 0; x < this.size(); x++)
			   this.set(x,Double.NaN);       //alle Werte werden auf Double.NaN gesetzt
			throw new MaxBarsBackOverflowCustomRuntimeException(xorDecode(""), 0, barsBack, lineNumber, columnNumber);
		}		
   }
   
   public double getPlot(int barsBack, int lineNumber, int columnNumber)
   {     
	   
		int index = this.size() - 1 - barsBack;
		if (index >= 0)			
		{
			double value = this.get(index);
			if(!Double.isNaN(value))
				return value;
			else //Falls der Wert NaN ist, wird 0 zurückgegeben
				return 0;
		}	
		else    //Bereich außerhalb MaxBarsBack
		{       
			for (int x = 0; x < this.size(); x++)
				   this.set(x,Double.NaN);
			throw new MaxBarsBackOverflowCustomRuntimeException(xorDecode(""), 0, barsBack, lineNumber, columnNumber);
		}		
   }
   private static String xorDecode(String s){
   	    char[] i = s.toCharArray();
   	    int l = i.length;    	       	    
   	    for (int x = 0; x < l; ++x)
   	        i[x] = (char) (i[x] ^ (  x % 5 == 0 ? (int) '\u0013' : x % 5 == 1 ? (int) '{' : x % 5 == 2 ? (int) '\u0003' : x % 5 == 3 ? (int) '[' : (int) 'N' ) );    	    
   	    return new String(i);    	   
   	}
}
