/*
 * Draws an oscillator panel from one RsiSignalCalculator fed by source datasets 7, 1 and 2, using
 * a configurable period and tolerance. The calculator yields six series: series 0 and 4 are value
 * lines whose segment colours come from codes in series 1 and 5, while series 3 and 2 are
 * single-colour lines. Every calculator row is offset from the chart's bar index by warmup, so bar
 * i reads row i - warmup, and bars below warmup have no data. onChanged builds or updates the
 * calculator and sets the empty flag, which gates getRowAt. The colours, period and tolerance are
 * set through setData, restoreState or reset16, and each recomputes warmup and fires a reset.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * seriesColors holds eight entries: slots 0 to 5 are the signal colours picked by codes 1 to 6,
 * and slots 6 and 7 colour the plain lines for series 3 and 2.
 */
public class OscillatorChart2
        extends BaseIndicator
{
    public OscillatorChart2(ChartContext chart)
    {
        // The 208 is passed to BaseIndicator as given.
        super(chart, 208);
        // Colours are set up before reset16, because reset16 fires a reset that can lead to
        // drawing and colour lookups.
        initColors();
        reset16();
    }
 
    public void reset16()
    {
        period = P;
        tolerance = 0.0005;
        // With the default P of 7 this gives 7 + 1 + 49 - 1 = 56, so bar 56 maps to calculator row
        // 0. setData and restoreState use the same formula, so all three must be kept in step.
        warmup = P + 1 + 49 - 1;
        // The reset event makes onChanged build or reset the calculator using the period and
        // tolerance set just above.
        this.onChanged(Series.EVENT_RESET);
    }
    
    // Maps a signal code from the calculator to one of the six signal colours.
    private Color colorFor(int colorFunction) {
    	// Codes 1 to 6 map onto slots 0 to 5. Any other code, for example 0 or a truncated NaN,
    	// returns null, and that null is then used as the segment colour.
    	switch (colorFunction) {
    			case 1:
    				return this.seriesColors[0];
    			case 2:
    				return this.seriesColors[1];
    			case 3:
    				return this.seriesColors[2];
    			case 4:
    				return this.seriesColors[3];
    			case 5:
    				return this.seriesColors[4];
    			case 6:
    				return this.seriesColors[5];
    			default:
    				return null;
    	}
    }

    /**
     * The body is empty, so this indicator paints no grid of its own.
     */
    @Override
    protected void drawGrid(java.awt.Graphics2D g)
    {

    }

    @Override
    protected int[] measureRow(java.awt.Graphics2D g, int i, int x, int y)
    {
        // The text comes from formatter; the four labels below pass through xorString.
        String title = formatter.getText(LabelKeys.title);

        String[] labels = new String[4];
        double[] values = new double[4];
        // Slot 0 is the title colour. Slots 1 to 4 follow the order of the values, which is series
        // 0, 3, 2 and 4, and this matches the order used in paintData.
        java.awt.Color[] colors = new java.awt.Color[5];
        
        colors[0] = chart.getColor((short) 1);
    
        // For bars before warmup the labels and colours stay null and the values stay 0.0, because
        // the calculator has no row for them.
        if (i >= warmup ) {   	
        	labels[0] = xorString("");
        	labels[1] = xorString("");
        	labels[2] = xorString("");
        	labels[3] = xorString("");
            // Row i - warmup is read, so bar 60 with warmup 56 reads row 4.
            values[0] = calculators[0].getData()[0].get(i - warmup);
            values[1] = calculators[0].getData()[3].get(i - warmup);
            values[2] = calculators[0].getData()[2].get(i - warmup);
            values[3] = calculators[0].getData()[4].get(i - warmup);
            // The colour code is stored as a double and cast to int, so 3.0 becomes code 3 and
            // selects seriesColors[2].
            colors[1] = colorFor((int)calculators[0].getData()[1].get(i - warmup));
            colors[2] = this.seriesColors[6];
            colors[3] = this.seriesColors[7];
            colors[4] = colorFor((int)calculators[0].getData()[5].get(i - warmup));
        }

        // The 3 is the same precision that getRowAt passes to formatLabels. The single measured
        // value is wrapped in an array.
        return new int[] { drawSeriesLabel(g, x, y, title, labels, values,
                                        colors, 3) };
    }

    @Override
    protected void paintData(Graphics2D g)
    {
    	// Lines are painted in this order: series 0 coloured by series 1, series 3, series 2, and
    	// then series 4 coloured by series 5. The skip argument is warmup, so data positions are
    	// shifted by it.
    	drawSeriesByColorIndex(g, calculators[0].getData()[0], calculators[0].getData()[1], warmup, 0);
        drawSeries(g, calculators[0].getData()[3], warmup, 0, new Color[] { this.seriesColors[6] });
        drawSeries(g, calculators[0].getData()[2], warmup, 0, new Color[] { this.seriesColors[7] });
        drawSeriesByColorIndex(g, calculators[0].getData()[4], calculators[0].getData()[5], warmup, 0);
    }

    @Override
    public void initColors()
    {
    	// Slot 6 takes colour 282 and slot 7 takes 281. This matches the defaults that getSubItems
    	// shows for label7 and label8.
    	seriesColors = new Color[] {
                       chart.getColor((short) 275), chart.getColor((short) 276),
                       chart.getColor((short) 277), chart.getColor((short) 278),
                       chart.getColor((short) 279), chart.getColor((short) 280),
                       chart.getColor((short) 282), chart.getColor((short) 281) };
        // Only an existing popup is refreshed, so that it picks up the new colours.
        if (popupWindow != null)
        {
            popupWindow.refresh();
        }
    }

    @Override
    public void setData(Vector v)
    {
        // Every call passes index 0. The order of these eight calls decides which vector entry
        // goes into which colour slot, and it matches the order of the entries built by
        // getSubItems.
        seriesColors[0] = ParamDescriptor.removeColor(v, 0);
        seriesColors[1] = ParamDescriptor.removeColor(v, 0);
        seriesColors[2] = ParamDescriptor.removeColor(v, 0);
        seriesColors[3] = ParamDescriptor.removeColor(v, 0);
        seriesColors[4] = ParamDescriptor.removeColor(v, 0);
        seriesColors[5] = ParamDescriptor.removeColor(v, 0);
    	seriesColors[6] = ParamDescriptor.removeColor(v, 0);
        seriesColors[7] = ParamDescriptor.removeColor(v, 0);
        // Period and tolerance are read at indexes 0 and 1 only after all eight colour reads.
        period = ParamDescriptor.getInt(v, 0);
        tolerance = ParamDescriptor.getDouble(v, 1);
        // This uses the same warmup formula as reset16, so period 14 gives 14 + 49 = 63.
        warmup = period + 1 + 49 - 1;
        calculators = null;
        this.onChanged(Series.EVENT_RESET);
        // The whole vector is passed on to the calculator after the reset.
        calculators[0].configure(v);
    }

    @Override
    public Vector getSubItems()
    {
        Vector v = new Vector();

        // Each descriptor pairs the chart's default colour with the current slot colour. The eight
        // are listed in slot order, which is the same order setData reads them back.
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.label1),
                                         new ColorProperty(chart.getColor(
                (short) 275), true),
                                         new ColorProperty(this.seriesColors[0],true)));
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.label2),
                                         new ColorProperty(chart.getColor(
                (short) 276), true),
                                         new ColorProperty(this.seriesColors[1],true)));
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.label3),
                                         new ColorProperty(chart.getColor(
                (short) 277), true),
                                         new ColorProperty(this.seriesColors[2],true)));
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.label4),
                                         new ColorProperty(chart.getColor(
                (short) 278), true),
                                         new ColorProperty(this.seriesColors[3],true)));
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.label5),
                                         new ColorProperty(chart.getColor(
                (short) 279), true),
                                         new ColorProperty(this.seriesColors[4],true)));
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.label6),
                								 new ColorProperty(chart.getColor(
                										 (short) 280), true),
                								 new ColorProperty(this.seriesColors[5],true)));
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.label7),
				                                         new ColorProperty(chart.getColor(
				                                         (short) 282), true),
				                                         new ColorProperty(this.seriesColors[6],true)));
        v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.label8),
				new ColorProperty(chart.getColor((short) 281), true),
				new ColorProperty(this.seriesColors[7],true)));
        // The calculator's own parameters are added after the eight colours, so they come last in
        // the vector.
        v.addAll(calculators[0].getParameters());
        
        return v;
    }

    @Override
    protected HashMap buildState()
    {
        HashMap map = new HashMap();

        // The colours are stored as a list, and restoreState turns them back into an array through
        // toColorArray.
        map.put(ChartKeys.settingCode20000, Arrays.asList(this.seriesColors));
        map.put(ChartKeys.settingCode20001, new Integer(period));
        map.put(ChartKeys.settingCode20002, new Double(tolerance));

        return map;
    }

    @Override
    protected void restoreState(HashMap map)
    {
        this.seriesColors = toColorArray(map.get(ChartKeys.settingCode20000));
        // The casts need the Integer and Double types that buildState writes. If a key is missing,
        // map.get returns null and the intValue or doubleValue call throws a NullPointerException.
        period = ( (Integer)map.get(ChartKeys.settingCode20001)).intValue();
        tolerance = ( (Double)map.get(ChartKeys.settingCode20002)).doubleValue();
        // warmup is recomputed from the restored period using the shared formula.
        warmup = period + 1 + 49 - 1;
        calculators = null;
        this.onChanged(Series.EVENT_RESET);
    }

    @Override
    public PlotPoint getRowAt(int pos)
    {
    	// While empty is true, no row is reported at all.
    	if (this.empty) return null;
        String title = formatter.getText(LabelKeys.title);

        String[] labels = new String[4];
        double[] values = new double[4];
        java.awt.Color[] colors = new java.awt.Color[5];
        
        colors[0] = chart.getColor((short) 1);
    
        labels[0] = xorString("");
        labels[1] = xorString("");
        labels[2] = xorString("");
        labels[3] = xorString("");
        // The colour codes are read before the warmup check, so pos must be at least warmup for
        // the index to be valid.
        colors[1] = colorFor((int)calculators[0].getData()[1].get(pos - warmup));
        colors[2] = this.seriesColors[6];
        colors[3] = this.seriesColors[7];
        colors[4] = colorFor((int)calculators[0].getData()[5].get(pos - warmup));
        
        // Only bars from warmup onward get real values. Earlier bars get NaN, which formatLabels
        // receives as it is.
        if (pos >= warmup ) {
            values[0] = calculators[0].getData()[0].get(pos - warmup);
            values[1] = calculators[0].getData()[3].get(pos - warmup);
            values[2] = calculators[0].getData()[2].get(pos - warmup);
            values[3] = calculators[0].getData()[4].get(pos - warmup);
        }
        else {
            values[0] = Double.NaN;
            values[1] = Double.NaN;
            values[2] = Double.NaN;
            values[3] = Double.NaN;
        }

        return new PlotPoint(title, labels, formatLabels
                             (values, 3), colors);
    }

    @Override
    public double[] getDataRange()
    {
        double[] v = new double[2];

        // These are sentinels for minimum and maximum. If no non-NaN value is found, they come
        // back unchanged.
        v[0] = Double.MAX_VALUE;
        v[1] = Double.NEGATIVE_INFINITY;

        // The scan covers firstIndex up to but not including lastIndex. Bars below warmup and NaN
        // values are skipped.
        for (int i = firstIndex; i < lastIndex; i++) {
        	if (i >= warmup) {
        		// Series 0, 2, 3 and 4 take part in the range. Series 1 and 5 hold colour codes
        		// and are left out.
        		if ((v[0] > calculators[0].getData()[0].get(i - warmup)) && !Double.isNaN(calculators[0].getData()[0].get(i - warmup)))
        			v[0] = calculators[0].getData()[0].get(i - warmup);

        		if ( (v[1] < calculators[0].getData()[0].get(i - warmup)) && !Double.isNaN(calculators[0].getData()[0].get(i - warmup)))
        			v[1] = calculators[0].getData()[0].get(i - warmup);

        		if ( (v[0] > calculators[0].getData()[2].get(i - warmup)) && !Double.isNaN(calculators[0].getData()[2].get(i - warmup)))
        			v[0] = calculators[0].getData()[2].get(i - warmup);

        		if ( (v[1] < calculators[0].getData()[2].get(i - warmup)) && !Double.isNaN(calculators[0].getData()[2].get(i - warmup)))
        			v[1] = calculators[0].getData()[2].get(i - warmup);
        		
        		if ( (v[0] > calculators[0].getData()[3].get(i - warmup)) && !Double.isNaN(calculators[0].getData()[3].get(i - warmup)))
        			v[0] = calculators[0].getData()[3].get(i - warmup);

        		if ( (v[1] < calculators[0].getData()[3].get(i - warmup)) && !Double.isNaN(calculators[0].getData()[3].get(i - warmup)))
        			v[1] = calculators[0].getData()[3].get(i - warmup);
        		
        		if ( (v[0] > calculators[0].getData()[4].get(i - warmup)) && !Double.isNaN(calculators[0].getData()[4].get(i - warmup)))
        			v[0] = calculators[0].getData()[4].get(i - warmup);

        		if ( (v[1] < calculators[0].getData()[4].get(i - warmup)) && !Double.isNaN(calculators[0].getData()[4].get(i - warmup)))
        			v[1] = calculators[0].getData()[4].get(i - warmup);
        	}
        }
        // In MODE_NONE the bounds are turned into natural logs, which matches the Math.log that
        // the drawing methods apply to each value in that mode.
        if (chart.getMode() == ChartContext.MODE_NONE) {
    		v[0] = Math.log(v[0]);
    		v[1] = Math.log(v[1]);
    	}

        return v;
    }

    @Override
    protected void onDataChanged()
    {

    }

    @Override
    protected void onChanged(Object event)
    {    	
    	// A null event only clears empty and returns, with no recalculation.
    	if (event == null) {
    		empty = false;
    		return;
    	}
    	empty = true;
        // When allDatasetsReady is false, a new calculator is built from the full datasets instead
        // of being updated.
        if (!allDatasetsReady())
        {
            calculators = new Calculator[1];
            calculators[0] = new RsiSignalCalculator(new Dataset[]{dataSource.getDataset(7), dataSource.getDataset(1), dataSource.getDataset(2)}, period, tolerance);
        }
        else
        {
            if (event.equals(Series.EVENT_RESET))
            {
                // A reset feeds the full datasets again, in the same order of 7, 1 and 2 used at
                // construction.
                calculators[0].reset(new Dataset[]{dataSource.getDataset(7), dataSource.getDataset(1), dataSource.getDataset(2)});
            }
            else if (event.equals(Series.EVENT_NEW_BAR))
            {
                // A new bar passes only the last value of each of datasets 7, 1 and 2, in that
                // order. The update event below overwrites that last row instead of adding one.
                calculators[0].add(new double[]{dataSource.getValue(dataSource.getSize() - 1, 7), dataSource.getValue(dataSource.getSize() - 1, 1), dataSource.getValue(dataSource.getSize() - 1, 2)});
            }
            else if (event.equals(Series.EVENT_UPDATE))
            {
                calculators[0].replaceLast(new double[]{dataSource.getValue(dataSource.getSize() - 1, 7), dataSource.getValue(dataSource.getSize() - 1, 1), dataSource.getValue(dataSource.getSize() - 1, 2)});
            }
        }
        // empty follows whether the calculator is ready, whatever branch ran above.
        empty = !calculators[0].isReady();
        onDataChanged();
        
    }

    @Override
    protected void drawLineSeriesOffset(Graphics2D g, Dataset valueSet, int skip, int offset, double lowerBound, double upperBound, Color[] colors)
    {
        // Nothing is drawn when the visible range ends before skip or when there is no dataset.
        if ((lastIndex <= skip) || (valueSet == null))
            return;

        int start = firstIndex;
        int plotY = plotLeft;
        int plotY1 = 0;
        int plotX = 0;
        int plotX1 = 0;

        // When start is below skip + offset, the first value is read at offset. With skip 56,
        // offset 0 and firstIndex 60 it reads row 4, and with firstIndex 10 it reads row 0.
        double value = start >= skip + offset ?
            valueSet.get(start - skip) : valueSet.get(offset);
        int plotX2 = this.valueToY(value);
        int index;

        // This advances to the first index where isGap is true and start has reached offset +
        // skip. Each isGap index passed on the way adds one to start.
        for (index = this.startIndex;
             (!this.chart.isGap(index) || (start < offset + skip)) && index < this.endIndex;
                 index++) {
            if (this.chart.isGap(index))
                start++;
        }

        // The pen starts at the pixel of that index, and start then moves to the next data
        // position.
        plotX = this.getPixelX(index);
        start++;

        for (index++; index < this.endIndex; index++) {
            if (this.chart.isGap(index)) {

            	// A point is plotted only at isGap indexes whose start is past offset + skip.
            	// Other indexes leave start as it is.
            	if (start > offset + skip) {
            		plotY1 = this.getPixelX(index);
                    double nextValue = valueSet.get(start - skip);
                    plotX1 = this.valueToY(nextValue);

                	// The colour is chosen from the previous point, start - skip - 1. Below
                	// lowerBound it uses colors[1] and above upperBound it uses colors[2], but
                	// only when the array has that entry, so a one-colour array always uses
                	// colors[0].
                	if ((valueSet.get(start-skip-1) < lowerBound) && (colors.length > 1)) {
                		g.setColor(colors[1]);
                	}
                	else if ((valueSet.get(start-skip-1) > upperBound) && (colors.length > 2)) {	
                		g.setColor(colors[2]);
                	}
                	else g.setColor(colors[0]);
                		
                    // A segment is drawn only when both ends are non-NaN. If a NaN follows a valid
                    // value, no branch runs, so the pen stays on the last valid point and the next
                    // valid value is joined to it across the NaN run.
                    if (!Double.isNaN(value) && !Double.isNaN(nextValue)) {
                        g.drawLine(plotX, plotX2, plotY1, plotX1);                    
                        plotX = plotY1;
                        plotX2 = plotX1;
                        value = nextValue;
                    }
                    else if (Double.isNaN(value) && !Double.isNaN(nextValue)){
                        plotX = plotY1;
                        plotX2 = plotX1;
                        value = nextValue;
                    }
                    else if (Double.isNaN(value) || !Double.isNaN(nextValue)){
                        plotX = plotY1;
                        plotX2 = plotX1;
                        value = nextValue;
                    }
                    
                }
                start++;
            }
        }
    }

    protected void drawSeries(Graphics2D g, Dataset valueSet, int skip, int offset, Color[] colors)
    {
    	// MODE_ALL plots raw values between minValue and maxValue. MODE_NONE plots the natural log
    	// of each value in a single colour.
    	if (this.chart.getMode() == ChartContext.MODE_ALL) {
    		drawLineSeriesOffset(g, valueSet, skip, offset, minValue, maxValue, colors);
    	}
    	else if (this.chart.getMode() == ChartContext.MODE_NONE) {
    	
        	// This uses the same early exit and the same start and index walk as
        	// drawLineSeriesOffset, but here each value is passed through Math.log before
        	// valueToY.
        	if ((lastIndex <= skip) || (valueSet == null))
        		return;

	        int start = firstIndex;
	        int plotY = plotLeft;
	        int plotY1 = 0;
	        int plotX = 0;
	        int plotX1 = 0;
	
	        double value = start >= skip + offset ?
	            			valueSet.get(start - skip) :
	            				valueSet.get(offset);
            int plotX2 = this.valueToY(Math.log(value));
	        int index;
	
	        for (index = this.startIndex;
	             (!this.chart.isGap(index) || (start < offset + skip)) && index < this.endIndex;
	                 index++) {
	            if (this.chart.isGap(index))
	                start++;
	        }
	        // The colour is set once, so every segment in this mode uses colors[0].
	        g.setColor(colors[0]);
	
	        plotX = this.getPixelX(index);
	        start++;
	
	        for (index++; index < this.endIndex; index++) {
	            if (this.chart.isGap(index)) {
	
	            	plotY1 = this.getPixelX(index);
	                double nextValue = valueSet.get(start - skip);
	                plotX1 = this.valueToY(Math.log(nextValue));
	                	
	                // NaN handling here is the same as in drawLineSeriesOffset. Math.log of a
	                // value of zero or less gives negative infinity or NaN before it reaches
	                // valueToY.
	                if (!Double.isNaN(value) && !Double.isNaN(nextValue)) {
	                    g.drawLine(plotX, plotX2, plotY1, plotX1);                    
	                    plotX = plotY1;
	                    plotX2 = plotX1;
	                    value = nextValue;
	                }
	                else if (Double.isNaN(value) && !Double.isNaN(nextValue)){
	                    plotX = plotY1;
	                    plotX2 = plotX1;
	                    value = nextValue;
	                }
	                else if (Double.isNaN(value) || !Double.isNaN(nextValue)){
	                    plotX = plotY1;
	                    plotX2 = plotX1;
	                    value = nextValue;
	                }
	                start++;
	            }
	        }
        }
    }

    protected void drawSeriesWithColors(Graphics2D g, Dataset valueSet, Dataset colorSet, int skip, int offset, double lowerBound, double upperBound)
    {
        if ((lastIndex <= skip) || (valueSet == null))
            return;

        int start = firstIndex;
        int plotY = plotLeft;
        int plotY1 = 0;
        int plotX = 0;
        int plotX1 = 0;

        double value = start >= skip + offset ?
            valueSet.get(start - skip) : valueSet.get(offset);
        int plotX2 = this.valueToY(value);
        int index;

        for (index = this.startIndex;
             (!this.chart.isGap(index) || (start < offset + skip)) && index < this.endIndex;
                 index++) {
            if (this.chart.isGap(index))
                start++;
        }

        plotX = this.getPixelX(index);
        start++;

        for (index++; index < this.endIndex; index++) {
            if (this.chart.isGap(index)) {
                // As in drawLineSeriesOffset, points before offset + skip are skipped while start
                // still advances.
                if (start > offset + skip) {
                	plotY1 = this.getPixelX(index);
                    double nextValue = valueSet.get(start - skip);
                    plotX1 = this.valueToY(nextValue);
                	
                    if (!Double.isNaN(value) && !Double.isNaN(nextValue)) {
                        // The colour code is read at index - warmup, and colorFor maps it to a
                        // slot. A code outside 1 to 6 sets a null colour.
                        g.setColor(colorFor((int)colorSet.get(index-warmup)));
                        g.drawLine(plotX, plotX2, plotY1, plotX1);                    
                        plotX = plotY1;
                        plotX2 = plotX1;
                        value = nextValue;
                    }
                    else if (Double.isNaN(value) && !Double.isNaN(nextValue)){
                        plotX = plotY1;
                        plotX2 = plotX1;
                        value = nextValue;
                    }
                    else if (Double.isNaN(value) || !Double.isNaN(nextValue)){
                        plotX = plotY1;
                        plotX2 = plotX1;
                        value = nextValue;
                    }
                }
                start++;
            }
        }
    }

    protected void drawSeriesByColorIndex(Graphics2D g, Dataset valueSet, Dataset colorSet, int skip, int offset)
    {
    	if (this.chart.getMode() == ChartContext.MODE_ALL) {
    		// MODE_ALL uses the raw values. MODE_NONE below uses the same walk with values passed
    		// through Math.log, but it has no start > offset + skip check inside the loop.
    		drawSeriesWithColors(g, valueSet, colorSet, skip, offset, minValue, maxValue);
    	}
    	else if (this.chart.getMode() == ChartContext.MODE_NONE) {
    	
        	if ((lastIndex <= skip) || (valueSet == null))
        		return;

	        int start = firstIndex;
	        int plotY = plotLeft;
	        int plotY1 = 0;
	        int plotX = 0;
	        int plotX1 = 0;
	
	        double value = start >= skip + offset ?
	            			valueSet.get(start - skip) :
	            				valueSet.get(offset);
            int plotX2 = this.valueToY(Math.log(value));
	        int index;
	
	        for (index = this.startIndex;
	             (!this.chart.isGap(index) || (start < offset + skip)) && index < this.endIndex;
	                 index++) {
	            if (this.chart.isGap(index))
	                start++;
	        }
	
	        plotX = this.getPixelX(index);
	        start++;
	
	        for (index++; index < this.endIndex; index++) {
	            if (this.chart.isGap(index)) {
	            	plotY1 = this.getPixelX(index);
	                double nextValue = valueSet.get(start - skip);
	                plotX1 = this.valueToY(Math.log(nextValue));
	                
	                if (!Double.isNaN(value) && !Double.isNaN(nextValue)) {
	                    // As in drawSeriesWithColors, the segment colour comes from the code at
	                    // index - warmup.
	                    g.setColor(colorFor((int)colorSet.get(index-warmup)));
	                    g.drawLine(plotX, plotX2, plotY1, plotX1);                    
	                    plotX = plotY1;
	                    plotX2 = plotX1;
	                    value = nextValue;
	                }
	                else if (Double.isNaN(value) && !Double.isNaN(nextValue)){
	                    plotX = plotY1;
	                    plotX2 = plotX1;
	                    value = nextValue;
	                }
	                else if (Double.isNaN(value) || !Double.isNaN(nextValue)){
	                    plotX = plotY1;
	                    plotX2 = plotX1;
	                    value = nextValue;
	                }
	                start++;
	            }
	        }
    	}
    }

    // XORs each character with a repeating five-value key.
    private static String xorString(String s)
    {
        char[] chars = s.toCharArray();
        int length = chars.length;
        // The output keeps the length of the input.
        for (int i = 0; i < length; i++) {
            int pos = i;
            char ch = chars[pos];
            int key;
            // The key is chosen by i % 5, so the sixth character (i = 5) uses 17 again. Because
            // XOR is its own inverse, applying the method twice returns the input.
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[pos] = (char) (ch ^ key);
        }
        return new String(chars);
    }


    /**
     * This is the default period used by reset16. It gives a warmup of 56.
     */
    private static final int P = 7;

    /**
     * period and tolerance are passed to the RsiSignalCalculator constructor, and buildState saves
     * them.
     */
    private int period;
    private double tolerance;

    /**
     * warmup is the number of bars before calculator row 0. It is always period + 49.
     */
    private int warmup;
}
