/*
 * Plots one line computed by a calculator from datasets 1 and 2 of the data source, and supplies
 * the legend row, the colour setting, the value range and interpolated cursor values for it.
 * onChanged keeps the calculator in step with data events: it builds a new one when the datasets
 * aren't all ready, resets it on a reset event, and appends or replaces its last input on new-bar
 * and update events, then sets empty from the calculator's readiness. paintData goes through
 * drawSeriesOffset, which picks by chart mode either the level-coloured line or a line through
 * logarithms. The only state saved and restored is the series colour array.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Line graph indicator. Draws the single output series of a calculator that
 * is fed with two datasets of the data source.
 */
public class LineGraph extends BaseIndicator {

    // Indices of the two source datasets fed to the calculator.
    private int xDatasetIndex;
    private int yDatasetIndex;

    /**
     * Colours are set before the datasets, so seriesColors is filled before the reset event that
     * initDatasets sends builds or resets the calculator.
     */
    public LineGraph(ChartContext chartContext) {
        super(chartContext, 216);
        initColors();
        initDatasets();
    }

    @Override
    public PlotPoint getRowAt(int position) {

        // No row is returned while the calculator is not ready.
        if (empty)
            return null;

        String[] titles = new String[1];
        titles[0] = formatter.getText(LabelKeys.LINE_TITLE);

        String[] labels = new String[1];
        double[] data = new double[1];
        Color[] colors = new Color[2];

        colors[0] = chart.getColor((short)1);
        labels[0] = String.valueOf(xorDecode(""));
        colors[1] = seriesColors[0];

        // The output is read one position behind the row. Position 0 has no value and shows NaN,
        // and position 5 reads output index 4.
        if (position >= 1)
            data[0] = calculators[0].getData()[0].get(position - 1);
        else
            data[0] = Double.NaN;

        return new PlotPoint(titles[0], labels, formatLabels(data, 3), colors);
    }

    @Override
    public Vector getSubItems() {
        // One settings item, for the line colour, built from chart colour 254 and the current
        // series colour.
        Vector trans3 = new Vector();
        trans3.addElement(new ParamDescriptor(formatter.getText(LabelKeys.LINE_COLOR),
                new ColorProperty(chart.getColor((short)254), true),
                new ColorProperty(seriesColors[0], true)));
        return trans3;
    }

    @Override
    protected void paintData(Graphics2D graphValue) {
        // A shift of 1 matches the one-position lag used by getRowAt and measureRow, and a start
        // of 0 lets drawing begin at the first output value.
        drawSeriesOffset(graphValue, calculators[0].getData()[0], 1, 0,
                seriesColors[0]);
    }

    // Draws the series as a line; each segment takes colors[1] when the value
    // before it is below the lower level and colors[2] when it is above the
    // upper level, otherwise colors[0].
    @Override
    protected void drawLineSeriesOffset(Graphics2D graphics, Dataset dataset, int shift, int start,
                                    double lower, double upper, Color[] colors) {
        // Nothing is drawn unless the visible range reaches past the shift and a dataset is given.
        if (lastIndex > shift && dataset != null) {
            int index = firstIndex;
            int x0 = 0;
            int y0 = 0;
            int n = 0;
            int rightEdge = this.rightGutter;
            double prev;
            // When the first visible index is before shift+start, the first point is taken from
            // the value at start instead.
            if (index >= shift + start) {
                prev = dataset.get(index - shift);
            } else {
                prev = dataset.get(start);
            }
            int prevY = valueToY(prev);
            int slot;
            // Moves slot to the first slot for which isGap holds and index has reached
            // start+shift. Index is counted up at each slot for which isGap holds, so only those
            // slots map to data points.
            for (slot = startIndex; (!chart.isGap(slot) || index < start + shift) && slot < endIndex; slot++) {
                if (chart.isGap(slot)) {
                    index++;
                }
            }
            int prevX = getPixelX(slot);
            index++;
            // The loop stops one slot short of endIndex, and only isGap slots add a point.
            for (int nextSlot = slot + 1; nextSlot < endIndex - 1; nextSlot++) {
                if (chart.isGap(nextSlot)) {
                    // Points before shift+start are not drawn, but they still advance index.
                    if (index > shift + start) {
                        int x = getPixelX(nextSlot);
                        double value = dataset.get(index - shift);
                        int y = valueToY(value);
                        // The colour is chosen from the value before the segment's end point. For
                        // example, with lower 30 and a previous value of 25, the segment uses
                        // colors[1], provided at least two colours were passed.
                        if (dataset.get(index - shift - 1) < lower && colors.length > 1) {
                            graphics.setColor(colors[1]);
                        } else if (dataset.get(index - shift - 1) > upper && colors.length > 2) {
                            graphics.setColor(colors[2]);
                        } else {
                            graphics.setColor(colors[0]);
                        }
                        // A segment is drawn only when both of its ends are defined. After a NaN,
                        // the next defined value becomes the new start point without a line to it.
                        if (!Double.isNaN(prev) && !Double.isNaN(value)) {
                            graphics.drawLine(prevX, prevY, x, y);
                            prevX = x;
                            prevY = y;
                            prev = value;
                        } else if (Double.isNaN(prev) && !Double.isNaN(value)) {
                            prevX = x;
                            prevY = y;
                            prev = value;
                        } else if (Double.isNaN(prev) || !Double.isNaN(value)) {
                            prevX = x;
                            prevY = y;
                            prev = value;
                        }
                    }
                    index++;
                }
            }
            return;
        }
    }

