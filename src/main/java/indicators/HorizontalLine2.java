/*
 * Draws a horizontal line at one stored price across the full plot width, either solid or dashed,
 * and when the line is selected it shows the formatted price in a filled box above or below it.
 * The line mode and thickness live in lineMode and lineDash. buildProperties turns them into
 * dialog choices, restoreState reads the edited choices back by position, and saveColors and
 * restoreColors store and reload the same two values under ConfigKeys entries. saveState records
 * the anchor bar and the price. The settings dialog is built on the first setColor call and reused
 * after that.
 */
package indicators;

import blue.util.Util;

import java.awt.Color;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class HorizontalLine2 extends DrawingTool {
	/**
	 * Line thickness passed to LineDrawer, which also widens the hit zone in hitTestPoint; it
	 * starts at FILL_STYLE's value, which buildProperties offers as the thin choice.
	 */
	protected int lineDash = FILL_STYLE.intValue();
	/**
	 * Solid drawing only when this equals OUTLINE_STYLE; any other value, such as ZERO from the
	 * dashed choice, makes paint draw dashes.
	 */
	protected Byte lineMode = OUTLINE_STYLE;

	public HorizontalLine2(BaseIndicator chart, double price) {
		super(chart, 1, 1);
		// Slot 0 holds the only price; paint, hitTestPoint and saveState read nothing else from
		// prices.
		prices[0] = price;
	}

	@Override
	public byte getKind() {
	    return 0;
	  }

	@Override
	public int getTypeId() {
		return 6;
	}

	@Override
	public void paint(Graphics graphics) {
		if (!isVisible()) return;		
		int y = chart.valueToY(prices[0]);
		// A price whose pixel row falls above the top or below the bottom of the plot draws
		// nothing, not even the selection label.
		if (y < chart.getPlotBounds().y || y > chart.getPlotBounds().y + chart.getPlotBounds().height) return;

		graphics.setColor(colors[0]);

		if (lineMode.equals(OUTLINE_STYLE)) 
			LineDrawer.drawSegment(graphics, chart.getPlotBounds().x, y, chart.getPlotBounds().x + chart.getPlotBounds().width, y, lineDash);
		else 
			LineDrawer.drawHorizontalDashes(graphics, y, chart.getPlotBounds().x, chart.getPlotBounds().x + chart.getPlotBounds().width, 6, 4, lineDash);

		if (isSelected()) {
			graphics.setFont(Util.mediumFont);
			FontMetrics fm = graphics.getFontMetrics();
			int fontHeight = fm.getMaxAscent();

			graphics.setColor(chart.getDataModel().getColor((short) 4));
			
			// The label is the formatted price placed between the results of labelText on its two
			// literals.
			String priceStr = labelText("") + chart.formatValue(prices[0]) + labelText("");
			int priceWidth = fm.stringWidth(priceStr);
			
			// The label is centred on half the plot width; for example, width 800 and a 60-pixel
			// label give x = 370.
			int x = chart.getPlotBounds().width / 2 - priceWidth / 2;

			// If a box below the line (a 3-pixel gap plus two font heights) would reach the plot
			// height, the box goes above instead. The text baseline then moves up by 3 +
			// 2*fontHeight/3, or otherwise down by 3 + 4*fontHeight/3; with fontHeight 12 that is
			// up 11 or down 19 in integer pixels.
			if (y + 3 + (2 * fontHeight) >= chart.getPlotBounds().height) {
				graphics.fillRect(x, y - 3 - (2 * fontHeight), priceWidth, 2 * fontHeight);
				if (isSelected())
					graphics.setColor(colors[0]);
				else
					graphics.setColor(chart.getDataModel().getColor((short) 7));
				graphics.drawRect(x, y - 3 - (2 * fontHeight), priceWidth, 2 * fontHeight);
				y -= (3 + (2 * fontHeight) / 3);
			} else {
				graphics.fillRect(x, y + 3, priceWidth, 2 * fontHeight);
				if (isSelected())
					graphics.setColor(colors[0]);
				else
					graphics.setColor(chart.getDataModel().getColor((short) 7));
				graphics.drawRect(x, y + 3, priceWidth, 2 * fontHeight);
				y += (3 + (4 * fontHeight) / 3);
			}

			graphics.setColor(chart.getDataModel().getColor((short) 1));
			graphics.drawString(priceStr, x, y);
		}
	}

	@Override
	public HashMap saveState() {
		HashMap map = new HashMap();
		
		map.put(ConfigKeys.typeId, new Integer(getTypeId()));
		
		ArrayList list = new ArrayList();
		// Bars before the last are saved as chart.getTimeAt of the bar; the last bar or one beyond
		// it is saved as an offset past the last bar, so with count 100, index 102 stores 3 and
		// index 99 stores 0.
		if (barIndexes[0] < chart.getCount() - 1) 
			list.add(new Long(chart.getTimeAt(barIndexes[0])));
		else
			list.add(new Long(barIndexes[0] - (chart.getCount() - 1)));
		list.add(new Double(prices[0]));
		map.put(ConfigKeys.points, list);

		// Mode, thickness and colors go into settings through saveColors, the map that
		// restoreColors later reads back.
		map.put(ConfigKeys.settings, saveColors());
				
		return map;
	}

	@Override
	public int hitTestPoint(int x, int y) {
		int lineY = chart.valueToY(prices[0]);
		// The tolerance is the larger of dimensions and lineDash, tested with strict bounds: with
		// dimensions 4 and lineDash 5, y must be within 4 pixels of the line. Only y is tested, so
		// any x on that row counts as a hit.
		if (y > lineY - Math.max(dimensions, lineDash) && y < lineY + Math.max(dimensions, lineDash)) {
			selectedIndex = 0;
			return selectedIndex;
		}
		// A miss resets selectedIndex to -1, so an earlier selection does not linger.
		selectedIndex = -1;
		return selectedIndex;
	}
	
	private SplitLayoutDialog settingsDialog;
	
	@Override
	public void setColor(Color c) {
		if (settingsDialog == null) {
			Container container = chart;
			// Walks up the parents until it reaches a Frame; container ends as null when no
			// ancestor is a Frame, and the dialog then gets a null owner.
			while(!(container instanceof Frame) && container != null) {
				container = container.getParent();
			}
			// buildProperties runs only on this first call; later calls reuse the same dialog
			// object.
			settingsDialog = new SplitLayoutDialog((Frame)container, this, buildProperties());
		}
		// c becomes the dialog's background and does not change the line; the line color changes
		// through restoreState.
		settingsDialog.setBackground(c);
		settingsDialog.setVisible(true);
	}
	
	@Override
	public void restoreState(Vector parameters) {
		// Positions follow the order in buildProperties: 0 line type, 1 thickness, 2 color.
		lineMode = (Byte)((ChoiceValue)parameters.elementAt(0)).getValue();
		// The thickness choice is kept only for solid lines; dashed mode resets lineDash to
		// FILL_STYLE's value and drops the chosen thickness.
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
		
		// Each ParamDescriptor pairs a default value with the current one; the current line type
		// gets index 1 for any mode other than OUTLINE_STYLE.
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
	
	// XORs each character with a repeating five-value key
	private static String labelText(String text) {
		char[] buffer = text.toCharArray();
		int length = buffer.length;
		for(int i = 0; i < length; i++) {
			int xorMask = 0;
			// The mask repeats every five characters, so index 5 uses the same mask as index 0;
			// running labelText twice over a string gives the input back, because XOR with the
			// same mask cancels.
			switch(i % 5) {
				case 0: xorMask = 67; break;
				case 1: xorMask = 109; break;
				case 2: xorMask = 113; break;
				case 3: xorMask = 28; break;
				default: xorMask = 48; break;				
			}
			char xorChar = 0;
			xorChar += xorMask;
			buffer[i] = (char)(buffer[i] ^ xorChar);
		}
		return new String(buffer);
	}
	
}
