/*
 * Shows a channel oscillator and its signal line, computed by one ChannelOscillator calculator
 * from the high, low and close datasets. onChanged builds, resets or extends the calculator, then
 * onDataChanged passes the oscillator series to any overlay. Both series start late: the
 * oscillator at bar startIndex4 and the signal at startIndex4 + signalPeriod - 1. drawGrid,
 * measureRow, getRowAt and paintData all shift their reads by these offsets. startIndex4 is
 * recomputed each time a period changes, in resetDefaults, setData and restoreState.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import com.ixrilio.bean.data.Quote;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class OscillatorIndicator extends BaseIndicator {
    private int smoothing;
    private int longPeriod;
    private int shortPeriod;
    private int signalPeriod;
    /**
     * First bar that has an oscillator value, derived from the three periods.
     */
    private int startIndex4;

    public OscillatorIndicator(ChartContext tlv) {
        super(tlv, 232);
        initColors();
        resetDefaults();
    }

    public void resetDefaults() {
        smoothing = 2;
        longPeriod = 25;
        shortPeriod = 12;
        signalPeriod = 5;
        // With the defaults this is 2 + 24 + 11 = 37, and the signal line starts at 37 + 5 - 1 =
        // 41.
        startIndex4 = smoothing + longPeriod - 1 + shortPeriod - 1;
        onChanged(Series.EVENT_RESET);
    }

    @Override
    protected void onDataChanged() {
        if (!chart.hasData()) {
            return;
        }

        // The overlay receives the oscillator series and the current bar count.
        if (overlay != null) {
            overlay.setData(calculators[0].getData()[0], null,
                    dataSource.getSize());
        }
    }

    @Override
    protected void onChanged(Object event) {
        if (event == null) {
            empty = false;
            return;
        }

        empty = true;
        // Datasets 1, 2 and 3 are passed to the calculator in high, low, close order.
        if (!allDatasetsReady()) {
            // create the calculator from the high, low and close datasets
            Dataset highData = dataSource.getDataset(1);
            Dataset lowData = dataSource.getDataset(2);
            Dataset closeData = dataSource.getDataset(3);

            calculators = new Calculator[1];
            calculators[0] = new ChannelOscillator(new Dataset[] {highData,
                    lowData, closeData}, smoothing, longPeriod, shortPeriod,
                    signalPeriod);
        } else if (event.equals(Series.EVENT_RESET)) {
            // reset all calculators
            Dataset highData = dataSource.getDataset(1);
            Dataset lowData = dataSource.getDataset(2);
            Dataset closeData = dataSource.getDataset(3);

            calculators[0].reset(new Dataset[] {highData, lowData, closeData});
        } else if (event.equals(Series.EVENT_NEW_BAR)) {
            // New and updated bars read high, low and close straight from the latest quote, not
            // from the datasets.
            Quote quote = dataSource.getLatestQuote();
            calculators[0].add(new double[] {quote.getHigh(), quote.getLow(),
                    quote.getClose()});
        } else if (event.equals(Series.EVENT_UPDATE)) {
            Quote quote = dataSource.getLatestQuote();
            calculators[0].replaceLast(new double[] {quote.getHigh(),
                        quote.getLow(), quote.getClose()});
        }

        empty = !calculators[0].isReady();
        // Pushes the new values to the overlay after every event except null.
        onDataChanged();
    }

    @Override
    protected void drawGrid(Graphics2D g2d) {
        // Nothing is drawn until lastIndex reaches startIndex4 + 1.
        if (startIndex4 + 1 > lastIndex) {
            return;
        }
        double[] priceGridValues;
        String[] labels;
        // The axis is labelled at the minimum, zero and the maximum.
        double[] gridValues = {minValue, 0, maxValue};
        String[] gridLabels = formatLabels(gridValues, 3);
        double[] crosshairValues;
        Color[] crosshairColors;
        // The signal crosshair is added only once the last bar lies past the signal's start. With
        // the defaults and lastIndex 50, it reads signal entry 50 - 42 = 8, and the oscillator
        // entry is 50 - 38 = 12.
        if (startIndex4 + signalPeriod - 1 + 1 <= lastIndex) {
            crosshairValues = new double[2];

            crosshairColors = new Color[2];

            crosshairValues[1] = calculators[0].getData()[1].get(lastIndex -
                    (startIndex4 + signalPeriod - 1 + 1));
            crosshairColors[1] = seriesColors[1];
        } else {
            crosshairValues = new double[1];

            crosshairColors = new Color[1];
        }
        g2d.setFont(Util.mediumFont);
        crosshairValues[0] = calculators[0].getData()[0].get(lastIndex -
                (startIndex4 + 1));
        crosshairColors[0] = seriesColors[0];
        priceGridValues = gridValues;
        labels = gridLabels;
        super.drawPriceAxis(g2d, priceGridValues, labels,
                crosshairValues,
                formatLabels(crosshairValues, 3),
                crosshairColors);
    }

    @Override
    protected int[] measureRow(Graphics2D g2d, int index, int x, int y) {
        String label = formatter.getText(LabelKeys.OSCILLATOR);
        String[] indParamLabels = new String[2];
        double[] indParamValues = new double[2];
        Color[] indParamColors = new Color[3];
        indParamColors[0] = chart.getColor((short) 1);
        // Values are read only from each series' first bar onward; earlier slots stay empty.
        if (index >= startIndex4) {
            indParamLabels[0] = xorDecode("");
            indParamValues[0] = calculators[0].getData()[0].get(index -
                    startIndex4);
            indParamColors[1] = seriesColors[0];
        }
        if (index >= startIndex4 + signalPeriod - 1) {
            indParamLabels[1] = xorDecode("");
            indParamValues[1] = calculators[0].getData()[1].get(index -
                    (startIndex4 + signalPeriod - 1));
            indParamColors[2] = seriesColors[1];
        }

        return new int[] {
                drawSeriesLabel(g2d, x, y, label, indParamLabels,
                        indParamValues, indParamColors, 3)};
    }

    @Override
    protected void paintData(Graphics2D g2d) {
        // Both lines share minValue and maxValue, so they are drawn on one vertical scale.
        drawLineSeries(g2d, calculators[0].getData()[0],
                startIndex4,
                minValue, maxValue, new Color[] {seriesColors[0]});
        drawLineSeries(g2d, calculators[0].getData()[1],
                startIndex4 + signalPeriod - 1,
                minValue, maxValue, new Color[] {seriesColors[1]});
    }

    @Override
    public void initColors() {
        seriesColors = new Color[] {chart.getColor((short) 271),
                chart.getColor((short) 272)
        };

        if (popupWindow != null) {
            popupWindow.refresh();
        }
    }

    @Override
    public void setData(Vector data) {
        // The two colors are taken from the front of the vector first, which leaves the four
        // periods at indices 0 to 3, as getSubItems lays them out.
        seriesColors[0] = ParamDescriptor.removeColor(data, 0);
        seriesColors[1] = ParamDescriptor.removeColor(data, 0);
        smoothing = ParamDescriptor.getInt(data, 0);
        longPeriod = ParamDescriptor.getInt(data, 1);
        shortPeriod = ParamDescriptor.getInt(data, 2);
        signalPeriod = ParamDescriptor.getInt(data, 3);
        startIndex4 = smoothing + longPeriod - 1 + shortPeriod - 1;
        // The same vector then goes to the calculator, which reads its own parameters from it.
        calculators[0].configure(data);
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    @Override
    public Vector getSubItems() {
        Vector data = new Vector();
        data.addElement(new ParamDescriptor(formatter.getText(LabelKeys.OSCILLATOR_COLOR),
                new ColorProperty(chart.getColor((short) 271),
                        true), new ColorProperty(seriesColors[0], true)));
        data.addElement(new ParamDescriptor(formatter.getText(LabelKeys.SIGNAL_COLOR),
                new ColorProperty(chart.getColor((short) 272),
                        true), new ColorProperty(seriesColors[1], true)));
        // The calculator's own parameters follow the two colors; setData relies on this order.
        data.addAll(calculators[0].getParameters());
        return data;
    }

    @Override
    protected HashMap buildState() {
        HashMap serialized = new HashMap();
        // Colors and the four periods are stored under keys 20000 to 20004; restoreState reads
        // them with the same casts.
        serialized.put(ConfigKeys.settingCode20000,
                    Arrays.asList(seriesColors));
        serialized.put(ConfigKeys.settingCode20001,
                    new Integer(smoothing));
        serialized.put(ConfigKeys.settingCode20002,
                    new Integer(longPeriod));
        serialized.put(ConfigKeys.settingCode20003,
                    new Integer(shortPeriod));
        serialized.put(ConfigKeys.settingCode20004,
                    new Integer(signalPeriod));

        return serialized;
    }

    @Override
    protected void restoreState(HashMap state) {
        seriesColors = toColorArray(state.get(ConfigKeys.settingCode20000));
        smoothing = ((Integer) state.get(ConfigKeys.settingCode20001)).intValue();
        longPeriod = ((Integer) state.get(ConfigKeys.settingCode20002)).intValue();
        shortPeriod = ((Integer) state.get(ConfigKeys.settingCode20003)).intValue();
        signalPeriod = ((Integer) state.get(ConfigKeys.settingCode20004)).intValue();
        startIndex4 = smoothing + longPeriod - 1 + shortPeriod - 1;
        // The calculator is cleared, and the reset event that follows works with the restored
        // periods.
        calculators = null;
        onChanged(Series.EVENT_RESET);
    }

    @Override
    public PlotPoint getRowAt(int bar) {
        // Returns null until the calculator is ready; before each series starts, the value is NaN.
        if (empty) {
            return null;
        }

        String label = formatter.getText(LabelKeys.OSCILLATOR);
        String[] indParamLabels = new String[2];
        double[] indParamValues = new double[2];
        Color[] indParamColors = new Color[3];
        indParamColors[0] = chart.getColor((short) 1);
        indParamLabels[0] = xorDecode("");
        indParamColors[1] = seriesColors[0];
        if (bar >= startIndex4) {
            indParamValues[0] = calculators[0].getData()[0].
                    get(bar - startIndex4);
        } else {
            indParamValues[0] = Double.NaN;
        }
        indParamLabels[1] = xorDecode("");
        indParamColors[2] = seriesColors[1];
        if (bar >= startIndex4 + signalPeriod - 1) {
            indParamValues[1] = calculators[0].getData()[1].
                    get(bar - (startIndex4 + signalPeriod - 1));
        } else {
            indParamValues[1] = Double.NaN;
        }

        return new PlotPoint(label, indParamLabels,
                formatLabels(indParamValues, 3), indParamColors);
    }

    @Override
    public double[] getDataRange() {
        double[] range = super.getDataRange();

        // The range is widened to include zero. Example: {3, 8} becomes {0, 8}, and {-5, -2}
        // becomes {-5, 0}.
        if ((range[1] < 0) && (range[0] < 0)) {
            range[1] = 0;
        } else if ((range[1] > 0) && (range[0] > 0)) {
            range[0] = 0;
        }

        return range;
    }

    /**
     * Each char is XORed with one of five fixed keys, chosen by its position modulo 5.
     */
    private static String xorDecode(String src) {
        char[] chars = src.toCharArray();
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 65;
                    break;
                case 4:
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (c ^ (char) key);
        }

        return new String(chars);
    }


}
