package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import com.ixrilio.bean.data.Quote;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Overlay calculator, which calculates moving averages with a maximum of three different periods.
 *
 */
public class MovingAverageIndicator extends BaseIndicator {
    /**
     * The default periods.
     */
    private static final int[] defaultPeriods = {10, 21, 41};
    /**
     * The three periods of the moving averages.
     */
    private int[] periods;

    /**
     * Constructor.
     *
     * @param chart the Chart, to which this object belongs
     */
    public MovingAverageIndicator(ChartContext chart) {
        super(chart, 24);
        initColors();
        periods = new int[3];
        setDefaultPeriods();
    }

    /**
     * Calculates and retrieves the minimum and maximum values for the portion of data, which is
     * plotted in the histogram. This info is used to determine the scaling of the histogram.
     *
     * @return a two elements array containing the minimum and maximum values in the plotted data
     */
    @Override
    public double[] getDataRange() {
        double[] range = super.getDataRange();
        if (chart.getMode() == ChartContext.MODE_NONE) {
            range[0] = Math.log(range[0]);
            range[1] = Math.log(range[1]);
        }
        return range;
    }

    /**
     * Sets default values to the parameters of the plot.
     */
    public void setDefaultPeriods() {
        periods[0] = defaultPeriods[0];
        periods[1] = defaultPeriods[1];
        periods[2] = defaultPeriods[2];
        onChanged(Series.EVENT_RESET);
    }

    /**
     * This indicator paints no values.
     *
     * @param g the graphics context of the Surface
     */
    @Override
    protected void drawGrid(Graphics2D g) {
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
        String title = formatter.getText(LabelKeys.MA_TITLE);
        String[] labels = new String[3];
        double[] values = new double[3];
        Color colors[] = new Color[4];
        colors[0] = chart.getColor((short) 1);
        for (int i = 0; i < 3; i++) {
            if (calculators[0].getData()[i] != null) {
                labels[i] = String.valueOf(periods[i]);
                switch (i) {
                    case 0:
                        values[i] = index >= periods[i] - 1 ? calculators[0].getData()[0].get(index - periods[i] + 1) : Double.NaN;
                        colors[i + 1] = seriesColors[0];
                        break;
                    case 1:
                        values[i] = index >= periods[i] - 1 ? calculators[0].getData()[1].get(index - periods[i] + 1) : Double.NaN;
                        colors[i + 1] = seriesColors[1];
                        break;
                    case 2:
                        values[i] = index >= periods[i] - 1 ? calculators[0].getData()[2].get(index - periods[i] + 1) : Double.NaN;
                        colors[i + 1] = seriesColors[2];
                        break;
                    default:
                        break;
                }
            }
        }
        int width = drawSeriesLabel(g, r, c, title, labels, values, colors, 3);
        int[] result = new int[1];
        result[0] = width;
        return result;
    }

    /**
     * Plots graphically each of the calculated values.
     */
    @Override
    protected void paintData(Graphics2D g) {
        drawSeries(g, calculators[0].getData()[0], periods[0] - 1, seriesColors[0]);
        drawSeries(g, calculators[0].getData()[1], periods[1] - 1, seriesColors[1]);
        drawSeries(g, calculators[0].getData()[2], periods[2] - 1, seriesColors[2]);
    }

