/*
 * Horizontal line tool built on RegressionTool: it keeps the band offset at zero and leaves
 * computeBand empty, so no band is computed.
 */
package indicators;

/**
 * a horizontal line.
 */
public class HorizontalLine extends RegressionTool {

    public HorizontalLine(BaseIndicator chart, int mouseDownX) {
        super(chart, mouseDownX);
        bandOffset = 0.0;
    }

    @Override
    public int getTypeId() {
        return 13;
    }

    @Override
    protected void computeBand(double bandInterval, double scale) {
        // do nothing
    }
}
