/*
 * Fills one of two seven-point polygons at a given position, choosing the first point set for type
 * 1 and the other for any other type. The polygon is built once and moved by the difference from
 * the last drawn position, not rebuilt.
 */
package indicators;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

/**
 * Filled polygon marker that can be drawn at a given position.
 */
public class Marker {

	int xOffset = 0;
	int yOffset = 0;
	int[]     xPoints    = {0, 4, 1, 1, -1, -1, -4};
	int[]     yPoints    = {-4, 0, 0, 4, 4, 0, 0};
	int[]     altXPoints    = {0, -4, -1, -1, 1, 1, 4};
	int[]     altYPoints    = {4, 0, 0, -4, -4, 0, 0};
	private int       lastX      = 0;
	private int       lastY      = 0;
	private int       type;
	private Polygon   shape;
	double size;

	public Marker(double size, int type) {
		this.size = size;
		this.type = type;
		if (type == 1) {
			shape = new Polygon(xPoints, yPoints, 7);
		} else {
			shape = new Polygon(altXPoints, altYPoints, 7);
		}
	}

	public void draw(Graphics2D g, int x, int y, Color c) {
		g.setColor(c);
		// Polygon.translate moves the shape in place, so shifting by the offset from lastX and
		// lastY puts it at the new point.
		shape.translate(x - lastX, y - lastY);
		g.fillPolygon(shape);
		lastX = x;
		lastY = y;
	}

	public int getType() {
		return type;
	}

	public Polygon getShape() {
		return shape;
	}

	public double getSize() {
		return size;
	}

}
