/*
 * Holds one straight line, through two pivot points given as bar index and value, together with
 * the PivotTrendLines instance that created it.
 */
package indicators;

class TrendLine {
   double startX;
   double endX;
   double startY;
   double endY;
   final PivotTrendLines owner;

   public TrendLine(PivotTrendLines indicatorInstance, double startX, double startY, double endX, double endY) {
      this.owner = indicatorInstance;
      this.startX = startX;
      this.startY = startY;
      this.endX = endX;
      this.endY = endY;
   }
}
