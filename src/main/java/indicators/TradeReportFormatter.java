/*
 * Builds a delimited text table of a strategy's trades: one header row of localized column titles,
 * then one row per entry/exit pair. Each row gives direction, dates and prices, then gross and net
 * profit with their percentages, running totals and drawdowns from the running peaks. The language
 * argument picks an Italian or US pair of price and percent formats and a separator for the whole
 * call. Percentages are based either on each trade's own value or on a fixed capital, chosen by a
 * mode number read from the strategy. appendTradeColumns and direction share one rule: entry type
 * 1 is long and every other type is short.
 */
package indicators;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * TradeReportFormatter - formats trade reports with localized pricing
 * Handles date/time formatting and locale-specific decimal separators
 */
public class TradeReportFormatter {
    
    /**
     * One date pattern serves both entry and exit dates; SimpleDateFormat keeps mutable state, so
     * this instance should not format from several threads at once.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Price and percent formats come in pairs that differ only in decimal symbols, Italian or US;
     * formatTrades picks one pair per call.
     */
    private NumberFormat italianPriceFormat;
    private NumberFormat usPriceFormat;
    private NumberFormat usPercentFormat;
    private NumberFormat italianPercentFormat;
    /**
     * Source of the column titles and of the long and short labels.
     */
    private MessageBundle labels;
    
    public TradeReportFormatter() {
        this.labels = Messages.getProvider();
        this.dateFormat = new SimpleDateFormat(unscramble(""));
        this.italianPriceFormat = new DecimalFormat(unscramble(""), 
            new DecimalFormatSymbols(Locale.ITALY));
        this.usPriceFormat = new DecimalFormat(unscramble(""), 
            new DecimalFormatSymbols(Locale.US));
            
        // Disable grouping separators (thousand separators)
        italianPriceFormat.setGroupingUsed(false);
        // Grouping is turned off only on the price formats; the percent formats keep whatever
        // their pattern sets.
        usPriceFormat.setGroupingUsed(false);
        
        this.italianPercentFormat = new DecimalFormat(unscramble(""), 
            new DecimalFormatSymbols(Locale.ITALY));
        this.usPercentFormat = new DecimalFormat(unscramble(""), 
            new DecimalFormatSymbols(Locale.US));
    }
    
