/*
 * Finds swing highs and lows in a chart's bar data and draws them as coloured dots over the price
 * bars. initMarker copies each bar's high, low and close, then runs two passes. markPeaks fills
 * peakSignals by finding local lows of the lows and of their distance from a moving average of the
 * closes. markTroughs fills troughSignals by looking for turns in a twice-smoothed stochastic near
 * fixed levels. In both arrays 1 marks a bar at its high and -1 marks a bar at its low; paintData
 * and measureRow read them by bar index. setData and restoreState derive signalPeriod, troughMode
 * and minBars from lookback and peakMode before recalculating.
 */
package indicators;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Vector;

/**
 * The two signal arrays stay null until the first successful calculation, and the painting and
 * label code return early while they are null.
 */
public class SwingPointIndicator extends BaseIndicator2 {

    /**
     * highs, lows and closes hold one entry per data-source bar, so index i here is bar i of
     * dataSource, and their length is barCount.
     */
    private double[] highs;
    private double[] lows;
    private double[] closes;
    /**
     * Each entry is 0, 1 or -1. A 1 is drawn at that bar's high and a -1 at its low.
     */
    private int[] peakSignals;
    private int[] troughSignals;
    /**
     * lookback is the moving-average length and sets the search widths in markPeaks; minBars is
     * kept at 2 * lookback and is the first bar that markPeaks scans.
     */
    private int lookback;
    private int signalPeriod;
    /**
     * Modes 1 and 2 each allow one sign of signal and 3 allows both; peakMode drives markPeaks and
     * troughMode drives markTroughs.
     */
    private int peakMode;
    private int troughMode;
    private int barCount;
    private int minBars;

    /**
     * These are thresholds on the 0 to 100 scale of the smoothed stochastic in markTroughs.
     */
    private static int LOW_LEVEL = 40;
    private static int HIGH_LEVEL = 67;

    public SwingPointIndicator(ChartContext context, int id) {
        super(context, id);
        // Colours are built first so that seriesColors entries 8 to 10 exist before any paint;
        // onUpdate then loads the defaults and runs the first calculation.
        initColors();
        this.index = 22;
        onUpdate();
    }

    @Override
    public void paintData(Graphics2D g) {
        super.paintData(g);
        // Testing troughSignals alone is enough, because markTroughs runs only after markPeaks has
        // already allocated peakSignals.
        if (this.troughSignals == null) {
            return;
        }
        // Entries 8 and 9 colour the large dots for peakSignals 1 and -1; entry 10 colours the
        // small inner dot used for either troughSignals value.
        drawMarkers(g, peakSignals, troughSignals, highs, lows,
                seriesColors[8],
                seriesColors[9],
                seriesColors[10]);
    }

    @Override
    public void onUpdate() {
        this.lookback = 20;
        // Mode 3 turns on both signal sides in each pass.
        this.peakMode = 3;
        this.minBars = 2 * this.lookback;
        this.signalPeriod = 20;
        this.troughMode = 3;
        // Any exception thrown during the calculation leaves the indicator flagged empty instead
        // of passing the exception on.
        try {
            initMarker();
        } catch (Exception e) {
            this.empty = true;
        }
    }

    @Override
    public void onChanged(Object object) {
        // A null change clears the empty flag and skips recalculation.
        if (null == object) {
            this.empty = false;
            return;
        }
        initMarker();
        onDataChanged();
    }

    protected void initMarker() {
        // empty is true while the passes run. markPeaks sets it to false when it stops early, and
        // that is how this method knows to skip the trough pass.
        this.empty = true;
        this.barCount = dataSource.getSize();
        // Without enough bars the method returns before allocating anything, so signal arrays from
        // an earlier run are left in place.
        if (!(chart.hasData() && this.barCount > this.lookback && this.barCount > this.signalPeriod)) {
            this.empty = false;
            return;
        }
        this.highs = new double[this.barCount];
        this.lows = new double[this.barCount];
        this.closes = new double[this.barCount];
        for (int i = 0; i < this.barCount; i++) {
            this.closes[i] = dataSource.getBar(i).getClose();
            this.highs[i] = dataSource.getBar(i).getHigh();
            this.lows[i] = dataSource.getBar(i).getLow();
        }
        markPeaks();
        // False here means markPeaks found no moving average or fewer than 2 * lookback bars, so
        // troughs and the change notification are skipped.
        if (!this.empty) {
            return;
        }
        markTroughs();
        this.empty = false;
        onDataChanged();
    }

