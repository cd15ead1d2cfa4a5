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

/**
 * RSI panel.
 */
public class RsiPanel extends BaseIndicator  {

	// period
	private int period;
	// upper level
	private int upperLevel;
	// lower level
	private int lowerLevel;
	protected int offset3 = 3;



	/**
	* Constructor
	*/
	public RsiPanel(ChartContext chartContext) {
		super(chartContext, 32);
		// init attributes
		initColors();
		resetDefaults();
	}


	@Override
	public double[] getDataRange() {
    	return super.getDataRange();
	}


	/**
	* Resets to default values.
	*/
	public void resetDefaults() {
		period = 14;
		upperLevel = 60;
		lowerLevel = 40;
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
			calculators[0] = new MoneyFlowIndex(new Dataset[] { open, high, low, close, volume }, period);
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
			// the last quote updated in the data source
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
		if(period+1 > lastIndex-1)
			return;
		
		g.setFont(Util.mediumFont);

		double[] levels = new double[2];
		levels[0] = lowerLevel;
		levels[1] = upperLevel;
		
		Color[] levelColors = null;
		String[] levelNames = new String[2];
		levelNames[0] = String.valueOf(lowerLevel) + "%";
		levelNames[1] = String.valueOf(upperLevel) + "%";
		double[] hairLinesAt = new double[1];
		hairLinesAt[0] = calculators[0].getData()[0].get(lastIndex-period-2);
		String[] tails = formatLabels(hairLinesAt, 3);

		super.drawPriceAxis(g, levels, levelNames, hairLinesAt, tails, seriesColors);
	}




	/**
	* Draws the headings and returns the headings' footprint (height).
	* @param g graphics
	* @param start left of the drawing area
	* @param top top of the drawing area
	* @return height of the headings
	*/
	@Override
	protected int[] measureRow(Graphics2D g, int row, int start, int top) {
		// title
		String label = formatter.getText(LabelKeys.RSI_TITLE);
		String[] sData = new String[1];
		double[] dData = new double[1];
		Color[] colors = new Color[2];

		colors[0] = chart.getColor((short) 1);

		// calculation period exceeded the current row
		if(row>=period+1) {
			sData[0] = String.valueOf(period);
			dData[0] = calculators[0].getData()[0].get(row-period-1);
			colors[1] = seriesColors[0];
		}

		// draw one line
		int h = drawSeriesLabel(g, start, top, label, sData, dData, colors, 3);
		int[] heights = new int[1];
		heights[0] = h;
		return heights;
	}




	/**
	* Plots MoneyFlow
	* @param g the graphics
	*/
	@Override
	protected void paintData(Graphics2D g) {
		int secondLastIndex = period+1;
		
		Color[] levelColors = new Color[3];
		levelColors[0] = seriesColors[0];
		levelColors[1] = seriesColors[0];
		levelColors[2] = seriesColors[0];

		drawLineSeries(g, calculators[0].getData()[0], secondLastIndex, lowerLevel, 
							upperLevel, levelColors);
	}







	/**
	* A notification event from the chart indicating that the chart colors have changed
	*/
	@Override
	public void initColors() {
		seriesColors = new Color[1];
		seriesColors[0] = chart.getColor((short) 79);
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
		// period
		period = ParamDescriptor.getInt(v, 0);
		upperLevel = ParamDescriptor.removeInt(v, 1);
		lowerLevel = ParamDescriptor.removeInt(v, 1);
		seriesColors[0] = ParamDescriptor.removeColor(v, 1);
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
		// period
		v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.PERIOD), new IntRange(14, 1, Integer.MAX_VALUE), new IntRange(period, 1, Integer.MAX_VALUE)));
		v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.UPPER_LEVEL),  new IntRange(60, 0, 100),  new IntRange(upperLevel, 0, 100)));
		v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.LOWER_LEVEL),  new IntRange(40, 0, 100),  new IntRange(lowerLevel, 0, 100)));
		v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.RSI_COLOR), new ColorProperty(chart.getColor((short) 79), true), new ColorProperty(seriesColors[0], true)));		
		return v;
	}


	/**
	* Returns values that should be included in the memento
	* @return parameter and instance data
	*/
	@Override
	protected HashMap buildState() {
		java.util.HashMap map = new java.util.HashMap();
		map.put(ConfigKeys.settingCode20000, new Integer(period));
		map.put(ConfigKeys.settingCode20001, new Integer(upperLevel));
		map.put(ConfigKeys.settingCode20002, new Integer(lowerLevel));
		map.put(ConfigKeys.settingCode20003, Arrays.asList(seriesColors));
		return map;
	}


	/**
	* Applies the map to the instance data (reconfigures the indicator)
	*/
	@Override
	protected void restoreState(HashMap map) {
		period = ((Integer) map.get(ConfigKeys.settingCode20000)).intValue();
		upperLevel = ((Integer) map.get(ConfigKeys.settingCode20001)).intValue();
		lowerLevel = ((Integer) map.get(ConfigKeys.settingCode20002)).intValue();
		seriesColors = toColorArray(map.get(ConfigKeys.settingCode20003));
		calculators = null;
		onChanged(Series.EVENT_RESET);
	}


	@Override
	public PlotPoint getRowAt(int row) {

		if(empty)
			return null;

		String name = formatter.getText(LabelKeys.RSI_TITLE);
		String[] sData = new String[1];
		double[] dData = new double[1];
		Color[] colors = new Color[2];
		colors[0] = chart.getColor((short) 1);
	
		sData[0] = String.valueOf(period)+RsiPanel.xorString("");

		// value
		dData[0] = calculators[0].getData()[0].get(row-period-1);
	
		colors[1] = seriesColors[0];
		if(row<period+1)
			dData[0] = Double.NaN;

		return new PlotPoint(name, sData, formatLabels(dData, 3), colors);
	}






    /**
     * Encrypts or decrypts the specified String with a XOR bitwise operation method
     * @param value The value to encrypt/decrypt
     * @return Returns the encrypted/decrypted value
     */
    private static String xorString(String value) {
         char[] temp=value.toCharArray();
		 for(int i=0,len=temp.length;i<len;i++) {
			 temp[i]^=(char)(((i%5==0?77:i%5==1?18:i%5==2?124:i%5==3?99:25)));
		 }
        return new String(temp);  
    }


}
