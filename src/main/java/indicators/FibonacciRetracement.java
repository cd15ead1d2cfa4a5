/*
 * Draws Fibonacci retracement levels between two chart points and lets the user hit-test, edit and
 * save them. paint orders the two points left to right. It then draws each visible level as a
 * horizontal line from the right point to the plot's right edge, labelled with price and
 * percentage, and adds a trend line and vertical connector while the tool is selected.
 * hitTestPoint repeats the same ordering and level interpolation in pixels to decide whether a
 * handle, level, connector or trend line was hit. createProperties and restoreState share one
 * positional property layout, while saveColors and restoreColors save levels, visibility and
 * extendLines through a map.
 */
package indicators;

import blue.util.Util;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * a group of horizontal lines (with labels) interpolated between
 * the selected points.
 */
public class FibonacciRetracement extends TwoPointLineBase {
    /**
     * Defaults shown in the settings dialog; createProperties pairs entry i with levels[i] and
     * fibLevelVisibleDefaults[i], so all three arrays must keep the same length.
     */
    private static double[] fibLevels =
        new double[] {0, 23.6, 38.2, 50, 61.8, 100, 161.8, 261.8, 423.6};
    /**
     * Default visibility per level in the dialog: the first six on and the three beyond 100 off,
     * the same split the constructor applies.
     */
    private static boolean[] fibLevelVisibleDefaults =
        new boolean[] {true, true, true, true, true, true, false, false, false};
    /**
     * Editable percentages: level p sits p percent of the way from the right-hand point's price
     * toward the left-hand one, so values above 100 project past the left point.
     */
    private double[] levels = new double[] {0, 23.6, 38.2, 50, 61.8, 100, 161.8, 261.8, 423.6};
    private boolean[] levelVisible;
    /**
     * Starts true so a new tool draws its trend line and answers handle hits; restoreColors clears
     * it, and hitTestPoint clears it on a miss unless extendLines is set.
     */
    private boolean selected = true;
    private boolean extendLines;
    /**
     * Created on the first setColor call and reused afterwards.
     */
    private MixedLayoutDialog dialog;

    public FibonacciRetracement(BaseIndicator chart, int mouseDownX, double mouseDownY) {
        super(chart, mouseDownX, mouseDownY);
        extendLeft = extendRight = false;
        // One flag per level; only the first six (0 through 100) start visible.
        levelVisible = new boolean[levels.length];
        for(int i = 0; i < levelVisible.length; i++) {
            if( i < 6) levelVisible[i] = true;
            else levelVisible[i] = false;
        }
    }

    @Override
    public int getTypeId() {
        return 4;
    }

    @Override
    public void paint(Graphics g) {
        int x0 = chart.getPixelX(barIndexes[0]);
        int x1 = chart.getPixelX(barIndexes[1]);
        int y0 = chart.valueToY(prices[0]);
        int y1 = chart.valueToY(prices[1]);
        // The price anchors come from the right-hand point; the swap below keeps that true when
        // the second point lies left of the first.
        double base = prices[1];
        double length = prices[1] - prices[0];

        if(x1 < x0) {
            // swap
            int dummy = x0;
            x0 = x1;
            x1 = dummy;

            dummy = y0;
            y0 = y1;
            y1 = dummy;

            base = prices[0];
            length = prices[0] - prices[1];
        }

        Rectangle plotBounds = chart.getPlotBounds();
        g.setColor(colors[0]);
        g.setFont(Util.mediumFont);
        // Starts at the right point, so with no visible level the connector drawn later has zero
        // length; afterwards it holds the last level's y, including the one that triggered the
        // break.
        int y=y1;
        for(int i = 0; i < levels.length; i++) {
            if(levelVisible[i]) {
                // With left price 100 and right price 200, base is 200 and length 100, so level
                // 38.2 maps to 161.8, level 100 to the left price 100, and level 161.8 to 38.2.
                y = chart.valueToY(base + levels[i] * -length / 100);

                // if y is not visible on the main chart plot but y1 is,
                // stop painting further levels
                if( (y < plotBounds.y || y > plotBounds.y + plotBounds.height) &&
                     (y1 > plotBounds.y && y1 < plotBounds.y + plotBounds.height)) {
                        break;
                }

                // Each level starts at the right-hand point's x and runs to the plot's right edge.
                drawLine(g, Math.max(x0, x1), y, plotBounds.x + plotBounds.width, y);
                if( isSelected() ) {
                    // The label price is the same value as the line's position, written as base
                    // minus the percentage of length.
                    g.drawString(chart.formatValue(base - levels[i] * length / 100) +
                                 unscramble("") + levels[i] +
                                 unscramble(""),
                                 Math.max(x0, x1) + handleSize + 2, y - lineWidth);
                }
            }
        }
        // draw the trend line and the vertical connector to the last level
        if(selected) {
            // drawLine reads lineStyle and lineWidth from fields, so they are switched to a solid
            // FILL_STYLE-width line for the trend line and connector, then restored so the levels
            // keep the user's style.
            Byte style = lineStyle;
            int lw = lineWidth;
            lineWidth = FILL_STYLE.intValue();
            lineStyle = OUTLINE_STYLE;

            g.setColor(chart.getDataModel().getColor((short) 1));
            drawLine(g, x0, y0, x1, y1);
            // The vertical connector at the right point runs from the last painted level to the
            // right point's y.
            drawLine(g, Math.max(x0, x1), y, Math.max(x0, x1), y1);

            lineStyle = style;
            lineWidth = lw;
        }

        if( isSelected() ) {
            drawHandles(g);
        }
    }

