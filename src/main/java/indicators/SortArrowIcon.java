/*
 * Paints a small two-tone triangle as a header sort indicator. Its colours are shaded from the
 * component's background, and it shrinks by a factor of 0.8 for each lower step in key priority.
 */
package indicators;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

class SortArrowIcon implements Icon {
    private boolean ascending;
    private int size;
    private int priority;

    public SortArrowIcon(boolean ascending, int size, int priority) {
        this.ascending = ascending;
        this.size = size;
        this.priority = priority;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Color sfColor = c == null ? Color.GRAY : c.getBackground();
        
        // arrows get smaller for lower-priority sort keys
        int dx = (int) ((size / 2) * Math.pow(0.8, priority));
        int dy = (ascending ? dx : -dx);
        
        // With size 12 and ascending true, the base lies at y + 4 and the tip at y + 10, pointing
        // down; with ascending false, the base is at y + 10 and the tip points up.
        y = y + (5 * size / 6) + (ascending ? -dy : 0);
        final int shift = (ascending ? 1 : -1);
        g.translate(x, y);
      
        g.setColor(sfColor.darker());
        g.drawLine(dx / 2, dy, 0, 0);
        // Each slanted edge is drawn twice, one pixel apart, on the side given by shift.
        g.drawLine(dx / 2, dy + shift, 0, shift);
        
        g.setColor(sfColor.brighter());
        g.drawLine(dx / 2, dy, dx, 0);
        g.drawLine(dx / 2, dy + shift, dx, shift);
        
        if (ascending) {
            g.setColor(sfColor.darker().darker());
        } else {
            g.setColor(sfColor.brighter().brighter());
        }
        
        g.drawLine(dx, 0, 0, 0);
        g.setColor(sfColor);
        // Uses the adjusted y so that the earlier translation is exactly undone.
        g.translate(-x, -y);
    }
    
    public int getIconWidth() {
        return size;
    }
    
    public int getIconHeight() {
        return size;
    }
}
