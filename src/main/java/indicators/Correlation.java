/*
 * Builds a one-line indicator panel that feeds two columns of the chart's data source into a
 * single calculator and draws the calculator's first output series. onChanged drives the work:
 * while the data sets are not ready it builds a new calculator over the columns at firstIndex2 and
 * secondIndex. Once they are ready, events reset the calculator, append the newest pair of values,
 * or replace the last pair. Calculator output k belongs to chart bar k + period, so every reader
 * subtracts period. buildState and restoreState carry the color and period through a map.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class Correlation extends BaseIndicator {
    /**
     * Offset between chart bar index and calculator output index; it is also the period handed to
     * the calculator when onChanged builds it.
     */
    private int period;
    /**
     * Data-source column for the first input series; only setDefaults sets it.
     */
    private int firstIndex2;
    private int secondIndex;
        
    /**
     * initColors runs first so seriesColors exists before setDefaults fires the reset event that
     * builds the calculator.
     */
    public Correlation(ChartContext context) {
        super(context, 213);
        
        initColors();        
        setDefaults();
    }
    
    @Override
    public PlotPoint getRowAt(int index) {
        // Returns null while the calculator reports it is not ready, so callers must handle a
        // missing row.
        if (empty)
            return null;
        
        String label = formatter.getText(LabelKeys.CORRELATION_TITLE);        
        String[] parts = new String[1];
        double[] values = new double[1];
        
        Color[] colors = new Color[2];
        colors[0] = chart.getColor((short)1);
        parts[0] = String.valueOf(decodeText(""));
        colors[1] = seriesColors[0];
        
        // Bars before period have no output; with period 25, index 30 reads output 5 and index 10
        // shows NaN.
        if (index >= period)
        	values[0] = calculators[0].getData()[0].get(index - period);
        else
            values[0] = Double.NaN;
        
        return new PlotPoint(label, parts, formatLabels(values, 3), colors);    
    }
    
    @Override
    public Vector getSubItems() {
        Vector items = new Vector();
        // Each descriptor pairs a default with the current value; setData reads the color first
        // and then the period, so this order must be kept.
        items.addElement(
            new ParamDescriptor(
                formatter.getText(LabelKeys.CORRELATION_COLOR), 
                new ColorProperty(chart.getColor((short)253), true),
                new ColorProperty(seriesColors[0], true)
            )
        );
        items.addElement(
            new ParamDescriptor(
                formatter.getText(LabelKeys.PERIOD),
                new IntRange(25, 1, Integer.MAX_VALUE),
                new IntRange(period, 1, Integer.MAX_VALUE)
            )
        );
        return items;
    }
    
    @Override
    protected void paintData(Graphics2D g2) {
        // Drawing starts at bar period so that output 0 lines up with it.
        drawSeries(g2, calculators[0].getData()[0], period, seriesColors[0]);       
    }    

    @Override
    public void initColors() {
        seriesColors = new Color[1];
        seriesColors[0] = chart.getColor((short)253);
    }
      
    public void setDefaults() {
        period = 25;
        firstIndex2 = 1;
        secondIndex = 2;
        onChanged(Series.EVENT_RESET);
    }
    
    @Override
    public void setData(Vector vector) {
        // The color entry is taken first, which leaves the period at position 0 for the getInt
        // call below.
        seriesColors[0] = ParamDescriptor.removeColor(vector, 0);
        period = ParamDescriptor.getInt(vector, 0);
        // The calculator reads its own settings from the same vector, and empty then follows
        // whether it reports ready.
        calculators[0].configure(vector);
        empty = !calculators[0].isReady();
    }

    @Override
    protected void onChanged(Object cause) {
        // A null cause only clears empty and leaves the calculator as it is.
        if (cause==null) {
            empty = false;
            return;
        } else {            
            // empty stays true while the calculator is rebuilt or fed, then isReady decides it at
            // the end.
            empty = true;
            if (!allDatasetsReady()) {
                Dataset data1 = dataSource.getDataset(firstIndex2);
                Dataset data2 = dataSource.getDataset(secondIndex);
                calculators = new Calculator[1];
                calculators[0] = new DonchianMidpoint(
                    new Dataset[] { data1, data2 },  
                    period);
            } else {
                // Causes other than reset, new bar or update change nothing, but empty is still
                // recomputed below.
                if (cause.equals(Series.EVENT_RESET)) {
                    Dataset data1 = dataSource.getDataset(firstIndex2);
                    Dataset data2 = dataSource.getDataset(secondIndex);
                    calculators[0].reset(new Dataset[] {data1, data2});
                } else if (cause.equals(Series.EVENT_NEW_BAR)) {
                    // Both values come from the last row, size - 1, in the same column order used
                    // when the calculator was built.
                    calculators[0].add(
                        new double[] {
                            dataSource.getValue(dataSource.getSize()-1, firstIndex2),
                            dataSource.getValue(dataSource.getSize()-1, secondIndex)}
                    );
                } else if (cause.equals(Series.EVENT_UPDATE)) {
                    calculators[0].replaceLast(
                        new double[] {
                            dataSource.getValue(dataSource.getSize()-1, firstIndex2),
                            dataSource.getValue(dataSource.getSize()-1, secondIndex)}
                    );                    
                }
            }
            empty = !calculators[0].isReady();
            onDataChanged();
        }
    }
      
    @Override
    protected void drawGrid(Graphics2D g2) {}
    
    @Override
    protected int[] measureRow(Graphics2D g2, int i, int x, int y) {
        String label = formatter.getText(LabelKeys.CORRELATION_TITLE);        
        String[] parts = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];

        // Below period the arrays keep their defaults (null text and colors, value 0.0) when
        // drawn.
        if (i >= period) {
            colors[0] = chart.getColor((short)1);
            parts[0] = String.valueOf("");
            values[0] = calculators[0].getData()[0].get(i - period);
            colors[1] = seriesColors[0];
        }      
        
        int[] widths = new int[1];
        widths[0] = drawSeriesLabel(g2, x, y, label, parts, values, colors, 3);     
        return widths;
    }
                 
    @Override
    protected void restoreState(HashMap state) {
        // Keys and value types must match what buildState writes.
        seriesColors = toColorArray(state.get(ChartKeys.settingCode20000));
        period =  ((Integer)state.get(ChartKeys.settingCode20001)).intValue();
        // Drops the old calculator before the reset event is sent.
        calculators = null;
        onChanged(Series.EVENT_RESET);
    }
    
    @Override
    protected HashMap buildState() {
        HashMap state = new HashMap();
        // Arrays.asList gives a list view over seriesColors, which toColorArray turns back into an
        // array on restore.
        state.put(ChartKeys.settingCode20000, Arrays.asList(seriesColors));
        state.put(ChartKeys.settingCode20001, new Integer(period));
        return state;
    }

    @Override
    protected void onDataChanged() {
    }

    @Override
    public double[] getDataRange() {
        double[] values = super.getDataRange();
        // Only in MODE_NONE are both ends replaced by their natural logs, e.g. [1, 100] becomes
        // about [0, 4.61]; an end at or below zero turns into -Infinity or NaN under Math.log.
        if (chart.getMode() == ChartContext.MODE_NONE) {
            values[0] = Math.log(values[0]);
            values[1] = Math.log(values[1]);
        }
        return values;
    }
    
    // XORs each character with a five-character repeating key.
    private static String decodeText(String d) {
        // The key index is i % 5, so the sixth character reuses key[0].
        char[] key = new char[] 
            { 'n', 'U', 9, 3, 12 };

        char[] c = d.toCharArray();
        for (int i = 0, len = c.length; i < len; i++) {
        	c[i] = (char) (c[i] ^ key[i % key.length]);
        }

        return new String(c);
    }
}
