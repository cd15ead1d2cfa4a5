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

/**
 * Base class for drawing tools that draw arcs around the first of two points
 * and a connecting line between both points.
 */
public abstract class ArcLineTool extends TwoPointLineBase {
    // default arc sizes, in percent of the distance between the two points
    protected double arcRadii[];
    // visibility of drawn arcs
    protected boolean arcVisible[];
    // sizes of drawn arcs, in percent of the distance between the two points
    protected double arcSizes[];
    // should the connecting line and value labels be displayed
    protected boolean showLabels = true;
    // keeps the labels shown when the tool is not hit
    protected boolean extendLine;
    // properties dialog, created on first use
    private MixedLayoutDialog d;

    /**
     * Constructor.
     * @param chart instance of ChartPanel2
     * @param id id of this tool
     * @param ax initial x-coordinate
     */
    protected ArcLineTool(BaseIndicator chart, int id, double ax) {
        super(chart, id, ax);
        extendRight = false;
        extendLeft = false;
        initValues();
        arcVisible = new boolean[arcSizes.length];
        for (int i = 0; i < arcVisible.length; i++) {
            arcVisible[i] = true;
        }
    }

    /**
     * Individual implementations setup arcRadii and arcSizes in this method.
     */
    protected abstract void initValues();

    /**
     * Paints the drawing.
     * @param g current graphics object
     */
    @Override
    public void paint(Graphics g) {
        int x0 = chart.getPixelX(barIndexes[0]);
        int y0 = chart.valueToY(prices[0]);
        int x1 = chart.getPixelX(barIndexes[1]);
        int y1 = chart.valueToY(prices[1]);
        g.setColor(colors[0]);
        int startAngle = 0;
        int endAngle = 180;
        if (y1 > y0) {
            endAngle *= -1; // draw downwards when the second point is below the first
        }
        // draw arcs
        for (int i = 0; i < arcSizes.length; i++) {
            if (!arcVisible[i]) continue; // don't draw if set not-visible
            int xPos = x0 - (int) (arcSizes[i] * Math.abs(x1 - x0) / 100.0);
            int yPos = y0 - (int) (arcSizes[i] * Math.abs(y1 - y0) / 100.0);
            int width = Math.abs((int) (arcSizes[i] * (x1 - x0) / 100.0)) * 2;
            int height = Math.abs((int) (arcSizes[i] * (y1 - y0) / 100.0)) * 2;
            if (lineStyle.equals(OUTLINE_STYLE)) {
                g.drawArc(xPos, yPos, width, height,
                        startAngle, endAngle);
            } else {
                LineDrawer.drawDottedArc(g, xPos, yPos, width, height,
                    10,
                    startAngle, endAngle);
            }
        }

        // draw connecting line and labels
        if (showLabels) {
            // determine and set color
            g.setColor(chart.getDataModel().getColor((short) 1));
            Byte oldStyle = lineStyle;
            lineStyle = OUTLINE_STYLE;
            // draw the connecting line
            drawSegment(g, x0, prices[0], x1, prices[1]);
            // restore
            lineStyle = oldStyle;

            // draw value labels of both points
            g.setFont(Util.mediumFont);
            FontMetrics fm = g.getFontMetrics();
            String label = chart.formatValue(prices[0]);
            g.drawString(label, x0 - fm.stringWidth(label) / 2, y0 - handleSize - 2);
            label = chart.formatValue(prices[1]);
            g.drawString(label, x1 - fm.stringWidth(label) / 2, y1 - handleSize - 2);
        }
        if (isSelected()) {
            drawHandles(g);
        }
    }

