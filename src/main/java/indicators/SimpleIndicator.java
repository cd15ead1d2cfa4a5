/*
 * Plots one series from a PercentOscillator, fed by data-source column 4 and configured with
 * period and lookback. onChanged creates or updates the calculator on reset, new-bar and update
 * events, then onDataChanged hands the series to the overlay once the chart has data. getRowAt,
 * measureRow and drawGrid index the calculator output by row without subtracting a start offset,
 * while paintData draws from lookback - 2. buildState stores lookback, period and the colors in
 * that order, under keys that restoreState reads back.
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

public class SimpleIndicator extends BaseIndicator {
	private int period, lookback;

	public SimpleIndicator(ChartContext context) {
		super(context, 10);
		initColors();
		applyDefaults();
	}

	@Override
	public double[] getDataRange() {
		// The base range is returned unchanged, so unlike the other indicators here the axis is
		// not stretched to include zero.
		return super.getDataRange();
	}

	public void applyDefaults() {
		this.lookback = 10;
		this.period = 20;
		// The reset event makes onChanged create or reset the calculator with these two values, so
		// they are assigned first.
		onChanged(Series.EVENT_RESET);
	}

	@Override
	protected void onDataChanged() {
		if (!this.chart.hasData())
			return;
		if (this.overlay != null) {
			this.overlay.setData(this.calculators[0].getData()[0],
					null, this.dataSource.getSize());
		}

	}

	@Override
	protected void onChanged(Object reason) {
		if (reason == null) {
			this.empty = false;
			return;
		}

		this.empty = true;
		// Column 4 is fixed here; a missing or unready calculator is rebuilt from it with the
		// current period and lookback.
		if (!allDatasetsReady()) {
			Dataset closeDataset;
			closeDataset = this.dataSource.getDataset(4);
			this.calculators = new Calculator[1];
			this.calculators[0] = new PercentOscillator(
					new Dataset[] { closeDataset }, this.period, this.lookback);
		} else if (reason.equals(Series.EVENT_RESET)) {
			final Dataset closeDataset = this.dataSource.getDataset(4);
			this.calculators[0].reset(new Dataset[] { closeDataset });
		} else if (reason.equals(Series.EVENT_NEW_BAR)) {
			// A new bar appends the latest column 4 value, while an update overwrites the
			// calculator's last value with it.
			this.calculators[0].add(new double[] { this.dataSource.getValue(
					this.dataSource.getSize() - 1, 4) });
		} else if (reason.equals(Series.EVENT_UPDATE)) {
			this.calculators[0].replaceLast(new double[] { this.dataSource
					.getValue(this.dataSource.getSize() - 1, 4) });
		}

		this.empty = (!this.calculators[0].isReady());
		onDataChanged();
	}

	@Override
	protected void drawGrid(Graphics2D g2) {
		// The lookup below reads position lastIndex - 1, so a lastIndex of 0 is skipped.
		if (this.lastIndex == 0)
			return;
		g2.setFont(Util.mediumFont);
		double[] axisSource = { this.minValue, 0.0D,
				this.maxValue };
		String[] axisCaptions = formatLabels(axisSource, 3);

		double[] data = new double[1];
		data[0] = this.calculators[0].getData()[0].get(this.lastIndex - 1);
		super.drawPriceAxis(g2, axisSource, axisCaptions, data,
				formatLabels(data, 3), this.seriesColors);
	}

	@Override
	protected int[] measureRow(Graphics2D g2, int index, int xval, int yval) {
		String title = this.formatter.getText(LabelKeys.simpleLabel);
		String[] caption = new String[1];
		double[] data = new double[1];
		Color[] color = new Color[2];
		// Entries are filled from row lookback - 2, which is row 8 with the default lookback of
		// 10.
		if (index >= this.lookback - 2) {
			color[0] = this.chart.getColor((short) 1);
			caption[0] = String.valueOf(this.period);
			data[0] = this.calculators[0].getData()[0].get(index);

			color[1] = this.seriesColors[0];
		}
		return new int[] { drawSeriesLabel(g2, xval, yval, title, caption,
				data, color, 3) };
	}

	@Override
	protected void paintData(Graphics2D g2) {
		// The series is drawn with offset 0 and start lookback - 2, the same row from which
		// measureRow fills its entries.
		drawLineSeriesOffset(g2, this.calculators[0].getData()[0], 0,
				this.lookback - 2, this.minValue, this.maxValue,
				new Color[] { this.seriesColors[0] });
	}

	@Override
	public void initColors() {
		this.seriesColors = new Color[1];
		this.seriesColors[0] = this.chart.getColor((short) 33);
		if (this.popupWindow != null)
			this.popupWindow.refresh();
	}

	@Override
	public void setData(Vector data) {
		// lookback and period are read at positions 0 and 1 and the color is removed from position
		// 2, matching the order in getSubItems. The remaining vector then goes to configure.
		this.lookback = ParamDescriptor.getInt(data, 0);
		this.period = ParamDescriptor.getInt(data, 1);
		this.seriesColors[0] = ParamDescriptor.removeColor(data, 2);
		this.calculators[0].configure(data);
		this.empty = (!this.calculators[0].isReady());
		onDataChanged();
	}

	@Override
	public Vector getSubItems() {
		Vector arr = new Vector();
		// Both integer settings accept 2 up to Integer.MAX_VALUE, with defaults of 10 and 20
		// matching applyDefaults.
		arr.addElement(new ParamDescriptor(formatter
				.getText(LabelKeys.lookbackLabel), new IntRange(10, 2,
				2147483647), new IntRange(this.lookback, 2, 2147483647)));
		arr.addElement(new ParamDescriptor(formatter
				.getText(LabelKeys.periodLabel), new IntRange(20, 2,
				2147483647), new IntRange(this.period, 2, 2147483647)));
		arr.addElement(new ParamDescriptor(formatter
				.getText(LabelKeys.colorLabel), new ColorProperty(this.chart
				.getColor((short) 33), true), new ColorProperty(
				this.seriesColors[0], true)));
		return arr;
	}

	@Override
	protected HashMap buildState() {
		HashMap map = new HashMap();
		// The key order differs from the other indicators here: lookback, period, then the colors.
		map.put(ChartKeys.settingCode20000, new Integer(this.lookback));
		map.put(ChartKeys.settingCode20001, new Integer(this.period));
		map.put(ChartKeys.settingCode20002, Arrays.asList(this.seriesColors));
		return map;
	}

	@Override
	protected void restoreState(HashMap map) {
		this.lookback = ((Integer) map
				.get(ChartKeys.settingCode20000)).intValue();
		this.period = ((Integer) map
				.get(ChartKeys.settingCode20001)).intValue();
		this.seriesColors = toColorArray(map
				.get(ChartKeys.settingCode20002));
		// The calculator is cleared so that the reset in onChanged rebuilds it from the restored
		// settings.
		this.calculators = null;
		onChanged(Series.EVENT_RESET);
	}

	@Override
	public PlotPoint getRowAt(int row) {
		if (this.empty) {
			return null;
		} else {
			String title = this.formatter.getText(LabelKeys.simpleLabel);
			String[] caption = new String[1];
			double[] data = new double[1];
			Color[] color = new Color[2];

			color[0] = this.chart.getColor((short) 1);
			caption[0] = String.valueOf(xorText("") + this.period
					+ xorText(""));
			data[0] = this.calculators[0].getData()[0].get(row);
			color[1] = this.seriesColors[0];

			// Rows 0 to 7 report NaN whatever lookback is, after the lookup for row has already
			// run.
			if (row < 8) {
				data[0] = Double.NaN;
			}
			return new PlotPoint(title, caption, formatLabels(data, 3), color);
		}
	}
	
	private static String xorText(String text) {
		// Simple XOR string obfuscation
		char[] array = text.toCharArray();
		// Each character is XORed with one of five key characters chosen by its position modulo 5,
		// so the output has the same length as the input and applying it twice restores the input.
		int length = array.length;
		for (int i = 0; i < length; i++) {
			char c = array[i];
			int key;
			switch (i % 5) {
			case 0: key = 'M'; break;
			case 1: key = '\n'; break;
			case 2: key = 'Q'; break;
			case 3: key = '.'; break;
			default: key = 'b'; break;
			}
			array[i] = (char)(c ^ key);
		}
		return new String(array);
	}
}
