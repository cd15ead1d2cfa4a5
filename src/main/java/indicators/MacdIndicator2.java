/*
 * Computes a three-output difference-of-moving-averages indicator over one chosen source series
 * with a DifferenceMovingAverage calculator. It draws outputs 0 and 1 as lines and output 2 as
 * vertical bars from the zero level. onChanged creates or updates the calculator for each event
 * and sets empty from its readiness; onDataChanged then passes output 1 to the overlay if there is
 * one. drawGrid labels the axis at minimum, zero and maximum with the last visible values.
 * measureRow and getRowAt report the three outputs for a bar. Settings round-trip through setData,
 * getSubItems, buildState and restoreState in one fixed order.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class MacdIndicator2 extends BaseIndicator {

    /**
     * Index of the source dataset, default 3; getSubItems offers 0 to 3.
     */
    protected int seriesIndex = 3;
    private int slowPeriod;
    private int fastPeriod;
    private int signalPeriod;

    public MacdIndicator2(ChartContext chart) {
        super(chart, 7);
        initColors();
        resetDefaults();
    }

    @Override
    public double[] getDataRange() {
        double[] ret = super.getDataRange();
        // Forces the range to include zero: [2, 5] becomes [0, 5] and [-4, -1] becomes [-4, 0]. A
        // range that already spans zero or touches it is left as is.
        if (ret[1] < 0 && ret[0] < 0) {
            ret[1] = 0;
        } else if (ret[1] > 0 && ret[0] > 0) {
            ret[0] = 0;
        }
        return ret;
    }

    public void resetDefaults() {
        // Same defaults that getSubItems offers: 12, 26, 9 and source 3.
        fastPeriod = 12;
        slowPeriod = 26;
        signalPeriod = 9;
        seriesIndex = 3;
        onChanged(Series.EVENT_RESET);
    }

    @Override
    protected void onDataChanged() {
        // Without chart data there is nothing to pass on; otherwise the overlay, when present,
        // gets output 1 and the current data size.
        if (!chart.hasData()) {
            return;
        }

        if (overlay != null) {
            overlay.setData(calculators[0].getData()[1], null, dataSource.getSize());
        }
    }

    @Override
    protected void onChanged(Object type) {
        if (type == null) {
            empty = false;
            return;
        }

        // Provisional; the final value comes from the calculator's readiness after the update.
        empty = true;
        Dataset base;
        if (!allDatasetsReady()) {
            base = dataSource.getDataset(seriesIndex);
            calculators = new Calculator[1];
            // The constructor takes slow, fast, then signal, which differs from the fast, slow,
            // signal order used in setData and getSubItems.
            calculators[0] = new DifferenceMovingAverage(
                    new Dataset[] { base },
                    slowPeriod,
                    fastPeriod,
                    signalPeriod);
        } else {
            // The dataset is fetched again because seriesIndex may have changed since the
            // calculator was built.
            if (type.equals(Series.EVENT_RESET)) {
                base = dataSource.getDataset(seriesIndex);
                calculators[0].reset( new Dataset[] { base});
            } else if (type.equals(Series.EVENT_NEW_BAR)) {
                // A new bar appends the newest value of the source series; an update replaces the
                // last one instead.
                calculators[0].add(new double[] {dataSource.getValue(dataSource.getSize() - 1, seriesIndex)});
            } else if (type.equals(Series.EVENT_UPDATE)) {
                calculators[0].replaceLast(new double[] {dataSource.getValue(dataSource.getSize() - 1, seriesIndex)});
            }
        }
        empty = !calculators[0].isReady();

        onDataChanged();
    }

    @Override
    protected void drawGrid(Graphics2D g) {
        // With lastIndex 0 there is no visible bar, and the reads at lastIndex - 1 below would
        // fall before the start.
        if (lastIndex == 0) {
            return;
        }

        g.setFont(Util.mediumFont);

        // Axis labels sit at the minimum, zero and maximum. The value tags show outputs 0 to 2 at
        // the last visible bar in seriesColors order.
        double[] ylabels = new double[] { minValue, 0, maxValue };
        String[] s = formatLabels(ylabels, 3);
        double[] vals = new double[3];
        vals[0] = calculators[0].getData()[0].get(lastIndex - 1);
        vals[1] = calculators[0].getData()[1].get(lastIndex - 1);
        vals[2] = calculators[0].getData()[2].get(lastIndex - 1);

        super.drawPriceAxis(g,
                ylabels,
                s,
                vals,
                formatLabels(vals, 3),
                seriesColors);
    }

    @Override
    protected int[] measureRow(Graphics2D g, int index, int x, int y) {
        // Legend order is output 1, output 0, output 2 with seriesColors 1, 0, 2. The first label
        // joins the fast and slow periods and the second shows the signal period.
        String lbl = formatter.getText(LabelKeys.indicatorTitle);
        String[] srcs = new String[3];
        double[] vals = new double[3];
        Color[] colors = new Color[4];
        colors[0] = chart.getColor((short) 1);

        srcs[0] = "" + fastPeriod + decodeString("") + slowPeriod + "";
        // Values are read at index directly, with no check against a warm-up offset.
        vals[0] = calculators[0].getData()[1].get(index);
        colors[1] = seriesColors[1];

        srcs[1] = String.valueOf(signalPeriod);
        vals[1] = calculators[0].getData()[0].get(index);
        colors[2] = seriesColors[0];

        srcs[2] = decodeString("");
        vals[2] = calculators[0].getData()[2].get(index);
        colors[3] = seriesColors[2];

        return new int[] {drawSeriesLabel(g, x, y, lbl, srcs, vals, colors, 3)};
    }

    @Override
    protected void paintData(Graphics2D g) {
        // Bars are drawn before the lines so the lines sit on top. All three use offset fastPeriod
        // - 2, which is 10 with the default 12.
        drawGridLines(g, fastPeriod - 2, calculators[0].getData()[2]);

        drawLineSeriesOffset(g,
                calculators[0].getData()[0],
                0,
                fastPeriod - 2, 
                minValue, maxValue,
                new Color[] {seriesColors[0]});
        drawLineSeriesOffset(g,
                calculators[0].getData()[1],
                0,
                fastPeriod - 2, 
                minValue, maxValue,
                new Color[] {seriesColors[1]});
    }

    // Draws vertical lines from the zero level to the histogram values
    private void drawGridLines(Graphics2D g, 
            int offset,
            Dataset ds) 
    {
        // Bars use seriesColors[2], the color paired with output 2 in the legend.
        g.setColor(seriesColors[2]);

        // base is the pixel row of value zero: with topY 10, maxValue 2 and scale 20 it is 50.
        int base = topY +
            (int) Math.round(maxValue * scale);

        // Counts the positions before startIndex for which chart.isGap is true, so gapIndex
        // becomes the data index of the first visible such position.
        int gapIndex = 0;
        int i;
        for (i = 0; i < startIndex; i ++) {
            if (chart.isGap(i)) {
                gapIndex ++;
            }
        }

        for (i = startIndex; i < endIndex; i ++) {
            if (chart.isGap(i)) {
                // Only positions where isGap is true draw a bar and advance the data index, and
                // only once the index reaches offset.
                if (gapIndex >= offset) {
                // With value -1 the end row is 10 + (2 - (-1)) * 20 = 70, so the bar runs from row
                // 50 down to row 70.
                int y = topY + (int) Math.round(
                        (maxValue - ds.get(gapIndex))
                        * scale);
                    g.drawLine(getPixelX(i), base, getPixelX(i), y);
                }
                gapIndex ++;
            }
        }
    }

    @Override
    public void initColors() {
        // Palette entries 28 to 30 are also the defaults shown in getSubItems; an open popup is
        // refreshed to show the new colors.
        seriesColors = new Color[] {
            chart.getColor((short) 28),
            chart.getColor((short) 29),
            chart.getColor((short) 30)
        };
        if (popupWindow != null) {
            popupWindow.refresh();
        }
    }

    @Override
    public void setData(Vector params) {
        // Slots 0 to 2 are read in place. Slot 3 is then removed four times, so items 3 to 6
        // become the source index and the three colors.
        fastPeriod = ParamDescriptor.getInt(params, 0);
        slowPeriod = ParamDescriptor.getInt(params, 1);
        signalPeriod = ParamDescriptor.getInt(params, 2);

        seriesIndex = ParamDescriptor.removeInt(params, 3);
        seriesColors[0] = ParamDescriptor.removeColor(params, 3);
        seriesColors[1] = ParamDescriptor.removeColor(params, 3);
        seriesColors[2] = ParamDescriptor.removeColor(params, 3);
        // The reset rebuilds the calculator from the new periods and source before configure
        // receives the remaining parameters.
        onChanged(Series.EVENT_RESET); 

        calculators[0].configure(params);

        empty = !calculators[0].isReady();
        onDataChanged();
    }

    @Override
    public Vector getSubItems() {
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

        // Descriptors follow setData's order: fast, slow, signal, source, three colors. Periods
        // may be as low as 1, but the signal period's minimum is 3.
        ret.addElement(new ParamDescriptor(
                    formatter.getText(LabelKeys.fastPeriodLabel),
                    new IntRange(12, 1, Integer.MAX_VALUE),
                    new IntRange(fastPeriod, 1, Integer.MAX_VALUE)));
        ret.addElement(new ParamDescriptor(
                    formatter.getText(LabelKeys.slowPeriodLabel),
                    new IntRange(26, 1, Integer.MAX_VALUE),
                    new IntRange(slowPeriod, 1, Integer.MAX_VALUE)));
        ret.addElement(new ParamDescriptor(
                    formatter.getText(LabelKeys.signalPeriodLabel),
                    new IntRange(9, 3, Integer.MAX_VALUE),
                    new IntRange(signalPeriod, 3, Integer.MAX_VALUE)));
        ret.addElement(new ParamDescriptor(
                    formatter.getText(LabelKeys.sourceChoiceLabel),
                    new ChoiceValue(srcNames, srcVals, 3),
                    new ChoiceValue(srcNames, srcVals, seriesIndex)));
        ret.addElement(new ParamDescriptor(
                    formatter.getText(LabelKeys.lineColor0Label),
                    new ColorProperty(chart.
                        getColor((short) 28), 
                        true),
                    new ColorProperty(seriesColors[0], true)));
        ret.addElement(new ParamDescriptor(
                    formatter.getText(LabelKeys.lineColor1Label), 
                    new ColorProperty(chart.
                        getColor((short) 29),
                        true), 
                    new ColorProperty(seriesColors[1], true)));
        ret.addElement(new ParamDescriptor(
                    formatter.getText(LabelKeys.lineColor2Label), 
                    new ColorProperty(chart.
                        getColor((short) 30),
                        true), 
                    new ColorProperty(seriesColors[2], true)));

        return ret;
    }

    @Override
    protected HashMap buildState() {
        // The source index is stored as Byte, which holds choices 0 to 3, and the colors are
        // stored as a list over the array.
        HashMap settings = new HashMap();
        settings.put(ChartKeys.settingCode20000,
                new Integer(fastPeriod));
        settings.put(ChartKeys.settingCode20001,
                new Integer(slowPeriod));
        settings.put(ChartKeys.settingCode20002,
                new Integer(signalPeriod));
        settings.put(ChartKeys.settingCode20003,
                new Byte((byte) seriesIndex));
        settings.put(ChartKeys.settingCode20004,
                Arrays.asList(seriesColors));
        return settings;
    }

    @Override
    protected void restoreState(HashMap v) {
        // Every key from buildState must be present with the same boxed type; a missing key fails
        // on unboxing.
        fastPeriod = ((Integer) v.get(
                    ChartKeys.settingCode20000)).intValue();
        slowPeriod = ((Integer) v.get(
                    ChartKeys.settingCode20001)).intValue();
        signalPeriod = ((Integer) v.get(
                    ChartKeys.settingCode20002)).intValue();
        seriesIndex = ((Byte) v.get(
                    ChartKeys.settingCode20003)).intValue();
        seriesColors = toColorArray(v.get(
                    ChartKeys.settingCode20004));

        // The calculator is cleared so the reset event below does not reuse its earlier state.
        calculators = null;
        onChanged(Series.EVENT_RESET);
    }

    @Override
    public PlotPoint getRowAt(int index) {
        // Returns null while the calculator has no output.
        if (empty) {
            return null;
        }

        String lbl = formatter.getText(LabelKeys.indicatorTitle);
        String[] srcs = new String[3];
        double[] vals = new double[3];
        Color[] colors = new Color[4];
        colors[0] = chart.getColor((short) 1);

        // Same output and color order as measureRow: output 1, output 0, output 2, read at index
        // with no offset.
        srcs[0] = decodeString("");
        vals[0] = calculators[0].getData()[1].get(index);
        colors[1] = seriesColors[1];

        srcs[1] = decodeString("");
        vals[1] = calculators[0].getData()[0].get(index);
        colors[2] = seriesColors[0];

        srcs[2] = decodeString("");
        vals[2] = calculators[0].getData()[2].get(index);
        colors[3] = seriesColors[2];

        return new PlotPoint(lbl,
                srcs,
                formatLabels(vals, 3),
                colors);
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(String s)
    {
        // Each character is XORed with one of five key values chosen by position mod 5, so the
        // result keeps the input's length.
        char[] c = s.toCharArray();
        int len = c.length;
        for (int i = 0; i < len; i++) {
            char a = c[i];
            int b;
            switch (i % 5) {
                case 0:
                    b = 0x60;
                    break;
                case 1:
                    b = 0x1a;
                    break;
                case 2:
                    b = 0x52;
                    break;
                case 3:
                    b = 0x3c;
                    break;
                default:
                    b = 0x4e;
            }
            c[i] = (char) (a ^ b);
        }

        return new String(c);
    }
}
