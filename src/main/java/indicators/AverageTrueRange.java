/*
 * Plots one line computed by a TrueRangeCalculator from the high, low and close datasets and keeps
 * it in step with incoming quotes. It shows the latest value on the price axis and per-bar values
 * in the legend and the row popup. onChanged is the entry point for every data event: it builds or
 * resets the calculator, or appends or overwrites the last bar, then sets empty from the
 * calculator's readiness and passes the output to the overlay through onDataChanged. The output
 * starts period bars after the source, so each reader subtracts period from a bar index before
 * looking up a value.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import com.ixrilio.bean.data.Quote;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Vector;

public class AverageTrueRange extends BaseIndicator {

    /**
     * Bars in the averaging window, 14 by default, and also the offset between a bar index and its
     * position in the calculator's output.
     */
    private int period;

    public AverageTrueRange(ChartContext context) {
        super(context, 34);
        initColors();
        resetDefaults();
    }

    @Override
    public double[] getDataRange() {
        return super.getDataRange();
    }

    public void resetDefaults() {
        period = 14;
        onChanged(Series.EVENT_RESET);
    }

    @Override
    protected void onDataChanged() {
        // With no chart data there is nothing to hand to the overlay.
        if (!chart.hasData()) {
            return;
        }

        if (overlay != null) {
            // The overlay gets the first output series, sized to the whole data source.
            overlay.setData(this.calculators[0].getData()[0], null, this.dataSource.getSize());
        }
    }

    @Override
    protected void onChanged(Object event) {
        // A null event only marks the indicator as having data and leaves the calculator
        // untouched.
        if (event == null) {
            empty = false;
            return;
        }

        empty = true;
        // If the datasets are not ready, a new calculator is built from the current datasets and
        // period; otherwise the event type decides whether to recompute, append or overwrite.
        if (!allDatasetsReady()) {
            // datasets 1, 2 and 3 hold high, low and close
            Dataset high = this.dataSource.getDataset(1);
            Dataset low = this.dataSource.getDataset(2);
            Dataset close = this.dataSource.getDataset(3);

            this.calculators = new Calculator[1];
            this.calculators[0] = new TrueRangeCalculator(new Dataset[]{high, low, close}, period);
        } else if (event.equals(Series.EVENT_RESET)) {
            Dataset high = this.dataSource.getDataset(1);
            Dataset low = this.dataSource.getDataset(2);
            Dataset close = this.dataSource.getDataset(3);

            this.calculators[0].reset(new Dataset[]{high, low, close});
        } else if (event.equals(Series.EVENT_NEW_BAR)) {
            // A new bar appends the latest quote's high, low and close, in the same order as the
            // datasets given when the calculator was built.
            Quote latest = this.dataSource.getLatestQuote();

            this.calculators[0].add(new double[]{latest.getHigh(), latest.getLow(), latest.getClose()});
        } else if (event.equals(Series.EVENT_UPDATE)) {
            Quote latest = this.dataSource.getLatestQuote();

            // An update to the bar still forming overwrites the last input instead of adding one.
            this.calculators[0].replaceLast(new double[]{latest.getHigh(), latest.getLow(), latest.getClose()});
        }

        // empty stays true until the calculator reports it is ready; drawing and row lookups check
        // it.
        empty = !this.calculators[0].isReady();
        onDataChanged();
    }

    @Override
    protected void drawGrid(Graphics2D g) {
        // Needs more than period + 1 bars: with period 14, lastIndex must be at least 15.
        if (empty || (period + 1 > lastIndex)) {
            return;
        }

        g.setFont(Util.mediumFont);

        double[] range = new double[]{minValue, maxValue};
        double[] levels = null;

        String[] rangeLabels = formatLabels(range, 3);

        double[] values = new double[1];
        // Value for the last bar: with lastIndex 20 and period 14, this reads output index 5.
        values[0] = this.calculators[0].getData()[0].get((lastIndex - period) - 1);

        String[] valueLabels = formatLabels(values, 3);

        super.drawPriceAxis(g, range, rangeLabels, values, valueLabels, seriesColors);
    }

    @Override
    protected int[] measureRow(Graphics2D g, int interval, int x, int y) {
        String axisLabel = this.formatter.getText(LabelKeys.valueLabel);

        String[] valueLabels = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];

        colors[0] = chart.getColor((short) 1);
        // Only bars at or after period have an output, so interval 20 with period 14 reads index
        // 6; earlier bars leave the value slot and its color unset.
        if (interval >= period) {
            valueLabels[0] = xorString("");
            values[0] = this.calculators[0].getData()[0].get(interval - period);
            colors[1] = seriesColors[0];
        }

        int height = drawSeriesLabel(g, x, y, axisLabel, valueLabels, values, colors, 3);

        return new int[]{height};
    }

    @Override
    protected void paintData(Graphics2D g) {
        // Draws the output from bar period onward, passing the single series color in all three
        // color slots.
        drawLineSeries(g, this.calculators[0].getData()[0], period, maxValue, minValue, 
                       new Color[]{seriesColors[0], seriesColors[0], seriesColors[0]});

    }

    @Override
    public void initColors() {
        seriesColors = new Color[1];
        seriesColors[0] = chart.getColor((short) 64);

        if (this.popupWindow != null) {
            this.popupWindow.refresh();
        }
    }

    @Override
    public void setData(Vector settings) {
        // period and the color are read from fixed positions, and the rest of the settings vector
        // then goes to the calculator.
        period = ParamDescriptor.getInt(settings, 0);

        seriesColors[0] = ParamDescriptor.removeColor(settings, 1);

        this.calculators[0].configure(settings);
        // Readiness is checked again because the new settings can change it.
        empty = !this.calculators[0].isReady();

        onDataChanged();
    }

    @Override
    public Vector getSubItems() {
        Vector items = new Vector();
 
        // Each descriptor pairs the default with the current value; period may range from 1
        // upward.
        items.addElement(new ParamDescriptor(this.formatter.getText(LabelKeys.periodLabel),
                                             new IntRange(14, 1, Integer.MAX_VALUE),
                                             new IntRange(period, 1, Integer.MAX_VALUE)));
        items.addElement(new ParamDescriptor(this.formatter.getText(LabelKeys.lineColorLabel),
                                             new ColorProperty(chart.getColor((short) 64), true),
                                             new ColorProperty(seriesColors[0], true)));
        return items;
    }

    @Override
    protected java.util.HashMap buildState() {
        java.util.HashMap map = new java.util.HashMap();

        // These keys must match restoreState, which casts the first value back to Integer.
        map.put(ChartKeys.firstParam, new Integer(period));
        map.put(ChartKeys.secondParam, java.util.Arrays.asList(seriesColors));
        return map;
    }

    @Override
    protected void restoreState(java.util.HashMap state) {
        period = ((Integer) state.get(ChartKeys.firstParam)).intValue();
        seriesColors = toColorArray(state.get(ChartKeys.secondParam));

        // Clearing calculators drops the calculator built for the old period; the reset below must
        // then take onChanged's build branch, because the other branches dereference
        // calculators[0].
        calculators = null;

        onChanged(Series.EVENT_RESET);
    }

    @Override
    public PlotPoint getRowAt(int interval) {
        if (empty) {
            return null;
        }

        String axisLabel = this.formatter.getText(LabelKeys.valueLabel);
        String[] valueLabels, labels;
        double[] values;
        Color[] colors;

        valueLabels = new String[1];
        values = new double[1];
        colors = new Color[2];

        colors[0] = chart.getColor((short) 1);
        valueLabels[0] = xorString("");
        values[0] = this.calculators[0].getData()[0].get(interval - period);
        colors[1] = seriesColors[0];

        // Bars before period have no output, so the value is shown as NaN.
        if (interval < period) {
            values[0] = Double.NaN;
        }

        labels = this.formatLabels(values, 3);
        return new PlotPoint(axisLabel, valueLabels, labels, colors);
    }
    

 /**
  * XORs each character with a key that repeats every five positions, so applying it twice returns
  * the input.
  */
 private static String xorString(String s) {
        char[] a = s.toCharArray();
        int len = a.length;
        for (int i = 0; i < len; i++) {
            int c;
            switch (i % 5) {
                case 0:  c = 0x14; break;
                case 1:  c = 0x09; break;
                case 2:  c = 0x6E; break;
                case 3:  c = 0x7F; break;
                default: c = 0x78; break;
            }
            a[i] = (char)(a[i] ^ c);
        }
        return new String(a);
    }

}
