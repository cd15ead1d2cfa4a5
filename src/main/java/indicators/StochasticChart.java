/*
 * Draws a stochastic oscillator panel with one line, computed by a StochasticOscillator over the
 * high, low and close series with a single period. onChanged builds the calculator, resets it,
 * appends the latest quote's high, low and close, or replaces the last bar. It then recomputes
 * empty and refreshes the overlay through onDataChanged. The drawing and legend methods read
 * calculator output 0, whose first value belongs to bar period - 1, and color it by the two
 * thresholds. setData, getSubItems, buildState and restoreState carry the period, both thresholds
 * and three colors between the editor, the stored state and the fields.
 */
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
 * Charting class for the Stochastic indicator.
 */
public class StochasticChart extends BaseIndicator {
	
	// parameters
	private int period;
	private int upperThreshold;
	private int lowerThreshold;

	public StochasticChart(ChartContext ctx) {
		super(ctx, 12);
		initColors();
		resetDefaults();
	}
	
	@Override
	public double[] getDataRange() {
		// Oscillator values are plotted on a fixed 0 to 100 scale.
		return new double[] { 0, 100 };
	}
	
	/**
	 * Sets the indicator parameters to their default values:
	 * <ul>
	 * <li>Period: 14</li>
	 * <li>Overbought Level: 80</li>
	 * <li>Oversold Level: 20</li>
	 * </ul>
	 */
	public void resetDefaults() {
		period = 14;
		upperThreshold = 80;
		lowerThreshold = 20;
		// The reset event builds or resets the calculator over the three price series.
		onChanged(Series.EVENT_RESET);
	}
	
	/**
	 * Refreshes the indicator after changes to the underlying dataset. 
	 */
	@Override
	protected void onDataChanged() {
		if (!chart.hasData())
			return;
		if (overlay != null)
			overlay.setData(
					calculators[0].getData()[0], 
					null,
					dataSource.getSize());
	}
	
	@Override
	protected void onChanged(Object id) {
		// A null event only clears empty; other events set it true until the calculator's
		// readiness is read at the end.
		if (id == null) {
			empty = false;
			return;
		} else
			empty = true;
		
		// A new calculator is made when datasets are not ready; otherwise the event selects a full
		// reset, an appended bar or a replaced last bar. Both update cases pass values in the same
		// high, low, close order as the datasets.
		if (!allDatasetsReady()) {
			// high, low and close series
			Dataset[] input = new Dataset[] {
					dataSource.getDataset(1),
					dataSource.getDataset(2),
					dataSource.getDataset(3) };
			calculators = new Calculator[1];
			calculators[0] = new StochasticOscillator(input, period);
		} else 
			if (id.equals(Series.EVENT_RESET)) {
				Dataset[] input = new Dataset[] {
						dataSource.getDataset(1),
						dataSource.getDataset(2),
						dataSource.getDataset(3) };
				calculators[0].reset(input);
			} else
				if (id.equals(Series.EVENT_NEW_BAR)) {
					Quote last = dataSource.getLatestQuote();
					calculators[0].add(new double[] {
							last.getHigh(), last.getLow(), last.getClose()
					});
				} else
					if (id.equals(Series.EVENT_UPDATE)) {
						Quote last = dataSource.getLatestQuote();
						calculators[0].replaceLast(new double[] {
								last.getHigh(), last.getLow(), last.getClose()
						});
					}

		empty = !calculators[0].isReady();
		onDataChanged();
	}
	
	@Override
	protected void drawGrid(Graphics2D g) {
		// The axis value comes from bar lastIndex - 1, at position lastIndex - period, so nothing
		// is drawn until lastIndex reaches period; with 14 and lastIndex 30, position 16 is read.
		if (period > lastIndex)
			return;

		g.setFont(Util.mediumFont);
		
		// paint thresholds on the Y axis
		
		double[] iRef = new double[] {
				lowerThreshold, upperThreshold
		};

		// Threshold labels carry a percent sign, and unlike measureRow the axis value keeps the
		// plain line color whatever its level.
		String[] iRefLabels = new String[] {
				String.valueOf(lowerThreshold) + "%", 
				String.valueOf(upperThreshold) + "%"
		};

		double[] fastStoch = new double[1];
		fastStoch[0] = calculators[0].getData()[0].get(lastIndex - period);
				
		Color[] colors = new Color[] { seriesColors[0] };

		super.drawPriceAxis(
				g, 
				iRef,
				iRefLabels,
				fastStoch,
				formatLabels(fastStoch, 3),
				colors);
	}

	@Override
	protected int[] measureRow(Graphics2D g, int index, int x, int y) {
		final String label = formatter.getText(LabelKeys.stochasticTitle);
		String[] series = new String[1];
		double[] values = new double[1];
		Color[] colors = new Color[2];			
		
		colors[0] = chart.getColor((short) 1);

		// Position 0 belongs to bar period - 1, so with period 14, bar 20 reads position 7. A
		// value below lowerThreshold takes the oversold color, one below upperThreshold the normal
		// color, and anything from upperThreshold up the overbought color, so 80 is overbought
		// while 20 stays normal.
		if (index >= period - 1) {
			series[0] = "";
			values[0] = calculators[0].getData()[0].get(index - period + 1);
			if (values[0] < lowerThreshold)
				colors[1] = seriesColors[2];
			else if (values[0] < upperThreshold)
				colors[1] = seriesColors[0];
			else 
				colors[1] = seriesColors[1];
		}

		return new int[] {
				drawSeriesLabel(g, x, y, label, series, values, colors, 3) 
		};
	}
	
