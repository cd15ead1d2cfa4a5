/*
 * Builds rising lines through swing lows and falling lines through swing highs, watches each line
 * for a break, and projects price levels beyond confirmed breaks. initMarker copies bar prices
 * into arrays and scans the bars once. It keeps per-side swing lists, an open TrendSegment and
 * break flags, and leaves finished segments in upSegments and downSegments and levels in
 * upperLevels and lowerLevels, indexed [level][bar]. paintData draws these, rebuilding first when
 * the chart mode has changed, while measureRow and getDataRange read the same level arrays.
 * onUpdate sets the inputs and must run before initMarker, which sizes the level arrays from
 * inputLevels.
 */
package indicators;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.HashMap;
import java.util.Vector;

public class TrendLineIndicator extends BaseIndicator2
{
    /**
     * Bar prices copied by initMarker, one entry per bar index; when logScale is MODE_NONE they
     * hold natural logarithms, so the line and break math runs in log space.
     */
    private double highs[];
    private double lows[];
    private double opens[];
    private double closes[];
    /**
     * Zero marks a bar with no level; nonzero values are plain prices, which is why readers apply
     * Math.log to them outside MODE_ALL.
     */
    private double upperLevels[][]; //[id][time]
    /**
     * Finished rising-line segments, appended when a newer swing low replaces the open segment and
     * once more after the scan.
     */
    private Vector upSegments;
    private double lowerLevels[][]; //[id][time]
    private Vector downSegments;
    /**
     * Indexed by level number; the range check in initMarker allows inputLevels only from 0 to 3,
     * matching these lengths.
     */
    private Color upperLevelColors[] = new Color[]
        {
            Color.cyan, Color.gray.darker(), Color.red
        };
    /**
     * Indexed by TrendSegment style: 0 for a formed line, 1 for an unconfirmed break, 2 for a
     * revoked break.
     */
    private Color upSegmentColors[] = new Color[]
        {
            Color.cyan, Color.blue, Color.magenta
        };
    private Color lowerLevelColors[] = new Color[]
        {
            Color.red, Color.blue, Color.cyan.darker()
        };
    private Color downSegmentColors[] = new Color[]
        {
            Color.red, Color.blue, Color.magenta
        };
    /**
     * Given fixed values in onUpdate; the range check in initMarker decides whether any lines are
     * built from them.
     */
    private int inputDistance;
    private int inputMaxSpan;
    private boolean inputUseClosePrice;
    private boolean inputDeleteOverridden;
    private int inputLevels;
    private int inputSignificance;
    private boolean inputClose1;
    private boolean inputOpenPriceGreater;
    private boolean inputClose2;
    private int inputSlopeMinDensity;
    private boolean inputDeleteInvalidated;
    private int inputLevelDist;
    private boolean inputOpenQ1;
    private boolean inputClose3;
    private boolean inputLowRisingQ4;
    /**
     * Chart mode the price arrays were built for; paintData compares it with the current mode and
     * rebuilds on any change.
     */
    private int logScale;

    public TrendLineIndicator(ChartContext mainView, int chartIdx)
    {
        super(mainView, chartIdx);
        index = 43;
        onUpdate();
    }

    @Override
    public void onUpdate()
    {
        inputDistance = 1;
        inputMaxSpan = 7;
        inputUseClosePrice = true;
        inputDeleteOverridden = true;
        inputLevels = 0;
        inputSignificance = 2;
        inputClose1 = true;
        inputOpenPriceGreater = true;
        inputClose2 = true;
        inputSlopeMinDensity = 1;
        inputDeleteInvalidated = true;
        inputLevelDist = 1;
        inputOpenQ1 = true;
        inputClose3 = true;
        inputLowRisingQ4 = true;
        // Only MODE_ALL keeps plain prices; every other mode is stored as MODE_NONE, which makes
        // initMarker take logarithms.
        logScale = chart.getMode() == ChartContext.MODE_ALL ? ChartContext.MODE_ALL : ChartContext.MODE_NONE;
        try
        {
            // An exception while building leaves empty true, so nothing is drawn.
            initMarker();
        }
        catch(Exception exception)
        {
            empty = true;
        }
    }

