/*
 * Outputs into backup[0] a weighted average of the last period input values at each index from
 * period-1 onward. It is computed as the plain mean plus a correction term.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class WeightedMovingAverage extends Calculator {
   private int period;
   
   public WeightedMovingAverage( Dataset[] ins, int newPeriod ) {
      period = newPeriod;
      backup = new Dataset[1];
      reset( ins );
   }

   @Override
   protected void calculate( double[] value ) {
      if ( datasets[0].size() > period )
         appendLatest();
      else if ( datasets[0].size() == period )
         if ( lastAdded ) appendLatest();
         else rebuild();
   }

   @Override
   protected void recompute() {
      if ( datasets[0].size() >= period )
         rebuild();
   }

   protected void rebuild() {
      ready = false;
      backup[0] = new Dataset();
      
      for ( int index=period-1; index < datasets[0].size(); index++ ) {
         double retval = 0;
         
         // The term (period-1-2k)/2, for k steps back from the newest value, falls linearly and
         // sums to zero. The combined weights are (4p-2-6k)/(p(p+1)) and sum to 1; for period 3
         // they are 10/12, 4/12 and -2/12. This equals the value at the newest point of the
         // least-squares straight line through the window.
         for (int x=1; x < period+1; x++)
           retval += datasets[0].get( index-(x-1)) * ((period-(1+2*(x-1)))/2.0);
         
         retval = (6.0 * retval / ((period+1) * period)) + weightedAverageAt ( datasets[0], period, index );
         
         
         backup[0].add( retval );

      }
      ready = true;
   }
   
   // Mean of the last 'start' values up to index 'end'
   private double weightedAverageAt( Dataset ds, int start, int end ){
      double retval=0;
      double sum = 0;
      
      // Reads indices end-start+1 through end. A start of 0 returns 0.
      for (int x=0; x < start; x++){
        sum += ds.get(end-x);
        }
        
        if (start > 0)
          retval = sum / start;
       
       return retval;
   }


   protected void appendLatest() {
      ready = false;
      //**** Add latest data point to the average maintained in backup ****
      double retval = 0;

      // Applies the same formula as rebuild, but only to the window ending at the newest point.
      for (int x=1; x < period+1; x++)
        retval += datasets[0].get( datasets[0].size()-1-(x-1) ) * ((period-(1+2*(x-1)))/2.0);
      
      retval = (6.0 * retval / ((period+1) * period)) + weightedAverageAt ( datasets[0], period, datasets[0].size()-1 );
                
      
      if ( lastAdded ) 
         backup[0].setLast( retval );
      else 
         backup[0].add( retval );
      
      ready = true;
   } 

   // *** Configuration Methods ***
   
   @Override
   public void configure( Vector params ) {
      period = ParamDescriptor.getInt( params, 0 );
      ready = false;
      recompute();
   }
   
   @Override
   public Vector getParameters() {
      Vector retval = new Vector();
      retval.addElement( new ParamDescriptor( messages.getText( LabelKeys.PERIOD ), 
            new IntRange( period,1,Integer.MAX_VALUE ) ) );
      return retval;
   }
}
