/*
 * Fills a rectangle over the bounding box of the first four points and outlines it with nested
 * rectangles or dashed edges. Hit testing picks a handle first, then the rectangle body.
 */
package indicators;

import java.awt.Color;
import java.awt.Graphics;

public class RectangleTool extends ChannelTool {
	public RectangleTool(BaseIndicator chart,int pointCount, double weight) {
		super(chart,pointCount, weight);
	}

	@Override
	public int getTypeId() {
		return 8;
	}

	@Override
	public void paint(Graphics g) {
		int[] xs = new int[4];
		int[] ys = new int[4];
		for (int t = 0; t < 4; t++) {
			xs[t] = chart.getPixelX(barIndexes[t]);
			ys[t] = chart.valueToY(prices[t]);
		}

		// Only the extremes are used, so the order of the corners does not matter.
		int xmin = Math.min(Math.min(xs[0],xs[1]),Math.min(xs[2],xs[3]));
		int xmax = Math.max(Math.max(xs[0],xs[1]),Math.max(xs[2],xs[3]));
		int ymin = Math.min(Math.min(ys[0],ys[1]),Math.min(ys[2],ys[3]));
		int ymax = Math.max(Math.max(ys[0],ys[1]),Math.max(ys[2],ys[3]));
		Color c = g.getColor();
		g.setColor(colors[0]);
		g.fillRect(xmin,ymin,xmax - xmin,ymax - ymin);

		g.setColor(colors[1]);
		if (OUTLINE_STYLE.equals(extendMode)) {
			int ex = extendType / 2;
			// The outline style draws rectangles at offsets -(extendType / 2) through extendType /
			// 2 inclusive. extendType 3 gives three rectangles, at -1, 0 and 1, centered on the
			// edge.
			for (int t = -(extendType / 2); t < ex + 1; t++) {
				g.drawRect(xmin + t,ymin + t,xmax - xmin - 2 * t,ymax - ymin - 2 * t);
			}
		} else {
			// Other styles draw each of the four edges as dashes, passing extendType as the last
			// argument.
			LineDrawer.drawHorizontalDashes(g,ymin,xmin,xmax,6,3,extendType);
			LineDrawer.drawVerticalDashes(g,xmin,ymin,ymax,6,3,extendType);
			LineDrawer.drawHorizontalDashes(g,ymax,xmin,xmax,6,3,extendType);
			LineDrawer.drawVerticalDashes(g,xmax,ymin,ymax,6,3,extendType);
		}

		// Handles are drawn before the caller's color is restored.
		if (isSelected()) {
			drawHandles(g);
		}
		g.setColor(c);
	}

	@Override
	public int hitTestPoint(int x,int y) {
		int index;
		if ((index = findHandle(x,y)) != -1) {
			return selectedIndex = index;
		}

		int[] xs = new int[4];
		int[] ys = new int[4];
		for (int t = 0; t < 4; t++) {
			xs[t] = chart.getPixelX(barIndexes[t]);
			ys[t] = chart.valueToY(prices[t]);
		}

		int xmin = Math.min(Math.min(xs[0],xs[1]),Math.min(xs[2],xs[3]));
		int xmax = Math.max(Math.max(xs[0],xs[1]),Math.max(xs[2],xs[3]));
		int ymin = Math.min(Math.min(ys[0],ys[1]),Math.min(ys[2],ys[3]));
		int ymax = Math.max(Math.max(ys[0],ys[1]),Math.max(ys[2],ys[3]));

		// The comparisons are strict, so a point exactly on an edge is not a hit. A hit inside
		// stores the mouse bar and price in the anchor slot for a whole-tool drag.
		if ((x > xmin) && (x < xmax) && (y > ymin) && (y < ymax)) {
			barIndexes[pointCount] = chart.indexAtX(x);
			prices[pointCount] = chart.yToValue(y);
			return selectedIndex = pointCount;
		} else {
			return selectedIndex = -1;
		}
	}
}
