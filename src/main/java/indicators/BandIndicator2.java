/*
 * Plots two line series produced by one TrixIndicator calculator, fed from the data-source column
 * whose index is held in period. onChanged creates or updates the calculator on reset, new-bar and
 * update events, and onDataChanged then passes series 0 to the overlay. Series 0 starts at row
 * firstIndex and series 1 starts window rows later. drawGrid, measureRow, getRowAt and paintData
 * all map chart rows to calculator positions with these same two offsets. setData and restoreState
 * reload the settings, recompute firstIndex from window and rebuild through onChanged, while
 * buildState saves the four settings.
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

public class BandIndicator2 extends BaseIndicator {
	/**
	 * Each place that assigns window also sets firstIndex to window - 1, the first chart row that
	 * has a value in series 0.
	 */
	private int period, offset, window, firstIndex;

	public BandIndicator2(ChartContext context) {
		super(context, 237);
		initColors();
		applyDefaults();
	}

	public void applyDefaults() {
		this.period = 3;
		this.offset = 3;
		this.window = 8;
		// With the default window of 8, firstIndex is 7, so series 0 starts at row 7 and series 1
		// at row 15.
		this.firstIndex = this.window - 1;
		// The reset event makes onChanged create or reset the calculator from the values just set,
		// so they must be assigned first.
		onChanged(Series.EVENT_RESET);
	}

	@Override
	protected void onDataChanged() {
		// Nothing is pushed before the chart has data; the overlay receives only series 0,
		// together with the current data-source size.
		if (!this.chart.hasData())
			return;
		if (this.overlay != null) {
			this.overlay.setData(this.calculators[0].getData()[0],
					null, this.dataSource.getSize());
		}

	}

	@Override
	protected void onChanged(Object reason) {
		// A null reason only clears the empty flag and leaves the calculator untouched.
		if (reason == null) {
			this.empty = false;
			return;
		}

		this.empty = true;
		// When allDatasetsReady reports false, a new calculator replaces any old one, built from
		// the column chosen by period with the current offset and window.
		if (!allDatasetsReady()) {
			this.calculators = new Calculator[1];
			this.calculators[0] = new TrixIndicator(
					new Dataset[] { this.dataSource.getDataset(this.period) },
					this.offset, this.window);
		} else if (reason.equals(Series.EVENT_RESET)) {
			// A reset keeps the existing calculator and gives it the column's full dataset again.
			this.calculators[0].reset(new Dataset[] { this.dataSource
					.getDataset(this.period) });
		} else if (reason.equals(Series.EVENT_NEW_BAR)) {
			// A new bar appends only the latest value of the chosen column, while an update
			// overwrites the calculator's last value, so a bar that is still forming does not grow
			// the series.
			this.calculators[0].add(new double[] { this.dataSource.getValue(
					this.dataSource.getSize() - 1, this.period) });
		} else if (reason.equals(Series.EVENT_UPDATE)) {
			this.calculators[0].replaceLast(new double[] { this.dataSource
					.getValue(this.dataSource.getSize() - 1, this.period) });
		}

		// Every non-null reason ends by recomputing empty from the calculator's readiness and
		// notifying onDataChanged.
		this.empty = (!this.calculators[0].isReady());
		onDataChanged();
	}

	@Override
	protected void drawGrid(Graphics2D g2) {
		// Nothing is drawn until lastIndex reaches firstIndex + 1, which is 8 with the defaults.
		if (this.firstIndex + 1 > this.lastIndex)
			return;
		String[] caption;
		double[] data;
		Color[] color;
		// Series 1 joins the axis once lastIndex reaches firstIndex + window + 1. With the
		// defaults that is 16, so a lastIndex of 20 reads series 1 at position 4.
		if (this.firstIndex + this.window + 1 > this.lastIndex) {
			caption = new String[1];
			data = new double[1];
			color = new Color[1];
		} else {
			caption = new String[2];
			data = new double[2];
			color = new Color[2];
			data[1] = this.calculators[0].getData()[1].get(this.lastIndex
					- (this.firstIndex + this.window + 1));
			color[1] = this.seriesColors[1];
		}

		g2.setFont(Util.mediumFont);
		// The axis is labelled at the minimum, zero and the maximum, and getDataRange stretches
		// the range so that zero lies within it.
		double[] axisSource = { this.minValue, 0.0D,
				this.maxValue };
		String[] axisCaptions = formatLabels(axisSource, 3);

		// Series 0 is read for the row before lastIndex. With firstIndex 7, a lastIndex of 10
		// reads position 10 - 8 = 2.
		data[0] = this.calculators[0].getData()[0].get(this.lastIndex
				- (this.firstIndex + 1));
		color[0] = this.seriesColors[0];
		super.drawPriceAxis(g2, axisSource, axisCaptions, data,
				formatLabels(data, 3), color);
	}

	@Override
	protected int[] measureRow(Graphics2D g2, int index, int xval, int yval) {
		String title = this.formatter.getText(LabelKeys.bandLabel);
		String[] caption = new String[2];
		double[] data = new double[2];
		Color[] color = new Color[3];

		color[0] = this.chart.getColor((short) 1);
		// Row index maps to series 0 position index - firstIndex. Earlier rows leave data[0] at
		// 0.0 and color[1] null.
		if (index >= this.firstIndex) {
			caption[0] = xorText("");
			data[0] = this.calculators[0].getData()[0].get(index
					- this.firstIndex);
			color[1] = this.seriesColors[0];
		}

		// Series 1 maps row index to position index - (firstIndex + window), so with the defaults
		// row 20 reads position 5.
		if (index >= this.firstIndex + this.window) {
			caption[1] = xorText("");
			data[1] = this.calculators[0].getData()[1].get(index
					- (this.firstIndex + this.window));
			color[2] = this.seriesColors[1];
		}

		// drawSeriesLabel returns the next x position, which is wrapped in a one-element array.
		xval = drawSeriesLabel(g2, xval, yval, title, caption, data, color, 3);

		return new int[] { xval };
	}

	@Override
	protected void paintData(Graphics2D g2) {
		// Each series is drawn from its own start row, so position 0 lines up with firstIndex and
		// with firstIndex + window respectively.
		drawLineSeries(g2, this.calculators[0].getData()[0], this.firstIndex,
				this.minValue, this.maxValue,
				new Color[] { this.seriesColors[0] });

		drawLineSeries(g2, this.calculators[0].getData()[1], this.firstIndex
				+ this.window, this.minValue, this.maxValue,
				new Color[] { this.seriesColors[1] });
	}

	@Override
	public void initColors() {
		// A new array replaces the colors, and any open popup is refreshed to show them.
		this.seriesColors = new Color[2];
		this.seriesColors[0] = this.chart.getColor((short) 273);
		this.seriesColors[1] = this.chart.getColor((short) 274);
		if (this.popupWindow != null)
			this.popupWindow.refresh();
	}

	@Override
	public void setData(Vector data) {
		// The first three entries are taken with remove calls, then offset and window are read at
		// positions 0 and 1 of the rest. The vector's order must therefore match getSubItems:
		// mode, two colors, then the calculator's parameters.
		this.period = ParamDescriptor.removeInt(data, 0);
		this.seriesColors[0] = ParamDescriptor.removeColor(data, 0);
		this.seriesColors[1] = ParamDescriptor.removeColor(data, 0);
		this.offset = ParamDescriptor.getInt(data, 0);
		this.window = ParamDescriptor.getInt(data, 1);
		this.firstIndex = (this.window - 1);
		// configure below needs onChanged to have created calculators[0] again from the new
		// settings.
		this.calculators = null;
		onChanged(Series.EVENT_RESET);
		this.calculators[0].configure(data);
		this.empty = (!this.calculators[0].isReady());
		onDataChanged();
	}

	@Override
	public Vector getSubItems() {
		Vector arr = new Vector();
		Vector choiceLabels = new Vector();
		Vector choiceData = new Vector();

		choiceLabels.addElement(this.formatter.getText(LabelKeys.choiceOne));
		choiceLabels.addElement(this.formatter.getText(LabelKeys.choiceTwo));
		choiceLabels.addElement(this.formatter.getText(LabelKeys.choiceThree));
		choiceLabels.addElement(this.formatter.getText(LabelKeys.choiceFour));

		// The mode choice offers values 0 to 3 with a default of 3. Its current value is period,
		// which onChanged uses as the data-source column.
		choiceData.addElement(new Integer(0));
		choiceData.addElement(new Integer(1));
		choiceData.addElement(new Integer(2));
		choiceData.addElement(new Integer(3));

		arr.addElement(new ParamDescriptor(formatter
				.getText(LabelKeys.modeLabel), new ChoiceValue(
				choiceLabels, choiceData, 3), new ChoiceValue(choiceLabels,
				choiceData, this.period)));

		arr.addElement(new ParamDescriptor(formatter
				.getText(LabelKeys.upperColorLabel), new ColorProperty(this.chart
				.getColor((short) 273), true), new ColorProperty(
				this.seriesColors[0], true)));

		arr.addElement(new ParamDescriptor(formatter
				.getText(LabelKeys.lowerColorLabel), new ColorProperty(this.chart
				.getColor((short) 274), true), new ColorProperty(
				this.seriesColors[1], true)));

		// The calculator's own parameters follow the colors, in the positions setData reads after
		// removing the first three entries.
		arr.addAll(this.calculators[0].getParameters());

		return arr;
	}

	@Override
	protected HashMap buildState() {
		HashMap map = new HashMap();
		// Four settings are stored under keys that restoreState reads back with the same types;
		// firstIndex is not stored.
		map.put(ChartKeys.settingCode20000, Arrays.asList(this.seriesColors));
		map.put(ChartKeys.settingCode20001, new Integer(this.period));
		map.put(ChartKeys.settingCode20002, new Integer(this.offset));
		map.put(ChartKeys.settingCode20003, new Integer(this.window));
		return map;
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
		// firstIndex is derived from the restored window before the calculator is rebuilt.
		this.firstIndex = (this.window - 1);
		this.calculators = null;
		onChanged(Series.EVENT_RESET);
	}

	@Override
	public PlotPoint getRowAt(int row) {
		// While the calculator is not ready, no row data is offered at all.
		if (this.empty) {
			return null;
		} else {
			String title = this.formatter.getText(LabelKeys.bandLabel);
			String[] caption = new String[2];
			double[] data = new double[2];
			Color[] color = new Color[3];

			color[0] = this.chart.getColor((short) 1);

			caption[0] = xorText("");
			color[1] = this.seriesColors[0];
			// Rows without a value report NaN, whereas measureRow leaves such entries unset.
			if (row >= this.firstIndex) {
				data[0] = this.calculators[0].getData()[0].get(row
						- this.firstIndex);
			} else {
				data[0] = Double.NaN;
			}

			caption[1] = xorText("");
			color[2] = this.seriesColors[1];
			if (row >= this.firstIndex + this.window) {
				data[1] = this.calculators[0].getData()[1].get(row
						- (this.firstIndex + this.window));
			} else {
				data[1] = Double.NaN;
			}

			return new PlotPoint(title, caption, formatLabels(data, 3), color);
		}
	}

	@Override
	public double[] getDataRange() {
		double[] range = super.getDataRange();
		// Stretches the range to reach zero: min -5 and max -1 become -5..0, min 2 and max 9
		// become 0..9, and a range already spanning zero is unchanged.
		if ((range[1] < 0.0D) && (range[0] < 0.0D))
			range[1] = 0.0D;
		else if ((range[1] > 0.0D) && (range[0] > 0.0D))
			range[0] = 0.0D;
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
				key = 'p';
				break;
			case 1:
				key = 'E';
				break;
			case 2:
				key = ',';
				break;
			case 3:
				key = 'O';
				break;
			default:
				key = '[';
				break;
			}
			array[index] = (char) (array[index] ^ key);
		}
		return new String(array);
	}
}
