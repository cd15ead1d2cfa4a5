/*
 * Draws Fibonacci time zones: vertical lines whose gaps grow like the Fibonacci series, with the
 * first gap set by the bar distance between two points. paint and hitTestPoint each rebuild the
 * same nine step sizes from that distance. They walk right from the first point until the plot
 * edge or the ninth line. Only bar positions matter: paint pins both prices to the plot's vertical
 * middle and setPrice ignores changes. The dialog edits line style and two colors in a fixed order
 * that restoreState reads back.
 */
package indicators;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Vector;

/**
 * a group of vertical lines interpolated between the selected
 * points according to the standard Fibonacci series.
 */
public class FibonacciTimeZones extends DrawingTool {
    /**
     * OUTLINE_STYLE draws solid lines; any other value draws dashed ones.
     */
    private Byte displayMode = OUTLINE_STYLE;
    private SplitLayoutDialog dialog;
    public static final Color DEFAULT_COLOR2 = Color.red;

    public FibonacciTimeZones(BaseIndicator chart, int mouseDownX) {
        super(chart, 2, 2);

        // compute the bar index for the points
        for(int i = 0; i < pointCount; i++) {
            // Both points end at the click's bar: moving handle 0 shifts handle 1 first, then
            // handle 1 is set directly.
            setBarIndex(i, mouseDownX);
        }
        colors[1] = DEFAULT_COLOR2;
        // Handle 1 starts as the selected point.
        selectedIndex = 1;
    }

    @Override
    public byte getKind() {
        return 0;
    }

    @Override
    public int getTypeId() {
        return 5;
    }

    @Override
    public void paint(Graphics g) {
        int y = chart.getPlotBounds().y + chart.getPlotBounds().height / 2;
        // Both prices follow the plot's middle, so the handles are drawn halfway up the plot.
        prices[0] = prices[1] = chart.yToValue(y);
        int barsInZone = barIndexes[1] - barIndexes[0];

        int[] barsFromPreviousLine = new int[9];
        barsFromPreviousLine[0] = barsInZone;
        barsFromPreviousLine[1] = barsInZone;
        // With a first gap of 5 bars the steps are 5, 5, 10, 15, 25 and so on, so lines fall at
        // bar0, bar0+5 (the second point), bar0+10, bar0+20 and bar0+35.
        for(int i = 2; i < barsFromPreviousLine.length; i++) {
            barsFromPreviousLine[i] = barsFromPreviousLine[i - 1] + barsFromPreviousLine[i - 2];
        }
        int bar = barIndexes[0];
        int x = chart.getPixelX(bar);
        int max = chart.getPlotBounds().x + chart.getPlotBounds().width;
        g.setColor(colors[1]);
        int i = 0;
        while(x < max && i < barsFromPreviousLine.length) {
            // The first two lines, at the two points, use colors[1]; later lines switch to
            // colors[0].
            if(i == 2) g.setColor(colors[0]);
            if( OUTLINE_STYLE.equals(displayMode) )
                g.drawLine(x, chart.getPlotBounds().y, x, chart.getPlotBounds().y + chart.getPlotBounds().height);
            else
                LineDrawer.drawVerticalDashes(g, x, chart.getPlotBounds().y, chart.getPlotBounds().y + chart.getPlotBounds().height,
                                                6, 4, 1);
            bar += barsFromPreviousLine[i++];
            x = chart.getPixelX(bar);
        }

        if( isSelected() ) {
            drawHandles(g);
        }
    }

    @Override
    public void setBarIndex(int handle, int bar) {
        if(handle == 0) {
            for(int i = 1; i < pointCount; i++) {
                // Moving the first point shifts every other point by the same bar delta before
                // barIndexes[0] is overwritten, so the zone width is kept; moving bar0 from 10 to
                // 20 moves bar1 from 15 to 25.
                barIndexes[i] += bar - barIndexes[0];
            }
        }
        barIndexes[handle] = bar;
    }

    @Override
    public void setPrice(int handle, double price) {
        // do nothing
    }

    @Override
    public int hitTestPoint(int px, int py) {
        int handle = -1;

        if( (handle = findHandle(px, py)) != -1 ) {
            return selectedIndex = handle;
        }

        int barsInPreviousZone = barIndexes[1] - barIndexes[0];
        int[] barsFromPreviousLine = new int[9];
        barsFromPreviousLine[0] = barsInPreviousZone;
        barsFromPreviousLine[1] = barsInPreviousZone;
        int bar = barIndexes[0];
        int i = 0;
        while(i < barsFromPreviousLine.length && chart.getPixelX(bar) <=
              chart.getPlotBounds().x + chart.getPlotBounds().width) {

            // A click within dimensions pixels horizontally of any line returns pointCount; no
            // clicked position is stored in that slot.
            if(px > chart.getPixelX(bar) - dimensions &&
               px < chart.getPixelX(bar) + dimensions) {
                return selectedIndex = pointCount;
            }
            // Steps from the third on are filled in as the walk reaches them, giving the same
            // sequence as paint.
            if(i > 1) barsFromPreviousLine[i] = barsFromPreviousLine[i - 1] + barsFromPreviousLine[i - 2];
            bar += barsFromPreviousLine[i];
            i++;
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
            dialog = new SplitLayoutDialog((Frame)parent, this, getSettings());
        }
        dialog.setBackground(c);
        dialog.setVisible(true);
    }

    @Override
    public void restoreState(Vector properties) {
        // Reads by position in getSettings order: 0 style, 1 primary color, 2 secondary color.
        displayMode = (Byte)((ChoiceValue)properties.elementAt(0)).getValue();
        colors[0] = ((ColorProperty)properties.elementAt(1)).getColor();
        colors[1] = ((ColorProperty)properties.elementAt(2)).getColor();
        chart.repaint();
    }

    private Vector getSettings() {
        Vector fields = new Vector();
        Vector labels = new Vector();
        labels.addElement(settings.getText(LabelKeys.solidLine));
        labels.addElement(settings.getText(LabelKeys.dashedLine));
        Vector values = new Vector();
        values.addElement(OUTLINE_STYLE);
        values.addElement(ZERO);

        fields.addElement(new ParamDescriptor(settings.getText(LabelKeys.lineStyle), new ChoiceValue(labels, values,
                        0), new ChoiceValue(labels, values, displayMode.equals(OUTLINE_STYLE) ? 0 : 1)));

        // Each color entry's first argument is the default the dialog offers; the second holds the
        // current color.
        fields.addElement(new ParamDescriptor(settings.getText(LabelKeys.color), new ColorProperty(DEFAULT_COLOR, true),
                                        new ColorProperty(colors[0],true)));
        fields.addElement(new ParamDescriptor(settings.getText(LabelKeys.secondaryColor), new ColorProperty(DEFAULT_COLOR2, true),
                                        new ColorProperty(colors[1],true)));
        return fields;
    }

    @Override
    public void restoreColors(HashMap m) {
        // The map must hold a Byte under displayMode, the key saveColors writes.
        displayMode = (Byte)m.get(ConfigKeys.displayMode);
        super.restoreColors(m);
    }

    @Override
    protected HashMap saveColors() {
        HashMap temp = super.saveColors();
        temp.put(ConfigKeys.displayMode, displayMode);
        return temp;
    }

}
