/*
 * Resize handler that re-runs the owner chart's scrolling, then redraws its rows, flags it for
 * repainting and requests a repaint.
 */
package indicators;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ChartResizeListener extends ComponentAdapter {
    final ChartContext owner;

    ChartResizeListener(ChartContext owner) {
        super();
        this.owner=owner;
        }

    @Override
    public void componentResized(ComponentEvent evt) {
        // An intervalMs of -1 keeps the current start and end positions instead of auto-scrolling.
        if (owner.intervalMs!=-1)
            owner.autoScroll();
        else
            owner.scrollRange(owner.getStartIndex(),owner.getEndPos(),false);

        owner.redrawRows();
        owner.needsRepaint=true;
        owner.repaint();
        }
    }
