/*
 * Marker order whose equals matches every other CustomSignalOrder, so List.indexOf finds any
 * instance. removeCustomSignalOrders uses this to clear such orders from a list and from all lists
 * nested in it.
 */
package blue.chart.strategy.data;

import java.util.List;

public class CustomSignalOrder
   extends Order
{
   private CustomSignalOrder()
   {
   }
   
   public CustomSignalOrder(byte type)
   {
      super(type);  
   }
   
   public boolean equals(Object obj)
   {
      return obj instanceof CustomSignalOrder;  
   }
   
   public static void removeCustomSignalOrders(List orders)
   {
      removeCustomSignalOrders(orders, new CustomSignalOrder());
   }
   
   /**
    * Nested lists are handled first; matches are replaced with null, not removed, so list sizes
    * and positions stay the same.
    */
   private static void removeCustomSignalOrders(List orders, CustomSignalOrder customSignalOrder)
   {
      for (int i = 0; i < orders.size(); i++)
      {
         Object object = orders.get(i);
         if (object instanceof List)
            removeCustomSignalOrders((List) object, customSignalOrder);
      }
      
      for (int index = -1; (index = orders.indexOf(customSignalOrder)) != -1;)
         orders.set(index, null);
   }
}
