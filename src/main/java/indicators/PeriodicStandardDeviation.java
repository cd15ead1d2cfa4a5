/*
 * Plots one line computed by a StochasticCalculator from a chosen price dataset with a period and
 * a multiplier. It passes that series to the overlay, shows the latest value on an axis that also
 * marks 0 and 100, and reports per-bar values in the legend and the row popup. onChanged handles
 * every data event by building, resetting, appending or overwriting the last value; it then sets
 * empty from the calculator's readiness and calls onDataChanged. Settings come in through setData
 * or restoreState and go out through getSubItems and buildState, with the source stored as a byte
 * index from 0 to 3.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Vector;

public class PeriodicStandardDeviation extends BaseIndicator {

    private int period;
    private double multiplier;
    /**
     * Dataset index used as input; 0 to 3 match the open, high, low and close choices, with 3 as
     * the default.
     */
    protected int sourceIndex = 3;

    public PeriodicStandardDeviation(ChartContext context) {
        super(context, 6);
        initColors();
        resetDefaults();
    }

    @Override
    public double[] getDataRange() {
        return super.getDataRange();
    }

    public void resetDefaults() {
        period = 20;
        multiplier = 2.0;
        this.sourceIndex = 3;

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
        // If the datasets are not ready, a new calculator is built from the selected dataset,
        // period and multiplier; otherwise the event type decides whether to recompute, append or
        // overwrite.
        if (!allDatasetsReady()) {
            Dataset ds = this.dataSource.getDataset(this.sourceIndex);

            this.calculators = new Calculator[1];
            this.calculators[0] = new StochasticCalculator(new Dataset[]{ds}, period, multiplier);
        } else if (event.equals(Series.EVENT_RESET)) {
            Dataset ds = this.dataSource.getDataset(this.sourceIndex);

            this.calculators[0].reset(new Dataset[]{ds});
        } else if (event.equals(Series.EVENT_NEW_BAR)) {
            // A new bar appends the newest value of the selected dataset, read at the last
            // position of the data source.
            double latest = this.dataSource.getValue(this.dataSource.getSize() - 1,
                    this.sourceIndex);

            this.calculators[0].add(new double[]{latest});
        } else if (event.equals(Series.EVENT_UPDATE)) {
            double latest = this.dataSource.getValue(this.dataSource.getSize() - 1,
                    this.sourceIndex);

            // An update to the bar still forming overwrites the last input instead of adding one.
            this.calculators[0].replaceLast(new double[]{latest});
        }

        empty = !this.calculators[0].isReady();
        onDataChanged();
    }

    @Override
    protected void drawGrid(Graphics2D g) {
        // Skips drawing while period exceeds lastIndex; with period 20, drawing starts once
        // lastIndex reaches 20.
        if (period > lastIndex) {
            return;
        }

        g.setFont(Util.mediumFont);

        // The axis is labeled at four levels in this order: minimum, 0, 100 and maximum.
        double[] range = new double[]{minValue, 0, 100.0, maxValue};
        double[] levels = null;

        String[] rangeLabels = formatLabels(range, 3);

        double[] values = new double[1];
        // Value for the last bar: with period 20 and lastIndex 25, this reads output index 5.
        values[0] = this.calculators[0].getData()[0].get(lastIndex - period);

        String[] valueLabels = formatLabels(values, 3);

        super.drawPriceAxis(g, range, rangeLabels, values, valueLabels, seriesColors);
    }

    @Override
    protected int[] measureRow(Graphics2D g, int interval, int x, int y) {
        String axisLabel = this.formatter.getText(LabelKeys.deviationLabel);

        String[] valueLabels = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];

        colors[0] = chart.getColor((short) 1);
        // The first output exists at bar period - 1: with period 20, interval 19 reads index 0;
        // earlier bars leave the value slot and its color unset.
        if (interval >= (period - 1)) {
            valueLabels[0] = "";
            values[0] = this.calculators[0].getData()[0].get(interval - period + 1);
            colors[1] = seriesColors[0];
        }

        int height = drawSeriesLabel(g, x, y, axisLabel, valueLabels, values, colors, 3);

        return new int[]{height};
    }

    @Override
    protected void paintData(Graphics2D g) {
        // Draws the output from bar period - 1 onward in the series color.
        drawLineSeries(g, this.calculators[0].getData()[0], (period - 1), minValue, maxValue, seriesColors);
    }

    @Override
    public void initColors() {
        seriesColors = new Color[1];
        seriesColors[0] = chart.getColor((short) 24);

        if (this.popupWindow != null) {
            this.popupWindow.refresh();
        }
    }

    @Override
    public void setData(Vector settings) {
        period = ParamDescriptor.getInt(settings, 0);
        // period and multiplier are read from positions 0 and 1.
        multiplier = ParamDescriptor.getDouble(settings, 1);

        // The source and the color are both read at index 2, so the order of these two calls
        // decides which entry each one gets.
        this.sourceIndex = ParamDescriptor.removeInt(settings, 2);

        seriesColors[0] = ParamDescriptor.removeColor(settings, 2);

        // The reset runs before configure so the calculator is rebuilt or recomputed against the
        // newly chosen source dataset before the remaining settings are applied.
        onChanged(Series.EVENT_RESET);

        this.calculators[0].configure(settings);
        empty = !this.calculators[0].isReady();

        onDataChanged();
    }

    @Override
    public Vector getSubItems() {
        Vector items = new Vector();
        Vector sourceNames = new Vector();
        Vector sourceValues = new Vector();

        sourceNames.addElement(this.formatter.getText(LabelKeys.sourceOpenLabel));
        sourceNames.addElement(this.formatter.getText(LabelKeys.sourceHighLabel));
        sourceNames.addElement(this.formatter.getText(LabelKeys.sourceLowLabel));
        sourceNames.addElement(this.formatter.getText(LabelKeys.sourceCloseLabel));

        // These values line up with the dataset indices used by getDataset, with 3 (close) as the
        // default choice.
        sourceValues.addElement(new Integer(0));
        sourceValues.addElement(new Integer(1));
        sourceValues.addElement(new Integer(2));
        sourceValues.addElement(new Integer(3));

        items.addElement(new ParamDescriptor(this.formatter.getText(LabelKeys.periodLabel),
                new IntRange(20, 1, Integer.MAX_VALUE),
                new IntRange(period, 1, Integer.MAX_VALUE)));
        items.addElement(new ParamDescriptor(this.formatter.getText(LabelKeys.multiplierLabel),
                new DoubleRange(2.0, -100.0, 100.0),
                new DoubleRange(multiplier, -100.0, 100.0)));
        items.addElement(new ParamDescriptor(this.formatter.getText(LabelKeys.sourceLabel),
                new ChoiceValue(sourceNames, sourceValues,
                        3),
                new ChoiceValue(sourceNames, sourceValues,
                        this.sourceIndex)));
        items.addElement(new ParamDescriptor(this.formatter.getText(LabelKeys.deviationColorLabel),
                new ColorProperty(chart.getColor((short) 24), true),
                new ColorProperty(seriesColors[0], true)));
        return items;
    }

    @Override
    protected java.util.HashMap buildState() {
        java.util.HashMap map = new java.util.HashMap();

        map.put(ChartKeys.firstParam, new Integer(period));
        map.put(ChartKeys.secondParam, new Double(multiplier));
        // sourceIndex is stored as a Byte, and restoreState must cast it back to Byte; the values
        // 0 to 3 fit.
        map.put(ChartKeys.thirdParam, new Byte((byte) sourceIndex));

        map.put(ChartKeys.fourthParam, java.util.Arrays.asList(seriesColors));
        return map;
    }

    @Override
    protected void restoreState(java.util.HashMap state) {
        period = ((Integer) state.get(ChartKeys.firstParam)).intValue();
        multiplier = ((Double) state.get(ChartKeys.secondParam)).doubleValue();
        this.sourceIndex = ((Byte) state.get(ChartKeys.thirdParam)).intValue();

        seriesColors = toColorArray(state.get(ChartKeys.fourthParam));

        // Clearing calculators drops the calculator built for the old settings; the reset below
        // must then take onChanged's build branch, because the other branches dereference
        // calculators[0].
        calculators = null;

        onChanged(Series.EVENT_RESET);
    }

    @Override
    public PlotPoint getRowAt(int interval) {
        if (empty) {
            return null;
        }

        String axisLabel = this.formatter.getText(LabelKeys.deviationLabel);
        String[] valueLabels, labels;
        double[] values;
        Color[] colors;

        valueLabels = new String[1];
        values = new double[1];
        colors = new Color[2];

        colors[0] = chart.getColor((short) 1);
        colors[1] = seriesColors[0];
        valueLabels[0] = xorString("");

        // Bars before period - 1 have no output and get NaN, which formatLabels turns into the
        // row's label.
        if (interval >= (period - 1)) {
            values[0] = this.calculators[0].getData()[0].get(interval - period + 1);
        } else {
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
                case 0:  c = 0x58; break;
                case 1:  c = 0x36; break;
                case 2:  c = 0x1B; break;
                case 3:  c = 0x58; break;
                default: c = 0x2F; break;
            }
            a[i] = (char)(a[i] ^ c);
        }
        return new String(a);
    }

}
