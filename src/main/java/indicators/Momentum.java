/*
 * Outputs, in backup[0], the difference between each input value and the value period points
 * earlier.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public final class Momentum extends Calculator {
   private int period;
   
   public Momentum( Dataset[] ins, int newPeriod ) {
      period = newPeriod;
      backup = new Dataset[1];
      reset( ins );
   }

   @Override
   protected void calculate( double[] value ) {
      // The first difference needs period+1 points. At that size a new point makes rebuild produce
      // the single first entry.
      if ( datasets[0].size() > period+1 )
         appendLatest();
      else if ( datasets[0].size() == period+1 )
         if ( lastAdded ) appendLatest();
         else rebuild();
   }

   @Override
   protected void recompute() {
      if ( datasets[0].size() > period ){
         rebuild();
         }
   }

   protected void rebuild() {
      ready = false;
      // There is one entry per input index from period onward.
      backup[0] = new Dataset( datasets[0].size()-period );
      // For period 3 and inputs 10, 11, 13, 16, the first entry, at index 3, is 16 - 10 = 6.
      for ( int index=period; index < datasets[0].size(); index++ )
         backup[0].add( datasets[0].get(index) - datasets[0].get(index-period) );
      ready = true;
   }

   protected void appendLatest() {
      //**** Add latest data point to the average maintained in backup ****
      ready = false;
      int index = datasets[0].size()-1;
      
      // lastAdded means the newest input replaced the previous point, so its difference overwrites
      // the last entry.
      if ( lastAdded ) 
         backup[0].setLast( datasets[0].get(index) - datasets[0].get(index-period) );
      else 
         backup[0].add( datasets[0].get(index) - datasets[0].get(index-period) );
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
