/*
 * Plots a weighted average of one data-source dataset (index 6 by default) over a configurable
 * period, using one calculator kept in step with data-source events. onChanged builds the
 * calculator when allDatasetsReady reports false, and otherwise resets it, appends to it, or
 * replaces its last value. `empty` follows the calculator's readiness. Calculator output 0 lines
 * up with bar 2*period-1, an offset shared by paintData, measureRow and getRowAt. Only the colors
 * and the period are saved as state.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class MovingAverageChart extends BaseIndicator {

	/**
	 * Number of bars averaged; it also fixes the 2*period-1 offset between bar index and output
	 * index.
	 */
	private int period;

	/**
	 * Dataset that feeds the calculator; only initDefaults sets it.
	 */
	private int datasetIndex;

	public MovingAverageChart(ChartContext chart) {
		super(chart, 200);
		initColors();
		initDefaults();
	}

	public void initDefaults() {
		// The period must be set before the reset, because the calculator is built with it.
		this.period = 15;
		this.datasetIndex = 6;
		this.onChanged(Series.EVENT_RESET);
	}

	@Override
	public double[] getDataRange() {
		double[] result = super.getDataRange();
		// Both ends are log-mapped in MODE_NONE to match log-scaled painting; Math.log gives
		// -Infinity for 0 and NaN for negatives.
		if (chart.getMode() == ChartContext.MODE_NONE) {
			result[0] = Math.log(result[0]);
			result[1] = Math.log(result[1]);
		}
		return result;
	}

	@Override
	public void setData(Vector descriptor) {
		seriesColors[0] = ParamDescriptor.removeColor(descriptor, 0);
		period = ParamDescriptor.getInt(descriptor, 0);
		calculators[0].configure(descriptor);
		// Readiness is rechecked because the new settings may leave too few bars.
		empty = !calculators[0].isReady();
	}

	@Override
	protected void paintData(Graphics2D g) {
		// Drawing starts at bar 2*period-1; e.g. period 15 starts at bar 29.
		drawSeries(g, calculators[0].getData()[0], 2 * period - 1, seriesColors[0]);
	}

	@Override
	protected void restoreState(HashMap map) {
		seriesColors = this.toColorArray(map.get(ChartKeys.FIRST_PARAMETER));
		period = ((Integer) map.get(ChartKeys.SECOND_PARAMETER)).intValue();
		// Drops the calculator built for the old period before the reset.
		calculators = null;
		this.onChanged(Series.EVENT_RESET);
	}

	@Override
	protected HashMap buildState() {
		HashMap map = new HashMap();
		map.put(ChartKeys.FIRST_PARAMETER, Arrays.asList(seriesColors));
		map.put(ChartKeys.SECOND_PARAMETER, new Integer(period));
		return map;
	}

	@Override
	public void initColors() {
		seriesColors = new Color[1];
		seriesColors[0] = chart.getColor((short) 250);
	}

	@Override
	protected void drawGrid(Graphics2D g) {
		/* nothing */
	}

	@Override
	protected void onChanged(Object what) {
		// A null event only clears `empty`.
		if (what == null) {
			empty = false;
			return;
		}

		// Held true while the calculator changes, then set from its readiness at the end.
		empty = true;
		if (!allDatasetsReady()) {
			Dataset closeValues = dataSource.getDataset(datasetIndex);
			calculators = new Calculator[1];
			calculators[0] = new WeightedAverageIndicator(
					new Dataset[] { closeValues }, period);
		}
		else if (what.equals(Series.EVENT_RESET)) {
			Dataset v = dataSource.getDataset(datasetIndex);
			calculators[0].reset(new Dataset[] { v });
		}
		else if (what.equals(Series.EVENT_NEW_BAR)) {
			// A new bar appends the latest value; an update replaces the calculator's last value
			// instead.
			double value = dataSource
					.getValue(dataSource.getSize() - 1, datasetIndex);
			calculators[0].add(new double[] { value });
		}
		else if (what.equals(Series.EVENT_UPDATE)) {
			double value = dataSource
					.getValue(dataSource.getSize() - 1, datasetIndex);
			calculators[0].replaceLast(new double[] { value });
		}
		empty = !calculators[0].isReady();
		onDataChanged();
	}

	@Override
	protected int[] measureRow(Graphics2D g, int row, int y, int height) {
		String type = formatter.getText(LabelKeys.MOVING_AVERAGE_TITLE);
		String[] labels = new String[1];
		double[] values = new double[1];
		Color[] colors = new Color[2];
		// Rows before 2*period-1 keep null label and colors and a 0 value; e.g. period 15, row 29
		// reads output 0.
		if (row >= 2 * period - 1) {
			colors[0] = chart.getColor((short) 1);
			labels[0] = xorDecode("");
			values[0] = calculators[0].getData()[0].get(row - (2 * period - 1));
			colors[1] = seriesColors[0];
		}
		int x = drawSeriesLabel(g, y, height, type, labels, values, colors, 3);
		int[] res = { x };
		return res;
	}

	@Override
	public PlotPoint getRowAt(int index) {
		if (empty) {
			return null;
		}
		String name = formatter.getText(LabelKeys.MOVING_AVERAGE_TITLE);
		String[] labels = new String[1];
		double[] values = new double[1];
		Color[] colors = new Color[2];
		colors[0] = chart.getColor((short) 1);
		labels[0] = xorDecode("");
		values[0] = calculators[0].getData()[0].get(index - (2 * period - 1));
		colors[1] = seriesColors[0];
		// Rows before the first output are overwritten with NaN.
		if (index < 2 * period - 1) {
			values[0] = Double.NaN;
		}
		return new PlotPoint(name, labels, this.formatLabels(values, 3), colors);
	}

	@Override
	protected void onDataChanged() {
		/* nothing */
	}

	@Override
	public Vector getSubItems() {
		Vector sub = new Vector();
		sub.addElement(new ParamDescriptor(
				formatter.getText(LabelKeys.MOVING_AVERAGE_COLOR), new ColorProperty(chart
						.getColor((short) 250), true), new ColorProperty(
				seriesColors[0], true)));
		// Default period 15, allowed from 1 up.
		sub.addElement(new ParamDescriptor(formatter.getText(LabelKeys.MOVING_AVERAGE_PERIOD),
				new IntRange(15, 1, Integer.MAX_VALUE), new IntRange(period, 1,
						Integer.MAX_VALUE)));
		return sub;
	}

	/**
	 * XORs each character with one of five keys chosen by position mod 5; running it again with
	 * the same keys restores the input.
	 */
	private static String xorDecode(String encoded) {
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			char c = chars[i];
			int key;
			switch (i % 5) {
			case 0:
				key = 0x09;
				break;
			case 1:
				key = 0x1F;
				break;
			case 2:
				key = 0x58;
				break;
			case 3:
				key = 0x48;
				break;
			default:
				key = 0x03;
				break;
			}
			c ^= key;
			chars[i] = c;
		}
		return new String(chars);
	}

}