    @Override
    protected int[] measureRow(Graphics2D g, int row, int x, int width) {
        int[] result = super.measureRow(g, row, x, width);
        if (this.troughSignals == null) {
            return result;
        }
        // Slot i of labels and prices pairs with colors[i + 1], and colors[0] is the row's base
        // colour; slots whose signal is absent stay null. row indexes the signal arrays directly,
        // so it must be below barCount.
        String[] labels = new String[4];
        double[] prices = new double[4];
        Color[] colors = new Color[5];
        colors[0] = chart.getColor((short) 1);
        if (this.peakSignals[row] == -1) {
            labels[0] = decodeText("");
            prices[0] = this.lows[row];
            colors[1] = seriesColors[9];
        }
        if (this.peakSignals[row] == 1) {
            labels[1] = decodeText("");
            prices[1] = this.highs[row];
            colors[2] = seriesColors[8];
        }
        if (this.troughSignals[row] == -1) {
            labels[2] = decodeText("");
            prices[2] = this.lows[row];
            colors[3] = seriesColors[10];
        }
        if (this.troughSignals[row] == 1) {
            labels[3] = decodeText("");
            prices[3] = this.highs[row];
            colors[4] = seriesColors[10];
        }
        result[0] = drawSeriesLabel(g, result[0], result[1], 2, false, "", labels, prices, colors, 3);
        return result;
    }

