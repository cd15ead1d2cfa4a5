/*
 * Plots one line that an AdaptiveMovingAverage calculator computes over two dataSource columns,
 * sourceIndex and sourceIndex2, with period set to 2 by resetDefaults. onChanged builds, resets or
 * feeds the calculator with the newest value of both columns. The row methods read output index i
 * - period + 1 for row i, so row 5 reads output 4, and rows below period - 1 show no value. No
 * grid is drawn and onDataChanged does nothing, so no overlay is updated. The sources and color go
 * through the dialog and saved state; the period does not.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class RollingCorrelation extends BaseIndicator {
	// indices of source datasets
	protected int sourceIndex = 1;
	/**
	 * Both indices go to the calculator as first and second input, in this order; each is saved as
	 * a Byte.
	 */
	protected int sourceIndex2 = 2;

	// time frame
 
	private int period;

	/**
	 * initColors comes first so seriesColors exists; resetDefaults then sets the fields and fires
	 * the first onChanged.
	 */
	public RollingCorrelation(ChartContext owner) {
		super(owner, 207);
		this.initColors();
		resetDefaults();
	}

	@Override
	public double[] getDataRange() {
		double range[] = super.getDataRange();

		// In MODE_NONE both ends become natural logarithms; 1 and 100 become 0 and about 4.6. An
		// end of 0 gives -Infinity, and a negative end gives NaN.
		if (chart.getMode() == ChartContext.MODE_NONE) {
			// logarithmic scale
			range[0] = Math.log(range[0]);
			range[1] = Math.log(range[1]);
		}

		return range;
	}

	@Override
	public PlotPoint getRowAt(int index) {
		if (empty) {
			return null;
		}
		String name = formatter.getText(LabelKeys.correlationLabel);
		String names[];
		double[] values;
		Color[] colors;

		colors = new Color[2];
		colors[0] = chart.getColor((short) 1);
		names = new String[1];
		names[0] = xorString("");

		values = new double[1];
		// Row index maps to output index minus period - 1; with period 2, row 5 reads output 4.
		values[0] = calculators[0].getData()[0].get(index - period+1);
		colors[1] = seriesColors[0];
		// Rows before the first full period report NaN.
		if (index < period - 1) {
			values[0] = Double.NaN;
		}

		return new PlotPoint(name, names, formatLabels(values, 3), colors);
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

		// Three entries in the order setData removes them: first source (default 1) and second
		// source (default 2), each among columns 0 to 3, then color (default chart color 203).
		data.addElement(new ParamDescriptor(formatter
				.getText(LabelKeys.sourceOneTitle), new ChoiceValue(choices2,
				choiceValues, 1), new ChoiceValue(choices2,
				choiceValues, sourceIndex)));
		data.addElement(new ParamDescriptor(formatter
				.getText(LabelKeys.sourceTwoTitle), new ChoiceValue(choices2,
				choiceValues, 2), new ChoiceValue(choices2,
				choiceValues, sourceIndex2)));
		data.addElement(new ParamDescriptor(
				formatter.getText(LabelKeys.correlationColorTitle), new ColorProperty(chart
						.getColor((short) 203), true),
				new ColorProperty(seriesColors[0], true)));

		return data;
	}

	@Override
	protected void paintData(Graphics2D g) {
		// Starts the series at offset period - 1, the same shift the row methods use.
		drawSeries(g, calculators[0].getData()[0], period - 1, seriesColors[0]);
	}

	@Override
	public void initColors() {
		// Resets the line to chart color 203 and refreshes an open popup.
		seriesColors = new Color[] { chart.getColor((short) 203) };

		if (popupWindow != null) {
			popupWindow.refresh();
		}
	}

	public void resetDefaults() {
		// Defaults are period 2 and sources 1 and 2; EVENT_RESET then rebuilds or resets the
		// calculator on those columns.
		period = 2;
		sourceIndex = 1;
		sourceIndex2 = 2;

		onChanged(Series.EVENT_RESET);
	}

	@Override
	public void setData(Vector data) {
		int index, index2;
		// Each value is removed from the front, so slot 0 yields the first source, then the
		// second, then the color.
		index = ParamDescriptor.removeInt(data, 0);
		index2 = ParamDescriptor.removeInt(data, 0);

		sourceIndex = index;
		sourceIndex2 = index2;
		seriesColors[0] = ParamDescriptor.removeColor(data, 0);

		// forcing reset
		onChanged(Series.EVENT_RESET);

		// The remaining vector goes to configure after the reset; empty and onDataChanged follow.
		calculators[0].configure(data);
		empty = !calculators[0].isReady();
		onDataChanged();
	}

	@Override
	protected void onChanged(Object event) {
		Dataset source, source2;

		if (event == null) {
			empty = false;
		} else {
			empty = true;

			// While datasets are not ready, a new calculator over both columns with the current
			// period replaces any previous array.
			if (!allDatasetsReady()) {
				source = dataSource.getDataset(sourceIndex);
				source2 = dataSource.getDataset(sourceIndex2);
					calculators = new Calculator[1];
					calculators[0] = new AdaptiveMovingAverage(new Dataset[] {
							source, source2 },
							period);

			} else {
				if (event.equals(Series.EVENT_RESET)) {
					source = dataSource.getDataset(sourceIndex);
					source2 = dataSource.getDataset(sourceIndex2);
					calculators[0].reset(new Dataset[] { source ,source2});
				} else if (event.equals(Series.EVENT_NEW_BAR)) {

					// Appends both columns' values for bar size - 1, in the same order as the
					// datasets.
					calculators[0]
					                          .add(new double[] {
							dataSource.getValue(dataSource
									.getSize() - 1,
									sourceIndex),
							dataSource.getValue(dataSource
									.getSize() - 1, sourceIndex2) });
				} else if (event.equals(Series.EVENT_UPDATE)) {
					// Overwrites the last pair with the same bar's updated values.
					calculators[0]
					                         .replaceLast(new double[] {
							dataSource.getValue(dataSource
									.getSize() - 1,
									sourceIndex),
							dataSource.getValue(dataSource
									.getSize() - 1, sourceIndex2) });
				}
			}

			// Readiness sets empty for any non-null event.
			empty = !calculators[0].isReady();
			onDataChanged();
		}
	}

	/**
	 * Draws no axis labels.
	 */
	@Override
	protected void drawGrid(Graphics2D g) {
	
	}

	@Override
	protected int[] measureRow(Graphics2D g, int index, int left, int right) {
		String name = formatter.getText(LabelKeys.correlationLabel);
		String[] pd;
		double[] vals;
		Color[] colors;

		colors = new Color[2];
		colors[0] = chart.getColor((short) 1);
		pd = new String[1];
		vals = new double[1];

		// Only rows from period - 1 on get a value, read at index - period + 1. Earlier rows keep
		// null text and colors and a value of 0.
		if (index >= period - 1) {
			pd[0] = "";
			vals[0] =calculators[0].getData()[0].get(index - period+1);
			colors[1] = seriesColors[0];
		}

		return new int[] { drawSeriesLabel(g, left, right, name, pd, vals,
				colors, 3) };
	}

	@Override
	protected HashMap buildState() {
		HashMap data;

		data = new HashMap();
		// The period is not saved, so restoreState leaves it as it was.
		data.put(ConfigKeys.settingCode20000, new Byte((byte) sourceIndex));
		data.put(ConfigKeys.settingCode20001, new Byte((byte) sourceIndex2));
		data.put(ConfigKeys.settingCode20002, Arrays.asList(seriesColors));

		return data;
	}

	/**
	 * Nothing is pushed to an overlay after recalculation.
	 */
	@Override
	protected void onDataChanged() {
	}

	@Override
	protected void restoreState(HashMap states) {
		// A missing key makes the unboxing throw a NullPointerException; the casts must match
		// buildState's Byte types.
		sourceIndex = ((Byte) states.get(ConfigKeys.settingCode20000)).intValue();
		sourceIndex2 = ((Byte) states.get(ConfigKeys.settingCode20001)).intValue();
		seriesColors = toColorArray(states
				.get(ConfigKeys.settingCode20002));
		calculators = null;
		onChanged(Series.EVENT_RESET);
	}
	
	/**
	 * XORs each character with one of five constants chosen by position modulo 5; applying it
	 * twice gives back the input.
	 */
	private static String xorString(String xorString) {
		char[] t = xorString.toCharArray();

		for (int i = 0, len = t.length; i < len; i++) {
			switch (i % 5) {
			case 0:
				t[i] = (char) (t[i] ^ 'R');
				break;
			case 1:
				t[i] = (char) (t[i] ^ 'P');
				break;
			case 2:
				t[i] = (char) (t[i] ^ 'G');
				break;
			case 3:
				t[i] = (char) (t[i] ^ 0x03);
				break;
			case 4:
				t[i] = (char) (t[i] ^ 0x7F);
				break;

			}
		}

		return new String(t);
	}
}
