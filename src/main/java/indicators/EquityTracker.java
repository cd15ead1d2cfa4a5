/*
 * Builds three per-bar equity series from per-bar order lists and a price series: realized profit,
 * open-position profit, and their sum. setup copies the lists, creates empty datasets and replays
 * every bar through calculateAll; after that, updateLast replaces the newest bar's orders and
 * price, and updateEquity applies only the orders added since the previous pass, as counted by
 * lastProcessedIndex. Both passes share openOrder as the single open position: an entry order
 * (type 1 or -1) opens it, and any other order closes it and adds its profit to the realized
 * series. calcProfit turns a price move into money or a percentage according to profitMode and the
 * loaded cost settings.
 */
package indicators;

import blue.chart.calculator.data.Dataset;
import blue.chart.strategy.data.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class EquityTracker {
    /**
     * Chooses the series returned by getActiveDataset: 1, the constructor default, gives the total
     * series and any other value gives the realized one.
     */
    protected byte activeMode;
    /**
     * Selects the formula in calcProfit: 0 is the raw move, 1 subtracts fees, 2 is a percentage
     * and 3 is a percentage after fees; any other value makes every profit 0.
     */
    protected byte profitMode;
    protected double commission = 0.0d;
    protected double slippage = 0.0d;
    protected double multiplier = 1.0d;

    protected Dataset openPnlDataset;
    protected Dataset realizedDataset;
    protected Dataset totalDataset;

    /**
     * Holds one entry per bar, in the same order as the bars of priceData; an entry is that bar's
     * order list or null.
     */
    protected List orderLists;

    protected Dataset priceData;

    protected Order openOrder;

    private int commissionType;
    /**
     * Divisor for the percentage modes when commissionType is not 0; because it is a long,
     * fractional values read from parameters 7 and 8 are truncated.
     */
    private long fixedCost;

    /**
     * Number of orders in the last bar's list that have already been applied; updateEquity resumes
     * from here so that orders re-sent for the same bar are not counted twice.
     */
    protected int lastProcessedIndex;

    /**
     * Needs setup to have run first, because orderLists is null before then; with no bars, set(-1)
     * throws IndexOutOfBoundsException.
     */
    public void updateLast(List list, double lastPrice) {
        orderLists.set(orderLists.size() - 1, list);
        this.priceData.setLast(lastPrice);

        updateEquity();
    }

    public EquityTracker() {
        this.activeMode = 1;
        this.profitMode = 2;
    }

    public Dataset getActiveDataset() {
        return this.activeMode == 1 ? totalDataset : realizedDataset;
    }

    /**
     * Discards any earlier datasets and clears openOrder, so the replay always starts with no open
     * position.
     */
    public void setup(List[] orderListsArr, Dataset src) {
        orderLists = new ArrayList(orderListsArr.length);
        for (int i = 0; i < orderListsArr.length; i++)
            orderLists.add(orderListsArr[i]);

        this.priceData = src;

        openPnlDataset = new Dataset();
        realizedDataset = new Dataset();
        totalDataset = new Dataset();

        this.openOrder = null;
        calculateAll();
    }

    /**
     * Parameter positions 0 to 8 are fixed, and only one of 6, 7 or 8 is read, chosen by
     * commissionType; for any other type fixedCost keeps its previous value. Without this call,
     * commission and slippage stay 0, multiplier stays 1 and profitMode stays 2.
     */
    public void loadParameters(Vector params) {
        commission = ParamDescriptor.getDouble(params, 0);
        slippage = ParamDescriptor.getDouble(params, 1);
        multiplier = ParamDescriptor.getDouble(params, 2);
        activeMode = (byte) ParamDescriptor.getInt(params, 3);
        profitMode = (byte) ParamDescriptor.getInt(params, 4);

        // capital basis for percentage profit
        commissionType = ParamDescriptor.getInt(params, 5);
        if (commissionType == 0)
            fixedCost = ParamDescriptor.getInt(params, 6);
        else if (commissionType == 1)
            fixedCost = (long) ParamDescriptor.getDouble(params, 7);
        else if (commissionType == 2)
            fixedCost = (long) ParamDescriptor.getDouble(params, 8);
    }

    public boolean isReady() {
        return true;
    }

    /**
     * Rewrites only the newest bar, using setLast, so no bar is ever added here.
     */
    protected void updateEquity() {
        int priceIndex = orderLists.size() - 1;
        List orderList = (List) orderLists.get(priceIndex);
        Order order;
        double lastEquityRealized;

        // With new orders, apply them from lastProcessedIndex onward; otherwise only reprice the
        // open position at the newest price.
        if (orderList != null && orderList.size() > lastProcessedIndex) {
            int orderListSize = orderList.size();

            for (int i = lastProcessedIndex; i < orderListSize; i++) {
                order = (Order) orderList.get(i);

                if (isEntryOrder(order)) {
                    openOrder = order;
                    openPnlDataset.setLast(calcProfit(priceData.get(priceIndex), openOrder.getPrice(),
                            openOrder.getQuantity(), openOrder.getType() == 1));

                } else if (openOrder != null) {
                    // The close is added to the running realized total. Example: realized 50, a
                    // long entry at 100 for quantity 2 closed at 105, profitMode 0 and multiplier
                    // 1 gives 50 + 5 * 2 = 60.
                    lastEquityRealized = getValueAt(realizedDataset, 0);
                    realizedDataset.setLast(lastEquityRealized + calcProfit(order.getPrice(), openOrder.getPrice(),
                            openOrder.getQuantity(), openOrder.getType() == 1));
                    // After a close the position is flat, so the open profit for this bar is
                    // reset.
                    openPnlDataset.setLast(0.0);

                    openOrder = null;
                }
            }
            lastProcessedIndex = orderListSize;
        } else
            // default state for the last price
            if (openOrder != null)
                openPnlDataset.setLast(calcProfit(priceData.get(priceIndex), openOrder.getPrice(), openOrder.getQuantity(),
                        openOrder.getType() == 1));

        // Recomputed on every call so the total follows both kinds of change.
        totalDataset.setLast(getValueAt(realizedDataset, 0) + getValueAt(openPnlDataset, 0));
    }

    /**
     * Rebuilds every bar from scratch, appending one value per bar to each of the three datasets.
     */
    protected void calculateAll() {
        List orderList;
        Order order;
        double lastEquityRealized;

        for (int priceIndex = 0; priceIndex < orderLists.size(); priceIndex++) {
            orderList = (List) orderLists.get(priceIndex);
            // Reads the previous bar's realized value before adding, or 0 on the first bar, so the
            // realized series stays cumulative.
            realizedDataset.add(getValueAt(realizedDataset, 0));
            openPnlDataset.add(0.0);

            if (orderList != null)
                for (int i = 0; i < orderList.size(); i++) {
                    order = (Order) orderList.get(i);

                    if (isEntryOrder(order)) {
                        openOrder = order;
                        openPnlDataset.setLast(calcProfit(priceData.get(priceIndex), openOrder.getPrice(),
                                openOrder.getQuantity(), openOrder.getType() == 1));

                    } else if (openOrder != null) {
                        lastEquityRealized = getValueAt(realizedDataset, 0);
                        realizedDataset.setLast(lastEquityRealized + calcProfit(order.getPrice(), openOrder.getPrice(),
                                openOrder.getQuantity(), openOrder.getType() == 1));

                        openOrder = null;
                    }
                }
            else
                if (openOrder != null)
                    openPnlDataset.setLast(calcProfit(priceData.get(priceIndex), openOrder.getPrice(), openOrder.getQuantity(),
                            openOrder.getType() == 1));

            totalDataset.add(getValueAt(realizedDataset, 0) + getValueAt(openPnlDataset, 0));
        }
        // Records how many orders the last bar already holds, so the next updateLast applies only
        // orders appended after this replay.
        if (orderLists.size() > 0) {
            orderList = (List) orderLists.get(orderLists.size() - 1);
            lastProcessedIndex = orderList != null ? orderList.size() : 0;
        }
    }

    private boolean isEntryOrder(Order order) {
        return (order.getType() == 1 || order.getType() == -1);
    }

    /**
     * Counts back from the end, so index 0 is the newest value; an index past the size, including
     * any index on an empty dataset, reads as 0.
     */
    private double getValueAt(Dataset dataset, int index) {
        if (index >= dataset.size())
            return 0d;
        return dataset.get(dataset.size() - index - 1);
    }

    /**
     * Example for profitMode 2 with commissionType 0: a short entry at 200, a current price of
     * 190, quantity 1 and multiplier 1 give a move of -10, sign-flipped to 10, then 10 * 100 / 200
     * = 5 percent. Fees are subtracted once per call as a flat amount.
     */
    private double calcProfit(final double currPrice, final double entryPrice, final int quantity,
                              final boolean isBuyOrder) {
        double profit = 0d;
        final double fees = commission + slippage;
        final double priceDiff = currPrice - entryPrice;

        switch (profitMode) {
            case 0:
                profit = priceDiff * (isBuyOrder ? 1 : -1) * multiplier * quantity;
                break;
            case 1:
                profit = priceDiff * (isBuyOrder ? 1 : -1) * multiplier * quantity - fees;
                break;
            case 2:
                // Type 0 divides by the position's entry value; the other types divide by
                // fixedCost, and with a fixedCost of 0 the double division yields infinity or NaN.
                if (commissionType == 0)
                    profit = (priceDiff * (isBuyOrder ? 1 : -1) * multiplier * quantity) * 100d / (entryPrice * multiplier * quantity);
                else
                    profit = (priceDiff * (isBuyOrder ? 1 : -1) * multiplier * quantity) * 100d / fixedCost;
                break;
            case 3:
                if (commissionType == 0)
                    profit = (priceDiff * (isBuyOrder ? 1 : -1) * multiplier * quantity - fees) * 100d / (entryPrice * multiplier * quantity);
                else
                    profit = (priceDiff * (isBuyOrder ? 1 : -1) * multiplier * quantity - fees) * 100d / fixedCost;
                break;
        }

        return profit;
    }
}