    /**
     * Format all trades for report output
     * Returns formatted string with all trade details
     */
    public StringBuffer formatTrades(StrategyBase strategy, String language) {
        // The value from getBarIndex picks the percentage base: 0 means relative to each trade's
        // own value, 1 and 2 mean relative to a fixed capital.
        int sizingMode = strategy.getBarIndex();
        String separator;
        NumberFormat priceFormat;
        NumberFormat percentFormat;
        // Only this exact language string selects the Italian formats; any other value, null
        // included, gets the US ones.
        if ("".equals(language)) {
            separator = "";
            priceFormat = this.italianPriceFormat;
            percentFormat = this.italianPercentFormat;
        } else {
            separator = "";
            priceFormat = usPriceFormat;
            percentFormat = usPercentFormat;
        }
        // Each element is an OrderPair whose first order is the entry and second the exit; type,
        // quantity and entry price all come from the first.
        List trades = strategy.getPendingOrders();
        StringBuffer buffer = new StringBuffer();
        Vector parameters = strategy.getParameters();
        // Entry and exit costs are flat amounts: their sum is charged once per trade below and is
        // not scaled by quantity.
        double entryCost = ParamDescriptor.getDouble(parameters, 0);
        double exitCost = ParamDescriptor.getDouble(parameters, 1);
        double pointValue = ParamDescriptor.getDouble(parameters, 2);
        
        // Header row
        buffer.append(labels.getText(LabelKey.COL_TYPE)).append(separator)
            .append(labels.getText(LabelKey.COL_ENTRY_DATE)).append(separator)
            .append(labels.getText(LabelKey.COL_ENTRY_PRICE)).append(separator)
            .append(labels.getText(LabelKey.COL_EXIT_DATE)).append(separator);
        buffer.append(labels.getText(LabelKey.COL_EXIT_PRICE)).append(separator)
            .append(labels.getText(LabelKey.COL_PROFIT)).append(separator)
            .append(labels.getText(LabelKey.COL_PROFIT_PERCENT)).append(separator);
        buffer.append(labels.getText(LabelKey.COL_CUMULATIVE_PROFIT)).append(separator)
            .append(labels.getText(LabelKey.COL_DRAWDOWN)).append(separator)
            .append(labels.getText(LabelKey.COL_CUMULATIVE_PERCENT)).append(separator);
        buffer.append(labels.getText(LabelKey.COL_DRAWDOWN_PERCENT)).append(separator)
            .append(labels.getText(LabelKey.COL_NET_PROFIT)).append(separator)
            .append(labels.getText(LabelKey.COL_NET_PROFIT_PERCENT)).append(separator);
        // The final title gets no trailing separator, matching data rows whose last column also
        // has none, so titles and values line up.
        buffer.append(labels.getText(LabelKey.COL_CUMULATIVE_NET_PROFIT)).append(separator)
            .append(labels.getText(LabelKey.COL_NET_DRAWDOWN)).append(separator)
            .append(labels.getText(LabelKey.COL_CUMULATIVE_NET_PERCENT)).append(separator)
            .append(labels.getText(LabelKey.COL_NET_DRAWDOWN_PERCENT));
        buffer.append(unscramble(""));
        
        // Totals and their peaks start at zero, so drawdown is measured from zero until the total
        // turns positive: a first trade of -200 shows a drawdown of 200.
        double cumulativeProfit = 0.0;
        double cumulativePercent = 0.0;
        double cumulativeNetProfit = 0.0;
        double cumulativeNetPercent = 0.0;
        double maxCumulativeProfit = 0.0;
        double maxCumulativePercent = 0.0;
        double maxCumulativeNet = 0.0;
        double maxCumulativeNetPercent = 0.0;
        double tradeCost = entryCost + exitCost;
        double totalCost = 0.0;
        
        // Reference capital for percentages when not sized by trade value
        long capital = 0L;
        // Mode 0 reads an int slot, while modes 1 and 2 read doubles truncated to long; any other
        // mode leaves capital at 0, and the double divisions below then give infinity or NaN.
        if (sizingMode == 0) {
            capital = ParamDescriptor.getInt(parameters, 5);
        } else if (sizingMode == 1) {
            capital = (long) ParamDescriptor.getDouble(parameters, 6);
        } else if (sizingMode == 2) {
            capital = (long) ParamDescriptor.getDouble(parameters, 7);
        }
        
        for (int i = 0; i < trades.size(); i++) {
            OrderPair trade = (OrderPair) trades.get(i);
            int quantity = trade.getFirst().getQuantity();
            // Example: long, entry 100, exit 105, quantity 2, point value 50 gives 5 * 1 * 2 * 50
            // = 500; the same prices as a short give -500.
            double profit = (trade.getSecond().getPrice() - trade.getFirst().getPrice()) * direction(trade) * quantity * pointValue;
            double netProfit = (trade.getSecond().getPrice() - trade.getFirst().getPrice()) * direction(trade) * quantity * pointValue;
            // The cost is taken off only when the entry quantity is positive.
            if (quantity > 0) {
                netProfit -= tradeCost;
            }
            double profitPercent;
            if (sizingMode == 0) {
                // Example: 500 * 100 / (100 * 2 * 50) = 5.0 percent of the trade's value.
                profitPercent = profit * 100.0 / (trade.getFirst().getPrice() * quantity * pointValue);
            } else {
                // Example: profit 500 against capital 10000 gives 5.0.
                profitPercent = profit * 100.0 / capital;
            }
            double netProfitPercent;
            if (sizingMode == 0) {
                netProfitPercent = netProfit * 100.0 / (trade.getFirst().getPrice() * quantity * pointValue);
            } else {
                netProfitPercent = netProfit * 100.0 / capital;
            }
            cumulativeProfit += profit;
            if (sizingMode == 0) {
                // Per-trade mode adds up the trade percentages; the capital modes recompute from
                // the cumulative amount instead.
                cumulativePercent += profitPercent;
            } else {
                cumulativePercent = cumulativeProfit * 100.0 / capital;
            }
            cumulativeNetProfit += netProfit;
            if (sizingMode == 0) {
                cumulativeNetPercent += netProfitPercent;
            } else {
                cumulativeNetPercent = cumulativeNetProfit * 100.0 / capital;
            }
            // totalCost grows by tradeCost on every trade, zero-quantity ones included; the
            // cumulative net amount and its drawdown columns use cumulativeProfit minus this
            // total.
            totalCost += tradeCost;
            if (cumulativeProfit > maxCumulativeProfit) {
                maxCumulativeProfit = cumulativeProfit;
            }
            if (cumulativePercent > maxCumulativePercent) {
                maxCumulativePercent = cumulativePercent;
            }
            if (cumulativeProfit - totalCost > maxCumulativeNet) {
                maxCumulativeNet = cumulativeProfit - totalCost;
            }
            if (cumulativeNetPercent > maxCumulativeNetPercent) {
                maxCumulativeNetPercent = cumulativeNetPercent;
            }
            appendTradeColumns(buffer, trade, separator, priceFormat);
            buffer.append(priceFormat.format(profit)).append(separator);
            buffer.append(percentFormat.format(profitPercent)).append(separator);
            buffer.append(priceFormat.format(cumulativeProfit)).append(separator);
            // Drawdown is the peak minus the current value and is never negative, because the peak
            // was updated first: peak 500 with current 300 prints 200.
            buffer.append(priceFormat.format(maxCumulativeProfit - cumulativeProfit)).append(separator);
            buffer.append(percentFormat.format(cumulativePercent)).append(separator);
            buffer.append(percentFormat.format(maxCumulativePercent - cumulativePercent)).append(separator);
            // This column subtracts tradeCost straight from profit; the net percent beside it
            // comes from netProfit computed above.
            buffer.append(priceFormat.format(profit - tradeCost)).append(separator);
            buffer.append(percentFormat.format(netProfitPercent)).append(separator);
            buffer.append(priceFormat.format(cumulativeProfit - totalCost)).append(separator);
            buffer.append(priceFormat.format(maxCumulativeNet - (cumulativeProfit - totalCost))).append(separator);
            buffer.append(percentFormat.format(cumulativeNetPercent)).append(separator);
            buffer.append(percentFormat.format(maxCumulativeNetPercent - cumulativeNetPercent));
            // Ends the row; the last column had no separator.
            buffer.append(unscramble(""));
        }
        return buffer;
    }
    
