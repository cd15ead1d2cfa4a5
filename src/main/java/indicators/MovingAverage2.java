/*
 * Draws one line series computed from a single data-source column, plus a value tag on the price
 * axis and an optional overlay copy. onChanged builds the calculator with the period while the
 * data sets are not ready; otherwise it resets the calculator or feeds it the last row. lookback
 * is max(period, 50) - 1, so for any period up to 50 output 0 is drawn at bar 49, and every reader
 * maps bar i to output i - lookback. buildState and restoreState keep the color and period, and
 * setData reads them back in the order getSubItems lists them.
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

public class MovingAverage2 extends BaseIndicator {
    private int period;
    private int sourceIndex;
    /**
     * With period 25 lookback is 49; with period 80 it is 79.
     */
    private int lookback;
        
    public MovingAverage2(ChartContext context) {
        super(context, 234);
        initColors();        
        setDefaults();
    }
    
    @Override
    public PlotPoint getRowAt(int index) {
        if (empty)
            return null;
        
        String label = formatter.getText(LabelKeys.MOVING_AVERAGE2_TITLE);
        String[] parts = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];

        colors[0] = chart.getColor((short)1);
        parts[0] = String.valueOf(decodeText(""));
        colors[1] = seriesColors[0];
        
        // With lookback 49, index 60 reads output 11 and index 30 shows NaN.
        if (index >= lookback)
        	values[0] = calculators[0].getData()[0].get(index - lookback);
        else
            values[0] = Double.NaN;
        
        return new PlotPoint(label, parts, formatLabels(values, 3), colors);    
    }
        
    @Override
    public Vector getSubItems() {
        Vector items = new Vector();
        items.addElement(
            new ParamDescriptor(
                formatter.getText(LabelKeys.MOVING_AVERAGE2_COLOR), 
                new ColorProperty(chart.getColor((short)259), true),
                new ColorProperty(seriesColors[0], true)
            )
        );
        // The calculator's parameters follow the color; setData reads the period at position 0
        // after removing the color.
        items.addAll(calculators[0].getParameters());
        return items;
    }
    
    @Override
    protected void paintData(Graphics2D g2) {
        // The line starts at bar lookback and is scaled between minValue and maxValue.
        drawLineSeries(g2, calculators[0].getData()[0], lookback, minValue, maxValue, seriesColors);
    }

    @Override
    public void initColors() {
        seriesColors = new Color[1];
        seriesColors[0] = chart.getColor((short)259);
    }
      
    public void setDefaults() {
        period = 25;
        sourceIndex = 3;
    	// Recomputed the same way in setData and restoreState, so these three lines must stay in
    	// step.
    	lookback = Math.max(period,50) - 1;
        onChanged(Series.EVENT_RESET);
    }
    
    @Override
    public void setData(Vector vector) {
        // The color must be taken out before the period is read at position 0.
        seriesColors[0] = ParamDescriptor.removeColor(vector, 0);
        period = ParamDescriptor.getInt(vector, 0);
    	lookback = Math.max(period,50) - 1;
        calculators[0].configure(vector);
        empty = !calculators[0].isReady();
    }

    @Override
    protected void onChanged(Object cause) {
        if (cause==null) {
            empty = false;
            return;
        } else {            
            empty = true;
            if (!allDatasetsReady()) {
            	Dataset data = dataSource.getDataset(sourceIndex);
                calculators = new Calculator[1];
                // The calculator gets only the period; the floor of 50 lives in lookback alone.
                calculators[0] = new RollingVolatility(new Dataset[] { data },  period);
            } else {
                if (cause.equals(Series.EVENT_RESET)) {
                	Dataset data = dataSource.getDataset(sourceIndex);
                    calculators[0].reset(new Dataset[] {data});
                } else if (cause.equals(Series.EVENT_NEW_BAR)) {
                    calculators[0].add(
                    	new double[] {dataSource.getValue(dataSource.getSize()-1, sourceIndex)}
                    );
                } else if (cause.equals(Series.EVENT_UPDATE)) {
                    calculators[0].replaceLast(
                    	new double[] {dataSource.getValue(dataSource.getSize()-1, sourceIndex)}
                    );
                }
            }
            empty = !calculators[0].isReady();
            onDataChanged();
        }
    }
      
    @Override
    protected void drawGrid(Graphics2D g2) {
        if (empty)
           return;

        // With lookback 49 and lastIndex 60 the tag reads output 10; the test keeps that index at
        // zero or above.
        if (lookback+1 <= lastIndex) {
            g2.setFont(Util.mediumFont);
            // Only two axis ticks, bottom and top, unlike a zero-centred histogram.
            double[] priceValues = new double[] { minValue, maxValue };
            double[] valueValues = new double[] { 
            	calculators[0].getData()[0].get(lastIndex - (lookback+1)) 
            };
            
            super.drawPriceAxis(g2,
                priceValues, formatLabels(priceValues, 3),
                valueValues, formatLabels(valueValues, 3),
                seriesColors);
        }
    }
    
    @Override
    protected int[] measureRow(Graphics2D g2, int i, int x, int y) {
        String label = formatter.getText(LabelKeys.MOVING_AVERAGE2_TITLE);        
        String[] parts = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];

        // Below lookback the arrays keep their defaults when drawn.
        if (i >= lookback) {
            colors[0] = chart.getColor((short)1);
            parts[0] = String.valueOf(decodeText(""));
            values[0] = calculators[0].getData()[0].get(i - lookback);
            colors[1] = seriesColors[0];
        }      
        
        int[] widths = new int[1];
        widths[0] = drawSeriesLabel(g2, x, y, label, parts, values, colors, 3);     
        return widths;
    }
                 
    @Override
    protected void restoreState(HashMap state) {
        seriesColors = toColorArray(state.get(ChartKeys.settingCode20000));
        period =  ((Integer)state.get(ChartKeys.settingCode20001)).intValue();
    	lookback = Math.max(period,50) - 1;
        // Drops the old calculator before the reset event is sent.
        calculators = null;
        onChanged(Series.EVENT_RESET);
    }
    
    @Override
    protected HashMap buildState() {
        HashMap state = new HashMap();
        state.put(ChartKeys.settingCode20000, Arrays.asList(seriesColors));
        state.put(ChartKeys.settingCode20001, new Integer(period));
        return state;
    }

    @Override
    protected void onDataChanged() {
        // The overlay is optional and receives series 0, no second dataset, and the data-source
        // size.
        if (!chart.hasData())
            return;
            
        if (overlay != null) {
                overlay.setData(
                    calculators[0].getData()[0], 
                    (Dataset)null,
                    dataSource.getSize());
        }
    }
    
    // XORs each character with a five-character repeating key.
    private static String decodeText(String d) {
        // The key index is i % 5, so the sixth character reuses key[0].
        char[] key = new char[] 
            { 'C', 'O', 'w', 'q', 'd' };

        char[] c = d.toCharArray();
        for (int i = 0, len = c.length; i < len; i++) {
        	c[i] = (char) (c[i] ^ key[i % key.length]);
        }

        return new String(c);
    }
}
