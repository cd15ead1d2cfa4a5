package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * A momentum indicator.
 */
public class MomentumPanel extends BaseIndicator  {



	// timeframe length (WMA)
	private int timeframeLength;
	// index in the data source
	protected int datasetIndex = 3;


	/**
	* Constructor
	*/
	public MomentumPanel(ChartContext chartContext) {
		super(chartContext, 204);
		// init attributes
		initColors();
		resetDefaults();
	}



	/**
	* Overridden to use a logarithmic range when the chart mode is MODE_NONE
	*/
	@Override
	public double[] getDataRange() {
		double[] fromAndTo = super.getDataRange();
		if(chart.getMode() == ChartContext.MODE_NONE) {
			fromAndTo[0] = Math.log(fromAndTo[0]);
			fromAndTo[1] = Math.log(fromAndTo[1]);
		}
		return fromAndTo;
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
		String label = formatter.getText(LabelKeys.MOMENTUM_TITLE);
		String[] sData = new String[1];
		double[] dData = new double[1];
		Color[] colors = new Color[2];

		colors[0] = chart.getColor((short) 1);
		sData[0] = MomentumPanel.xorString("");
		dData[0] = calculators[0].getData()[0].get(row-timeframeLength+1);
		colors[1] = seriesColors[0];

		if(row<timeframeLength-1)
			dData[0] = Double.NaN;

		return new PlotPoint(label, sData, formatLabels(dData, 3), colors);
	}




	/**
	* Returns indicator parameters
	* @return parameters
	*/
	@Override
	public Vector getSubItems() {
		Vector choiceValues = new Vector();
		Vector choiceCodes = new Vector();
		Vector v = new Vector();

		choiceValues.addElement(formatter.getText(LabelKeys.PRICE_OPEN));
		choiceValues.addElement(formatter.getText(LabelKeys.PRICE_HIGH));
		choiceValues.addElement(formatter.getText(LabelKeys.PRICE_LOW));
		choiceValues.addElement(formatter.getText(LabelKeys.PRICE_CLOSE));
		choiceCodes.addElement(new Integer(0));
		choiceCodes.addElement(new Integer(1));
		choiceCodes.addElement(new Integer(2));
		choiceCodes.addElement(new Integer(3));

		v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.PERIOD),  new IntRange(2, 1, Integer.MAX_VALUE), new IntRange(timeframeLength, 1, Integer.MAX_VALUE)));
		v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.PRICE_FIELD), new ChoiceValue(choiceValues, choiceCodes, 3), new ChoiceValue(choiceValues, choiceCodes, datasetIndex)));
		v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.MOMENTUM_COLOR), new ColorProperty(chart.getColor((short) 202), true), new ColorProperty(seriesColors[0], true)));
		return v;
	}



	/**
	* Does nothing
	*/
	@Override
	protected void onDataChanged() {
	}



		
	/**
	* Plots the momentum line
	* @param g the graphics
	*/
	@Override
	protected void paintData(Graphics2D g) {
		drawSeries(g, calculators[0].getData()[0], timeframeLength-1, seriesColors[0]);
	}






	/**
	* A notification event from the chart indicating that the chart colors have changed.
	*/
	@Override
	public void initColors() {
		seriesColors = new Color[1];
		seriesColors[0] = chart.getColor((short) 202);

		if(popupWindow != null) {
			popupWindow.refresh();
		}
	}


	/**
	* Resets to default values.
	*/
	public void resetDefaults() {
		timeframeLength = 2;
		datasetIndex = 3;

		onChanged(Series.EVENT_RESET);
	}



	/**
	* Sets the indicator's parameters.
	* @param v Vector of ParamDescriptor objects
	*/
	@Override
	public void setData(Vector v) {
		timeframeLength = ParamDescriptor.getInt(v, 0);
		datasetIndex = ParamDescriptor.removeInt(v, 1);
		seriesColors[0] = ParamDescriptor.removeColor(v, 1);

		onChanged(Series.EVENT_RESET);

		calculators[0].configure(v);
		empty = !calculators[0].isReady();
		onDataChanged();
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
			Dataset close = dataSource.getDataset(datasetIndex);
			calculators = new Calculator[1];
			calculators[0] = new WeightedMovingAverage(new Dataset[] { close }, timeframeLength);
		}
		// data source was reset
		else if(evt.equals(Series.EVENT_RESET)) {
			Dataset close = dataSource.getDataset(datasetIndex);
			calculators[0].reset(new Dataset[] { close });
		}
		else if(evt.equals(Series.EVENT_NEW_BAR)) {
			// the new quote just added to the data source
			double v = dataSource.getValue(dataSource.getSize()-1, datasetIndex);
			calculators[0].add(new double[] { v });			
		}
		else if(evt.equals(Series.EVENT_UPDATE)) {
			// the last quote updated in the data source
			double v = dataSource.getValue(dataSource.getSize()-1, datasetIndex);
			calculators[0].replaceLast(new double[] { v });
		}

		empty = !calculators[0].isReady();
		onDataChanged();
	}





	@Override
	protected void drawGrid(Graphics2D g) {
	}





	/**
	* Draws the headings and returns the headings' width
	* @param g graphics
	* @param start left of the drawing area
	* @param top top of the drawing area
	* @return width of the headings
	*/
	@Override
	protected int[] measureRow(Graphics2D g, int row, int start, int top) {
		// title
		String label = formatter.getText(LabelKeys.MOMENTUM_TITLE);
		String[] sData = new String[1];
		double[] dData = new double[1];
		Color[] colors = new Color[2];

		colors[0] = chart.getColor((short) 1);
		if(row>=timeframeLength-1) {
			sData[0] = MomentumPanel.xorString("");
			dData[0] = calculators[0].getData()[0].get(row-timeframeLength+1);
			colors[1] = seriesColors[0];
		}

		// draw one line
		int h = drawSeriesLabel(g, start, top, label, sData, dData, colors, 3);
		int[] heights = new int[1];
		heights[0] = h;
		return heights;
	}




	/**
	* Returns values that should be included in the memento
	* @return the map of the memento data
	*/
	@Override
	protected HashMap buildState() {
		java.util.HashMap map = new java.util.HashMap();
		map.put(ConfigKeys.settingCode20000, new Integer(timeframeLength));
		map.put(ConfigKeys.settingCode20001, new Byte((byte) datasetIndex));
		map.put(ConfigKeys.settingCode20002, Arrays.asList(seriesColors));
		return map;
	}


	/**
	* Applies the map to the instance data (reconfigures the indicator)
	*/
	@Override
	protected void restoreState(HashMap map) {
		timeframeLength = ((Integer) map.get(ConfigKeys.settingCode20000)).intValue();
		datasetIndex = ((Byte) map.get(ConfigKeys.settingCode20001)).intValue();
		seriesColors = toColorArray(map.get(ConfigKeys.settingCode20002));
		calculators = null;
		onChanged(Series.EVENT_RESET);
	}






    /**
     * Encrypts or decrypts the specified String with a XOR bitwise operation method
     * @param value The value to encrypt/decrypt
     * @return Returns the encrypted/decrypted value
     */
    private static String xorString(String value) {
         char[] temp=value.toCharArray();
		 for(int i=0,len=temp.length;i<len;i++) {
			 temp[i]^=(char)(((i%5==0?12:i%5==1?18:i%5==2?34:i%5==3?81:109)));
		 }
        return new String(temp);  
    }



}
