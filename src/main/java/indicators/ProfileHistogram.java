/*
 * Counts dataset values into equal-width bins between minValue and maxValue and paints the counts
 * as horizontal bars stacked upward from the bottom margin, each bar growing leftward from the
 * right edge. setData fixes the offset between chart and dataset indices, and drawHistogram
 * derives binCount from the height, calls buildHistogram and scales the bars to the fullest bin.
 */
package indicators;

import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class ProfileHistogram {
    protected int binCount;
    protected double binWidth;
    protected double maxValue;
    protected double minValue;
    protected MessageBundle palette;
    protected int offset;
    protected Dataset data;
    private int barHeight = 7;
    private int barGap = 1;
    protected int topMargin;
    protected int bottomMargin;

    /**
     * Chart index i reads the dataset at i - offset, and indices below offset are skipped.
     * Out-of-range values are clamped to the end bins: min 0, max 10 and 5 bins give width 2, so 7
     * lands in bin 3, and 10 computes 5, which is clamped to 4.
     */
    protected long[] buildHistogram(int start, int end) {
        if (binCount < 0) {
            return null;
        }
        long[] bins = new long[binCount];
        binWidth = (maxValue - minValue) / (double) binCount;
        for (int i = start; i < end; i++) {
            int dataIdx = i - offset;
            if (i < offset) continue;
            int binIdx = (int) ((data.get(dataIdx) - minValue) / binWidth);
            if (binIdx >= binCount) {
                binIdx = binCount - 1;
            } else if (binIdx < 0) {
                binIdx = 0;
            }
            if (binCount == 0) {
                return null;
            }
            bins[binIdx] = bins[binIdx] + 1;
        }
        return bins;
    }

    protected void drawEmptyFrame(Graphics2D g2d, Rectangle bounds, ColorScheme colors) {
        g2d.setColor(colors.getColor((short) 3));
        g2d.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g2d.setFont(Util.titleFont);
        FontMetrics fm = g2d.getFontMetrics();
        palette = Messages.getProvider();
        String label = "";
        g2d.setColor(colors.getColor((short) 1));
        int textWidth = fm.stringWidth(label);
        int ascent = fm.getHeight();
        g2d.drawString(label, bounds.x + (bounds.width - textWidth) / 2,
                bounds.y + (bounds.height - ascent + (3 * ascent) / 4) / 2);
    }

    protected void drawHistogram(Graphics2D g2d, ColorScheme colors, Rectangle bounds, int start, int end) {
        // Without data only the outline and a centred label are drawn.
        if (data == null) {
            drawEmptyFrame(g2d, bounds, colors);
            return;
        }
        g2d.setColor(colors.getColor((short) 3));
        g2d.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
        // Fits as many barHeight + barGap slots as the height allows after the margins: height 100
        // with margins 10 and 10 gives (100 - 1 - 20) / 8 = 9 bins.
        binCount = (bounds.height - barGap - topMargin - bottomMargin) / (barHeight + barGap);
        long[] bins = buildHistogram(start, end);
        if (bins != null) {
            long maxVal = 0L;
            for (int i = 0; i < bins.length; i++) {
                if (bins[i] > maxVal) {
                    maxVal = bins[i];
                }
            }
            if (maxVal != 0L) {
                // The fullest bin spans width - 1 pixels and the others scale linearly; when every
                // count is zero, no bars are drawn.
                double scale = (double) (bounds.width - 1) / (double) maxVal;
                int xBase = bounds.x + bounds.width;
                int yBase = bounds.y + bounds.height - bottomMargin;
                // The caller's clip is saved and then restored after the bars are painted.
                Rectangle clipBounds = g2d.getClipBounds();
                g2d.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
                g2d.setColor(colors.getColor((short) 3));
                for (int i = 0; i < bins.length; i++) {
                    int w = (int) ((double) bins[i] * scale);
                    // Moves up one slot before each bar, so bin 0, which holds the lowest values,
                    // sits at the bottom.
                    yBase -= barHeight + barGap;
                    g2d.fillRect(xBase - w, yBase, w, barHeight);
                }
                g2d.setClip(clipBounds);
            }
        }
    }

    protected void setMaxValue(double newMax) {
        maxValue = newMax;
    }

    protected void setMinValue(double newMin) {
        minValue = newMin;
    }

    public void setData(Dataset dataset, Dataset dataset2, int totalSize) {
        data = dataset;
        if (dataset == null) {
            offset = 0;
            return;
        }
        // Counts the chart positions that come before the dataset's first value; for example,
        // totalSize 100 with 80 values gives 20.
        offset = totalSize - dataset.size();
    }

    public void setTopMargin(int margin) {
        topMargin = margin;
    }

    public void setBottomMargin(int margin) {
        bottomMargin = margin;
    }
}
