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

/**
 * Moving Average Convergence Divergence
 */
public class MacdIndicator extends BaseIndicator {

    /**
     * The signal period.
     */
    private int signalPeriod;

    /**
     * Constructor.
     *
     * @param chart the Chart, which is home for this overlay
     */
    public MacdIndicator(ChartContext chart) {
        super(chart, 27);
        initColors();
        setDefaults();
    }

    /**
     * Retrieves the PlotPoint for the value at the given index. The PlotPoint
     * is a container for the text to be displayed by the ToolTip of the chart.
     *
     * @return the PlotPoint for the value at the given index
     */
    @Override
    public PlotPoint getRowAt(int index) {
        if (empty) {
            return null;
        }
        String title = formatter.getText(LabelKeys.MACD_TITLE);
        String[] labels = new String[3];
        double[] values = new double[3];
        Color colors[] = new Color[4];
        colors[0] = chart.getColor((short) 1);

        labels[0] = xorChars("");
        values[0] = calculators[0].getData()[0].get(index - 67 + 1);

        if (calculators[0].getData()[0].get(index - 67 + 1) > 0) {
            colors[1] = seriesColors[2];
        } else {
            colors[1] = seriesColors[3];
        }

        labels[1] = xorChars("");
        values[1] = calculators[0].getData()[1].get(index - 67 + 1);
        colors[2] = seriesColors[0];

        labels[2] = xorChars("");
        values[2] = calculators[0].getData()[2].get(index - 67 + 1);
        colors[3] = seriesColors[1];
        if (index < 66) {
            values[2] = Double.NaN;
            values[1] = Double.NaN;
            values[0] = Double.NaN;
        }
        return new PlotPoint(title,
                labels,
                formatLabels(values, 3),
                colors);
    }

    /**
     * Calculates and retrieves the minimum and maximum values for the portion of data, which is
     * plotted in the histogram. This info is used to determine the scaling of the histogram.
     *
     * @return a two elements array containing the minimum and maximum values in the plotted data
     */
    @Override
    public double[] getDataRange() {
        return super.getDataRange();
    }

