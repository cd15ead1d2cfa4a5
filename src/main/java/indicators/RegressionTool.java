/*
 * Fits a least-squares line through one price per bar between the tool's two bar indexes and draws
 * it, plus parallel band lines at minus and plus bandOffset when that offset is positive.
 * recomputePoints does the fit, writes the end prices into prices[0] and prices[1], then passes
 * the intercept and slope to the subclass's computeBand, so each subclass only decides the band
 * width. The fit runs again when a bar index moves, when dialog edits are applied and when saved
 * settings are restored, while setPrice ignores direct edits. A click near the line or either band
 * stores the cursor's bar and price in the extra slot at pointCount.
 */
package indicators;

import blue.util.Util;

import com.ixrilio.bean.data.Quote;

import java.awt.Color;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.util.HashMap;
import java.util.Vector;

/**
 * Line fitted by least squares through the quotes between its two points,
 * optionally with a band above and below it.
 */
public abstract class RegressionTool extends TwoPointLineBase {
	/**
	 * Band half-width in price units, set by computeBand; paint draws bands only when it is above
	 * 0, and hitTestPoint skips the band checks only when it is exactly 0.
	 */
	protected double bandOffset;
	/**
	 * Saved and restored along with the settings; recomputePoints and paint here do not read it.
	 */
	protected double deviationFactor = 1d;
	protected double weight = 1d;
	/**
	 * Chooses which quote price feeds the fit, decoded by priceOf; 4, and any value outside 1 to
	 * 3, selects the close.
	 */
	protected byte priceSource = 4;

	public RegressionTool(BaseIndicator chart, int count) {
		// Starts with price 0, then the call below refits right away, so both prices come from
		// quotes and bandOffset is set before the first paint.
		super(chart, count, 0d);
		recomputePoints();
	}

	/**
	 * Computes the band around the line with intercept a and slope b.
	 * The result will be stored into the bandOffset member.
	 */
	protected abstract void computeBand(double a, double b);

	@Override
	public boolean isLocked() { return true; }
	
	@Override
	public void paint(Graphics graphics) {
		graphics.setColor(colors[0]);
		
		int x1 = chart.getPixelX(barIndexes[0]);
		int x2 = chart.getPixelX(barIndexes[1]);
		int y1 = chart.valueToY(prices[0]);
		int y2 = chart.valueToY(prices[1]);
		
		graphics.setFont(Util.mediumFont);
		FontMetrics fm = graphics.getFontMetrics();
		
		// When selected, each end price is printed above its endpoint, raised by handleSize + 2 so
		// it clears the drag handle.
		if (isSelected()) {
			String priceString = Util.formatNumber(prices[0]);
			int stringWidth = fm.stringWidth(priceString);
			graphics.setColor(chart.getDataModel().getColor((short) 1));
			graphics.drawString(priceString, x1 - stringWidth / 2, y1 - handleSize - 2);
			priceString = Util.formatNumber(prices[1]);
			stringWidth = fm.stringWidth(priceString);
			graphics.drawString(priceString, x2 - stringWidth / 2, y2 - handleSize - 2);
			graphics.setColor(colors[0]);
		}
		drawSegment(graphics, x1, prices[0], x2, prices[1]);

		// Bands are drawn only for a positive offset: first the lower line at minus bandOffset,
		// then the upper at plus bandOffset, each labelled at both ends while selected.
		if (bandOffset > 0) {
			int dy1 = chart.valueToY(prices[0] - bandOffset);
			int dy2 = chart.valueToY(prices[1] - bandOffset);
			
			if (isSelected()) {
				graphics.setColor(chart.getDataModel().getColor((short) 1));
				String priceString = Util.formatNumber(prices[0] - bandOffset);
				int stringWidth = fm.stringWidth(priceString);
				graphics.drawString(priceString, x1 - stringWidth / 2, dy1 - 2);
				priceString = Util.formatNumber(prices[1] - bandOffset);
				stringWidth = fm.stringWidth(priceString);
				graphics.drawString(priceString, x2 - stringWidth / 2, dy2 - 2);
				graphics.setColor(colors[0]);
			}
			drawSegment(graphics, x1, prices[0] - bandOffset, x2, prices[1] - bandOffset);

			dy1 = chart.valueToY(prices[0] + bandOffset);
			dy2 = chart.valueToY(prices[1] + bandOffset);
			
			if (isSelected()) {
				graphics.setColor(chart.getDataModel().getColor((short) 1));
				String priceString = Util.formatNumber(prices[0] + bandOffset);
				int stringWidth = fm.stringWidth(priceString);
				graphics.drawString(priceString, x1 - stringWidth / 2, dy1 - 2);
				priceString = Util.formatNumber(prices[1] + bandOffset);
				stringWidth = fm.stringWidth(priceString);
				graphics.drawString(priceString, x2 - stringWidth / 2, dy2 - 2);
				graphics.setColor(colors[0]);
			}
			drawSegment(graphics, x1, prices[0] + bandOffset, x2, prices[1] + bandOffset);
		}

		if (isSelected()) {
			graphics.setColor(colors[0]);

			// While selected, dashed vertical guides span the full plot height at both endpoint x
			// positions to mark the fitted range.
			int topY = chart.getPlotBounds().y;
			int gap = 3;
			int dashLen = 3;
			int bottomY = topY + chart.getPlotBounds().height;
			LineDrawer.drawVerticalLine(graphics, x1, topY, bottomY, gap, dashLen);
			LineDrawer.drawVerticalLine(graphics, x2, topY, bottomY, gap, dashLen);

			drawHandles(graphics);
		}
	}

