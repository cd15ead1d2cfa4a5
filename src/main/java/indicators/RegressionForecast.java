/*
 * Fits a quadratic by least squares to the last period values at each index and outputs the fitted
 * curve at position forecast. It stores one entry per index from period-1 onward in backup[0].
 * configure changes only period; forecast keeps the value given to the constructor.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class RegressionForecast extends Calculator {
   private int period;
   private int forecast;
   private int offset;
   
   public RegressionForecast( Dataset[] ins, int newp, int f ) {
      period = newp;
      forecast = f;
      // offset is the first index that has a full window of period points ending at it.
      offset = period-1;
      backup = new Dataset[1];
      reset( ins );
   }

   @Override
   protected void calculate( double[] value ) {
      if ( datasets[0].size() > offset+1 )
         appendLatest();
      else if ( datasets[0].size() == offset+1 )
         if ( lastAdded )
               appendLatest();
         else
            rebuild();
   }

   @Override
   protected void recompute() {
      if ( datasets[0].size() >= offset+1 )
         rebuild();
   }
   
   protected void rebuild() {
      ready = false;
      backup[0] = new Dataset();
      for ( int index=offset; index < datasets[0].size(); index++ )
         backup[0].add(  regressionAt( index, period ) );
      ready = true;
   }

   private double regressionAt( int index, int period ) {
      // Point k is stored in slot k for k from 1 to period, so period must not exceed 100.
      double[] xvalues = new double[101];
      double[] yvalues = new double[101];
      double xmeanvalue;
      double ymeanvalue;
      double zmeanvalue;
      double sxx, sxy, syy, sxz, szz, syz;
      double zvalue;
      double a, b, c, s;
      
      
      // Put the last period points in arrays, starting at index 1
      for (int kindex=1; kindex < period+1; kindex++){
        // x is 0 at the newest point and grows by 1 for each step back, so position forecast on
        // this axis is counted back from the newest point.
        xvalues[kindex] = kindex-1;
        yvalues[kindex] = datasets[0].get( index-(kindex-1) );
        }
      
      //**** Now calculate the regression coefficients a, b, and c ****

      //**** Calculate means ****        
      xmeanvalue=0;
      ymeanvalue=0;
      zmeanvalue=0;

      //**** Sum ****
      for (int kindex=1; kindex < period+1; kindex++){
        xmeanvalue += xvalues[kindex];
        ymeanvalue += yvalues[kindex];
        zmeanvalue += xvalues[kindex]*xvalues[kindex];
        }
      
      //**** Mean ****
      if (period != 0) {
        xmeanvalue/=period;
        ymeanvalue/=period;
        zmeanvalue/=period;
        }
      
      sxx=0;
      sxy=0;
      syy=0;
      sxz=0;
      szz=0;
      syz=0;
      a=0;
      b=0;
      c=0;

      //**** Calculate covariance and variance terms ****       
      for (int kindex=1; kindex < period+1; kindex++){
        // zvalue is the centred square of x, which gives the quadratic term its own regressor.
        zvalue=xvalues[kindex]*xvalues[kindex] - zmeanvalue;

        sxx += (xvalues[kindex]-xmeanvalue)*(xvalues[kindex]-xmeanvalue);
        sxy += (xvalues[kindex]-xmeanvalue)*(yvalues[kindex]-ymeanvalue);
        syy += (yvalues[kindex]-ymeanvalue)*(yvalues[kindex]-ymeanvalue);
        sxz += (xvalues[kindex]-xmeanvalue)*    zvalue;
        szz += zvalue*zvalue;
        syz += (yvalues[kindex]-ymeanvalue)*zvalue;
      }

      // s is zero when the window cannot separate the linear and squared terms, as happens for
      // period 1 and 2. Then b and c stay 0 and the result is the window mean.
      s = sxx*szz - sxz*sxz;
      if (s !=0) {
        // Example: for period 3 with values 8, 10, 12 ending at the newest, b = -2 and c = 0. The
        // intercept ymean - b*xmean - c*zmean is 12, so forecast 1 returns 10 and forecast 0
        // returns 12.
        b = (sxy*szz - syz*sxz)/s;
        c = (sxx*syz - sxz*sxy)/s;
      }
      
      // return the current position in the regression,
      // then use projected values from there.
      return( ymeanvalue - b*xmeanvalue - c*zmeanvalue + 
              b*(forecast) + c*forecast*forecast );
   }

   protected void appendLatest() {
      //**** Add new data point to the average maintained in backup[0] ****
      ready = false;
      // Calculate the regression, then add it to the list
      if ( lastAdded ) 
         backup[0].setLast( regressionAt( datasets[0].size()-1, period ) );
      else 
         backup[0].add( regressionAt( datasets[0].size()-1, period ) );
      ready = true;
   }
   
   // *** Configuration Methods ***
   
   @Override
   public void configure( Vector params ) {
      period = ParamDescriptor.getInt( params, 0 );
      offset = period-1;
      ready = false;
      recompute();
   }
   
   @Override
   public Vector getParameters() {
      return null;
   }
}