    @Override
    protected int[] measureRow(Graphics2D g, int x, int y, int width)
    {
        int pos[] = super.measureRow(g, x, y, width);
        if(inputLevels == 0) //no levels
            return pos;

        // Upper levels fill slots 0 to inputLevels-1 and lower levels the next inputLevels; colors
        // is one longer because slot 0 holds the series color, so with inputLevels 2 the arrays
        // have 4, 4 and 5 entries.
        String names[] = new String[2 * inputLevels];
        double values[] = new double[2 * inputLevels];
        Color colors[] = new Color[1 + 2 * inputLevels];

        colors[0] = chart.getColor((short) 1);
        for(int iLevel = 0; iLevel < inputLevels; iLevel++)
        {
            // A level absent at this bar leaves a null name, a zero value and a null color in its
            // slot.
            if (upperLevels[iLevel][x] == 0.0) //no level at this bar
                continue;

            String levelName = decodeText("");
            levelName += (iLevel + 1) + "";
            names[iLevel] = levelName;
            values[iLevel] = upperLevels[iLevel][x];
            colors[iLevel + 1] = upperLevelColors[iLevel];
        }

        for(int iLevel = 0; iLevel < inputLevels; iLevel++)
        {
            if (lowerLevels[iLevel][x] == 0.0) //no level at this bar
                continue;

            String levelName = decodeText("");
            levelName += (iLevel + 1) + "";
            // Offset by inputLevels so lower levels follow the upper ones in the same label row.
            names[iLevel + inputLevels] = levelName;
            values[iLevel + inputLevels] = lowerLevels[iLevel][x];
            colors[iLevel + 1 + inputLevels] = lowerLevelColors[iLevel];
        }

        // Only the label drawer's position is returned, replacing the base result.
        int posLabel = drawSeriesLabel(g, pos[0], pos[1], 2, false, "", names, values, colors, 3);
        return (new int[] { posLabel });
    }

    @Override
    public double[] getDataRange()
    {
        // Widens the base range over bars startIndex to endIndex-1: upper levels can only lower
        // ranges[0] and lower levels can only raise ranges[1], and zero entries are skipped.
        double ranges[] = super.getDataRange();
        for(int time = startIndex; time < endIndex; time++)
        {
            for(int iLevel = 0; iLevel < inputLevels; iLevel++)
            {
                double price;
                // Levels are plain prices, so outside MODE_ALL they are turned into logarithms to
                // match the price arrays.
                if(upperLevels[iLevel][time] == 0.0)
                    continue;
                else
                    price = logScale == ChartContext.MODE_ALL ? upperLevels[iLevel][time] : Math.log(upperLevels[iLevel][time]);
                if(price < ranges[0])
                    ranges[0] = price;
            }

            for(int iLevel = 0; iLevel < inputLevels; iLevel++)
            {
                double price;
                if(lowerLevels[iLevel][time] == 0.0)
                    continue;
                else
                    price = logScale == ChartContext.MODE_ALL ? lowerLevels[iLevel][time] : Math.log(lowerLevels[iLevel][time]);
                if(price > ranges[1])
                    ranges[1] = price;
            }

        }

        return ranges;
    }

    @Override
    public void paintData(Graphics2D g)
    {
        // The price arrays and slopes depend on whether logarithms were taken, so a mode change
        // forces a rebuild before drawing.
        super.paintData(g);
        if(chart.getMode() != logScale)
        {
            logScale = chart.getMode();
            initMarker();
        }
        drawLevels(g, upperLevels, upperLevelColors);
        drawLevels(g, lowerLevels, lowerLevelColors);
        // Segments draw themselves from their owner's scale and offset fields; style -1 entries
        // draw nothing.
        for(int ib = 0; ib < upSegments.size(); ib++)
            ((TrendSegment)upSegments.elementAt(ib)).draw(g, upSegmentColors);

        for(int ib = 0; ib < downSegments.size(); ib++)
            ((TrendSegment)downSegments.elementAt(ib)).draw(g, downSegmentColors);

    }

