/*
 * Sets a level-line tool's prices and levels from the price range between its two bars. Every
 * point slot sits at the midpoint of minMax[0] and minMax[1], and the levels step down from
 * minMax[1] in quarters of the range. The settings dialog is built from createLevelProperties on
 * the first setColor call and reused after that.
 */
package indicators;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;

public class RetracementLine extends LevelLinesBase {
	public RetracementLine(BaseIndicator chart, int count) {
		super(chart, count);
	}
	
	@Override
	public int getTypeId() { 
	    return 11;
	  }

	private SplitLayoutDialog settingsDialog;
	
	@Override
	public void setColor(Color c) {
		if (settingsDialog == null) {
			Container container = chart;
			// Walks up to the enclosing Frame, or to null if none; createLevelProperties runs only
			// when the dialog is first created.
			while(!(container instanceof Frame) && container != null) {
				container = container.getParent();
			}
			settingsDialog = new SplitLayoutDialog((Frame)container, this, createLevelProperties());
		}
		settingsDialog.setBackground(c);
		settingsDialog.setVisible(true);
	}
	
	@Override
	protected void updateLevels() {
		double[] minMax = priceRange(barIndexes[0], barIndexes[1]);
		// The midpoint equals (minMax[0] + minMax[1]) / 2; for 10 and 20 it is 15, and the point
		// loop also fills the extra slot at pointCount.
		double median = minMax[1] - (minMax[1] - minMax[0]) / 2d;
		
		// Update end points
		for(int i = 0; i <= pointCount; i++) 
			prices[i] = median;
		
		// A quarter of the range, so five levels span it exactly; for 10 and 20 the step is 2.5,
		// giving 20, 17.5, 15, 12.5, 10.
		double delta = (minMax[1] - minMax[0]) / 4d;
		// Make sure the highest value is on top
		for(int i = 0; i < levelCount; i++) 
			levelValues[i] = minMax[1] - i * delta;
	}
}
