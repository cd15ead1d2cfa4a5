package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import com.ixrilio.bean.data.Quote;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class MacdPanel  extends BaseIndicator {

	// fast period
	private int fastPeriod;
	// slow period
	private int slowPeriod;
	// signal period
	private int signalPeriod;



	// warmup
	private int lookback;
	private int warmup;



	public MacdPanel(ChartContext chartContext) {
		super(chartContext, 223);

		// init attributes
		initColors();
		resetDefaults();
	}




	/**
	* Resets to default values.
	*/
	public void resetDefaults() {
		fastPeriod = 12;
		slowPeriod = 26;
		signalPeriod = 9;
		lookback = 14;
		warmup = lookback + 2 - 1 + (Math.max(fastPeriod, slowPeriod)-1) + (signalPeriod - 1);

		onChanged(Series.EVENT_RESET);
	}





	/**
	* Invoked when the data source has changed, applies the indicator to the data source.
	* If there is an enveloping overlay, it gets the values to envelop.
	*/
	@Override
	protected void onDataChanged() {
		if(! chart.hasData())
			return;
		if(overlay != null) {
			overlay.setData(calculators[0].getData()[0], null, dataSource.getSize());
		}
	}


	/**
	* Invoked when the chart or the data source has changed.
	* In such case, the calculator is created or updated.
	*
	* @param evt the event:
	* null - when the chart was opened
	* otherwise, value of the event code in Series (EVENT_RESET, or the constants for the real-time update)
	*/
	@Override
	protected void onChanged(Object evt) {
		// chart was opened
		if(evt == null) {
			empty = false;
			return;
		}

		empty = true;
		// no calculators
		if(! this.allDatasetsReady()) {
			Dataset open = dataSource.getDataset(0);
			Dataset high = dataSource.getDataset(1);
			Dataset low = dataSource.getDataset(2);
			Dataset close = dataSource.getDataset(3);
			Dataset volume = dataSource.getDataset(4);
			calculators = new Calculator[1];
			calculators[0] = new CascadedIndicator(new Dataset[] { open, high, low, close, volume }, 
							fastPeriod, slowPeriod, signalPeriod, lookback);
		}
		// data source was reset
		else if(evt.equals(Series.EVENT_RESET)) {
			Dataset open = dataSource.getDataset(0);
			Dataset high = dataSource.getDataset(1);
			Dataset low = dataSource.getDataset(2);
			Dataset close = dataSource.getDataset(3);
			Dataset volume = dataSource.getDataset(4);
			calculators[0].reset(new Dataset[] { open, high, low, close, volume });
		}
		else if(evt.equals(Series.EVENT_NEW_BAR)) {
			// the new quote just added to the data source
			Quote q = dataSource.getLatestQuote();
			calculators[0].add(new double[] { q.getOpen(), q.getHigh(), 
								q.getLow(), q.getClose(), q.getVolume() });
		}
		else if(evt.equals(Series.EVENT_UPDATE)) {
			Quote q = dataSource.getLatestQuote();
			calculators[0].replaceLast(new double[] { q.getOpen(), q.getHigh(), 
								q.getLow(), q.getClose(), q.getVolume() });
		}
		empty = !calculators[0].isReady();
		// apply indicator to the data source
		onDataChanged();
	}






	/**
	* Overridden to show custom levels on the RHS axis
	*/
	@Override
	protected void drawGrid(Graphics2D g) {
		
		if(warmup+1 > lastIndex)
			return;
	
		g.setFont(Util.mediumFont);

		double[] levels = new double[3];
		levels[0] = minValue;
		levels[1] = 0;
		levels[2] = maxValue;

		Color[] levelColors = null;
		String[] levelNames = formatLabels(levels, 3);

		double[] hairLinesAt = new double[2];
		// MACD
		hairLinesAt[0] = calculators[0].getData()[0].get(lastIndex-(warmup+1));
		// signal line
		hairLinesAt[1] = calculators[0].getData()[1].get(lastIndex-(warmup+1));
		String[] tails = formatLabels(hairLinesAt, 3);

		super.drawPriceAxis(g, levels, levelNames, hairLinesAt, tails, seriesColors);
	}




	/**
	* Draws the headings and returns the headings' width
	* @param g graphics
	* @param start left of the drawing area
	* @param top top of the drawing area
	* @return width of the headings
	*/
	@Override
	protected int[] measureRow(Graphics2D g, int rowIndex, int start, int top) {

		// title
		String label = formatter.getText(LabelKeys.MACD_TITLE);
		String[] sData = new String[2];
		double[] dData = new double[2]; 
		Color[] colors = new Color[3];

		colors[0] = chart.getColor((short) 1);

		if(rowIndex>=warmup) {
			sData[0] = xorString("");
			sData[1] = xorString("");
			// MACD
			dData[0] = calculators[0].getData()[0].get(rowIndex-warmup);
			colors[1] = seriesColors[0];

			// signal line
			dData[1] = calculators[0].getData()[1].get(rowIndex-warmup);
			colors[2] = seriesColors[1];
		}
		// draw one line
		int h = drawSeriesLabel(g, start, top, label, sData, dData, colors, 3);
		int[] heights = new int[1];
		heights[0] = h;
		return heights;
	}





	/**
	* Plots MACD and the signal line
	* @param g the graphics
	*/
	@Override
    protected void paintData(Graphics2D g) {
		int secondLastIndex = warmup;
		Color[] levelColors = new Color[1];

		levelColors[0] = seriesColors[0];
		drawLineSeries(g, calculators[0].getData()[0], secondLastIndex, minValue, maxValue, levelColors);

		levelColors = new Color[1];
		levelColors[0] = seriesColors[1];
		drawLineSeries(g, calculators[0].getData()[1], secondLastIndex, minValue, maxValue, levelColors);
    }





	/**
	* A notification event from the chart indicating that the chart colors have changed
	*/
	@Override
    public void initColors() {
		seriesColors = new Color[2];

		seriesColors[0] = chart.getColor((short) 269);
		seriesColors[1] = chart.getColor((short) 270);

		if(popupWindow != null) {
			popupWindow.refresh();
		}

    }


	/**
	* Sets the indicator's parameters
	* @param v Vector of ParamDescriptor objects
	*/
	@Override
	public void setData(Vector v) {
		// read colors from the ParamDescriptors and delete the corresponding descriptors
		seriesColors[0] = ParamDescriptor.removeColor(v, 0);
		seriesColors[1] = ParamDescriptor.removeColor(v, 0);

		fastPeriod = ParamDescriptor.getInt(v, 0);
		slowPeriod = ParamDescriptor.getInt(v, 1);
		signalPeriod = ParamDescriptor.getInt(v, 2);
		lookback = ParamDescriptor.getInt(v, 3);
		warmup = lookback + 2 - 1 + (Math.max(fastPeriod, slowPeriod)-1) + (signalPeriod - 1);

		calculators[0].configure(v);
		empty = !calculators[0].isReady();

		onDataChanged();
	}




	/**
	* Returns the indicator's parameters
	* @return Vector of ParamDescriptor-s
	*/
	@Override
	public Vector getSubItems() {
		Vector v = new Vector();
		v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.MACD_COLOR),  
			new ColorProperty(chart.getColor((short) 269), true), 
			new ColorProperty(seriesColors[0], true)));
		v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.SIGNAL_COLOR),  
			new ColorProperty(chart.getColor((short) 270), true), 
			new ColorProperty(seriesColors[1], true)));

		// add calculator's parameters
		v.addAll(calculators[0].getParameters());
		return v;
	}




	/**
	* Returns values that should be included in the memento
	* @return parameter and instance data
	*/
	@Override
	protected HashMap buildState() {
		java.util.HashMap map = new java.util.HashMap();
		// seriesColors
		map.put(ConfigKeys.settingCode20000, Arrays.asList(seriesColors));
		map.put(ConfigKeys.settingCode20001, new Integer(fastPeriod));
		map.put(ConfigKeys.settingCode20002, new Integer(slowPeriod));
		map.put(ConfigKeys.settingCode20003, new Integer(signalPeriod));
		map.put(ConfigKeys.settingCode20004, new Integer(lookback));
		return map;
	}


	/**
	* Applies the map to the instance data (reconfigures the indicator)
	*/
	@Override
	protected void restoreState(HashMap map) {
		seriesColors = toColorArray(map.get(ConfigKeys.settingCode20000));
		fastPeriod = ((Integer) map.get(ConfigKeys.settingCode20001)).intValue();
		slowPeriod =	((Integer) map.get(ConfigKeys.settingCode20002)).intValue();
		signalPeriod =	((Integer) map.get(ConfigKeys.settingCode20003)).intValue();
		lookback =	((Integer) map.get(ConfigKeys.settingCode20004)).intValue();

		warmup = lookback + 2 - 1 + (Math.max(fastPeriod, slowPeriod)-1) + (signalPeriod - 1);
		calculators = null;
		onChanged(Series.EVENT_RESET);
	}


	/**
	* Returns the row at the specified index as an array of Strings.
	* @param row the row index
	* @return the row data
	*/
	@Override
	public PlotPoint getRowAt(int row) {
		if(empty)
			return null;

		// title
		String label = formatter.getText(LabelKeys.MACD_TITLE);
		String[] sData = new String[2];
		double[] dData = new double[2]; 
		Color[] colors = new Color[3];

		colors[0] = chart.getColor((short) 1);

		sData[0] = xorString("");
		sData[1] = xorString("");
		// MACD
		dData[0] = calculators[0].getData()[0].get(row-warmup);
		colors[1] = seriesColors[0];
            
        // signal line
		dData[1] = calculators[0].getData()[1].get(row-warmup);
		colors[2] = seriesColors[1];

		if(row<warmup) {
			dData[1] = Double.NaN;
			dData[0] = Double.NaN;
		}

		return new PlotPoint(label, sData, formatLabels(dData, 3), colors);
	}






	/**
	* Overridden because if the range is utterly negative (or positive),
	* zero is included in the adjusted range
	*/
	@Override
	public double[] getDataRange() {
		double[] fromAndTo = super.getDataRange();
		if(fromAndTo[1]<0 && fromAndTo[0]<0)
			fromAndTo[1] = 0;
		else if(fromAndTo[1]>0 && fromAndTo[0]>0)
			fromAndTo[0] = 0;
		return fromAndTo;
	}




    /**
     * Encrypts or decrypts the specified String with a XOR bitwise operation method
     * @param value The value to encrypt/decrypt
     * @return Returns the encrypted/decrypted value
     */
    private static String xorString(String value) {
         char[] temp=value.toCharArray();
		 for(int i=0,len=temp.length;i<len;i++) {
			 temp[i]^=(char)(((i%5==0?30:i%5==1?51:i%5==2?14:i%5==3?124:95)));
		 }
        return new String(temp);  
    }



}