    private void markPeaks() {
        int i = 0;
        int[] peaks = new int[this.barCount];
        int[] maxima = new int[this.barCount];
        int[] strengths = new int[this.barCount];
        this.peakSignals = new int[this.barCount];
        // With the default lookback of 20: checkRange = round(10.0) = 10, checkRange2 = 9, minGap
        // = 20 / 2 - 1 = 9, and minBars = 40.
        int checkRange = (int) Math.round(((double) this.lookback) / 2.0d);
        int checkRange2 = checkRange - 1;
        int minGap = (this.lookback / 2) - 1;
        int prevHighIndex = 0;
        int prevOffset = 0;
        int offset = 0;
        int prevSwingBar = 0;
        int swingBar = 0;
        int changeBar = 0;
        int peakMarkIdx = 0;
        int peakStrengthIdx = 0;
        double[] avg = MovingAverageIndicator3.movingAverage(this.closes, this.lookback);
        if (avg == null) {
            this.empty = false;
            return;
        }
        // distance of the lows from their moving average
        double[] ma5len = new double[this.barCount];
        // Each entry pairs the low taken checkRange bars back with the average read at bar -
        // lookback + 1. With lookback 20, bar 19 gives lows[9] - avg[0]. Bars before lookback - 1
        // hold 0.
        int bar = 0;
        while (bar < ma5len.length) {
            if (bar < this.lookback - 1) {
                ma5len[bar] = 0.0d;
            } else {
                ma5len[bar] = this.lows[bar - checkRange] - avg[(bar - this.lookback) + 1];
            }
            bar++;
        }
        // initMarker only checks for more than lookback bars, so this stricter minimum of twice
        // the lookback is enforced here.
        if (2 * this.lookback > ma5len.length) {
            this.empty = false;
            return;
        }
        for (bar = this.minBars; bar < ma5len.length; bar++) {
            // findHighIndex returns a distance back from bar, here between 9 and 19 with the
            // defaults, where the distance series has a local low.
            int highIndex = findHighIndex(1, ma5len, checkRange2, this.lookback, bar);
            // When the distance equals the previous one plus 1, it points at the same absolute bar
            // as on the last step, so it is not treated as a new low. offset then becomes the
            // absolute index of the low in lows, because ma5len at bar - highIndex was built from
            // lows at bar - highIndex - checkRange.
            if (highIndex != -1 && highIndex != prevHighIndex + 1 && bar > highIndex + checkRange) {
                offset = bar - (highIndex + checkRange);
                if (offset < this.minBars) {
                    offset = 0;
                }
            }
            prevHighIndex = highIndex;
            if (offset != prevOffset) {
                int found = 0;
                // Strictness is relaxed from checkRange2 neighbours per side down to 3, and only
                // the first success is kept, because found gates every later iteration.
                for (int ii = checkRange2; ii >= 3; ii--) {
                    if (found == 0) {
                        int single = findHighIndex(1, this.lows, ii, checkRange2 + checkRange2 + 2, offset + checkRange2 + 2);
                        if (single != -1) {
                            // The search started at offset + checkRange2 + 2, so adding bar minus
                            // that start turns a distance from the start into a distance from bar.
                            single += bar - offset - checkRange2 - 2;
                        }
                        int twice = findHighIndex(2, this.lows, ii, checkRange2 + checkRange2 + 2, offset + checkRange2 + 2);
                        if (twice != -1) {
                            twice += bar - offset - checkRange2 - 2;
                        }
                        int candidate;
                        // The second qualifying low is used only when it lands exactly on offset;
                        // otherwise the first one is used.
                        if (bar - twice != offset) {
                            candidate = single;
                        } else {
                            candidate = twice;
                        }
                        // swingBar becomes an absolute bar index, and it is accepted only when it
                        // lies at least minGap bars past the previous swing.
                        if (candidate != -1 && bar - candidate - prevSwingBar >= minGap) {
                            swingBar = bar - candidate;
                            found++;
                        }
                    }
                }
            }
            prevOffset = offset;
            if (swingBar != prevSwingBar) {
                changeBar = bar;
                int span = swingBar - prevSwingBar;
                int found = 0;
                // With the defaults a span of at least 29 bars triggers a search for an extra low
                // between the previous swing and the new one.
                if (span >= this.lookback + checkRange2) {
                    for (int ii = checkRange2; ii >= 3; ii--) {
                        if (found == 0) {
                            int maxIdAlg3 = findHighIndex(1, this.lows, ii, span - 2, swingBar - 1);
                            if (maxIdAlg3 != -1) {
                                maxIdAlg3 += bar - swingBar + 1;
                            }
                            if (maxIdAlg3 != -1 && bar - this.minBars - maxIdAlg3 - prevSwingBar >= minGap
                                    && swingBar - bar - this.minBars + maxIdAlg3 >= minGap) {
                                peakMarkIdx++;
                                maxima[peakMarkIdx] = maxIdAlg3;
                                span = maxima[peakMarkIdx] - maxima[peakMarkIdx - 1];
                                peakStrengthIdx++;
                                // strengths records the bar with the highest high over span - 1
                                // bars ending just before the newest maxima entry.
                                strengths[peakStrengthIdx] = indexOfMax(this.highs, span - 1, maxima[peakMarkIdx] - 1);
                                found++;
                            }
                        }
                    }
                }
            }
            // The new swing is recorded one bar after it changed, or on the last bar when the
            // change happened there. For example, with maxima of 50 then 80 the span is 30, and
            // indexOfMax(highs, 29, 79) scans bars 79 down to 51.
            if (bar == changeBar + 1 || (bar == changeBar && changeBar == this.highs.length - 1)) {
                peakMarkIdx++;
                maxima[peakMarkIdx] = swingBar;
                int span = maxima[peakMarkIdx] - maxima[peakMarkIdx - 1];
                peakStrengthIdx++;
                strengths[peakStrengthIdx] = indexOfMax(this.highs, span - 1, maxima[peakMarkIdx] - 1);
            }
            prevSwingBar = swingBar;
            // Output is staggered: one bar after a change the previous strength bar is emitted,
            // two bars after it the newest swing, and three bars after it the newest strength bar.
            // Negative values mark high bars and positive values mark swing bars.
            if ((this.peakMode == 1 || this.peakMode == 3) && peakMarkIdx >= 2) {
                if (bar == changeBar + 1) {
                    peaks[bar] = -strengths[peakStrengthIdx - 1];
                }
                if (bar == changeBar + 3) {
                    peaks[bar] = -strengths[peakStrengthIdx];
                }
            }
            if ((this.peakMode == 2 || this.peakMode == 3) && bar == changeBar + 2) {
                peaks[bar] = maxima[peakMarkIdx];
            }
            // Comparing with the previous bar's value stops the same target from being marked
            // again on consecutive bars. bar is always at least minBars, so bar - 1 is a valid
            // index.
            if ((this.peakMode == 1 || this.peakMode == 3) && peaks[bar] < 0 && peaks[bar] != peaks[bar - 1]) {
                this.peakSignals[Math.abs(peaks[bar])] = 1;
            }
            if ((this.peakMode == 2 || this.peakMode == 3) && peaks[bar] > 0 && peaks[bar] != peaks[bar - 1]) {
                this.peakSignals[Math.abs(peaks[bar])] = -1;
            }
        }
    }