    // On a log chart the line is drawn through the log of the values.
    @Override
    protected void drawSeriesOffset(Graphics2D graphics, Dataset dataset, int shift, int start, Color color) {
        // MODE_ALL draws between minValue and maxValue with a single colour, so only colors[0] is
        // ever used. MODE_NONE draws through Math.log of each value, and any other mode draws
        // nothing.
        if (chart.getMode() == ChartContext.MODE_ALL) {
            drawLineSeriesOffset(graphics, dataset, shift, start, minValue, maxValue, new Color[] { color });
        } else if (chart.getMode() == ChartContext.MODE_NONE) {
            if (lastIndex > shift && dataset != null) {
                int index = firstIndex;
                int x0 = 0;
                int y0 = 0;
                int n = 0;
                int rightEdge = this.rightGutter;
                double prev;
                if (index >= shift + start) {
                    prev = dataset.get(index - shift);
                } else {
                    prev = dataset.get(start);
                }
                // The log is taken before mapping to pixels, matching the log range that
                // getDataRange returns in this mode.
                int prevY = valueToY(Math.log(prev));
                int slot;
                for (slot = startIndex; (!chart.isGap(slot) || index < start + shift) && slot < endIndex; slot++) {
                    if (chart.isGap(slot)) {
                        index++;
                    }
                }
                // In this branch the colour is set once for the whole line, with no level
                // colouring.
                graphics.setColor(color);
                int prevX = getPixelX(slot);
                index++;
                for (int nextSlot = slot + 1; nextSlot < endIndex - 1; nextSlot++) {
                    if (chart.isGap(nextSlot)) {
                        int x = getPixelX(nextSlot);
                        double value = dataset.get(index - shift);
                        int y = valueToY(Math.log(value));
                        if (!Double.isNaN(prev) && !Double.isNaN(value)) {
                            graphics.drawLine(prevX, prevY, x, y);
                            prevX = x;
                            prevY = y;
                            prev = value;
                        } else if (Double.isNaN(prev) && !Double.isNaN(value)) {
                            prevX = x;
                            prevY = y;
                            prev = value;
                        } else if (Double.isNaN(prev) || !Double.isNaN(value)) {
                            prevX = x;
                            prevY = y;
                            prev = value;
                        }
                        index++;
                    }
                }
                return;
            }
            return;
        }
    }

    @Override
    public void initColors() {
        // A single series colour, taken from chart colour 254 until setData or restoreState
        // replaces it.
        seriesColors = new Color[1];
        seriesColors[0] = chart.getColor((short)254);
    }

    public void initDatasets() {
        // Selects datasets 1 and 2 as the calculator's inputs. The reset event then builds or
        // resets the calculator over them.
        xDatasetIndex = 1;
        yDatasetIndex = 2;
        onChanged(Series.EVENT_RESET);
    }

    @Override
    public void setData(Vector data) {
        // The colour is read from the settings vector first, and the same vector then configures
        // the calculator. Readiness after configuring decides whether the line is shown.
        seriesColors[0] = ParamDescriptor.removeColor(data, 0);

        calculators[0].configure(data);
        empty = !calculators[0].isReady();
    }

    @Override
    protected void onChanged(Object eventObject) {

        // A null event only clears empty and leaves the calculator untouched.
        if (eventObject == null) {
            empty = false;
            return;
        }

        empty = true;

        // While the datasets aren't all ready, a fresh calculator is built over the two datasets,
        // whatever the event.
        if (!allDatasetsReady()) {
            Dataset xDataset = dataSource.getDataset(xDatasetIndex);
            Dataset yDataset = dataSource.getDataset(yDatasetIndex);
            calculators = new Calculator[1];
            calculators[0] = new PeakTroughCalculator(
                    new Dataset[] { xDataset, yDataset });

        } else if (eventObject.equals(Series.EVENT_RESET)) {

            Dataset xDataset = dataSource.getDataset(xDatasetIndex);
            Dataset yDataset = dataSource.getDataset(yDatasetIndex);
            calculators[0].reset(new Dataset[] { xDataset, yDataset });

        } else if (eventObject.equals(Series.EVENT_NEW_BAR)) {
            // A new bar appends the last row's values from the two datasets. An update replaces
            // the calculator's last input with them.
            calculators[0].add(new double[] {
                    dataSource.getValue(dataSource.getSize() - 1, xDatasetIndex),
                    dataSource.getValue(dataSource.getSize() - 1, yDatasetIndex) });

        } else if (eventObject.equals(Series.EVENT_UPDATE)) {
            calculators[0].replaceLast(new double[] {
                    dataSource.getValue(dataSource.getSize() - 1, xDatasetIndex),
                    dataSource.getValue(dataSource.getSize() - 1, yDatasetIndex) });
        }

        // Readiness is re-read after every event, so rows and drawing follow the calculator's
        // state.
        empty = !calculators[0].isReady();

        onDataChanged();
    }

