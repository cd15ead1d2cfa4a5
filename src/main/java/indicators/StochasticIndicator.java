/*
 * Computes a two-line oscillator with a RangePercentIndicator over the highs, lows and closes
 * datasets (1 to 3), using kPeriod and smoothPeriod. Output series 0 is %K and series 1 is %D, and
 * output entry i belongs to chart bar i + kPeriod - 1. The value range is fixed at 0 to 100, and
 * %K switches color when it is above overboughtLevel or below oversoldLevel. onChanged builds the
 * calculator or feeds it quotes; setData, getSubItems, buildState and restoreState all carry the
 * same eight parameters: two periods, two levels and four colors.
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

public class StochasticIndicator extends BaseIndicator {

    /**
     * Default level values, used both by setDefaults and as the defaults in the sub-item
     * descriptors.
     */
    private static final int OVERBOUGHT_LEVEL = 80;
    private static final int OVERSOLD_LEVEL = 20;

    // params
    private int overboughtLevel;
    /**
     * User-set levels that drive both the axis marks and the %K color switching.
     */
    private int oversoldLevel;
    /**
     * Smoothing length passed to the calculator; it does not affect any drawing offset here.
     */
    private int smoothPeriod;
    /**
     * Lookback passed to the calculator; it also sets the bar offset kPeriod - 1 used when drawing
     * and reading rows.
     */
    private int kPeriod;

    public StochasticIndicator(ChartContext chart) {
        super(chart, 23);
        initColors();
        setDefaults();
    }

    @Override
    public double[] getDataRange() {
        // A fixed 0 to 100 range, whatever the data, so both lines share one scale.
        double r[] = new double[2];
        r[0] = 0.0d;
        r[1] = 100.0d;
        return r;
    }

    public void setDefaults() {
        // calculator params
        kPeriod = 5;
        smoothPeriod = 3;
        // display params
        overboughtLevel = OVERBOUGHT_LEVEL;
        oversoldLevel = OVERSOLD_LEVEL;
        onChanged(Series.EVENT_RESET);
    }

    @Override
    protected void onDataChanged() {
        if (!chart.hasData()) {
            return;
        }
        if (overlay != null) {
            // The overlay receives only the %K series, along with the data source's total size.
            overlay.setData(calculators[0].getData()[0], null, dataSource.getSize());
        }
    }

    @Override
    protected void onChanged(Object code) {
        if (code == null) {
            empty = false;
            return;
        }
        empty = true;
        if (!allDatasetsReady()) {
            Dataset highs = dataSource.getDataset(1);
            Dataset lows = dataSource.getDataset(2);
            Dataset closes = dataSource.getDataset(3);
            calculators = new Calculator[1];
            // Dataset order high, low, close must match the value order that add and replaceLast
            // pass below.
            calculators[0] = new RangePercentIndicator(
                    new Dataset[]{highs, lows, closes}, kPeriod, smoothPeriod);
        } else if (code.equals(Series.EVENT_RESET)) {
            Dataset highs = dataSource.getDataset(1);
            Dataset lows = dataSource.getDataset(2);
            Dataset closes = dataSource.getDataset(3);
            calculators[0].reset(new Dataset[]{highs, lows, closes});
        } else if (code.equals(Series.EVENT_NEW_BAR)) {
            Quote quote = dataSource.getLatestQuote();
            // The latest quote's high, low and close are appended in the same order as the
            // datasets.
            calculators[0].add(new double[]{
                    quote.getHigh(),
                    quote.getLow(),
                    quote.getClose()
            });
        } else if (code.equals(Series.EVENT_UPDATE)) {
            Quote quote = dataSource.getLatestQuote();
            // An update overwrites the newest entry instead of appending.
            calculators[0].replaceLast(new double[]{
                    quote.getHigh(),
                    quote.getLow(),
                    quote.getClose()
            });
        }
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    @Override
    protected void drawGrid(Graphics2D g) {
        // Needs lastIndex > kPeriod; with kPeriod 5 and lastIndex 20 both current values come from
        // entry 15.
        if (kPeriod >= lastIndex) {
            return;
        }
        // Stops when the calculator provides no %D series.
        if (calculators[0].getData()[0 + 1] == null) {
            return;
        }
        g.setFont(Util.mediumFont);
        // The axis marks are the two level lines rather than the data min and max.
        double bounds[] = new double[]{oversoldLevel, overboughtLevel};
        String level0 = null;
        String level1 = null;

        // The level labels are the plain integer levels.
        level0 = String.valueOf(oversoldLevel) + "";
        level1 = String.valueOf(overboughtLevel) + "";

        String labels[] = new String[]{level0, level1};
        double currvals[] = new double[2];
        Color colors[] = new Color[2];
        currvals[0] = calculators[0].getData()[0].get(lastIndex - kPeriod);
        colors[0] = seriesColors[0];
        currvals[1] = calculators[0].getData()[0 + 1].get(lastIndex - kPeriod);
        // see if above or below levels
        if (currvals[0] > overboughtLevel) {
            // Example with levels 20 and 80: a %K of 85 turns seriesColors[2], a %K of 15 turns
            // seriesColors[3], and a value exactly on a level keeps the normal color.
            colors[0] = seriesColors[2];
        }
        if (currvals[0] < oversoldLevel) {
            colors[0] = seriesColors[3];
        }
        // The current %D value uses chart color 35 instead of a line color.
        colors[1] = chart.getColor((short) 35);
        super.drawPriceAxis(g, bounds, labels, currvals, formatLabels(currvals, 3), colors);
    }

    @Override
    protected int[] measureRow(Graphics2D g, int index, int x, int y) {
        String name = formatter.getText(TextKeys.STOCHASTIC_TITLE);
        String titles[] = new String[2];
        double values[] = new double[2];
        Color colors[] = new Color[3];
        colors[0] = chart.getColor((short) 1);
        // With kPeriod 5, bar 4 reads entry 0; earlier bars leave titles, values and colors 1 and
        // 2 unset.
        if (index >= kPeriod - 1) {
            titles[0] = unscramble("");
            titles[1] = unscramble("");
            values[0] = calculators[0].getData()[0].get(index - kPeriod + 1);
            // When there is no %D series, the %K value is shown twice.
            if (calculators[0].getData()[0 + 1] != null) {
                values[1] = calculators[0].getData()[0 + 1].get(index - kPeriod + 1);
            } else {
                values[1] = values[0];
            }
            colors[1] = seriesColors[0];
            if (values[0] > overboughtLevel) {
                colors[1] = seriesColors[2];
            }
            if (values[0] < oversoldLevel) {
                colors[1] = seriesColors[3];
            }
            colors[2] = seriesColors[1];
        }
        int width = drawSeriesLabel(g, x, y, name, titles, values, colors, 3);
        return new int[]{width};
    }

    @Override
    protected void paintData(Graphics2D g) {
        // field 0 is %K
        // field 1 is %D
        // draw %K first
        Color colors[] = new Color[3]; // for %K series
        // drawLineSeries gets the colors in the order normal, oversold, overbought, together with
        // the oversold and overbought levels as its two bounds.
        colors[0] = seriesColors[0];
        colors[1] = seriesColors[3];
        colors[2] = seriesColors[2];
        drawLineSeries(g,
                calculators[0].getData()[0], kPeriod - 1, oversoldLevel,
                overboughtLevel, colors);
        // draw %D
        colors = new Color[3]; // for %D series
        // For %D all three slots hold one color and the bounds are minValue and maxValue, so the
        // line never changes color.
        colors[0] = seriesColors[1];
        colors[1] = seriesColors[1];
        colors[2] = seriesColors[1];
        drawLineSeries(g,
                calculators[0].getData()[0 + 1], kPeriod - 1, minValue, maxValue, colors);
    }

    @Override
    public void initColors() {
        // Slot 0 is normal %K, 1 is %D, 2 is %K above overbought and 3 is %K below oversold;
        // getSubItems, setData and paintData rely on this layout.
        seriesColors = new Color[4];
        seriesColors[0] = chart.getColor((short) 67);
        seriesColors[1] = chart.getColor((short) 70);
        seriesColors[2] = chart.getColor((short) 69);
        seriesColors[3] = chart.getColor((short) 68);
        if (popupWindow != null) {
            popupWindow.refresh();
        }
    }

    @Override
    public void setData(Vector data) {
        // Positions follow the getSubItems order: K period, D period, overbought level, oversold
        // level, then the K, D, overbought and oversold colors.
        kPeriod = ParamDescriptor.getInt(data, 0);
        smoothPeriod = ParamDescriptor.getInt(data, 1);
        overboughtLevel = ParamDescriptor.removeInt(data, 2);
        oversoldLevel = ParamDescriptor.removeInt(data, 2);
        seriesColors[0] = ParamDescriptor.removeColor(data, 2);
        seriesColors[1] = ParamDescriptor.removeColor(data, 2);
        seriesColors[2] = ParamDescriptor.removeColor(data, 2);
        seriesColors[3] = ParamDescriptor.removeColor(data, 2);
        // The new kPeriod changes the drawing offsets at once; the calculator receives the
        // remaining data through configure.
        calculators[0].configure(data);
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    @Override
    public Vector getSubItems() {
        Vector subitems = new Vector();
        ParamDescriptor pd = null;
        // calculator stuff
        pd = new ParamDescriptor(formatter.getText(TextKeys.K_PERIOD),
                new IntRange(5, 1, Integer.MAX_VALUE),
                new IntRange(kPeriod, 1, Integer.MAX_VALUE));
        subitems.addElement(pd);
        pd = new ParamDescriptor(formatter.getText(TextKeys.D_PERIOD),
                new IntRange(3, 1, Integer.MAX_VALUE),
                new IntRange(smoothPeriod, 1, Integer.MAX_VALUE));
        subitems.addElement(pd);
        // display params
        pd = new ParamDescriptor(formatter.getText(TextKeys.OVERBOUGHT_LEVEL),
                new IntRange(OVERBOUGHT_LEVEL, 0, 100),
                new IntRange(overboughtLevel, 0, 100));
        subitems.addElement(pd);
        pd = new ParamDescriptor(formatter.getText(TextKeys.OVERSOLD_LEVEL),
                new IntRange(OVERSOLD_LEVEL, 0, 100),
                new IntRange(oversoldLevel, 0, 100));
        subitems.addElement(pd);
        pd = new ParamDescriptor(formatter.getText(TextKeys.K_LINE_COLOR),
                new ColorProperty(chart.getColor((short) 71), true),
                new ColorProperty(seriesColors[0], true));
        subitems.addElement(pd);
        pd = new ParamDescriptor(formatter.getText(TextKeys.D_LINE_COLOR),
                new ColorProperty(chart.getColor((short) 74), true),
                new ColorProperty(seriesColors[1], true));
        subitems.addElement(pd);
        pd = new ParamDescriptor(formatter.getText(TextKeys.OVERBOUGHT_COLOR),
                new ColorProperty(chart.getColor((short) 73), true),
                new ColorProperty(seriesColors[2], true));
        subitems.addElement(pd);
        pd = new ParamDescriptor(formatter.getText(TextKeys.OVERSOLD_COLOR),
                new ColorProperty(chart.getColor((short) 72), true),
                new ColorProperty(seriesColors[3], true));
        subitems.addElement(pd);
        return subitems;
    }

    @Override
    protected HashMap buildState() {
        HashMap data = new HashMap();
        // calculator data
        data.put(ChartKeys.settingCode20000, new Integer(kPeriod));
        data.put(ChartKeys.settingCode20001, new Integer(smoothPeriod));
        // display data
        data.put(ChartKeys.settingCode20002, new Integer(overboughtLevel));
        data.put(ChartKeys.settingCode20003, new Integer(oversoldLevel));
        data.put(ChartKeys.settingCode20004, Arrays.asList(seriesColors));
        return data;
    }

    @Override
    protected void restoreState(HashMap data) {
        // Each unboxing throws NullPointerException if its key is missing from the map.
        kPeriod = ((Integer) data.get(ChartKeys.settingCode20000)).intValue();
        smoothPeriod = ((Integer) data.get(ChartKeys.settingCode20001)).intValue();
        overboughtLevel = ((Integer) data.get(ChartKeys.settingCode20002)).intValue();
        oversoldLevel = ((Integer) data.get(ChartKeys.settingCode20003)).intValue();
        seriesColors = toColorArray(data.get(ChartKeys.settingCode20004));
        // full rebuild
        calculators = null;
        onChanged(Series.EVENT_RESET);
    }

    @Override
    public PlotPoint getRowAt(int index) {
        if (empty) {
            return null;
        }
        String name = formatter.getText(TextKeys.STOCHASTIC_TITLE);
        String titles[] = new String[2];
        double values[] = new double[2];
        Color colors[] = new Color[3];
        colors[0] = chart.getColor((short) 1);
        colors[1] = seriesColors[0];
        colors[2] = seriesColors[1];
        titles[0] = unscramble("");
        titles[1] = unscramble("");
        // Before bar kPeriod - 1 both values are NaN, while the colors keep the plain line colors.
        if (index >= kPeriod - 1) {
            values[0] = calculators[0].getData()[0].get(index - kPeriod + 1);
            // Uses the same above or below level rule as drawGrid and measureRow, so the row color
            // matches the line color.
            if (values[0] > overboughtLevel) {
                colors[1] = seriesColors[2];
            }
            if (values[0] < oversoldLevel) {
                colors[1] = seriesColors[3];
            }
            values[1] = calculators[0].getData()[1].get(index - kPeriod + 1);
        } else {
            values[0] = Double.NaN;
            values[1] = Double.NaN;
        }
        return new PlotPoint(name, titles, formatLabels(values, 3), colors);
    }

    /**
     * XORs each character with one of five fixed keys chosen by position modulo 5, returning a new
     * string of the same length.
     */
    private static String unscramble(String s) {
        char[] chars = s.toCharArray();
        int key;
        for (int i = 0, n = chars.length; i < n; ++i) {
            key = 0;
            switch (i % 5) {
                case 0:
                    key = 0x19;
                    break;
                case 1:
                    key = 0x39;
                    break;
                case 2:
                    key = 0x68;
                    break;
                case 3:
                    key = 0x0B;
                    break;
                case 4:
                    key = 0x5D;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars);
    }
}
