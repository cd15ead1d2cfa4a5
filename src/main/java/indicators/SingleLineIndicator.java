/*
 * Draws one line computed by an AdaptiveMovingAverage2 over the data source column dataIndex,
 * using a user-set period. onChanged creates that calculator or feeds it the last row's value on
 * each chart event. Calculator output entry i belongs to chart bar i + 5 + period - 1, and
 * getRowAt, paintData and measureRow all use that offset. The period and the line color are edited
 * through getSubItems and setData and saved with buildState and restoreState. getDataRange
 * switches the value range to natural logarithms in one chart mode.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class SingleLineIndicator extends BaseIndicator {

    /**
     * Sets both the calculator window and the drawing offset 5 + period - 1.
     */
    private int period;
    /**
     * Fixed at 6 by setDefaults; neither the sub-items nor the saved state change it.
     */
    private int dataIndex;

    public SingleLineIndicator(ChartContext chart) {
        super(chart, 209);
        initColors();
        setDefaults();
    }

    @Override
    public PlotPoint getRowAt(int index) {
        if (empty) {
            return null;
        }
        String name = formatter.getText(TextKeys.SINGLE_LINE_TITLE);
        String titles[] = new String[1];
        double values[] = new double[1];
        Color colors[] = new Color[2];
        colors[0] = chart.getColor((short) 1);
        titles[0] = unscramble("");
        colors[1] = seriesColors[0];
        // With period 15 the offset is 19, so bar 25 reads calculator entry 6 and bars below 19
        // show NaN.
        if (index >= 5 + period - 1) {
            values[0] = calculators[0].getData()[0].get(index - (5 + period - 1));
        } else {
            values[0] = Double.NaN;
        }
        return new PlotPoint(name, titles, formatLabels(values, 3), colors);
    }

    @Override
    public Vector getSubItems() {
        Vector subitems = new Vector();
        ParamDescriptor pd = null;
        pd = new ParamDescriptor(formatter.getText(TextKeys.LINE_COLOR),
                new ColorProperty(chart.getColor((short) 252), true),
                new ColorProperty(seriesColors[0], true));
        subitems.addElement(pd);
        // The period descriptor carries default 15, minimum 1 and maximum Integer.MAX_VALUE, and
        // follows the color descriptor, which is the order setData reads them.
        pd = new ParamDescriptor(formatter.getText(TextKeys.PERIOD),
                new IntRange(15, 1, Integer.MAX_VALUE),
                new IntRange(period, 1, Integer.MAX_VALUE));
        subitems.addElement(pd);
        return subitems;
    }

    @Override
    protected void paintData(Graphics2D g) {
        // The series is drawn from the same offset getRowAt uses, so the line and the row values
        // stay aligned.
        drawSeries(g, calculators[0].getData()[0], 5 + period - 1, seriesColors[0]);
    }

    @Override
    public void initColors() {
        seriesColors = new Color[1];
        seriesColors[0] = chart.getColor((short) 252);
    }

    public void setDefaults() {
        period = 15;
        // dataIndex must be set before onChanged runs, because onChanged reads that dataset.
        dataIndex = 6;
        onChanged(Series.EVENT_RESET);
    }

    @Override
    public void setData(Vector data) {
        seriesColors[0] = ParamDescriptor.removeColor(data, 0);
        // The new period takes effect at once in the drawing and row offsets; the rest of data
        // then goes to the calculator.
        period = ParamDescriptor.getInt(data, 0);
        calculators[0].configure(data);
        // No onDataChanged call follows, and that hook does nothing in this class.
        empty = !calculators[0].isReady();
    }

    @Override
    protected void onChanged(Object code) {
        if (code == null) {
            empty = false;
            return;
        }
        empty = true;
        // Builds a new calculator over column dataIndex with the current period, replacing the
        // calculators array.
        if (!allDatasetsReady()) {
            Dataset closes = dataSource.getDataset(dataIndex);
            calculators = new Calculator[1];
            calculators[0] = new AdaptiveMovingAverage2(
                    new Dataset[]{closes}, period);
        } else if (code.equals(Series.EVENT_RESET)) {
            Dataset closes = dataSource.getDataset(dataIndex);
            calculators[0].reset(new Dataset[]{closes});
        } else if (code.equals(Series.EVENT_NEW_BAR)) {
            // A new bar appends the value of the last row of column dataIndex.
            calculators[0].add(new double[]{
                    dataSource.getValue(dataSource.getSize() - 1, dataIndex)
            });
        } else if (code.equals(Series.EVENT_UPDATE)) {
            // An update overwrites the newest calculator entry with the refreshed last-row value.
            calculators[0].replaceLast(new double[]{
                    dataSource.getValue(dataSource.getSize() - 1, dataIndex)
            });
        }
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    @Override
    protected void drawGrid(Graphics2D g) {
        // no current values
    }

    @Override
    protected int[] measureRow(Graphics2D g, int index, int x, int y) {
        String name = formatter.getText(TextKeys.SINGLE_LINE_TITLE);
        String titles[] = new String[1];
        double values[] = new double[1];
        Color colors[] = new Color[2];
        // Below the offset, the arrays stay at their defaults but the label is still measured.
        if (index >= 5 + period - 1) {
            colors[0] = chart.getColor((short) 1);
            titles[0] = unscramble("");
            values[0] = calculators[0].getData()[0].get(index - (5 + period - 1));
            colors[1] = seriesColors[0];
        }
        int width = drawSeriesLabel(g, x, y, name, titles, values, colors, 3);
        return new int[]{width};
    }

    @Override
    protected void restoreState(HashMap h) {
        seriesColors = toColorArray(h.get(ChartKeys.settingCode20000));
        // Unboxing throws NullPointerException if the map has no entry under this key.
        period = ((Integer) h.get(ChartKeys.settingCode20001)).intValue();
        calculators = null; // force reconstruction of calculators
        onChanged(Series.EVENT_RESET);
    }

    @Override
    protected HashMap buildState() {
        HashMap h = new HashMap();
        h.put(ChartKeys.settingCode20000, Arrays.asList(seriesColors));
        h.put(ChartKeys.settingCode20001, new Integer(period));
        return h;
    }

    @Override
    protected void onDataChanged() {
    }

    @Override
    public double[] getDataRange() {
        double r[] = super.getDataRange();
        // logarithmic range in this chart mode
        if (chart.getMode() == ChartContext.MODE_NONE) {
            // A bound of zero gives negative infinity, and a negative bound gives NaN.
            r[0] = Math.log(r[0]);
            r[1] = Math.log(r[1]);
        }
        return r;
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
                    key = 0x3C;
                    break;
                case 1:
                    key = 0x5F;
                    break;
                case 2:
                    key = 0x2E;
                    break;
                case 3:
                    key = 0x64;
                    break;
                case 4:
                    key = 0x13;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars);
    }
}