    private void drawLevels(Graphics2D g, double levels[][], Color colors[])
    {
        Point p1 = new Point(0, 0);
        int xRa0 = (int)(plotLeft + (chart.getItemWidth(startIndex) / 2D + 1.0D));
        // idx walks the level arrays apart from time: it starts at firstIndex and advances only on
        // bars where chart.isGap is true.
        int idx = firstIndex;

        int time = startIndex;
        // time moves forward to the first bar for which chart.isGap is true, and y takes that
        // bar's pixel position.
        for(; !chart.isGap(time); time++);
        int y = getPixelX(time);

        for(; time < endIndex; time++)
        {
            if(chart.isGap(time))
            {
                for(int iLevel = 0; iLevel < inputLevels; iLevel++)
                {
                    if(levels[iLevel][idx] == 0.0)                //no level at this bar
                        continue;
                    // Each present level becomes a dot 4 pixels wide centred on y, its top at the
                    // level's vertical position.
                    p1.setLocation(y, valueToY(levels[iLevel][idx]));
                    g.setColor(colors[iLevel]);
                    g.fillOval(p1.x - 2, p1.y, 4, 4);
                }

                idx++;
            }
            // y is a horizontal pixel position, advanced by half this item's width, half the next
            // one's, one pixel and the chart padding.
            y = (int)(y + (chart.getItemWidth(time) / 2D + chart.getItemWidth(time + 1) / 2D + 1.0D + chart.getPadding()));
        }

    }

    @Override
    public void onChanged(Object reason)
    {
        // A null reason only clears the empty flag; any other reason rebuilds all lines from the
        // data and then calls onDataChanged.
        if(reason == null)
        {
            empty = false;
        }
        else
        {
            initMarker();
            onDataChanged();
        }
    }
    
