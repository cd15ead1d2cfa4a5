/*
 * Holds one trend segment between two (bar, price) points, with a style that picks its color and
 * drawing routine and a valid flag set once two swing points are paired.
 */
package indicators;

import java.awt.Color;
import java.awt.Graphics2D;

class TrendSegment
{
    /**
     * Bar positions are doubles, truncated to int when drawn.
     */
    double x1;
    double x2;
    double y1;
    double y2;
    int style;
    boolean valid;
    final TrendLineIndicator owner; 

    public TrendSegment(TrendLineIndicator owner, double newx1, double newy1, double newx2, double newy2, int i, boolean flag)
    {
        this.owner = owner;
        x1 = newx1;
        y1 = newy1;
        x2 = newx2;
        y2 = newy2;
        style = i;
        valid = flag;
    }

    final void setStyle(int style)
    {
        this.style = style;
    }

    public void draw(Graphics2D g2, Color colors[])
    {
        // Style -1 draws nothing; 0 to 2 pick that color, and other values draw in the current
        // color.
        switch(style)
        {
        default:
            break;

        case -1: 
            return;

        case 0: 
            g2.setColor(colors[0]);
            break;

        case 1: 
            g2.setColor(colors[1]);
            break;

        case 2: 
            g2.setColor(colors[2]);
            break;
        }
        // A price maps to topY plus plot height minus offset minus (price - minValue) * scale;
        // style 1 goes through LineDrawer.drawBresenhamLine with extra argument 5.
        if(style != 1)
            g2.drawLine(owner.getPixelX(owner.chart.findVisibleIndex((int)x1)), owner.topY + owner.plotBounds.height - owner.offset - (int)((y1 - owner.minValue) * owner.scale), owner.getPixelX(owner.chart.findVisibleIndex((int)x2)), owner.topY + owner.plotBounds.height - owner.offset - (int)((y2 - owner.minValue) * owner.scale));
        else
            LineDrawer.drawBresenhamLine(g2, owner.getPixelX(owner.chart.findVisibleIndex((int)x1)), owner.topY + owner.plotBounds.height - owner.offset - (int)((y1 - owner.minValue) * owner.scale), owner.getPixelX(owner.chart.findVisibleIndex((int)x2)), owner.topY + owner.plotBounds.height - owner.offset - (int)((y2 - owner.minValue) * owner.scale), 5);
    }
}
