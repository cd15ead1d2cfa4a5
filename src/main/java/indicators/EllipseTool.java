/*
 * Fills an ellipse inside the bounding box of the tool's first four points and outlines it with
 * concentric ovals or a dotted arc. Hit testing picks a handle first, then the ellipse body.
 */
package indicators;

import java.awt.Color;
import java.awt.Graphics;

public class EllipseTool extends ChannelTool {
        /**
         * Passed as the radius argument of LineDrawer.drawDottedArc.
         */
        private int radius = 10;

        public EllipseTool(BaseIndicator chart,int pointCount, double weight) {
                super(chart,pointCount, weight);
        }

        @Override
        public int getTypeId() {
                return 9;
        }

        @Override
        public void paint(Graphics g) {
                // Only the first four points are read. The ellipse fills their bounding box, so
                // the order of the points does not matter.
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

                // The caller's color is saved here and put back before the handles are drawn.
                Color c = g.getColor();
                g.setColor(colors[0]);
                g.fillOval(xmin,ymin,xmax - xmin,ymax - ymin);

                g.setColor(colors[1]);

                // With the outline style, t runs from -(extendType / 2) to extendType - 1 and each
                // oval is inset by t pixels. extendType 3 gives four ovals, at offsets -1 to 2.
                if (OUTLINE_STYLE.equals(extendMode)) {
                        for (int t = -(extendType / 2); t < extendType; t++) {
                                g.drawOval(xmin + t,ymin + t,xmax - xmin - 2 * t,ymax - ymin - 2 * t);
                        }
                } else {
                        // Any other style draws one dotted arc over the full 360 degrees.
                        LineDrawer.drawDottedArc(g,xmin,ymin,xmax - xmin,ymax - ymin,radius,0,360);
                }

                g.setColor(c);
                if (isSelected()) {
                        drawHandles(g);
                }
        }

        @Override
        public int hitTestPoint(int x,int y) {
                int index;
                // Handles are checked before the body, so a click on a point picks that point.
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
                // a and b are integer semi-axes, so an odd width or height rounds down.
                int a = (xmax - xmin) / 2;
                int b = (ymax - ymin) / 2;
                int midX = xmin + a;
                int midY = ymin + b;

                // Inside test of the ellipse equation: (x - midX) squared over a squared, plus (y
                // - midY) squared over b squared, must be under 1. If a or b is 0 the division
                // gives infinity or NaN and the test fails, so a flat ellipse can only be picked
                // by its handles.
                if ((((double)(x - midX) * (x - midX) / (a * a) + (double)((y - midY) * (y - midY)) / (b * b)) < 1)) {
                        // The anchor slot records the bar and price under the mouse, the reference
                        // that a later whole-tool drag measures from.
                        barIndexes[pointCount] = chart.indexAtX(x);
                        prices[pointCount] = chart.yToValue(y);
                        return selectedIndex = pointCount;
                } else {
                        return selectedIndex = -1;
                }
        }
}