    protected void initMarker()
    {
        // Starts as empty so an early return or an exception leaves nothing drawn; only reaching
        // the end sets it false.
        empty = true;
        if(!chart.hasData())
            return;

        // One slot per bar; every array below is indexed by bar number.
        final int maxShift = dataSource.getSize();
        upSegments = new Vector();
        downSegments = new Vector();
        highs = new double[maxShift];
        lows = new double[maxShift];
        opens = new double[maxShift];
        closes = new double[maxShift];
        for(int time = 0; time < maxShift; time++)
        {
            lows[time] = dataSource.getBar(time).getLow();
            highs[time] = dataSource.getBar(time).getHigh();
            opens[time] = dataSource.getBar(time).getOpen();
            closes[time] = dataSource.getBar(time).getClose();
            if(logScale == ChartContext.MODE_NONE)
            {
                lows[time] = Math.log(lows[time]);
                highs[time] = Math.log(highs[time]);
                opens[time] = Math.log(opens[time]);
                closes[time] = Math.log(closes[time]);
            }
        }

        // Fresh zero-filled arrays, where a zero entry means no level at that bar.
        upperLevels = new double[inputLevels][maxShift];
        lowerLevels = new double[inputLevels][maxShift];
        // segment styles
        final int CALC = 0;
        final int TD = 1;
        final int INV = 2;
        // flag values
        final int UNDEF = 0;
        final int DEL = 1;
        int crossChecks[] = new int[3];
        // Up-side state: whether a break was confirmed and on which bar, whether a formed line is
        // being watched (trighB1), the bar it formed on, and its slope per bar.
        int upBreakValid = 0;
        int upBreakBar = 0;
        int trighB2Test = 0;
        int trighCountup = 0;
        int trighB4 = 0;
        int trighB1 = 0;
        int trighSl1 = 0;
        int trighTp1 = 0;
        double trighSl = 0.0D;
        double lastPrice = 0.0D;
        double trighSl2 = 0.0D;
        // Lowest swing low so far and its bar; older anchors must lie at or after that bar, so no
        // rising line reaches back past the lowest low.
        double inputMaxBidPrice = Double.MAX_VALUE;
        int trightInputMaxBidPriceTime = 0;
        TrendSegment tupSegment = null;
        SwingPoint ts1 = null;
        SwingPoint ts2 = null;
        Vector upSwings = new Vector();
        double trighSldn = 0.0D;
        int downBreakValid = 0;
        int downBreakBar = 0;
        int trighTpdn = 0;
        int trightInputMinAskPriceTime = 0;
        double trighB2pdn = 0.0D;
        int trightDnOpenShift = 0;
        // Highest swing high so far and its bar, playing the same role for falling lines.
        double inputMinAskPrice = -Double.MAX_VALUE;
        int trighCountdn = 0;
        int trightCount = 0;
        double lastPriceDn = 0.0D;
        TrendSegment tdnSegment = null;
        SwingPoint td1 = null;
        SwingPoint td2 = null;
        Vector downSwings = new Vector();
        // Too few bars for even one swing test, so empty stays true.
        if(inputDistance > maxShift)
        {
            return;
        }
        // Out-of-range settings skip the scan, so no segments or levels are built, yet empty still
        // ends false.
        if(inputDistance >= 1 && inputDistance <= 50 && inputMaxSpan > 0 && inputMaxSpan < 100 && inputLevels >= 0 && inputLevels <= 3 && inputSignificance > 0 && inputSlopeMinDensity > 0)
        {
            // Break tolerance: with inputSlopeMinDensity 1 the low must fall 0.001 below the line,
            // in log units outside MODE_ALL.
            double s = (double)inputSlopeMinDensity / 1000D;
            // Older swing points accept new lines only while their touches stay below this value,
            // which is at least 2; with significance 2, a point with 0 or 1 touches can still be
            // the older anchor.
            int maxAllowedTrendline = inputSignificance;
            if(maxAllowedTrendline < 2)
                maxAllowedTrendline = 2;
            // Starting at bar 19 leaves earlier bars for the look-backs to x-1, x-2 and the swing
            // tests; the scan stops inputDistance bars before the end.
            for(int x = 19; x < maxShift - inputDistance; x++)
            {
                // a broken up line is revoked when the next bar returns above it
                if(upBreakValid != 0 && x == upBreakBar + 1)
                {
                    // Any one of three enabled checks revokes the break: the open back above the
                    // line, a low above the prior close with a close back above the line, or a low
                    // higher than the previous low.
                    int iDelInv = UNDEF;
                    crossChecks[0] = UNDEF;
                    crossChecks[1] = UNDEF;
                    crossChecks[2] = UNDEF;
                    double PfromU2 = PriceSL_B2(tupSegment, x);
                    if(inputOpenQ1 && opens[x] > PfromU2)
                        crossChecks[0] = DEL;
                    if(inputClose3 && lows[x] > closes[x - 1] && closes[x] > PfromU2)
                        crossChecks[1] = DEL;
                    if(inputLowRisingQ4 && lows[x] > lows[x - 1])
                        crossChecks[2] = DEL;
                    if(crossChecks[0] == DEL || crossChecks[1] == DEL || crossChecks[2] == DEL)
                        iDelInv = DEL;
                    // A revoke copies the levels of bar x-2 over those written at the break bar
                    // x-1, marks the segment INV and stops watching it; touches are only undone
                    // when inputSignificance is 1.
                    if(iDelInv == DEL)
                    {
                        for(int ilvl = 0; ilvl < inputLevels; ilvl++)
                            upperLevels[ilvl][x - 1] = upperLevels[ilvl][x - 2];

                        if(inputSignificance == 1)
                        {
                            ts2.addTouches(-1);
                            ts1.addTouches(-1);
                        }
                        tupSegment.setStyle(INV);
                        trighB1 = 0;
                    }
                }
                // a broken down line is revoked when the next bar returns below it
                if(downBreakValid != 0 && x == downBreakBar + 1)
                {
                    // Mirror of the up side using highs and a line from above, with one flag
                    // instead of the array; here touches are undone whatever the significance.
                    int iDelInv = UNDEF;
                    double fromPfromL2 = PriceSL_B2(tdnSegment, x);
                    if(inputOpenQ1 && opens[x] < fromPfromL2)
                        iDelInv = DEL;
                    if(inputClose3 && highs[x] < closes[x - 1] && closes[x] < fromPfromL2)
                        iDelInv = DEL;
                    if(inputLowRisingQ4 && highs[x] < highs[x - 1])
                        iDelInv = DEL;
                    if(iDelInv == DEL)
                    {
                        for(int ilvl = 0; ilvl < inputLevels; ilvl++)
                            lowerLevels[ilvl][x - 1] = lowerLevels[ilvl][x - 2];

                        td2.addTouches(-1);
                        td1.addTouches(-1);
                        tdnSegment.setStyle(INV);
                        trighTpdn = 0;
                    }
                }
                // carry levels forward while price stays on their side
                for(int iLevel = 0; iLevel < inputLevels; iLevel++)
                {
                    // A level carries to this bar only if it existed at the previous bar, the low
                    // is at or above it and the up segment is not revoked; otherwise the slot
                    // stays zero and the level ends.
                    double price = logScale == ChartContext.MODE_ALL ? upperLevels[iLevel][x - 1] : Math.log(upperLevels[iLevel][x - 1]);
                    if(upperLevels[iLevel][x - 1] != 0.0D && lows[x] >= price && tupSegment.style != INV)
                        upperLevels[iLevel][x] = upperLevels[iLevel][x - 1];
                    price = logScale == ChartContext.MODE_ALL ? lowerLevels[iLevel][x - 1] : Math.log(lowerLevels[iLevel][x - 1]);
                    if(lowerLevels[iLevel][x - 1] != 0.0D && highs[x] <= price && tdnSegment.style != INV)
                        lowerLevels[iLevel][x] = lowerLevels[iLevel][x - 1];
                }

                // isLocalPeak confirms a swing low at bar x-inputDistance; a valid open segment is
                // stored first, then a new one starts as a hidden point at the swing with style
                // -1.
                if(isLocalPeak(x, inputDistance, inputUseClosePrice))
                {
                    if(tupSegment != null && tupSegment.valid)
                        upSegments.addElement(tupSegment);
                    tupSegment = new TrendSegment(this, 0.0D, 0.0D, x - inputDistance, lows[x - inputDistance], -1, false);
                    if(lows[x - inputDistance] < inputMaxBidPrice)
                    {
                        inputMaxBidPrice = lows[x - inputDistance];
                        trightInputMaxBidPriceTime = x - inputDistance;
                    }
                    // Every swing low is kept with zero touches so later swings can pair with it.
                    ts1 = new SwingPoint(this, x - inputDistance, lows[x - inputDistance], 0);
                    upSwings.addElement(ts1);
                    trighCountup++;
                    int afterBreak = 0;
                    int wall;
                    int iUp;
                    // Searches earlier swing lows newest first, at most inputMaxSpan-1 of them,
                    // for the first priced below the new swing, under the touch limit and not
                    // before the lowest low; with inputMaxSpan 7 and ten swings, wall runs 2 to 7.
                    // A new lowest low finds no partner, since the limit becomes its own bar.
                    for(wall = 2; afterBreak == 0 && wall <= Math.min(trighCountup, inputMaxSpan); wall++)
                    {
                        iUp = upSwings.size();
                        if(ts1.getPrice() > ((SwingPoint)upSwings.elementAt(iUp - wall)).getPrice() && ((SwingPoint)upSwings.elementAt(iUp - wall)).getTouches() < maxAllowedTrendline && ((SwingPoint)upSwings.elementAt(iUp - wall)).getBarIndex() >= trightInputMaxBidPriceTime)
                        {
                            afterBreak = 1;
                            ts2 = (SwingPoint)upSwings.elementAt(iUp - wall);
                        }
                    }

                    if(afterBreak != 0)
                    {
                        // On a match the line runs from the older point ts2 to the new swing,
                        // trighB1 starts break watching from the next bar, and the slope is price
                        // change per bar: 100 at bar 30 to 105 at bar 40 gives 0.5.
                        wall--;
                        trighB1 = 1;
                        trighSl1 = x;
                        ts2.addTouches(1);
                        ts1.touches = 1;
                        trighSl = (ts1.getPrice() - ts2.getPrice()) / (double)(ts1.getBarIndex() - ts2.getBarIndex());
                        // With inputDeleteOverridden false, the last stored segment is dropped
                        // unless it was revoked, so the new line replaces it.
                        if(upSegments.size() != 0 && !inputDeleteOverridden && ((TrendSegment)upSegments.elementAt(upSegments.size() - 1)).style != INV)
                            upSegments.removeElementAt(upSegments.size() - 1);
                        tupSegment.x1 = ts2.getBarIndex();
                        tupSegment.y1 = ts2.getPrice();
                        tupSegment.setStyle(CALC);
                        tupSegment.valid = true;
                    }
                }
                // Mirror for swing highs: a falling line needs an earlier high priced above the
                // new one and not before the highest high.
                if(isLocalTrough(x, inputDistance, inputUseClosePrice))
                {
                    if(tdnSegment != null && tdnSegment.valid)
                        downSegments.addElement(tdnSegment);
                    tdnSegment = new TrendSegment(this, 0.0D, 0.0D, x - inputDistance, highs[x - inputDistance], -1, false);
                    if(highs[x - inputDistance] > inputMinAskPrice)
                    {
                        inputMinAskPrice = highs[x - inputDistance];
                        trightInputMinAskPriceTime = x - inputDistance;
                    }
                    td1 = new SwingPoint(this, x - inputDistance, highs[x - inputDistance], 0);
                    downSwings.addElement(td1);
                    trighCountdn++;
                    int afterBreak = 0;
                    int iDn;
                    int wall;
                    for(iDn = 2; afterBreak == 0 && iDn <= Math.min(trighCountdn, inputMaxSpan); iDn++)
                    {
                        wall = downSwings.size();
                        if(td1.getPrice() < ((SwingPoint)downSwings.elementAt(wall - iDn)).getPrice() && ((SwingPoint)downSwings.elementAt(wall - iDn)).getTouches() < maxAllowedTrendline && ((SwingPoint)downSwings.elementAt(wall - iDn)).getBarIndex() >= trightInputMinAskPriceTime)
                        {
                            afterBreak = 1;
                            td2 = (SwingPoint)downSwings.elementAt(wall - iDn);
                        }
                    }

                    if(afterBreak != 0)
                    {
                        iDn--;
                        trighTpdn = 1;
                        trightDnOpenShift = x;
                        td2.addTouches(1);
                        td1.touches = 1;
                        trighB2pdn = (td1.getPrice() - td2.getPrice()) / (double)(td1.getBarIndex() - td2.getBarIndex());
                        if(downSegments.size() != 0 && !inputDeleteOverridden && ((TrendSegment)downSegments.elementAt(downSegments.size() - 1)).style != INV)
                            downSegments.removeElementAt(downSegments.size() - 1);
                        tdnSegment.x1 = td2.getBarIndex();
                        tdnSegment.y1 = td2.getPrice();
                        tdnSegment.setStyle(CALC);
                        tdnSegment.valid = true;
                    }
                }
                if(trighB1 == 1 && x > trighSl1)
                {
                    // li is the watched line extended to bar x; a break needs the low to fall more
                    // than s below it.
                    double li = PriceSL_B2(tupSegment, x);
                    int iNaN = UNDEF;
                    if(lows[x] < li - s)
                        iNaN = DEL;
                    if(iNaN == DEL)
                    {
                        // With any confirmation filter enabled the break starts unconfirmed and a
                        // filter must confirm it; with all three off, every break is confirmed at
                        // once.
                        if(inputClose1 || inputOpenPriceGreater || inputClose2)
                            upBreakValid = UNDEF;
                        else
                            upBreakValid = DEL;
                        if(upBreakValid == UNDEF && inputClose1 && closes[x - 1] > closes[x - 2])
                            upBreakValid = DEL;
                        if(upBreakValid == UNDEF && inputOpenPriceGreater && opens[x] < li && opens[x] < closes[x - 1])
                            upBreakValid = DEL;
                        // li - trighSl is the line one bar earlier; the test doubles the previous
                        // close and subtracts the larger of the close before it and the previous
                        // high.
                        if(upBreakValid == UNDEF && inputClose2 && 2D * closes[x - 1] - findChild(x - 1) > li - trighSl)
                            upBreakValid = DEL;
                        // This reduces to inputDeleteInvalidated or a confirmed break: the segment
                        // is cut on the line at the break bar and watching stops; otherwise later
                        // bars keep testing the line.
                        if(inputDeleteInvalidated || !inputDeleteInvalidated && upBreakValid != UNDEF)
                        {
                            tupSegment.x2 = x;
                            tupSegment.y2 = li;
                            trighB1 = 0;
                        }
                        // An unconfirmed break only restyles the line; a confirmed one records the
                        // bar that the revoke test at x+1 looks for, and replaces this bar's
                        // levels.
                        if(upBreakValid == UNDEF)
                            tupSegment.setStyle(TD);
                        else
                        {
                            upBreakBar = x;
                            for(int ilvl = 0; ilvl < inputLevels; ilvl++)
                                upperLevels[ilvl][x] = 0.0D;
                            // Takes the highest high from bar ts2+2 through x and the line's value
                            // at that bar, both as plain prices, and places levels below that line
                            // value; a high of 110 over a line of 100 with inputLevelDist 1 gives
                            // 90, 80, 70.
                            int idx = findPeakIndex(highs, x - ts2.getBarIndex(), x);
                            double maxVal = logScale == ChartContext.MODE_ALL ? highs[idx] : Math.exp(highs[idx]);
                            double minVal = logScale == ChartContext.MODE_ALL ? PriceSL_B2(tupSegment, idx) : Math.exp(PriceSL_B2(tupSegment, idx));
                            double step = (maxVal - minVal) * inputLevelDist;
                            for(int ilvl = 0; ilvl < inputLevels; ilvl++)
                                upperLevels[ilvl][x] = minVal - (ilvl + 1) * step;
                        }
                    }
                }
                if(trighTpdn == 1 && x > trightDnOpenShift)
                {
                    // Mirror for falling lines: the high must rise more than s above the line, and
                    // the filters use the smaller of the earlier close and the previous low.
                    double li = PriceSL_B2(tdnSegment, x);
                    int iNaN = UNDEF;
                    if(highs[x] > li + s)
                        iNaN = DEL;
                    if(iNaN == DEL)
                    {
                        if(inputClose1 || inputOpenPriceGreater || inputClose2)
                            downBreakValid = UNDEF;
                        else
                            downBreakValid = DEL;
                        if(downBreakValid == UNDEF && inputClose1 && closes[x - 1] < closes[x - 2])
                            downBreakValid = DEL;
                        if(downBreakValid == UNDEF && inputOpenPriceGreater && opens[x] > li && opens[x] > closes[x - 1])
                            downBreakValid = DEL;
                        if(downBreakValid == UNDEF && inputClose2 && 2D * closes[x - 1] - lowerBound(x - 1) < li - trighB2pdn)
                            downBreakValid = DEL;
                        if(inputDeleteInvalidated || !inputDeleteInvalidated && downBreakValid != UNDEF)
                        {
                            tdnSegment.x2 = x;
                            tdnSegment.y2 = li;
                            trighTpdn = 0;
                        }
                        if(downBreakValid == UNDEF)
                            tdnSegment.setStyle(TD);
                        else
                        {
                            downBreakBar = x;
                            for(int ilvl = 0; ilvl < inputLevels; ilvl++)
                                lowerLevels[ilvl][x] = 0.0D;
                            // Uses the lowest low from bar td2+2 through x and places levels above
                            // the line there, so a low of 90 under a line of 100 gives 110, 120,
                            // 130.
                            int idx = findTroughIndex(lows, x - td2.getBarIndex(), x);
                            double maxVal = logScale == ChartContext.MODE_ALL ? lows[idx] : Math.exp(lows[idx]);
                            double minVal = logScale == ChartContext.MODE_ALL ? PriceSL_B2(tdnSegment, idx) : Math.exp(PriceSL_B2(tdnSegment, idx));
                            double step = (minVal - maxVal) * inputLevelDist;
                            for(int ilvl = 0; ilvl < inputLevels; ilvl++)
                                lowerLevels[ilvl][x] = minVal + (ilvl + 1) * step;
                        }
                    }
                }
            }
        }
        // The segment still open when the scan ends is stored only if it was paired into a line.
        if(tupSegment != null && tupSegment.valid)
            upSegments.addElement(tupSegment);
        if(tdnSegment != null && tdnSegment.valid)
            downSegments.addElement(tdnSegment);
        empty = false;
    }

