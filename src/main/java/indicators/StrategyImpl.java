/*
 * Works through executedOrders whenever a bar is calculated, filling each order that isFillable
 * accepts at the price from getExecutionPrice and updating marketStatus, openOrder, tradeProfit
 * and equity. Entry types 1 and -1 open a long or short position, first closing an opposite one
 * through reverseAndClose; exit types 2 and -2 close the open position and queue the entry and
 * exit as a pair in pendingOrders. Orders handled by the switch are removed; unfillable orders,
 * and exits arriving with no open order, stay queued for a later bar. onPrepare must run before
 * the first bar to reset equity, the open order and the price scale used to round stop and limit
 * prices.
 */
package indicators;

import blue.chart.strategy.data.Order;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Simulates the execution of strategy orders bar by bar, tracking the open position,
 * the profit of each closed trade and the resulting equity.
 */

public class StrategyImpl extends StrategyBase {
    /**
     * The entry order of the current position, or null when flat; entries set it, and exits and
     * reverseAndClose clear it.
     */
    protected Order openOrder;
    /**
     * Starts from maxLossLimit in onPrepare and grows by tradeProfit each time an entry fills;
     * calcQuantity mode 2 and reverseAndClose size positions from it.
     */
    private double equity = 0;
    private int openQuantity = 0;
    /**
     * Profit of the latest closed trade; it reaches equity only when the next entry fills, so the
     * last trade is not counted until a new position opens.
     */
    private double tradeProfit = 0;
    /**
     * Number of decimal places that rounded prices keep; set in onPrepare.
     */
    private int priceScale;


    public StrategyImpl(Rule iRule, String iName, StrategyListener callback) {
        super(iRule, iName, callback);
    }