	@Override
	public int hitTestPoint(int x, int y) {
		int result = -1;
			
		// Handles are tested first, so a click on an endpoint wins over a click on the line body.
		if ((result = findHandle(x, y)) != -1) {
			selectedIndex = result;
			return selectedIndex;
		}
		
		Point[] linePoints = computePoints(chart.getPixelX(barIndexes[0]), prices[0], chart.getPixelX(barIndexes[1]), prices[1]);
		// dx, dy and det are the coefficients of the line dx*X + dy*Y + det = 0 through both pixel
		// points. For points (0,0) and (10,0): dx=0, dy=10, det=0, and a click at (5,3) gives a
		// distance of |30|/10 = 3.
		int dx = linePoints[0].y - linePoints[1].y;
		int dy = linePoints[1].x - linePoints[0].x;
		int det = linePoints[0].x * linePoints[1].y - linePoints[1].x * linePoints[0].y;
		
		double dist = Math.abs(dx * x + dy * y + det) / Math.sqrt(dx * dx + dy * dy);
		// Accepts a click within dimensions pixels of the infinite line. For a non-vertical line
		// the click must also lie strictly between the endpoints' x, except on a side that is
		// extended; a vertical line in pixels skips the x check.
		if (dist <= dimensions 
				&& (linePoints[1].x - linePoints[0].x == 0 || ((extendLeft || x > linePoints[0].x) && (extendRight || x < linePoints[1].x)))) {
			// A body hit stores the cursor's bar and price in the extra slot pointCount and
			// returns that index, which sets it apart from the handle indexes returned above.
			barIndexes[pointCount] = chart.indexAtX(x);
			prices[pointCount] = chart.yToValue(y);
			selectedIndex = pointCount;
			return selectedIndex;
		} else if (bandOffset != 0.0) {
			linePoints = computePoints(chart.getPixelX(barIndexes[0]), prices[0] - bandOffset, chart.getPixelX(barIndexes[1]), prices[1] - bandOffset);
			dx = linePoints[0].y - linePoints[1].y;
			dy = linePoints[1].x - linePoints[0].x;
			det = linePoints[0].x * linePoints[1].y - linePoints[1].x * linePoints[0].y;
			
			dist = Math.abs(dx * x + dy * y + det) / Math.sqrt(dx * dx + dy * dy);
			if (dist <= dimensions
					&& (linePoints[1].x - linePoints[0].x == 0 || ((extendLeft || x > linePoints[0].x) && (extendRight || x < linePoints[1].x)))) {
				barIndexes[pointCount] = chart.indexAtX(x);
				prices[pointCount] = chart.yToValue(y);
				selectedIndex = pointCount;
				return selectedIndex;
			}
			linePoints = computePoints(chart.getPixelX(barIndexes[0]), prices[0] + bandOffset, chart.getPixelX(barIndexes[1]), prices[1] + bandOffset);
			dx = linePoints[0].y - linePoints[1].y;
			dy = linePoints[1].x - linePoints[0].x;
			det = linePoints[0].x * linePoints[1].y - linePoints[1].x * linePoints[0].y;
			
			dist = Math.abs(dx * x + dy * y + det) / Math.sqrt(dx * dx + dy * dy);
			if (dist <= dimensions
					&& (linePoints[1].x - linePoints[0].x == 0 || ((extendLeft || x > linePoints[0].x) && (extendRight || x < linePoints[1].x)))) {
				barIndexes[pointCount] = chart.indexAtX(x);
				prices[pointCount] = chart.yToValue(y);
				selectedIndex = pointCount;
				return selectedIndex;
			}
		}

		selectedIndex = -1;
		return selectedIndex;
	}
	
