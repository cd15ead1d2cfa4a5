/*
 * Indicator panel that plots the output of a DirectionalIndicator2 fed with one price component,
 * chosen by smoothing from the four-entry source list, plus shortPeriod and longPeriod. onChanged
 * creates the calculator or feeds it reset, new-bar and update events. Parameters arrive either
 * through setData, as the dialog vector built by getSubItems, or through restoreState, from the
 * map built by buildState, and both end in a reset. Output index i belongs to bar i + shortPeriod
 * in the paint, label and axis code, and upperLevel and lowerLevel only appear as axis levels.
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

public class OscillatorChart extends BaseIndicator {
	private int shortPeriod, longPeriod, upperLevel, lowerLevel;
	protected int smoothing = 3;
	
	public OscillatorChart(ChartContext parent) {
		super(parent, 227);

		initColors();
		setDefaults();
	}

	@Override
	public PlotPoint getRowAt(int position) {
		if (empty) {
			return null;
		}
		
		String name = formatter.getText(LabelKeys.oscillatorTitle);
		String[] names = new String[1];

		double[] values = new double[1];
		String[] strs = null;

		Color[] colors = new Color[2];
		colors[0] = chart.getColor((short) 1);

		names[0] = xorText("");
		// The value for a bar is read at output index position - shortPeriod, then replaced by NaN
		// for bars before shortPeriod.
		values[0] = calculators[0].getData()[0].get(position - shortPeriod);
		colors[1] = seriesColors[0];

		if (position < shortPeriod) {
			values[0] = Double.NaN;
		}

		strs = formatLabels(values, 3);

		return new PlotPoint(name, names, strs, colors);
	}

	@Override
	public Vector getSubItems() {
		Vector vector = new Vector();
		Vector vector1 = new Vector();
		Vector vector2 = new Vector();

		vector.addElement(formatter.getText(LabelKeys.innerData));
		vector.addElement(formatter.getText(LabelKeys.highData));
		vector.addElement(formatter.getText(LabelKeys.lowData));
		vector.addElement(formatter.getText(LabelKeys.closeData));

		vector1.addElement(new Integer(0));
		vector1.addElement(new Integer(1));
		vector1.addElement(new Integer(2));
		vector1.addElement(new Integer(3));

		// Each descriptor pairs a default range with the current value, and the order fixes the
		// indexes setData reads: 0 short period, 1 long period, 2 upper level, 3 lower level, 4
		// price source, 5 line color.
		vector2.addElement(new ParamDescriptor(formatter.getText(LabelKeys.shortPeriod),
			                                   new IntRange(5, 1, 2147483647),
											   new IntRange(shortPeriod, 1, 2147483647)));
		vector2.addElement(new ParamDescriptor(formatter.getText(LabelKeys.longPeriod),
			                                   new IntRange(20, 1, 2147483647),
											   new IntRange(longPeriod, 1, 2147483647)));
		vector2.addElement(new ParamDescriptor(formatter.getText(LabelKeys.upperLevel),
			                                   new IntRange(70, 0, 100),
											   new IntRange(upperLevel, 0, 100)));
		vector2.addElement(new ParamDescriptor(formatter.getText(LabelKeys.lowerLevel),
			                                   new IntRange(30, 0, 100),
											   new IntRange(lowerLevel, 0, 100)));
		// Choice values 0 to 3 match the labels inner, high, low and close in that order, and the
		// default 3 selects close.
		vector2.addElement(new ParamDescriptor(formatter.getText(LabelKeys.priceSource),
			                                   new ChoiceValue(vector, vector1, 3),
											   new ChoiceValue(vector, vector1, smoothing)));
		vector2.addElement(new ParamDescriptor(formatter.getText(LabelKeys.lineColor),
			                                   new ColorProperty(chart.getColor((short) 210), true),
											   new ColorProperty(seriesColors[0], true)));
		
		return vector2;
	}

	@Override
	protected void paintData(Graphics2D g) {
		// The line starts shortPeriod bars in, which lines output index 0 up with bar shortPeriod.
		drawLineSeriesOffset(g, calculators[0].getData()[0], shortPeriod, 0,
						 minValue, maxValue, new Color[] { seriesColors[0] });
	}

	@Override
	public void initColors() {
		seriesColors = new Color[] {
			chart.getColor((short) 210)
		};

		if (popupWindow != null) {
			popupWindow.refresh();
		}
	}

	public void setDefaults() {
		shortPeriod = 5;
		longPeriod = 20;
		upperLevel = 70;
		lowerLevel = 30;
		smoothing = 3;

		onChanged(Series.EVENT_RESET);
	}

	@Override
	public void setData(Vector vector) {
		shortPeriod = ParamDescriptor.getInt(vector, 0);

		longPeriod = ParamDescriptor.getInt(vector, 1);
		upperLevel = ParamDescriptor.getInt(vector, 2);
		lowerLevel = ParamDescriptor.getInt(vector, 3);

		// removeInt takes the source descriptor out of index 4, so the color descriptor moves down
		// to index 4, which is why both reads use 4.
		smoothing = ParamDescriptor.removeInt(vector, 4);
		seriesColors[0] = ParamDescriptor.removeColor(vector, 4);

		onChanged(Series.EVENT_RESET);

		// After the two removals, configure sees the four integer descriptors that remain from a
		// getSubItems vector.
		calculators[0].configure(vector);

		empty = !calculators[0].isReady();
		onDataChanged();
	}

	@Override
	protected void onChanged(Object o) {
		// A null event only marks the chart as non-empty and leaves the calculator alone.
		if (o == null) {
			empty = false;
			return;
		}
		
		empty = true;

		// With datasets not ready a fresh calculator is built over the selected component;
		// otherwise RESET reloads it, NEW_BAR appends the last bar's component value and UPDATE
		// overwrites the last value.
		if (!allDatasetsReady()) {
			Dataset dataset = dataSource.getDataset(smoothing);

			calculators = new Calculator[1];
			calculators[0] = new DirectionalIndicator2(
				new Dataset[] { dataset },
				shortPeriod, longPeriod);

		} else if (o.equals(Series.EVENT_RESET)) {
			Dataset dataset = dataSource.getDataset(smoothing);

			calculators[0].reset(
				new Dataset[] {
					dataset
				});
		} else if (o.equals(Series.EVENT_NEW_BAR)) {

			calculators[0].add(new double[] {
				dataSource.getValue(dataSource.getSize() - 1,
				smoothing)
				 });
		} else if (o.equals(Series.EVENT_UPDATE)) {
			calculators[0].replaceLast(new double[] {
				dataSource.getValue(dataSource.getSize() - 1,
				smoothing)
				 });
		}

		empty = !calculators[0].isReady();
		onDataChanged();
	}

	@Override
	protected void drawGrid(Graphics2D g) {
		// No axis until lastIndex exceeds shortPeriod; the marker shows bar lastIndex - 1, so
		// shortPeriod 5 and lastIndex 20 read output index 14, which is bar 19.
		if (shortPeriod + 1 > lastIndex) {
			return;
		}
		
		g.setFont(Util.mediumFont);
		
		// Axis labels go at the data minimum, the lower and upper levels, and the data maximum.
		double[] values = { minValue, lowerLevel, upperLevel, maxValue };
		String[] labels = null;
		String[] formattedLabels = null;
		labels = formatLabels(values, 3);

		double[] markerValues = new double[1];
		markerValues[0] = calculators[0].getData()[0].get(lastIndex - shortPeriod - 1);

		String[] markerLabels = formatLabels(markerValues, 3);
		super.drawPriceAxis(g, values, labels, markerValues, markerLabels,
			seriesColors);
	}

	@Override
	protected int[] measureRow(Graphics2D g, int position, int x, int y) {
		String name = formatter.getText(LabelKeys.oscillatorTitle);

		String[] names = new String[1];
		double[] values = new double[1];
		String[] strs = null;

		Color[] colors = new Color[2];

		// Before shortPeriod the arrays keep their default null and 0.0 entries, so the label is
		// drawn without a series value.
		if (position >= shortPeriod) {
			colors[0] = chart.getColor((short) 1);
			names[0] = xorText("");
			values[0] = calculators[0].getData()[0].get(position - shortPeriod);
			colors[1] = seriesColors[0];
		}

		return new int[] { drawSeriesLabel(g, x, y, name,
											   names, values, colors, 3) };
	}

	@Override
	protected void restoreState(HashMap map) {
		// The map must hold Integer values for the four numbers and a Byte for the source, as
		// buildState writes them; another type throws ClassCastException and a missing key throws
		// NullPointerException.
		shortPeriod = ((Integer)map.get(ChartKeys.settingCode20000)).intValue();
		longPeriod = ((Integer)map.get(ChartKeys.settingCode20001)).intValue();
		upperLevel = ((Integer)map.get(ChartKeys.settingCode20002)).intValue();
		lowerLevel = ((Integer)map.get(ChartKeys.settingCode20003)).intValue();
		smoothing = ((Byte)map.get(ChartKeys.settingCode20004)).intValue();

		seriesColors = toColorArray(map.get(ChartKeys.settingCode20005));

		// The calculator built with the old settings is discarded before the reset runs on the
		// restored ones.
		calculators = null;
		onChanged(Series.EVENT_RESET);
	}

	@Override
	protected HashMap buildState() {
		HashMap map = new HashMap();
		map.put(ChartKeys.settingCode20000, new Integer(shortPeriod));
		map.put(ChartKeys.settingCode20001, new Integer(longPeriod));
		map.put(ChartKeys.settingCode20002, new Integer(upperLevel));
		map.put(ChartKeys.settingCode20003, new Integer(lowerLevel));
		// Stored as a Byte, which holds the source choices 0 to 3.
		map.put(ChartKeys.settingCode20004, new Byte((byte)smoothing));

		map.put(ChartKeys.settingCode20005, Arrays.asList(seriesColors));

		return map;
	}

	@Override
	protected void onDataChanged() {
			// The overlay gets the calculator output, sized by the source length, only while the
			// context has data.
			if (chart.hasData()) {
				if (overlay != null) {
					overlay.setData(calculators[0].getData()[0],
						null, dataSource.getSize());
				}
			} else {
				return;
			}
	}

	/**
	 * Each character is XORed with the key character at i modulo 5, so applying it twice with the
	 * same key gives back the input.
	 */
	private static String xorText(String s) {
		final char[] key = new char[] { 49, 2, 53, 39, 42 };
		int i = 0;

		char[] c = s.toCharArray();

		for (char x : c) {
			c[i] ^= key[i % key.length];
			i++;
		}

		return new String(c);
	}
}