    /**
     * finished stays false while the queue is processed and becomes true only after the loop ends.
     */
    @Override
    public void onBarCalculated() {
        finished = false;

        // process each order
        for (int i = 0; i < executedOrders.size(); i++) {
            Order order = (Order) executedOrders.get(i);
            // An order that cannot fill yet gets its quantity recomputed from the previous bar's
            // close and stays queued, because continue skips the removal.
            if (!isFillable(order)) {
                order.setQuantity(calcQuantity(marketStatus.getQuote(1).getClose()));

                continue;
            }

            double price = getExecutionPrice(order);
            // reverseAndClose sets the position to flat, so it is read again after that call.
            byte position = marketStatus.getMarketPosition();

            switch (order.getType()) {
                case 1:
                    // Example: with a short open, a buy first closes the short at the same price;
                    // the position then reads 0 and the entry goes ahead.
                    if (position == -1) {
                        reverseAndClose(order, price);
                        position = marketStatus.getMarketPosition();
                    }
                    // A position in the same direction is already open, so the order is not
                    // filled, yet it is still removed at the end of the loop.
                    if (position != 0)
                        break;

                    // Execution method 0 stamps the fill with the previous bar's time (quote 1),
                    // and other methods use the current bar (quote 0); the bar index is the last
                    // index of marketStatus.
                    order.execute(price,
                            order.getExecutionMethod() == 0 ?
                                    new Date(marketStatus.getQuote(1).getTimeMillis()) : new Date(marketStatus.getQuote(0).getTimeMillis()),
                            marketStatus.getSize() - 1);

                    // Credits the profit of the trade closed before this entry.
                    equity += tradeProfit;

                    // A quantity of 0 means the order is sized by calcQuantity at the fill price.
                    if (order.getQuantity() == 0)
                        order.setQuantity(calcQuantity(price));

                    if (order.getExecutionMethod() == 0)
                        marketStatus.setMarketPositionForBars((byte) 1, 1);
                    else
                        marketStatus.setMarketPosition((byte) 1);

                    marketStatus.recordEntry(order.getPrice());
                    marketStatus.setCurrentContracts(order.getQuantity());

                    openOrder = order;
                    addOrder(order);
                    break;
                case 2:
                    // continue skips the removal, so an exit with no open position waits in the
                    // queue.
                    if (openOrder == null)
                        continue;

                    order.execute(price,
                            order.getExecutionMethod() == 0 ?
                                    new Date(marketStatus.getQuote(1).getTimeMillis()) : new Date(marketStatus.getQuote(0).getTimeMillis()),
                            marketStatus.getSize() - 1);

                    // Example: a long entry at 100 for quantity 3, exited at 104 with pointValue
                    // 10, gives 4 * 3 * 10 = 120, from which initialCapital plus commission is
                    // then subtracted because the quantity is positive.
                    tradeProfit = ((order.getPrice() - openOrder.getPrice()) * 1) * openOrder.getQuantity() * pointValue;
                    if (openOrder.getQuantity() > 0)
                        tradeProfit -= initialCapital + commission;

                    // The pair is left for other code to consume through pendingOrders.
                    pendingOrders.add(new OrderPair(openOrder, order));

                    if (order.getExecutionMethod() == 0)
                        marketStatus.setMarketPositionForBars((byte) 0, 1);
                    else
                        marketStatus.setMarketPosition((byte) 0);
                    marketStatus.recordExit(order.getPrice());
                    marketStatus.setCurrentContracts(order.getQuantity());

                    openOrder = null;
                    addOrder(order);
                    break;
                case -1:
                    if (position == 1) {
                        reverseAndClose(order, price);
                        position = marketStatus.getMarketPosition();
                    }
                    if (position != 0)
                        break;

                    order.execute(price, order.getExecutionMethod() == 0 ?
                            new Date(marketStatus.getQuote(1).getTimeMillis()) : new Date(marketStatus.getQuote(0).getTimeMillis()),
                            marketStatus.getSize() - 1);
                    equity += tradeProfit;

                    if (order.getQuantity() == 0)
                        order.setQuantity(calcQuantity(price));

                    if (order.getExecutionMethod() == 0)
                        marketStatus.setMarketPositionForBars((byte) -1, 1);
                    else
                        marketStatus.setMarketPosition((byte) -1);

                    marketStatus.recordEntry(order.getPrice());
                    marketStatus.setCurrentContracts(order.getQuantity());

                    openOrder = order;
                    addOrder(order);
                    break;
                case -2: {
                    if (openOrder == null)
                        continue;

                    order.execute(price,
                            order.getExecutionMethod() == 0 ?
                                    new Date(marketStatus.getQuote(1).getTimeMillis()) : new Date(marketStatus.getQuote(0).getTimeMillis()),
                            marketStatus.getSize() - 1);

                    // The sign is -1 for a short. Example: entry at 50, exit at 48, quantity 2 and
                    // pointValue 1 give (48 - 50) * -1 * 2 = 4 before costs.
                    tradeProfit = ((order.getPrice() - openOrder.getPrice()) * -1) * openOrder.getQuantity() * pointValue;
                    if (openOrder.getQuantity() > 0)
                        tradeProfit -= initialCapital + commission;

                    pendingOrders.add(new OrderPair(openOrder, order));

                    if (order.getExecutionMethod() == 0)
                        marketStatus.setMarketPositionForBars((byte) 0, 1);
                    else
                        marketStatus.setMarketPosition((byte) 0);
                    marketStatus.recordExit(order.getPrice());
                    marketStatus.setCurrentContracts(order.getQuantity());

                    openOrder = null;
                    addOrder(order);
                }
                break;

            }

            // i-- keeps the index on the element that moved into the removed slot, so the next
            // order is not skipped.
            executedOrders.remove(i--);
        }

        finished = true;
    }

    /**
     * Needs openOrder to be non-null. It creates a close order of the opposite exit type, filled
     * at the incoming order's price and time and with the open order's quantity. The profit uses
     * openQuantity, recomputed from equity rather than taken from the order. Example: equity
     * 10000, pointValue 1 and entry price 100 give openQuantity 100.
     */
    protected void reverseAndClose(Order order, double price) {
        Order closeOrder = new Order();
        closeOrder.execute(price,
                order.getExecutionMethod() == 0 ?
                        new Date(marketStatus.getQuote(1).getTimeMillis()) : new Date(marketStatus.getQuote(0).getTimeMillis()),
                marketStatus.getSize() - 1);

        closeOrder.setDescription(order.getDescription());
        closeOrder.setExecutionMethod(order.getExecutionMethod());
        closeOrder.setQuantity(openOrder.getQuantity());
        closeOrder.setGeneratingDate(order.getGeneratingDate());

        if (openOrder.getType() == -1) {
            closeOrder.setType((byte) -2);

            openQuantity = (int) (equity / (pointValue * openOrder.getPrice()));
            tradeProfit = ((price - openOrder.getPrice()) * -1) * openQuantity * pointValue;
            if (openQuantity > 0)
                tradeProfit -= initialCapital + commission;
        } else {
            closeOrder.setType((byte) 2);

            openQuantity = (int) (equity / (pointValue * openOrder.getPrice()));
            tradeProfit = ((price - openOrder.getPrice()) * 1) * openQuantity * pointValue;
            if (openQuantity > 0)
                tradeProfit -= initialCapital + commission;
        }

        pendingOrders.add(new OrderPair(openOrder, closeOrder));
        // Sets the position flat directly, whatever the execution method, so the caller's re-read
        // sees 0.
        marketStatus.setMarketPosition((byte) 0);
        addOrder(closeOrder);
        openOrder = null;
    }