    /**
     * Sets the series colors to the chart's defaults.
     */
    @Override
    public void initColors() {
        seriesColors = new Color[]{
                chart.getColor((short) 59),
                chart.getColor((short) 60),
                chart.getColor((short) 61)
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
        int period1 = periods[0];
        int period2 = periods[1];
        int period3 = periods[2];
        periods[0] = ParamDescriptor.getInt(data, 0);
        periods[1] = ParamDescriptor.getInt(data, 1);
        periods[2] = ParamDescriptor.getInt(data, 2);
        seriesColors[0] = ParamDescriptor.removeColor(data, 3);
        seriesColors[1] = ParamDescriptor.removeColor(data, 3);
        seriesColors[2] = ParamDescriptor.removeColor(data, 3);
        if (period1 != periods[0]) {
            ((TripleMovingAverage) calculators[0]).setFirstPeriod(periods[0]);
        }
        if (period2 != periods[1]) {
            ((TripleMovingAverage) calculators[0]).setSecondPeriod(periods[1]);
        }
        if (period3 != periods[2]) {
            ((TripleMovingAverage) calculators[0]).setThirdPeriod(periods[2]);
        }
        calculators[0].configure(data);
        empty = !calculators[0].isReady();
        onDataChanged();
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
        items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.MA_PERIOD_1),
                new IntRange(defaultPeriods[0], 1, Integer.MAX_VALUE),
                new IntRange(periods[0], 1, Integer.MAX_VALUE)));
        items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.MA_PERIOD_2),
                new IntRange(defaultPeriods[1], 1, Integer.MAX_VALUE),
                new IntRange(periods[1], 1, Integer.MAX_VALUE)));
        items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.MA_PERIOD_3),
                new IntRange(defaultPeriods[2], 1, Integer.MAX_VALUE),
                new IntRange(periods[2], 1, Integer.MAX_VALUE)));
        items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.MA_COLOR_1),
                new ColorProperty(chart.getColor((short) 59), true),
                new ColorProperty(seriesColors[0], true)));
        items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.MA_COLOR_2),
                new ColorProperty(chart.getColor((short) 60), true),
                new ColorProperty(seriesColors[1], true)));
        items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.MA_COLOR_3),
                new ColorProperty(chart.getColor((short) 61), true),
                new ColorProperty(seriesColors[2], true)));
        return items;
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
        ArrayList p = new ArrayList();
        for (int i = 0; i < periods.length; i++) {
            p.add(new Integer(periods[i]));
        }
        state.put(ConfigKeys.PERIODS, p);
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
        List p = (List) state.get(ConfigKeys.PERIODS);
        periods = new int[p.size()];
        for (int i = 0; i < periods.length; i++) {
            periods[i] = ((Integer) p.get(i)).intValue();
        }
        seriesColors = toColorArray(state.get(ConfigKeys.COLORS));
        calculators = null;
        onChanged(Series.EVENT_RESET);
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
        String title = formatter.getText(LabelKeys.MA_TITLE);
        String[] labels = new String[3];
        double[] values = new double[3];
        Color colors[] = new Color[4];
        colors[0] = chart.getColor((short) 1);
        for (int i = 0; i < 3; i++) {
            if (calculators[0].getData()[i] != null) {
                labels[i] = String.valueOf(periods[i] + " ");
                switch (i) {
                    case 0:
                        if (index >= (periods[0] - 1)) {
                            values[i] = calculators[0].getData()[0].get(index - periods[i] + 1);
                        } else {
                            values[i] = Double.NaN;
                        }
                        colors[i + 1] = seriesColors[0];
                        break;
                    case 1:
                        if (index >= (periods[1] - 1)) {
                            values[i] = calculators[0].getData()[1].get(index - periods[i] + 1);
                        } else {
                            values[i] = Double.NaN;
                        }
                        colors[i + 1] = seriesColors[1];
                        break;
                    case 2:
                        if (index >= (periods[2] - 1)) {
                            values[i] = calculators[0].getData()[2].get(index - periods[i] + 1);
                        } else {
                            values[i] = Double.NaN;
                        }
                        colors[i + 1] = seriesColors[2];
                        break;
                    default:
                        break;
                }
            }
        }
        return new PlotPoint(title,
                labels,
                formatLabels(values, 3),
                colors);
    }

    /**
     * Nothing needs to be updated when the data changes.
     */
    @Override
    protected void onDataChanged() {}

    /**
     * Responds to operations like reset, new bar, and update.
     *
     * @param cmd the command, which causes the update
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
            calculators[0] = new TripleMovingAverage(new Dataset[]{openDS,
                    highDS,
                    lowDS},
                    periods[0],
                    periods[1],
                    periods[2]);
        } else if (cmd.equals(Series.EVENT_RESET)) {
            Dataset openDS = dataSource.getDataset(1);
            Dataset highDS = dataSource.getDataset(2);
            Dataset lowDS = dataSource.getDataset(3);
            calculators[0].reset(new Dataset[]{openDS,
                    highDS,
                    lowDS});
        } else if (cmd.equals(Series.EVENT_NEW_BAR)) {
            Quote quote = dataSource.getLatestQuote();
            calculators[0].add(new double[]{quote.getHigh(),
                    quote.getLow(),
                    quote.getClose()});
        } else if (cmd.equals(Series.EVENT_UPDATE)) {
            Quote quote = dataSource.getLatestQuote();
            calculators[0].replaceLast(new double[]{quote.getHigh(),
                    quote.getLow(),
                    quote.getClose()});
        }
        empty = !calculators[0].isReady();
        onDataChanged();
    }

}
