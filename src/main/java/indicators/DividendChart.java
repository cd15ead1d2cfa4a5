/*
 * Draws a marker for each bar that carries a dividend value, and opens a report dialog when a
 * marker is clicked. onChanged fills `dividends`, a list indexed like the data source's bars that
 * holds a Marker or null for each bar. getItemsAt, paintData, measureRow, getRowAt and
 * showDividendInfo all read that list by bar index. A marker's type decides where it sits: type 1
 * goes below the bar's low and any other type goes above the high. Only the series color is saved
 * as state, and restoring it rebuilds the list from the data source.
 */
package indicators;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

public class DividendChart extends BaseIndicator {
    
    /**
     * Entry i is a Marker sized by bar i's dividend value, or null when that bar's dividend value
     * is -1; the raw list is cast back to Marker on every read.
     */
    private ArrayList dividends;
    /**
     * Created on the first click that hits a marker and reused by later hits.
     */
    private ReportDialog dividendDialog = null;

    /** Creates a new instance of DividendChart */
    public DividendChart(ChartContext chart) {
        super(chart, 56);
        // Colors are set before the reset so seriesColors[0] exists for painting; the reset comes
        // last so the dividend list is built before any reader touches it.
        this.initColors();
        this.topY = 37;
        this.initDefaults();
        this.onChanged(Series.EVENT_RESET);
    }
    
    @Override
    public double[] getDataRange() {
        // The minimum is above every finite value and the maximum below every value, so min/max
        // folding with this range changes nothing.
        return new double[] { Double.MAX_VALUE, Double.NEGATIVE_INFINITY };
    }
    
    @Override
    protected List getItemsAt(int index) {
        // Gives one element, the bar's low for a type-1 marker or its high otherwise, and an empty
        // list when the bar has no dividend.
        List res = new ArrayList();
        Bar bar = dataSource.getBar(index);
        Marker marker = (Marker) dividends.get(index);
        if (marker != null) {
            if (marker.getType() == 1)
                res.add(new Double(bar.getLow()));
            else
                res.add(new Double(bar.getHigh()));
        }
        return res;
    }

    @Override
    public void paintData(Graphics2D g) {
        // Text line height, used to push the marker half a line clear of the bar.
        int height = g.getFontMetrics().getHeight();
        Point loc = new Point(0, 0);
        Color col = this.seriesColors[0];
        // xx counts non-gap positions before the first visible index and keeps counting inside the
        // loop, so each gap position i reads dividend entry i - xx; e.g. start 0, positions 0 and
        // 1 non-gap, position 2 a gap gives xx = 2 and entry 0.
        int xx = 0;
        for (int index = 0; index < this.chart.getStartIndex(); ++index)
            if (!this.chart.isGap(index))
                xx++;
        for (int i = this.chart.getStartIndex(); i < this.chart.getEndIndex(); ++i) {
            if (!this.chart.isGap(i)) {
                xx++;
                continue;
            }
            
            Marker marker = (Marker) dividends.get(i - xx);
            if (marker != null) {
                int x = this.getPixelX(i);
                Bar bar = dataSource.getBar(i - xx);
                int lY, hY;
                // In MODE_NONE prices are mapped through Math.log before valueToY, so they share
                // the log-scaled axis.
                if (this.chart.getMode() == ChartContext.MODE_NONE) {
                    lY = this.valueToY(Math.log(bar.getLow()));
                    hY = this.valueToY(Math.log(bar.getHigh()));
                } else {
                    lY = this.valueToY(bar.getLow());
                    hY = this.valueToY(bar.getHigh());
                }
                
                // Type 1 is drawn half a line below the low; any other type half a line above the
                // high.
                if (marker.getType() == 1) {
                    loc.setLocation(x, lY + height/2);
                } else {
                    loc.setLocation(x, hY - height/2);
                }
                marker.draw(g, loc.x, loc.y, col);
            }
        }
    }

    @Override
    protected void onDataChanged() {
        /* nothing */
    }

    protected void initDefaults() {
        // Keeps getRowAt answering even when no bar has a dividend.
        this.empty = false;
    }

    @Override
    protected void drawGrid(Graphics2D g) {
        /* nothing */
    }

