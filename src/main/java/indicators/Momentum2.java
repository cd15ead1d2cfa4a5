/*
 * Plots a Hull moving average of one chosen price series as a line, with each segment colored
 * rising when a value is at least the one before it and falling otherwise. onChanged creates the
 * single HullMovingAverage calculator or passes reset, new-bar and update events to it, then sets
 * empty from the calculator's readiness. The first output value belongs to bar period-1 plus the
 * calculator's square-root period, so every read in getRowAt, measureRow and painting subtracts
 * that offset from the bar index. Settings go out through getSubItems and come back through
 * setData, and buildState/restoreState save them in a map. In MODE_NONE, drawn values and the data
 * range are converted with Math.log.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class Momentum2 extends BaseIndicator
{
    /**
     * Averaging period given to HullMovingAverage; setDefaults sets it to 21.
     */
    private int period;
    /**
     * Dataset index read from dataSource; getSubItems maps 0 to 3 to open, high, low and close,
     * and the default is 3.
     */
    private int seriesIndex;

    public Momentum2(ChartContext chart)
	{
        // Colors are set first, then setDefaults runs onChanged with a reset event to build or
        // reset the calculator.
        super(chart, 201);
		initColors();
        setDefaults();
	}

    @Override
    public PlotPoint getRowAt(int x)
	{
		if (empty)
			return null;

		String shortName = formatter.getText(LabelKeys.HULL_NAME);
        String[] labels = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];

        colors[0] = chart.getColor((short) 1);
		labels[0] = decode("");
        // Output index is x-(period-1)-sqrtPriod; with period 21 and sqrtPriod 4, bar 30 reads
        // output 6.
        int sqrtPriod = ((HullMovingAverage)calculators[0]).getSqrtPeriod();
        values[0] = calculators[0].getData()[0].get(x-(period-1) - sqrtPriod);
        // An equal or higher value than the previous output picks the rising color, a lower one
        // the falling color.
        if (calculators[0].getData()[0].get(x-(period-1) - sqrtPriod)>=calculators[0].getData()[0].get(x-period - sqrtPriod))
            colors[1] = seriesColors[0];
        else colors[1] = seriesColors[1];

        // Bars before the first output value show NaN.
        if (x<period -1+sqrtPriod) values[0] = Double.NaN;

        return new PlotPoint(shortName, labels, formatLabels(values, 3), colors);
	}

    @Override
    public Vector getSubItems()
	{
		Vector result = new Vector();
        // Entries are added in the order setData takes them off: rising color, falling color,
        // price source, then the calculator's own parameters.
        result.addElement(new ParamDescriptor(formatter.getText(LabelKeys.RISING_COLOR),
            new ColorProperty(chart.getColor((short) 260), true),
                              new ColorProperty(seriesColors[0], true)));

        result.addElement(new ParamDescriptor(formatter.getText(LabelKeys.FALLING_COLOR),
            new ColorProperty(chart.getColor((short) 261), true),
                              new ColorProperty(seriesColors[1], true)));

        // series
		Vector nl = new Vector();
		Vector nlValues = new Vector();
		nl.addElement(formatter.getText(LabelKeys.PRICE_OPEN));
		nl.addElement(formatter.getText(LabelKeys.PRICE_HIGH));
		nl.addElement(formatter.getText(LabelKeys.PRICE_LOW));
		nl.addElement(formatter.getText(LabelKeys.PRICE_CLOSE));
		nlValues.addElement(new Integer(0));
		nlValues.addElement(new Integer(1));
		nlValues.addElement(new Integer(2));
		nlValues.addElement(new Integer(3));
        result.addElement(new ParamDescriptor(formatter.getText(LabelKeys.PRICE_SOURCE),
                                new ChoiceValue(nl, nlValues, 3),
                                    new ChoiceValue(nl, nlValues, seriesIndex)));

        // The calculator's parameters come last, so setData can pass the rest of the vector to
        // configure.
        result.addAll(calculators[0].getParameters());

		return result;
	}

    @Override
    protected void paintData(Graphics2D g)
	{
		int shift = ((HullMovingAverage)calculators[0]).getSqrtPeriod();
        // Drawing starts at the first bar that has an output value.
        drawScaled(g, calculators[0].getData()[0],  period-1+shift, 0, seriesColors);
	}

    protected void drawScaled(Graphics2D g, Dataset data, int series, int maSeries, Color[] colors)
	{
		// MODE_ALL draws linear values through drawLineSeriesOffset, MODE_NONE draws log values
		// here, and any other mode draws nothing.
		if (chart.getMode() == ChartContext.MODE_ALL)
			drawLineSeriesOffset(g, data, series, maSeries, minValue, maxValue, colors);
        else if (chart.getMode() == ChartContext.MODE_NONE)
		{
			// Nothing is drawn when the visible bars end at or before the first output bar, or
			// when there is no data.
			if (lastIndex <= series || data == null)
				return;

			int first = firstIndex;
			int x2, x = 0;
			int y2, ll = 0, hl = 0, cl = 0, y = plotLeft, yy = plotLeft;
            // The starting y is the output at first-series once first has passed the offset,
            // otherwise the output at maSeries.
            if (first >= series + maSeries)
                y =  valueToY(Math.log(data.get(first-series)));
			else y =  valueToY(Math.log(data.get(maSeries)));
			int i;
			// find correct x
			for (i = startIndex; (!chart.isGap(i) || first < maSeries + series) && i < endIndex; i++)
			{
                if (chart.isGap(i))
                    first++;
			}
			x = getPixelX(i);
			// first moves on to the bar matching index i+1.
			first++;
			for (int index = i+1; index < endIndex; index ++)
			{
                if (chart.isGap(index))
				{
					x2 = getPixelX(index);
                    y2 = valueToY(Math.log(data.get(first-series)));
		            if (data.get(first-series)>=data.get(first-series-1))
		                g.setColor(colors[0]);
		            else g.setColor(colors[1]);
					// Each segment starts where the last one ended, so the line stays joined.
					g.drawLine(x ,y, x2, y2);
					x = x2; y = y2;
                    first++;
				}
			}
		}
	}

    @Override
    protected void drawLineSeriesOffset(Graphics2D g, Dataset data, int series, int maseries,
						   double min, double max, Color[] colors)
	{
		// The same early exit as in drawScaled: no data, or no visible bar past the offset.
		if (lastIndex <= series || data == null)
			return;

		int first = firstIndex;
		int x2, x = 0, y2, y = plotLeft;
        if (first >= series + maseries)
            y =  valueToY(data.get(first-series));
		else y =  valueToY(data.get(maseries));
		int i;
		// find correct x
		for (i = startIndex; (!chart.isGap(i) || first < maseries + series) && i < endIndex; i++)
		{
            if (chart.isGap(i))
                first++;
		}
		x = getPixelX(i);
		first++;
		for (int index = i+1; index < endIndex; index ++)
		{
            if (chart.isGap(index))
			{
                // Drawing needs first above series+maseries, so the previous value read for the
                // color is never below maseries; with series 24 and maseries 0, first 25 compares
                // outputs 1 and 0.
                if (first>series+maseries){
                x2 = getPixelX(index);
                y2 =  valueToY(data.get(first-series));
	            if (data.get(first-series)>=data.get(first-series-1))
	                g.setColor(colors[0]);
	            else g.setColor(colors[1]);
				g.drawLine(x ,y, x2, y2);
				x = x2; y = y2;
                }
                // first advances even for skipped bars, so it stays in step with index.
                first++;
			}
		}
	}

    @Override
    public void initColors()
	{
	    	// Chart color 260 is rising and 261 is falling; getSubItems uses the same ids as reset
	    	// defaults.
	    	seriesColors = new Color[2];
            seriesColors[0] = chart.getColor((short) 260);
            seriesColors[1] = chart.getColor((short) 261);
	}

    public void setDefaults()
	{
        // Defaults are period 21 on the close series, followed by a reset event that rebuilds the
        // calculator.
        period = 21;
        seriesIndex = 3;
        onChanged(Series.EVENT_RESET);
	}

    @Override
    protected void drawGrid(Graphics2D g)
	{
		// This indicator draws no grid.
		return;
	}

    @Override
    public void setData(Vector data)
	{
        // Entries are taken off in the same order getSubItems added them; the period is read at
        // position 0 and the rest of the vector goes to configure.
        seriesColors[0] = ParamDescriptor.removeColor(data, 0);
        seriesColors[1] = ParamDescriptor.removeColor(data, 0);
        seriesIndex = ParamDescriptor.removeInt(data, 0);
        period = ParamDescriptor.getInt(data, 0);
        onChanged(Series.EVENT_RESET);
		
		// set parameters
        calculators[0].configure(data);
	}

    @Override
    protected void onChanged(Object sender)
	{
        // A null sender only clears empty and leaves the calculator untouched.
        if (sender == null)
		{
			empty = false;
			return;
		}

		empty = true;

        // When the datasets are not ready, a new calculator is built from the selected series and
        // period; otherwise the event decides between a full reset, appending the last bar, or
        // replacing the last value.
        if (!allDatasetsReady())
		{
			// add series
            Dataset data = dataSource.getDataset(seriesIndex);

			// indicator
            calculators = new Calculator[1];
            calculators[0] = new HullMovingAverage(
                                   new Dataset[] {data}, period);
        }
		else
		{
            if (sender.equals(Series.EVENT_RESET))
			{
				// reset event has arrived
                Dataset data = dataSource.getDataset(seriesIndex);
                calculators[0].reset(new Dataset[] {data});
            }
            else if (sender.equals(Series.EVENT_NEW_BAR))
			{
                // Passes only the newest bar's value from the selected series.
                calculators[0].add(new double[] {dataSource.getValue(dataSource.getSize()-1, seriesIndex)});
            }
			else if (sender.equals(Series.EVENT_UPDATE))
			{
                calculators[0].replaceLast(new double[] {dataSource.getValue(dataSource.getSize()-1, seriesIndex)});
			}
		}

        // empty stays true until the calculator reports it is ready.
        empty = !calculators[0].isReady();
        onDataChanged();
	}

    @Override
    protected int[] measureRow(Graphics2D g, int x, int xpos, int ypos)
	{
		String shortName = formatter.getText(LabelKeys.HULL_NAME);
        String[] labels = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];

        int shift = ((HullMovingAverage)calculators[0]).getSqrtPeriod();
        // Before the first output bar, labels[0], values[0] and colors[1] keep their default
        // values when passed to drawSeriesLabel.
        if (x>= period-1+shift){
		// main series value
        colors[0] = chart.getColor((short) 1);
		labels[0] = decode("");
        values[0] = calculators[0].getData()[0].get(x-(period-1) - shift);
        if (calculators[0].getData()[0].get(x-(period-1) - shift)>=calculators[0].getData()[0].get(x-period - shift))
            colors[1] = seriesColors[0];
        else colors[1] = seriesColors[1];
        }
        

		// calculate max height
		int max = drawSeriesLabel(g, xpos, ypos, shortName, labels, values, colors, 3);
		// One height value is returned for this single-line label.
		return  new int[] { max };

	}

    @Override
    protected void restoreState(HashMap state)
	{
        // Keys and value types must match buildState: key 20000 holds the colors, 20001 the period
        // Integer and 20002 the series Integer.
        seriesColors = toColorArray(state.get(ChartKeys.settingCode20000));
        period = ((Integer)state.get(ChartKeys.settingCode20001)).intValue();
        seriesIndex = ((Integer)state.get(ChartKeys.settingCode20002)).intValue();
        // The calculator is dropped, then a reset event runs with the restored period and series.
        calculators = null;
        onChanged(Series.EVENT_RESET);
	}

    @Override
    protected HashMap buildState()
	{
        HashMap map = new HashMap();
        // Colors are saved as a list, and restoreState turns them back into an array with
        // toColorArray.
        map.put(ChartKeys.settingCode20000, Arrays.asList(seriesColors));
        map.put(ChartKeys.settingCode20001, new Integer(period));
        map.put(ChartKeys.settingCode20002, new Integer(seriesIndex));
        return map;
	}

    @Override
    protected void onDataChanged()
	{
	}

    @Override
    public double[] getDataRange()
	{
        double[] minMax = super.getDataRange();

		// In MODE_NONE the range is logged to match the log-scaled y values drawScaled uses.
		if (chart.getMode() == ChartContext.MODE_NONE)
		{
			minMax[0] = Math.log(minMax[0]);
			minMax[1] = Math.log(minMax[1]);
		}

		return minMax;
	}

    
    /**
     * XORs each character with one of five values chosen by its position modulo 5; because XOR
     * undoes itself, applying it twice gives back the input.
     */
    private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0, len = chars.length; i < len; i++)
		{
            chars[i] ^= (i % 5 == 0 ? 107 : (i % 5 == 1 ? 41 : (i % 5 == 2 ? 103 : (i % 5 == 3 ? 28 : 37))));
		}
		return new String(chars);
	}
}
