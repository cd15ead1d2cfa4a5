package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * datasets[0] is compared between neighbouring points and datasets[1] is added to or subtracted
 * from the running total. For example, 10, 11, 11, 9 with 100, 50, 30, 20 gives 100, 150, 150,
 * 130.
 */
public class OnBalanceVolume extends Calculator {
   public OnBalanceVolume( Dataset[] ins ) {
      backup = new Dataset[1];
      reset( ins );
   }
   
   @Override
   protected void calculate( double[] value ) {
      // Every point, including the first, goes through appendLatest, which itself handles index 0.
      if ( datasets[0].size() > 0 )
         appendLatest();
   }
   
   @Override
   protected void recompute() {
      if ( datasets[0].size() > 0 )
         rebuild();
   }
   
   protected void rebuild() {
      ready = false;
      backup[0] = new Dataset();
      double currentValue;
      double yesterdayValue;
      double volume;
      
      // The total starts at the first entry of datasets[1] rather than at zero.
      yesterdayValue = datasets[0].get( 0 );
      
      // Set the initial value
      backup[0].add( datasets[1].get( 0 ));
      
      for ( int index=1; index < datasets[0].size(); index++ ) {
         // Get the desired data from the data series
         volume = datasets[1].get( index );
         currentValue = datasets[0].get( index );

         // Make the calculations and enter data into the arrays...
         if ( currentValue > yesterdayValue )
            // positive flow
            backup[0].add(  backup[0].get( index-1 ) + volume );
         else if ( currentValue < yesterdayValue )
            // negative flow
            backup[0].add(  backup[0].get( index-1 ) - volume );
         else
            // no change
            backup[0].add(  backup[0].get( index-1 ) );
         
         yesterdayValue = currentValue;
      }
      ready = true;
   }
   
   protected void appendLatest() {
      //**** Add new data point to the average maintained in backup ****
      ready = false;
      int index = datasets[0].size()-1;

      double currentValue;
      double yesterdayValue;
      double volume;
      double retval=0;
      
      // We must see if the last point is replacing a point or adding a new one.
      if ( index == 0 ){
         // A new first point starts a fresh output series and drops any earlier totals.
         yesterdayValue = datasets[0].get( 0 );
         if ( lastAdded )
            backup[0].setLast( datasets[1].get( 0 ));
         else {
            // Set the initial value
            backup[0] = new Dataset();
            backup[0].add( datasets[1].get( 0 ));
         }
      } else {
         yesterdayValue = datasets[0].get( index-1 );

         // Get the desired data from the data series
         volume = datasets[1].get( index );
         // This assumes exactly one output per input, so backup[0].get(index-1) is the previous
         // total.
         currentValue = datasets[0].get( index );

         // Make the calculations and enter data into the arrays...
         if ( currentValue > yesterdayValue )
            // positive flow
            retval = backup[0].get( index-1 ) + volume ;
         else if ( currentValue < yesterdayValue )
            // negative flow
            retval = backup[0].get( index-1 ) - volume ;
         else
            // no change
            retval = backup[0].get( index-1 ) ;

         if ( lastAdded )
            backup[0].setLast( retval );
         else                  
            backup[0].add( retval );
      }
      
      ready = true;
   }
   
   // *** Configuration Methods ***
   
   @Override
   public void configure( Vector params ) {
      // Nothing is recomputed here, because there are no parameters.
      ready = false;
   }
   
   // Nothing to configure here
   @Override
   public Vector getParameters() {
      return null;
   }
}
