/*
 * Draws a Gann fan: up to nine trend lines starting at the first point, each with its own ratio of
 * bar change to price change relative to the second point. paint picks the extension direction
 * from where the second point lies and stores it in extendLeft and extendRight. It then draws
 * every visible line, and hitTestPoint reads those flags to test each line in pixels. The dialog
 * edits style, width, color and one visibility checkbox per line in a positional order that
 * restoreState reads back. saveColors and restoreColors save the visibility flags.
 */
package indicators;

import blue.util.Util;

import java.awt.Color;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * a group of trendlines interpolated between two reference points.
 */
public class GannFan extends TwoPointLineBase {
    // ratios are the x (bars) and y (price) multipliers for each line
    private int[][] ratios = new int[][] {
        {1, 8}, {1, 4}, {1, 3}, {1, 2}, {1, 1}, {2, 1}, {3, 1}, {4, 1}, {8, 1}
    };
    /**
     * One checkbox caption per ratio, in the same order; createProperties adds one visibility
     * entry per caption, so the count must match ratios.
     */
    private static String[] labels = new String[] {
        unscramble(""), unscramble(""), unscramble(""),
        unscramble(""), unscramble(""), unscramble(""),
        unscramble(""), unscramble(""), unscramble("")
    };
    /**
     * One visibility flag per ratio; the constructor turns all of them on.
     */
    private boolean[] lineVisible = new boolean[ratios.length];
    private CheckboxGridDialog dialog;

    public GannFan(BaseIndicator chart, int mouseDownX, double mouseDownY) {
        super(chart, mouseDownX, mouseDownY);
        for(int i = 0; i < lineVisible.length; i++) lineVisible[i] = true;
    }

    @Override
    public int getTypeId() {
        return 21;
    }

    @Override
    public void paint(Graphics g) {
        g.setColor(colors[0]);
        int x0 = chart.getPixelX(barIndexes[0]);
        int x1 = chart.getPixelX(barIndexes[1]);
        int y0 = chart.valueToY(prices[0]);
        int y1 = chart.valueToY(prices[1]);

        // With both points in one bar column, every ratio's end stays at x0, so all lines coincide
        // and one vertical segment is drawn; the extension direction follows the sign of y1 - y0.
        if(x1 == x0) {
            if(y1 > y0) {
                extendRight = true;
                extendLeft = false;
            }
            else {
                extendLeft = true;
                extendRight = false;
            }

            if(hasVisibleLine())
                drawSegment(g, x0, prices[0], x1, prices[1]);
        }
        else {
            // Lines extend toward the side the second point is on; hitTestPoint relies on these
            // flags as set by the last paint.
            if(x1 > x0) {
                extendRight = true;
                extendLeft = false;
            }
            else {
                extendLeft = true;
                extendRight = false;
            }

            // draw the lines
            for(int i = 0; i < ratios.length; i++) {
                if(lineVisible[i]) {
                    // Line i ends at x0 + r0*(x1 - x0) and price p0 + r1*(p1 - p0): {1, 1} passes
                    // through the second point, {2, 1} needs twice the bars for the same price
                    // move, and {1, 2} is twice as steep.
                    drawSegment(g, x0, prices[0], x0 + ratios[i][0] * (x1 - x0), prices[0] + ratios[i][1] * (prices[1] - prices[0]));
                }
            }
        }

        if( isSelected() ) {
            g.setColor(chart.getDataModel().getColor((short) 1));
            g.setFont(Util.mediumFont);
            FontMetrics fm = g.getFontMetrics();
            String s = chart.formatValue(prices[0]);
            // Each point's price is centered above its handle.
            g.drawString(s, x0 - fm.stringWidth(s) / 2, y0 - handleSize - 2);
            s = chart.formatValue(prices[1]);
            g.drawString(s, x1 - fm.stringWidth(s) / 2, y1 - handleSize - 2);
            drawHandles(g);
        }
    }

    @Override
    public int hitTestPoint(int x, int y) {
        int handle = -1;

        if( (handle = findHandle(x, y)) != -1 ) {
            return selectedIndex = handle;
        }

        computePoints(chart.getPixelX(barIndexes[0]), prices[0],
                      chart.getPixelX(barIndexes[1]), prices[1]);

        int x0 = chart.getPixelX(barIndexes[0]);
        int x1 = chart.getPixelX(barIndexes[1]);
        int y0 = chart.valueToY(prices[0]);
        int endX, endY;
        for(int i = 0; i < ratios.length; i++) {
            if(lineVisible[i]) {
                // Of the two points computePoints returns, the one on the extended side is taken
                // as the tested line's far end.
                Point[] p = computePoints(x0, prices[0], x0 + ratios[i][0] * (x1 - x0), prices[0] + ratios[i][1] * (prices[1] - prices[0]));
                if(extendRight) {
                    endX = p[1].x;
                    endY = p[1].y;
                }
                else {
                    endX = p[0].x;
                    endY = p[0].y;
                }

                // Pixel distance from (x, y) to the line through (x0, y0) and the far end, in the
                // form |a*x + b*y + c| / sqrt(a*a + b*b); the x test leaves a side unbounded only
                // where the line extends.
                if(Math.abs((y0 - endY) * x + (endX - x0) * y + (x0 * endY - endX * y0)) /
                   Math.sqrt((y0 - endY) * (y0 - endY) + (endX - x0) * (endX - x0)) <= dimensions &&
                   ( (endX - x0 == 0) || ( (extendLeft || x > Math.min(x0, endX)) && (extendRight || x < Math.max(x0, endX)) ) ) ) {
                    // A hit records the clicked bar and price in slot pointCount, after the
                    // handles.
                    barIndexes[pointCount] = chart.indexAtX(x);
                    prices[pointCount] = chart.yToValue(y);
                    return selectedIndex = pointCount;
                }
            }
        }
        selectedIndex = -1;
        return -1;
    }

