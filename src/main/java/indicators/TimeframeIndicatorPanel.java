/*
 * Drives a chart indicator that keeps up to four CalendarForecast calculators, one per slot, and
 * chooses which slots are active from the chart's bar interval. onChanged builds or feeds the
 * calculators from the open, high, low and close datasets plus a dataset of bar timestamps. It
 * also records, for each slot, the chart index where that slot's output begins. paintData,
 * measureRow, getRowAt and getDataRange then read seven output series per active slot, shifted by
 * that offset. Period choices and colours pass in and out through setData and getSubItems, which
 * share one index order, and through buildState and restoreState.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;

public class TimeframeIndicatorPanel extends BaseIndicator {

    /**
     * Period lengths grouped by row: row 0 serves intervals not matched in selectPeriods, row 1
     * the daily interval, row 2 the weekly interval and row 3 the 29-day interval; -1 marks a
     * disabled entry.
     */
    private int[][] periods;
    /**
     * Has the same layout as periods but is only filled in initialize; getSubItems reports these
     * values as each setting's default.
     */
    private int[][] defaultPeriods;
    private String[] labels;
    /**
     * Holds the bar interval seen by the last non-null event and starts at -1, so the first event
     * always resets and reselects the periods.
     */
    private int lastTimeframe;
    /**
     * Counts the upper/lower line pairs drawn besides the base line; legend and tooltip value
     * arrays hold 1 + 2 * pairCount entries.
     */
    private int pairCount = 3;
    /**
     * Holds, per slot, the chart index where the calculator's output begins; output index = chart
     * index - offset.
     */
    private int[] offsets;
    /**
     * Holds the period used by each of the four slots, or -1 when a slot is inactive; calculators,
     * offsets and labels use the same indices.
     */
    private int[] activePeriods;

    public TimeframeIndicatorPanel(ChartContext chartContext) {
        super(chartContext, 44);
        initColors();
        lastTimeframe = -1;
        initialize();
    }

    @Override
    protected void onChanged(Object event) {
        // A null event only clears the empty flag and recalculates nothing.
        if (event == null) {
            empty = false;
        } else {
            empty = true;
            // A change of bar interval restores the default periods and picks new active slots,
            // which discards any choices made through setData or restoreState.
            if (lastTimeframe != chart.getInterval()) {
                if (popupWindow != null) {
                    popupWindow.refresh();
                }
                resetPeriods();
                selectPeriods();
                lastTimeframe = chart.getInterval();
            }

            // If any active slot lacks a calculator, every active slot is rebuilt from the full
            // series, whatever the event was.
            if (!allDatasetsReady()) {
                Dataset open = dataSource.getDataset(0);
                Dataset high = dataSource.getDataset(1);
                Dataset low = dataSource.getDataset(2);
                Dataset close = dataSource.getDataset(3);
                calculators = new Calculator[activePeriods.length];

                for (int i = 0; i < activePeriods.length; i++) {
                    if (activePeriods[i] == -1) {
                        continue;
                    }
                    calculators[i] = new CalendarForecast(
                            new Dataset[]{open, high, low, close, toDataset()},
                            activePeriods[i],
                            Calendar.getInstance(chart.getDataSource().getTimeZone()));
                    // The first value of the eighth output series is taken as the chart index
                    // where this calculator's output starts.
                    offsets[i] = (int) calculators[i].getData()[7].get(0);
                }
            } else if (event.equals(Series.EVENT_RESET)) {
                Dataset open = dataSource.getDataset(0);
                Dataset high = dataSource.getDataset(1);
                Dataset low = dataSource.getDataset(2);
                Dataset close = dataSource.getDataset(3);
                calculators = new Calculator[activePeriods.length];

                for (int i = 0; i < activePeriods.length; i++) {
                    if (activePeriods[i] == -1) {
                        continue;
                    }
                    if (calculators[i] == null) {
                        calculators[i] = new CalendarForecast(
                                new Dataset[]{open, high, low, close, toDataset()},
                                activePeriods[i],
                                Calendar.getInstance(chart.getDataSource().getTimeZone()));
                    } else {
                        ((CalendarForecast) calculators[i])
                                .initialize(new Dataset[]{open, high, low, close, toDataset()},
                                        Calendar.getInstance(chart.getDataSource().getTimeZone()));
                    }
                    offsets[i] = (int) calculators[i].getData()[7].get(0);
                }
            } else if (event.equals(Series.EVENT_NEW_BAR)) {
                // A new bar is appended to each calculator as its OHLC values plus timestamp; the
                // update branch below replaces the last bar instead.
                Bar bar = dataSource.getBar(dataSource.getSize() - 1);
                for (int i = 0; i < activePeriods.length; i++) {
                    if (activePeriods[i] == -1) {
                        continue;
                    }
                    ((CalendarForecast) calculators[i]).addTimedData(
                            new double[]{bar.getOpen(), bar.getHigh(), bar.getLow(), bar.getClose()},
                            new Long(bar.getTimeMillis()));
                    offsets[i] = (int) calculators[i].getData()[7].get(0);
                }
            } else if (event.equals(Series.EVENT_UPDATE)) {
                Bar bar = dataSource.getBar(dataSource.getSize() - 1);
                for (int i = 0; i < activePeriods.length; i++) {
                    if (activePeriods[i] == -1) {
                        continue;
                    }
                    ((CalendarForecast) calculators[i]).replaceTimedData(
                            new double[]{bar.getOpen(), bar.getHigh(), bar.getLow(), bar.getClose()},
                            new Long(bar.getTimeMillis()));
                    offsets[i] = (int) calculators[i].getData()[7].get(0);
                }
            }

            // Stays empty while no active calculator is ready
            empty = (activePeriods[0] == -1 || !calculators[0].isReady())
                    && (activePeriods[1] == -1 || !calculators[1].isReady())
                    && (activePeriods[2] == -1 || !calculators[2].isReady())
                    && (activePeriods[3] == -1 || !calculators[3].isReady());
            onDataChanged();
        }
    }

    /**
     * Returns true only when the calculator array exists and every active slot has a calculator;
     * inactive slots may stay null.
     */
    @Override
    protected boolean allDatasetsReady() {
        if (calculators == null) {
            return false;
        }
        for (int i = 0; i < calculators.length; i++) {
            if (calculators[i] == null && activePeriods[i] != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears all slots, then enables the slots for the chart's interval from the matching periods
     * row. With default periods on a daily chart, periods[1] is {-1, 2, -1}, so activePeriods
     * becomes {-1, -1, 2, -1} and only slot 2 is computed. The slot index picks the legend label.
     */
    private void selectPeriods() {
        for (int i = 0; i < activePeriods.length; i++) {
            activePeriods[i] = -1;
        }
        switch (chart.getInterval()) {
            case 86400: // one day in seconds
                activePeriods[1] = periods[1][0];
                activePeriods[2] = periods[1][1];
                activePeriods[3] = periods[1][2];
                break;
            case 604800: // one week in seconds
                activePeriods[2] = periods[2][0];
                activePeriods[3] = periods[2][1];
                break;
            case 2505600: // 29 days in seconds
                activePeriods[3] = periods[3][0];
                break;
            default:
                activePeriods[0] = periods[0][0];
                break;
        }
    }

    /**
     * Builds the fifth calculator input, which holds each bar's time in milliseconds, one entry
     * per bar in order.
     */
    private Dataset toDataset() {
        Dataset timestamps = new Dataset(dataSource.getSize());
        for (int i = 0; i < dataSource.getSize(); i++) {
            timestamps.add(dataSource.getBar(i).getTimeMillis());
        }
        return timestamps;
    }

    @Override
    protected void drawGrid(Graphics2D g) {
    }

    /**
     * Draws one legend row per active slot and moves originY down by rowHeight after each row. It
     * then steps back one row, so the returned position is the top of the last row drawn. With no
     * data or no active slot, only the title row is drawn and the origin is returned unchanged.
     */
    @Override
    protected int[] measureRow(Graphics2D g, int x, int originX, int originY) {
        String label = formatter.getText(LabelKeys.INDICATOR_TITLE);
        String[] subLabels = new String[1 + pairCount * 2];
        double[] values = new double[1 + pairCount * 2];
        Color[] colors = new Color[2 + pairCount * 2];
        colors[0] = chart.getColor((short) 1);

        if (empty || (activePeriods[0] == -1
                && activePeriods[1] == -1
                && activePeriods[2] == -1
                && activePeriods[3] == -1)) {
            drawSeriesLabel(g, originX, originY, label, subLabels, values, colors, 3);
            return new int[]{originX, originY};
        }

        for (int i = 0; i < activePeriods.length; i++) {
            if (activePeriods[i] == -1) {
                continue;
            }
            // Reorders the calculator outputs so that index 0 is the base line and pair j sits at
            // indices 2j-1 and 2j, taken from outputs 1 and 4, 2 and 5, and 3 and 6; getDataRange
            // and getRowAt use the same order.
            Dataset[] seriesData = new Dataset[7];
            seriesData[0] = calculators[i].getData()[0];
            seriesData[1] = calculators[i].getData()[1];
            seriesData[2] = calculators[i].getData()[4];
            seriesData[3] = calculators[i].getData()[2];
            seriesData[4] = calculators[i].getData()[5];
            seriesData[5] = calculators[i].getData()[3];
            seriesData[6] = calculators[i].getData()[6];

            String[] rowLabels = new String[1 + pairCount * 2];
            double[] rowValues = new double[1 + pairCount * 2];
            Color[] rowColors = new Color[2 + pairCount * 2];

            // Values exist only from the slot's offset onward; before it, the row is drawn with
            // its arrays left at their default values.
            if (x >= offsets[i] && seriesData[0] != null) {
                rowLabels[0] = "";
                rowValues[0] = seriesData[0].get(x - offsets[i]);
                rowColors[1] = seriesColors[0];
                // Both values of pair j share seriesColors[j]; colour indices run one ahead of
                // value indices because colour slot 0 precedes the values.
                for (int j = 1; j <= pairCount; j++) {
                    rowLabels[j * 2 - 1] = "" + j;
                    rowValues[j * 2 - 1] = seriesData[j * 2 - 1].get(x - offsets[i]);
                    rowColors[j * 2] = seriesColors[j];
                    rowLabels[j * 2] = "" + j;
                    rowValues[j * 2] = seriesData[j * 2].get(x - offsets[i]);
                    rowColors[j * 2 + 1] = seriesColors[j];
                }
            }
            drawSeriesLabel(g, originX, originY, label + xorTransform("") + labels[i],
                    rowLabels, rowValues, rowColors, 3);
            originY += rowHeight;
        }
        originY -= rowHeight;
        return new int[]{originX, originY};
    }

    /**
     * Scans the visible bars firstIndex..lastIndex-1 of every active slot, shifted by that slot's
     * offset, and returns {min, max} over the seven series. The inner loop stops at the first
     * series too short for index j. If nothing is scanned, the result stays {Double.MAX_VALUE,
     * negative infinity}.
     */
    @Override
    public double[] getDataRange() {
        double[] range = {Double.MAX_VALUE, Double.NEGATIVE_INFINITY};
        for (int i = 0; i < calculators.length; i++) {
            if (activePeriods[i] == -1) {
                continue;
            }
            Dataset[] seriesData = new Dataset[7];
            seriesData[0] = calculators[i].getData()[0];
            seriesData[1] = calculators[i].getData()[1];
            seriesData[2] = calculators[i].getData()[4];
            seriesData[3] = calculators[i].getData()[2];
            seriesData[4] = calculators[i].getData()[5];
            seriesData[5] = calculators[i].getData()[3];
            seriesData[6] = calculators[i].getData()[6];

            if (seriesData[0] == null) {
                continue;
            }
            for (int j = firstIndex - offsets[i]; j < lastIndex - offsets[i]; j++) {
                if (j < 0) {
                    continue;
                }
                for (int k = 0; k < seriesData.length && j < seriesData[k].size(); k++) {
                    if (range[0] > seriesData[k].get(j)) {
                        range[0] = seriesData[k].get(j);
                    }
                    if (range[1] < seriesData[k].get(j)) {
                        range[1] = seriesData[k].get(j);
                    }
                }
            }
        }
        // In MODE_NONE the bounds are returned as natural logarithms, matching drawStepLine, which
        // logs each value before valueToY in that mode.
        if (chart.getMode() == ChartContext.MODE_NONE) {
            range[0] = Math.log(range[0]);
            range[1] = Math.log(range[1]);
        }
        return range;
    }

    @Override
    protected void paintData(Graphics2D g) {
        for (int i = 0; i < activePeriods.length; i++) {
            if (activePeriods[i] == -1 || calculators[i].getData() == null) {
                continue;
            }
            // The base line uses seriesColors[0], and the upper and lower series of each pair
            // share one colour.
            drawStepLine(g, calculators[i].getData()[0], offsets[i], seriesColors[0]);
            drawStepLine(g, calculators[i].getData()[1], offsets[i], seriesColors[1]);
            drawStepLine(g, calculators[i].getData()[4], offsets[i], seriesColors[1]);
            drawStepLine(g, calculators[i].getData()[2], offsets[i], seriesColors[2]);
            drawStepLine(g, calculators[i].getData()[5], offsets[i], seriesColors[2]);
            drawStepLine(g, calculators[i].getData()[3], offsets[i], seriesColors[3]);
            drawStepLine(g, calculators[i].getData()[6], offsets[i], seriesColors[3]);
        }
    }

    /**
     * Draws a series as horizontal steps. A segment is emitted only when the value changes,
     * running from where the previous value began to one pixel before the current position, and a
     * final segment closes the run at the last position. chartIdx walks chart positions, while
     * timeIdx advances only at positions where chart.isGap is true.
     */
    private void drawStepLine(Graphics2D g, Dataset data, int offset, Color color) {
        if (data == null) {
            return;
        }

        // Starts one bar before the visible range so the first step enters from the left, but
        // never before the series has data.
        int startIdx = firstIndex - 1 < offset ? offset : firstIndex - 1;
        int endIdx = lastIndex + 1 < dataSource.getSize() ? endIndex + 1 : endIndex;

        int timeIdx = 0;
        int chartIdx = 0;
        // Advances chartIdx until startIdx positions with isGap true have been passed, which
        // locates the chart position that matches data index startIdx.
        while (timeIdx < startIdx) {
            if (chart.isGap(chartIdx)) {
                timeIdx++;
            }
            chartIdx++;
        }

        int lastX = 0;
        double lastValue = Double.NaN;
        // Seeds the first step at the start position when it holds a value; otherwise the first
        // such position in the main loop seeds it through the NaN check.
        if (chart.isGap(chartIdx)) {
            lastX = getPixelX(chartIdx);
            lastValue = data.get(timeIdx - offset);
            timeIdx++;
            chartIdx++;
        }

        g.setColor(color);
        while (chartIdx < endIdx) {
            if (chart.isGap(chartIdx)) {
                // Returns once the series runs out of values, before the closing segment would be
                // drawn.
                if (timeIdx - offset >= data.size()) {
                    return;
                }
                if (Double.isNaN(lastValue)) {
                    lastX = getPixelX(chartIdx);
                    lastValue = data.get(timeIdx - offset);
                }
                if (lastValue != data.get(timeIdx - offset)) {
                    int y = (chart.getMode() == ChartContext.MODE_NONE)
                            ? valueToY(Math.log(lastValue)) : valueToY(lastValue);
                    int nextX = getPixelX(chartIdx) - 1;
                    g.drawLine(lastX, y, nextX, y);
                    lastX = nextX + 1;
                    lastValue = data.get(timeIdx - offset);
                }
                timeIdx++;
            }
            // At the last position the pending value is drawn up to that pixel, so the final step
            // is not lost.
            if (chartIdx == endIdx - 1) {
                int y = (chart.getMode() == ChartContext.MODE_NONE)
                        ? valueToY(Math.log(lastValue)) : valueToY(lastValue);
                g.drawLine(lastX, y, getPixelX(chartIdx), y);
            }
            chartIdx++;
        }
    }

    /**
     * Allocates the four slots and sets both the default and the current periods (row 0: 6; row 1:
     * -1, 2, -1; row 2: 2, -1; row 3: 1). It then loads the slot labels, selects the slots and
     * runs a reset, so the calculators are built during construction.
     */
    public void initialize() {
        periods = new int[4][];
        defaultPeriods = new int[4][];
        labels = new String[4];
        offsets = new int[4];
        activePeriods = new int[4];

        defaultPeriods[0] = new int[1];
        defaultPeriods[1] = new int[3];
        defaultPeriods[2] = new int[2];
        defaultPeriods[3] = new int[1];
        defaultPeriods[3][0] = 1;
        defaultPeriods[2][0] = 2;
        defaultPeriods[2][1] = -1;
        defaultPeriods[1][0] = -1;
        defaultPeriods[1][1] = 2;
        defaultPeriods[1][2] = -1;
        defaultPeriods[0][0] = 6;

        resetPeriods();
        labels[0] = formatter.getText(LabelKeys.SIX_PERIODS);
        labels[1] = formatter.getText(LabelKeys.THREE_PERIODS);
        labels[2] = formatter.getText(LabelKeys.TWO_PERIODS);
        labels[3] = formatter.getText(LabelKeys.ONE_PERIOD);

        selectPeriods();
        onChanged(Series.EVENT_RESET);
    }

    /**
     * Restores periods to the values initialize gives defaultPeriods, using fresh arrays so the
     * row lengths are 1, 3, 2 and 1 again even after restoreState.
     */
    private void resetPeriods() {
        periods[0] = new int[1];
        periods[1] = new int[3];
        periods[2] = new int[2];
        periods[3] = new int[1];
        periods[3][0] = 1;
        periods[2][0] = 2;
        periods[2][1] = -1;
        periods[1][0] = -1;
        periods[1][1] = 2;
        periods[1][2] = -1;
        periods[0][0] = 6;
    }

    @Override
    protected void onDataChanged() {
    }

    @Override
    public void initColors() {
        // Colours 92 to 95 are also reported as the colour defaults in getSubItems; an open popup
        // is refreshed to show the new colours.
        seriesColors = new Color[]{
                chart.getColor((short) 92),
                chart.getColor((short) 93),
                chart.getColor((short) 94),
                chart.getColor((short) 95)};
        if (popupWindow != null) {
            popupWindow.refresh();
        }
    }

    @Override
    public void setData(Vector settings) {
        // Reads the settings in the order getSubItems writes them. Entries 0 to 6 are on/off
        // flags, turned into period lengths 1, 2, 1, 3, 2, 1 and 6 or into -1, and entries 7 to 10
        // are the four colours.
        periods[3][0] = ParamDescriptor.getBoolean(settings, 0) ? 1 : -1;
        periods[2][0] = ParamDescriptor.getBoolean(settings, 1) ? 2 : -1;
        periods[2][1] = ParamDescriptor.getBoolean(settings, 2) ? 1 : -1;
        periods[1][0] = ParamDescriptor.getBoolean(settings, 3) ? 3 : -1;
        periods[1][1] = ParamDescriptor.getBoolean(settings, 4) ? 2 : -1;
        periods[1][2] = ParamDescriptor.getBoolean(settings, 5) ? 1 : -1;
        periods[0][0] = ParamDescriptor.getBoolean(settings, 6) ? 6 : -1;
        seriesColors[0] = ParamDescriptor.getColor(settings, 7);
        seriesColors[1] = ParamDescriptor.getColor(settings, 8);
        seriesColors[2] = ParamDescriptor.getColor(settings, 9);
        seriesColors[3] = ParamDescriptor.getColor(settings, 10);
        selectPeriods();
        onChanged(Series.EVENT_RESET);
    }

    @Override
    public Vector getSubItems() {
        // Each entry carries a default value and a current value, and a flag counts as on when the
        // stored period equals the length setData writes for it. Reordering these entries
        // therefore needs the same change in setData.
        Vector settings = new Vector();
        settings.addElement(new ParamDescriptor(formatter.getText(LabelKeys.ONE_PERIOD),
                BooleanValue.of(defaultPeriods[3][0] == 1), BooleanValue.of(periods[3][0] == 1)));
        settings.addElement(new ParamDescriptor(formatter.getText(LabelKeys.TWO_PERIODS),
                BooleanValue.of(defaultPeriods[2][0] == 2), BooleanValue.of(periods[2][0] == 2)));
        settings.addElement(new ParamDescriptor(formatter.getText(LabelKeys.ONE_PERIOD),
                BooleanValue.of(defaultPeriods[2][1] == 1), BooleanValue.of(periods[2][1] == 1)));
        settings.addElement(new ParamDescriptor(formatter.getText(LabelKeys.THREE_PERIODS),
                BooleanValue.of(defaultPeriods[1][0] == 3), BooleanValue.of(periods[1][0] == 3)));
        settings.addElement(new ParamDescriptor(formatter.getText(LabelKeys.TWO_PERIODS),
                BooleanValue.of(defaultPeriods[1][1] == 2), BooleanValue.of(periods[1][1] == 2)));
        settings.addElement(new ParamDescriptor(formatter.getText(LabelKeys.ONE_PERIOD),
                BooleanValue.of(defaultPeriods[1][2] == 1), BooleanValue.of(periods[1][2] == 1)));
        settings.addElement(new ParamDescriptor(formatter.getText(LabelKeys.SIX_PERIODS),
                BooleanValue.of(defaultPeriods[0][0] == 6), BooleanValue.of(periods[0][0] == 6)));
        settings.addElement(new ParamDescriptor(formatter.getText(LabelKeys.BASE_LINE_COLOR),
                new ColorProperty(chart.getColor((short) 92), true),
                new ColorProperty(seriesColors[0], true)));
        settings.addElement(new ParamDescriptor(formatter.getText(LabelKeys.FIRST_PAIR_COLOR),
                new ColorProperty(chart.getColor((short) 93), true),
                new ColorProperty(seriesColors[1], true)));
        settings.addElement(new ParamDescriptor(formatter.getText(LabelKeys.SECOND_PAIR_COLOR),
                new ColorProperty(chart.getColor((short) 94), true),
                new ColorProperty(seriesColors[2], true)));
        settings.addElement(new ParamDescriptor(formatter.getText(LabelKeys.THIRD_PAIR_COLOR),
                new ColorProperty(chart.getColor((short) 95), true),
                new ColorProperty(seriesColors[3], true)));
        return settings;
    }

    @Override
    public void showPopup(BaseIndicator indicator, boolean buttonsToggle) {
        // The options dialog is created once and reused; later calls only update its buttons and
        // background before showing it.
        if (popupWindow == null) {
            popupWindow = new OptionsPanelBuilder(getParentFrame(), this, indicator, getSubItems());
        }
        popupWindow.setButtonsVisible(buttonsToggle);
        popupWindow.setBackground(chart.getBackgroundColor());
        popupWindow.setVisible(true);
    }

    @Override
    protected JDialog getPopupDialog(BaseIndicator indicator) {
        // Returns the shared dialog, refreshed if needed, with its buttons shown when the chart
        // hides tooltips.
        if (popupWindow == null) {
            popupWindow = new OptionsPanelBuilder(getParentFrame(), this, indicator, getSubItems());
        }
        popupWindow.refreshIfDirty();
        popupWindow.setButtonsVisible(chart.isTooltipHidden());
        return popupWindow;
    }

    @Override
    protected HashMap buildState() {
        // Saves periods as one list of Integers per row, keeping each row's length, and saves the
        // colours as a list.
        HashMap state = new HashMap();
        ArrayList periodsList = new ArrayList();
        for (int i = 0; i < periods.length; i++) {
            ArrayList subList = new ArrayList();
            for (int j = 0; j < periods[i].length; j++) {
                subList.add(new Integer(periods[i][j]));
            }
            periodsList.add(subList);
        }
        state.put(ConfigKeys.settingCode20000, periodsList);
        state.put(ConfigKeys.settingCode20001, Arrays.asList(seriesColors));
        return state;
    }

    @Override
    protected void restoreState(HashMap state) {
        // Rebuilds periods from the saved lists, so the row count and row lengths come from the
        // state; selectPeriods then indexes rows 0 to 3 by the lengths it expects. The colours are
        // converted back and the calculators rebuilt.
        List periodsList = (List) state.get(ConfigKeys.settingCode20000);
        List subList = (List) periodsList.get(0);
        periods = new int[periodsList.size()][];
        for (int i = 0; i < periodsList.size(); i++) {
            List sub = (List) periodsList.get(i);
            periods[i] = new int[sub.size()];
            for (int j = 0; j < sub.size(); j++) {
                periods[i][j] = ((Integer) sub.get(j)).intValue();
            }
        }
        seriesColors = toColorArray(state.get(ConfigKeys.settingCode20001));
        selectPeriods();
        onChanged(Series.EVENT_RESET);
    }

    @Override
    public PlotPoint getRowAt(int x) {
        // Returns null while empty. Every active slot writes into the same arrays, so the returned
        // point carries the values of the highest-numbered active slot. Values become NaN where x
        // lies before that slot's offset or where the slot has no base series.
        if (empty) {
            return null;
        }
        String label = formatter.getText(LabelKeys.INDICATOR_TITLE);
        String[] subLabels = new String[1 + pairCount * 2];
        double[] values = new double[1 + pairCount * 2];
        Color[] colors = new Color[2 + pairCount * 2];
        colors[0] = chart.getColor((short) 1);

        for (int i = 0; i < activePeriods.length; i++) {
            if (activePeriods[i] == -1) {
                continue;
            }
            Dataset[] seriesData = new Dataset[7];
            seriesData[0] = calculators[i].getData()[0];
            seriesData[1] = calculators[i].getData()[1];
            seriesData[2] = calculators[i].getData()[4];
            seriesData[3] = calculators[i].getData()[2];
            seriesData[4] = calculators[i].getData()[5];
            seriesData[5] = calculators[i].getData()[3];
            seriesData[6] = calculators[i].getData()[6];

            subLabels[0] = xorTransform("");
            values[0] = seriesData[0] == null ? Double.NaN : seriesData[0].get(x - offsets[i]);
            colors[1] = seriesColors[0];
            for (int j = 1; j <= pairCount; j++) {
                subLabels[j * 2 - 1] = "" + j + " ";
                values[j * 2 - 1] = seriesData[0] == null ? Double.NaN : seriesData[j * 2 - 1].get(x - offsets[i]);
                colors[j * 2] = seriesColors[j];
                subLabels[j * 2] = "" + j + " ";
                values[j * 2] = seriesData[0] == null ? Double.NaN : seriesData[j * 2].get(x - offsets[i]);
                colors[j * 2 + 1] = seriesColors[j];
            }

            if (x < offsets[i] || seriesData[0] == null) {
                values[0] = Double.NaN;
                for (int j = 1; j <= pairCount; j++) {
                    values[j * 2 - 1] = Double.NaN;
                    values[j * 2] = Double.NaN;
                }
            }
        }
        return new PlotPoint(label, subLabels, formatLabels(values, 3), colors);
    }

    @Override
    protected int getRowHeight() {
        // Gives one rowHeight per active slot, with a minimum of one row: three active slots give
        // 4 rows minus 1, which is 3 rows, and none gives 1.
        int totalHeight = rowHeight;
        for (int i = 0; i < activePeriods.length; i++) {
            if (activePeriods[i] == -1) {
                continue;
            }
            totalHeight += rowHeight;
        }
        if (totalHeight > rowHeight) {
            totalHeight -= rowHeight;
        }
        return totalHeight;
    }

    /**
     * XORs each character with a mask that repeats every five positions, so the length is
     * unchanged and applying the method twice returns the input.
     */
    private static String xorTransform(String s) {
        char[] chars = s.toCharArray();
        int mask = 0;
        for (int i = 0; i < chars.length; i++) {
            int idx = i % 5;
            switch (idx) {
                case 0:
                    mask = 0x13;
                    break;
                case 1:
                    mask = 0x12;
                    break;
                case 2:
                    mask = 0x48;
                    break;
                case 3:
                    mask = 0x34;
                    break;
                default:
                    mask = 0x3E;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars);
    }
}