    @Override
    public int hitTestPoint(int x, int y) {
        if(selected) {
            int handle = -1;
            if( (handle = findHandle(x, y)) != -1 ) {
                selected = true;
                return selectedIndex = handle;
            }
        }

        int x0 = chart.getPixelX(barIndexes[0]);
        int x1 = chart.getPixelX(barIndexes[1]);
        int y0 = chart.valueToY(prices[0]);
        int y1 = chart.valueToY(prices[1]);
        if(x1 < x0) {
            // swap
            int dummy = x0;
            x0 = x1;
            x1 = dummy;

            dummy = y0;
            y0 = y1;
            y1 = dummy;
        }
        int levelY = y1;
        if(x >= x1) {
            // find out if a level line is hit
            Rectangle plotBounds = chart.getPlotBounds();
            for(int i = 0; i < levels.length; i++) {
                if(levelVisible[i]) {
                    // Interpolates in pixels rather than prices: level p lies p percent of the way
                    // from y1 toward y0, matching paint's price formula.
                    levelY = y1 + (int)(levels[i] * (y0 - y1) / 100);

                    // if the level is not visible on the main chart plot but y1 is,
                    // stop checking further levels
                    if( (levelY < plotBounds.y || levelY > plotBounds.y + plotBounds.height) &&
                         (y1 > plotBounds.y && y1 < plotBounds.y + plotBounds.height)) {
                            break;
                    }

                    // A hit records the clicked bar and price in the extra slot at index
                    // pointCount, after the handle points, and returns that index.
                    if( y > levelY - dimensions && y < levelY + dimensions) {
                        barIndexes[pointCount] = chart.indexAtX(x);
                        prices[pointCount] = chart.yToValue(y);
                        selected = true;
                        return selectedIndex = pointCount;
                    }
                }
            }
        }

        if( selected ) {
            // Needs an exact x match on the connector's column, strictly between y1 and the last
            // level checked.
            if(x == x1 && y < Math.max(y1, levelY) && y > Math.min(levelY, y1)) {
                barIndexes[pointCount] = chart.indexAtX(x);
                prices[pointCount] = chart.yToValue(y);
                return selectedIndex = pointCount;
            }

            // sqrt1, sqrt2 and c are the coefficients a, b and c of the line a*x + b*v + c = 0
            // through (x0, value at y0) and (x1, value at y1). The distance is |a*x + b*v + c| /
            // sqrt(a*a + b*b), scaled by chart.getScale() and compared with dimensions. A vertical
            // trend line skips the x-range test.
            double sqrt1 = (chart.yToValue(y0) - chart.yToValue(y1));
            double sqrt2 = x1 - x0;
            double c = x0 * chart.yToValue(y1) - x1 * chart.yToValue(y0);
            if( Math.abs(sqrt1 * x + sqrt2 * chart.yToValue(y) + c) /
                Math.sqrt(sqrt1 * sqrt1 + sqrt2 * sqrt2) *
                chart.getScale() <= dimensions &&
                ( (x1 - x0 == 0) || (x > Math.min(x0, x1) && x < Math.max(x0, x1)) ) ) {
                barIndexes[pointCount] = chart.indexAtX(x);
                prices[pointCount] = chart.yToValue(y);
                return selectedIndex = pointCount;
            }
        }

        // On a miss, selected is kept only when extendLines is set; selectedIndex always goes back
        // to -1.
        if(! extendLines) selected = false;
        selectedIndex = -1;
        return -1;
    }

    @Override
    public void setColor(Color c) {
        if(dialog == null) {
            Container parent = chart;
            // Walks up the container chain to the enclosing Frame, which becomes the dialog's
            // owner; parent ends as null if there is none.
            while(!(parent instanceof Frame) && parent != null) {
                parent = parent.getParent();
            }
            dialog = new MixedLayoutDialog((Frame)parent, this, createProperties());
        }
        // Each call recolors the dialog background and shows the dialog again.
        dialog.setBackground(c);
        dialog.setVisible(true);
    }