    private double findChild(int time1)
    {
        // Returns the larger of the previous close and this bar's high; time1 must be at least 1.
        // lowerBound below returns the smaller of the previous close and the low.
        if(closes[time1 - 1] > highs[time1])
            return closes[time1 - 1];
        else
            return highs[time1];
    }

    private double lowerBound(int time1)
    {
        if(closes[time1 - 1] < lows[time1])
            return closes[time1 - 1];
        else
            return lows[time1];
    }

    private int findPeakIndex(double aprice[], int addr, int iMaxBidPriceRShift)
    {
        // Scans from iMaxBidPriceRShift down to iMaxBidPriceRShift-addr+2 and returns the index of
        // the largest value, keeping the later bar on ties; end 40 with addr 5 checks bars 37 to
        // 40, and an empty range returns the end bar.
        double RMaxBidPrice = Double.NEGATIVE_INFINITY;
        int rmaxbidshift = iMaxBidPriceRShift;
        for(int jj = iMaxBidPriceRShift; jj > iMaxBidPriceRShift - addr + 1; jj--)
            if(RMaxBidPrice < aprice[jj])
            {
                RMaxBidPrice = aprice[jj];
                rmaxbidshift = jj;
            }

        return rmaxbidshift;
    }

    private int findTroughIndex(double aprice[], int iRMinAskPriceRShift, int addr)
    {
        // Same scan for the smallest value, with the span second and the end bar third.
        double LMinAskPrice = Double.MAX_VALUE;
        int rminaskshift = addr;
        for(int jj = addr; jj > addr - iRMinAskPriceRShift + 1; jj--)
            if(LMinAskPrice > aprice[jj])
            {
                LMinAskPrice = aprice[jj];
                rminaskshift = jj;
            }

        return rminaskshift;
    }

