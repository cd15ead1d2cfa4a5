/*
 * Plots one series from a KaufmanAdaptiveCalculator, fed by the data-source column sourceIndex and
 * configured with period, offset, window and multiplier. onChanged creates or updates the
 * calculator on reset, new-bar and update events. onDataChanged and drawGrid are empty, so nothing
 * is sent to an overlay and no price axis is drawn. getRowAt, measureRow and paintData map chart
 * rows to calculator positions by subtracting period + offset - 1. getDataRange takes the natural
 * log of each non-zero bound when the chart mode is MODE_NONE.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class LogSeriesIndicator extends BaseIndicator {
	/**
	 * sourceIndex is set only in applyDefaults; the other four values go to the calculator
	 * constructor and are saved by buildState.
	 */
	private int period, offset, window, multiplier, sourceIndex;

	public LogSeriesIndicator(ChartContext context) {
		super(context, 214);
		initColors();
		applyDefaults();
	}

	@Override
	public PlotPoint getRowAt(int row) {
		if (this.empty) {
			return null;
		} else {
			String title = this.formatter.getText(LabelKeys.logLabel);
			String[] caption = new String[1];
			double[] data = new double[1];
			Color[] color = new Color[2];

			color[0] = this.chart.getColor((short) 1);
			caption[0] = String.valueOf(xorText(""));
			color[1] = this.seriesColors[0];
			// With the defaults of 20 and 3, values start at row 22, so row 30 reads position 8.
			if (row >= this.period + this.offset - 1) {
				data[0] = this.calculators[0].getData()[0].get(row
						- (this.period + this.offset - 1));
			} else {
				data[0] = Double.NaN;
			}
			return new PlotPoint(title, caption, formatLabels(data, 3), color);
		}
	}

	@Override
	public Vector getSubItems() {
		Vector arr = new Vector();

		arr.addElement(new ParamDescriptor(formatter
				.getText(LabelKeys.logParamLabel), new ColorProperty(this.chart
				.getColor((short) 262), true), new ColorProperty(
				this.seriesColors[0], true)));

		// The calculator's parameters follow the single color entry that setData removes first.
		arr.addAll(this.calculators[0].getParameters());

		return arr;
	}

	@Override
	protected void paintData(Graphics2D g2) {
		// Drawing starts at the same row offset that getRowAt subtracts.
		drawSeries(g2, this.calculators[0].getData()[0], this.period
				+ this.offset - 1, this.seriesColors[0]);
	}

	@Override
	public void initColors() {
		this.seriesColors = new Color[1];
		this.seriesColors[0] = this.chart.getColor((short) 262);
	}

	public void applyDefaults() {
		// All five values are set before the reset event, because onChanged builds the calculator
		// from them.
		this.period = 20;
		this.offset = 3;
		this.window = 3;
		this.multiplier = 6;
		this.sourceIndex = 3;
		onChanged(Series.EVENT_RESET);
	}

	@Override
	public void setData(Vector data) {
		// The color is removed first, then four integers are read at positions 0 to 3 of the rest,
		// which also goes to configure. onDataChanged is not called here, and it is empty in this
		// class anyway.
		this.seriesColors[0] = ParamDescriptor.removeColor(data, 0);
		this.period = ParamDescriptor.getInt(data, 0);
		this.offset = ParamDescriptor.getInt(data, 1);
		this.window = ParamDescriptor.getInt(data, 2);
		this.multiplier = ParamDescriptor.getInt(data, 3);
		this.calculators[0].configure(data);
		this.empty = (!this.calculators[0].isReady());
	}

	@Override
	protected void onChanged(Object reason) {
		if (reason == null) {
			this.empty = false;
			return;
		}

		this.empty = true;
		// A missing or unready calculator is rebuilt with all four numeric settings; the other
		// events reset it, append the latest value or replace the last one.
		if (!allDatasetsReady()) {
			Dataset newSet = this.dataSource.getDataset(this.sourceIndex);
			this.calculators = new Calculator[1];
			this.calculators[0] = new KaufmanAdaptiveCalculator(
					new Dataset[] { newSet }, this.period, this.offset,
					this.window, this.multiplier);
		} else if (reason.equals(Series.EVENT_RESET)) {
			Dataset newSet = this.dataSource.getDataset(this.sourceIndex);
			this.calculators[0].reset(new Dataset[] { newSet });
		} else if (reason.equals(Series.EVENT_NEW_BAR)) {
			this.calculators[0].add(new double[] { this.dataSource.getValue(
					this.dataSource.getSize() - 1, this.sourceIndex) });
		} else if (reason.equals(Series.EVENT_UPDATE)) {
			this.calculators[0].replaceLast(new double[] { this.dataSource
					.getValue(this.dataSource.getSize() - 1, this.sourceIndex) });
		}

		this.empty = (!this.calculators[0].isReady());
		onDataChanged();
	}

	@Override
	protected void drawGrid(Graphics2D graphics2D) {
	}

	@Override
	protected int[] measureRow(Graphics2D g2, int index, int xval, int yval) {
		String title = this.formatter.getText(LabelKeys.logLabel);
		String[] caption = new String[1];
		double[] data = new double[1];
		Color[] color = new Color[2];
		// For rows before period + offset - 1, every caption, value and color entry stays unset,
		// including the title color.
		if (index >= this.period + this.offset - 1) {
			color[0] = this.chart.getColor((short) 1);
			caption[0] = String.valueOf("");
			data[0] = this.calculators[0].getData()[0].get(index
					- (this.period + this.offset - 1));
			color[1] = this.seriesColors[0];
		}

		return new int[] { drawSeriesLabel(g2, xval, yval, title, caption,
				data, color, 3) };
	}

	@Override
	protected void restoreState(HashMap map) {
		this.seriesColors = toColorArray(map
				.get(ChartKeys.settingCode20000));
		this.period = ((Integer) map
				.get(ChartKeys.settingCode20001)).intValue();
		this.offset = ((Integer) map
				.get(ChartKeys.settingCode20002)).intValue();
		this.window = ((Integer) map
				.get(ChartKeys.settingCode20003)).intValue();
		this.multiplier = ((Integer) map
				.get(ChartKeys.settingCode20004)).intValue();
		// All five stored settings are read back before the calculator is cleared and rebuilt by
		// the reset.
		this.calculators = null;
		onChanged(Series.EVENT_RESET);
	}

	@Override
	protected HashMap buildState() {
		HashMap map = new HashMap();
		map.put(ChartKeys.settingCode20000, Arrays.asList(this.seriesColors));
		map.put(ChartKeys.settingCode20001, new Integer(this.period));
		map.put(ChartKeys.settingCode20002, new Integer(this.offset));
		map.put(ChartKeys.settingCode20003, new Integer(this.window));
		// This class adds a fifth key, holding multiplier, that restoreState expects.
		map.put(ChartKeys.settingCode20004, new Integer(this.multiplier));
		return map;
	}

	@Override
	protected void onDataChanged() {
	}

	@Override
	public double[] getDataRange() {
		double[] range = super.getDataRange();
		// On a logarithmic chart the range is shown in log space
		if (this.chart.getMode() == ChartContext.MODE_NONE) {
			// A zero bound is skipped because Math.log(0) is negative infinity. For example,
			// bounds of 1 and 100 become 0 and about 4.605.
			if (range[0] != 0.0D)
				range[0] = Math.log(range[0]);

			if (range[1] != 0.0D)
				range[1] = Math.log(range[1]);
		}
		return range;
	}

	// Decodes an XOR-masked string literal.
	private static String xorText(String text) {
		// Each character is XORed with one of five key characters chosen by its position modulo 5,
		// so the output has the same length as the input and applying it twice restores the input.
		char[] array = text.toCharArray();
		int length = array.length;
		for (int index = 0; index < length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 'R';
				break;
			case 1:
				key = '_';
				break;
			case 2:
				key = '*';
				break;
			case 3:
				key = 'O';
				break;
			default:
				key = 'V';
				break;
			}
			array[index] = (char) (array[index] ^ key);
		}
		return new String(array);
	}
}
