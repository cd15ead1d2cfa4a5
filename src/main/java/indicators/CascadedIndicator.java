/*
 * Chains three calculators over five input series. Each point's five values go into a
 * MoneyFlowIndex, that stage's newest output goes into a DifferenceMovingAverage, and that output
 * goes into a SimpleMovingAverage. backup[0] collects the SimpleMovingAverage values, and
 * backup[1] holds the DifferenceMovingAverage value minus the matching backup[0] value. rebuild
 * creates all three stages and replays every point. appendLatest pushes only the newest point
 * through the stages that rebuild created, so rebuild has to run before appendLatest.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class CascadedIndicator extends Calculator {
   private int shortPeriod;  // short period for stage 2
   private int longPeriod;   // long period for stage 2
   private int signalPeriod; // period for stage 3
   private int xPeriod;      // period for stage 1
   
   private MoneyFlowIndex     stage1;
   private DifferenceMovingAverage stage2;
   private SimpleMovingAverage       stage3;
   
   public CascadedIndicator( Dataset[] ins, int newShort, int newLong,
         int newSignal, int printerPeriod ) {
      shortPeriod = newShort;
      longPeriod = newLong;
      signalPeriod = newSignal;
      xPeriod = printerPeriod;
      backup = new Dataset[2];
      reset( ins );
   }

   @Override
   protected void calculate( double[] value ) {
      // Output starts from two input points. At exactly two, a new point triggers rebuild and a
      // replaced point goes through appendLatest.
      if ( datasets[0].size() > 2 )
         appendLatest();
      else if ( datasets[0].size() == 2 )
         if ( lastAdded ) appendLatest();
         else rebuild();
   }

   @Override
   protected void recompute() {
      if ( datasets[0].size() >= 2 )
         rebuild();
   }

   protected void rebuild() {
      ready = false;
      backup[0] = new Dataset();
      backup[1] = new Dataset();
      // The stages are created empty on every rebuild, so replaying the input from index 0 starts
      // from nothing rather than from results left by an earlier period setting.
      stage1 = new MoneyFlowIndex( new Dataset[] { new Dataset(),
                                                   new Dataset(),
                                                   new Dataset(),
                                                   new Dataset(),
                                                   new Dataset() }, xPeriod );
      stage2 = new DifferenceMovingAverage( new Dataset[] { new Dataset() }, longPeriod, shortPeriod, 1 );
      stage3 = new SimpleMovingAverage( new Dataset[] { new Dataset() }, signalPeriod );

      int index=0;
      for (index=0; index < datasets[0].size(); index++){         
         stage1.add( new double[] {datasets[0].get( index), datasets[1].get( index), datasets[2].get( index), datasets[3].get( index), datasets[4].get( index)} );
         // When a stage has not produced a value yet for this point, the chain stops there for
         // that point, so backup entries begin only once all three stages have output.
         if (stage1.getData()[0] == null || stage1.getData()[0].size() <= 0)
            continue;
         
         stage2.add( new double[] {stage1.getData()[0].get( stage1.getData()[0].size()-1 )} );
         if (stage2.getData()[0] == null || stage2.getData()[0].size() <= 0)
            continue;

         stage3.add( new double[] { stage2.getData()[0].get( stage2.getData()[0].size()-1 )} );
         if (stage3.getData()[0] == null || stage3.getData()[0].size() <= 0)
            continue;

         backup[0].add( stage3.getData()[0].get( stage3.getData()[0].size()-1) );
         // Each backup[1] entry is paired with the backup[0] entry just added, which keeps both
         // series the same length.
         backup[1].add( stage2.getData()[0].get( stage2.getData()[0].size()-1) - 
               backup[0].get( backup[0].size()-1) );

      }
      ready = true;
   }

   protected void appendLatest() {
      ready = false;
      //**** Add latest data point to the average maintained in backup[0] and [1] ****
      int index = datasets[0].size()-1;
      // A replaced input point goes through replaceLast at every stage, so each stage revises its
      // newest output instead of appending one. The backup entries are overwritten only when
      // stage3 already has output.
      if ( lastAdded ) {
         stage1.replaceLast( new double[] {datasets[0].get( index), datasets[1].get( index), datasets[2].get( index), datasets[3].get( index), datasets[4].get( index)});
         if (stage1.getData()[0] != null && stage1.getData()[0].size() > 0) {
            stage2.replaceLast( new double[] {stage1.getData()[0].get( stage1.getData()[0].size()-1 )} );
            if (stage2.getData()[0] != null && stage2.getData()[0].size() > 0) {
               stage3.replaceLast( new double[] {stage2.getData()[0].get( stage2.getData()[0].size()-1 )});
               if (stage3.getData()[0] != null && stage3.getData()[0].size() > 0) {
                  backup[0].setLast( stage3.getData()[0].get( stage3.getData()[0].size()-1) );
                  backup[1].setLast( stage2.getData()[0].get( stage2.getData()[0].size()-1) - 
                                     backup[0].get( backup[0].size()-1)   );
               }
            }
         }
      } else {  
         stage1.add( new double[] {datasets[0].get( index), datasets[1].get( index), datasets[2].get( index), datasets[3].get( index), datasets[4].get( index)} );
         if (stage1.getData()[0] != null && stage1.getData()[0].size() > 0) {
            stage2.add( new double[] {stage1.getData()[0].get( stage1.getData()[0].size()-1 )} );
            if (stage2.getData()[0] != null && stage2.getData()[0].size() > 0) {
               stage3.add( new double[] {stage2.getData()[0].get( stage2.getData()[0].size()-1 )} );
               if (stage3.getData()[0] != null && stage3.getData()[0].size() > 0) {
                  backup[0].add( stage3.getData()[0].get( stage3.getData()[0].size()-1) );
                  backup[1].add( stage2.getData()[0].get( stage2.getData()[0].size()-1) - 
                                 backup[0].get( backup[0].size()-1)   );
               }
            }
         }
      }
      ready = true;
   
   }

   // *** Configuration Methods ***
   
   @Override
   public void configure( Vector params ) {
      // Indices 0 to 3 follow the order in which getParameters lists the parameters: short, long,
      // signal, then flow period.
      shortPeriod = ParamDescriptor.getInt( params, 0 );
      longPeriod = ParamDescriptor.getInt( params, 1 );
      signalPeriod = ParamDescriptor.getInt( params, 2 );
      xPeriod = ParamDescriptor.getInt( params, 3 );
      ready = false;
      recompute();
   }
   
   @Override
   public Vector getParameters() {
      Vector retval = new Vector();
      
      // Each descriptor pairs a range built from a fixed number (12, 26, 9 and 14) with one built
      // from the current setting, both bounded by 1 and Integer.MAX_VALUE.
      retval.addElement(new ParamDescriptor( messages.getText( LabelKeys.SHORT_PERIOD ), new IntRange( 12,1,Integer.MAX_VALUE ), new IntRange( shortPeriod,1,Integer.MAX_VALUE ) ) );  
      retval.addElement(new ParamDescriptor( messages.getText( LabelKeys.LONG_PERIOD ),  new IntRange( 26,1,Integer.MAX_VALUE ), new IntRange( longPeriod,1,Integer.MAX_VALUE ) ) );
      retval.addElement(new ParamDescriptor( messages.getText( LabelKeys.SIGNAL_PERIOD ),  new IntRange( 9,1,Integer.MAX_VALUE  ), new IntRange( signalPeriod,1,Integer.MAX_VALUE ) ) ); 
      retval.addElement(new ParamDescriptor( messages.getText( LabelKeys.FLOW_PERIOD ), new IntRange( 14,1,Integer.MAX_VALUE ), new IntRange( xPeriod,1,Integer.MAX_VALUE ) ) );  
      return retval;
   }

}