    /**
     * Append direction, entry and exit columns of a trade
     */
    private void appendTradeColumns(StringBuffer buffer, OrderPair trade, String separator, NumberFormat format) {
        // Type 1 labels the row long and anything else short, the same rule direction() uses for
        // the sign.
        if (trade.getFirst().getType() == 1) {
            buffer.append(labels.getText(LabelKey.LONG));
        } else {
            buffer.append(labels.getText(LabelKey.SHORT));
        }
        // Each of the five columns ends with a separator so formatTrades can add the profit
        // columns on the same row.
        buffer.append(separator);
        buffer.append(dateFormat.format(trade.getFirst().getExecutionDate())).append(separator);
        buffer.append(format.format(trade.getFirst().getPrice())).append(separator);
        buffer.append(dateFormat.format(trade.getSecond().getExecutionDate())).append(separator);
        buffer.append(format.format(trade.getSecond().getPrice())).append(separator);
    }
    
    /**
     * Sign of the trade: 1 for entry type 1, -1 otherwise
     */
    private double direction(OrderPair trade) {
        // Multiplying by -1 for shorts turns a falling price into a gain: entry 100, exit 95 gives
        // (95 - 100) * -1 = 5 points.
        return trade.getFirst().getType() == 1 ? 1.0 : -1.0;
    }
    
    /**
     * Decode obfuscated string
     */
    private static String unscramble(String str) {
        // Same position-keyed XOR as in the other formatters but with its own five keys; applying
        // it twice restores the input.
        char[] chars = str.toCharArray();
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            char c = chars[i];
            c = (char) (c ^ (i % 5 == 0 ? '1' : i % 5 == 1 ? '6' : i % 5 == 2 ? 26 : i % 5 == 3 ? 'k' : '\''));
            chars[i] = c;
        }
        return new String(chars);
    }
}
