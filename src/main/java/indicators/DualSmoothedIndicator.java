/*
 * Plots two series produced by a CorrelationSignal calculator fed from dataset 3 of the data
 * source: the first as a continuous line, the second as segments joined only at positions where
 * chart.isGap is true. Settings (period, shift, window, two weights, two colors) arrive from the
 * parameter dialog through getSubItems and setData, or from a saved map through buildState and
 * restoreState. Every path that changes period, shift or window recomputes firstOffset and
 * secondOffset, the bars where each series begins. Painting, the axis label, the tooltip and
 * getRowAt all read a series at bar x as data.get(x - offset). onChanged creates or feeds the
 * calculator and keeps the shared empty flag that getRowAt checks.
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

public class DualSmoothedIndicator extends BaseIndicator {

    private int period;
    private int shift;
    private double upperWeight;
    private double lowerWeight;
    private int window;
    /**
     * Bar where series 0 begins: the value shown at bar x is data[0].get(x - firstOffset); 29 with
     * the defaults.
     */
    private int firstOffset;
    /**
     * Bar where series 1 begins, always firstOffset + window - 1; 38 with the defaults.
     */
    private int secondOffset;

    /**
     * initColors runs before initDefaults so the two-element seriesColors array exists before
     * setData writes colors into it.
     */
    public DualSmoothedIndicator(ChartContext chart) {
        super(chart, 226);
        initColors();
        initDefaults();
    }

    /**
     * Returns null while empty; otherwise colors holds one entry more than names: entry 0 is chart
     * color 1, then one per series. A series whose offset is above x reports NaN; with the
     * defaults, x = 35 reads data[0].get(6) and gives NaN for the second series because 35 < 38.
     */
    @Override
    public PlotPoint getRowAt(int x) {
        if (empty) {
            return null;
        }
        String caption = formatter.getText(LabelKeys.DUAL_SMOOTHED_LABEL);
        String[] names = new String[2];
        double[] values = new double[2];
        Color[] colors = new Color[3];
        
        colors[0] = chart.getColor((short) 1);
        names[0] = unmask("");
        colors[1] = seriesColors[0];
        names[1] = unmask("");
        colors[2] = seriesColors[1];
        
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
     * Each descriptor pairs a default range with the current value. The order (period, shift,
     * window, upper weight, lower weight, upper color, lower color) is the order in which setData
     * reads the returned vector back. The current shift may go down to 0, while period and window
     * start at 1.
     */
    @Override
    public Vector getSubItems() {
        Vector v = new Vector();
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.PERIOD), new IntRange(30, 1, Integer.MAX_VALUE),
                new IntRange(period, 1, Integer.MAX_VALUE)));
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.SHIFT), new IntRange(1, 1, Integer.MAX_VALUE),
                new IntRange(shift, 0, Integer.MAX_VALUE)));
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.WINDOW), new IntRange(10, 1, Integer.MAX_VALUE),
                new IntRange(window, 1, Integer.MAX_VALUE)));
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.UPPER_WEIGHT), new DoubleRange(0.7, 0.0, 10.0),
                new DoubleRange(upperWeight, 0.0, 10.0)));
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.LOWER_WEIGHT), new DoubleRange(0.3, 0.0, 10.0),
                new DoubleRange(lowerWeight, 0.0, 10.0)));
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.UPPER_COLOR),
                new ColorProperty(chart.getColor((short) 221), true),
                new ColorProperty(seriesColors[0], true)));
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.LOWER_COLOR),
                new ColorProperty(chart.getColor((short) 222), true),
                new ColorProperty(seriesColors[1], true)));
        return v;
    }

    /**
     * Series 0 uses the inherited offset line routine and series 1 uses drawSegments; each
     * receives a one-color array, so drawSegments always picks colors[0].
     */
    @Override
    protected void paintData(Graphics2D g) {
        drawLineSeriesOffset(g, calculators[0].getData()[0], firstOffset, 0, minValue, maxValue, new Color[]{seriesColors[0]});
        drawSegments(g, calculators[0].getData()[1], secondOffset, 0, minValue, maxValue, new Color[]{seriesColors[1]});
    }

    /**
     * Walks the visible bars from startIndex to endIndex and links consecutive positions where
     * chart.isGap is true. A local firstIndex, seeded from the inherited field, counts data points
     * and rises by one at each such position; a point's value is d.get(firstIndex - offset1).
     */
    protected void drawSegments(Graphics2D g, Dataset d, int offset1, int offset2, double lowValue, double highValue, Color[] colors) {

        // This check reads the inherited lastIndex field, because the local of the same name is
        // declared only below.
        if (lastIndex <= offset1 || d == null) {
            return;
        }

        int lastIndex = 0, firstIndex = 0, currentIndex = 0;
        int x0 = 0, y0 = 0, x1, y1;

        firstIndex = this.firstIndex;
        x0 = plotLeft;
        // Before the series has begun (firstIndex below offset1 + offset2), the first y comes from
        // d.get(offset2) instead of an offset index.
        if (firstIndex >= offset1 + offset2) {
            y0 = valueToY(d.get(firstIndex - offset1));
        } else {
            y0 = valueToY(d.get(offset2));
        }
        int startGap = 0;

        // Moves to the first isGap position reached once firstIndex is at least offset1 + offset2,
        // or stops at endIndex. Each isGap position passed still advances firstIndex, so the count
        // stays aligned with the bars.
        for (startGap = this.startIndex; (!chart.isGap(startGap) || firstIndex < offset2 + offset1) && startGap < endIndex; startGap++) {
            if (chart.isGap(startGap)) {
                firstIndex++;
            }
        }

        // The stopping position's pixel becomes the start x of the first segment, and firstIndex
        // then moves past that point.
        lastIndex = startGap;
        x0 = getPixelX(lastIndex);
        firstIndex++;

        // A later isGap position becomes a segment end only once firstIndex exceeds offset1 +
        // offset2, so the earlier endpoint index firstIndex - offset1 - 1 is never below offset2.
        for (int i = startGap + 1; i < endIndex; i++) {

            if (chart.isGap(i)) {
                if (firstIndex > offset2 + offset1) {
                    x1 = getPixelX(i);
                    y1 = valueToY(d.get(firstIndex - offset1));

                    // The segment color follows the earlier endpoint: below lowValue uses
                    // colors[1] and above highValue uses colors[2] when the array has those
                    // entries; otherwise colors[0].
                    if (d.get(firstIndex - offset1 - 1) < lowValue && colors.length > 1) {
                        g.setColor(colors[1]);
                    } else if (d.get(firstIndex - offset1 - 1) > highValue && colors.length > 2) {
                        g.setColor(colors[2]);
                    } else {
                        g.setColor(colors[0]);
                    }
                    // skip segments with an undefined endpoint
                    if (!(Double.isNaN(d.get(firstIndex - offset1 - 1)) || Double.isNaN(d.get(firstIndex - offset1))) ) {
                        g.drawLine(x0, y0, x1, y1);
                    }

                    // The end point becomes the next start even when a NaN endpoint suppressed the
                    // line, so the gap is left blank rather than bridged.
                    x0 = x1;
                    y0 = y1;

                }
                // Counted at every isGap position, drawn or not, so firstIndex stays in step with
                // the data.
                firstIndex++;
            }
        }
    }

    /**
     * Resets the series colors to the chart's defaults
     */
    @Override
    public void initColors() {
        seriesColors = new Color[2];
        seriesColors[0] = chart.getColor((short) 221);
        seriesColors[1] = chart.getColor((short) 222);
        // An open popup is refreshed so it shows the reset colors.
        if (popupWindow != null) {
            popupWindow.refresh();
        }
    }

    /**
     * Sets defaults for all the settings of this configurable
     */
    public void initDefaults() {
        period = 30;
        shift = 1;
        upperWeight = 0.7;
        lowerWeight = 0.3;
        window = 10;
        // Shifts 0 and 1 both give firstOffset = period - 1. With period 30, shift 1 gives 30 - 1
        // + 1 - 1 = 29 and shift 0 gives 29 too; shift 3 gives 31.
        if (shift>0) {
            firstOffset = period - 1 + shift - 1;
        } else {
            firstOffset = period - 1 + shift;
        }
        // With window 10: 29 + 10 - 1 = 38.
        secondOffset = firstOffset+window-1;
        // onChanged either creates the calculator from these settings or resets it with the
        // current dataset.
        onChanged(Series.EVENT_RESET);
    }

    /**
     * Sets values for elements in this new configuration
     */
    @Override
    public void setData(Vector data) {
        // Indices follow getSubItems: 0 period, 1 shift, 2 window, 3 and 4 the weights. Both
        // colors are read at index 5, which yields two different entries only if removeColor takes
        // its element out of the vector.
        period = ParamDescriptor.getInt(data, 0);
        shift = ParamDescriptor.getInt(data, 1);
        window = ParamDescriptor.getInt(data, 2);
        upperWeight = ParamDescriptor.getDouble(data, 3);
        lowerWeight = ParamDescriptor.getDouble(data, 4);
        seriesColors[0] = ParamDescriptor.removeColor(data, 5);
        seriesColors[1] = ParamDescriptor.removeColor(data, 5);
        // Same offset rule as initDefaults and restoreState; the three copies must agree, or the
        // tooltip, the axis and painting index the series from different bars.
        if (shift>0) {
            firstOffset = period - 1 + shift - 1;
        } else {
            firstOffset = period - 1 + shift;
        }
        secondOffset = firstOffset+window-1;
        // The reset event reaches onChanged before configure, so the calculator is created or
        // reset first and then receives the same data vector.
        onChanged(Series.EVENT_RESET);
        calculators[0].configure(data);
        // empty follows the calculator's readiness, so getRowAt returns null until it reports
        // ready.
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    /**
     * Creates the calculator or feeds it according to the given data event
     */
    @Override
    protected void onChanged(Object source) {
        // A null source only clears empty and does not touch the calculator.
        if (source == null) {
            empty = false;
            return;
        }
        // empty stays set while the calculator is built or fed and is recomputed from isReady at
        // the end.
        empty = true;
        // When allDatasetsReady reports false, any event replaces the calculators array with a new
        // CorrelationSignal over dataset 3, using the current period, shift, window and weights.
        if (!allDatasetsReady()) {
            Dataset d0 = dataSource.getDataset(3);
            calculators = new Calculator[1];
            calculators[0] = new CorrelationSignal(new Dataset[]{d0}, period, shift, window, upperWeight, lowerWeight);
        } else {
            // Otherwise a reset feeds the whole dataset again, a new bar appends the last row's
            // column-3 value, and an update overwrites the last value with it. Other sources
            // change nothing before readiness is checked.
            if (source.equals(Series.EVENT_RESET)) {
                Dataset d0 = dataSource.getDataset(3);
                calculators[0].reset(new Dataset[]{d0});
            } else if (source.equals(Series.EVENT_NEW_BAR)) {
                calculators[0].add(new double[]{dataSource.getValue(dataSource.getSize() - 1, 3)});
            } else if (source.equals(Series.EVENT_UPDATE)) {
                calculators[0].replaceLast(new double[]{dataSource.getValue(dataSource.getSize() - 1, 3)});
            }
        }
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    /**
     * Skips the axis until lastIndex - 1 reaches firstOffset. The label shows the last series-0
     * point at index lastIndex - firstOffset - 1; with lastIndex 40 and firstOffset 29 that is 10.
     * The two weights become level marks between minValue and maxValue.
     */
    @Override
    protected void drawGrid(Graphics2D g) {
        if (firstOffset + 1 > lastIndex) {
            return;
        }
        g.setFont(Util.mediumFont);
        double[] levels = new double[]{minValue, lowerWeight, upperWeight, maxValue};
        String[] formattedLevels = formatLabels(levels, 3);
        String[] formatted = null;
        double[] values = new double[1];
        values[0] = calculators[0].getData()[0].get(lastIndex-firstOffset-1);
        formatted = formatLabels(values, 3);
        Color[] colors = null;
        // The label takes the second series' color once that series has a non-NaN value at the
        // last bar; before that it uses the first series' color.
        if (lastIndex > secondOffset && !Double.isNaN(calculators[0].getData()[1].get(lastIndex-secondOffset-1))) {
            colors = new Color[]{seriesColors[1]};
        } else {
            colors = new Color[]{seriesColors[0]};
        }
        super.drawPriceAxis(g, levels, formattedLevels, values, formatted, colors);
    }

    /**
     * Draws tooltip
     */
    @Override
    protected int[] measureRow(Graphics2D g, int x, int left, int top) {
        String caption = formatter.getText(LabelKeys.DUAL_SMOOTHED_LABEL);
        String[] names = new String[2];
        double[] values = new double[2];
        Color[] colors = new Color[3];

        // Entries for a series whose offset is above x keep Java array defaults: null names and
        // colors, 0.0 values.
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
        // Keys 20000 to 20005 must match buildState; a missing numeric key makes the unboxing cast
        // throw NullPointerException.
        period = (Integer) params.get(ChartKeys.settingCode20000);
        shift = (Integer) params.get(ChartKeys.settingCode20001);
        window = (Integer) params.get(ChartKeys.settingCode20002);
        upperWeight = (Double) params.get(ChartKeys.settingCode20003);
        lowerWeight = (Double) params.get(ChartKeys.settingCode20004);
        seriesColors = toColorArray(params.get(ChartKeys.settingCode20005));
        if (shift>0) {
            firstOffset = period - 1 + shift - 1;
        } else {
            firstOffset = period - 1 + shift;
        }
        secondOffset = firstOffset+window-1;
        // The calculator is dropped only after every setting is assigned, so a calculator built by
        // the following reset uses the restored values.
        calculators = null;
        onChanged(Series.EVENT_RESET);
    }

    /**
     * Collects the settings into a map for saving
     */
    @Override
    protected HashMap buildState() {
        // Colors are stored as a list view backed by seriesColors; restoreState reads them back
        // through toColorArray.
        HashMap config = new HashMap();
        config.put(ChartKeys.settingCode20000, new Integer(period));
        config.put(ChartKeys.settingCode20001, new Integer(shift));
        config.put(ChartKeys.settingCode20002, new Integer(window));
        config.put(ChartKeys.settingCode20003, new Double(upperWeight));
        config.put(ChartKeys.settingCode20004, new Double(lowerWeight));
        config.put(ChartKeys.settingCode20005, Arrays.asList(seriesColors));
        return config;
    }

    /**
     * Only series 0 goes to the overlay, together with the data source size; nothing is sent while
     * the chart has no data.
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
     * Returns a string of the same length in which each character is XORed with one of five
     * constants chosen by its index modulo 5; applying it twice restores the input.
     */
    private static String unmask(String text) {
            char[] d = text.toCharArray();
            int k = d.length;
            for (int i = 0; i < k; i++) {
                int r = 0;
                char c = d[i];
                switch (i%5) {
                    case 0: r=52; break;
                    case 1: r=70; break;
                    case 2: r=39; break;
                    case 3: r=30; break;
                    default: r=82; break;
                
                }
                d[i]=(char) (((int) c) ^ r);
            }
            return new String(d);
    }
}
