/*
 * A regression channel whose band offset is a chosen multiple of the sample standard deviation of
 * prices over the bars between the first two points. The multiple is set in the tool's settings
 * dialog.
 */
package indicators;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.util.Vector;

public class StandardDeviationChannel extends RegressionTool {
	public StandardDeviationChannel(BaseIndicator chart,int pointCount) {
		super(chart,pointCount);
	}

	@Override
	public int getTypeId() {
		return 16;
	}

	@Override
	public void setColor(Color c) {
		if (settingsDialog == null) {
			Container cnt = chart;
			while (!(cnt instanceof Frame) && cnt != null) {
				cnt = cnt.getParent();
			}
			settingsDialog = new SplitLayoutDialog((Frame) cnt,this,createProperties());
		}
		settingsDialog.setBackground(c);
		settingsDialog.setVisible(true);
	}

	@Override
	public void restoreState(Vector properties) {
		// Property indexes: 0 is the style, 1 the width, 2 the color, 3 and 4 the extend flags, 5
		// the price source, and 6 the factor appended in createProperties.
		extendLeft = ((BooleanValue) properties.elementAt(3)).booleanValue();
		extendRight = ((BooleanValue) properties.elementAt(4)).booleanValue();

		lineStyle = (Byte) ((ChoiceValue) properties.elementAt(0)).getValue();
		if (lineStyle.equals(OUTLINE_STYLE)) {
			lineWidth = ((Byte) ((ChoiceValue) properties.elementAt(1)).getValue()).intValue();
		} else {
			lineWidth = FILL_STYLE.intValue();
		}
		priceSource = (Byte) ((ChoiceValue) properties.elementAt(5)).getValue();
		colors[0] = ((ColorProperty) properties.elementAt(2)).getColor();
		deviationFactor = (Double) ((DoubleRange) properties.elementAt(6)).getValue();
		// The points are recomputed before the repaint so the new factor and price source take
		// effect.
		recomputePoints();
		chart.repaint();
	}

	@Override
	protected void computeBand(double a,double c) {
		// The window spans both point bars, inclusive, starting from the leftmost whatever their
		// order. The a and c arguments are not read.
		int count = Math.abs(barIndexes[0] - barIndexes[1]) + 1;
		int b = Math.min(barIndexes[0],barIndexes[1]);
		double sum = 0;
		for (int t = 0; t < count; t++) {
			sum += priceOf(priceSource,chart.getQuote(b + t));
		}

		double ma = sum / count;
		sum = 0;
		for (int t = 0; t < count; t++) {
			double diff = priceOf(priceSource,chart.getQuote(b + t)) - ma;
			sum += diff * diff;
		}
		// Example with prices 1, 2 and 3 and factor 2: the mean is 2, the squared deviations sum
		// to 2, dividing by 2 gives 1, so the offset is 2. A one-bar window divides 0 by 0 and
		// gives NaN.
		bandOffset = deviationFactor * Math.sqrt(sum / (count - 1)); //sample with n-1 as divisor
	}

	@Override
	protected Vector createProperties() {
		Vector v = super.createProperties();
		// The factor is limited to 0.1 through 10, with weight as its default and the current
		// factor as its value.
		v.addElement(new ParamDescriptor(Messages.getProvider().getText(LabelKeys.deviationLabel),new DoubleRange(weight,.1,10),new DoubleRange(deviationFactor,.1,10)));
		return v;
	}
}
