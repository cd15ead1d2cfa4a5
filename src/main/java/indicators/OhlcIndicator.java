/*
 * Plots two series from a RatioOscillator calculator, which is built over datasets 1, 2, 3 and 0
 * and fed with the latest quote's high, low, close and open on each bar event. Period is the only
 * numeric setting: the first series begins at firstOffset = period + 2 and the second at
 * secondOffset = period + 5. Every reader takes bar x of a series as data.get(x - offset).
 * Settings arrive through getSubItems and setData, or buildState and restoreState. onChanged
 * creates or feeds the calculator and keeps the empty flag that getRowAt checks.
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

public class OhlcIndicator extends BaseIndicator {

    private int period;
    /**
     * Bar where series 0 begins, period + 2; 12 for the default period 10.
     */
    private int firstOffset;
    /**
     * Always three bars after firstOffset; 15 by default.
     */
    private int secondOffset;

    public OhlcIndicator(ChartContext chart) {
        super(chart, 228);
        initColors();
        initDefaults();
    }

    @Override
    public PlotPoint getRowAt(int x) {
        if (empty) {
            return null;
        }
        String caption = formatter.getText(LabelKeys.OHLC_LABEL);
        String[] names = new String[2];
        double[] values = new double[2];
        Color[] colors = new Color[3];
        
        colors[0] = chart.getColor((short) 1);
        names[0] = unmask("");
        values[0] = calculators[0].getData()[0].get(x - firstOffset);
        colors[1] = seriesColors[0];
        names[1] = unmask("");
        values[1] = calculators[0].getData()[1].get(x - secondOffset);
        colors[2] = seriesColors[1];
        
        // Leaves NaN for any series whose offset is above x. With the defaults, x = 13 gives
        // data[0].get(1) for the first series and NaN for the second.
        if (x >= firstOffset) {
            values[0] = calculators[0].getData()[0].get(x - firstOffset);
            if (x >= secondOffset) {
                values[1] = calculators[0].getData()[1].get(x - secondOffset);
            } else {
                values[1] = Double.NaN;
            }
        } else {
            values[0] = Double.NaN;
            values[1] = Double.NaN;
        }
        
        return new PlotPoint(caption, names, formatLabels(values, 3), colors);
    }

    /**
     * The order (period, first color, second color) matches the indices setData reads.
     */
    @Override
    public Vector getSubItems() {
        Vector v = new Vector();
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.PERIOD), new IntRange(10, 1, Integer.MAX_VALUE),
                new IntRange(period, 1, Integer.MAX_VALUE)));
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.FIRST_COLOR),
                new ColorProperty(chart.getColor((short) 213), true),
                new ColorProperty(seriesColors[0], true)));
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.SECOND_COLOR),
                new ColorProperty(chart.getColor((short) 214), true),
                new ColorProperty(seriesColors[1], true)));
        return v;
    }

    /**
     * Both series use the inherited offset line routine, each with a one-color array.
     */
    @Override
    protected void paintData(Graphics2D g) {
        drawLineSeriesOffset(g, calculators[0].getData()[0], firstOffset, 0, minValue, maxValue, new Color[]{seriesColors[0]});
        drawLineSeriesOffset(g, calculators[0].getData()[1], secondOffset, 0, minValue, maxValue, new Color[]{seriesColors[1]});
    }

    /**
     * Resets the series colors to the chart's defaults
     */
    @Override
    public void initColors() {
        seriesColors = new Color[2];
        seriesColors[0] = chart.getColor((short) 213);
        seriesColors[1] = chart.getColor((short) 214);
        if (popupWindow != null) {
            popupWindow.refresh();
        }
    }

    /**
     * Sets defaults for all the settings of this configurable
     */
    public void initDefaults() {
        period = 10;
        // With period 10: firstOffset = 10 - 1 + 3 = 12 and secondOffset = 12 + 3 = 15. setData
        // and restoreState repeat these formulas, and all three must agree.
        firstOffset = period - 1 + 3;
        secondOffset = (period - 1 + 3)+3;
        onChanged(Series.EVENT_RESET);
    }

    /**
     * Sets values for elements in this new configuration
     */
    @Override
    public void setData(Vector data) {
        // Index 0 holds period; both colors are read at index 1, which gives two different colors
        // only if removeColor takes its element out. No reset is sent, so the calculator gets new
        // settings only through configure.
        period = ParamDescriptor.getInt(data, 0);
        seriesColors[0] = ParamDescriptor.removeColor(data, 1);
        seriesColors[1] = ParamDescriptor.removeColor(data, 1);
        firstOffset = period - 1 + 3;
        secondOffset = (period - 1 + 3)+3;
        calculators[0].configure(data);
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    /**
     * Creates the calculator or feeds it according to the given data event
     */
    @Override
    protected void onChanged(Object source) {
        // A null source only clears empty; any other source keeps empty set until readiness is
        // checked at the end.
        if (source == null) {
            empty = false;
            return;
        }
        empty = true;
        if (!allDatasetsReady()) {
            // Datasets go in the order 1, 2, 3, 0, and add and replaceLast pass high, low, close
            // and open in the same positions, so the two lists must stay aligned.
            Dataset d0 = dataSource.getDataset(3);
            Dataset d1 = dataSource.getDataset(1);
            Dataset d2 = dataSource.getDataset(2);
            Dataset d3 = dataSource.getDataset(0);
            calculators = new Calculator[1];
            calculators[0] = new RatioOscillator(new Dataset[]{d1, d2, d0, d3}, period);
        } else {
            if (source.equals(Series.EVENT_RESET)) {
                Dataset d0 = dataSource.getDataset(3);
                Dataset d1 = dataSource.getDataset(1);
                Dataset d2 = dataSource.getDataset(2);
                Dataset d3 = dataSource.getDataset(0);
                calculators[0].reset(new Dataset[]{d1, d2, d0, d3});
            } else if (source.equals(Series.EVENT_NEW_BAR)) {
                Quote l = dataSource.getLatestQuote();
                calculators[0].add(new double[]{l.getHigh(), l.getLow(), l.getClose(), l.getOpen()});
            } else if (source.equals(Series.EVENT_UPDATE)) {
                Quote l = dataSource.getLatestQuote();
                calculators[0].replaceLast(new double[]{l.getHigh(), l.getLow(), l.getClose(), l.getOpen()});
            }
        }
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    /**
     * Nothing is drawn until lastIndex exceeds firstOffset. A second label is added only once
     * lastIndex also exceeds secondOffset. With the defaults, lastIndex 14 shows data[0].get(1)
     * alone; lastIndex 20 shows data[0].get(7) and data[1].get(4). The level marks are only
     * minValue and maxValue.
     */
    @Override
    protected void drawGrid(Graphics2D g) {
        if (firstOffset + 1 > lastIndex) {
            return;
        }
        double[] values = null;
        if (secondOffset + 1 > lastIndex) {
            values = new double[1];
        } else {
            values = new double[2];
            values[1] = calculators[0].getData()[1].get(lastIndex-secondOffset-1);
        }
        values[0] = calculators[0].getData()[0].get(lastIndex-firstOffset-1);
        g.setFont(Util.mediumFont);
        double[] levels = new double[]{minValue, maxValue};
        String[] formattedLevels = formatLabels(levels, 3);
        String[] formatted = formatLabels(values, 3);
        super.drawPriceAxis(g, levels, formattedLevels, values, formatted, seriesColors);
    }

    /**
     * Draws tooltip
     */
    @Override
    protected int[] measureRow(Graphics2D g, int x, int left, int top) {
        String caption = formatter.getText(LabelKeys.OHLC_LABEL);
        String[] names = new String[2];
        double[] values = new double[2];
        Color[] colors = new Color[3];

        // Series whose offset is above x keep array defaults: null names and colors, 0.0 values.
        if (x >= firstOffset) {

            colors[0] = chart.getColor((short) 1);
            names[0] = unmask("");
            values[0] = calculators[0].getData()[0].get(x-firstOffset);            
            colors[1] = seriesColors[0];

            if (x >= secondOffset) {
                names[1] = unmask("");
                values[1] = calculators[0].getData()[1].get(x-secondOffset);
                colors[2] = seriesColors[1];
            }
        }

        return new int[]{drawSeriesLabel(g, left, top, caption, names, values, colors, 3)};
    }

    /**
     * Restores the settings from a saved map
     */
    @Override
    protected void restoreState(HashMap params) {
        // Keys 20000 and 20001 must match buildState. Offsets are recomputed from period before
        // the calculator is dropped and rebuilt through the reset event.
        period = (Integer) params.get(ChartKeys.settingCode20000);
        firstOffset = period - 1 + 3;
        secondOffset = (period - 1 + 3)+3;
        seriesColors = toColorArray(params.get(ChartKeys.settingCode20001));
        calculators = null;
        onChanged(Series.EVENT_RESET);
    }

    /**
     * Collects the settings into a map for saving
     */
    @Override
    protected HashMap buildState() {
        HashMap config = new HashMap();
        config.put(ChartKeys.settingCode20000, new Integer(period));
        config.put(ChartKeys.settingCode20001, Arrays.asList(seriesColors));
        return config;
    }

    /**
     * Only series 0 reaches the overlay, and only when the chart has data.
     */
    @Override
    protected void onDataChanged() {
        if (!chart.hasData()) {
            return;
        }
        if (overlay != null) {
            overlay.setData(calculators[0].getData()[0], null, dataSource.getSize());
        }
    }

    /**
     * XORs each character with one of five constants chosen by index modulo 5; applying it twice
     * restores the input.
     */
    private static String unmask(String text) {
            char[] d = text.toCharArray();
            int k = d.length;
            for (int i = 0; i < k; i++) {
                int r = 0;
                char c = d[i];
                switch (i%5) {
                    case 0: r=103; break;
                    case 1: r=2; break;
                    case 2: r=82; break;
                    case 3: r=87; break;
                    default: r=115; break;
                }
                d[i]=(char) (((int) c) ^ r);
            }
            return new String(d);
        }
}
