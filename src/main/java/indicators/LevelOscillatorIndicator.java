/*
 * Plots one series from a SwingRangeIndex calculator, which is built over datasets 1, 2 and 3 and
 * fed with the latest quote's high, low and close on each bar event. The series begins at bar
 * offset4 = period + 8, and every reader takes bar x as data.get(x - offset4). Upper and lower
 * level settings are drawn as marks on the price axis. Settings arrive through getSubItems and
 * setData, or buildState and restoreState. onChanged creates or feeds the calculator and keeps the
 * empty flag that getRowAt checks.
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

public class LevelOscillatorIndicator extends BaseIndicator {

    private int period;
    /**
     * Bar where the series begins, always period + 8; 13 for the default period 5.
     */
    private int offset4;
    /**
     * Integer levels bounded to -100..100 by getSubItems, 45 and -45 by default; they are drawn
     * only as axis marks.
     */
    private int upperLevel;
    private int lowerLevel;

    /**
     * Colors are set up before defaults, so seriesColors exists before setData writes into it.
     */
    public LevelOscillatorIndicator(ChartContext chart) {
        super(chart, 225);
        initColors();
        initDefaults();
    }

    /**
     * Returns null while empty. With offset4 13, x = 20 reads data.get(7), and bars before 13 are
     * reported as NaN.
     */
    @Override
    public PlotPoint getRowAt(int x) {
        if (empty) {
            return null;
        }
        String caption = formatter.getText(LabelKeys.LEVEL_LABEL);
        String[] names = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];
        
        colors[0] = chart.getColor((short) 1);
        names[0] = unmask("");
        values[0] = calculators[0].getData()[0].get(x - offset4);
        colors[1] = seriesColors[0];

        if (x < offset4) {
            values[0] = Double.NaN;
        }
        
        return new PlotPoint(caption, names, formatLabels(values, 3), colors);
    }

    /**
     * The order (length, upper level, lower level, color) matches the indices setData reads.
     */
    @Override
    public Vector getSubItems() {
        Vector v = new Vector();
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.LENGTH), new IntRange(5, 1, Integer.MAX_VALUE),
                new IntRange(period, 1, Integer.MAX_VALUE)));
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.UPPER_LEVEL), new IntRange(45, -100, 100),
                new IntRange(upperLevel, -100, 100)));
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.LOWER_LEVEL), new IntRange(-45, -100, 100),
                new IntRange(lowerLevel, -100, 100)));
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.LEVEL_COLOR),
                new ColorProperty(chart.getColor((short) 207), true),
                new ColorProperty(seriesColors[0], true)));
        return v;
    }

    @Override
    protected void paintData(Graphics2D g) {
        drawLineSeriesOffset(g, calculators[0].getData()[0], offset4, 0, minValue, maxValue, new Color[]{seriesColors[0]});
    }

    /**
     * Resets the series color to the chart's default
     */
    @Override
    public void initColors() {
        seriesColors = new Color[1];
        seriesColors[0] = chart.getColor((short) 207);
        if (popupWindow != null) {
            popupWindow.refresh();
        }
    }

    /**
     * Sets defaults for all the settings of this configurable
     */
    public void initDefaults() {
        period = 5;
        // Default offset4 is 5 + 8 = 13; setData and restoreState repeat this rule.
        offset4 = period + 8;
        upperLevel = 45;
        lowerLevel = -45;
        onChanged(Series.EVENT_RESET);
    }

    /**
     * Sets values for elements in this new configuration
     */
    @Override
    public void setData(Vector data) {
        // Period is read at index 0 and the next three values all at index 1; this gives both
        // levels and the color in turn only if each remove call takes its element out. No reset
        // event is sent here, so the calculator gets the new settings only through configure.
        period = ParamDescriptor.getInt(data, 0);
        upperLevel = ParamDescriptor.removeInt(data, 1);
        lowerLevel = ParamDescriptor.removeInt(data, 1);
        seriesColors[0] = ParamDescriptor.removeColor(data, 1);
        offset4 = period + 8;
        calculators[0].configure(data);
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    /**
     * Creates the calculator or feeds it according to the given data event
     */
    @Override
    protected void onChanged(Object source) {
        // A null source only clears empty. Otherwise empty stays set until isReady is checked at
        // the end.
        if (source == null) {
            empty = false;
            return;
        }
        empty = true;
        // When allDatasetsReady reports false, a new calculator is built over datasets 1, 2 and 3
        // in that order. add and replaceLast pass high, low and close in the same positions, so
        // the two orders must stay aligned.
        if (!allDatasetsReady()) {
            Dataset d0 = dataSource.getDataset(3);
            Dataset d1 = dataSource.getDataset(1);
            Dataset d2 = dataSource.getDataset(2);
            calculators = new Calculator[1];
            calculators[0] = new SwingRangeIndex(new Dataset[]{d1, d2, d0}, period);
        } else {
            if (source.equals(Series.EVENT_RESET)) {
                Dataset d0 = dataSource.getDataset(3);
                Dataset d1 = dataSource.getDataset(1);
                Dataset d2 = dataSource.getDataset(2);
                calculators[0].reset(new Dataset[]{d1, d2, d0});
            } else if (source.equals(Series.EVENT_NEW_BAR)) {
                Quote l = dataSource.getLatestQuote();
                calculators[0].add(new double[]{l.getHigh(), l.getLow(), l.getClose()});
            } else if (source.equals(Series.EVENT_UPDATE)) {
                Quote l = dataSource.getLatestQuote();
                calculators[0].replaceLast(new double[]{l.getHigh(), l.getLow(), l.getClose()});
            }
        }
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    /**
     * Draws once lastIndex exceeds offset4. The label is the last point at index lastIndex -
     * offset4 - 1, e.g. 20 - 13 - 1 = 6. The levels array places lowerLevel and upperLevel between
     * minValue and maxValue.
     */
    @Override
    protected void drawGrid(Graphics2D g) {
        if (offset4 + 1 > lastIndex) {
            return;
        }
        g.setFont(Util.mediumFont);
        double[] levels = new double[]{minValue, lowerLevel, upperLevel, maxValue};
        String[] formattedLevels = formatLabels(levels, 3);
        String[] formatted = null;
        double[] values = new double[1];
        values[0] = calculators[0].getData()[0].get(lastIndex - (offset4 + 1));
        formatted = formatLabels(values, 3);
        super.drawPriceAxis(g, levels, formattedLevels, values, formatted, seriesColors);
    }

    /**
     * Draws tooltip
     */
    @Override
    protected int[] measureRow(Graphics2D g, int x, int left, int top) {
        String caption = formatter.getText(LabelKeys.LEVEL_LABEL);
        String[] names = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];

        // Before offset4 nothing is filled in, so drawSeriesLabel receives a null name and colors
        // and a 0.0 value.
        if (x >= offset4) {
            colors[0] = chart.getColor((short) 1);
            names[0] = unmask("");
            values[0] = calculators[0].getData()[0].get(x-offset4);
            colors[1] = seriesColors[0];
        }
        return new int[]{drawSeriesLabel(g, left, top, caption, names, values, colors, 3)};
    }

    /**
     * Restores the settings from a saved map
     */
    @Override
    protected void restoreState(HashMap params) {
        // Keys 20000 to 20003 must match buildState. offset4 is recomputed before the calculator
        // is dropped and rebuilt through the reset event.
        period = (Integer) params.get(ChartKeys.settingCode20000);
        upperLevel = (Integer) params.get(ChartKeys.settingCode20001);
        lowerLevel = (Integer) params.get(ChartKeys.settingCode20002);
        offset4 = period + 8;
        seriesColors = toColorArray(params.get(ChartKeys.settingCode20003));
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
        config.put(ChartKeys.settingCode20001, new Integer(upperLevel));
        config.put(ChartKeys.settingCode20002, new Integer(lowerLevel));
        config.put(ChartKeys.settingCode20003, Arrays.asList(seriesColors));
        return config;
    }

    /**
     * Only the single series goes to the overlay, and only when the chart has data.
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
                case 0: r=52; break;
                case 1: r=124; break;
                case 2: r=109; break;
                case 3: r=25; break;
                default: r=114; break;
            }
            d[i]=(char) (((int) c) ^ r);
        }
        return new String(d);
    }
}