    private void markTroughs() {
        double[] stochb = new double[this.barCount];
        this.troughSignals = new int[this.barCount];
        // Ka is half the signal period rounded and clamped to the range 6 to 10, so the default 20
        // gives 10 and windowLength is 12.
        int Ka = (int) Math.round(((double) this.signalPeriod) / 2.0d);
        if (Ka < 6) {
            Ka = 6;
        }
        if (Ka > 10) {
            Ka = 10;
        }
        int windowLength = Ka + 2;
        double stochaprev1 = 0.0d;
        double stocha2prev1 = 0.0d;
        double stochbprev1 = 0.0d;
        double stochb2 = 0.0d;
        double stoch2prev1 = 0.0d;
        double active = 0.0d;
        int[] peaksOsc = new int[this.barCount];
        int[] troughsOsc = new int[this.barCount];
        int peakStochb = 0;
        int troughStochb = 0;
        double stochitemmax = 0.0d;
        double stochitemmin = 0.0d;
        int newpeak = 0;
        int newtrough = 0;
        int tempPeak = 0;
        int tempTrough = 0;
        int peakCount = 0;
        int troughCount = 0;
        int[] peakBars = new int[this.barCount];
        int[] troughBars = new int[this.barCount];
        int peakMax = 0;
        int troughMin = 0;
        int peakMaxOf4 = 0;
        int troughMinOf4 = 0;
        for (int k = Ka - 1; k < this.dataSource.getSize(); k++) {
            // smoothed stochastic of the closes
            double itemMin = lastMinimum(this.lows, Ka, k);
            double stocha = this.closes[k] - itemMin;
            double dominador = lastMaximum(this.highs, Ka, k) - itemMin;
            double CH;
            // When the highs and lows span no range, the previous raw value is reused so that the
            // division never sees zero.
            if (dominador > 0.0d) {
                CH = (stocha / dominador) * 100.0d;
            } else {
                CH = stochaprev1;
            }
            if (k == Ka - 1) {
                stochb[k] = CH;
            } else {
                // Each step moves halfway toward the new raw value. For example, close 105 with
                // low 100 and high 110 gives 50, and a previous smoothed value of 40 becomes 45.
                stochb[k] = stochb[k - 1] + 0.5d * (CH - stochb[k - 1]);
            }
            stochaprev1 = CH;
            // The second stage needs Ka smoothed values, which exist back to Ka - 1, so it starts
            // when k - Ka + 1 reaches Ka - 1, that is at k = 2 * Ka - 2.
            if (k >= 2 * Ka - 2) {
                // stochastic of the smoothed stochastic
                double stocha2 = stochb[k] - lastMinimum(stochb, Ka, k);
                double dominador2 = lastMaximum(stochb, Ka, k) - lastMinimum(stochb, Ka, k);
                double CH2;
                if (dominador2 > 0.0d) {
                    CH2 = (stocha2 / dominador2) * 100.0d;
                } else {
                    CH2 = stocha2prev1;
                }
                double stochb3;
                if (k == 2 * Ka - 1) {
                    stochb3 = CH2;
                } else {
                    stochb3 = stochbprev1 + 0.5d * (CH2 - stochbprev1);
                }
                stocha2prev1 = CH2;
                // These three form a shift register: stochb2_stochb is the value two steps back,
                // stoch2prev1 the value one step back, and stochb2 the current one.
                double stochb2_stochb = stoch2prev1;
                stoch2prev1 = stochb2;
                stochb2 = stochb3;
                stochbprev1 = stochb3;
                // Nothing is tracked until the previous value first lies strictly between the two
                // levels; once set, active is never cleared.
                if (active < 1.0d && stoch2prev1 > LOW_LEVEL && stoch2prev1 < HIGH_LEVEL) {
                    active = 1.0d;
                }
                if (active == 1.0d) {
                    // peaksOsc carries forward the latest bar where the line fell below LOW_LEVEL,
                    // and troughsOsc the latest bar where it rose above HIGH_LEVEL.
                    if (stochb2 < LOW_LEVEL && stoch2prev1 >= LOW_LEVEL) {
                        peaksOsc[k] = k;
                    } else {
                        peaksOsc[k] = peaksOsc[k - 1];
                    }
                    if (stochb2 > HIGH_LEVEL && stoch2prev1 <= HIGH_LEVEL) {
                        troughsOsc[k] = k;
                    } else {
                        troughsOsc[k] = troughsOsc[k - 1];
                    }
                }
                if (active == 1.0d) {
                    // Within three bars after a dip bar is recorded, the first bar whose high
                    // exceeds that dip bar's high becomes tempPeak. This check runs before the dip
                    // update below, so it always uses the earlier dip.
                    if (peakStochb != 0 && k < peakStochb + 4 && newpeak == 0 && stochitemmax < this.highs[k]) {
                        tempPeak = k;
                        newpeak = 1;
                    }
                    // A dip is a previous value below LOW_LEVEL that is lower than both the value
                    // before it and the current value.
                    if (stoch2prev1 < LOW_LEVEL && stochb2 > stoch2prev1 && stoch2prev1 < stochb2_stochb
                            && (k < peakStochb + 1 && stochitemmax > this.highs[k] || k > peakStochb + 1)) {
                        peakStochb = k;
                        newpeak = 0;
                        stochitemmax = this.highs[k];
                    }
                    if (troughStochb != 0 && k < troughStochb + 4 && newtrough == 0 && stochitemmin > this.lows[k]) {
                        tempTrough = k;
                        newtrough = 1;
                    }
                    // This mirrors the dip test: a previous value above HIGH_LEVEL that is higher
                    // than both of its neighbours, which records the bar's low for the check
                    // above.
                    if (stoch2prev1 > HIGH_LEVEL && stochb2 < stoch2prev1 && stoch2prev1 > stochb2_stochb
                            && (k < troughStochb + 1 && stochitemmin < this.lows[k] || k > troughStochb + 1)) {
                        troughStochb = k;
                        newtrough = 0;
                        stochitemmin = this.lows[k];
                    }
                }
                // The distance range 3 to 4 tests only distance 3. highitem is 3 when lows[k - 3]
                // is not above lows[k - 6..k - 4] and is strictly below lows[k - 2..k]. lowitem is
                // the same test on highs for a local high, so each turn is confirmed three bars
                // after it.
                int highitem = findHighIndex(1, this.lows, 3, 4, k);
                int lowitem = findLowIndex(1, this.highs, 3, 4, k);
                if (highitem == 3) {
                    peakCount++;
                    peakBars[peakCount] = k - highitem;
                }
                if (lowitem == 3) {
                    troughCount++;
                    troughBars[troughCount] = k - lowitem;
                }
                if (k == tempPeak) {
                    peakMax = indexOfMin(this.lows, 4, k);
                }
                // peakMaxOf4 = 3 - j when the lowest low sits j bars before tempPeak. A low 2 bars
                // back gives 1, so the signal waits until k = tempPeak + 1, the bar on which that
                // low's three-bar confirmation completes.
                for (int j = 3; j >= 0; j--) {
                    if (peakMax == tempPeak - j) {
                        peakMaxOf4 = 3 - j;
                    }
                }
                if (k == tempTrough) {
                    troughMin = indexOfMax(this.highs, 4, k);
                }
                for (int j2 = 3; j2 >= 0; j2--) {
                    if (troughMin == tempTrough - j2) {
                        troughMinOf4 = 3 - j2;
                    }
                }
                // The latest confirmed local high is marked 1 only when it lies within
                // windowLength bars at or after the upward crossing recorded for its own bar.
                if ((this.troughMode == 1 || this.troughMode == 3) && tempTrough != 0 && k == tempTrough + troughMinOf4
                        && troughBars[troughCount] >= troughsOsc[troughBars[troughCount]]
                        && troughBars[troughCount] <= troughsOsc[troughBars[troughCount]] + windowLength - 1) {
                    this.troughSignals[troughBars[troughCount]] = 1;
                }
                // The lows side mirrors this: the latest confirmed local low is marked -1 when it
                // falls within windowLength bars of the downward crossing recorded for it.
                if ((this.troughMode == 2 || this.troughMode == 3) && tempPeak != 0 && k == tempPeak + peakMaxOf4
                        && peakBars[peakCount] >= peaksOsc[peakBars[peakCount]]
                        && peakBars[peakCount] <= peaksOsc[peakBars[peakCount]] + windowLength - 1) {
                    this.troughSignals[peakBars[peakCount]] = -1;
                }
            }
        }
    }

