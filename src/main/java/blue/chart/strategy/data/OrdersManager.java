/*
 * Gives the orders for a market status, with a bars-back setting and a memory reset.
 */
package blue.chart.strategy.data;

import java.util.List;

/**
 * Order Manager
 */
 public interface OrdersManager
{   
   public static final int AUTODETECT_MAX_BARS_BACK = 0;
   
   public void setMaxBarsBack(int maxBarsBack);
   
   public List getOrders(MarketStatus marketStatus);
   
   public void resetMemory(int startBar);
}
