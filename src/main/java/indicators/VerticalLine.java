/*
 * Draws a vertical line at one bar index across the full plot height, either solid or dashed, and
 * hit-tests clicks by horizontal distance only. The line mode and thickness live in lineMode and
 * lineDash. buildProperties turns them into dialog choices, restoreState reads the edited choices
 * back by position, and saveColors and restoreColors store and reload them under ConfigKeys
 * entries. saveState records the bar and the price. The settings dialog is built on the first
 * setColor call and reused after that.
 */
package indicators;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class VerticalLine extends DrawingTool {
	/**
	 * Solid drawing only when this equals OUTLINE_STYLE; the dashed choice stores ZERO and draws
	 * dashes.
	 */
	private Byte lineMode = OUTLINE_STYLE;
	/**
	 * Thickness passed to LineDrawer, which also widens the hit zone in hitTestPoint.
	 */
	private int lineDash = FILL_STYLE.intValue();

	public VerticalLine(BaseIndicator chart, int barIndex) {
		super(chart, 1, 1);
		setBarIndex(0, barIndex);
	}

	@Override
	public byte getKind() {
	    return 1;
	  }

	@Override
	public int getTypeId() {
		return 7;
	}

	@Override
	public void paint(Graphics graphics) {
		if (!isVisible()) return;
		
		int x = chart.getPixelX(barIndexes[0]);
		// A bar whose pixel column falls left or right of the plot draws nothing.
		if (x < chart.getPlotBounds().x || x > chart.getPlotBounds().x + chart.getPlotBounds().width) return;

		graphics.setColor(colors[0]);

		// The solid line spans the plot's top to bottom edge; dashed mode draws the same span with
		// LineDrawer's dashes and the same thickness.
		if (OUTLINE_STYLE.equals(lineMode)) 
			LineDrawer.drawSegment(graphics, x, chart.getPlotBounds().y, x, chart.getPlotBounds().y + chart.getPlotBounds().height, lineDash);
		else 
			LineDrawer.drawVerticalDashes(graphics, x, chart.getPlotBounds().y, chart.getPlotBounds().y + chart.getPlotBounds().height, 6, 4, lineDash);

	}

	@Override
	public HashMap saveState() {
		HashMap map = new HashMap();
		
		map.put(ConfigKeys.typeId, new Integer(getTypeId()));
		
		ArrayList list = new ArrayList();
		// Bars before the last are saved as chart.getTimeAt of the bar; the last bar or one beyond
		// it is saved as an offset past the last bar, so with count 100, index 102 stores 3.
		if (barIndexes[0] < chart.getCount() - 1) 
			list.add(new Long(chart.getTimeAt(barIndexes[0])));
		else
			list.add(new Long(barIndexes[0] - (chart.getCount() - 1)));
		list.add(new Double(prices[0]));
		map.put(ConfigKeys.points, list);

		map.put(ConfigKeys.settings, saveColors());
		
		return map;
	}
	
	@Override
	public int hitTestPoint(int x, int y) {
		int lineX = chart.getPixelX(barIndexes[0]);
		// The tolerance is the larger of lineDash and dimensions, tested with strict bounds, so
		// with both at most 4 a click must be within 3 pixels horizontally. Only x is tested, so
		// any y in that column counts as a hit.
		if (x > lineX - Math.max(lineDash, dimensions) && x < lineX + Math.max(lineDash, dimensions)) {
			selectedIndex = 0;
			return selectedIndex;
		}
		selectedIndex = -1;
		return selectedIndex;
	}
	
	private SplitLayoutDialog settingsDialog;
	
	@Override
	public void setColor(Color c) {
		if (settingsDialog == null) {
			Container container = chart;
			// Walks up to the enclosing Frame, or to null if none; buildProperties runs only when
			// the dialog is first created.
			while(!(container instanceof Frame) && container != null) {
				container = container.getParent();
			}
			settingsDialog = new SplitLayoutDialog((Frame)container, this, buildProperties());
		}
		settingsDialog.setBackground(c);
		settingsDialog.setVisible(true);
	}
	
	@Override
	public void restoreState(Vector parameters) {
		// Positions follow the order in buildProperties: 0 line type, 1 thickness, 2 color.
		lineMode = (Byte)((ChoiceValue)parameters.elementAt(0)).getValue();
		// The thickness choice is kept only for solid lines; dashed mode resets lineDash to
		// FILL_STYLE's value.
		if (OUTLINE_STYLE.equals(lineMode))
			lineDash = ((Byte)((ChoiceValue)parameters.elementAt(1)).getValue()).intValue();
		else
			lineDash = FILL_STYLE.intValue();
		colors[0] = ((ColorProperty)parameters.elementAt(2)).getColor();
		chart.repaint();
	}

	public Vector buildProperties() {
		Vector properties = new Vector();

		Vector displayStrings = new Vector();
		displayStrings.addElement(settings.getText(LabelKeys.solidLine));
		displayStrings.addElement(settings.getText(LabelKeys.dashedLine));
		
		Vector displayValues = new Vector();
		displayValues.addElement(OUTLINE_STYLE);
		displayValues.addElement(ZERO);
		
		properties.addElement(new ParamDescriptor(settings.getText(LabelKeys.lineType), 
				new ChoiceValue(displayStrings, displayValues, 0), 
				new ChoiceValue(displayStrings, displayValues, lineMode.equals(OUTLINE_STYLE) ? 0 : 1)));

		Vector styleStrings = new Vector();
		styleStrings.addElement(settings.getText(LabelKeys.thinLine));
		styleStrings.addElement(settings.getText(LabelKeys.mediumLine));
		styleStrings.addElement(settings.getText(LabelKeys.thickLine));
		
		Vector styleValues = new Vector();
		styleValues.addElement(FILL_STYLE);
		styleValues.addElement(LINE_WIDTH);
		styleValues.addElement(FIVE);
		
		// If lineDash matches none of the three thickness values, the dialog shows the thin choice
		// at index 0.
		int index = 0;
		for(int i = 0; i < styleValues.size(); i++) {
			if (lineDash == ((Byte)styleValues.get(i)).intValue()) {
				index = i;
				break;
			}
		}
		properties.addElement(new ParamDescriptor(settings.getText(LabelKeys.lineWidth), 
				new ChoiceValue(styleStrings, styleValues, 0), 
				new ChoiceValue(styleStrings, styleValues, index)));

		properties.addElement(new ParamDescriptor(settings.getText(LabelKeys.color), 
				new ColorProperty(DEFAULT_COLOR, true), 
				new ColorProperty(colors[0], true)));
		
		return properties;
	}
	
	@Override
	public void restoreColors(HashMap colors) {
		// Reads the keys that saveColors writes, before the inherited colors; a missing lineWidth
		// entry makes intValue throw NullPointerException.
		lineDash = ((Byte)colors.get(ConfigKeys.lineWidth)).intValue();
		lineMode = (Byte)colors.get(ConfigKeys.lineStyle);
		super.restoreColors(colors);
	}

	@Override
	protected HashMap saveColors() {
		HashMap retval = super.saveColors();
		// lineDash is stored narrowed to a byte, which matches the Byte cast in restoreColors.
		retval.put(ConfigKeys.lineWidth, new Byte((byte)lineDash));		
		retval.put(ConfigKeys.lineStyle, lineMode);		
		return retval;
	}

}
