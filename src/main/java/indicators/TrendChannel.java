/*
 * Tracks a trend and a trailing stop on datasets[2] closes, placing the stop three times a 21-bar
 * average of datasets[0] minus datasets[1] away from the extreme close. Bars 21 to 41 fill a
 * warm-up buffer, and bar 42 picks the starting trend from the last two buffered closes. After
 * that, the trend flips whenever the close crosses the active stop. An up trend's stop goes to
 * firstBand and a down trend's to secondBand, with NaN in the other band. saveState and
 * restoreState let update process the newest bar again from the state before it.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class TrendChannel extends Calculator {
   private Dataset firstBand;
   private Dataset secondBand;
   /**
    * 21-bar simple average of the datasets[0] minus datasets[1] difference; it is rebuilt in
    * recompute and extended in calculate.
    */
   private SimpleMovingAverage rangeSeries;
   boolean flipped;
   double high;
   double low;
   double close;
   double peakLevel;
   double troughLevel;
   double upperStop;
   double lowerStop;
   /**
    * Buffers indexed by x = n - 20 and filled for x from 1 to 21; computeBands never writes index
    * 0.
    */
   double[] highCloses;
   double[] lowCloses;
   double[] halfRanges;
   /**
    * Only element 1 of each array is used as the trend flag.
    */
   int[] upTrend;
   int[] downTrend;
   double savedPeakLevel;
   double savedTroughLevel;
   double savedUpperStop;
   double savedLowerStop;
   int savedUpTrend;
   int savedDownTrend;

   public TrendChannel(Dataset[] datasets) {
      this.backup = new Dataset[2];
      this.reset(datasets);
   }

   @Override
   protected void calculate(double[] results) {
      if (this.lastAdded) {
         // The average is extended before the trend step reads it, using the same high-minus-low
         // difference that recompute takes from datasets[0] and datasets[1].
         this.rangeSeries.replaceLast(new double[]{results[0] - results[1]});
      } else {
         this.rangeSeries.add(new double[]{results[0] - results[1]});
      }

      // With exactly 21 bars, a new bar triggers recalculate. Its loop starts at bar 21 and so
      // produces nothing yet, but it resets the state for update.
      if (this.datasets[0].size() > 21) {
         this.update();
      } else if (this.datasets[0].size() == 21) {
         if (this.lastAdded) {
            this.update();
         } else {
            this.recalculate();
         }
      }

   }

   @Override
   public Dataset[] getData() {
      // Output slot 0 is secondBand and slot 1 is firstBand, the reverse of the order computeBands
      // returns.
      this.backup[0] = this.secondBand;
      this.backup[1] = this.firstBand;
      return this.backup;
   }

   @Override
   protected void recompute() {
      Dataset rangeData = new Dataset();

      for (int i = 0; i < this.datasets[0].size(); ++i) {
         rangeData.add(this.datasets[0].get(i) - this.datasets[1].get(i));
      }

      // The average is rebuilt over all bars on every recompute, before recalculate reads it.
      this.rangeSeries = new SimpleMovingAverage(new Dataset[]{rangeData}, 21);
      if (this.datasets[0].size() >= 21) {
         this.recalculate();
      }

   }

   protected void recalculate() {
      this.ready = false;
      this.firstBand = new Dataset();
      this.secondBand = new Dataset();
      this.peakLevel = 0.0D;
      this.troughLevel = 0.0D;
      this.upperStop = 0.0D;
      this.lowerStop = 0.0D;
      this.highCloses = new double[22];
      this.highCloses[0] = 0.0D;
      this.lowCloses = new double[22];
      this.lowCloses[0] = 0.0D;
      this.halfRanges = new double[22];
      this.halfRanges[0] = 0.0D;
      this.upTrend = new int[]{0, 0};
      this.downTrend = new int[]{0, 0};
      this.flipped = false;
      this.high = 0.0D;
      this.low = 0.0D;
      this.close = 0.0D;
      double[] result = new double[2];

      for (int i = 21; i < this.datasets[0].size(); ++i) {
         this.flipped = false;
         // Saving before each bar means that, after the loop, the saved state is the one from
         // before the last bar; update restores it when lastAdded is set.
         this.saveState();
         double[] calcResult = this.computeBands(i);
         // -1 in both slots means no output for this bar, so the bands start at bar 42 and hold
         // fewer entries than the input.
         if (calcResult[0] != -1.0D && calcResult[1] != -1.0D) {
            this.firstBand.add(calcResult[0]);
            this.secondBand.add(calcResult[1]);
         }
      }

      this.ready = true;
   }

   protected void update() {
      this.ready = false;
      this.flipped = false;
      double[] result = new double[2];
      if (this.lastAdded) {
         // With lastAdded set, the bar restarts from the saved state; otherwise the current state
         // is first saved as the new bar's starting point.
         this.restoreState();
      } else {
         this.saveState();
      }

      double[] calcResult = this.computeBands(this.datasets[0].size() - 1);
      if (calcResult[0] != -1.0D && calcResult[1] != -1.0D) {
         if (this.lastAdded) {
            this.firstBand.setLast(calcResult[0]);
            this.secondBand.setLast(calcResult[1]);
         } else {
            this.firstBand.add(calcResult[0]);
            this.secondBand.add(calcResult[1]);
         }
      }

      this.ready = true;
   }

   // Keeps the state as it was before the newest bar, so that bar can be computed again.
   private void saveState() {
      this.savedPeakLevel = this.peakLevel;
      this.savedTroughLevel = this.troughLevel;
      this.savedUpperStop = this.upperStop;
      this.savedLowerStop = this.lowerStop;
      this.savedUpTrend = this.upTrend[1];
      this.savedDownTrend = this.downTrend[1];
   }

   private void restoreState() {
      this.peakLevel = this.savedPeakLevel;
      this.troughLevel = this.savedTroughLevel;
      this.upperStop = this.savedUpperStop;
      this.lowerStop = this.savedLowerStop;
      this.upTrend[1] = this.savedUpTrend;
      this.downTrend[1] = this.savedDownTrend;
   }

   // Returns {upper stop, lower stop}: NaN on the inactive side, both -1 while nothing is produced.
   private double[] computeBands(int n) {
      // x counts bars from 1 at n = 21, so x = 22 falls on n = 42.
      int x = n - 21 + 1;
      this.high = this.datasets[0].get(n);
      this.low = this.datasets[1].get(n);
      this.close = this.datasets[2].get(n);
      if (x <= 21) {
         this.highCloses[x] = this.close;
         this.lowCloses[x] = this.close;
         this.halfRanges[x] = (this.high - this.low) / 2.0D;
      }

      if (x == 22) {
         // Initial direction is up when the 21st buffered close is at least the 20th. Example: a
         // peak of 100 with an average range of 2 gives an upper stop of 100 - 6 = 94.
         if (this.highCloses[21] >= this.highCloses[20]) {
            this.upTrend[1] = 1;
            this.peakLevel = this.highCloses[21];
            this.upperStop = this.peakLevel - 3.0D * this.rangeSeries.getData()[0].get(n - 21 + 1);
            return new double[]{this.upperStop, Double.NaN};
         } else {
            this.downTrend[1] = 1;
            this.troughLevel = this.lowCloses[21];
            this.lowerStop = this.troughLevel + 3.0D * this.rangeSeries.getData()[0].get(n - 21 + 1);
            return new double[]{Double.NaN, this.lowerStop};
         }
      } else {
         if (x > 22) {
            // A down trend turns up when the close rises above the lower stop; the peak starts at
            // that close and the trough is zeroed.
            if (this.downTrend[1] == 1 && this.close > this.lowerStop) {
               this.downTrend[1] = 0;
               this.upTrend[1] = 1;
               this.flipped = true;
               this.peakLevel = this.close;
               this.troughLevel = 0.0D;
            }

            // Continuing the example, a close of 93 below the upper stop of 94 turns the trend
            // down, with trough 93 and lower stop 93 + 6 = 99. The flipped check keeps a bar that
            // just turned up from being turned down in the same step.
            if (this.upTrend[1] == 1 && this.close < this.upperStop && !this.flipped) {
               this.upTrend[1] = 0;
               this.downTrend[1] = 1;
               this.flipped = true;
               this.troughLevel = this.close;
               this.peakLevel = 0.0D;
            }

            if (!this.flipped) {
               if (this.close > this.peakLevel) {
                  this.peakLevel = this.close;
               } else if (this.close < this.troughLevel) {
                  this.troughLevel = this.close;
               }
            }

            // Both stops are recomputed on every bar, but only the stop for the current trend is
            // returned.
            this.upperStop = this.peakLevel - 3.0D * this.rangeSeries.getData()[0].get(n - 21 + 1);
            this.lowerStop = this.troughLevel + 3.0D * this.rangeSeries.getData()[0].get(n - 21 + 1);
            if (this.upTrend[1] == 1) {
               return new double[]{this.upperStop, Double.NaN};
            }

            if (this.downTrend[1] == 1) {
               return new double[]{Double.NaN, this.lowerStop};
            }
         }

         // Reached during warm-up, for x from 1 to 21.
         return new double[]{-1.0D, -1.0D};
      }
   }

   @Override
   public void configure(Vector parameters) {
      // No parameters are read; configure only rebuilds.
      this.ready = false;
      this.recompute();
   }

   @Override
   public Vector getParameters() {
      return new Vector();
   }
}
