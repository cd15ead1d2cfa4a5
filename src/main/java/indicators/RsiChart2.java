/*
 * Draws a relative strength index panel with two lines, a short-period and a long-period RSI, both
 * computed by one RsiCalculator from a single price series chosen by sourceIndex. Chart events
 * reach onChanged, which either builds the calculator or feeds it a reset, a new last bar or a
 * replacement last bar. It then recomputes empty and pushes the short series to the overlay
 * through onDataChanged. The drawing methods read calculator output 0 for the short line and
 * output 1 for the long line, shifting bar indexes by the periods. setData, getSubItems,
 * buildState and restoreState move the same nine settings between the editor, the stored state and
 * the fields.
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

/**
 * Charting class for the RSI indicator.
 */

public class RsiChart2 extends BaseIndicator {
	
	// parameters
	private int upperThreshold;
	private int lowerThreshold;
	private int shortPeriod;
	private int longPeriod;
	// index of the price series the RSI is computed from
	protected int sourceIndex = 3;
	
	public RsiChart2(ChartContext ctx) {
		super(ctx, 14);
		// Colors are built first, then resetDefaults sets the parameters and sends a reset event
		// through onChanged with the default periods and source.
		initColors();
		resetDefaults();
	}
	
	@Override
	public double[] getDataRange() {
		// RSI values lie between 0 and 100, so the vertical range is fixed rather than taken from
		// the data.
		return new double[] { 0, 100 };
	}
	
	public void resetDefaults() {
		shortPeriod = 6;
		longPeriod = 14;
		upperThreshold = 70;
		lowerThreshold = 30;
		sourceIndex = 3;
		// The reset event makes onChanged build or reset the calculator from the chosen source
		// series.
		onChanged(Series.EVENT_RESET);
	}
	
	@Override
	protected void onDataChanged() {
		if (!chart.hasData())
			return;
		// Only the short RSI series is handed to the overlay, sized to the number of bars in
		// dataSource.
		if (overlay != null)
			overlay.setData(
					calculators[0].getData()[0],
					null,
					dataSource.getSize());
	}
	
	@Override
	protected void onChanged(Object id) {
		// A null event only clears the empty flag and leaves the calculator untouched; every other
		// event starts with empty set true until the calculator reports readiness at the end.
		if (id == null) {
			empty = false;
			return;
		} else
			empty = true;
		
		// When datasets are not ready, a fresh calculator is created over the source series with
		// both periods. Otherwise the event decides between resetting on the whole series,
		// appending the newest bar's source value, or overwriting the last value for an update of
		// the current bar.
		if (!allDatasetsReady()) {
			Dataset[] input = new Dataset[] {
					dataSource.getDataset(sourceIndex) };
			calculators = new Calculator[1];
			calculators[0] = new RsiCalculator(input, shortPeriod, longPeriod);
		} else 
			if (id.equals(Series.EVENT_RESET)) {
				Dataset[] input = new Dataset[] {
						dataSource.getDataset(sourceIndex) };
				calculators[0].reset(input);
			} else
				if (id.equals(Series.EVENT_NEW_BAR))
					calculators[0].add(new double[] {
							dataSource.getValue(
									dataSource.getSize() - 1,
									sourceIndex)
					});
				else
					if (id.equals(Series.EVENT_UPDATE))
						calculators[0].replaceLast(new double[] {
								dataSource.getValue(
										dataSource.getSize() - 1,
										sourceIndex)
						});

		// An event other than the three named ones skips the calculator but still recomputes empty
		// and refreshes the overlay.
		empty = !calculators[0].isReady();
		onDataChanged();
	}
	
