/*
 * Mutable order record. The typed constructor sets the type, a default quantity and the
 * same-bar-on-close method, and looks up a localized description. execute tests a limit or stop
 * level against a current price and, on a fill, records price, date and bar. Once the execution
 * method is EXECUTED, setExecutionMethod refuses any further change.
 */
package blue.chart.strategy.data;

import indicators.EngineException;
import indicators.LabelKeys;
import indicators.MessageBundle;
import indicators.Messages;

import java.util.Date;

/**
 * Order-Eigenschaften inkl. Typ (Kauf/Verkauf/Exit) und Ausführungsart.
 */
 public class Order
{
   /**
    * Buy-side types are positive and sell-side types negative; execute groups BUY with EXIT_SHORT
    * and SELL with EXIT_LONG.
    */
   public static final byte BUY = 1;
   public static final byte EXIT_LONG = 2;
   public static final byte SELL = -1;
   public static final byte EXIT_SHORT = -2;
   
   /**
    * Stored in the same byte field as the execution methods 0 to 4.
    */
   public static final byte EXECUTED = -1;
   
   public static final byte THIS_BAR_ON_CLOSE = 0;
   public static final byte NEXT_BAR_AT_MARKET = 1;
   public static final byte PRICE_LIMIT = 2;
   public static final byte PRICE_STOP = 3;
   public static final byte ACTIVE_FOR_EOD = 4;
   
   public static final int DEFAULT_QUANTITY = 0;
   
   private Date executionDate;
   private Date generatingDate;
   private int bar;
   private byte type;
   private byte executionMethod;
   private int quantity;
   private double price;
   private String description;
   
   private MessageBundle resource;
   
   /**
    * Leaves every field at its default: type 0, bar 0, quantity 0 and a null description.
    */
   public Order()
   {
      resource = Messages.getProvider();
   }
   
   public Order(byte type)
   {
      resource = Messages.getProvider();
      
      quantity = DEFAULT_QUANTITY;
      executionMethod = THIS_BAR_ON_CLOSE;
      this.type = type;
      // -1 until execute records the bar of the fill.
      bar = -1;
      
      // A type outside these four codes leaves the description null.
      switch (type)
      {
         case BUY:
            description = resource.getText(LabelKeys.ORDER_BUY);
            break;
         case SELL:
            description = resource.getText(LabelKeys.ORDER_SELL);
            break;
         case EXIT_SHORT:
            description = resource.getText(LabelKeys.ORDER_EXIT_SHORT);
            break;
         case EXIT_LONG:
            description = resource.getText(LabelKeys.ORDER_EXIT_LONG);
            break;
      }
   }
   
   public Date getExecutionDate()
   {
      return executionDate;
   }
   
   public void setExecutionDate(Date executionDate)
   {
      this.executionDate = executionDate;
   }
   
   public Date getGeneratingDate()
   {
      return generatingDate;
   }
   
   public void setGeneratingDate(Date generatingDate)
   {
      this.generatingDate = generatingDate;
   }
   
   public byte getType()
   {
      return type;
   }
   
   public void setType(byte type)
   {
      this.type = type;
   }
   
   public int getQuantity()
   {
      return quantity;
   }
   
   public void setQuantity(int quantity)
   {
      this.quantity = quantity;
   }
   
   public byte getExecutionMethod()
   {
      return executionMethod;
   }
   
   public double getPrice()
   {
      return price;
   }
   
   public void setPrice(double price)
   {
      this.price = price;
   }
   
   public String getDescription()
   {
      return description;
   }
   
   public void setDescription(String description)
   {
      this.description = description;
   }
   
   public void setExecutionMethod(byte executionMethod)
   {
      // EXECUTED is final for this setter: any later call throws EngineException, even one that
      // sets EXECUTED again.
      if (getExecutionMethod() == EXECUTED)
         throw new EngineException(resource.getText(LabelKeys.ORDER_ALREADY_EXECUTED));
      this.executionMethod = executionMethod;
   }
   
   public boolean execute(double currentPrice, Date currentDate, int bar)
   {
      switch (type)
      {
         case BUY :
         case EXIT_SHORT :
            // A buy-side limit fills only at or below the level: at a limit of 100, a price of 101
            // returns false and a price of 99 fills. A stop fills only at or above its level.
            if(executionMethod == PRICE_LIMIT)
               if(currentPrice > price)
                  return false;
            if(executionMethod == PRICE_STOP)
               if(currentPrice < price)
                  return false;
            break;
         case SELL :
         case EXIT_LONG :
            // Sell-side rules are mirrored: a limit fills at or above the level and a stop at or
            // below it.
            if(executionMethod == PRICE_LIMIT)
               if(currentPrice < price)
                  return false;
            if(executionMethod == PRICE_STOP)
               if(currentPrice > price)
                  return false;
            break;
      }
      // This test runs after the price rules, so an executed order returns false either way.
      if(executionMethod == EXECUTED)
         return false;
      // The stored limit or stop level is overwritten with the fill price; execute does not set
      // executionMethod to EXECUTED itself.
      price = currentPrice;
      executionDate = currentDate;
      this.bar = bar;
      return true;
   }
   
   public int getBar()
   {
      return bar;
   }
   
   public void setBar(int bar)
   {
      this.bar = bar;
   }
}