    /**
     * Specifies the configuration options, which will be available in the context menu of the
     * overlay. For each option, a title is provided, which describes the option, together with
     * its default value and its current value.
     *
     * @return a Vector of <code>ParamDescriptor</code> objects
     */
    @Override
    public Vector getSubItems() {
        Vector items = new Vector();
        items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.SIGNAL_PERIOD),
                new IntRange(2, 1, Integer.MAX_VALUE),
                new IntRange(signalPeriod, 1, Integer.MAX_VALUE)));
        items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.MACD_LINE_COLOR),
                new ColorProperty(chart.getColor((short) 75), true),
                new ColorProperty(seriesColors[0], true)));
        items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.MACD_SIGNAL_COLOR),
                new ColorProperty(chart.getColor((short) 76), true),
                new ColorProperty(seriesColors[1], true)));
        items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.MACD_UP_COLOR),
                new ColorProperty(chart.getColor((short) 77), true),
                new ColorProperty(seriesColors[2], true)));
        items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.MACD_DOWN_COLOR),
                new ColorProperty(chart.getColor((short) 78), true),
                new ColorProperty(seriesColors[3], true)));
        return items;
    }

    /**
     * Sets default values to the parameters of the plot.
     */
    public void setDefaults() {
        signalPeriod = 2;
        onChanged(Series.EVENT_RESET);
    }

    /**
     * Sets the series colors to the chart's defaults.
     */
    @Override
    public void initColors() {
        seriesColors = new Color[]{
                chart.getColor((short) 75),
                chart.getColor((short) 76),
                chart.getColor((short) 77),
                chart.getColor((short) 78)
        };
        // update the editor for this instance
        if (popupWindow != null) {
            popupWindow.refresh();
        }
    }

    /**
     * Applies the values of the configuration options, in the order in which
     * they are specified by <code>getSubItems()</code>.
     *
     * @param data the values of the configuration options
     */
    @Override
    public void setData(Vector data) {
        signalPeriod = ParamDescriptor.getInt(data, 0);
        seriesColors[0] = ParamDescriptor.removeColor(data, 1);
        seriesColors[1] = ParamDescriptor.removeColor(data, 1);
        seriesColors[2] = ParamDescriptor.removeColor(data, 1);
        seriesColors[3] = ParamDescriptor.removeColor(data, 1);
        calculators[0].configure(data);
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    /**
     * Responds to operations like reset, new bar, and update.
     * Implementations must perform any necessary calculations
     * and update the data stored by the calculators array.
     *
     * @param cmd the command, which identifies the operation performed
     */
    @Override
    protected void onChanged(Object cmd) {
        if (cmd == null) {
            empty = false;
            return;
        }
        empty = true;
        if (!allDatasetsReady()) {
            Dataset openDS = dataSource.getDataset(1);
            Dataset highDS = dataSource.getDataset(2);
            Dataset lowDS = dataSource.getDataset(3);
            calculators = new Calculator[1];
            calculators[0] = new VolatilityBands
                    (new Dataset[]{
                            openDS,
                            highDS,
                            lowDS},
                            signalPeriod);
        } else if (cmd.equals(Series.EVENT_RESET)) {
            Dataset openDS = dataSource.getDataset(1);
            Dataset highDS = dataSource.getDataset(2);
            Dataset lowDS = dataSource.getDataset(3);
            calculators[0].reset(new Dataset[]{
                    openDS,
                    highDS,
                    lowDS});
        } else if (cmd.equals(Series.EVENT_NEW_BAR)) {
            Quote quote = dataSource.getLatestQuote();
            calculators[0].add(
                    new double[]{
                            quote.getHigh(),
                            quote.getLow(),
                            quote.getClose()});
        } else if (cmd.equals(Series.EVENT_UPDATE)) {
            Quote quote = dataSource.getLatestQuote();
            calculators[0].replaceLast(
                    new double[]{
                            quote.getHigh(),
                            quote.getLow(),
                            quote.getClose()});
        }
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    /**
     * Called to notify the overlay that some portion of the data, which is used by it
     * to perform its calculations, has been updated.
     * This allows it to update its internal state, so that subsequent request for
     * calculated value return the correct results.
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
     * Paints the numerical representations of the values at the point with the coordinates,
     * corresponding to the last known values.
     *
     * @param g the graphics context of the Surface
     */
    @Override
    protected void drawGrid(Graphics2D g) {
        if (66 > (lastIndex - 1)) {
            return;
        }

        double[] vals = new double[1];
        double[] newVals = new double[3];
        String[] labels = new String[1];
        Color[] colors = new Color[3];
        labels[0] = "";
        newVals[0] = calculators[0].getData()[0].get(lastIndex - 67);
        if (calculators[0].getData()[0].get(lastIndex - 67) > 0) {
            colors[0] = seriesColors[2];
        } else {
            colors[0] = seriesColors[3];
        }
        newVals[1] = calculators[0].getData()[1].get(lastIndex - 67);
        colors[1] = seriesColors[0];
        newVals[2] = calculators[0].getData()[2].get(lastIndex - 67);
        colors[2] = seriesColors[1];
        String[] line2 = formatLabels(newVals, 3);
        g.setFont(Util.mediumFont);
        super.drawPriceAxis(g, vals, labels, newVals, line2, colors);
    }

    /**
     * Draws the legend in the indicator's chart panel. The legend displays the indicator's
     * ID and the values at the given index.
     *
     * @param g     the graphics context of the Surface
     * @param index the index of the Quote, which information is to be shown
     * @param r     the first layout argument passed to drawLegend
     * @param c     the second layout argument passed to drawLegend
     * @return an array with the width returned by drawLegend
     */
    @Override
    protected int[] measureRow(Graphics2D g, int index, int r, int c) {
        String title = formatter.getText(LabelKeys.MACD_TITLE);
        String[] labels = new String[3];
        double[] values = new double[3];
        Color colors[] = new Color[4];
        colors[0] = chart.getColor((short) 1);

        if (index >= 66) {
            labels[0] = xorChars("");
            values[0] = calculators[0].getData()[0].get(index - 67 + 1);

            if (calculators[0].getData()[0].get(index - 67 + 1) > 0) {
                colors[1] = seriesColors[2];
            } else {
                colors[1] = seriesColors[3];
            }

            labels[1] = xorChars("");
            values[1] = calculators[0].getData()[1].get(index - 67 + 1);
            colors[2] = seriesColors[0];

            labels[2] = xorChars("");
            values[2] = calculators[0].getData()[2].get(index - 67 + 1);
            colors[3] = seriesColors[1];
        }
        int width = drawSeriesLabel(g, r, c, title, labels, values, colors, 3);
        int[] result = new int[1];
        result[0] = width;
        return result;
    }

    /**
     * Extracts the dictionary of this object's properties in a serializable form.
     *
     * @return the dictionary of all properties of this object, which when provided
     *         to the loadState(HashMap state) method, will set those properties
     */
    @Override
    protected HashMap buildState() {
        HashMap state = new HashMap();
        state.put(ConfigKeys.PERIODS, new Integer(signalPeriod));
        state.put(ConfigKeys.COLORS, Arrays.asList(seriesColors));
        return state;
    }

    /**
     * Initializes the properties of the calculator from a previously saved state.
     *
     * @param state a HashMap containing the values of the object's properties
     *              these values must have been produced by a call to <code>buildState()</code>
     */
    @Override
    protected void restoreState(HashMap state) {
        signalPeriod = ((Integer) state.get(ConfigKeys.PERIODS)).intValue();
        seriesColors = toColorArray(state.get(ConfigKeys.COLORS));
        calculators = null;
        onChanged(Series.EVENT_RESET);
    }

    /**
     * Draws the two lines and the bars of the indicator.
     *
     * @param g the Graphics2D, on which to draw
     */
    @Override
    protected void paintData(Graphics2D g) {
        drawLineSeries(g,
                calculators[0].getData()[1],
                66,
                minValue,
                maxValue,
                new Color[]{
                        seriesColors[0]});

        drawLineSeries(g,
                calculators[0].getData()[2],
                66,
                minValue,
                maxValue,
                new Color[]{
                        seriesColors[1]});

        drawBars(g, calculators[0].getData()[0], 66, seriesColors[2], seriesColors[3]);
    }

    /**
     * Draws vertical bars that represent the values in the indicated Dataset.
     * Each bar is colored, according to the sign inthe value.
     *
     * @param g              the Graphics2D, on which to draw
     * @param valuesToDraw   the Dataset, the values of which must be drawn
     * @param startCalcIndex the calculated index, starting from which to plot the series
     * @param positiveColor  the Color to draw positive values
     * @param negativeColor  the Color to draw negative values
     */
    private void drawBars(Graphics2D g, Dataset valuesToDraw, int startCalcIndex, Color positiveColor, Color negativeColor) {
        int y0 = valueToY(0);
        // adjust calculated start index to the index, at which to start plotting
        int calculatedIndex = 0;
        int start = startCalcIndex >= firstIndex ? startCalcIndex : firstIndex;
        int i = 0;
        while (calculatedIndex < start) {
            if (chart.isGap(i)) {
                calculatedIndex++;
            }
            i++;
        }
        while (i < endIndex) {
            if (chart.isGap(i)) {
                int x = getPixelX(i);
                if (valuesToDraw.get(calculatedIndex - startCalcIndex) > 0) {
                    g.setColor(positiveColor);
                } else {
                    g.setColor(negativeColor);
                }
                int y = valueToY(valuesToDraw.get(calculatedIndex - startCalcIndex));
                g.drawLine(x, y0, x, y);
                calculatedIndex++;
            }
            i++;
        }
    }

    private static String xorChars(String s) {
        char[] c = s.toCharArray();
        for (int i = 0, n = c.length; i < n; i++) {
            int key = 0;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 89;
            }
            c[i] = (char) (c[i] ^ key);
        }
        return new String(c);
    }

}