	@Override
	protected void drawGrid(Graphics2D g) {
		// The newest labelled bar is lastIndex - 1, and the long line's first value sits at bar
		// shortPeriod + longPeriod - 1; with 6 and 14 the labels appear only once lastIndex
		// reaches 21.
		if (shortPeriod + longPeriod > lastIndex - 1)
			return;

		g.setFont(Util.mediumFont);
		
		// paint current RSI label and threshold labels in the Y axis label
		// area
		
		double[] iRef = new double[] {
				lowerThreshold, upperThreshold
		};

		String[] iRefLabels = new String[] {
				String.valueOf(lowerThreshold) + "", 
				String.valueOf(upperThreshold) + ""
		};

		double[] rsi = new double[2];
		Color[] colors = new Color[2];
		
		colors[0] = seriesColors[0];
		colors[1] = seriesColors[1];
		// Both reads address bar lastIndex - 1: the short series starts at bar shortPeriod and the
		// long one at bar shortPeriod + longPeriod - 1, so with 6, 14 and lastIndex 30 the
		// positions are 23 and 10.
		rsi[0] = calculators[0].getData()[0].get(lastIndex - 1 - shortPeriod);
		rsi[1] = calculators[0].getData()[1].get(lastIndex - shortPeriod - longPeriod);

		// Only the short value is recolored: above upperThreshold it takes the overbought color,
		// below lowerThreshold the oversold one, and a value exactly on a threshold keeps its
		// normal color.
		if (rsi[0] > upperThreshold)
			colors[0] = seriesColors[2];
		if (rsi[0] < lowerThreshold)
			colors[0] = seriesColors[3];
				
		super.drawPriceAxis(
				g, 
				iRef,
				iRefLabels,
				rsi,
				formatLabels(rsi, 3),
				colors);
	}
	
	@Override
	protected int[] measureRow(Graphics2D g, int index, int x, int y) {
		// Builds the legend entry for bar index, with colors[0] for the title and slots 1 and 2
		// for the two values. A series whose start lies after the bar leaves its label, color and
		// value unset; with periods 6 and 14, bar 10 shows only the short RSI, read from position
		// 4.
		final String label = formatter.getText(LabelKeys.rsiTitle);
		String[] series = new String[2];
		double[] values = new double[2];
		Color[] colors = new Color[3];
		
		colors[0] = chart.getColor((short) 1);
		
		// draw short RSI values
		
		if (index >= shortPeriod) {
			series[0] = String.valueOf(shortPeriod);
			values[0] = calculators[0].getData()[0].get(index - shortPeriod);
			colors[1] = seriesColors[0]; 
			if (values[0] > upperThreshold)
				colors[1] = seriesColors[2];
			if (values[0] < lowerThreshold)
				colors[1] = seriesColors[3];
		}
		
		// draw long RSI values
		
		if (index >= shortPeriod + longPeriod - 1) {
			series[1] = String.valueOf(longPeriod);
			// Position 0 of the long series is bar shortPeriod + longPeriod - 1, so bar 19 reads
			// position 0 with the default periods.
			values[1] = calculators[0].getData()[1].get(index - shortPeriod - longPeriod + 1);
			colors[2] = seriesColors[1]; 
		}

		return new int[] {
				drawSeriesLabel(g, x, y, label, series, values, colors, 3) 
		};
	}
	
	@Override
	protected void paintData(Graphics2D g) {
		// short RSI
		
		Color[] cols = new Color[] {
				seriesColors[0], seriesColors[3], seriesColors[2] };
		
		// The colors give the normal, below-lower and above-upper colors, matching the lower and
		// upper thresholds passed beside them; the short line starts at bar shortPeriod.
		drawLineSeries(g, calculators[0].getData()[0], shortPeriod, 
				lowerThreshold, upperThreshold, cols);
		
		// long RSI
		
		cols = new Color[] {
				seriesColors[1], seriesColors[1], seriesColors[1] };
		
		// The long line uses its own color in all three slots, so crossing a threshold never
		// changes its color.
		drawLineSeries(g, calculators[0].getData()[1], 
				shortPeriod + longPeriod - 1, 
				lowerThreshold, upperThreshold, cols);
	}

	@Override
	public void initColors() {
		// The four slots are short line, long line, overbought and oversold, in the order
		// getSubItems and setData use; an open popup is refreshed to show them.
		seriesColors = new Color[] {
				chart.getColor((short) 38), 
				chart.getColor((short) 39),
				chart.getColor((short) 83), 
				chart.getColor((short) 82) };		
		if (popupWindow != null)
			popupWindow.refresh();
	}
	