    @Override
    public void setColor(Color c) {
        if(dialog == null) {
            Container parent = chart;
            while(!(parent instanceof Frame) && parent != null) {
                parent = parent.getParent();
            }
            dialog = new CheckboxGridDialog((Frame)parent, this, createProperties());
        }
        dialog.setBackground(c);
        dialog.setVisible(true);
    }

    @Override
    public void restoreState(Vector properties) {
        // Positional layout from createProperties: 0 style, 1 width, 2 color, then one visibility
        // flag per line from 3.
        lineStyle = (Byte)((ChoiceValue)properties.elementAt(0)).getValue();
        // Only solid lines take the chosen width; dashed lines use the FILL_STYLE width.
        if( lineStyle.equals(OUTLINE_STYLE) ) {
            lineWidth = ((Byte)((ChoiceValue)properties.elementAt(1)).getValue()).intValue();
        }
        else {
            lineWidth = FILL_STYLE.intValue();
        }

        colors[0] = ((ColorProperty)properties.elementAt(2)).getColor();

        int x = 3;
        for(int i = 0; i < lineVisible.length; i++) {
            lineVisible[i] = ((BooleanValue)properties.elementAt(x++)).booleanValue();
        }
        chart.repaint();
    }

    @Override
    public Vector createProperties() {
        Vector p = super.createProperties();

        Vector labels = new Vector();
        labels.addElement(settings.getText(LabelKeys.solidLine));
        labels.addElement(settings.getText(LabelKeys.dashedLine));

        Vector values = new Vector();
        values.addElement(OUTLINE_STYLE);
        values.addElement(ZERO);

        // Inserted at the front, so the first inherited entry lands at 2, where restoreState
        // expects a ColorProperty.
        p.add(0, new ParamDescriptor(settings.getText(LabelKeys.lineStyle), new ChoiceValue(labels, values,
                        0), new ChoiceValue(labels, values, lineStyle.equals(OUTLINE_STYLE) ? 0 : 1)));

        labels = new Vector();
        labels.addElement(settings.getText(LabelKeys.thinLine));
        labels.addElement(settings.getText(LabelKeys.mediumLine));
        labels.addElement(settings.getText(LabelKeys.thickLine));

        values = new Vector();
        values.addElement(FILL_STYLE);
        values.addElement(LINE_WIDTH);
        values.addElement(FIVE);
        int x = 0;
        // Picks the width choice whose byte equals lineWidth, or the first choice when none
        // matches.
        for(int i = 0; i < values.size(); i++) {
            if( lineWidth == ((Byte)values.get(i)).intValue() ) {
                x = i;
                break;
            }
        }

        p.add(1, new ParamDescriptor(settings.getText(LabelKeys.lineWidth), new ChoiceValue(labels, values, 0),
                          new ChoiceValue(labels, values, x)));

        // One checkbox per line, captioned from labels and defaulting to on.
        for(int i = 0; i < GannFan.labels.length; i++) {
            p.addElement(new ParamDescriptor(GannFan.labels[i], BooleanValue.of(true),
                                       BooleanValue.of(lineVisible[i])));
        }

        return p;
    }

    /**
     * Used only in the vertical case, where one segment stands in for all lines.
     */
    private boolean hasVisibleLine() {
        for(int i = 0; i < lineVisible.length; i++) {
            if(lineVisible[i]) return true;
        }
        return false;
    }

    @Override
    protected HashMap saveColors() {
        HashMap m = super.saveColors();
        ArrayList temp = new ArrayList();
        for(int i = 0; i < lineVisible.length; i++) {
            // Each flag is stored as a byte 1 or 0 under levelVisibility, the same key
            // FibonacciRetracement uses.
            temp.add(new Byte((byte)(lineVisible[i] ? 1 : 0)));
        }
        m.put(ConfigKeys.levelVisibility, temp);
        return m;
    }

    @Override
    public void restoreColors(HashMap m) {
        List levelVisible = (List)m.get(ConfigKeys.levelVisibility);
        // The list must hold at least as many entries as lineVisible; each index is read on its
        // own.
        for(int i = this.lineVisible.length -1; i >=0; i--) {
            this.lineVisible[i] = ((Byte)levelVisible.get(i)).intValue() == 1;
        }
        super.restoreColors(m);
    }

    // XOR-decodes a string literal with a fixed five-value key
    private static String unscramble(String s) {
        char[] chars = s.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 36;
                    break;
            }
            // XOR with the same key sequence undoes itself, so decoding twice returns the input.
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars);
    }

}