	@Override
	public void setBarIndex(int index, int barIndex) {
		// After the inherited move, the fit runs again so the end prices and the band match the
		// new range.
		super.setBarIndex(index, barIndex);
		recomputePoints();
	}

	// Prices follow from the regression and are not set directly
	@Override
	public void setPrice(int index, double price) {
	}
	
	protected SplitLayoutDialog settingsDialog;
	
	@Override
	public void setColor(Color c) {
		if (settingsDialog == null) {
			Container container = chart;
			// Walks up to the enclosing Frame, or to null if none; createProperties runs only when
			// the dialog is first created.
			while(!(container instanceof Frame) && container != null) {
				container = container.getParent();
			}
			settingsDialog = new SplitLayoutDialog((Frame)container, this, createProperties());
		}
		settingsDialog.setBackground(c);
		settingsDialog.setVisible(true);
	}
	
	@Override
	public void restoreState(Vector parameters) {
		// Positions follow the order in createProperties: 0 line type, 1 thickness, 2 color, 3
		// extendLeft, 4 extendRight, 5 price source.
		extendLeft = ((BooleanValue)(parameters.elementAt(3))).booleanValue();
		extendRight = ((BooleanValue)(parameters.elementAt(4))).booleanValue();
		lineStyle = (Byte)((ChoiceValue)parameters.elementAt(0)).getValue();
		// The thickness choice is kept only for solid lines; dashed mode resets lineWidth to
		// FILL_STYLE's value.
		if (lineStyle.equals(OUTLINE_STYLE))
			lineWidth = ((Byte)((ChoiceValue)parameters.elementAt(1)).getValue()).intValue();
		else
			lineWidth = FILL_STYLE.intValue();
		priceSource = (Byte)((ChoiceValue)parameters.elementAt(5)).getValue();
		colors[0] = ((ColorProperty)parameters.elementAt(2)).getColor();
		// Refits because the price source may have changed.
		recomputePoints();
		chart.repaint();
	}
	
	protected void recomputePoints() {
		// When both ends sit on one bar, both prices take that bar's price and the method returns
		// before computeBand, so bandOffset keeps its earlier value.
		if (barIndexes[0] == barIndexes[1]) {
			prices[0] = prices[1] = priceOf(priceSource, chart.getQuote(barIndexes[0]));
			return;
		}
		
		// Least squares fit over the distinct quotes in the range
		int count = Math.abs(barIndexes[1] - barIndexes[0]) + 1;
		int start = Math.min(barIndexes[0], barIndexes[1]);
		
		double[] y = new double[count];
		int pos = 0;
		// The first quote is always kept; a later one is kept only when chart.getQuote returns a
		// different object from the previous index (a reference comparison). Repeats of the same
		// object collapse, so pos can end below count.
		y[pos++] = priceOf(priceSource, chart.getQuote(start));
		for(int i = 1; i < y.length; i++) {
			if (chart.getQuote(start + i - 1) != chart.getQuote(start + i))
				y[pos++] = priceOf(priceSource, chart.getQuote(start + i));
		}

		// The sums run over the compacted positions i = 0 to pos-1: x1 = Σi, x2 = Σi², y1 = Σy, y2
		// = Σi·y.
		double x1 = 0, x2 = 0, y1 = 0, y2 = 0;

		for(int i = 0; i < pos; i++) {
			x1 += i;
			x2 += i * i;
			y1 += y[i];
			y2 += i * y[i];
		}
		// The normal equations give intercept a at position 0 and slope b per position. For y = 1,
		// 2, 3: pos 3, x1=3, x2=5, y1=6, y2=8, denominator 15-9=6, so a=(30-24)/6=1 and
		// b=(24-18)/6=1.
		double a = (y1 * x2 - x1 * y2) / (pos * x2 - x1 * x1);
		double b = (pos * y2 - x1 * y1) / (pos * x2 - x1 * x1);		
		
		// The earlier bar gets a and the later bar gets a + (pos-1)*b, whichever of the two
		// indexes is later; in the example above the later end is 1 + 2*1 = 3.
		prices[0] = prices[1] = a;
		if (barIndexes[0] < barIndexes[1]) {
			prices[1] = a + (pos - 1) * b;
		} else {
			prices[0] = a + (pos - 1) * b;
		}
		
		// The band is computed from the same a and b, with positions counted from the earlier bar.
		computeBand(a, b);
	}