	@Override
	public void setData(Vector value) {
		// Values are read in the order getSubItems lists its descriptors: the periods at positions
		// 0 and 1, then each later setting through removeInt or removeColor at position 2, so
		// these lines must keep this order.
		shortPeriod = ParamDescriptor.getInt(value, 0);
		longPeriod = ParamDescriptor.getInt(value, 1);
		upperThreshold = ParamDescriptor.removeInt(value, 2);
		lowerThreshold = ParamDescriptor.removeInt(value, 2);
		sourceIndex = ParamDescriptor.removeInt(value, 2);
		seriesColors[0] = ParamDescriptor.removeColor(value, 2);
		seriesColors[1] = ParamDescriptor.removeColor(value, 2);
		seriesColors[2] = ParamDescriptor.removeColor(value, 2);
		seriesColors[3] = ParamDescriptor.removeColor(value, 2);
		// The reset runs before configure so the calculator has been created or reset on the
		// chosen source before it receives the remaining vector.
		onChanged(Series.EVENT_RESET);
		calculators[0].configure(value);
		empty = !calculators[0].isReady();
		onDataChanged();
	}
	
	@Override
	public Vector getSubItems() {
		Vector indices = new Vector();
		Vector labels = new Vector();
		Vector result = new Vector();
		
		// The indices 0 to 3 pair with the open, high, low and close labels below and are the
		// values stored for the source choice.
		indices.addElement(new Integer(0));
		indices.addElement(new Integer(1));
		indices.addElement(new Integer(2));
		indices.addElement(new Integer(3));
		
		labels.addElement(formatter.getText(LabelKeys.openPrice));
		labels.addElement(formatter.getText(LabelKeys.highPrice));
		labels.addElement(formatter.getText(LabelKeys.lowPrice));
		labels.addElement(formatter.getText(LabelKeys.closePrice));
		
		// Each descriptor holds a default and the current value; the periods accept 1 upward and
		// the thresholds 0 to 100, matching the fixed data range.
		result.addElement(
				new ParamDescriptor(
						formatter.getText(LabelKeys.shortPeriod),
						new IntRange(6, 1, Integer.MAX_VALUE),
						new IntRange(shortPeriod, 1, Integer.MAX_VALUE)));
		result.addElement(
				new ParamDescriptor(
						formatter.getText(LabelKeys.longPeriod),
						new IntRange(14, 1, Integer.MAX_VALUE),
						new IntRange(longPeriod, 1, Integer.MAX_VALUE)));
		result.addElement(
				new ParamDescriptor(
						formatter.getText(LabelKeys.upperThreshold),
						new IntRange(70, 0, 100),
						new IntRange(upperThreshold, 0, 100)));
		result.addElement(
				new ParamDescriptor(
						formatter.getText(LabelKeys.lowerThreshold),
						new IntRange(30, 0, 100),
						new IntRange(lowerThreshold, 0, 100)));
		result.addElement(
				new ParamDescriptor(
						formatter.getText(LabelKeys.source),
						new ChoiceValue(labels, indices, 3),
						new ChoiceValue(labels, indices, sourceIndex)));
		result.addElement(
				new ParamDescriptor(
						formatter.getText(LabelKeys.shortRsiColor),
						new ColorProperty(chart.getColor((short) 38), true),
						new ColorProperty(seriesColors[0], true)));
		result.addElement(
				new ParamDescriptor(
						formatter.getText(LabelKeys.longRsiColor),
						new ColorProperty(chart.getColor((short) 39), true),
						new ColorProperty(seriesColors[1], true)));
		result.addElement(
				new ParamDescriptor(
						formatter.getText(LabelKeys.rsiOverboughtColor),
						new ColorProperty(chart.getColor((short) 83), true),
						new ColorProperty(seriesColors[2], true)));
		result.addElement(
				new ParamDescriptor(
						formatter.getText(LabelKeys.rsiOversoldColor),
						new ColorProperty(chart.getColor((short) 82), true),
						new ColorProperty(seriesColors[3], true)));
		
		return result;
	}
	