    /**
     * Method 0 uses the previous bar's close and method 1 the current bar's open; methods 2 and 3
     * round the order's own price to the tick. An unknown method or type gives 0.
     */
    protected double getExecutionPrice(Order order) {
        double price = 0;
        switch (order.getExecutionMethod()) {
            case 0:
                price = marketStatus.getQuote(1).getClose();
                break;
            case 1:
                price = marketStatus.getQuote(0).getOpen();
                break;
            case 2:
                // Method 2 rounds up for short entries and long exits and down for long entries
                // and short exits; method 3 does the opposite.
                if (order.getType() == -1 || order.getType() == 2)
                    price = roundUpPrice(order);
                else if (order.getType() == 1 || order.getType() == -2)
                    price = roundDownPrice(order);
                break;
            case 3:
                if (order.getType() == 1 || order.getType() == -2)
                    price = roundUpPrice(order);
                else if (order.getType() == -1 || order.getType() == 2)
                    price = roundDownPrice(order);
                break;
        }
        return price;
    }

    private double roundDownPrice(Order order) {
        // The tick is stopLoss if positive, else defaultContracts if positive, else 1. Example:
        // tick 0.5 and price 10.3 give floor(20.6) = 20, so 10.0. The 1e-9 keeps a price already
        // on the tick from dropping a whole tick through floating-point error.
        double tickSz = stopLoss > 0 ? stopLoss : defaultContracts > 0 ? defaultContracts : 1;
        return new BigDecimal(Math.floor(order.getPrice() / tickSz + 1e-9) * tickSz).setScale(priceScale, BigDecimal.ROUND_HALF_DOWN).
                doubleValue();
    }

    private double roundUpPrice(Order order) {
        double tickSz = stopLoss > 0 ? stopLoss : defaultContracts > 0 ? defaultContracts : 1;
        // Example: tick 0.5 and price 10.3 give ceil(20.6) = 21, so 10.5; subtracting 1e-9 keeps
        // an on-tick price from rising a tick.
        return new BigDecimal(Math.ceil(order.getPrice() / tickSz - 1e-9) * tickSz).setScale(priceScale, BigDecimal.ROUND_HALF_DOWN).
                doubleValue();
    }

    /**
     * barIndex selects the sizing: 0 uses the fixed contracts, 1 divides maxPositionValue and 2
     * divides equity by the value of one unit at this price; any other value gives -1. Example:
     * equity 5000, pointValue 2 and price 100 give 25, with the cast truncating toward zero.
     */
    protected int calcQuantity(double price) {
        int qty = -1;
        switch (super.barIndex) {
            case 0:
                qty = contracts;
                break;

            case 1:
                qty = (int) (maxPositionValue / (pointValue * price));
                break;

            case 2:
                qty = (int) (equity / (pointValue * price));
                break;
        }

        return qty;
    }

    /**
     * Methods 0 and 1 fill unless lastSignal is 2; methods 2 and 3 fill only when the rounded
     * price lies within the current bar's low-to-high range; any other method never fills.
     */
    protected boolean isFillable(Order order) {
        boolean fillable = false;
        Bar currentBar = marketStatus.getQuote(0);

        switch (order.getExecutionMethod()) {
            case 0:
            case 1:
                fillable = lastSignal != 2;
                break;
            case 2:
            case 3: {
                double price = getExecutionPrice(order);
                fillable = currentBar.getLow() <= price && price <= currentBar.getHigh();
            }
            break;
        }

        return fillable;
    }

    @Override
    public void onPrepare() {
        // The cast to long drops any fraction of maxLossLimit.
        equity = (long) maxLossLimit;
        tradeProfit = 0;
        openOrder = null;
        priceScale = 0;
        // priceScale counts how many times the tick is multiplied by 10 to reach at least 1.
        // Example: tick 0.5 becomes 5 after one step, so prices keep one decimal.
        double tickSz = stopLoss > 0 ? stopLoss : defaultContracts > 0 ? defaultContracts : 1;
        while (tickSz < 1) {
            tickSz *= 10;
            priceScale++;
        }
    }
}
