/*
 * Computes and draws a two-line indicator from two chosen series of the chart's data source, using
 * one MovingAverageEnvelope calculator that is fed both series side by side. onChanged creates the
 * calculator when the datasets are not ready. Otherwise it resets the calculator, appends the
 * newest pair of values, or replaces the last pair, depending on the event. The shared empty flag
 * then records whether the calculator has produced output. measureRow, getRowAt and paintData read
 * the calculator's two outputs, shifted by period - 1 because output begins only after a full
 * period of input. Settings enter through setData, are offered by getSubItems, and round-trip
 * through buildState and restoreState.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class CorrelationIndicator extends BaseIndicator {

    /**
     * Indices of the two source datasets, defaulting to 1 and 2; getSubItems offers choices 0 to
     * 3.
     */
    protected int firstSeries = 1;
    protected int secondSeries = 2;
    /**
     * Passed to the calculator's constructor; period also sets the first bar that has output.
     */
    private double smoothingA;
    private double smoothingB;
    private int period;

    public CorrelationIndicator(ChartContext chart) {
        super(chart, 29);
        // seriesColors must exist before setData and restoreState-driven drawing touch its
        // entries, so colors are created before the defaults trigger the first calculation.
        initColors();
        resetDefaults();
    }

    @Override
    public double[] getDataRange() {
        double[] ret = super.getDataRange();
        // In MODE_NONE the superclass range is converted to natural logs, e.g. [1, 100] becomes
        // [0, 4.605]; a bound of zero or below gives -Infinity or NaN.
        if (chart.getMode() == ChartContext.MODE_NONE) {
            ret[0] = Math.log(ret[0]);
            ret[1] = Math.log(ret[1]);
        }
        return ret;
    }

    /**
     * Restores the same defaults that getSubItems offers (9, 0.5, 0.5, sources 1 and 2), then
     * recalculates through a reset event.
     */
    public void resetDefaults() {
        period = 9;
        smoothingA = 0.5;
        smoothingB = 0.5;
        firstSeries = 1;
        secondSeries = 2;
        onChanged(Series.EVENT_RESET);
    }

    /**
     * Left empty: onChanged and setData still call it after each recalculation, but this indicator
     * has nothing extra to refresh.
     */
    @Override
    protected void onDataChanged() {
    }

    @Override
    protected void onChanged(Object type) {
        // A null event only marks the indicator as non-empty and leaves the calculator untouched.
        if (type == null) {
            empty = false;
            return;
        }

        Dataset base1;
        Dataset base2;

        // Provisional value; the final value comes from the calculator's readiness after the
        // update.
        empty = true;
        // When the datasets are not ready, a fresh calculator is built over the full datasets,
        // whatever the event type.
        if (!allDatasetsReady()) {
            base1 = dataSource.getDataset(firstSeries);
            base2 = dataSource.getDataset(secondSeries);
            calculators = new Calculator[1];
            calculators[0] = new MovingAverageEnvelope(new Dataset[] { base1, base2 }, period,
                    smoothingA, smoothingB);

        } else {
            // Datasets are fetched again because firstSeries or secondSeries may have changed
            // since the calculator was built.
            if (type.equals(Series.EVENT_RESET)) {
                base1 = dataSource.getDataset(firstSeries);
                base2 = dataSource.getDataset(secondSeries);
                calculators[0].reset(new Dataset[] { base1, base2 });
            } else if (type.equals(Series.EVENT_NEW_BAR)) {
                // Index getSize() - 1 is the newest bar; values go in firstSeries, secondSeries
                // order, matching the dataset order given to the constructor.
                calculators[0].add(new double[] {
                                       dataSource.getValue(dataSource.getSize() - 1, firstSeries),
                                       dataSource.getValue(dataSource.getSize() - 1, secondSeries)
                                   });
            } else if (type.equals(Series.EVENT_UPDATE)) {
                // An update replaces the last pair in place rather than appending, so a bar that
                // is still forming never adds a second entry.
                calculators[0].replaceLast(new double[] {
                                               dataSource.getValue(dataSource.getSize() - 1, firstSeries),
                                               dataSource.getValue(dataSource.getSize() - 1, secondSeries)
                                           });
            }
        }
        empty = !calculators[0].isReady();

        onDataChanged();
    }

    @Override
    protected void drawGrid(Graphics2D g) {
    }

    /**
     * Builds the legend row for one bar, with colors[0] as the title color and one source, value
     * and color slot per output line.
     */
    @Override
    protected int[] measureRow(Graphics2D g, int index, int x, int y) {

        String lbl = formatter.getText(LabelKeys.correlationTitle);

        String[] srcs = new String[2];
        double[] vals = new double[2];
        Color[] colors = new Color[3];
        colors[0] = chart.getColor((short) 1);

        // Only bars at or after period - 1 have output; with period 9, bar 8 maps to output 0.
        // Earlier bars leave the slots unset.
        if (index >= period - 1) {
            srcs[0] = decodeString("");
            srcs[1] = decodeString("");
            colors[1] = seriesColors[0];
            colors[2] = seriesColors[1];
            // Output 1 is listed first with seriesColors[0] and output 0 second with
            // seriesColors[1], the same pairing that paintData uses.
            vals[0] = calculators[0].getData()[1].get(index - period + 1);
            vals[1] = calculators[0].getData()[0].get(index - period + 1);
        }

        return new int[] { drawSeriesLabel(g, x, y, lbl, srcs, vals, colors, 3) };
    }

    @Override
    protected void paintData(Graphics2D g) {
        // Both outputs start at bar period - 1, so output element 0 lines up with the first bar
        // that has a full period behind it.
        drawSeries(g,
                   calculators[0].getData()[1],
                   period - 1,
                   seriesColors[0]);
        drawSeries(g,
                   calculators[0].getData()[0],
                   period - 1,
                   seriesColors[1]);
    }

    @Override
    public void initColors() {
        // Defaults come from chart palette entries 87 and 88, the same entries getSubItems shows
        // as defaults; an open popup is refreshed to show them.
        seriesColors = new Color[] {
            chart.getColor((short) 87),
            chart.getColor((short) 88)
        };
        if (popupWindow != null) {
            popupWindow.refresh();
        }
    }

    @Override
    public void setData(Vector params) {

        // Slots 0 to 2 are read in place. Slot 3 is then removed four times, and each removal
        // shifts the next item into slot 3, so items 3 to 6 become the two sources and the two
        // colors.
        period = ParamDescriptor.getInt(params, 0);
        smoothingA = ParamDescriptor.getDouble(params, 1);
        smoothingB = ParamDescriptor.getDouble(params, 2);

        firstSeries = ParamDescriptor.removeInt(params, 3);
        secondSeries = ParamDescriptor.removeInt(params, 3);
        seriesColors[0] = ParamDescriptor.removeColor(params, 3);
        seriesColors[1] = ParamDescriptor.removeColor(params, 3);
        // The reset rebuilds the calculator from the new sources and periods before configure
        // receives the remaining parameters.
        onChanged(Series.EVENT_RESET);

        // What remains in params is the three values read in place plus anything after the four
        // removed items.
        calculators[0].configure(params);

        empty = !calculators[0].isReady();
        onDataChanged();

    }

    @Override
    public Vector getSubItems() {
        // Descriptors are added in the order setData reads them: period, two smoothing values, two
        // sources, two colors. Each pairs a default with the current value.
        Vector srcNames = new Vector();
        Vector srcVals = new Vector();
        Vector ret = new Vector();

        srcNames.addElement(formatter.getText(LabelKeys.sourceLabel0));
        srcNames.addElement(formatter.getText(LabelKeys.sourceLabel1));
        srcNames.addElement(formatter.getText(LabelKeys.sourceLabel2));
        srcNames.addElement(formatter.getText(LabelKeys.sourceLabel3));
        srcVals.addElement(new Integer(0));
        srcVals.addElement(new Integer(1));
        srcVals.addElement(new Integer(2));
        srcVals.addElement(new Integer(3));

        // Period may be 1 up to Integer.MAX_VALUE; the smoothing values may range from 0.0 to
        // 10.0.
        ret.addElement(new ParamDescriptor(formatter.getText(LabelKeys.periodLabel),
                                           new IntRange(9, 1, Integer.MAX_VALUE),
                                           new IntRange(period, 1, Integer.MAX_VALUE)));
        ret.addElement(new ParamDescriptor(formatter.getText(LabelKeys.smoothingALabel),
                                           new DoubleRange(0.5, 0.0, 10.0), new DoubleRange(smoothingA, 0.0, 10.0)));
        ret.addElement(new ParamDescriptor(formatter.getText(LabelKeys.smoothingBLabel),
                                           new DoubleRange(0.5, 0.0, 10.0), new DoubleRange(smoothingB, 0.0, 10.0)));
        ret.addElement(new ParamDescriptor(formatter.getText(LabelKeys.firstSeriesLabel),
                                           new ChoiceValue(srcNames, srcVals, 1),
                                           new ChoiceValue(srcNames, srcVals, firstSeries)));
        ret.addElement(new ParamDescriptor(formatter.getText(LabelKeys.secondSeriesLabel),
                                           new ChoiceValue(srcNames, srcVals, 2),
                                           new ChoiceValue(srcNames, srcVals, secondSeries)));
        ret.addElement(new ParamDescriptor(formatter.getText(LabelKeys.seriesColor0Label),
                                           new ColorProperty(chart.getColor((short) 87), true),
                                           new ColorProperty(seriesColors[0], true)));
        ret.addElement(new ParamDescriptor(formatter.getText(LabelKeys.seriesColor1Label),
                                           new ColorProperty(chart.getColor((short) 88), true),
                                           new ColorProperty(seriesColors[1], true)));
        return ret;
    }

    @Override
    protected HashMap buildState() {
        // Source indices are stored as Byte, which holds the offered choices 0 to 3; restoreState
        // widens them back with intValue.
        HashMap settings = new HashMap();
        settings.put(ChartKeys.settingCode20000, new Integer(period));
        settings.put(ChartKeys.settingCode20001, new Double(smoothingA));
        settings.put(ChartKeys.settingCode20002, new Double(smoothingB));
        settings.put(ChartKeys.settingCode20003, new Byte((byte) firstSeries));
        settings.put(ChartKeys.settingCode20004, new Byte((byte) secondSeries));
        settings.put(ChartKeys.settingCode20005, Arrays.asList(seriesColors));
        return settings;
    }

    @Override
    protected void restoreState(HashMap v) {
        // Every key written by buildState must be present with the same boxed type; a missing key
        // fails on unboxing.
        period = ((Integer) v.get(ChartKeys.settingCode20000)).intValue();
        smoothingA = ((Double) v.get(ChartKeys.settingCode20001)).doubleValue();
        smoothingB = ((Double) v.get(ChartKeys.settingCode20002)).doubleValue();
        firstSeries = ((Byte) v.get(ChartKeys.settingCode20003)).intValue();
        secondSeries = ((Byte) v.get(ChartKeys.settingCode20004)).intValue();
        seriesColors = toColorArray(v.get(ChartKeys.settingCode20005));

        // The calculator is cleared before the reset event, so none of its earlier state is
        // reused.
        calculators = null;
        onChanged(Series.EVENT_RESET);
    }

    @Override
    public PlotPoint getRowAt(int index) {
        // Returns null while the calculator has no output, so callers must handle a missing row.
        if (empty) {
            return null;
        }

        String lbl = formatter.getText(LabelKeys.correlationTitle);
        String[] srcs = new String[2];
        double[] vals = new double[2];
        Color[] colors = new Color[3];
        colors[0] = chart.getColor((short) 1);
        colors[1] = seriesColors[0];
        colors[2] = seriesColors[1];

        srcs[0] = decodeString("");
        srcs[1] = decodeString("");

        // Bars before period - 1 report NaN, while measureRow leaves them unset; with period 9,
        // bar 3 gives NaN for both lines.
        if (index >= period - 1) {
            vals[0] = calculators[0].getData()[1].get(index - period + 1);
            vals[1] = calculators[0].getData()[0].get(index - period + 1);
        } else {
            vals[0] = Double.NaN;
            vals[1] = Double.NaN;
        }

        return new PlotPoint(lbl,
                             srcs,
                             formatLabels(vals, 3),
                             colors);
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(String s)
    {
        // Each character is XORed with one of five key values picked by its position mod 5, so the
        // pattern repeats every five characters, length is kept, and applying it twice returns the
        // input.
        char c[] = s.toCharArray();
        int i = c.length;
        for(int j = 0; j < i; j++)
        {
            char c1 = c[j];
            int k;
            switch(j % 5)
            {
            case 0: // '\0'
                k = 12;
                break;

            case 1: // '\001'
                k = 12;
                break;

            case 2: // '\002'
                k = 106;
                break;

            case 3: // '\003'
                k = 79;
                break;

            default:
                k = 5;
                break;
            }
            c[j] = (char)(c1 ^ k);
        }

        return new String(c);
    }

}
