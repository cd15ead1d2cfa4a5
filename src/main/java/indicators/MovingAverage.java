/*
 * Plots one moving average line of a chosen price series in a single color, computed by a
 * LeastSquaresMovingAverage calculator with the chosen period. onChanged creates the calculator or
 * passes reset, new-bar and update events to it, then sets empty from its readiness. The first
 * output value lines up with bar period-1, so getRowAt, measureRow and paintData subtract that
 * offset. Settings go out through getSubItems and come back through setData in the same order, and
 * buildState/restoreState store the period, series and color under three keys. In MODE_NONE the
 * data range is log-transformed.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class MovingAverage extends BaseIndicator
{
	/**
	 * First output value belongs to bar period-1; setDefaults sets the period to 15.
	 */
	private int period;
	/**
	 * Dataset index 0 to 3 for open, high, low and close, as listed in getSubItems; the default is
	 * 3.
	 */
	protected int seriesIndex = 3;

	public MovingAverage(ChartContext chart)
	{
            super(chart, 202);
            initColors();
            setDefaults();
	}

	@Override
	public PlotPoint getRowAt(int x)
	{
		if (empty)
			return null;
			
		String shortName = formatter.getText(LabelKeys.MOVING_AVERAGE_NAME);
		String[] labels = new String[1];
		double[] values = new double[1];
		Color[] colors = new Color[2];
		colors[0] = chart.getColor((short) 1);
		labels[0] = decode("");
		// Output index is x-period+1; with period 15, bar 20 reads output 6.
		values[0] = calculators[0].getData()[0].get(x-period+1);
		colors[1] = seriesColors[0];
					
        // Bars before the first output value show NaN.
        if (x<period-1) values[0]=Double.NaN;
		return new PlotPoint(shortName, labels, formatLabels( values, 3), colors);
	}

	@Override
	public Vector getSubItems()
	{
		Vector nl = new Vector();
		Vector nlValues = new Vector();
		Vector result = new Vector();

		// series
        nl.addElement(formatter.getText(LabelKeys.PRICE_OPEN));
        nl.addElement(formatter.getText(LabelKeys.PRICE_HIGH));
        nl.addElement(formatter.getText(LabelKeys.PRICE_LOW));
        nl.addElement(formatter.getText(LabelKeys.PRICE_CLOSE));
		nlValues.addElement(new Integer(0));
		nlValues.addElement(new Integer(1));
		nlValues.addElement(new Integer(2));
		nlValues.addElement(new Integer(3));

		// Period (default 15, minimum 1) comes first, then price source and line color, which is
		// the order setData reads them in.
		result.addElement(new ParamDescriptor(formatter.getText(LabelKeys.PERIOD),
						new IntRange(15, 1, Integer.MAX_VALUE),
							new IntRange(period, 1, Integer.MAX_VALUE)));
		result.addElement(new ParamDescriptor(formatter.getText(LabelKeys.PRICE_SOURCE),
						new ChoiceValue(nl, nlValues, 3),
							new ChoiceValue(nl, nlValues, seriesIndex)));
		result.addElement(new ParamDescriptor(formatter.getText(LabelKeys.LINE_COLOR),
						new ColorProperty(chart.getColor((short) 201), true),
							new ColorProperty(seriesColors[0], true)));
		return result;
	}

	@Override
	public double[] getDataRange()
	{
        double[] mm =  super.getDataRange();
        {
            if (chart.getMode() == ChartContext.MODE_NONE){
                mm[0] = Math.log(mm[0]);
                mm[1] = Math.log(mm[1]);
                }
            }
		return mm;
	}

	@Override
	protected void paintData(Graphics2D g)
	{
		// Drawing starts at bar period-1, where the first output value belongs.
		drawSeries(g, calculators[0].getData()[0],  period-1, seriesColors[0]);
	}

	@Override
	public void initColors()
	{
		seriesColors = new Color[1];
		seriesColors[0] = chart.getColor((short) 201);
		// An open popup is refreshed so it shows the new color.
		if (popupWindow != null)
			popupWindow.refresh();
	}

	public void setDefaults()
	{
		period = 15;
		seriesIndex = 3;
		onChanged(Series.EVENT_RESET);
	}

	@Override
	protected void drawGrid(Graphics2D g)
	{
		return;
	}
	
	@Override
	public void setData(Vector data)
	{
		// The period is read at position 0, then the price source and color are each removed from
		// position 1, leaving the remaining entries for configure.
		period = ParamDescriptor.getInt(data, 0);
		seriesIndex = ParamDescriptor.removeInt(data, 1);
		seriesColors[0] = ParamDescriptor.removeColor(data, 1);
		onChanged(Series.EVENT_RESET);
		
		// set parameters
		calculators[0].configure(data);
		// Readiness is checked again after configure, which may change the calculator.
		empty = !calculators[0].isReady();
		onDataChanged();
	}

	@Override
	protected void onChanged(Object sender)
	{
		if (sender == null)
		{
			empty = false;
			return;
		}

		empty = true;

		// The calculator is built on first use; after that, a reset reloads the whole series, a
		// new bar appends the last value, and an update replaces it.
		if (!allDatasetsReady())
		{
			// add series
			Dataset data = dataSource.getDataset(seriesIndex);
			// indicator
			calculators = new Calculator[1];
			calculators[0] = new LeastSquaresMovingAverage(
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
				calculators[0].add(new double[] {dataSource.getValue(dataSource.getSize()-1, seriesIndex)});
			}
			else if (sender.equals(Series.EVENT_UPDATE))
			{
				calculators[0].replaceLast(new double[] {dataSource.getValue(dataSource.getSize()-1, seriesIndex)});
			}
		}
		
		empty = ! calculators[0].isReady();
		onDataChanged();
	}

	@Override
	protected int[] measureRow(Graphics2D g, int x, int xpos, int ypos)
	{
		String shortName = formatter.getText(LabelKeys.MOVING_AVERAGE_NAME);
		String[] labels = new String[1];
		double[] values = new double[1];
		Color[] colors = new Color[2];
		colors[0] = chart.getColor((short) 1);
		// Before bar period-1, the label, value and line color keep their default values.
		if (x>=period-1){
		labels[0] = decode("");
		values[0] = calculators[0].getData()[0].get(x-period+1);
		colors[1] = seriesColors[0];
		}
		// calculate max height
		int max = drawSeriesLabel(g, xpos, ypos, shortName, labels, values, colors, 3);
		return  new int[] { max };
	}

	@Override
	protected void restoreState(HashMap state)
	{
		// The casts must match buildState: key 20000 holds the period Integer, 20001 the series as
		// a Byte, and 20002 the color list.
		period = ((Integer)state.get(ChartKeys.settingCode20000)).intValue();
		seriesIndex = ((Byte)state.get(ChartKeys.settingCode20001)).intValue();
		seriesColors = toColorArray(state.get(ChartKeys.settingCode20002));
		// The calculator is dropped, then a reset event runs with the restored settings.
		calculators = null;
		onChanged(Series.EVENT_RESET);
	}

	@Override
	protected HashMap buildState()
	{
		HashMap map = new HashMap();
		map.put(ChartKeys.settingCode20000, new Integer(period));
		map.put(ChartKeys.settingCode20001, new Byte((byte)seriesIndex));
		map.put(ChartKeys.settingCode20002, Arrays.asList(seriesColors));
		return map;
	}

	@Override
	protected void onDataChanged()
	{
	}
	
	/**
	 * Uses the same position-based XOR scheme as Momentum2's decode, with five different values.
	 */
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0, len = chars.length; i < len; i++)
		{
			chars[i] ^= (i % 5 == 0 ? 20 : (i % 5 == 1 ? 2 : (i % 5 == 2 ? 36 : (i % 5 == 3 ? 104 : 14))));
		}
		return new String(chars);
	} 
}