    // price of the segment's line at the given bar
    private double PriceSL_B2(TrendSegment sl, int time)
    {   
        // Straight line through (x1, y1) and (x2, y2), extrapolated past both ends: (30, 100) and
        // (40, 105) give 110 at bar 50. A break sets x2 and y2 from this formula, so later calls
        // stay on the same line.
        double price = (sl.y2 - sl.y1) / (double)(sl.x2 - sl.x1) * (double)(time - sl.x1) + sl.y1;
        return price;
    }

    private boolean isLocalPeak(int time, int dist, boolean useClose)
    {
        // Tests bar c = time-dist: its low must be strictly below each of the next dist lows; then
        // a run of equal lows just before c is skipped, and the dist lows before that run must be
        // strictly higher too.
        boolean localMax = true;
        int ibb = 0;
        int isBidPricesucceded = 1;
        int iiii = 1;
        for(; iiii < dist + 1; iiii++)
            if(lows[time - dist + iiii] <= lows[time - dist])
                localMax = false;

        if(localMax)
        {
            while (lows[(time - dist) - ibb - 1] == lows[time - dist])
                ibb++;
            iiii = 1;
            for(; iiii < dist + 1; iiii++)
                if(lows[(time - dist) - iiii - ibb] <= lows[time - dist])
                    localMax = false;

        }
        // iiii is dist+1 here, so this reads the close of the farthest bar checked, which must be
        // above the swing low; with dist 1 and no equal run that is bar c-1.
        if(useClose && closes[((time - dist) - iiii) + 1 - ibb] <= lows[time - dist])
            localMax = false;
        return localMax;
    }