    @Override
    public void restoreState(Vector properties) {
        // Reads by position: 0 extendLines, 1 style, 2 width, 3 color, then a value and visibility
        // pair per level from 4, the order createProperties builds.
        extendLines = ((BooleanValue)properties.elementAt(0)).booleanValue();

        lineStyle = (Byte)((ChoiceValue)properties.elementAt(1)).getValue();
        // The width choice applies only to solid lines; dashed lines always use the FILL_STYLE
        // width.
        if( lineStyle.equals(OUTLINE_STYLE) ) {
            lineWidth = ((Byte)((ChoiceValue)properties.elementAt(2)).getValue()).intValue();
        }
        else {
            lineWidth = FILL_STYLE.intValue();
        }

        colors[0] = ((ColorProperty)properties.elementAt(3)).getColor();

        int x = 4;
        for(int i = 0; i < levels.length; i++) {
            levels[i] = ((Double)((DoubleRange)properties.elementAt(x++)).getValue()).doubleValue();
            levelVisible[i] = ((BooleanValue)properties.elementAt(x++)).booleanValue();
        }
        chart.repaint();
    }

    @Override
    public Vector createProperties() {
        Vector p = super.createProperties();
        // Inserted ahead of the inherited entries, so entries 0 to 2 hold extendLines, style and
        // width, and the first inherited entry moves to 3, where restoreState expects a
        // ColorProperty.
        p.add(0, new ParamDescriptor(settings.getText(LabelKeys.extendLines), BooleanValue.of(false), BooleanValue.of(extendLines)));

        Vector labels = new Vector();
        labels.addElement(settings.getText(LabelKeys.solidLine));
        labels.addElement(settings.getText(LabelKeys.dashedLine));

        Vector values = new Vector();
        values.addElement(OUTLINE_STYLE);
        values.addElement(ZERO);

        p.add(1, new ParamDescriptor(settings.getText(LabelKeys.lineStyle), new ChoiceValue(labels, values,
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
        // Selects the width choice whose byte equals the current lineWidth, falling back to the
        // first entry when none matches.
        for(int i = 0; i < values.size(); i++) {
            if( lineWidth == ((Byte)values.get(i)).intValue() ) {
                x = i;
                break;
            }
        }

        p.add(2, new ParamDescriptor(settings.getText(LabelKeys.lineWidth), new ChoiceValue(labels, values, 0),
                          new ChoiceValue(labels, values, x)));

        // Appended after everything else: per level, a value field and then a visibility checkbox,
        // the pair order restoreState reads.
        for(int i = 0; i < fibLevels.length; i++) {
            p.addElement(new ParamDescriptor(settings.getText(LabelKeys.levelValue),
                                        new DoubleRange(fibLevels[i], 0, 100),
                                            new DoubleRange(levels[i], 0, 100)));
            p.addElement(new ParamDescriptor(settings.getText(LabelKeys.showLevel),
                                        BooleanValue.of(fibLevelVisibleDefaults[i]), BooleanValue.of(levelVisible[i])));
        }
        return p;
    }

    @Override
    protected HashMap saveColors() {
        HashMap m = super.saveColors();
        ArrayList temp = new ArrayList();
        ArrayList temp2 = new ArrayList();
        // Levels are stored as Doubles and visibility as bytes 1 or 0 at matching indices, so
        // restoreColors can read both back by position.
        for(int i = 0; i < levels.length; i++) {
            temp.add(new Double(levels[i]));
            temp2.add(new Byte((byte)(levelVisible[i] ? 1 : 0)));
        }
        m.put(ConfigKeys.levelValues, temp);
        m.put(ConfigKeys.levelVisibility, temp2);
        m.put(ConfigKeys.extendLines, new Byte((byte)(extendLines ? 1 : 0)));
        return m;
    }

    @Override
    public void restoreColors(HashMap m) {
        extendLines = ((Byte)m.get(ConfigKeys.extendLines)).intValue() == 1;
        // A restored tool starts unselected.
        selected = false;

        List levels = (List)m.get(ConfigKeys.levelValues);
        List levelVisible = (List)m.get(ConfigKeys.levelVisibility);
        // Both lists must hold at least levels.length entries; each index is read on its own, so
        // the reverse order does not change the result.
        for(int i = this.levels.length-1; i >= 0; i--) {
            this.levelVisible[i] = ((Byte)levelVisible.get(i)).intValue() == 1;
            this.levels[i] = ((Double)levels.get(i)).doubleValue();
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
                    key = 19;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 52;
                    break;
            }
            // XOR with the same key sequence undoes itself, so applying unscramble twice returns
            // the input.
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars);
    }

}
