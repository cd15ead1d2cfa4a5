/*
 * Plots two line series from one RelativeStrengthCalculator, fed by the data-source column
 * sourceIndex. onChanged creates or updates the calculator on reset, new-bar and update events,
 * and onDataChanged passes series 0 to the overlay. Series 0 starts at row period + offset - 1 and
 * series 1 at period + offset - 1 + window - 1. getRowAt, measureRow and paintData map rows to
 * calculator positions with these offsets. buildState saves the colors, period, offset and window,
 * while sourceIndex keeps the value applyDefaults gives it.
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

public class EnvelopeIndicator extends BaseIndicator {
	/**
	 * sourceIndex is assigned only in applyDefaults and selects the column that is fed to the
	 * calculator.
	 */
	private int period, offset, window, sourceIndex;

	public EnvelopeIndicator(ChartContext context) {
		super(context, 238);
		initColors();
		applyDefaults();
	}

	@Override
	public PlotPoint getRowAt(int row) {
		if (this.empty) {
			return null;
		} else {
			String title = this.formatter.getText(LabelKeys.envelopeLabel);
			String[] caption = new String[2];
			double[] data = new double[2];
			Color[] color = new Color[3];

			color[0] = this.chart.getColor((short) 1);
			// The caption is the sum period + offset followed by a space, for example 42 with the
			// defaults of 34 and 8.
			caption[0] = String.valueOf(this.period + this.offset + " ");
			color[1] = this.seriesColors[0];
			// With the defaults, series 0 starts at row 41, so row 50 reads position 9.
			if (row >= this.period + this.offset - 1) {
				data[0] = this.calculators[0].getData()[0].get(row
						- (this.period + this.offset - 1));
			} else {
				data[0] = Double.NaN;
			}

			// With the defaults the caption is 46, while series 1 values start at row 45, so row
			// 50 reads position 5.
			caption[1] = String.valueOf(this.period + this.offset - 1 + this.window + " ");
			color[2] = this.seriesColors[1];
			if (row >= this.period + this.offset - 1 + this.window - 1)
				data[1] = this.calculators[0].getData()[1].get(row
						- (this.period + this.offset - 1 + this.window - 1));
			else {
				data[1] = Double.NaN;
			}
			return new PlotPoint(title, caption, formatLabels(data, 3), color);
		}
	}

	@Override
	public Vector getSubItems() {
		Vector arr = new Vector();

		arr.addElement(new ParamDescriptor(formatter
				.getText(LabelKeys.upperLabel), new ColorProperty(this.chart
				.getColor((short) 263), true), new ColorProperty(
				this.seriesColors[0], true)));

		arr.addElement(new ParamDescriptor(formatter
				.getText(LabelKeys.lowerLabel), new ColorProperty(this.chart
				.getColor((short) 264), true), new ColorProperty(
				this.seriesColors[1], true)));

		// The calculator's parameters follow the two colors, which matches setData removing the
		// colors first.
		arr.addAll(this.calculators[0].getParameters());

		return arr;
	}

	@Override
	protected void paintData(Graphics2D g2) {
		// The start rows are the same offsets getRowAt subtracts, so position 0 of each series
		// lands on its first valid row.
		drawLineSeries(g2, this.calculators[0].getData()[0], this.period
				+ this.offset - 1, this.minValue, this.maxValue,
				new Color[] { this.seriesColors[0] });

		drawLineSeries(g2, this.calculators[0].getData()[1], this.period
				+ this.offset - 1 + this.window - 1, this.minValue,
				this.maxValue, new Color[] { this.seriesColors[1] });
	}

	@Override
	public void initColors() {
		this.seriesColors = new Color[2];
		this.seriesColors[0] = this.chart.getColor((short) 263);
		this.seriesColors[1] = this.chart.getColor((short) 264);
	}

	public void applyDefaults() {
		// All four values must be set before the reset event, because onChanged builds the
		// calculator from them.
		this.period = 34;
		this.offset = 8;
		this.window = 5;
		this.sourceIndex = 3;
		onChanged(Series.EVENT_RESET);
	}

	@Override
	public void setData(Vector data) {
		// The colors are removed first, then period, offset and window are read at positions 0 to
		// 2 of the rest, which also goes to configure. The existing calculator is kept and only
		// reconfigured.
		this.seriesColors[0] = ParamDescriptor.removeColor(data, 0);
		this.seriesColors[1] = ParamDescriptor.removeColor(data, 0);
		this.period = ParamDescriptor.getInt(data, 0);
		this.offset = ParamDescriptor.getInt(data, 1);
		this.window = ParamDescriptor.getInt(data, 2);
		this.calculators[0].configure(data);
		this.empty = (!this.calculators[0].isReady());
		onDataChanged();
	}

	@Override
	protected void onChanged(Object reason) {
		if (reason == null) {
			this.empty = false;
			return;
		}

		this.empty = true;
		// A missing or unready calculator is rebuilt from the chosen column and the current
		// period, offset and window; the other events reset it, append the latest value or replace
		// the last one.
		if (!allDatasetsReady()) {
			Dataset newSet = this.dataSource.getDataset(this.sourceIndex);
			this.calculators = new Calculator[1];
			this.calculators[0] = new RelativeStrengthCalculator(
					new Dataset[] { newSet }, this.period, this.offset,
					this.window);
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

		// Every non-null reason ends by recomputing empty from readiness and notifying
		// onDataChanged.
		this.empty = (!this.calculators[0].isReady());
		onDataChanged();
	}

	@Override
	protected void drawGrid(Graphics2D g2) {
		// Drawing is skipped while empty and until lastIndex reaches period + offset. Series 1 is
		// added from lastIndex period + offset - 1 + window, which is 46 with the defaults,
		// reading position lastIndex - 46.
		if ((this.empty) || (this.period + this.offset > this.lastIndex))
			return;
		double[] data;
		if (this.period + this.offset - 1 + this.window > this.lastIndex) {
			data = new double[1];
		} else {
			data = new double[2];
			data[1] = this.calculators[0].getData()[1].get(this.lastIndex
					- (this.period + this.offset - 1 + this.window));
		}
		// Series 0 is read at lastIndex - (period + offset), so with the defaults a lastIndex of
		// 50 reads position 8.
		data[0] = this.calculators[0].getData()[0].get(this.lastIndex
				- (this.period + this.offset));

		g2.setFont(Util.mediumFont);
		double[] axisSource = { this.minValue, 0.0D,
				this.maxValue };
		String[] axisCaptions = formatLabels(axisSource, 3);
		super.drawPriceAxis(g2, axisSource, axisCaptions, data,
				formatLabels(data, 3), this.seriesColors);
	}

	@Override
	protected int[] measureRow(Graphics2D g2, int index, int xval, int yval) {
		String title = this.formatter.getText(LabelKeys.envelopeLabel);
		String[] caption = new String[2];
		double[] data = new double[2];
		Color[] color = new Color[3];

		color[0] = this.chart.getColor((short) 1);
		// The thresholds and offsets are the same as in getRowAt. Rows before them leave their
		// caption, value and color unset.
		if (index >= this.period + this.offset - 1) {
			caption[0] = String.valueOf("" + (this.period + this.offset));
			data[0] = this.calculators[0].getData()[0].get(index
					- (this.period + this.offset - 1));
			color[1] = this.seriesColors[0];
		}
		if (index >= this.period + this.offset - 1 + this.window - 1) {
			caption[1] = String.valueOf("" + (this.period + this.offset - 1 + this.window));
			data[1] = this.calculators[0].getData()[1].get(index
					- (this.period + this.offset - 1 + this.window - 1));
			color[2] = this.seriesColors[1];
		}

		xval = drawSeriesLabel(g2, xval, yval, title, caption, data, color, 3);

		return new int[] { xval };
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
		// The calculator is cleared so that the reset in onChanged works from the restored
		// settings.
		this.calculators = null;
		onChanged(Series.EVENT_RESET);
	}

	@Override
	protected HashMap buildState() {
		HashMap map = new HashMap();
		// The keys and types here are the ones restoreState casts back.
		map.put(ChartKeys.settingCode20000, Arrays.asList(this.seriesColors));
		map.put(ChartKeys.settingCode20001, new Integer(this.period));
		map.put(ChartKeys.settingCode20002, new Integer(this.offset));
		map.put(ChartKeys.settingCode20003, new Integer(this.window));
		return map;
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
	public double[] getDataRange() {
		// Stretches the range to include zero in the same way as the two-sided checks below: an
		// all-negative range gets a maximum of 0, and an all-positive range gets a minimum of 0.
		double[] range = super.getDataRange();
		if ((range[1] < 0.0D) && (range[0] < 0.0D))
			range[1] = 0.0D;
		else if ((range[1] > 0.0D) && (range[0] > 0.0D))
			range[0] = 0.0D;
		return range;
	}
}
