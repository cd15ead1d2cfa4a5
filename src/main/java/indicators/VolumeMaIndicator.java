/*
 * Adds short and long simple moving averages of volume, 7 and 14 bars by default, drawn as lines
 * over single-colored volume bars. onChanged builds both calculators on first use and then feeds
 * them the same reset, new-bar and update events as volumeDataset. A calculator's output starts at
 * the first full window, so bar index i maps to average index i - (period - 1); for period 7, bar
 * 10 reads average 4. seriesColors holds three entries: short line, long line, and bars. setData
 * and getSubItems extend the parent's ordered list with the bar color and both periods.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import com.ixrilio.bean.data.Quote;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class VolumeMaIndicator extends VolumeIndicator {

    /**
     * Window length of the second calculator; its output begins at bar index longPeriod - 1.
     */
    protected int longPeriod;

    protected int shortPeriod;

    public VolumeMaIndicator(ChartContext chart) {
        // Uses the constructor that raises no reset. The super constructor's initColors call
        // dispatches to the override below, so seriesColors already has three entries.
        super(chart, 15);
        // init sets both periods before the reset, because the reset builds the calculators with
        // them.
        init();
    }

    @Override
    public double[] getDataRange() {
        // Starts from the volume range and raises the maximum to any average value in the visible
        // range, shifting each bar index by period - 1 into the averages' indexing.
        double[] range = super.getDataRange();
        int shortOff = shortPeriod - 1;
        int longOff = longPeriod - 1;
        Dataset short_vol = calculators[0].getData()[0];
        Dataset long_vol = calculators[1].getData()[0];

        for (int i = firstIndex; i < lastIndex; i++) {
            if (i >= shortOff && range[1] < short_vol.get(i - shortOff) &&
                    i - shortOff < short_vol.size()) {
                range[1] = short_vol.get(i - shortOff);
            }
            if (i >= longOff && range[1] < long_vol.get(i - longOff) && i -
                    longOff < short_vol.size()) {
                range[1] = long_vol.get(i - longOff);
            }
        }
        return range;
    }

    @Override
    public void init() {
        shortPeriod = 7;
        longPeriod = 14;
        // Raising the reset here, after the periods are set, is what first creates the
        // calculators.
        onChanged(Series.EVENT_RESET);
    }

    @Override
    protected void onChanged(Object reason) {
        // A null reason only marks the series as non-empty and leaves the data untouched.
        if (reason == null) {
            empty = false;
            return;
        } else {
            empty = true;
            //we're updating series data
            if (!allDatasetsReady()) { //it was not ready
                //create volume dataset from datasource
                volumeDataset = dataSource.getDataset(4);
                //create calculators
                calculators = new Calculator[2];
                calculators[0] = new SimpleMovingAverage(new Dataset[] {volumeDataset}, shortPeriod);
                calculators[1] = new SimpleMovingAverage(new Dataset[] {volumeDataset}, longPeriod);
            } else {
                if (reason.equals(Series.EVENT_RESET)) {
                    //reset volume dataset from datasource
                    volumeDataset = dataSource.getDataset(4);
                    //reset calculators
                    calculators[0].reset(new Dataset[] {volumeDataset});
                    calculators[1].reset(new Dataset[] {volumeDataset});
                } else if (reason.equals(Series.EVENT_NEW_BAR)) {
                    //add bar to calculators
                    Quote bar = dataSource.getLatestQuote();
                    // volumeDataset and both calculators get the same value, so their lengths stay
                    // in step.
                    volumeDataset.add(bar.getVolume());
                    calculators[0].add(new double[] {bar.getVolume()});
                    calculators[1].add(new double[] {bar.getVolume()});
                } else if (reason.equals(Series.EVENT_UPDATE)) {
                    //update bar in calculators
                    Quote bar = dataSource.getLatestQuote();
                    volumeDataset.setLast(bar.getVolume());
                    calculators[0].replaceLast(new double[] {bar.getVolume()});
                    calculators[1].replaceLast(new double[] {bar.getVolume()});
                }
            }
            // Readiness is judged only by the short calculator.
            empty = !calculators[0].isReady();
            onDataChanged();
        }
    }

    @Override
    protected void drawGrid(Graphics2D g2d) {
        g2d.setFont(Util.mediumFont);
        double[] rowKeys;
        String[] formattedRowKeys;
        double step = 0.0D, interval = 0.0D;
        int numberOfRows = 0;
        double[] rowDataPoint = null;
        Color[] rowColorPoint = null;
        String[] formattedDataPointRow = null;

        //calculate the number of keys on the Y-scale, so we have one key per 20 pixels
        if (scale != 0) {
            step = Math.ceil(20.0 / scale);
            numberOfRows = (int)((maxValue - minValue) / step);
        }
        // draw y-scale labels
        if (numberOfRows > 0) {
            rowKeys = new double[numberOfRows];
            rowDataPoint = new double[1];
            rowColorPoint = new Color[1];
            int i = 0;
            interval = step;
            for (double y = (double)((int)((minValue + interval) / interval)) * interval;
                    y < maxValue; y += step) {
                rowKeys[i] = y;
                i++;
            }
            formattedRowKeys = formatLabels(rowKeys, 0);
            // Slot 0 holds the last bar's volume in the bar color. Slot 1 holds the short average
            // and slot 2 the long one, each added only when lastIndex exceeds that period. With
            // periods 7 and 14 and lastIndex 10, only slots 0 and 1 are filled.
            if (longPeriod < lastIndex) {
                rowDataPoint = new double[3];
                rowColorPoint = new Color[3];

                rowDataPoint[2] = calculators[1].getData()[0].get(lastIndex - longPeriod);
                rowColorPoint[2] = seriesColors[1];
                rowDataPoint[1] = calculators[0].getData()[0].get(lastIndex - shortPeriod);
                rowColorPoint[1] = seriesColors[0];
            } else if (shortPeriod < lastIndex) {
                rowDataPoint = new double[2];
                rowColorPoint = new Color[2];

                rowDataPoint[1] = calculators[0].getData()[0].get(lastIndex - shortPeriod);
                rowColorPoint[1] = seriesColors[0];
            }
            rowDataPoint[0] = dataSource.getBar(lastIndex - 1).getVolume();
            rowColorPoint[0] = seriesColors[2];
            formattedDataPointRow = formatLabels(rowDataPoint, 0);
            super.drawPriceAxis(g2d, rowKeys, formattedRowKeys, rowDataPoint, formattedDataPointRow, rowColorPoint);
            
            
        }

    }

    @Override
    protected int[] measureRow(Graphics2D g, int index, int rowHeight, int rowY) {
        // Draws the legend in two passes: first the total volume in the bar color, then the
        // averages starting at the offset the first pass returned.
        String label = formatter.getText(LabelKeys.LABEL_TOTAL_VOLUME);
        String[] voluemIndicatorsLabels = new String[2];
        double[] voluemIndicatorsValue = new double[2];
        Color[] voluemIndicatorsColor  = new Color[3];

        voluemIndicatorsColor[0] = chart.getColor((short) 1);
        voluemIndicatorsLabels[0] = "";
        voluemIndicatorsValue[0] = dataSource.getBar(index).getVolume();
        voluemIndicatorsColor[1] = seriesColors[2];
        int labelOffset = drawSeriesLabel(g, rowHeight, rowY, label, voluemIndicatorsLabels,
                voluemIndicatorsValue, voluemIndicatorsColor, 0);

        // Labels default to null so an average whose window is not yet full is left out. For index
        // 5 with periods 7 and 14, neither average is shown.
        voluemIndicatorsLabels[0] = null;
        if (index >= shortPeriod - 1) {
            voluemIndicatorsLabels[0] = String.valueOf(shortPeriod);
            // index - shortPeriod + 1 maps the bar onto the average's indexing; for index 10 and
            // period 7 that is average 4.
            voluemIndicatorsValue[0] = calculators[0].getData()[0].get(index - shortPeriod + 1);
            voluemIndicatorsColor[1] = seriesColors[0];
        }
        if (index >= longPeriod - 1) {
            voluemIndicatorsLabels[1] = String.valueOf(longPeriod);
            voluemIndicatorsValue[1] = calculators[1].getData()[0].get(index - longPeriod + 1);
            voluemIndicatorsColor[2] = seriesColors[1];
        }
        return new int[] {drawSeriesLabel(g, labelOffset, rowY, "", voluemIndicatorsLabels,
                voluemIndicatorsValue, voluemIndicatorsColor, 0)};
    }

    @Override
    protected void paintData(Graphics2D g2d) {
        // Bars are drawn before the lines so the averages stay visible on top.
        drawMinuteLabels(g2d);
        //draw averages
        drawLineSeries(g2d, calculators[0].getData()[0],
                shortPeriod - 1, minValue, maxValue, new Color[] {seriesColors[0]});
        drawLineSeries(g2d, calculators[1].getData()[0],
                longPeriod - 1, minValue, maxValue, new Color[] {seriesColors[1]});
    }


    @Override
    protected void drawMinuteLabels(Graphics2D g2d) {
        // One color for every bar, set once before the loop; each gradient picks it up through
        // g2d.getColor.
        g2d.setColor(seriesColors[2]);
        int barY1, barY2, barWidth, shadowWidth, barInd = 0;
        barY2 = topY + plotBounds.height;
        double barX_double = plotLeft + 1;

        //shadow color
        Color c2 = chart.getColor((short) 4);
        GradientPaint gradientShadow = null;

        //count the drawn bars before the visible range
        int position = 0;
        for (int i = 0 ; i < startIndex ; i++) {
            if (chart.isGap(i)) {
                position++;
            }
        }

        // Index stepping, position counting and the isGap rule work as in the parent. Only the bar
        // coloring is different.
        for (int i = startIndex; i < endIndex; barX_double += (chart.getItemWidth(i)+ chart.getPadding()), i++) {
            if (!chart.isGap(i)) {
                continue;
            }

            Quote bar = dataSource.getBar(position);
            barY1 = topY + plotBounds.height - (int)(bar.getVolume() * scale);
            barWidth = (int) chart.getItemWidth(i);
            if (barWidth < 1) {
                barWidth = 1;
            }
            shadowWidth = (barWidth + 1) / 6;
            Rectangle r2D = new Rectangle((int)barX_double, (int)barY1, barWidth, barY2 - barY1);
            switch(barGradientStyle){
            case 1:
                gradientShadow = new GradientPaint((int)barX_double-shadowWidth-1,(int)barY1,c2,(int)barX_double + barWidth/2 + 1,(int)barY1,g2d.getColor());
                break;
            case 2:
                gradientShadow = new GradientPaint((int)barX_double + barWidth/2 + 1,(int)barY1,g2d.getColor(),(int)barX_double + barWidth + shadowWidth,(int)barY1,c2);
                break;
            case 3:
                gradientShadow = new GradientPaint((int)barX_double-shadowWidth-1,(int)barY1,c2,(int)barX_double + barWidth/2+1,(int)barY1,g2d.getColor(),true);
                break;
            }
            fillBar(g2d,r2D,gradientShadow);
            position++;
        }
    }

    @Override
    protected List getItemsAt(int index) {
        List items = new ArrayList();
        if (calculators != null) {
            if (!empty) { //skip moving averages while the calculators are not ready
                for (int j = 0; j < calculators.length; j++) {
                    for (int i = 0; (calculators[j] != null) && (i < calculators[j].getData().length) ; i++) {
                        // Output is aligned to the right end of the source: with 100 bars and 94
                        // averages the offset is 6, and bars before the offset add nothing.
                        int offset = dataSource.getSize() - calculators[j].getData()[i].size();
                        if (index - offset >= 0) {
                            double value = calculators[j].getData()[i].get(index - offset);
                            items.add(new Double(value));
                        }
                    }
                }
            }
        }
        // The volume comes after the averages in this list, unlike the parent, which returns the
        // volume alone.
        Bar bar = dataSource.getBar(index);
        if (bar != null) {
            items.add(new Double(bar.getVolume()));
        }
        return items;
    }

    @Override
    public void initColors() {
        // Index 0 colors the short line, 1 the long line and 2 the bars. The parent's drawing and
        // setData address slots 0 and 1.
        seriesColors = new Color[] {
            chart.getColor((short) 41),
            chart.getColor((short) 42),
            chart.getColor((short) 58)
        };
        if (popupWindow != null) {
            popupWindow.refresh();
        }
    }

    @Override
    public void setData(Vector data) {
        // The parent removes gradient style and two colors and raises a reset; the rest of the
        // Vector then holds bar color, short period and long period, in getSubItems order.
        super.setData(data);
        seriesColors[2] = ParamDescriptor.removeColor(data, 0);
        shortPeriod = ParamDescriptor.getInt(data, 0);
        // The short calculator is configured from the head of the remaining Vector. That element
        // is then removed, so the long period sits at the front for the next read.
        calculators[0].configure(data);
        data.removeElementAt(0);
        longPeriod = ParamDescriptor.getInt(data, 0);
        calculators[1].configure(data);
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    @Override
    public Vector getSubItems() {
        // These entries follow the parent's three, matching the order setData reads them back in.
        Vector params = super.getSubItems();
        params.addElement(new ParamDescriptor(
                formatter.getText(LabelKeys.POPUP_COLOR),
                new ColorProperty(chart.getColor((short) 40), true),
                new ColorProperty(seriesColors[2], true)
                ));
        params.addElement(new ParamDescriptor(
                formatter.getText(LabelKeys.LABEL_SHORT_MA_PERIOD),
                new IntRange(7, 1, Integer.MAX_VALUE),
                new IntRange(shortPeriod, 1, Integer.MAX_VALUE)
                ));
        params.addElement(new ParamDescriptor(
                formatter.getText(LabelKeys.LABEL_LONG_MA_PERIOD),
                new IntRange(14, 1, Integer.MAX_VALUE),
                new IntRange(longPeriod, 1, Integer.MAX_VALUE)
                ));
        return params;
    }

    @Override
    protected HashMap buildState() {
        HashMap state = new HashMap();
        // These keys overlap the parent's with different meanings, so a state map built here is
        // read only by this class's restoreState.
        state.put(ChartKeys.settingCode20000, new Integer(shortPeriod));
        state.put(ChartKeys.settingCode20001, new Integer(longPeriod));
        state.put(ChartKeys.settingCode20002, Arrays.asList(seriesColors));
        state.put(ChartKeys.settingCode20003, new Byte((byte)barGradientStyle));
        return state;
    }

    @Override
    protected void restoreState(HashMap state) {
        shortPeriod = ((Integer) state.get(ChartKeys.settingCode20000)).intValue();
        longPeriod = ((Integer) state.get(ChartKeys.settingCode20001)).intValue();
        seriesColors = toColorArray(state.get(ChartKeys.settingCode20002));
        barGradientStyle = ((Byte)state.get(ChartKeys.settingCode20003)).intValue();
        // The calculators are cleared before the reset is raised, so onChanged rebuilds the series
        // with the restored periods.
        calculators = null;
        onChanged(Series.EVENT_RESET);
    }

    @Override
    public PlotPoint getRowAt(int index) {
        // Returns no row while the short calculator is not ready.
        if (empty) {
            return null;
        }
        String label = formatter.getText(LabelKeys.LABEL_TOTAL_VOLUME);
        String[] ma_labels = new String[2];
        double[] ma_values = new double[2];
        Color[] ma_color = new Color[3];

        ma_color[0] = chart.getColor((short) 1);
        ma_color[1] = seriesColors[0];
        ma_color[2] = seriesColors[1];
        // The label puts the period between two xorString results.
        ma_labels[0] = String.valueOf(xorString("") + shortPeriod + xorString(""));
        ma_labels[1] = String.valueOf(xorString("") + longPeriod + xorString(""));
        // Averages whose window is not yet full are reported as NaN rather than left out, so the
        // row always has two values.
        if (index >= shortPeriod - 1) {
            ma_values[0] = calculators[0].getData()[0].get(index - shortPeriod + 1);
        } else {
            ma_values[0] = Double.NaN;
        }
        if (index >= longPeriod - 1) {
            ma_values[1] = calculators[1].getData()[0].get(index - longPeriod + 1);
        } else {
            ma_values[1] = Double.NaN;
        }
        return new PlotPoint(label, ma_labels, formatLabels(ma_values, 0), ma_color);
    }

    
    /**
     * Flips the bits of each character by XOR with a key that cycles every five positions. Since
     * XOR undoes itself, applying the method twice returns the input. An empty input gives an
     * empty result.
     */
    private static String xorString (String str) {
        char[] _str = str.toCharArray();
        int LEN = _str.length;
        for (int i=0; i < LEN; i++) {
            int k;
            switch(i%5) {
            case 0:
                k = 29;
                break;
            case 1:
                k = 34;
                break;
            case 2:
                k = 107;
                break;
            case 3:
                k = 70;
                break;
            default:
                k = 25;
                break;
            }
            _str[i] = (char)(_str[i] ^ k);
        }
        return  new String (_str);
    }
}