    /**
     * Despite its name, this finds a local low. It scans distances back from startAt, from minBars
     * up to maxBars - 1, and a value qualifies when it is not above any of the minBars older
     * values and is strictly below the minBars newer ones. It returns the distance of the
     * minFlags-th qualifying value, or -1 when there are too few or a window reaches before index
     * 0.
     */
    private int findHighIndex(int minFlags, double[] compares, int minBars, int maxBars, int startAt) {
        boolean found = false;
        double barHigh = 0.0d;
        int foundTimes = 0;
        int bar = minBars;
        while (bar < maxBars && !found) {
            barHigh = compares[startAt - bar];
            boolean isHigh = true;
            int prevBar = bar + 1;
            while (isHigh && prevBar - bar <= minBars) {
                if (startAt - prevBar < 0) {
                    return -1;
                }
                if (barHigh > compares[startAt - prevBar]) {
                    isHigh = false;
                }
                prevBar++;
            }
            int nextBar = bar - 1;
            while (isHigh && bar - nextBar <= minBars) {
                if (barHigh >= compares[startAt - nextBar]) {
                    isHigh = false;
                }
                nextBar--;
            }
            if (isHigh) {
                foundTimes++;
            }
            if (foundTimes >= minFlags) {
                found = true;
            }
            bar++;
        }
        if (found) {
            return (bar - 1);
        }
        return -1;
    }

