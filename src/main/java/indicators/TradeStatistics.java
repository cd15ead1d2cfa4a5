/*
 * Computes trading performance statistics over closed order pairs taken from a strategy context,
 * limited to long trades, short trades or both. The constructor reads costs, point value and a
 * sizing base from the context parameters and splits the pairs by the type of their first order.
 * It must run computeCumulativeSeries before accumulateStats, because accumulateStats reads the
 * cumulative percent arrays. Getters return these cached figures or recompute over selectPairs.
 * Where the context version is 1 or 3, entry and exit costs are deducted from percent figures.
 */
package indicators;

import blue.chart.strategy.data.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TradeStatistics
{
	// trade sides
	private static final byte LONG = 1;
	private static final byte SHORT = -1;
	private static final byte BOTH = 0;

	/**
	 * Scanned from the last list to the first by getOpenPosition to find the position still open.
	 */
	private List[] ordersByType;
	/**
	 * Every pair here is treated as closed: computeNetProfit reads the second order without a null
	 * check.
	 */
	private List orderPairs;
	private double entryCost;
	private double exitCost;
	private double pointValue;
	private byte side;
	private double grossProfit;
	private double grossLoss;
	private double winBars;
	private double lossBars;
	private double maxProfit = 0d;
	private double maxLoss = 0d;
	private int winCount;
	private int lossCount;
	private int maxQuantity = 0;
	private double maxDrawdown = 0d;
	private double maxRunup = 0d;
	private List shortPairs;
	private List longPairs;
	private StrategyBase context;
	/**
	 * Read from getBarIndex. In mode 0 percentages are relative to each trade's own notional
	 * (price × quantity × point value). Other modes divide by sizingBase.
	 */
	private int sizingMode;
	/**
	 * Set only for modes 0–2; any other mode leaves it 0.
	 */
	private long sizingBase = 0;
	/**
	 * Indexed by position in the selected pair list; entry i holds the running percent after trade
	 * i.
	 */
	private double[] cumulativeNetPercents;
	private double[] cumulativeGrossPercents;

	public TradeStatistics(StrategyBase context, byte side)
	{
		this.context = context;
		this.side = side;

		sizingMode = context.getBarIndex();
		ordersByType = context.getOrderLists();
		orderPairs = context.getPendingOrders();
		Vector parameters = context.getParameters();

		entryCost = ParamDescriptor.getDouble(parameters, 0);

		exitCost = ParamDescriptor.getDouble(parameters, 1);

		pointValue = ParamDescriptor.getDouble(parameters, 2);

		if (sizingMode == 0)
			sizingBase = ParamDescriptor.getInt(parameters, 5);
		else if (sizingMode == 1)
			sizingBase = (long) ParamDescriptor.getDouble(parameters, 6);
		else if (sizingMode == 2)
			sizingBase = (long) ParamDescriptor.getDouble(parameters, 7);

		// Sized to the full pair count, so they are large enough for either side's subset.
		cumulativeNetPercents = new double[context.getPendingOrders().size()];
		cumulativeGrossPercents = new double[context.getPendingOrders().size()];

		longPairs = new ArrayList();
		shortPairs = new ArrayList();

		// A pair whose first order is neither LONG nor SHORT joins neither side list but still
		// counts when side is BOTH.
		for (int i = 0; i < orderPairs.size(); i++)
		{
			if (((OrderPair) orderPairs.get(i)).getFirst().getType() == SHORT)
				shortPairs.add(orderPairs.get(i));
			else if (((OrderPair) orderPairs.get(i)).getFirst().getType() == LONG)
				longPairs.add(orderPairs.get(i));
		}

		computeCumulativeSeries(context);
		accumulateStats();
	}

	/**
	 * Walks the selected pairs in order, tallying wins and losses and tracking drawdown from each
	 * trade's worst adverse price. A zero net result counts as a win. Example: long 2 units
	 * entered at 100, exited at 103, point value 10, costs 5+5 gives 3×2×10−10 = 50.
	 */
	private void accumulateStats()
	{
		double cumPercent = 0d;
		int cumDrawdown = 0;
		double highProfitBar = 0d;
		double highPercentProfitBar = 0d;
		double cumProfitBar = 0d;
		double cumPercProfitBar = 0d;
		List orderPairs = selectPairs();

		for (int i = 0; i < orderPairs.size(); i++)
		{
			OrderPair pair = (OrderPair) orderPairs.get(i);
			int quantity = pair.getFirst().getQuantity();

			if (quantity > maxQuantity)
				maxQuantity = quantity;

			double netProfit = computeNetProfit(pair);

			if (netProfit < 0d)
			{
				grossLoss += netProfit;

				if (netProfit < maxLoss)
					maxLoss = netProfit;

				lossBars += pair.getSecond().getBar() - pair.getFirst().getBar();
				lossCount++;
			}
			else if (netProfit > 0d)
			{
				grossProfit += netProfit;

				if (netProfit > maxProfit)
					maxProfit = netProfit;

				winBars += pair.getSecond().getBar() - pair.getFirst().getBar();
				winCount++;
			}
			else
			{
				winBars += pair.getSecond().getBar() - pair.getFirst().getBar();
				winCount++;
			}

			// Adverse excursion: for a long it is the lowest low while the trade is held minus the
			// entry price; for a short it is the entry price minus the highest high. Example: long
			// entry 100, lowest low 97, 2 units, point value 10 gives −60.
			Order order = pair.getFirst();
			int extremeBar = findExtremeBar(pair, order.getType());
			Bar quote = context.getQuoteAt(extremeBar);
			double extremePrice;

			if (order.getType() == LONG)
				extremePrice = quote.getLow() - order.getPrice(); // for long the extreme price is the low
			else
				extremePrice = order.getPrice() - quote.getHigh(); //for short the extreme price is the high

			double grossProfitBar = extremePrice * (order.getQuantity() * pointValue);

			// Per-unit costs reduce only the percent excursion. grossProfitBar was already
			// computed, so the money figure excludes costs.
			if ((context.getVersion() == 1) || (context.getVersion() == 3))
			{
				extremePrice -= (order.getQuantity() != 0 ? (entryCost / order.getQuantity()) : 0); //entry cost
				extremePrice -= (order.getQuantity() != 0 ? (exitCost / order.getQuantity()) : 0); //exit cost
			}

			double grossPercProfitBar = 100 * extremePrice / pair.getFirst().getPrice();
			double profit = netProfit;

			// Peaks are updated from totals before this trade is added, so they reflect earlier
			// closed trades only.
			if (highProfitBar < cumProfitBar)
				highProfitBar = cumProfitBar;

			if (highPercentProfitBar < cumPercProfitBar)
				highPercentProfitBar = cumPercProfitBar;

			// Drawdown is the peak minus (running total plus this trade's adverse excursion).
			// Example: peak 200, total 150, excursion −60 gives 200−90 = 110. maxRunup is computed
			// the same way on percentages.
			double profitBarDiff = highProfitBar - (grossProfitBar + cumProfitBar);
			double percProfitBarDiff = highPercentProfitBar - (grossPercProfitBar + cumPercProfitBar);

			if (maxDrawdown < profitBarDiff)
				maxDrawdown = profitBarDiff;

			if (maxRunup < percProfitBarDiff)
				maxRunup = percProfitBarDiff;

			cumProfitBar += profit;

			// Assigned from the precomputed series rather than added, so those arrays must already
			// be filled.
			if ((context.getVersion() == 1) || (context.getVersion() == 3))
				cumPercProfitBar = cumulativeNetPercents[i];
			else
				cumPercProfitBar = cumulativeGrossPercents[i];
		}

		/*
		 * if there is an open position some stats must be considered
		 * like the maximum drawdown and runup
		 * they must be calculated also using the open position
		 */
		OrderPair openPosition;

		// The open trade is measured against the totals after the last closed trade, and peaks are
		// not refreshed first.
		if (((openPosition = getOpenPosition()) != null) &&
		    ((openPosition.getFirst().getType() == side) || side == BOTH))
		{
			Order order = openPosition.getFirst();
			int extremeBar = findExtremeBar(openPosition, order.getType());
			Bar quote = context.getQuoteAt(extremeBar);
			double extremePrice;

			if (order.getType() == LONG)
				extremePrice = quote.getLow() - order.getPrice(); // for long the extreme price is the low
			else
				extremePrice = order.getPrice() - quote.getHigh(); //for short the extreme price is the high

			double grossProfitBar = extremePrice * (order.getQuantity() * pointValue);

			if ((context.getVersion() == 1) || (context.getVersion() == 3))
			{
				extremePrice -= (order.getQuantity() != 0 ? (entryCost / order.getQuantity()) : 0); //entry cost
				extremePrice -= (order.getQuantity() != 0 ? (exitCost / order.getQuantity()) : 0); //exit cost
			}

			double grossPercProfitBar = 100 * extremePrice / openPosition.getFirst().getPrice();

			if (maxDrawdown < highProfitBar - (grossProfitBar + cumProfitBar))
				maxDrawdown = highProfitBar - (grossProfitBar + cumProfitBar);

			if (maxRunup < highPercentProfitBar - (grossPercProfitBar + cumPercProfitBar))
				maxRunup = highPercentProfitBar - (grossPercProfitBar + cumPercProfitBar);
		}
	}

	/**
	 * Fills the cumulative percent arrays for the selected pairs. Net profit here loses costs only
	 * when quantity is positive. In mode 0 the running percent is the sum of per-trade percents;
	 * otherwise it is the running money total over sizingBase. Example: base 10000 with trades
	 * +500 and −200 gives 5 then 3.
	 */
	private void computeCumulativeSeries(StrategyBase context)
	{
		double value = 0;

		int maxConsecutiveWins = 0;
		double cumProfit = 0;
		double percProfitBar = 0;
		double cumPercProfitBar = 0;
		double grossPercProfitBar = 0;
		double cumGrossPercProfitBar = 0;
		double grossProfitBar = 0;
		double cumGrossProfitBar = 0;
		List orderPairs = selectPairs();

		for (int i = 0; i < orderPairs.size(); i++)
		{
			OrderPair pair = (OrderPair) orderPairs.get(i);
			int quantity = pair.getFirst().getQuantity();

			double netProfit = (pair.getSecond().getPrice() - pair.getFirst().getPrice())
				* toDirection(pair.getFirst()) * quantity * pointValue;

			if (quantity > 0)
				netProfit -= (entryCost + exitCost);

			grossProfitBar = (pair.getSecond().getPrice() - pair.getFirst().getPrice())
				* toDirection(pair.getFirst()) * quantity * pointValue;

			if (sizingMode == 0)
				grossPercProfitBar = 100 * grossProfitBar / (pair.getFirst().getPrice() * quantity * pointValue);
			else
				grossPercProfitBar = 100 * grossProfitBar / sizingBase;

			if (sizingMode == 0)
				percProfitBar = 100 * netProfit / (pair.getFirst().getPrice() * quantity * pointValue);
			else
				percProfitBar = 100 * netProfit / sizingBase;

			cumGrossProfitBar += grossProfitBar;

			if (sizingMode == 0)
				cumGrossPercProfitBar += grossPercProfitBar;
			else
				cumGrossPercProfitBar = 100 * cumGrossProfitBar / sizingBase;

			cumProfit += netProfit;

			if (sizingMode == 0)
				cumPercProfitBar += percProfitBar;
			else
				cumPercProfitBar = 100 * cumProfit / sizingBase;

			cumulativeGrossPercents[i] = cumGrossPercProfitBar;
			cumulativeNetPercents[i] = cumPercProfitBar;
		}
	}

	public double getGrossProfit()
	{
		return grossProfit;
	}

	public double getGrossLoss()
	{
		return grossLoss;
	}

	/**
	 * grossLoss is negative, so the sum is net.
	 */
	public double getNetProfit()
	{
		return (getGrossProfit() + getGrossLoss());
	}

	public double getFinalPercent()
	{
		if ((context.getVersion() == 1) || (context.getVersion() == 3))
			return getCumulativeNetPercent();
		else
			return getCumulativeGrossPercent();
	}

	public double getCumulativeNetPercent()
	{
		if (selectPairs().size() == 0)
			return 0d;
		else
			return cumulativeNetPercents[selectPairs().size() - 1];
	}

	public double getCumulativeGrossPercent()
	{
		if (selectPairs().size() == 0)
			return 0d;
		else
			return cumulativeGrossPercents[selectPairs().size() - 1];
	}

	/**
	 * Priced at the close of getQuote(0). When side is LONG or SHORT and the open order is of the
	 * other side, profit stays 0. toDirection flips the sign: a short entered at 50 with close 48,
	 * 1 unit, point value 10 gives (48−50)×10×−1 = 20.
	 */
	public double getOpenProfit()
	{
		double profit = 0d;
		OrderPair pair = getOpenPosition();

		if (pair != null)
		{
			Bar quote = context.getQuote(0);
			Order order = pair.getFirst();

			if (side == BOTH)
				profit = (quote.getClose() - order.getPrice());
			else if (side == SHORT)
		   	{
				if (order.getType() == SHORT)
					profit = (quote.getClose() - order.getPrice());
			}
			else
		    {
				if (order.getType() == LONG)
					profit = quote.getClose() - order.getPrice();
			}

		   profit *= order.getQuantity() * pointValue * toDirection(order);
		}

		return profit;
	}

	public int getTradeCount()
	{
		int tradesCount = 0;

		if (side == BOTH)
			tradesCount = orderPairs.size();
		else if (side == LONG)
			tradesCount = longPairs.size();
		else
			tradesCount = shortPairs.size();

		return tradesCount;
	}

	public int getWinCount()
	{
		return winCount;
	}

	public int getLossCount()
	{
		return lossCount;
	}

	public double getMaxProfit()
	{
		return maxProfit;
	}

	public double getMaxLoss()
	{
		return maxLoss;
	}

	/**
	 * Starts at 0, so it returns 0 when no trade has a negative return.
	 */
	public double getWorstTradePercent()
	{
		double worstTrade = 0d;
		List list = selectPairs();

		for (int i = 0; i < list.size(); i++)
		{
			if (computePercentReturn((OrderPair) list.get(i)) < worstTrade)
				worstTrade = computePercentReturn((OrderPair) list.get(i));
		}

		return worstTrade;
	}

	public double getAverageWin()
	{
		if (winCount != 0)
			return grossProfit / winCount;
		else
			return 0d;
	}

	public double getAverageLoss()
	{
		if (lossCount != 0)
			return grossLoss / lossCount;
		else
			return 0d;
	}

	public double getPayoffRatio()
	{
		// gain/loss ratio
		double averageLoss = getAverageLoss();

        // abs is needed because average loss is negative.
        if(averageLoss != 0)
			return Math.abs(getAverageWin() / averageLoss);
		else
			return 0;

	}

	public double getAverageTrade()
	{
		int numTrades = getTradeCount();
        return numTrades != 0 ? getNetProfit() / numTrades : 0;
	}

	/**
	 * Returns 0 whenever the net cumulative percent is 0, even where gross is used. Modes 0 and 1
	 * take an arithmetic mean; other modes take a geometric one. Example: cumulative 21 over 2
	 * trades gives (√1.21−1)×100 = 10.
	 */
	public double getAverageReturn()
	{
		if (getCumulativeNetPercent() == 0d)
			return 0d;

		double average = 0d;
        
		double cumPercent;


		if ((context.getVersion() == 1) || (context.getVersion() == 3))
			cumPercent = getCumulativeNetPercent();
		else
			cumPercent = getCumulativeGrossPercent();


		if ((sizingMode == 0) || (sizingMode == 1))
			average = cumPercent / selectPairs().size();
		else
			average = (Math.pow((1 + (cumPercent / 100)), ((double) 1 / selectPairs().size())) - 1) * 100;

		return average;
	}

	public double getAverageWinBars()
	{
		if (getWinCount() == 0)
			return 0d;

		return winBars / getWinCount();
	}

	public double getAverageLossBars()
	{
		if (getLossCount() == 0)
			return 0d;

		return lossBars / getLossCount();
	}

	/**
	 * Example: 2 wins and 1 loss gives round(6666.67)/100 = 66.67.
	 */
	public double getWinRate()
	{
        // at 2 decimal precision
        return winCount + lossCount != 0 ? Math.round((double) winCount / (winCount + lossCount) * 10000d) / 100d : 0;
        
	}

	public double getExpectancyRatio()
	{
        double averageLoss = getAverageLoss();
        int numTrades = getTradeCount();
        
        // The trade count cancels out, so the result equals grossProfit/|grossLoss|. It is 0 when
        // there are no wins or no losses.
        return averageLoss != 0d && numTrades != 0 ? (getAverageWin() * ((double) winCount / numTrades)) / (Math.abs(averageLoss) * ((double) lossCount / numTrades)) : 0d;

 	}

	public int getMaxQuantity()
	{
		return maxQuantity;
	}

	/**
	 * Returns 0 with no closed pairs, even if an open position raised maxDrawdown.
	 */
	public double getMaxDrawdown()
	{
		if (selectPairs().size() == 0)
			return 0d;
		else
			return maxDrawdown;
	}

	public double getMaxRunup()
	{
		if (selectPairs().size() == 0)
			return 0d;
		else
			return maxRunup;
	}

	public double getMaxDrawdownAbs()
	{
		return Math.abs(getMaxDrawdown());
	}

	public int getMaxConsecutiveWins()
	{
		return countMaxConsecutive(true);
	}

	public int getMaxConsecutiveLosses()
	{
		return countMaxConsecutive(false);
	}

	/**
	 * Break-even trades extend a win streak, matching accumulateStats. The check after the loop
	 * catches a streak running to the last trade.
	 */
	private int countMaxConsecutive(boolean wins)
	{
		List list = selectPairs();
		int maxConsecutive = 0;
		int curConsecutive = 0;

		for (int i = 0; i < list.size(); i++)
		{
			OrderPair pair = (OrderPair) list.get(i);

			if (wins ? (computeNetProfit(pair) >= 0) : (computeNetProfit(pair) < 0))
				curConsecutive++;
			else
			{
				if (curConsecutive > maxConsecutive)
					maxConsecutive = curConsecutive;

				curConsecutive = 0;
			}
		}

		if (curConsecutive > maxConsecutive)
			maxConsecutive = curConsecutive;

		return maxConsecutive;
	}

	/**
	 * Any side other than LONG or SHORT yields the full list.
	 */
	private List selectPairs()
	{
		List orderPairs;

		switch (this.side)
		{
			case LONG:
				orderPairs = longPairs;
				break;
			case SHORT:
				orderPairs = shortPairs;
				break;
			default:
				orderPairs = this.orderPairs;
		}
                
		return orderPairs;
	}

	/**
	 * Scans from the entry bar up to, but not including, the exit bar, or the bar count while
	 * open. Starting at infinity makes the first bar count, and ties keep the earliest bar. An
	 * empty range returns the entry bar.
	 */
	private int findExtremeBar(OrderPair pair, byte type)
	{
		int firstBar = pair.getFirst().getBar();
		int lastBar = pair.getSecond() != null ? pair.getSecond().getBar() : context.getBarCount();
		int extremeBar = firstBar;
		double extremeValue = (type == LONG ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY);
		Bar quote;

		for (int i = firstBar; i < lastBar; i++)
		{
			quote = context.getQuoteAt(i);

			if (type == LONG)
			{
				if (quote.getLow() < extremeValue) // for long the lowest minimum
				{
					extremeValue = quote.getLow();
					extremeBar = i;
				}
			}
			else
			{
				if (quote.getHigh() > extremeValue) //for short the highest maximum
				{
					extremeValue = quote.getHigh();
					extremeBar = i;
				}
			}
		}

		return extremeBar;
	}

	/**
	 * Only the last non-empty list is examined. Its final order counts as open only if it is LONG
	 * or SHORT; the returned pair has no second order.
	 */
	public OrderPair getOpenPosition()
	{
		OrderPair openPosition = null;

		for (int i = ordersByType.length - 1; i >= 0; i--)
		{
			if ((ordersByType[i] != null) && (ordersByType[i].size() > 0))
			{
				Order order = (Order) ordersByType[i].get(ordersByType[i].size() - 1);

				if ((order.getType() == LONG) || (order.getType() == SHORT))
					openPosition = new OrderPair(order);

				break;
			}
		}

		return openPosition;
	}

	/**
	 * Unlike computeCumulativeSeries, this subtracts costs even when quantity is zero.
	 */
	private double computeNetProfit(OrderPair pair)
	{
		return ((pair.getSecond().getPrice() - pair.getFirst().getPrice())
			* toDirection(pair.getFirst()) * pair.getFirst().getQuantity() * pointValue) - (entryCost + exitCost);
	}

	private double computeGrossProfit(OrderPair pair)
	{
		return ((pair.getSecond().getPrice() - pair.getFirst().getPrice())
			* toDirection(pair.getFirst()) * pair.getFirst().getQuantity() * pointValue);
	}

	private double computePercentReturn(OrderPair pair)
	{
		double percProfitBar = 0.0;

		//% return trade
		double netProfitBar = computeGrossProfit(pair);

		// remove entry and exit cost
		if ((context.getVersion() == 1) || (context.getVersion() == 3))
			netProfitBar -= (entryCost + exitCost);

		if (sizingMode == 0)
		{
			percProfitBar = 100 * netProfitBar /
				(pair.getFirst().getPrice() * pair.getFirst().getQuantity() * pointValue);
		}
		else
			percProfitBar = 100 * netProfitBar / sizingBase;

		return percProfitBar;
	}

	/**
	 * Any type other than SHORT is treated as long.
	 */
	private int toDirection(Order order)
	{
		return (order.getType() == SHORT) ? -1 : 1;
	}
}