    @Override
    protected int[] measureRow(Graphics2D g, int row, int x, int y) {
        String type = this.formatter.getText(LabelKeys.DIVIDEND_TITLE);
        String[] labels = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];
        colors[0] = this.chart.getColor((short) 1);
        Marker marker = (Marker) this.dividends.get(row);
        // With no marker, labels[0] and colors[1] stay null and values[0] stays 0.0.
        if (marker != null) {
            labels[0] = xorDecode("");
            values[0] = marker.getSize();
            colors[1] = this.seriesColors[0];
        }
        // drawSeriesLabel returns the next x position, which is passed back in a one-element
        // array.
        x = this.drawSeriesLabel(g, x, y, type, labels, values, colors, 3);
        int[] res = { x };
        return res;
    }

    @Override
    public Vector getSubItems() {
        Vector sub = new Vector();
        // Pairs the default color from slot 112 with the current color so the editor can offer a
        // reset.
        sub.addElement(new ParamDescriptor(this.formatter.getText(LabelKeys.DIVIDEND_COLOR),
                new ColorProperty(this.chart.getColor((short) 112), true),
                new ColorProperty(this.seriesColors[0], true)));
        return sub;
    }

    @Override
    public void initColors() {
        this.seriesColors = new Color[1];
        this.seriesColors[0] = this.chart.getColor((short) 112);
        // Lets an open popup redraw with the new colors.
        if (this.popupWindow != null)
            this.popupWindow.refresh();
    }

    @Override
    public void setData(Vector descriptor) {
        this.seriesColors[0] = ParamDescriptor.removeColor(descriptor, 0);
    }

    @Override
    protected void onChanged(Object what) {
        // A null event changes nothing.
        if (what == null)
            return;
        
        if (what.equals(Series.EVENT_RESET)) {
            int index = 0;
            this.dividends = new ArrayList();
            Marker marker, lastMarker = null;
            for (index = 0; index < this.dataSource.getSize(); index++) {
                // -1 means the bar has no dividend; add(index, …) appends because index always
                // equals the list size here. New markers get type 0, so they are drawn above the
                // high.
                if (this.dataSource.getBar(index).getDividendValue() != - 1) {
                    marker = new Marker(this.dataSource.getBar(index).getDividendValue(), 0);
                    this.dividends.add(index, marker);
                } else {
                    this.dividends.add(index, null);
                }
            }
        } else if (what.equals(Series.EVENT_NEW_BAR)) {
            // Reads the newest bar (source size - 1) but writes to the list's current last slot as
            // a type-1 marker, then appends null; e.g. list size 10 and source size 11 sets entry
            // 9 from bar 10 and leaves the list at 11.
            if (dividends.size() > 0) {
                if (this.dataSource.getBar(this.dataSource.getSize() - 1).
                    getDividendValue() != -1) 
                dividends.set(dividends.size() - 1, 
                    new Marker(this.dataSource.getBar(this.dataSource.getSize() - 1).
                        getDividendValue(), 1));
            }
            dividends.add(null);
        }
    }

    @Override
    protected void restoreState(HashMap map) {
        this.seriesColors = this.toColorArray(map.get(ChartKeys.FIRST_PARAMETER));
        // Colors come back first, then the dividend list is rebuilt from the current bars.
        this.onChanged(Series.EVENT_RESET);
    }

    @Override
    protected HashMap buildState() {
        HashMap map = new HashMap();
        map.put(ChartKeys.FIRST_PARAMETER, Arrays.asList(this.seriesColors));
        return map;
    }
    
    @Override
    public PlotPoint getRowAt(int index) {
        // The row is NaN when the bar has no marker, so the value shows as missing rather than
        // zero.
        if (this.empty)
            return null;
        String type = this.formatter.getText(LabelKeys.DIVIDEND_TITLE);
        String[] labels = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];
        colors[0] = this.chart.getColor((short) 1);
        Marker marker = (Marker) this.dividends.get(index);
        labels[0] = xorDecode("");
        colors[1] = this.seriesColors[0];
        if (marker == null) {
            values[0] = Double.NaN;
        } else {
            values[0] = marker.getSize();
        }
        return new PlotPoint(type, labels, this.formatLabels(values, 3), colors);
    }
    
    public void showDividendInfo(int x, int y){
        // Checks every marker whose shape contains the point; each hit builds a report from that
        // bar's dividend fields and shows it, in index order.
        for (int i = 0; i < this.dividends.size(); i++) {
            if ((Marker) dividends.get(i) != null && 
                    ((Marker) dividends.get(i)).getShape().
                        contains(x, y)) {
                Bar bar = dataSource.getBar(i);
                ReportEntry re = new ReportEntry(
                    bar.getDividendType(),
                    bar.getDividendCurrency(),
                    bar.getDividendValue(),
                    bar.getDividendYield(),
                    bar.getDividendDeclaredDate(),
                    bar.getDividendExpireDate(),
                    bar.getDividendPaymentDate(),
                    bar.getDividendRecordDate());
                if (dividendDialog == null) {
                    dividendDialog = new ReportDialog(getParentFrame());
                    // The theme is applied once, when the dialog is created.
                    ThemeManager.applyThemeRecursively((JPanel) dividendDialog.getContentPane());
                }
                dividendDialog.showReport(re);
                dividendDialog.setVisible(true);
            }
        }
    }
    
    /**
     * XORs each character with one of five keys chosen by position mod 5; running it again with
     * the same keys restores the input.
     */
    private static String xorDecode(String encoded) {
        char[] chars = encoded.toCharArray();
        int length  = chars.length;
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0: key = 0x78; break;
                case 1: key = 0x51; break;
                case 2: key = 0x24; break;
                case 3: key = 0x01; break;
                default: key = 0x03;
            }
            c = (char) (c ^ key);
            chars[i] = c;
        }
        return new String(chars);
    }
}
