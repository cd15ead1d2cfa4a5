/*
 * Draws the price bars in one of several chart styles and adds a signal from a CrossoverSignal
 * calculator over dataset 3 with fast and slow periods. onChanged creates or updates the
 * calculator from the latest quote's close. Once the calculator is ready, its fourth output
 * becomes the per-bar colorIndexes used by the base drawing methods. measureRow extends the base
 * legend with one value chosen by the sign of output 0. setData and restoreState handle the base
 * class's parameters first, then this class's colors and periods.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Vector;

public class HistogramIndicator extends BaseIndicator2 {

	private int slowPeriod;
	private int fastPeriod;

	public HistogramIndicator(ChartContext chart, int chartType) {
		super(chart, chartType);
		initColors();
		index = 21;
		// Sets the default periods 9 and 18 and runs the first calculation.
		onUpdate();
	}

	@Override
	public void onUpdate() {
		fastPeriod = 9;
		slowPeriod = 18;
		onChanged(Series.EVENT_RESET);
	}

	@Override
	public void paintData(Graphics2D g) {
		// seriesColors[8] and [9] are the up and down colors that getSubItems exposes, passed to
		// every drawing style.
		Color[] colors = new Color[] { seriesColors[1], seriesColors[8],
				seriesColors[9] };

		// Types 100 to 105 each pick a drawing style, with 102 and 103 drawing the same candles;
		// any other type draws nothing.
		switch (chartType) {
		case 100:
			drawCandlesticks(g, false, colors);
			break;

		case 101:
			drawLines(g, colors);
			break;

		case 102:
			drawCandles(g, colors);
			break;

		case 103:
			drawCandles(g, colors);
			break;

		case 104:
			drawOhlcBars(g, colors);
			break;

		case 105:
			drawArea(g, colors);
			break;

		default:
			break;
		}
	}

	@Override
	protected void drawLevelLines(Graphics2D g, double yMin, double yMax) {
	}

	@Override
	protected void onChanged(Object type) {
		// Unlike the other indicators, empty stays false here whatever the calculator's state.
		empty = false;
		if (type == null) {
			return;
		}
		Dataset base;
		if (!allDatasetsReady()) {
			base = dataSource.getDataset(3);
			calculators = new Calculator[1];
			// The constructor takes the slow period before the fast one.
			calculators[0] = new CrossoverSignal(new Dataset[] { base },
					slowPeriod, fastPeriod);
		} else {
			if (type.equals(Series.EVENT_RESET)) {
				base = dataSource.getDataset(3);
				calculators[0].reset(new Dataset[] { base });
			} else if (type.equals(Series.EVENT_NEW_BAR)) {
				// A new bar appends the latest close, while an update replaces the last entry for
				// the bar still forming.
				calculators[0].add(new double[] { dataSource.getLatestQuote()
						.getClose() });
			} else if (type.equals(Series.EVENT_UPDATE)) {
				calculators[0].replaceLast(new double[] { dataSource
						.getLatestQuote().getClose() });
			}
		}

		// colorIndexes is refreshed only when the calculator is ready; otherwise the previous
		// array is kept.
		if (calculators[0].isReady()) {
			colorIndexes = calculators[0].getData()[3].toBytes();
			onDataChanged();
		}
	}

	@Override
	protected int[] measureRow(Graphics2D g, int index, int x, int y) {
		int[] ret = super.measureRow(g, index, x, y);
		// The first bar with output is the longer period minus one; with 9 and 18 that is bar 17,
		// which maps to output 0.
		int offset = Math.max(slowPeriod, fastPeriod) - 1;
		if (index >= offset) {
			String[] lbl = new String[1];
			double[] vals = new double[1];
			Color[] colors = new Color[2];

			lbl[0] = decodeText("");
			colors[0] = chart.getColor((short) 1);
			// A non-negative output 0 shows output 1 in the up color; a negative one shows output
			// 2 in the down color.
			if (calculators[0].getData()[0].get(index - (offset)) >= 0) {
				vals[0] = (calculators[0].getData()[1].get(index
						- (offset)));
				colors[1] = seriesColors[8];
			} else {
				vals[0] = (calculators[0].getData()[2].get(index
						- (offset)));
				colors[1] = seriesColors[9];
			}
			// The extra label is drawn at the position the base row returned, and its result
			// replaces ret[0].
			ret[0] = drawSeriesLabel(g, ret[0], ret[1], 2, false, "", lbl,
					vals, colors, 3);
		}
		return ret;

	}

	@Override
	public void initColors() {
		// Ten palette entries; slots 8 and 9 (entries 96 and 97) are the up and down defaults also
		// shown in getSubItems.
		seriesColors = new Color[] { chart.getColor((short) 110),
				chart.getColor((short) 6),
				chart.getColor((short) 111),
				chart.getColor((short) 8),
				chart.getColor((short) 9),
				chart.getColor((short) 101),
				chart.getColor((short) 113),
				chart.getColor((short) 114),
				chart.getColor((short) 96),
				chart.getColor((short) 97) };

		if (popupWindow != null) {
			popupWindow.refresh();
		}
	}

	@Override
	public Vector getSubItems() {
		// Four items are appended after the base class's: up color, down color, fast period, slow
		// period, the order setData reads from slot 15.
		Vector ret = super.getSubItems();
		ret.addElement(new ParamDescriptor(formatter
				.getText(LabelKeys.upColorLabel), new ColorProperty(chart
				.getColor((short) 96), true), new ColorProperty(
				seriesColors[8], true)));
		ret.addElement(new ParamDescriptor(formatter
				.getText(LabelKeys.downColorLabel), new ColorProperty(chart
				.getColor((short) 97), true), new ColorProperty(
				seriesColors[9], true)));

		ret.addElement(new ParamDescriptor(formatter
				.getText(LabelKeys.fastPeriodLabel), new IntRange(9, 1,
				Integer.MAX_VALUE), new IntRange(fastPeriod, 1,
				Integer.MAX_VALUE)));
		ret.addElement(new ParamDescriptor(formatter
				.getText(LabelKeys.slowPeriodLabel), new IntRange(18, 1,
				Integer.MAX_VALUE), new IntRange(slowPeriod, 1,
				Integer.MAX_VALUE)));
		return ret;
	}

	@Override
	public void setData(Vector v) {
		super.setData(v);

		// setData expects the base class's parameters to fill slots 0 to 14.
		int offset = 15;

		seriesColors[8] = ParamDescriptor.getColor(v, offset);
		seriesColors[9] = ParamDescriptor.getColor(v, offset + 1);
		fastPeriod = ParamDescriptor.getInt(v, offset + 2);
		slowPeriod = ParamDescriptor.getInt(v, offset + 3);

		// drop the parameters consumed by the base class and the two colors
		for (int i = offset + 1; i >= 0; i--) {
			// The loop runs 17 times (i from 16 to 0), so the fast and slow periods end up at
			// slots 0 and 1 for configure.
			v.remove(0);
		}

		calculators[0].configure(v);
		// Cleared first so that, if the calculator is not ready, colorIndexes does not still hold
		// indexes from the earlier settings.
		colorIndexes = null;
		if (calculators[0].isReady()) {
			colorIndexes = calculators[0].getData()[3].toBytes();
			onDataChanged();
		}
	}

	@Override
	protected HashMap buildState() {
		// The base class's state is nested as one map under its own key, and restoreState unwraps
		// it from there.
		HashMap ret = new HashMap();
		ret.put(ChartKeys.settingCode20000, new Integer(fastPeriod));
		ret.put(ChartKeys.settingCode20001, new Integer(slowPeriod));
		ret.put(ChartKeys.settingCode20002, super.buildState());
		return ret;
	}

	@Override
	protected void restoreState(HashMap ret) {
		fastPeriod = ((Integer) ret.get(ChartKeys.settingCode20000)).intValue();
		slowPeriod = ((Integer) ret.get(ChartKeys.settingCode20001)).intValue();
		super.restoreState((HashMap) ret.get(ChartKeys.settingCode20002));
		// The periods and base state are restored before the calculator is cleared and reset, so
		// the new one uses them.
		calculators = null;
		onChanged(Series.EVENT_RESET);
	}

	// XOR-decodes an obfuscated string literal
	private static String decodeText(String raw) {

		// Uses the same position mod 5 XOR scheme as the other indicators, with its own five key
		// values.
		char[] text = raw.toCharArray();
		int length = text.length;

		for (int i = 0; i < length; i++) {
			char ch = text[i];
			int key;
			switch (i % 5) {

			case 0:
				key = 0x51;
				break;

			case 1:
				key = 0x46;
				break;

			case 2:
				key = 0x65;
				break;

			case 3:
				key = 14;
				break;

			default:
				key = 0x61;
				break;

			}
			text[i] = (char) (ch ^ key);
		}
		return new String(text);
	}

}
