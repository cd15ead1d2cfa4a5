/*
 * A regression channel whose band offset is a chosen multiple of the standard error of the
 * regression line over the bars between the first two points.
 */
package indicators;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.util.Vector;

public class StandardErrorChannel extends RegressionTool {
	public StandardErrorChannel(BaseIndicator chart,int pointCount) {
		super(chart,pointCount);
	}

	@Override
	public int getTypeId() {
		return 15;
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
		// Same property order as the deviation channel: 0 is the style, 1 the width, 2 the color,
		// 3 and 4 the extend flags, 5 the price source and 6 the factor.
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
		recomputePoints();
		chart.repaint();
	}

	@Override
	protected void computeBand(double a,double b) {
		// c is the leftmost bar and t counts from it, so a is the line's value at that bar and b
		// is its change per bar.
		int c = Math.min(barIndexes[0],barIndexes[1]);
		double sum = 0;
		int count = Math.abs(barIndexes[1] - barIndexes[0]) + 1;
		for (int t = 0; t < count; t++) {
			double value = priceOf(priceSource,chart.getQuote(c + t));
			double regVal = a + b * t;
			sum += (regVal - value) * (regVal - value);
		}
		// The squared residuals are divided by count - 2. Example with a 1, b 1 and prices 1, 2
		// and 4: the line values 1, 2 and 3 leave one squared residual of 1, divided by 1, so the
		// offset equals the factor.
		double stdDeviation = Math.sqrt(sum / (count - 2));
		bandOffset = deviationFactor * stdDeviation;
	}

	@Override
	protected Vector createProperties() {
		Vector v = super.createProperties();
		// The factor is limited to 0.1 through 10, defaulting to weight.
		v.addElement(new ParamDescriptor(Messages.getProvider().getText(LabelKeys.deviationLabel),new DoubleRange(weight,.1,10),new DoubleRange(deviationFactor,.1,10)));
		return v;
	}
}
