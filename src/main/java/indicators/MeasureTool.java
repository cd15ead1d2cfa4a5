/*
 * Draws a two-point measuring segment on a chart and, while selected, labels both end prices, the
 * change and percentage change between them, and dashed vertical guides through each end. Dragging
 * goes through hitTestPoint, which records the grabbed index and, for a hit on the line body,
 * stores the grab point in the extra slot pointCount; setPrice then moves one end or shifts both
 * by the offset from that stored point. When snapToClose is false, prices are pulled onto bar
 * prices through snapToPrice instead of following the pointer. Settings pass between
 * createProperties and restoreState by position in a Vector and persist through saveState,
 * saveColors and restoreColors.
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
import java.util.Vector;

public class MeasureTool extends TwoPointLineBase {

    private SplitLayoutDialog settingsDialog;
    private boolean snapToClose = true;
    private boolean showValues = true;
    private boolean showPercent = true;
    private boolean showRatio = true;

    public MeasureTool(BaseIndicator chart, int position, double price) {
        super(chart, position, price);
        if (!snapToClose)
            for (int i = 0; i <= pointCount; i++)
                prices[i] = snapToPrice(position, price);
    }

    @Override
    public int getTypeId() { return 3; }

    /**
     * Nothing is drawn while hidden; labels, guides and handles appear only when the tool is
     * selected.
     */
    @Override
    public void paint(Graphics graphics) {
        if (!isVisible()) return;
        graphics.setColor(colors[0]);
        int x1 = chart.getPixelX(barIndexes[0]);
        int x2 = chart.getPixelX(barIndexes[1]);
        int y1 = chart.valueToY(prices[0]);
        int y2 = chart.valueToY(prices[1]);

        drawSegment(graphics, x1, prices[0], x2, prices[1]);
        if (isSelected()) {
            graphics.setFont(Util.mediumFont);
            FontMetrics metrics = graphics.getFontMetrics();
            String valText = chart.formatValue(prices[0]);
            int valWidth = metrics.stringWidth(valText) / 2;
            graphics.setColor(chart.getDataModel().getColor((short)1));
            // Each end price is centred horizontally on its end and placed handleSize plus 2
            // pixels above it.
            graphics.drawString(valText, x1 - valWidth, y1 - handleSize - 2);
            if (showPercent) {
                int midX = (x1 + x2) / 2;
                int midY = (y1 + y2) / 2;
                double leftVal, rightVal;
                // The change is always measured from the leftmost end on screen to the rightmost,
                // whichever point is index 0.
                if (x1 < x2) {
                    leftVal = prices[0];
                    rightVal = prices[1];
                } else {
                    leftVal = prices[1];
                    rightVal = prices[0];
                }
                double diff = rightVal - leftVal;
                // Equals 100 * diff / leftVal; for leftVal 50 and rightVal 55, diff is 5, leftVal
                // / diff is 10 and the label reads "+10%" above "+5". With diff 0 and a positive
                // leftVal the division gives infinity and the percent becomes 0, shown with no
                // sign.
                double percent = 100 / (leftVal / diff);
                String diffText = (diff > 0 ? "+" : "")+chart.formatValue(diff);
                String percentText = (percent > 0 ? "+" : "")+chart.formatValue(percent)+"%";
                // The percent text sits just above the segment's midpoint and the absolute change
                // one text line below it.
                graphics.drawString(percentText, midX - metrics.stringWidth(percentText) / 2, midY - metrics.getDescent());
                graphics.drawString(diffText, midX - metrics.stringWidth(diffText) / 2, midY + metrics.getHeight() - metrics.getDescent());
            }

            valText = chart.formatValue(prices[1]);
            graphics.drawString(valText, x2 - metrics.stringWidth(valText) / 2, y2 - handleSize - 2);
            graphics.setColor(colors[0]);
            int top = chart.getPlotBounds().y;
            int bottom = top + chart.getPlotBounds().height;
            LineDrawer.drawVerticalLine(graphics, x1, top, bottom, 3, 3);
            LineDrawer.drawVerticalLine(graphics, x2, top, bottom, 3, 3);
            drawHandles(graphics);
        }
    }

    /**
     * Index pointCount means the whole line is being dragged: with snapToClose each end moves by
     * value minus the last stored grab price, so a grab at 100 moved to 102 shifts both ends by
     * +2, and storing value afterwards keeps the next delta incremental. Otherwise each end jumps
     * to its bar's close, or to the last bar's close when the bar lies past the data.
     */
    @Override
    public void setPrice(int position, double value) {
        // Indexes outside 0..pointCount are ignored.
        if ((position < 0) || (position > pointCount)) return;
        if (position == pointCount) {
            for (int i = 0; i < pointCount; i++)
               if (snapToClose)
                  prices[i] = chart.identityScale(prices[i] + value - prices[pointCount]);
               else
                  if (barIndexes[i] >= chart.getCount())
                     prices[i] = chart.getQuote(chart.getCount() - 1).getClose();
                  else
                     prices[i] = chart.getQuote(barIndexes[i]).getClose();
            prices[pointCount] = value;
        } else if (snapToClose)
            prices[position] = value;
        else
            prices[position] = snapToPrice(barIndexes[position], value);
    }

    @Override
    public int hitTestPoint(int x, int y) {
        // check if the user clicked on one of the handles first
        int hitTest = findHandle(x, y);
        // A handle hit takes priority over a hit on the line body.
        if (hitTest != -1) {
            selectedIndex = hitTest;
            return hitTest;
        }
        Point[] linePoints = computePoints(chart.getPixelX(barIndexes[0]), prices[0],
                                           chart.getPixelX(barIndexes[1]), prices[1]);
        // calculate the position of the click relative to the
        // line connecting the two endpoints of the tool
        int a = linePoints[0].y - linePoints[1].y;
        int b = linePoints[1].x - linePoints[0].x;
        int c = linePoints[0].x * linePoints[1].y - linePoints[1].x * linePoints[0].y;
        // Perpendicular pixel distance from the click to the infinite line through both computed
        // points, using the line form a*x + b*y + c = 0.
        double distance = Math.abs(a * x + b * y + c) / Math.sqrt(a * a + b * b);
        if (distance <= dimensions) {
            // A line with equal x ends accepts any click near it; otherwise x must lie right of
            // the first point unless extendLeft is set, and left of the second unless extendRight
            // is set.
            if (linePoints[1].x - linePoints[0].x == 0 ||
                    ((extendLeft || x > linePoints[0].x) && (extendRight || x < linePoints[1].x))) {
                // The grab point goes into slot pointCount so setPrice can later shift both ends
                // by the drag offset.
                barIndexes[pointCount] = chart.indexAtX(x);
                if (snapToClose)
                    prices[pointCount] = chart.yToValue(y);
                else if (barIndexes[pointCount] >= chart.getCount())
                    prices[pointCount] = chart.getQuote(chart.getCount() - 1).getClose();
                else
                    prices[pointCount] = chart.getQuote(barIndexes[pointCount]).getClose();
                selectedIndex = pointCount;
                return pointCount;
            }
        }
        selectedIndex = -1;
        return -1;
    }

    /**
     * The dialog is built on the first call only, under the nearest enclosing Frame found by
     * walking up the container chain, and reused on later calls.
     */
    @Override
    public void setColor(Color background) {
        if (settingsDialog == null) {
            Container parent = chart;
            while (!(parent instanceof Frame) && (parent != null))
                parent = parent.getParent();
            settingsDialog = new SplitLayoutDialog((Frame)parent, this, createProperties());
        }
        settingsDialog.setBackground(background);
        settingsDialog.setVisible(true);
    }

    /**
     * Take the parameter values in the specified list and use them to set 
     * the configuration of the tool.
     * @param values A list of parameter values, typically representing 
     *  values taken from the settings dialog for the tool.
     */
    @Override
    public void restoreState(Vector values) {
        // The price mode is read only for BaseIndicator2 charts; switching it off snaps every
        // point, the grab slot included, onto its bar's prices.
        if (chart instanceof BaseIndicator2) {
            snapToClose = ((BooleanValue)values.elementAt(3)).booleanValue();
            if (!snapToClose)
                for (int i = 0; i <= pointCount; i++)
                    prices[i] = snapToPrice(barIndexes[i], prices[i]);
        }
        showPercent = ((BooleanValue)values.elementAt(4)).booleanValue();
        extendLeft = ((BooleanValue)values.elementAt(5)).booleanValue();
        extendRight = ((BooleanValue)values.elementAt(6)).booleanValue();
        lineStyle = (Byte)((ChoiceValue)values.elementAt(0)).getValue();
        // A width is taken from the second choice only for the outline style; any other style
        // falls back to FILL_STYLE.
        if (lineStyle.equals(OUTLINE_STYLE))
            lineWidth = ((Byte)((ChoiceValue)values.elementAt(1)).getValue()).intValue();
        else
            lineWidth = FILL_STYLE.intValue();
        colors[0] = ((ColorProperty)values.elementAt(2)).getColor();
        chart.repaint();
    }

    @Override
    public HashMap saveState() {
        HashMap map = new HashMap();
        // store the tool type
        map.put(ConfigKeys.settingCode13, new Integer(getTypeId()));
        // save the points and the slope of the line
        ArrayList linePoints = new ArrayList(2);
        // The swap changes the live tool as well as the saved data, leaving barIndexes[0] >=
        // barIndexes[1].
        if (barIndexes[0] < barIndexes[1]) {
            // swap the points so they always are arranged in the same
            // order (highest bar index first) so they will be drawn the
            // same when restored from preferences
            double tempPrice = prices[0];
            int tempIndex = barIndexes[0];
            prices[0] = prices[1];
            barIndexes[0] = barIndexes[1];
            prices[1] = tempPrice;
            barIndexes[1] = tempIndex;
        }
        // Bars before the last bar are saved by time; bars at or past it by offset, so with 100
        // bars index 99 saves 0 and index 103 saves 4.
        for (int i = 0; i < pointCount; i++) {
            // save the time, or the offset past the last bar, of each data point
            if (barIndexes[i] < chart.getCount() - 1)
                linePoints.add(new Long(chart.getTimeAt(barIndexes[i])));
            else
                linePoints.add(new Long(barIndexes[i] - (chart.getCount() - 1)));
            linePoints.add(new Double(prices[i]));
        }
        double slope = 0;
        // After the swap the slope is never negative: prices 10 and 16 on bars 20 and 17 give 6 /
        // 3 = 2; equal bars keep 0.
        if (barIndexes[0] != barIndexes[1])
            slope = Math.abs(prices[1] - prices[0]) / (barIndexes[0] - barIndexes[1]);
        linePoints.add(new Double(slope));
        map.put(ConfigKeys.settingCode15, linePoints);
        // save the color configuration of the tool
        map.put(ConfigKeys.settingCode25, saveColors());
        return map;
    }

    public MeasureTool shifted(double shift) {
        // The shift is doubled until adding it survives identityScale as a real rise in price, so
        // the copy never lands on the same level.
        while (chart.identityScale(prices[0] + shift) <= prices[0])
            shift += shift;
        // This is the midpoint of the two prices plus the shift; for prices 10 and 14 it is 12 +
        // shift.
        double top = Math.max(prices[0], prices[1]) -
                Math.abs(prices[0] - prices[1]) / 2 + shift;
        // No copy is made when that shifted midpoint would lie above the top of the plot area.
        if (chart.valueToY(top) < chart.getPlotBounds().y)
            return null;
        MeasureTool line = new MeasureTool(chart, barIndexes[0],
            chart.identityScale(prices[0] + shift));
        line.setBarIndex(1, barIndexes[1]);
        line.setPrice(1, chart.identityScale(prices[1] + shift));
        return line;
    }
    
    /**
     * Bars past the data snap to the last close; a y at or below the low returns the low and at or
     * above the high returns the high.
     */
    private double snapToPrice(int x, double y) {
        if (x >= chart.getCount())
            return chart.getQuote(chart.getCount() - 1).getClose();
        double l = chart.getQuote(x).getLow();
        double h = chart.getQuote(x).getHigh();
        double o = chart.getQuote(x).getOpen();
        double c = chart.getQuote(x).getClose();
        if (l >= y) return l;
        if (h <= y) return h;
        // y lies between low and high, so pick the price among
        // high, close, open and low that is nearest to y
        double closest = h;
        double distance = Math.abs(h - y);
        // The strict comparisons mean ties go to the earlier candidate in the order high, close,
        // open, low. With low 10, high 20, open 12, close 18 and y 16, the close at distance 2
        // wins.
        if (distance > Math.abs(c - y)) {
            distance = Math.abs(c - y);
            closest = c;
        }
        if (distance > Math.abs(o - y)) {
            distance = Math.abs(o - y);
            closest = o;
        }
        if (distance > Math.abs(l - y)) {
            distance = Math.abs(l - y);
            closest = l;
        }
        return closest;
    }
    
    /**
     * The order of the descriptors is a contract with restoreState: style, width, color, price
     * mode, show change, extend left, extend right at indexes 0 to 6.
     */
    @Override
    public Vector createProperties() {
        Vector descs = new Vector();
        Vector captions = new Vector();
        captions.addElement(settings.getText(LabelKeys.OUTLINE_CAPTION));
        captions.addElement(settings.getText(LabelKeys.FILLED_CAPTION));
        Vector values = new Vector();
        values.addElement(OUTLINE_STYLE);
        values.addElement(ZERO);
        descs.addElement(new ParamDescriptor(settings.getText(LabelKeys.LINE_STYLE_LABEL),
                new ChoiceValue(captions, values, 0),
                new ChoiceValue(captions, values, lineStyle.equals(OUTLINE_STYLE) ? 0 : 1)));
        Vector captions2 = new Vector();
        captions2.addElement(settings.getText(LabelKeys.THIN_CAPTION));
        captions2.addElement(settings.getText(LabelKeys.MEDIUM_CAPTION));
        captions2.addElement(settings.getText(LabelKeys.THICK_CAPTION));
        Vector values2 = new Vector();
        values2.addElement(FILL_STYLE);
        values2.addElement(LINE_WIDTH);
        values2.addElement(FIVE);
        // If lineWidth matches none of the three widths, the first one is preselected.
        int lineWidthIndex = 0;
        for (int i = 0; i < values2.size(); i++)
            if (lineWidth == ((Byte)values2.get(i)).intValue()) {
                lineWidthIndex = i;
                break;
            }
        descs.addElement(new ParamDescriptor(settings.getText(LabelKeys.LINE_WIDTH_LABEL),
                new ChoiceValue(captions2, values2, 0),
                new ChoiceValue(captions2, values2, lineWidthIndex)));
        descs.addElement(new ParamDescriptor(settings.getText(LabelKeys.COLOR_LABEL),
                new ColorProperty(DEFAULT_COLOR, true),
                new ColorProperty(colors[0], true)));
        // Each descriptor gets a fixed first value and a second value taken from the tool's
        // current state.
        descs.addElement(new ParamDescriptor(settings.getText(LabelKeys.PRICE_MODE_LABEL),
                BooleanValue.of(showValues), BooleanValue.of(snapToClose)));
        descs.addElement(new ParamDescriptor(settings.getText(LabelKeys.SHOW_CHANGE_LABEL),
                BooleanValue.of(showRatio), BooleanValue.of(showPercent)));
        descs.addElement(new ParamDescriptor(settings.getText(LabelKeys.EXTEND_LEFT_LABEL),
                BooleanValue.of(false), BooleanValue.of(extendLeft)));
        descs.addElement(new ParamDescriptor(settings.getText(LabelKeys.EXTEND_RIGHT_LABEL),
                BooleanValue.of(false), BooleanValue.of(extendRight)));
        return descs;
    }
    
    /**
     * Setup the tool according to the saved parameters.
     * @param map The parameter values that were previously saved.
     */
    @Override
    public void restoreColors(HashMap map) {
        // Both flags are stored as a Byte of 1 or 0; a missing key makes the unboxing throw a
        // NullPointerException.
        snapToClose = ((Byte)map.get(ConfigKeys.settingCode205)).intValue() == 1;
        showPercent = ((Byte)map.get(ConfigKeys.settingCode206)).intValue() == 1;
        super.restoreColors(map);
    }
    
    /**
     * Get the tool's parameter values so that they can be saved with
     * the plugin configuration.
     * @return a map of settings that can be used to restore the tool to
     *      the same state it had when the map was generated.
     */
    @Override
    protected HashMap saveColors() {
        // Writes the same two keys that restoreColors reads, on top of the base class's entries.
        HashMap state = super.saveColors();
        state.put(ConfigKeys.settingCode205, new Byte((byte)(snapToClose ? 1 : 0)));
        state.put(ConfigKeys.settingCode206, new Byte((byte)(showPercent ? 1 : 0)));
        return state;
    }

}
