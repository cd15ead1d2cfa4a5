/*
 * Plots one line from an OnBalanceVolume calculator fed the fixed dataSource columns 3 and 4,
 * which onChanged names close and volume. onChanged builds the calculator on first use and resets
 * it on EVENT_RESET. It feeds the calculator the latest quote's close and volume on EVENT_NEW_BAR
 * (append) or on EVENT_UPDATE (replace last). Then empty follows readiness and the overlay
 * receives the output series. Only the line color goes through the dialog and saved state; nothing
 * else can be changed.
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

public class PriceVolumeIndicator extends BaseIndicator {

	public PriceVolumeIndicator(ChartContext owner) {
		super(owner, 3);
		initColors();
		// Called directly after initColors so the calculator exists before any drawing call.
		onChanged(Series.EVENT_RESET);
	}

	@Override
	public double[] getDataRange() {
		return super.getDataRange();
	}

	@Override
	protected int[] measureRow(Graphics2D g, int index, int left, int right) {
		String name = formatter.getText(LabelKeys.valueLabel);
		String[] pd;
		double[] vals;
		Color[] colors;

		colors = new Color[2];
		colors[0] = chart.getColor((short) 1);
		pd = new String[1];
		pd[0] = "";
		vals = new double[1];
		// No empty check or start offset here, so every row reads the output at index.
		vals[0] = calculators[0].getData()[0].get(index);
		colors[1] = seriesColors[0];

		return new int[] { drawSeriesLabel(g, left, right, name, pd, vals,
				colors, 3) };
	}

	@Override
	protected void drawGrid(Graphics2D g) {
		// no previous bar to label
		if (1 > lastIndex) {
			return;
		}

		g.setFont(Util.mediumFont);

		double[] previousValues;
		String[] previousStringValues;
		double values[] = new double[] { 

																		minValue, maxValue,
		};
		String stringValues[] = null;
		String[] trends = null;

		// Only min and max are labelled, with 0 decimals, plus the value at lastIndex - 1.
		stringValues = formatLabels(values, 0);

		previousValues = new double[1];
		previousValues[0] =calculators[0]
				.getData()[0].get(lastIndex - 1);
		previousStringValues = formatLabels(previousValues, 0);
		super.drawPriceAxis(g, values, stringValues, previousValues,
				previousStringValues, seriesColors);
	}

	@Override
	protected void paintData(Graphics2D g) {
		// Plots the whole output from offset 0, scaled between minValue and maxValue.
		drawLineSeries(g, calculators[0].getData()[0], 0, minValue, maxValue,
				seriesColors);
	}

	@Override
	public void initColors() {
		// Resets the line to chart color 19 and refreshes an open popup.
		seriesColors = new Color[] { chart.getColor((short) 19) };

		if (popupWindow != null) {
			popupWindow.refresh();
		}
	}

	@Override
	public void setData(Vector data) {
		int index = 0;

		// Only the color is read, from slot 0. No reset follows because the color takes no part in
		// the calculation.
		seriesColors[0] = ParamDescriptor.getColor(data, index++);
	}

	@Override
	public Vector getSubItems() {
		Vector data;

		data = new Vector();
		// A single color entry with default chart color 19; it must stay first for setData.
		data.addElement(new ParamDescriptor(formatter
				.getText(LabelKeys.priceVolumeTitle), new ColorProperty(chart
				.getColor((short) 19), true), new ColorProperty(
				seriesColors[0], true)));

		return data;
	}

	@Override
	protected HashMap buildState() {
		HashMap data;

		data = new HashMap();
		// Saves only the colors, under the key restoreState reads.
		data.put(ConfigKeys.settingCode20000, Arrays
				.asList(seriesColors));

		return data;
	}

	@Override
	protected void onDataChanged() {
		// Does nothing without chart data. With data, it hands the output series and bar count to
		// the overlay.
		if (!chart.hasData()) {
			return;
		}

		if (overlay != null) {
			overlay.setData(calculators[0].getData()[0],
					null, dataSource.getSize());
		}
	}

	@Override
	protected void restoreState(HashMap states) {
		// Only colors are restored; the calculator keeps its data because it has no settings to
		// change.
		seriesColors = toColorArray(states
				.get(ConfigKeys.settingCode20000));
	}

	@Override
	protected void onChanged(Object event) {
		Dataset close, volume;

		if (event == null) {
			empty = false;
		} else {
			empty = true;

			if (!allDatasetsReady()) {
				// Columns 3 and 4 are fixed, and they are passed as a two-element array in this
				// order.
				close = dataSource.getDataset(3);
				volume = dataSource.getDataset(4);
					calculators = new Calculator[1];
					calculators[0] = new OnBalanceVolume( new Dataset[] {
							close,volume
					});

			} else {
				if (event.equals(Series.EVENT_RESET)) {
					close = dataSource.getDataset(3);
					volume = dataSource.getDataset(4);
					calculators[0].reset(new Dataset[] { close ,volume});
				} else if (event.equals(Series.EVENT_NEW_BAR)) {
					// New values come from the latest quote rather than dataSource.getValue, in
					// the same close-then-volume order as the datasets.
					Quote q=dataSource.getLatestQuote();
					calculators[0].add(new double[] {
							q.getClose(), q.getVolume()
					});
				} else if (event.equals(Series.EVENT_UPDATE)) {
					// Replaces the calculator's last pair with the latest quote's updated close
					// and volume.
					Quote q=dataSource.getLatestQuote();
					calculators[0].replaceLast(new double[] {
							q.getClose(),q.getVolume()
					});
				}
			}

			empty = !calculators[0].isReady();

			onDataChanged();
		}
	}
	
	@Override
	public PlotPoint getRowAt(int index) {
		// Returns null while not ready. Otherwise it formats the value at index with 3 decimals;
		// no leading rows are masked.
		if (empty) {
			return null;
		}
		
		String name = formatter.getText(LabelKeys.valueLabel);
		String names[];
		double[] values;
		Color[] colors;

		colors = new Color[2];
		colors[0] = chart.getColor((short) 1);
		names = new String[1];
		names[0] = xorString("");

		values = new double[1];
		values[0] = calculators[0].getData()[0].get(index);
		colors[1] = seriesColors[0];
		

		return new PlotPoint(name, names, formatLabels(values, 3), colors);
	}
	
	/**
	 * XORs each character with one of five constants chosen by position modulo 5; running it twice
	 * restores the input.
	 */
	private static String xorString(String xorString) {
		char[] t = xorString.toCharArray();

		for (int i = 0, len = t.length; i < len; i++) {
			switch (i % 5) {
			case 0:
				t[i] = (char) (t[i] ^ 0x26);
				break;
			case 1:
				t[i] = (char) (t[i] ^ 0x7F);
				break;
			case 2:
				t[i] = (char) (t[i] ^ 0x60);
				break;
			case 3:
				t[i] = (char) (t[i] ^ 0x06);
				break;
			case 4:
				t[i] = (char) (t[i] ^ 0x3E);
				break;

			}
		}

		return new String(t);
	}
}
