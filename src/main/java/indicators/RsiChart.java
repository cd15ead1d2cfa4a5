/*
 * Plots a line from a VolatilityAdjustedAverage calculator fed by dataset 5, with a configurable
 * period, a datasetIndex passed to the calculator, upper and lower levels, and a color. onChanged
 * keeps the calculator in step with reset, new-bar and update events, and `empty` follows its
 * readiness. Calculator output 0 lines up with bar `period`, which measureRow, paintData and
 * getRowAt rely on. onDataChanged also pushes the series to the overlay, and drawGrid labels an
 * axis with five levels plus the latest value. All five settings are saved as state.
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

public class RsiChart extends BaseIndicator {
    
    /**
     * Smoothing length; also the offset between bar index and output index.
     */
    private int period;
    /**
     * Passed to the calculator as its third constructor argument; the input dataset is still index
     * 5.
     */
    private int datasetIndex;
    /**
     * Upper and lower levels become axis levels between minValue and maxValue.
     */
    private double upperLevel;
    private double lowerLevel;

    public RsiChart(ChartContext chart) {
        super(chart, 219);
        this.initColors();
        this.initDefaults();
    }
    
    @Override
    public double[] getDataRange() {
        return super.getDataRange();
    }
    
    public void initDefaults() {
        // These defaults match the defaults offered in getSubItems.
        this.period = 14;
        this.datasetIndex = 245;
        this.upperLevel = 100.0;
        this.lowerLevel = -100.0;
        this.onChanged(Series.EVENT_RESET);
    }

    @Override
    protected void onDataChanged() {
        // Without chart data, the overlay is left alone.
        if (!this.chart.hasData()) return;
        if (this.overlay != null)
            this.overlay.setData(this.calculators[0].getData()[0], null, dataSource.getSize());
        
    }

    @Override
    protected int[] measureRow(Graphics2D g, int row, int y, int height) {
        String name = this.formatter.getText(LabelKeys.RSI_TITLE);
        String[] labels = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];
        colors[0] = this.chart.getColor((short) 1);
        // Rows before `period` keep null label and colors and a 0 value; e.g. period 14, row 14
        // reads output 0.
        if (row >= this.period) {
            labels[0] = xorDecode("");
            values[0] = calculators[0].getData()[0].
                get(row - period);
            colors[1] = this.seriesColors[0];
        }
        int x = drawSeriesLabel(g, y, height, name, labels, values, colors, 3);
        int[] res = { x };
        return res;
        
    }

    @Override
    protected void paintData(Graphics2D g) {
        // The line starts at bar `period` and is scaled between minValue and maxValue.
        drawLineSeries(g, this.calculators[0].getData()[0], this.period,
                    this.minValue, this.maxValue, new Color[] { this.seriesColors[0] });
    }

    @Override
    protected void drawGrid(Graphics2D g) {
        // Needs lastIndex of at least period + 1, so the read below never goes negative.
        if (period + 1 > this.lastIndex) return;
        g.setFont(Util.mediumFont);
        // Five axis levels in rising order: minimum, lower level, zero, upper level, maximum.
        double[] levels = new double[] { this.minValue, this.lowerLevel, 0.0, this.upperLevel, this.maxValue };
        double[] lastBorderLevels = null;
        int[] tags = null;
    
        String[] labels = this.formatLabels(levels, 3);
        double[] values = new double[1];
        // Reads output lastIndex - (period + 1); e.g. period 14 and lastIndex 20 read output 5.
        values[0] = calculators[0].getData()[0].get(this.lastIndex - (this.period - 1 + 2));
        super.drawPriceAxis(g, levels, labels, values, this.formatLabels(values, 3), this.seriesColors);
    }

    @Override
    protected void onChanged(Object what) {
        // A null event only clears `empty`.
        if (what == null) {
            this.empty = false;
            return;
        }
        
        // Held true while the calculator changes, then set from its readiness.
        this.empty = true;
        if (!this.allDatasetsReady()) {
            Dataset closeValues = dataSource.getDataset(5);
            calculators = new Calculator[1];
            calculators[0] = new VolatilityAdjustedAverage(new Dataset[]{closeValues}, 
                    period, datasetIndex);
        } else if (what.equals(Series.EVENT_RESET)) {
            Dataset v = dataSource.getDataset(5);
            calculators[0].reset(new Dataset[]{v});
        } else if (what.equals(Series.EVENT_NEW_BAR)) {
            // A new bar appends the latest dataset-5 value; an update replaces the calculator's
            // last value.
            double value = dataSource.getValue(dataSource.getSize() - 1, 5);
            calculators[0].add(new double[]{value});
        } else if (what.equals(Series.EVENT_UPDATE)) {
            double value = dataSource.getValue(dataSource.getSize() - 1, 5);
            calculators[0].replaceLast(new double[]{value});
        }
        empty = !calculators[0].isReady();
        this.onDataChanged();
    }

    @Override
    public void initColors() {
        this.seriesColors = new Color[1];
        this.seriesColors[0] = this.chart.getColor((short) 154);
        // Lets an open popup redraw with the new colors.
        if (this.popupWindow != null)
            this.popupWindow.refresh();
    }

    @Override
    public void setData(Vector values) {
        // Values are read by position 0 to 4, the same order getSubItems builds them.
        this.period = ParamDescriptor.getInt(values, 0);
        this.datasetIndex = ParamDescriptor.getInt(values, 1);
        this.upperLevel = ParamDescriptor.getDouble(values, 2);
        this.lowerLevel = ParamDescriptor.getDouble(values, 3);
        this.seriesColors[0] = ParamDescriptor.removeColor(values, 4);
        
        calculators[0].configure(values);
        this.empty = !this.calculators[0].isReady();
        // Pushes the recalculated series to the overlay.
        this.onDataChanged(); // to reset overlay
    }

    @Override
    public Vector getSubItems() {
        Vector sub = new Vector();
        sub.addElement(new ParamDescriptor(this.formatter.getText(LabelKeys.RSI_PERIOD),
                new IntRange(14, 1, Integer.MAX_VALUE), new IntRange(this.period, 1, Integer.MAX_VALUE)));
        sub.addElement(new ParamDescriptor(this.formatter.getText(LabelKeys.RSI_DATASET_INDEX),
                new IntRange(245, 0, Integer.MAX_VALUE), new IntRange(this.datasetIndex, 0, Integer.MAX_VALUE)));
        // The upper level ranges from 0 upward and the lower level from 0 downward.
        sub.addElement(new ParamDescriptor(this.formatter.getText(LabelKeys.RSI_UPPER_LEVEL),
                new DoubleRange(100.0, 0.0, Double.MAX_VALUE), new DoubleRange(this.upperLevel, 0.0, Double.MAX_VALUE)));
        sub.addElement(new ParamDescriptor(this.formatter.getText(LabelKeys.RSI_LOWER_LEVEL),
                new DoubleRange(-100.0, Double.NEGATIVE_INFINITY, 0.0), new DoubleRange(this.lowerLevel, Double.NEGATIVE_INFINITY, 0.0)));
        sub.addElement(new ParamDescriptor(this.formatter.getText(LabelKeys.RSI_COLOR),
                new ColorProperty(this.chart.getColor((short) 154), true), new ColorProperty(this.seriesColors[0], true)));
        return sub;
    }

    @Override
    protected HashMap buildState() {
        HashMap map = new HashMap();
        map.put(ChartKeys.FIRST_PARAMETER, new Integer(this.period));
        map.put(ChartKeys.SECOND_PARAMETER, new Integer(this.datasetIndex));
        map.put(ChartKeys.THIRD_PARAMETER, new Double(this.upperLevel));
        map.put(ChartKeys.FOURTH_PARAMETER, new Double(this.lowerLevel));
        // Keys FIRST to FIFTH must match the order restoreState reads them.
        map.put(ChartKeys.FIFTH_PARAMETER, Arrays.asList(this.seriesColors));
        return map;
    }

    @Override
    protected void restoreState(HashMap map) {
        this.period = ((Integer) map.get(ChartKeys.FIRST_PARAMETER)).intValue();
        this.datasetIndex = ((Integer) map.get(ChartKeys.SECOND_PARAMETER)).intValue();
        this.upperLevel = ((Double) map.get(ChartKeys.THIRD_PARAMETER)).doubleValue();
        this.lowerLevel = ((Double) map.get(ChartKeys.FOURTH_PARAMETER)).doubleValue();
        this.seriesColors = this.toColorArray(map.get(ChartKeys.FIFTH_PARAMETER));
        // Drops the old calculator before the reset that rebuilds the series.
        this.calculators = null;
        this.onChanged(Series.EVENT_RESET);
    }

    @Override
    public PlotPoint getRowAt(int index) {
        if (this.empty) return null;
        String graphName = this.formatter.getText(LabelKeys.RSI_TITLE);
        String[] labels = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];
        colors[0] = this.chart.getColor((short) 1);
        labels[0] = xorDecode("");
        values[0] = calculators[0].getData()[0].get(index - this.period);
        colors[1] = this.seriesColors[0];
        // Rows before `period` are overwritten with NaN.
        if (index < this.period) {
            values[0] = Double.NaN;
        }
        return new PlotPoint(graphName, labels, this.formatLabels(values, 3), colors);
    }
    
    /**
     * XORs each character with one of five keys chosen by position mod 5; running it again with
     * the same keys restores the input.
     */
    private static String xorDecode(String encoded) {
        char[] chars = encoded.toCharArray();
        int length  = chars.length;
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0: key = 0x18; break;
                case 1: key = 0x40; break;
                case 2: key = 0x5F; break;
                case 3: key = 0x38; break;
                default: key = 0x33;
            }
            c = (char) (c ^ key);
            chars[i] = c;
        }
        return new String(chars);
    }
}