	@Override
	protected void paintData(Graphics2D g) {
		// Colors go normal, below-lower, above-upper, so oversold slot 2 comes before overbought
		// slot 1; the line starts at bar period - 1.
		Color[] cols = new Color[] {
				seriesColors[0], seriesColors[2], seriesColors[1] };

		// indicator
		drawLineSeries(
				g, 
				calculators[0].getData()[0], period - 1, 
				lowerThreshold, upperThreshold, cols);
	}

	@Override
	public void initColors() {
		// Slot 0 is the line, slot 1 overbought and slot 2 oversold, matching getSubItems and
		// setData.
		seriesColors = new Color[] {
				chart.getColor((short) 36), 
				chart.getColor((short) 66),
				chart.getColor((short) 65) };		
		if (popupWindow != null)
			popupWindow.refresh();
	}
	
	@Override
	public void setData(Vector value) {
		// The period sits at position 0, and each later setting is taken from position 1 in the
		// order getSubItems lists them.
		period = ParamDescriptor.getInt(value, 0);
		upperThreshold = ParamDescriptor.removeInt(value, 1);
		lowerThreshold = ParamDescriptor.removeInt(value, 1);
		seriesColors[0] = ParamDescriptor.removeColor(value, 1);
		seriesColors[1] = ParamDescriptor.removeColor(value, 1);
		seriesColors[2] = ParamDescriptor.removeColor(value, 1);
		calculators[0].configure(value);
		empty = !calculators[0].isReady();
		onDataChanged();
	}
	
	@Override
	public Vector getSubItems() {
		Vector result = new Vector();
		
		// The period accepts 1 upward; the thresholds accept 1 to 100, so a zero threshold cannot
		// be chosen here.
		result.addElement(
				new ParamDescriptor(
						formatter.getText(LabelKeys.period),
						new IntRange(14, 1, Integer.MAX_VALUE),
						new IntRange(period, 1, Integer.MAX_VALUE)));
		result.addElement(
				new ParamDescriptor(
						formatter.getText(LabelKeys.upperThreshold),
						new IntRange(80, 1, 100),
						new IntRange(upperThreshold, 1, 100)));
		result.addElement(
				new ParamDescriptor(
						formatter.getText(LabelKeys.lowerThreshold),
						new IntRange(20, 1, 100),
						new IntRange(lowerThreshold, 1, 100)));
		result.addElement(
				new ParamDescriptor(
						formatter.getText(LabelKeys.stochasticColor),
						new ColorProperty(chart.getColor((short) 36), true),
						new ColorProperty(seriesColors[0], true)));
		result.addElement(
				new ParamDescriptor(
						formatter.getText(LabelKeys.stochasticOverboughtColor),
						new ColorProperty(chart.getColor((short) 66), true),
						new ColorProperty(seriesColors[1], true)));
		result.addElement(
				new ParamDescriptor(
						formatter.getText(LabelKeys.stochasticOversoldColor),
						new ColorProperty(chart.getColor((short) 65), true),
						new ColorProperty(seriesColors[2], true)));

		return result;
	}
	
	/**
	 * Creates an object that can be serialized to a stream.
	 */
	@Override
	protected HashMap buildState() {
		HashMap result = new HashMap();
		// Keys pair with restoreState; the colors are stored as a fixed-size list view of
		// seriesColors.
		result.put(ChartKeys.settingCode20000, new Integer(period));
		result.put(ChartKeys.settingCode20001, new Integer(upperThreshold));
		result.put(ChartKeys.settingCode20002, new Integer(lowerThreshold));
		result.put(ChartKeys.settingCode20003, Arrays.asList(seriesColors));
		return result;
	}
	
	/**
	 * Restores the indicator state from a serialized object previously created through a 
	 * call to buildState().
	 * 
	 * @param in an object previously serialized by a StochasticChart instance. 
	 */
	@Override
	protected void restoreState(HashMap in) {
		period = ((Integer)in.get(ChartKeys.settingCode20000)).intValue();
		upperThreshold = ((Integer)in.get(ChartKeys.settingCode20001)).intValue();
		lowerThreshold = ((Integer)in.get(ChartKeys.settingCode20002)).intValue();
		seriesColors = toColorArray(in.get(ChartKeys.settingCode20003));
		calculators = null;
		// The period and thresholds restored above reach the calculator through this reset event.
		onChanged(Series.EVENT_RESET);
	}	
	
	@Override
	public PlotPoint getRowAt(int index) {
		// An empty indicator returns no row; otherwise a bar before period - 1 gets NaN as its
		// value.
		if (empty)
			return null;

		String label = formatter.getText(LabelKeys.stochasticTitle);
		String[] series = new String[1];
		double[] values = new double[1];
		Color[] colors = new Color[2];
		
		colors[0] = chart.getColor((short) 1);
		series[0] = decrypt("") + period + decrypt("");
		if (index >= period - 1)
			values[0] = calculators[0].getData()[0].get(index - period + 1);
		else
			values[0] = Double.NaN;
		if (values[0] < lowerThreshold)
			colors[1] = seriesColors[2];
		else if (values[0] < upperThreshold)
			colors[1] = seriesColors[0];
		else
			colors[1] = seriesColors[1];
		
		return new PlotPoint(label, series, formatLabels(values, 3), colors);
	}
	
	/**
	 * XORs each character with one of five offsets chosen by its 1-based position modulo 5 and
	 * returns a new string of the same length.
	 */
	private static String decrypt(String text) {
		char[] data = text.toCharArray();
		int i = 0;
		int l = data.length;
		while (i < l) {
			++i;
			int offset = 0;
			switch (i % 5) {
				case 1:
					offset = 0x48;
					break;
				case 2:
					offset = 0x50;
					break;
				case 3:
					offset = 0x5B;
					break;
				case 4:
					offset = 0x3C;
					break;
				default:
					offset = 0x9;
					break;
			}
			data[i - 1] ^= offset;
		}
		return new String(data);
	}

}
