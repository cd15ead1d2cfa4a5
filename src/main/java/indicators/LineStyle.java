/*
 * Pairs a colour with one of ten preset strokes for a plot. Widths 1 to 10 select strokes spaced
 * 0.66 apart, and getWidth maps a stroke back to its width.
 */
package indicators;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

public class LineStyle {
    private static final BasicStroke[] strokes = new BasicStroke[]{
            new BasicStroke(0.66f),
            new BasicStroke(1.32f),
            new BasicStroke(1.98f),
            new BasicStroke(2.64f),
            new BasicStroke(3.3000002f),
            new BasicStroke(3.96f),
            new BasicStroke(4.6200004f),
            new BasicStroke(5.28f),
            new BasicStroke(5.94f),
            new BasicStroke(6.6000004f)
    };
    private Color color;
    private BasicStroke stroke;

    public LineStyle(Color color, int width) {
        this.color = color;
        // width must be 1 to 10; e.g. 4 selects 2.64.
        this.stroke = strokes[width - 1];
    }

    public Color getColor() {
        return this.color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setWidth(int width) {
        this.stroke = strokes[width - 1];
    }

    public int getWidth() {
        // Divides by the 0.66 step and rounds, e.g. 2.64 gives 4, which undoes setWidth.
        return Math.round(this.stroke.getLineWidth() / 0.66f);
    }

    public Stroke getStroke() {
        return this.stroke;
    }
}