    @Override
    protected void drawGrid(Graphics2D graphics2D) {
    }

    // Interpolates between the two defined values that enclose the index.
    @Override
    protected List getItemsAt(int index) {
        // Walks the output and pairs each defined value with the next defined one. When index-1 is
        // at or after the first position and index is at or before the second, it returns the
        // linear value at index-1. Example: 10 at 2 and 20 at 6 with index 5 gives 4 in range and
        // a value of 15. The list is empty if no pair encloses the index.
        List list = new ArrayList();

        double v1 = Double.NaN;
        double v2 = Double.NaN;
        double p1 = Double.NaN;
        double p2 = Double.NaN;

        int offset = 1;

        for (int i = 0; i < calculators[0].getData()[0].size(); i++) {
            if (!Double.isNaN(calculators[0].getData()[0].get(i))) {

                if (Double.isNaN(v1)) {
                    v1 = calculators[0].getData()[0].get(i);
                    p1 = i;
                } else if (Double.isNaN(v2)) {
                    v2 = calculators[0].getData()[0].get(i);
                    p2 = i;
                }

                if (!Double.isNaN(v1) && !Double.isNaN(v2)) {
                    if (index - offset >= p1 && index <= p2) {
                        double value = interpolate(p1, v1, p2, v2,
                                index - offset);
                        list.add(new Double(value));
                        break;
                    } else {
                        p1 = p2;
                        v1 = v2;
                        p2 = v2 = Double.NaN;
                    }

                }
            }
        }

        return list;
    }

    @Override
    protected int[] measureRow(Graphics2D graphics2D, int position, int offset,
                               int y) {
        String titles = formatter.getText(LabelKeys.LINE_TITLE);
        String[] labels = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];

        // For position 0 the arrays keep their defaults: a null label, null colours and a value of
        // 0.
        if (position >= 1) {
            colors[0] = chart.getColor((short)1);
            labels[0] = "";
            values[0] = calculators[0].getData()[0].get(position - 1);
            colors[1] = seriesColors[0];
        }

        int rowHeight = drawSeriesLabel(graphics2D, offset, y, titles, labels,
                values, colors, 3);
        return new int[] { rowHeight };
    }

    @Override
    protected void restoreState(HashMap state) {
        // Colours come back from the saved list, the calculator is dropped, and a reset event is
        // sent through onChanged.
        seriesColors = toColorArray(state.get(ChartKeys.settingCode20000));
        calculators = null;
        onChanged(Series.EVENT_RESET);
    }

    @Override
    protected HashMap buildState() {
        HashMap state = new HashMap();
        // Saved as a list under the same key that restoreState reads.
        state.put(ChartKeys.settingCode20000, Arrays.asList(seriesColors));
        return state;
    }

    @Override
    protected void onDataChanged() {
    }

    @Override
    public double[] getDataRange() {
        // The minimum starts at Double.MAX_VALUE and the maximum at negative infinity, so a window
        // with no defined values returns them unchanged.
        double[] minMax = new double[] { Double.MAX_VALUE,
                Double.NEGATIVE_INFINITY };

        Dataset outputChart = calculators[0].getData()[0];

        for (int i = firstIndex; i < lastIndex; i++) {
            // Values are read two positions behind the index.
            if (i >= 2) {
                if (!Double.isNaN(outputChart.get(i - 2))) {
                    if (minMax[0] > outputChart.get(i - 2))
                        minMax[0] = outputChart.get(i - 2);
                    if (minMax[1] < outputChart.get(i - 2))
                        minMax[1] = outputChart.get(i - 2);
                }
            }
        }

        // On a log chart the range is returned as logs, matching how drawSeriesOffset maps values
        // in this mode.
        if (chart.getMode() == ChartContext.MODE_NONE) {
            minMax[0] = Math.log(minMax[0]);
            minMax[1] = Math.log(minMax[1]);
        }

        return minMax;
    }

    private double interpolate(double x1, double v1, double x2, double v2,
                               int x) {
        // The straight line through (x1, v1) and (x2, v2), evaluated at x. For example, (2, 10),
        // (6, 20) and x = 4 give 15.
        return (v2 - v1) / (x2 - x1) * (x - x1) + v1;
    }
    /**
     * XORs each character with a five-value key cycled by position, so applying it twice gives
     * back the input.
     */
    private static String xorDecode(String s) {
		char[] chars = s.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int m = k % 5;
			char key;
			switch (m) {
				case 0: key = 0x72; break;
				case 1: key = 0x4D; break;
				case 2: key = 0x50; break;
				case 3: key = 0x58; break;
				default: key = 0x2D; break;
			}
			chars[k] = (char) (chars[k] ^ key);
		}
		return new String(chars);
	}

}
