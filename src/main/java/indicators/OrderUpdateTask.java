package indicators;

import blue.chart.strategy.data.Order;

/**
 * Runnable used for updating the order table on the
 * event dispatch thread.
 *
 */
class OrderUpdateTask implements Runnable {
   final Order[] ul;
   final OrderOverlay uo;
   
   OrderUpdateTask(OrderOverlay uo,Order[] ul) {
      this.uo = uo;
      this.ul = ul;
   }
   
   public void run(){
      uo.orderLayer.showOrders(ul);
   }
}
