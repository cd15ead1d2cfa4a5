/*
 * Indicator panel that plots a RateOfChange over one price component, chosen by smoothing, with a
 * single period. It follows the same cycle as the other indicator panels: onChanged creates or
 * feeds the calculator, setData and restoreState load parameters and then reset, and output index
 * i belongs to bar i + period. The axis marks the minimum, zero and the maximum.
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

public class SmoothedChart extends BaseIndicator {
	protected int smoothing = 3;
	private int period;

	public SmoothedChart(ChartContext parent) {
		super(parent, 13);
		
		initColors();
		setDefaults();
	}

	@Override
	public double[] getDataRange() {
		return super.getDataRange();
	}

	public void setDefaults() {
		period = 6;
		smoothing = 3;

		onChanged(Series.EVENT_RESET);
	}

	@Override
	protected void onDataChanged() {
			if (chart.hasData()) {
				if (overlay != null) {
					overlay.setData(calculators[0].getData()[0],
						null, dataSource.getSize());
				}
			} else {
				return;
			}
	}
	
	@Override
	protected void onChanged(Object o) {
		if (o == null) {
			empty = false;
			return;
		}
		
		empty = true;

		if (!allDatasetsReady()) {
			Dataset dataset = dataSource.getDataset(smoothing);

			calculators = new Calculator[1];
			// The calculator is built over the selected component with the current period.
			calculators[0] = new RateOfChange(
				new Dataset[] { dataset },
				period);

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
		// No axis until lastIndex exceeds period; the marker reads output index lastIndex - period
		// - 1, the value for bar lastIndex - 1.
		if (period > lastIndex - 1) {
			return;
		}
		
		g.setFont(Util.mediumFont);
		
		double[] values = { minValue, 0.0d, maxValue };
		String[] labels = null;

		String[] formattedLabels = null;
		labels = formatLabels(values, 3);

		double[] markerValues = new double[1];
		markerValues[0] = calculators[0].getData()[0].get(lastIndex - period - 1);

		String[] markerLabels = formatLabels(markerValues, 3);
		super.drawPriceAxis(g, values, labels, markerValues, markerLabels,
			seriesColors);
	}
	
	@Override
	protected int[] measureRow(Graphics2D g, int position, int x, int y) {
		String name = formatter.getText(LabelKeys.smoothedTitle);

		String[] names = new String[1];
		double[] values = new double[1];
		String[] strs = null;

		Color[] colors = new Color[2];

		// The first color is set for every bar, but the value and series color only once position
		// reaches period.
		colors[0] = chart.getColor((short) 1);

		if (position >= period) {
			names[0] = xorText("");
			values[0] = calculators[0].getData()[0].get(position - period);
			colors[1] = seriesColors[0];
		}

		return new int[] {
			drawSeriesLabel(g, x, y, name, names, values, colors, 3)
		};
	}

	@Override
	protected void paintData(Graphics2D g) {
		// period is passed as the starting shift so output index 0 is drawn at bar period.
		drawLineSeries(g, calculators[0].getData()[0], period,
			minValue, maxValue,
			seriesColors);
	}
	
	@Override
	public void initColors() {
		seriesColors = new Color[] {
			chart.getColor((short) 37)
		};

		if (popupWindow != null) {
			popupWindow.refresh();
		}
	}
	
	@Override
	public void setData(Vector vector) {
		period = ParamDescriptor.getInt(vector, 0);
		// Removing the source descriptor at index 1 moves the color descriptor to index 1, which
		// leaves only the period descriptor for configure.
		smoothing = ParamDescriptor.removeInt(vector, 1);
		seriesColors[0] = ParamDescriptor.removeColor(vector, 1);

		onChanged(Series.EVENT_RESET);

		calculators[0].configure(vector);

		empty = !calculators[0].isReady();
		onDataChanged();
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

		vector2.addElement(new ParamDescriptor(formatter.getText(LabelKeys.period),
			                                   new IntRange(6, 1, 2147483647),
											   new IntRange(period, 1, 2147483647)));
		vector2.addElement(new ParamDescriptor(formatter.getText(LabelKeys.priceSource),
			                                   new ChoiceValue(vector, vector1, 3),
											   new ChoiceValue(vector, vector1, smoothing)));
		vector2.addElement(new ParamDescriptor(formatter.getText(LabelKeys.smoothedLineColor),
			                                   new ColorProperty(chart.getColor((short) 37), true),
											   new ColorProperty(seriesColors[0], true)));
		
		return vector2;
	}

	@Override
	protected HashMap buildState() {
		HashMap map = new HashMap();
		map.put(ChartKeys.settingCode20000, new Integer(period));
		map.put(ChartKeys.settingCode20001, new Byte((byte)smoothing));
		
		map.put(ChartKeys.settingCode20002, Arrays.asList(seriesColors));
		
		return map;
	}

	@Override
	protected void restoreState(HashMap map) {
		period = ((Integer)map.get(ChartKeys.settingCode20000)).intValue();
		// Expects an Integer period and a Byte source, as buildState writes them; another type or
		// a missing key throws.
		smoothing = ((Byte)map.get(ChartKeys.settingCode20001)).intValue();
		
		seriesColors = toColorArray(map.get(ChartKeys.settingCode20002));
			
		calculators = null;
		onChanged(Series.EVENT_RESET);
	}

	@Override
	public PlotPoint getRowAt(int position) {
		if (empty) {
			return null;
		}
		
		String name = formatter.getText(LabelKeys.smoothedTitle);
		String[] names = new String[1];

		double[] values = new double[1];
		String[] strs = null;

		Color[] colors = new Color[2];

		colors[0] = chart.getColor((short) 1);
		colors[1] = seriesColors[0];
		names[0] = xorText("");
		
		// The bounds check comes before the read, so bars before period show NaN without touching
		// the calculator.
		if (position >= period) {
			values[0] = calculators[0].getData()[0].get(position - period);
		} else {
			values[0] = Double.NaN;
		}

		strs = formatLabels(values, 3);

		return new PlotPoint(name, names, strs, colors);
	}
	
	private static String xorText(String s) {
		// Same XOR scheme as in OscillatorChart, but with a different five-character key, so
		// results from the two classes do not match.
		final char[] key = new char[] { 119, 78, 18, 63, 46 };
		int i = 0;

		char[] c = s.toCharArray();

		for (char x : c) {
			c[i] ^= key[i % key.length];
			i++;
		}

		return new String(c);
	}
}