    /**
     * This mirrors findHighIndex but finds a local high: a value qualifies when it is not below
     * any of the minBars older values and is strictly above the minBars newer ones.
     */
    private int findLowIndex(int minFlags, double[] compares, int minBars, int maxBars, int startAt) {
        boolean found = false;
        double barLow = 0.0d;
        int foundTimes = 0;
        int bar = minBars;
        while (bar < maxBars && !found) {
            barLow = compares[startAt - bar];
            boolean isLow = true;
            int prevBar = bar + 1;
            while (isLow && prevBar - bar <= minBars) {
                if (startAt - prevBar < 0) {
                    return -1;
                }
                if (barLow < compares[startAt - prevBar]) {
                    isLow = false;
                }
                prevBar++;
            }
            int nextBar = bar - 1;
            while (isLow && bar - nextBar <= minBars) {
                if (barLow <= compares[startAt - nextBar]) {
                    isLow = false;
                }
                nextBar--;
            }
            if (isLow) {
                foundTimes++;
            }
            if (foundTimes >= minFlags) {
                found = true;
            }
            bar++;
        }
        if (found) {
            return (bar - 1);
        }
        return -1;
    }

    /**
     * Scans the range indexes from offset downward. The strict comparison keeps the latest bar
     * among equal values, and a range of zero or less returns offset.
     */
    private int indexOfMax(double[] source, int range, int offset) {
        double maxval = Double.NEGATIVE_INFINITY;
        int maxdateform = offset;
        int i = offset;
        while (i > offset - range) {
            if (maxval < source[i]) {
                maxval = source[i];
                maxdateform = i;
            }
            i--;
        }
        return maxdateform;
    }