    /**Testet, ob sich ein Punkt innerhalb des Zeichenelements befindet, und gibt den Index des Punktes zurueck
     * oder -1, wenn sich der Punkt nicht innerhalb ueber einem Handle befindet.
     * @param x x-Koordinate des Punktes.
     * @param y y-Koordinate des Punktes.
     * @return Index des Handles, auf dem der Punkt (x|y) liegt, oder -1.*/
    @Override
    public int hitTestPoint(int x, int y) {
        // handle click?
        int handle = -1;
        if ((handle = findHandle(x, y)) != -1) {
            showLabels = true;
            return selectedIndex = handle;
        }

        // screen coordinates of both points
        int x0 = chart.getPixelX(barIndexes[0]);
        int y0 = chart.valueToY(prices[0]);
        int x1 = chart.getPixelX(barIndexes[1]);
        int y1 = chart.valueToY(prices[1]);

        if (y < Math.min(y0, y1) || y > Math.max(y0, y1)) {
            handle = -1;
        } else {
            // check whether the point lies on one of the arcs
            for (int i = 0; i < arcSizes.length; i++) {
                double rangeX = Math.abs(arcSizes[i] * (x1 - x0) / 100.0);
                double rangeY = Math.abs(arcSizes[i] * (y1 - y0) / 100.0);
                double chk = (x - x0) * (x - x0) / (rangeX * rangeX) + (y - y0) * (y - y0) / (rangeY * rangeY);
                if (chk > 0.95 && chk < 1.05) {
                    barIndexes[pointCount] = chart.indexAtX(x);
                    prices[pointCount] = chart.yToValue(y);
                    showLabels = true;
                    return selectedIndex = pointCount;
                }
            }
        }

        // check whether the point lies on the connecting line
        if (showLabels) {
            double ld1 = prices[0] - prices[1];
            double ld2 = x1 - x0;
            double ld3 = x0 * prices[1] - x1 * prices[0];

            // check if point is on line
            double hypot = Math.sqrt(ld1 * ld1 + ld2 * ld2);
            double dist = Math.abs(ld1 * x + ld2 * chart.yToValue(y) + ld3) / hypot * chart.getScale();
            if (dist <= dimensions && (x1 - x0 == 0 || x > Math.min(x0, x1) && x < Math.max(x0, x1))) {
                barIndexes[pointCount] = chart.indexAtX(x);
                prices[pointCount] = chart.yToValue(y);
                return selectedIndex = pointCount;
            }
        }
        // unselect and return
        if (!extendLine) {
            showLabels = false;
        }
        return selectedIndex = -1;
    }

    /**
     * Opens the properties dialog with the given background color.
     * @param color dialog background color
     */
    @Override
    public void setColor(Color color) {
        // walk up the component hierarchy to find the parent frame
        Container parent = chart;
        while (!(parent instanceof Frame) && parent != null) {
            parent = parent.getParent();
        }
        if (d == null) {
            d = new MixedLayoutDialog((Frame) parent, this, createProperties());
        }
        d.setBackground(color);
        d.setVisible(true);
    }

    /**
     * Applies changes from the Gui to this tool.
     * @param customizers change parameters
     */
    @Override
    public void restoreState(Vector customizers) {
        extendLine = ((BooleanValue) customizers.elementAt(0)).booleanValue();
        lineStyle = (Byte) ((ChoiceValue) customizers.elementAt(1)).getValue();
        lineWidth = ((Byte) ((ChoiceValue) customizers.elementAt(2)).getValue()).intValue();
        colors[0] = ((ColorProperty) customizers.elementAt(3)).getColor();

        int index = 4;
        for (int i = 0; i < arcRadii.length; i++) {
            arcSizes[i] = ((Double) ((DoubleRange) customizers.elementAt(index++)).getValue()).doubleValue();
            arcVisible[i] = ((BooleanValue) customizers.elementAt(index++)).booleanValue();
        }
        chart.repaint();
    }

