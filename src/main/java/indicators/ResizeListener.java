/*
 * On every resize of the watched component, sets the indicator's bufferStale flag and then
 * requests a repaint. The flag is therefore already set when the repaint runs.
 */
package indicators;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

public class ResizeListener extends ComponentAdapter {
    final BaseIndicator chart;

    protected ResizeListener(BaseIndicator chart) {
        super();
        this.chart = chart;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        this.chart.bufferStale = true;
        this.chart.repaint();
    }
}
