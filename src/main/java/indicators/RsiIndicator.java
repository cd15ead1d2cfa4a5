/*
 * Shows one output line from a LinearForecast calculator that reads a single dataset, chosen by
 * datasetIndex, over a configurable period. onChanged builds the calculator from that dataset, or
 * feeds it the newest value from the dataset's last row. measureRow, paintData and getRowAt map
 * row r to output index r - period + 1. The period, source choice and color are edited through
 * getSubItems and setData, and are saved and reloaded by buildState and restoreState, with
 * datasetIndex stored as a Byte.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class RsiIndicator extends BaseIndicator
{
	/**
	 * Window length given to LinearForecast; it also sets the output offset, period - 1 rows.
	 */
	private int period;
	protected int datasetIndex = 3;//open=0;high=1;low=2;close=3
	
	public RsiIndicator(ChartContext chart)
	{
		// initColors runs first because setData writes seriesColors[0], and initParams raises the
		// reset that builds the calculator.
		super(chart, 31);
		initColors();
		initParams();
	}
	
	// --------------------------------------------------------------------
	//       Override ChartPanel2
	// --------------------------------------------------------------------
	
	@Override
	public double[] getDataRange()
	{
		// When the chart mode equals MODE_NONE, both bounds become their natural logarithms. A
		// bound of 0 gives negative infinity and a negative bound gives NaN.
		double[] res = super.getDataRange();
		
		// We are in logarithmic mode?
		if (chart.getMode() == ChartContext.MODE_NONE)
		{
			// Yes, apply logarithm to data range
			res[0] = Math.log(res[0]);
			res[1] = Math.log(res[1]);
		}
		
		return res;
	}
	
	// Used to initialize the parameters
	public void initParams()
	{
		// With period 14, the first output lands at row 13, which matches the fixed 13 in
		// measureRow and getRowAt.
		period = 14;
		datasetIndex = 3;//close
		onChanged(Series.EVENT_RESET);
	}
	
	
	@Override
	protected void onDataChanged()
	{
	}
	
	
	@Override
	protected void onChanged(Object eventType)
	{
		// A null event only clears empty. Every other event starts as empty until the calculator
		// reports ready.
		if (eventType == null)
		{
			empty = false;
			return;
		}
		else
		{
			empty = true;
		}

		Dataset data;
		
		// Only the dataset at datasetIndex feeds the calculator, so a source change needs a reset
		// to take effect.
		if (!allDatasetsReady())
		{
			// Create the datasets on the fly
			data = dataSource.getDataset(datasetIndex);
			
			// Create one calculator and fill it
			calculators = new Calculator[1];
			calculators[0] = new LinearForecast(new Dataset[] {data}, period);
		}
		else
		{
			// Check event type
			if (eventType.equals(Series.EVENT_RESET))
			{
				// Apply new dataset changes to the calculators
				data = dataSource.getDataset(datasetIndex);
				calculators[0].reset(new Dataset[] {data});
			}
			else if (eventType.equals(Series.EVENT_NEW_BAR))
			{
				// New bar has arrived: pass new data to calculators
				calculators[0].add(new double[] {dataSource.getValue(dataSource.getSize() - 1, datasetIndex)});
			}
			else if (eventType.equals(Series.EVENT_UPDATE))
			{
				// Live bar has changed: pass new data to calculators
			    calculators[0].replaceLast(new double[] {dataSource.getValue(dataSource.getSize() - 1, datasetIndex)});
			}
		}
		
		empty = !calculators[0].isReady();
		
		onDataChanged();
	}
	
	
	@Override
	protected void drawGrid(Graphics2D g)
	{
	}
	
	
	// Return the y position for the next row
	@Override
	protected int[] measureRow(Graphics2D g, int rowIndex, int x, int y)
	{
		String tit = formatter.getText(LabelKeys.rsiTitle);
		String[] labs = new String[1];
		double[] vals = new double[1];
		Color[] cols = new Color[2];
		cols[0] = chart.getColor((short) 1);
		
		// Output index is rowIndex - period + 1. With period 14, row 13 reads index 0 and row 20
		// reads index 7. Below row 13, the label stays null and the value 0.0.
		if (rowIndex >= 13)
		{
			labs[0] = String.valueOf(period);
			vals[0] = calculators[0].getData()[0].get(rowIndex - period+1);
			cols[1] = seriesColors[0];
		}
		
		int lastY = drawSeriesLabel(g, x, y, tit, labs, vals, cols, 3);
		
		return new int[] { lastY };
	}
	
	
	@Override
	protected void paintData(Graphics2D g)
	{
		// Draw primary series
		drawSeries(g, calculators[0].getData()[0], period - 1, seriesColors[0]);
	}
	
	
	@Override
	public void initColors()
	{
		seriesColors = new Color[1];
		seriesColors[0] = chart.getColor((short) 81);
		if (popupWindow != null)
		{
		  popupWindow.refresh();
		}
	}

	
	@Override
	public void setData(Vector params)
	{
		// Positions follow getSubItems: period at 0, source at 1, color at 2. The color is read at
		// position 1, which lines up only if removeInt takes the source entry out of params.
		period = ParamDescriptor.getInt(params, 0);
		datasetIndex = ParamDescriptor.removeInt(params, 1);
		seriesColors[0] = ParamDescriptor.removeColor(params, 1);

		// The reset reloads the calculator from the newly chosen dataset before configure
		// reprocesses history with the remaining params.
		onChanged(Series.EVENT_RESET);
		
		// Reprocess historical data
		calculators[0].configure(params);
		empty = !calculators[0].isReady();
		onDataChanged();
	}
	
	
	@Override
	public Vector getSubItems()
	{
		Vector labels = new Vector();
		Vector choiceValues = new Vector();
		Vector params = new Vector();
		labels.addElement(formatter.getText(LabelKeys.openLabel));
		labels.addElement(formatter.getText(LabelKeys.highLabel));
		labels.addElement(formatter.getText(LabelKeys.lowLabel));
		labels.addElement(formatter.getText(LabelKeys.closeLabel));
		
		choiceValues.addElement(new Integer(0));
		choiceValues.addElement(new Integer(1));
		choiceValues.addElement(new Integer(2));
		choiceValues.addElement(new Integer(3));
		
		// Period defaults to 14 and may be set as low as 0.
		params.addElement(new ParamDescriptor(formatter.getText(LabelKeys.periodLabel), 
				new IntRange(14, 0, Integer.MAX_VALUE), 
				new IntRange(period, 0, Integer.MAX_VALUE)));
		
		// Labels and values are added in the same order, so choice i selects dataset i. The
		// default choice is 3.
		params.addElement(new ParamDescriptor(formatter.getText(LabelKeys.sourceLabel), 
				new ChoiceValue(labels, choiceValues, 3), 
				new ChoiceValue(labels, choiceValues, datasetIndex)));
		
		params.addElement(new ParamDescriptor(formatter.getText(LabelKeys.rsiColorLabel), 
				new ColorProperty(chart.getColor((short) 81), true), 
				new ColorProperty(seriesColors[0], true)));
		return params;
	}
	
	
	@Override
	protected HashMap buildState()
	{
		HashMap h = new HashMap();
		h.put(ConfigKeys.settingCode20000, new Integer(period));
		// datasetIndex is stored as a Byte, and restoreState casts it back to Byte, so the two
		// must change together.
		h.put(ConfigKeys.settingCode20001, new Byte((byte)datasetIndex));
		h.put(ConfigKeys.settingCode20002, Arrays.asList(seriesColors));
		return h;
	}
	
	
	@Override
	protected void restoreState(HashMap h)
	{
		// Unboxing or casting throws if a key is missing or holds another type. The calculator is
		// then dropped and a reset raised.
		period = (Integer)h.get(ConfigKeys.settingCode20000);
		datasetIndex = ((Byte)h.get(ConfigKeys.settingCode20001)).intValue();
		seriesColors = toColorArray(h.get(ConfigKeys.settingCode20002));
		
		// Reset everything
		calculators = null;
		onChanged(Series.EVENT_RESET);
	}
	
	
	@Override
	public PlotPoint getRowAt(int rowIndex)
	{
		// Is data available?
		if (empty)
			//No data
			return null;
		
		String tit = formatter.getText(LabelKeys.rsiTitle);
		String[] labs = new String[1];
		double[] vals = new double[1];
		Color[] cols = new Color[2];
		cols[0] = chart.getColor((short) 1);
		
		// Uses the same index as measureRow. For rows below 13, the value read is replaced by NaN.
		labs[0] = String.valueOf(period + decodeText(""));
		vals[0] = calculators[0].getData()[0].get(rowIndex - period+1);
		cols[1] = seriesColors[0];
		
		if (rowIndex < 13)
			//Data not available yet
			vals[0] = Double.NaN;
		
		PlotPoint ti = new PlotPoint(tit, labs, formatLabels(vals, 3), cols);
		
		return ti;
	}
	
	/**
	 * Each character is XORed with one of five masks chosen by its position modulo 5. XOR is its
	 * own inverse, so applying the method twice returns the original input.
	 */
	private static String decodeText(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int len = chars.length;
        int mask = 0;

        for (int i = 0; i < len; i++)
        {
            switch (i % 5)
            {
                case 0:
                    mask = 82;
                    break;
                case 1:
                    mask = 18;
                    break;
                case 2:
                    mask = 27;
                    break;
                case 3:
                    mask = 84;
                    break;
                default:
                    mask = 36;
                    break;
            }

            chars[i] = (char)(chars[i] ^ mask);
        }

        return new String(chars);
    }
}
