/*
 * Plots one derived series computed by a single Calculator from the source dataset at seriesIndex,
 * using a look-back of period bars. Source events reach onChanged, which builds, resets, appends
 * to or replaces the last value of that calculator, and then sets the empty flag from its
 * readiness. Painting, the tooltip row, the price-axis label and the overlay all read series 0 of
 * the calculator's data, shifted by period - 1 bars. Settings come in through setData or
 * restoreState, are saved by buildState, and each path ends by recomputing the series.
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

public class MovingAverageOverlay extends BaseIndicator {
	private int period, seriesIndex;

	/**
	 * Colors must exist before reset15, because reset15 ends in onChanged, which may build the
	 * calculator and push data out.
	 */
	public MovingAverageOverlay(ChartContext chart) {
		super(chart, 224);
		initColors();
		reset15();
	}

	/**
	 * Calculator output starts at the bar where a full period is first available, so the chart
	 * index is shifted by period - 1 to read it. With period 15, idx 20 reads data index 6. Bars
	 * before index 14 show NaN.
	 */
	@Override
	public PlotPoint getRowAt(int idx) {
		if (empty)
			return null;

		String t = formatter.getText(LabelKeys.tooltipTitle);
		String[] n = new String[1];
		double[] v = new double[1];
		Color[] c = new Color[2];
		c[0] = this.chart.getColor((short) 1);
		n[0] = decodeLabel("");
		v[0] = calculators[0].getData()[0].get(idx - (period - 1));
		c[1] = seriesColors[0];
		if (idx < (period - 1))
			v[0] = Double.NaN;
		return new PlotPoint(t, n, formatLabels(v, 3), c);
	}

	@Override
	public Vector getSubItems() {
		Vector v = new Vector();
		v.addElement(new ParamDescriptor(formatter.getText(LabelKeys.settingsTitle),
				new ColorProperty(chart.getColor((short) 256), true),
				new ColorProperty(seriesColors[0], true)));
		v.addAll(calculators[0].getParameters());
		return v;
	}

	@Override
	protected void paintData(Graphics2D g) {
		drawLineSeries(g, calculators[0].getData()[0], period - 1, minValue,
				maxValue, seriesColors);
	}

	@Override
	public void initColors() {
		seriesColors = new Color[1];
		seriesColors[0] = this.chart.getColor((short) 256);
	}

	/**
	 * Defaults are a period of 15 on dataset 3, then a reset event so the calculator is rebuilt or
	 * refilled with them.
	 */
	public void reset15() {
		period = 15;
		seriesIndex = 3;

		onChanged(Series.EVENT_RESET);
	}

	/**
	 * The same vector feeds the color, the period at index 0 and calculators[0].configure, so
	 * these reads follow its layout in this order.
	 */
	@Override
	public void setData(Vector v) {
		seriesColors[0] = ParamDescriptor.removeColor(v, 0);

		period = ParamDescriptor.getInt(v, 0);
		calculators[0].configure(v);

		empty = !calculators[0].isReady();
		onDataChanged();
	}

	/**
	 * A null type only clears empty and leaves the calculator alone. For any other type, empty
	 * stays true until the calculator reports ready.
	 */
	@Override
	protected void onChanged(Object type) {
		if (type == null) {
			empty = false;
			return;
		}

		empty = true;

		// Until every dataset is ready, each event builds a fresh calculator with the current
		// period instead of updating the old one.
		if (!allDatasetsReady()) {
			Dataset[] ds = { dataSource.getDataset(seriesIndex) };
			calculators = new Calculator[1];
			calculators[0] = new CyclePhase(ds, period);
		} else {
			if (type.equals(Series.EVENT_RESET)) {
				Dataset[] ds = { dataSource.getDataset(seriesIndex) };
				calculators[0].reset(ds);
			} else if (type.equals(Series.EVENT_NEW_BAR)) {
				// New-bar and update events both take the source's newest value. The first appends
				// it, and the second overwrites the last computed input.
				double[] v = { dataSource.getValue(dataSource.getSize() - 1,
						seriesIndex) };
				calculators[0].add(v);
			} else if (type.equals(Series.EVENT_UPDATE)) {
				double[] v = { dataSource.getValue(dataSource.getSize() - 1,
						seriesIndex) };
				calculators[0].replaceLast(v);
			}
		}

		empty = !calculators[0].isReady();
		onDataChanged();
	}

	@Override
	protected void drawGrid(Graphics2D g) {
		// The axis label needs the latest value, read at data index lastIndex - period, so nothing
		// is drawn when the period exceeds lastIndex.
		if (empty || (period > lastIndex))
			return;

		g.setFont(Util.mediumFont);
		double[] ds = { minValue, maxValue };

		String[] labels = formatLabels(ds, 3);
		double[] v = {calculators[0]
				.getData()[0].get(lastIndex - period)};
		double[] v1 = { v[0] };
		String[] labels1 = formatLabels(v, 3);

		super.drawPriceAxis(g, ds, labels, v1, labels1, seriesColors);
	}

	@Override
	protected int[] measureRow(Graphics2D go, int idx, int left, int right) {
		String t = formatter.getText(LabelKeys.tooltipTitle);
		String[] n = new String[1];
		double[] v = {0d};
		Color[] c = new Color[2];
		// Before the first full period, the label is drawn with value 0 and without a name or
		// colors.
		if (idx >= (period - 1)) {
			c[0] = this.chart.getColor((short) 1);
			n[0] = decodeLabel("");
			v[0] = calculators[0].getData()[0]
					.get(idx - (period - 1));
			c[1] = seriesColors[0];
		}
		return new int[] { drawSeriesLabel(go, left, right, t, n, v, c, 3) };
	}

	/**
	 * Colors and period are restored before onChanged, so any calculator it builds uses the
	 * restored period.
	 */
	@Override
	protected void restoreState(HashMap map) {
		seriesColors = toColorArray(map.get(ChartKeys.settingCode20000));
		period = ((Integer) map.get(ChartKeys.settingCode20001)).intValue();

		calculators = null;
		onChanged(Series.EVENT_RESET);
	}

	@Override
	protected HashMap buildState() {
		HashMap b = new HashMap();
		b.put(ChartKeys.settingCode20000, Arrays.asList(seriesColors));
		b.put(ChartKeys.settingCode20001, new Integer(period));
		return b;
	}

	@Override
	protected void onDataChanged() {
		// The overlay gets series 0 together with the source size, and only once the chart has
		// data.
		if (!chart.hasData())
			return;
		if (overlay != null)
			overlay.setData(calculators[0].getData()[0], null, dataSource
					.getSize());
	}

	// XORs each character with a repeating 5-character key
	private static String decodeLabel(String caller) {
		char[] a = caller.toCharArray();
		for (int i = 0, n = a.length; i < n; i++)
			a[i] = (char) (a[i] ^ ("\b0\u001fw8"
					.charAt(i % 5)));
		return new String(a);
	}
}