    /**
     * Returns the properties shown in the properties dialog.
     * @return settings for the dialog
     */
    @Override
    public Vector createProperties() {
        Vector instance = super.createProperties();
        instance.add(
                0,
                new ParamDescriptor(
                        settings.getText(LabelKeys.EXTEND_LINE),
                        BooleanValue.of(false),
                        BooleanValue.of(extendLine)
                )
        );
        Vector options = new Vector();
        options.addElement(settings.getText(LabelKeys.OUTLINE_STYLE));
        options.addElement(settings.getText(LabelKeys.FILL_STYLE));
        Vector styles = new Vector();
        styles.addElement(OUTLINE_STYLE);
        styles.addElement(ZERO);
        instance.add(
                1,
                new ParamDescriptor(
                        settings.getText(LabelKeys.LINE_STYLE),
                        new ChoiceValue(options, styles, 0),
                        new ChoiceValue(options, styles, lineStyle.equals(OUTLINE_STYLE) ? 0 : 1)
                )
        );
        options = new Vector();
        options.addElement(settings.getText(LabelKeys.LINE_WIDTH_THIN));
        options.addElement(settings.getText(LabelKeys.LINE_WIDTH_MEDIUM));
        options.addElement(settings.getText(LabelKeys.LINE_WIDTH_THICK));
        styles = new Vector();
        styles.addElement(FILL_STYLE);
        styles.addElement(LINE_WIDTH);
        styles.addElement(FIVE);
        int pos = 0;
        for (int i = 0; i < styles.size(); i++) {
            if (lineWidth == ((Byte) styles.get(i)).intValue()) {
                pos = i;
                break;
            }
        }
        instance.add(
                2,
                new ParamDescriptor(
                        settings.getText(LabelKeys.LINE_WIDTH),
                        new ChoiceValue(options, styles, 0),
                        new ChoiceValue(options, styles, pos)
                )
        );
        // show arc settings
        for (int i = 0; i < arcRadii.length; i++) {
            instance.addElement(
                    new ParamDescriptor(
                            settings.getText(LabelKeys.ARC_SIZE),
                            new DoubleRange(arcRadii[i], 0.0, 100.0),
                            new DoubleRange(arcSizes[i], 0.0, 100.0)
                    )
            );
            instance.addElement(
                new ParamDescriptor(
                    settings.getText(LabelKeys.ARC_VISIBLE),
                    BooleanValue.of(true),
                    BooleanValue.of(arcVisible[i])
                )
            );
        }
        return instance;
    }

    /**
     * Returns a HashMap containing the saved settings, including arc sizes,
     * arc visibility and the extend flag.
     * @return HashMap
     */
    @Override
    protected HashMap saveColors() {
        HashMap colorsMap = super.saveColors();
        // arc sizes
        ArrayList arcSizes = new ArrayList();
        ArrayList arcVisible = new ArrayList();
        for (int i = 0; i < this.arcSizes.length; i++) {
            arcSizes.add(new Double(this.arcSizes[i]));
            arcVisible.add(new Byte(this.arcVisible[i] ? (byte) 1 : 0));
        }
        colorsMap.put(ConfigKeys.ARC_SIZES, arcSizes);
        colorsMap.put(ConfigKeys.ARC_VISIBILITY, arcVisible);
        // extend label info
        colorsMap.put(ConfigKeys.EXTEND_LINE, new Byte(extendLine ? (byte) 1 : 0));
        return colorsMap;
    }

    /**
     * Restore the saved settings from the specified HashMap.
     * @param map HashMap
     */
    @Override
    public void restoreColors(HashMap map) {
        // arc sizes
        ArrayList arcSizes = (ArrayList) map.get(ConfigKeys.ARC_SIZES);
        ArrayList arcVisible = (ArrayList) map.get(ConfigKeys.ARC_VISIBILITY);
        for (int i = this.arcSizes.length - 1; i >= 0; i--) {
            this.arcSizes[i] = ((Double) arcSizes.get(i)).doubleValue();
            this.arcVisible[i] = ((Byte) arcVisible.get(i)).intValue() == 1;
        }
        // extend label info
        extendLine = ((Byte) map.get(ConfigKeys.EXTEND_LINE)).intValue() == 1;
        showLabels = false;
        super.restoreColors(map);
    }
}