    private boolean isLocalTrough(int time, int dist, boolean useClose)
    {
        // Mirror for swing highs: the high must be strictly above its neighbours on both sides
        // past any equal run, and with useClose that close must be below it.
        boolean localMin = true;
        int i_foundAdditionalC = 0;
        int bidsuccededC = 1;
        int iiii = 1;
        for(; iiii < dist + 1; iiii++)
            if(highs[time - dist + iiii] >= highs[time - dist])
                localMin = false;

        if(localMin)
        {
            while (highs[(time - dist) - i_foundAdditionalC - 1] == highs[time - dist])
                i_foundAdditionalC++;
            iiii = 1;
            for(; iiii < dist + 1; iiii++)
                if(highs[(time - dist) - iiii - i_foundAdditionalC] >= highs[time - dist])
                    localMin = false;

        }
        if(useClose && closes[((time - dist) - iiii) + 1 - i_foundAdditionalC] >= highs[time - dist])
            localMin = false;
        return localMin;
    }

    @Override
    protected HashMap buildState()
    {
        // Nests the base state under BASE_STATE; restoreState reads the same key back, so both
        // must change together.
        HashMap result = new HashMap();
        result.put(ConfigKeys.BASE_STATE, super.buildState());
        return result;
    }

    @Override
    protected void restoreState(HashMap map)
    {
        super.restoreState((HashMap)map.get(ConfigKeys.BASE_STATE));
    }

    private static String decodeText(String text)
    {
        // XORs each character with one of five fixed keys chosen by its position modulo 5; the
        // length is kept, and applying it twice returns the input.
        char chars[] = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int size = chars.length;
        for(int i = 0; i < size; i++)
        {
            switch(i % 5)
            {
            case 0:
                char c = chars[i];
                chars[i] = (char)(c ^ 1);
                break;

            case 1:
                char c1 = chars[i];
                chars[i] = (char)(c1 ^ 0x57);
                break;

            case 2:
                char c2 = chars[i];
                chars[i] = (char)(c2 ^ 8);
                break;

            case 3:
                char c3 = chars[i];
                chars[i] = (char)(c3 ^ 0x7c);
                break;

            default:
                char c4 = chars[i];
                chars[i] = (char)(c4 ^ 0x13);
                break;
            }
        }

        return new String(chars);
    }
}
