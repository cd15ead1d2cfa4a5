/*
 * Averages one input series with weights that change from point to point. Each value in a window
 * of period points is weighted by its absolute change from the value five points earlier, and the
 * output is the weighted sum divided by the sum of the weights. calculate chooses between a full
 * rebuild of backup[0] and appendLatest, which computes only the newest window. The first output
 * needs period+5 input points.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class AdaptiveAverage2 extends Calculator {
   private int period;
   
   public AdaptiveAverage2( Dataset[] ins, int newPeriod ) {
      period = newPeriod;
      backup = new Dataset[1];
      reset( ins );
   }

   @Override
   protected void calculate( double[] value ) {
      // Below period+5 points there is no output. At exactly period+5, a new point makes rebuild
      // create the first entry, while a replaced point goes through appendLatest.
      if ( datasets[0].size() > 5+period )
         appendLatest();
      else if ( datasets[0].size() == 5+period )
         if ( lastAdded ) appendLatest();
         else rebuild();
   }

   @Override
   protected void recompute() {
      if ( datasets[0].size() >= 5+period )
         rebuild();
   }

   protected void rebuild() {
      double sum=0;
      double retval=0;
      double xretval=0;
      ready = false;
      backup[0] = new Dataset();
      // start is the newest index of the first window. For period 3, start is 7 and the window
      // covers indices 7, 6 and 5, weighted by their changes from indices 2, 1 and 0.
      int start = period+5-1;
      
      // First window, summed in full
      for (int x=0; x < period; x++) {
        double weight = Math.abs(  datasets[0].get( start-x )-
                                   datasets[0].get( start-x-5)  ); 
        retval += weight * datasets[0].get( start-x);
        sum += weight;
        }

      if (sum !=0)
         backup[0].add( retval / (sum) );

      // Slide the window: drop the oldest element, add the latest
      for ( int index=start+1; index < datasets[0].size(); index++ ) {
         // retval and sum are updated rather than summed again: for period 3 at index 8, index 5
         // leaves the window and index 8 enters it. A window whose weights total zero adds no
         // entry, so backup[0] then holds fewer entries than there are full windows.
         double dropped = Math.abs(  datasets[0].get( index-period )-
                                     datasets[0].get( index-period-5)  );
         double added = Math.abs(  datasets[0].get( index )-
                                   datasets[0].get( index-5)  );
         retval = retval - dropped * datasets[0].get( index-period ) + added * datasets[0].get( index );
         sum = sum - dropped + added;

         if (sum !=0)
            backup[0].add( retval / (sum) );
      }
      ready = true;
   }

   protected void appendLatest() {
      ready = false;
      //**** Add latest data point to the average maintained in backup ****
      double retval=0;
      double sum=0;
      double xretval=0;
      int index = datasets[0].size()-1;
      int x=0;

      if ( index >= 5 + period-1 ) {
        for (x=0; x < period; x++) {
          xretval = Math.abs(  datasets[0].get( index-x )-
                               datasets[0].get( index-(x+5))  );

         
          retval   += xretval * datasets[0].get( index-x );
          sum += xretval;
          }
         
        if ( sum != 0) {
           // lastAdded means the newest input replaced the previous point, so its value overwrites
           // the last entry instead of being appended.
           if ( lastAdded ) 
              backup[0].setLast( retval / (sum) );
           else
              backup[0].add( retval / (sum) );
           }
        }  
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
            new IntRange( 15,1,Integer.MAX_VALUE ), new IntRange( period,1,Integer.MAX_VALUE ) ) );
      return retval;
   }   
}