	/**
	 * Creates an object that can be serialized to a stream.
	 */
	@Override
	protected HashMap buildState() {
		HashMap result = new HashMap();
		
		// Keys must match restoreState, and sourceIndex is boxed as a Byte because restoreState
		// casts that entry to Byte.
		result.put(ChartKeys.settingCode20000, new Integer(shortPeriod));
		result.put(ChartKeys.settingCode20001, new Integer(longPeriod));
		result.put(ChartKeys.settingCode20002, new Integer(upperThreshold));
		result.put(ChartKeys.settingCode20003, new Integer(lowerThreshold));
		result.put(ChartKeys.settingCode20004, new Byte((byte)sourceIndex));
		// Arrays.asList gives a fixed-size list view over seriesColors, which restoreState passes
		// to toColorArray.
		result.put(ChartKeys.settingCode20005, Arrays.asList(seriesColors));
		
		return result;
	}
	
	/**
	 * Restores the indicator state from a serialized object previously created through a 
	 * call to buildState().
	 * 
	 * @param in an object previously serialized by a RsiChart2 instance. 
	 */
	@Override
	protected void restoreState(HashMap in) {
		shortPeriod = ((Integer)in.get(ChartKeys.settingCode20000)).intValue();
		longPeriod = ((Integer)in.get(ChartKeys.settingCode20001)).intValue();
		upperThreshold = ((Integer)in.get(ChartKeys.settingCode20002)).intValue();
		lowerThreshold = ((Integer)in.get(ChartKeys.settingCode20003)).intValue();
		sourceIndex = ((Byte)in.get(ChartKeys.settingCode20004)).intValue();
		seriesColors = toColorArray(in.get(ChartKeys.settingCode20005));
		calculators = null;
		// The restored periods and source reach the calculator only through this reset, so it must
		// come after every field above is set.
		onChanged(Series.EVENT_RESET);
	}
	
	@Override
	public PlotPoint getRowAt(int index) {
		// Unlike measureRow, this fills every slot: the labels are built around the period
		// numbers, the colors start as the line colors, and a value before its series start
		// becomes NaN.
		final String label = formatter.getText(LabelKeys.rsiTitle);
		String[] series = new String[2];
		double[] values = new double[2];
		Color[] colors = new Color[3];
		
		colors[0] = chart.getColor((short) 1);
		colors[1] = seriesColors[0];
		colors[2] = seriesColors[1];
		series[0] = decrypt("") + shortPeriod + decrypt("");
		series[1] = decrypt("") + longPeriod + decrypt("");
		
		// get short RSI values
		if (index >= shortPeriod) {
			values[0] = calculators[0].getData()[0].get(index - shortPeriod);
			if (values[0] > upperThreshold)
				colors[1] = seriesColors[2];
			if (values[0] < lowerThreshold)
				colors[1] = seriesColors[3];
		} else
			values[0] = Double.NaN;

		// get long RSI values
		if (index >= shortPeriod + longPeriod) {
			// The long value is read from position index - shortPeriod - longPeriod and is
			// available from bar shortPeriod + longPeriod onward; with 6 and 14, bar 25 reads
			// position 5.
			values[1] = calculators[0].getData()[1].get(index - shortPeriod - longPeriod);
		} else
			values[1] = Double.NaN;

		return new PlotPoint(label, series, formatLabels(values, 3), colors);
	}
	
	/**
	 * XORs each character with one of five offsets chosen by its 1-based position modulo 5 and
	 * returns a new string of the same length.
	 */
	private static String decrypt(String text) {
		char data[] = text.toCharArray();
		int i = 0;
		int l = data.length;

		while (i < l) {
			++i;
			int offset = 0;
			switch (i % 5) {
				case 1:
					offset = 0x6;
					break;
				case 2:
					offset = 0x31;
					break;
				case 3:
					offset = 0x30;
					break;
				case 4:
					offset = 0x6F;
					break;
				default:
					offset = 0x6A;
					break;
			}
			data[i - 1] ^= offset;
		}
		return new String(data);
	}

}