    /**
     * Same scan as indexOfMax but for the lowest value. With range 4 and offset 10 it checks
     * indexes 10, 9, 8 and 7.
     */
    private int indexOfMin(double[] source, int range, int offset) {
        double maxval = Double.POSITIVE_INFINITY;
        int maxdateform = offset;
        int i = offset;
        while (i > offset - range) {
            if (maxval > source[i]) {
                maxval = source[i];
                maxdateform = i;
            }
            i--;
        }
        return maxdateform;
    }

    /**
     * Returns negative infinity for a range of zero or less, because the loop body never runs.
     */
    private double lastMaximum(double[] source, int range, int offset) {
        double maxval = Double.NEGATIVE_INFINITY;
        int i = offset;
        while (i > offset - range) {
            if (maxval < source[i]) {
                maxval = source[i];
            }
            i--;
        }
        return maxval;
    }

    /**
     * Returns positive infinity for a range of zero or less.
     */
    private double lastMinimum(double[] source, int range, int offset) {
        double minval = Double.POSITIVE_INFINITY;
        int i = offset;
        while (i > offset - range) {
            if (minval > source[i]) {
                minval = source[i];
            }
            i--;
        }
        return minval;
    }

    private void drawMarkers(Graphics2D g, int[] peaks, int[] troughs, double[] highs, double[] lows, Color peakcolor, Color troughcolor, Color innercolor) {
        int drawVisibleItems = 0;
        // visibleItems is the data index matched with each chart item. It advances only on items
        // for which isGap returns true, and only those items are drawn.
        int visibleItems = this.firstIndex;
        int itemId = this.startIndex;
        while (!this.chart.isGap(itemId)) {
            itemId++;
        }
        double itemHalfWidth = this.chart.getItemWidth(itemId) / 2.0d;
        // Starting half an item to the left lets each step add one half-width to reach the item's
        // centre, then the other half plus padding to reach the next item.
        double xCoord = ((double) getPixelX(itemId)) - itemHalfWidth;
        while (itemId < this.endIndex) {
            double itemHalfWidth2 = this.chart.getItemWidth(itemId) / 2.0d;
            xCoord += itemHalfWidth2;
            int xi = (int) xCoord;
            if (this.chart.isGap(itemId)) {
                double highi = highs[visibleItems];
                double lowi = lows[visibleItems];
                if (peaks[visibleItems] == 1 || troughs[visibleItems] == 1) {
                    int yi = valueToY(highi);
                    if (peaks[visibleItems] == 1) {
                        g.setColor(peakcolor);
                        // The small inner dot shares the big dot's centre at the high's y value.
                        g.fillOval(xi - 5, yi - 5, 10, 10);
                    }
                    if (troughs[visibleItems] == 1) {
                        g.setColor(innercolor);
                        g.fillOval(xi - 3, yi - 3, 6, 6);
                    }
                }
                if (peaks[visibleItems] == -1 || troughs[visibleItems] == -1) {
                    int yi2 = valueToY(lowi);
                    if (peaks[visibleItems] == -1) {
                        g.setColor(troughcolor);
                        // Below the bar, both dots are centred one pixel under the low's y value:
                        // y - 4 + 5 for the big dot and y - 2 + 3 for the small one.
                        g.fillOval(xi - 5, yi2 - 4, 10, 10);
                    }
                    if (troughs[visibleItems] == -1) {
                        g.setColor(innercolor);
                        g.fillOval(xi - 3, yi2 - 2, 6, 6);
                    }
                }
                visibleItems++;
            }
            xCoord += itemHalfWidth2 + ((double) this.chart.getPadding());
            itemId++;
        }
    }

