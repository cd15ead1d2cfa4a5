/*
 * Draws a two-colored vertical-bar histogram from one data-source column. A single calculator
 * built with a fast and a slow period produces two output series: series 0 sets each bar's height,
 * and series 1 above zero picks the first color, otherwise the second. onChanged builds the
 * calculator on first use and later resets it, appends to it or replaces its last input. Chart bar
 * i maps to output i - lookback, where lookback is the larger period. getDataRange stretches the
 * value range to include zero so bars share a baseline, and onDataChanged copies series 0 to an
 * optional overlay.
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

public class MacdHistogram2 extends BaseIndicator {
    private int fastPeriod;
    /**
     * Data-source column used as input; setDefaults sets it to 3.
     */
    private int sourceIndex;
    private int slowPeriod;
    /**
     * Larger of the two periods; setDefaults, setData and restoreState each recompute it whenever
     * a period changes.
     */
    private int lookback;
        
    public MacdHistogram2(ChartContext context) {
        super(context, 236);
        
        initColors();        
        setDefaults();
    }
    
    @Override
    public PlotPoint getRowAt(int index) {
        if (empty)
            return null;
        
        String label = formatter.getText(LabelKeys.MACD_HISTOGRAM2_TITLE);        
        String[] parts = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];

        colors[0] = chart.getColor((short)1);
        parts[0] = String.valueOf(decodeText(""));
        
        // A series-1 value of exactly zero falls to the second (negative) color.
        if (calculators[0].getData()[1].get(index - lookback) > 0)
            colors[1] = seriesColors[0];
        else
            colors[1] = seriesColors[1];
        
        // With lookback 15, index 20 reads output 5.
        if (index >= lookback)
        	values[0] = calculators[0].getData()[0].get(index - lookback);
        else
            values[0] = Double.NaN;
        
        return new PlotPoint(label, parts, formatLabels(values, 3), colors);    
    }
    
    @Override
    public Vector getSubItems() {
        Vector items = new Vector();
        // The positive color comes before the negative one; setData removes them in that same
        // order.
        items.addElement(
            new ParamDescriptor(
                    formatter.getText(LabelKeys.HISTOGRAM_POSITIVE_COLOR), 
                new ColorProperty(chart.getColor((short)265), true),
                new ColorProperty(seriesColors[0], true)
            )
        );
        items.addElement(
            new ParamDescriptor(
                    formatter.getText(LabelKeys.HISTOGRAM_NEGATIVE_COLOR), 
                new ColorProperty(chart.getColor((short)266), true),
                new ColorProperty(seriesColors[1], true)
            )
        );
        // The calculator's own parameters follow the colors; after both colors are removed,
        // setData reads fastPeriod at position 0 and slowPeriod at 1.
        items.addAll(calculators[0].getParameters());
        return items;
    }
    
    @Override
    protected void paintData(Graphics2D g2) {
        paintHistogram(g2, lookback, calculators[0].getData()[0]);
    }
    
    private void paintHistogram(
        Graphics2D g2, 
        int startIndex, 
        Dataset values) 
    {
        // baseY is the pixel row of value zero: with topY 10, maxValue 2 and scale 20 it is 50,
        // and a value v sits at topY + (maxValue - v) * scale.
        int baseY = topY + (int)Math.round(maxValue*scale);
        int index = 0;
        int gapCount = 0;
        
        // this.startIndex is the inherited field, not the parameter, which holds lookback; the
        // loop counts isGap bars that come before it.
        for (int i=0; i<this.startIndex; i++) {
            if (chart.isGap(i))
                gapCount++;
        }
        
        // Bars for which isGap is false are skipped; each remaining bar moves gapCount forward one
        // data position.
        for (int i=this.startIndex; i<endIndex; i++) {
            if (!chart.isGap(i))
                continue;
            
            // Bars whose count is below lookback have no output; with gapCount 17 and lookback 15,
            // output 2 is drawn, while the color lookup uses i - lookback.
            if (gapCount >= startIndex) {
                int y = topY + (int)Math.round((maxValue - values.get(gapCount-startIndex))*scale);
                if (calculators[0].getData()[1].get(i - lookback) > 0) 
                    g2.setColor(seriesColors[0]);
                else
                    g2.setColor(seriesColors[1]);
                
                // A vertical line at the bar's pixel x runs from the zero line to the value.
                g2.drawLine(getPixelX(i), baseY, getPixelX(i), y);
            }
            
            gapCount++;
        }
    }
       
    @Override
    public void initColors() {
        seriesColors = new Color[2];
        seriesColors[0] = chart.getColor((short)265);
        seriesColors[1] = chart.getColor((short)266);
    }
      
    public void setDefaults() {
        fastPeriod = 5;
        slowPeriod = 15;    
    	// The defaults give a lookback of 15.
    	lookback = Math.max(fastPeriod, slowPeriod);
        sourceIndex = 3;
        onChanged(Series.EVENT_RESET);
    }
    
    @Override
    public void setData(Vector vector) {
        seriesColors[0] = ParamDescriptor.removeColor(vector, 0);
        seriesColors[1] = ParamDescriptor.removeColor(vector, 0);
        fastPeriod = ParamDescriptor.getInt(vector, 0);
        slowPeriod = ParamDescriptor.getInt(vector, 1);
    	lookback = Math.max(fastPeriod, slowPeriod);        
        calculators[0].configure(vector);
        empty = !calculators[0].isReady();
        // Unlike onChanged, this path pushes the data to the overlay even though the calculator
        // was only reconfigured.
        onDataChanged();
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
                // Built over the single column with both periods; lookback is not passed to it.
                calculators[0] = new CrossTrendIndicator(new Dataset[] { data },  fastPeriod, slowPeriod);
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

        // The tag shows output lastIndex - (lookback + 1), the bar just before lastIndex; with
        // lookback 15 and lastIndex 40 that is output 24, and the test keeps the index at zero or
        // above.
        if (lookback+1 <= lastIndex) {
            g2.setFont(Util.mediumFont);
            // Three axis ticks: bottom, zero and top.
            double[] priceValues = new double[] { minValue, 0, maxValue };
            double[] valueValues = new double[] { 
            	calculators[0].getData()[0].get(lastIndex - (lookback+1))
            };
            
            Color color;
            // The tag takes the color picked by the sign of series 1 at the same position.
            if (calculators[0].getData()[1].get(lastIndex - (lookback+1)) > 0)
                color = seriesColors[0];
            else
                color = seriesColors[1];
            
            super.drawPriceAxis(g2,
                priceValues, formatLabels(priceValues, 3),
                valueValues, formatLabels(valueValues, 3),
                new Color[] { color });
        }
    }
    
    @Override
    protected int[] measureRow(Graphics2D g2, int i, int x, int y) {
        String label = formatter.getText(LabelKeys.MACD_HISTOGRAM2_TITLE);        
        String[] parts = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];
        colors[0] = chart.getColor((short)1);

        // Below lookback the text and value stay at their defaults and colors[1] stays null.
        if (i >= lookback) {
            parts[0] = String.valueOf(decodeText(""));
            values[0] = calculators[0].getData()[0].get(i - lookback);
            if (calculators[0].getData()[1].get(i - lookback) > 0)
                colors[1] = seriesColors[0];
            else
                colors[1] = seriesColors[1];
        }      
        
        int[] widths = new int[1];
        widths[0] = drawSeriesLabel(g2, x, y, label, parts, values, colors, 3);     
        return widths;
    }
                 
    @Override
    protected void restoreState(HashMap state) {
        seriesColors = toColorArray(state.get(ChartKeys.settingCode20000));
        fastPeriod =  ((Integer)state.get(ChartKeys.settingCode20001)).intValue();
        slowPeriod =  ((Integer)state.get(ChartKeys.settingCode20002)).intValue();
    	// lookback must be recomputed here because the reset below depends on the restored
    	// periods.
    	lookback = Math.max(fastPeriod, slowPeriod);
        calculators = null;
        onChanged(Series.EVENT_RESET);
    }
    
    @Override
    protected HashMap buildState() {
        HashMap state = new HashMap();
        state.put(ChartKeys.settingCode20000, Arrays.asList(seriesColors));
        state.put(ChartKeys.settingCode20001, new Integer(fastPeriod));
        state.put(ChartKeys.settingCode20002, new Integer(slowPeriod));
        return state;
    }

    @Override
    protected void onDataChanged() {
        // Nothing is sent until the chart has data; the overlay receives series 0, no second
        // dataset, and the data-source size.
        if (!chart.hasData())
            return;
            
        if (overlay != null) {
                overlay.setData(
                    calculators[0].getData()[0], 
                    (Dataset)null,
                    dataSource.getSize());
        }
    }

    @Override
    public double[] getDataRange() {
        double[] values = super.getDataRange();
        
        // If both ends are negative, the top is raised to 0; if both are positive, the bottom
        // drops to 0. For example [2, 8] becomes [0, 8] and [-5, -1] becomes [-5, 0], while a
        // range touching or crossing zero is left alone.
        if (values[1] < 0 && values[0] < 0) {
            values[1] = 0;
        } else if (values[1] > 0 && values[0] > 0) {
            values[0] = 0;
        }
        
        return values;
    }
    
    // XORs each character with a five-character repeating key.
    private static String decodeText(String d) {
        // The key index is i % 5, so the sixth character reuses key[0].
        char[] key = new char[] 
            { 7, 20, 31, 22, 40 };

        char[] c = d.toCharArray();
        for (int i = 0, len = c.length; i < len; i++) {
        	c[i] = (char) (c[i] ^ key[i % key.length]);
        }

        return new String(c);
    }
}
