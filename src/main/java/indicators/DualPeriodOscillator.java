/*
 * Plots one oscillator line that a PercentOscillator computes from a single dataSource column
 * chosen by sourceIndex, using the two period fields. onChanged creates the calculator on first
 * use. After that it resets the calculator on EVENT_RESET, appends the newest source value on
 * EVENT_NEW_BAR, or replaces the last value on EVENT_UPDATE. It then derives empty from the
 * calculator's readiness and passes the first output series to the overlay. The drawing, legend
 * and row methods all read that same output series, so calculators[0] must exist before any of
 * them runs; the constructor triggers the first onChanged through resetDefaults. Settings move
 * through getSubItems and setData for the dialog, and through buildState and restoreState for
 * saved state.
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

public class DualPeriodOscillator extends BaseIndicator {
	// indices of source dataset (default is close)
	protected int sourceIndex = 3;

	// time frame periods (10,20 periods), could be change by user window
	private int shortPeriod;
	/**
	 * Both periods go to the PercentOscillator constructor. The EVENT_RESET path in onChanged
	 * hands the existing calculator only a new dataset, not the periods.
	 */
	private int longPeriod;


	/**
	 * initColors runs first so seriesColors exists before setData or any drawing reads it.
	 * resetDefaults then sets the parameters and fires the first onChanged.
	 */
	public DualPeriodOscillator(ChartContext owner) {
		super(owner, 9);
		this.initColors();
		resetDefaults();
	}

	/**
	 * Returns the base range unchanged; no scale transform is applied here.
	 */
	@Override
	public double[] getDataRange() {
		double range[] = super.getDataRange();

		return range;
	}

	/**
	 * Restores long 10, short 20 and source 3, then fires EVENT_RESET so the calculator is built
	 * or reset on that column.
	 */
	public void resetDefaults() {
		longPeriod = 10;
		shortPeriod = 20;

		sourceIndex = 3;

		onChanged(Series.EVENT_RESET);
	}

	@Override
	protected void onDataChanged() {
		// Does nothing without chart data. With data, it gives the overlay the first output series
		// and the current bar count.
		if (!chart.hasData()) {
			return;
		}

		if (overlay != null) {
			overlay.setData(calculators[0].getData()[0],
					null, dataSource.getSize());
		}
	}

 
	@Override
	protected void onChanged(Object event) {
		Dataset source;

		// A null event only clears empty; no calculation or overlay update follows.
		if (event == null) {
			empty = false;
		} else {
			empty = true;

			// While datasets are not ready, a new one-element array replaces any previous
			// calculators and is built over the current source column.
			if (!allDatasetsReady()) {
				source = dataSource.getDataset(sourceIndex);
					calculators = new Calculator[1];
				    calculators[0]=new PercentOscillator(new Dataset[] { source },shortPeriod,longPeriod);
			} else {
				if (event.equals(Series.EVENT_RESET)) {
					source = dataSource.getDataset(sourceIndex);
					calculators[0].reset(new Dataset[] { source});
				} else if (event.equals(Series.EVENT_NEW_BAR)) {
					// Only the newest bar's value is appended, read at size - 1; with 250 bars
					// that is bar 249.
					calculators[0]
					                        .add(new double[] {
									    		dataSource.getValue(dataSource
									    				.getSize() - 1,
									    				sourceIndex) });
				} else if (event.equals(Series.EVENT_UPDATE)) {
					// Overwrites the calculator's last value with the updated value of the same
					// bar instead of adding a bar.
					calculators[0]
					                      .replaceLast(new double[] {

									dataSource.getValue(dataSource
											.getSize() - 1,
											sourceIndex) });
				}
			}

			// Readiness sets empty for every non-null event, even one that matches none of the
			// three types.
			empty = !calculators[0].isReady();

			onDataChanged();
		}
	}

	@Override
	protected void drawGrid(Graphics2D g) {
		// no data to label
		if (lastIndex == 0) {
			return;
		}

		// Labels min, zero and max with 3 decimals, plus the oscillator value at lastIndex - 1.
		// The lastIndex guard above keeps that read from index -1.
		g.setFont(Util.mediumFont);

		double[] previousValues;
		String[] previousStringValues;
		double values[] = new double[] { 

																		minValue,0,maxValue,
		};
		String stringValues[] = null;
		String[] trends = null;

		stringValues = formatLabels(values, 3);
		previousValues = new double[1];
		previousValues[0] = calculators[0]
				.getData()[0].get(lastIndex - 1);
		previousStringValues = formatLabels(previousValues,
				3);
		super.drawPriceAxis(g, values, stringValues, previousValues,
				previousStringValues, seriesColors);
	}

	@Override
	protected int[] measureRow(Graphics2D g, int index, int left, int right) {
		String name = formatter.getText(LabelKeys.oscillatorLabel);
		String[] pd;
		double[] vals;
		Color[] colors;

		colors = new Color[2];
		pd = new String[1];
		vals = new double[1];

		// The legend value starts at index longPeriod - 2 (index 8 with the default 10), the same
		// offset paintData uses. Earlier rows pass null texts and colors and a value of 0.
		if (index >= longPeriod - 2) {

			colors[0] = chart.getColor((short) 1);
			pd[0] = String.valueOf(shortPeriod);
			vals[0] = calculators[0]
					.getData()[0].get(index);
			colors[1] = seriesColors[0];
		}

		return new int[] { drawSeriesLabel(g, left, right, name, pd, vals,
				colors, 3) };
	}

	@Override
	protected void paintData(Graphics2D g) {
		// Passes longPeriod - 2 as the start offset, matching the legend's first labelled index.
		drawLineSeriesOffset(g, calculators[0].getData()[0], 0,
				longPeriod - 2, minValue, maxValue, seriesColors);
	}

	@Override
	public void initColors() {
		// Resets the line to chart color 32 and refreshes an open popup so it shows the new color.
		seriesColors = new Color[] { chart.getColor((short) 32) };

		if (popupWindow != null) {
			popupWindow.refresh();
		}
	}

	@Override
	public void setData(Vector data) {
		// Reads in getSubItems order: the periods at 0 and 1 without removal, then the source is
		// removed at 2, which moves the color into slot 2 for removeColor.
		longPeriod = ParamDescriptor.getInt(data, 0);
		shortPeriod = ParamDescriptor.getInt(data, 1);
		sourceIndex = ParamDescriptor.removeInt(data, 2);
		seriesColors[0] = ParamDescriptor.removeColor(data, 2);

		// forcing reset
		onChanged(Series.EVENT_RESET);

		// The leftover vector goes to configure after the reset, and then empty and the overlay
		// are recomputed.
		calculators[0].configure(data);
		empty = !calculators[0].isReady();
		onDataChanged();
	}

	@Override
	public Vector getSubItems() {
		Vector data, choices2, choiceValues;

		data = new Vector();
		choices2 = new Vector();
		choiceValues = new Vector();

		choices2.addElement(formatter.getText(LabelKeys.option1Label));
		choices2.addElement(formatter.getText(LabelKeys.option2Label));
		choices2.addElement(formatter.getText(LabelKeys.option3Label));
		choices2.addElement(formatter.getText(LabelKeys.option4Label));

		choiceValues.addElement(new Integer(0));
		choiceValues.addElement(new Integer(1));
		choiceValues.addElement(new Integer(2));
		choiceValues.addElement(new Integer(3));

		// Four entries in the order setData reads them: long period (default 10, min 1), short
		// period (default 20, min 2), source among columns 0 to 3 (default 3), and color (default
		// chart color 32). Each pairs a default with the current value.
		data.addElement(new ParamDescriptor(formatter
				.getText(LabelKeys.longPeriodTitle),
				new IntRange(10, 1, Integer.MAX_VALUE),
				new IntRange(longPeriod, 1, Integer.MAX_VALUE)));
		data.addElement(new ParamDescriptor(formatter
				.getText(LabelKeys.shortPeriodTitle), new IntRange(20, 2,
				Integer.MAX_VALUE), new IntRange(shortPeriod, 2,
				Integer.MAX_VALUE)));
		data.addElement(new ParamDescriptor(formatter.getText(LabelKeys.sourceTitle),
				new ChoiceValue(choices2, choiceValues, 3),
				new ChoiceValue(choices2, choiceValues, sourceIndex)));
		data.addElement(new ParamDescriptor(
				formatter.getText(LabelKeys.colorTitle), new ColorProperty(chart
						.getColor((short) 32), true),
				new ColorProperty(seriesColors[0], true)));

		return data;
	}

	@Override
	protected HashMap buildState() {
		HashMap data;

		data = new HashMap();
		// Periods are stored as Integer, the source as Byte and the colors as a list; restoreState
		// casts to exactly these types.
		data.put(ConfigKeys.settingCode20000, new Integer(longPeriod));
		data.put(ConfigKeys.settingCode20001, new Integer(shortPeriod));
		data.put(ConfigKeys.settingCode20002, new Byte((byte) sourceIndex));
		data.put(ConfigKeys.settingCode20003, Arrays
				.asList(seriesColors));

		return data;
	}

	@Override
	protected void restoreState(HashMap states) {
		// A missing key makes the unboxing throw a NullPointerException.
		longPeriod = ((Integer) states.get(ConfigKeys.settingCode20000))
				.intValue();
		shortPeriod = ((Integer) states.get(ConfigKeys.settingCode20001))
				.intValue();
		sourceIndex = ((Byte) states.get(ConfigKeys.settingCode20002)).intValue();
		seriesColors = toColorArray(states
				.get(ConfigKeys.settingCode20003));

		calculators = null; // ensure reset
		onChanged(Series.EVENT_RESET);
	}

	@Override
	public PlotPoint getRowAt(int index) {
		// Returns null while no value is ready. Rows below index 8 report NaN, but the stored
		// value is still read first.
		if (empty) {
			return null;
		}
		String name = formatter.getText(LabelKeys.oscillatorLabel);
		String names[];
		double[] values;
		Color[] colors;

		colors = new Color[2];
		colors[0] = chart.getColor((short) 1);
		names = new String[1];
		// The series name wraps shortPeriod between two xorString results.
		names[0] = xorString("") + shortPeriod + xorString("");

		values = new double[1];
		values[0] = calculators[0].getData()[0].get(index);
		colors[1] = seriesColors[0];
		if (index < 8) {
			values[0] = Double.NaN;
		}

		return new PlotPoint(name, names, formatLabels(values, 3), colors);

	}

	/**
	 * XORs each character with one of five constants chosen by position modulo 5, so applying it
	 * twice returns the input.
	 */
	private static String xorString(String xorString) {
		char[] t = xorString.toCharArray();

		for (int i = 0, len = t.length; i < len; i++) {
			switch (i % 5) {
			case 0:
				t[i] = (char) (t[i] ^ 0x06);
				break;
			case 1:
				t[i] = (char) (t[i] ^ '.');
				break;
			case 2:
				t[i] = (char) (t[i] ^ 'T');
				break;
			case 3:
				t[i] = (char) (t[i] ^ 0x18);
				break;
			case 4:
				t[i] = (char) (t[i] ^ 0x1F);
				break;

			}
		}

		return new String(t);
	}
}