    @Override
    public void initColors() {
        // Entries 8, 9 and 10 are the marker colours and are the only ones that setData replaces.
        this.seriesColors = new Color[]{
                this.chart.getColor((short) 110), this.chart.getColor((short) 6),
                this.chart.getColor((short) 111), this.chart.getColor((short) 8),
                this.chart.getColor((short) 9), this.chart.getColor((short) 101),
                this.chart.getColor((short) 113), this.chart.getColor((short) 114),
                this.chart.getColor((short) 98), this.chart.getColor((short) 99),
                this.chart.getColor((short) 100)};
        if (this.popupWindow == null) {
            return;
        }
        this.popupWindow.refresh();
    }

    @Override
    public Vector getSubItems() {
        Vector items = super.getSubItems();
        // setData reads these five entries back in this order, starting at position 15, so the
        // order here and there must stay aligned.
        items.addElement(new ParamDescriptor(this.formatter.getText(LabelKeys.PEAK_LABEL), new ColorProperty(this.chart.getColor((short) 98), true), new ColorProperty(this.seriesColors[8], true)));
        items.addElement(new ParamDescriptor(this.formatter.getText(LabelKeys.TROUGH_LABEL), new ColorProperty(this.chart.getColor((short) 99), true), new ColorProperty(this.seriesColors[9], true)));
        items.addElement(new ParamDescriptor(this.formatter.getText(LabelKeys.MARKER_LABEL), new ColorProperty(this.chart.getColor((short) 100), true), new ColorProperty(this.seriesColors[10], true)));
        items.addElement(new ParamDescriptor(this.formatter.getText(LabelKeys.LOOKBACK_LABEL), new IntRange(20, 2, Integer.MAX_VALUE), new IntRange(this.lookback, 2, Integer.MAX_VALUE)));
        // Despite its label, this entry carries peakMode, with default 3 and current value both
        // limited to 1 to 3.
        items.addElement(new ParamDescriptor(this.formatter.getText(LabelKeys.SIGNAL_PERIOD_LABEL), new IntRange(3, 1, 3), new IntRange(this.peakMode, 1, 3)));
        return items;
    }

    @Override
    public void setData(Vector data) {
        super.setData(data);
        int i = 15;
        this.seriesColors[8] = ParamDescriptor.getColor(data, i);
        this.seriesColors[9] = ParamDescriptor.getColor(data, i + 1);
        this.seriesColors[10] = ParamDescriptor.getColor(data, i + 2);
        this.lookback = ParamDescriptor.getInt(data, i + 3);
        this.peakMode = ParamDescriptor.getInt(data, i + 4);
        // Only lookback and peakMode are user settings; signalPeriod and troughMode follow them.
        this.signalPeriod = this.lookback;
        this.troughMode = this.peakMode;
        this.minBars = 2 * this.lookback;
        initMarker();
    }

    @Override
    protected HashMap buildState() {
        // Only lookback and peakMode are saved, because restoreState rebuilds the other settings
        // from them.
        HashMap data = new HashMap<>();
        data.put(ChartKeys.settingCode20000, new Integer(this.lookback));
        data.put(ChartKeys.settingCode20001, new Integer(this.peakMode));
        data.put(ChartKeys.settingCode20002, super.buildState());
        return data;
    }

    @Override
    protected void restoreState(HashMap data) {
        this.lookback = (int) ((Integer) data.get(ChartKeys.settingCode20000)).intValue();
        this.peakMode = (int) ((Integer) data.get(ChartKeys.settingCode20001)).intValue();
        this.signalPeriod = this.lookback;
        this.troughMode = this.peakMode;
        // minBars must be set before initMarker runs, because markPeaks starts scanning at it.
        this.minBars = 2 * this.lookback;
        super.restoreState((HashMap) data.get(ChartKeys.settingCode20002));
        initMarker();
    }

    private static String decodeText(String s) {
        // Each character is XORed with one of five fixed characters, chosen by its position modulo
        // 5. Applying the method twice returns the input.
        char[] ch = s.toCharArray();
        int length = ch.length;
        for (int i = 0; i < length; i++) {
            char c = ch[i];
            ch[i] = (char) (c ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 == 3 ? 'W' : 'f' : '\u0011' : '\u0016' : '\u0010'));
        }
        return new String(ch);
    }
}
