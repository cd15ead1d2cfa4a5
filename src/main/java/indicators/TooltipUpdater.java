/*
 * A Runnable that, when run, calls placeTooltip on the ChartContext it was built with.
 */
package indicators;

/**
 * Places the chart's tooltip on the event dispatch thread.
 */
final class TooltipUpdater implements Runnable {
   final ChartContext view;

   TooltipUpdater(ChartContext view) { this.view = view; }

   public void run() {
      view.placeTooltip();
   }
}
