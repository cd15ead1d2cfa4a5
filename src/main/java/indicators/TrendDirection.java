/*
 * Smooths the momentum of the input and labels its direction. A Momentum over the inputs feeds a
 * SimpleMovingAverage, and a third series marks each step of the smoothed values as 1.0 when it
 * rises and 2.0 otherwise. recompute builds the whole chain from the inputs, while calculate
 * pushes one point through it. getData returns null until a pass has finished.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class TrendDirection extends Calculator {
   private int firstPeriod;   // Momentum period
   private int secondPeriod;  // Period applied to the Momentum series
   
   private Momentum stage1;
   private SimpleMovingAverage stage2;
   private Dataset directions;
   
   public TrendDirection( Dataset[] ins, int poingLinePeriod, int newPeriod ) {
      firstPeriod = poingLinePeriod;
      secondPeriod = newPeriod;
      backup = new Dataset[2];
      reset( ins );
   }

   @Override
   protected void calculate( double[] value ) {

      // In case of an error
      ready = false;

      // ready was cleared first, so that an early return below leaves getData returning null.
      if (lastAdded)
        stage1.replaceLast( value );
      else
        stage1.add( value );
      Dataset XnData0 = stage1.getData()[0];
      if ( XnData0 == null ) return;
   
      // stage2 is created here if recompute returned before building it.
      if (stage2 == null)
        stage2 = new SimpleMovingAverage( new Dataset[] {XnData0}, secondPeriod );
      else
        if (lastAdded)
          stage2.replaceLast( new double[] {XnData0.get( XnData0.size()-1 )} );
        else
          stage2.add( new double[] {XnData0.get( XnData0.size()-1 )});

      Dataset XnData1 = stage2.getData()[0];
      if ( XnData1 == null ) return;

      // The padding loop below adds winDelay+1 zeros, which is firstPeriod+secondPeriod; for
      // periods 10 and 5 that is 15 zeros before the first direction.
      int winDelay = firstPeriod+secondPeriod-1;

      // Directions
      if (directions == null){
        directions = new Dataset( datasets[0].size() );

        // Pad the warm-up entries with 0.0
        for (int d=0; d < winDelay +1; d++)
          directions.add(   0.0 );

        for (int d=0; d < XnData1.size()-1; d++){
          // A flat step counts as not rising: equal values give 2.0.
          if (XnData1.get( d+1) > XnData1.get(d) )
            directions.add(   1.0 );
          else
            directions.add(   2.0 );
        }
      } else if (lastAdded){
        // A replaced point re-labels only the last step, by comparing the two newest smoothed
        // values.
        int index = XnData1.size()-2;
        if (XnData1.get( index+1) > XnData1.get(index) )
            directions.setLast( 1.0 );
        else
            directions.setLast( 2.0 );
      } else {
        int index = XnData1.size()-2;
        if (XnData1.get( index+1) > XnData1.get(index) )
          directions.add(  1.0 );
        else
          directions.add(  2.0 );
      }
         
      ready = true;
   }

   @Override
   protected void recompute() {
      ready = false;
      // Do the full chain of processes, from scratch
      stage1 = new Momentum( datasets , firstPeriod );
      Dataset XnData0 = stage1.getData()[0];
      if ( XnData0 == null ) return;
   
      stage2 = new SimpleMovingAverage( new Dataset[] {XnData0}, secondPeriod );
      Dataset XnData1 = stage2.getData()[0];
      if ( XnData1 == null ) return;

      int winDelay = firstPeriod+secondPeriod-1;

      // Directions
      directions = new Dataset( datasets[0].size() );

      // Pad the warm-up entries with 0.0
      for (int d=0; d < winDelay +1; d++)
        directions.add(   0.0 );

      for (int d=0; d < XnData1.size()-1; d++){
        if (XnData1.get( d+1) > XnData1.get(d) )
          directions.add(   1.0 );
        else
          directions.add(   2.0 );
      }

      ready = true;
   }
   
   @Override
   public Dataset[] getData() {
     if (!ready)
       return null;

     // backup is refilled on every call, so the returned array shares stage2's dataset and the
     // directions field.
     backup[0] = stage2.getData()[0];
     backup[1] = directions;
     return backup;
   } 
     
   // *** Configuration Methods ***
   
   @Override
   public void configure( Vector params ) {
      firstPeriod = ParamDescriptor.getInt( params, 0 );
      secondPeriod = ParamDescriptor.getInt( params, 1 );
      if (stage1 != null)
        stage1.configure(params);
      // stage1 read the period at index 0. Removing that element moves the smoothing period to
      // index 0 for stage2, and the caller's Vector loses its first element. recompute then
      // replaces both stages anyway.
      params.removeElementAt(0);
      if (stage2 != null)
        stage2.configure(params);
      ready = false;
      recompute();
   }

   @Override
   public Vector getParameters() {
      Vector retval = new Vector();
      retval.addElement( new ParamDescriptor( messages.getText( LabelKeys.PERIOD ),
            new IntRange( firstPeriod,1,Integer.MAX_VALUE ) ) );
      retval.addElement( new ParamDescriptor( messages.getText( LabelKeys.SMOOTHING_PERIOD ),
            new IntRange( secondPeriod,1,Integer.MAX_VALUE ) ) );
      return retval;
   }

}