	@Override
	protected Vector createProperties() {
		Vector properties = new Vector();

		Vector displayStrings = new Vector();
		displayStrings.addElement(settings.getText(LabelKeys.solidLine));
		displayStrings.addElement(settings.getText(LabelKeys.dashedLine));
		
		Vector displayValues = new Vector();
		displayValues.addElement(OUTLINE_STYLE);
		displayValues.addElement(ZERO);
		
		// The order of the elements added here sets the positions that restoreState reads.
		properties.addElement(new ParamDescriptor(settings.getText(LabelKeys.lineType), 
				new ChoiceValue(displayStrings, displayValues, 0), 
				new ChoiceValue(displayStrings, displayValues, lineStyle.equals(OUTLINE_STYLE) ? 0 : 1)));

		Vector styleStrings = new Vector();
		styleStrings.addElement(settings.getText(LabelKeys.thinLine));
		styleStrings.addElement(settings.getText(LabelKeys.mediumLine));
		styleStrings.addElement(settings.getText(LabelKeys.thickLine));
		
		Vector styleValues = new Vector();
		styleValues.addElement(FILL_STYLE);
		styleValues.addElement(LINE_WIDTH);
		styleValues.addElement(FIVE);
		
		// If lineWidth matches none of the three thickness values, the dialog shows the thin
		// choice.
		int index = 0;
		for(int i = 0; i < styleValues.size(); i++) {
			if (lineWidth == ((Byte)styleValues.get(i)).intValue()) {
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
		
		properties.addElement(new ParamDescriptor(settings.getText(LabelKeys.extendLeft), BooleanValue.of(false), BooleanValue.of(extendLeft)));
		properties.addElement(new ParamDescriptor(settings.getText(LabelKeys.extendRight), BooleanValue.of(false), BooleanValue.of(extendRight)));

		Vector priceStrings = new Vector();
		priceStrings.addElement(settings.getText(LabelKeys.open));
		priceStrings.addElement(settings.getText(LabelKeys.high));
		priceStrings.addElement(settings.getText(LabelKeys.low));
		priceStrings.addElement(settings.getText(LabelKeys.close));
		
		Vector priceValues = new Vector();
		// The values 1 to 4 match the cases in priceOf: open, high, low, close.
		priceValues.addElement(new Byte((byte) 1));
		priceValues.addElement(new Byte((byte) 2));
		priceValues.addElement(new Byte((byte) 3));
		priceValues.addElement(new Byte((byte) 4));

		// The price-source choice falls back to index 3 (close) when priceSource matches none of
		// the values.
		index = 3;
		for(int i = 0; i < priceValues.size(); i++) {
			if (priceSource == ((Byte)priceValues.get(i)).byteValue()) {
				index = i;
				break;
			}
		}
		properties.addElement(new ParamDescriptor(settings.getText(LabelKeys.priceSource), 
				new ChoiceValue(priceStrings, priceValues, 3), 
				new ChoiceValue(priceStrings, priceValues, index)));

		return properties;
	}
	
	protected double priceOf(byte priceSource, Quote bar) {
		switch(priceSource) {
		case 1: return bar.getOpen();
		case 2: return bar.getHigh();
		case 3: return bar.getLow();
		default: return bar.getClose();
		}
	}

	@Override
	protected HashMap saveColors() {
		HashMap retval = super.saveColors();
		// Stored next to the inherited color settings, so restoreColors can read both back.
		retval.put(ConfigKeys.priceSource, new Byte(priceSource));		
		retval.put(ConfigKeys.deviationFactor, new Double(deviationFactor));		
		
		return retval;
	}

	@Override
	public void restoreColors(HashMap colors) {
		// Reads the keys saveColors writes; a missing entry makes byteValue or doubleValue throw
		// NullPointerException. The refit runs before the inherited restore.
		priceSource = ((Byte)colors.get(ConfigKeys.priceSource)).byteValue();
		deviationFactor = ((Double)colors.get(ConfigKeys.deviationFactor)).doubleValue();
		recomputePoints();
		super.restoreColors(colors);
	}
	
}
