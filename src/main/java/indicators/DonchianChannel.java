/*
 * Draws an upper and a lower line from one calculator fed with the data source's high and low
 * datasets (datasets 1 and 2). onChanged builds that calculator or feeds it from chart events, and
 * then sets `empty` from the calculator's readiness. Calculator output entry i belongs to chart
 * bar i + period, so getRowAt, paintData, drawGrid and measureRow all shift by period. The two
 * line colors live in seriesColors: initColors sets them, getSubItems and setData edit them, and
 * buildState and restoreState save and reload them.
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

public class DonchianChannel extends BaseIndicator {
    /**
     * Only setDefaults assigns this (54); getSubItems, setData and the saved state never touch it,
     * so it is effectively a fixed bar offset between chart and calculator output.
     */
    private int period;

    public DonchianChannel(ChartContext chart) {
        // initColors runs first so seriesColors exists before setDefaults triggers onChanged and
        // before setData or getSubItems index into it.
        super(chart, 231);
        initColors();
        setDefaults();
    }

    @Override
    public PlotPoint getRowAt(int index) {
        // No row while the calculator is not ready, so callers must handle null.
        if (empty) {
            return null;
        }
        String name = formatter.getText(TextKeys.DONCHIAN_TITLE);

        String titles[] = new String[2];
        double values[] = new double[2];
        // colors has one slot more than titles: slot 0 is chart color 1, and slots 1 and 2 are the
        // colors of the two values.
        Color colors[] = new Color[3];
        colors[0] = chart.getColor((short) 1);
        titles[0] = unscramble("");
        colors[1] = seriesColors[0];
        titles[1] = unscramble("");
        colors[2] = seriesColors[1];
        // With period 54, bar 60 reads calculator entry 6, and bars 0 to 53 have no output yet and
        // show NaN.
        if (index >= period) {
            values[0] = calculators[0].getData()[0].get(index - period);
            values[1] = calculators[0].getData()[1].get(index - period);
        } else {
            values[0] = Double.NaN;
            values[1] = Double.NaN;
        }

        return new PlotPoint(name, titles, formatLabels(values, 3),
                colors);
    }


    @Override
    public Vector getSubItems() {
        Vector subitems = new Vector();
        ParamDescriptor pd = null;
        // Each descriptor pairs a default color (chart colors 223 and 224, the same ones
        // initColors uses) with the current color; setData reads them back in this order.
        pd = new ParamDescriptor(formatter.getText(TextKeys.UPPER_LINE_COLOR),
                new ColorProperty(chart.getColor((short) 223), true),
                new ColorProperty(seriesColors[0], true));
        subitems.addElement(pd);
        pd = new ParamDescriptor(formatter.getText(TextKeys.LOWER_LINE_COLOR),
                new ColorProperty(chart.getColor((short) 224), true),
                new ColorProperty(seriesColors[1], true));
        subitems.addElement(pd);
        return subitems;
    }

    @Override
    protected void paintData(Graphics2D g) {
        // Both series start at bar offset period and are scaled against the shared minValue and
        // maxValue.
        drawLineSeriesOffset(g,
                calculators[0].getData()[0], period, 0,
                minValue, maxValue, new Color[]{seriesColors[0]});
        drawLineSeriesOffset(g,
                calculators[0].getData()[1], period, 0,
                minValue, maxValue, new Color[]{seriesColors[1]});
    }

    @Override
    public void initColors() {
        seriesColors = new Color[2];
        seriesColors[0] = chart.getColor((short) 223);
        seriesColors[1] = chart.getColor((short) 224);

        // The popup is refreshed so an open popup picks up the new colors.
        if (popupWindow != null) {
            popupWindow.refresh();
        }
    }

    public void setDefaults() {
        period = 54;
        // Routes through onChanged, which builds or resets the calculator and recomputes empty.
        onChanged(Series.EVENT_RESET);
    }

    @Override
    public void setData(Vector data) {
        // Both colors are read from position 0, in the order getSubItems lists them (upper, then
        // lower), before the rest of data goes to the calculator.
        seriesColors[0] = ParamDescriptor.removeColor(data, 0);
        seriesColors[1] = ParamDescriptor.removeColor(data, 0);
        calculators[0].configure(data);
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    @Override
    protected void onChanged(Object code) {
        // A null code only clears the empty flag and leaves the calculator alone.
        if (code == null) {
            empty = false;
            return;
        }
        empty = true;
        // Builds a fresh calculator over the high and low datasets, replacing the whole
        // calculators array.
        if (!allDatasetsReady()) {
            Dataset high = dataSource.getDataset(1);
            Dataset low = dataSource.getDataset(2);
            calculators = new Calculator[1];
            calculators[0] = new SineWaveIndicator(
                    new Dataset[]{high, low});
        } else if (code.equals(Series.EVENT_RESET)) {
            Dataset high = dataSource.getDataset(1);
            Dataset low = dataSource.getDataset(2);
            calculators[0].reset(new Dataset[]{high, low});
        } else if (code.equals(Series.EVENT_NEW_BAR)) {
            // A new bar appends the latest quote's high and low, in the same order as the datasets
            // given at construction.
            Quote quote = dataSource.getLatestQuote();
            calculators[0].add(new double[]{
                    quote.getHigh(),
                    quote.getLow()
            });
        } else if (code.equals(Series.EVENT_UPDATE)) {
            Quote quote = dataSource.getLatestQuote();
            // An update overwrites the newest entry instead of appending, so a bar that is still
            // forming yields one point, not several.
            calculators[0].replaceLast(new double[]{
                    quote.getHigh(),
                    quote.getLow()
            });
        }
        // Any other code leaves the calculator unchanged and only refreshes empty and the overlay.
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    @Override
    protected void drawGrid(Graphics2D g) {
        // Requires lastIndex >= period + 1 so the read index below is not negative; with period 54
        // and lastIndex 60 it reads entry 5.
        if (period + 1 > lastIndex) {
            return;
        }
        g.setFont(Util.mediumFont);
        double bounds[] = new double[]{minValue, maxValue};
        String level0 = null, level1 = null;

        // The axis labels are the current min and max, formatted with 3 passed to formatLabels.
        String labels[] = formatLabels(bounds, 3);
        double currvals[] = new double[2];
        currvals[0] = calculators[0].getData()[0].get(lastIndex - (period + 1));
        currvals[1] = calculators[0].getData()[1].get(lastIndex - (period + 1));
        super.drawPriceAxis(g, bounds, labels, currvals,
                formatLabels(currvals, 3), seriesColors);
    }

    @Override
    protected int[] measureRow(Graphics2D g, int index, int x, int y) {
        String name = formatter.getText(TextKeys.DONCHIAN_TITLE);
        String titles[] = new String[2];
        double values[] = new double[2];
        Color colors[] = new Color[3];
        // Before the first output bar, the titles, values and colors stay at their defaults (null,
        // 0.0, null), but the label is still measured.
        if (index >= period) {
            colors[0] = chart.getColor((short) 1);
            titles[0] = unscramble("");
            values[0] = calculators[0].getData()[0].get(index - period);
            colors[1] = seriesColors[0];
            titles[1] = unscramble("");
            values[1] = calculators[0].getData()[1].get(index - period);
            colors[2] = seriesColors[1];
        }
        int width = drawSeriesLabel(g, x, y, name, titles, values, colors, 3);
        return new int[]{width};
    }

    @Override
    protected void restoreState(HashMap h) {
        // Only the colors are restored; period keeps its current value because it is not part of
        // the saved state.
        seriesColors = toColorArray(h.get(ChartKeys.settingCode20000));
        calculators = null; // force reconstruction of calculators
        onChanged(Series.EVENT_RESET);
    }

    @Override
    protected HashMap buildState() {
        HashMap h = new HashMap();
        h.put(ChartKeys.settingCode20000, Arrays.asList(seriesColors));
        return h;
    }

    @Override
    protected void onDataChanged() {
        // No overlay update while the chart has no data.
        if (!chart.hasData()) {
            return;
        }
        if (overlay != null) {
            // The overlay receives only the upper series, along with the data source's total size.
            overlay.setData(calculators[0].getData()[0], null, dataSource.getSize());
        }
    }

    /**
     * XORs each character with one of five fixed keys, chosen by position modulo 5, and returns a
     * new string of the same length; applying it twice gives back the input.
     */
    private static String unscramble(String s) {
        char[] chars = s.toCharArray();
        int key;
        for (int i = 0, n = chars.length; i < n; ++i) {
            key = 0;
            switch (i % 5) {
                case 0:
                    key = 0x3F;
                    break;
                case 1:
                    key = 0x6A;
                    break;
                case 2:
                    key = 0x58;
                    break;
                case 3:
                    key = 0x2C;
                    break;
                case 4:
                    key = 0x03;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars);
    }
}
