/*
 * An arc tool with levels at 33.33, 66.66 and 100, whose settings open in a dialog owned by the
 * nearest enclosing Frame.
 */
package indicators;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;

public class FibonacciRetracement2 extends ArcLineTool {
	private MixedLayoutDialog levelDialog;

	public FibonacciRetracement2(BaseIndicator chart,int pointCount, double weight) {
		super(chart,pointCount, weight);
		arcRadii = new double[] {33.33,66.66,100.0};
	}

	@Override
	public int getTypeId() {
		return 19;
	}

	@Override
	public void setColor(Color c) {
		// The dialog is created on the first call and reused; c only sets its background.
		if (levelDialog == null) {
			Container cnt = chart;
			while (!(cnt instanceof Frame) && cnt != null) {
				cnt = cnt.getParent();
			}
			levelDialog = new MixedLayoutDialog((Frame) cnt,this,createProperties());
		}
		levelDialog.setBackground(c);
		levelDialog.setVisible(true);
	}

	@Override
	protected void initValues() {
		arcSizes = new double[] {
			33.33,66.66,100.0
		};
	}
}
