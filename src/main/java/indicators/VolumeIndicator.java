/*
 * Draws trading volume as a bar panel: each visible bar is a rectangle rising from the plot
 * bottom, colored by comparing its open and close, and optionally shaded with a horizontal
 * gradient. onChanged keeps volumeDataset in step with the data source on reset, new-bar and
 * update events, and onDataChanged then hands it to the overlay. getDataRange takes the vertical
 * range from that dataset, and drawGrid uses the resulting scale to label the right axis. Settings
 * move as an ordered Vector through getSubItems and setData, and as a HashMap through buildState
 * and restoreState.
 */
package indicators;

import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import com.ixrilio.bean.data.Quote;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class VolumeIndicator extends BaseIndicator {

    /**
     * Chooses how volume bars are shaded: 1, 2 and 3 each build a different gradient in
     * drawMinuteLabels, and any other value builds none.
     */
    protected int barGradientStyle = 0;

    /**
     * Volume column taken from the data source. A reset replaces it; new-bar and update events
     * append to it or overwrite its last value, so a reset must have set it before either of those
     * events arrives.
     */
    protected Dataset volumeDataset;

    public VolumeIndicator(ChartContext context) {
        super(context, 36);
        initColors();
        // The reset comes after initColors, so volumeDataset exists and the overlay has been fed
        // by the time construction ends.
        onChanged(Series.EVENT_RESET);
    }

    /**
     * Unlike the public constructor this raises no reset, so a subclass can set its own fields
     * before it triggers the reset itself. initColors here dispatches to any subclass override.
     */
    protected VolumeIndicator(ChartContext context, int type) {
        super(context, type);
        initColors();
    }

    @Override
    protected List getItemsAt(int index) {
        List items = new ArrayList();
        // Returns null rather than an empty list when the source has no bars; otherwise the list
        // holds one value, the bar's volume.
        if (dataSource.getSize() == 0)
            return null;
        Bar bar = dataSource.getBar(index);
        items.add(new Double(bar.getVolume()));
        return items;
    }

    @Override
    protected int[] measureRow(Graphics2D g, int index, int rowHeight, int rowY) {
        String label = formatter.getText(LabelKeys.LABEL_VOLUME);
        String[] voluemLabels = new String[1];
        double[] voluemValues = new double[1];
        // Has one slot more than the values: slot 0 takes chart color 1 and slot 1 takes the
        // series color picked below.
        Color[] voluemColors = new Color[2];

        voluemColors[0] = chart.getColor((short) 1);
        voluemLabels[0] = "";
        voluemValues[0] = dataSource.getBar(index).getVolume();

        // Bars whose open is at or above the close use the first series color; all others use the
        // second. drawGrid and drawMinuteLabels use the same rule.
        if(dataSource.getBar(index).getOpen() >= dataSource.getBar(index).getClose())
            voluemColors[1] = seriesColors[0];
         else
            voluemColors[1] = seriesColors[1];

        // The width returned by drawSeriesLabel is wrapped in a one-element array.
        return new int[] {drawSeriesLabel(g, rowHeight, rowY, label, voluemLabels,
                voluemValues, voluemColors, 0)};
    }

    @Override
    protected void paintData(Graphics2D g2d) {
        drawMinuteLabels(g2d);
    }

    @Override
    protected void onChanged(Object reason) {
        // A null reason only marks the series as non-empty and leaves volumeDataset and the
        // overlay as they are.
        if (reason == null) {
            empty = false;
            return;
        } else {
            // empty stays true while the dataset changes. A non-null reason that matches none of
            // the three events changes nothing, but empty is still cleared and onDataChanged still
            // runs.
            empty = true;
            //we're updating series data
            if (reason.equals(Series.EVENT_RESET)) {
                //reset volume dataset from datasource
                volumeDataset = dataSource.getDataset(4);
            } else if (reason.equals(Series.EVENT_NEW_BAR)) {
                //add bar to volume dataset
                Quote bar = dataSource.getLatestQuote();
                volumeDataset.add(bar.getVolume());
            } else if (reason.equals(Series.EVENT_UPDATE)) {
                //update last bar in volume dataset
                Quote bar = dataSource.getLatestQuote();
                volumeDataset.setLast(bar.getVolume());
            }
            empty = false;
            onDataChanged();
        }
    }

    @Override
    protected void drawGrid(Graphics2D g2d) {

        g2d.setFont(Util.mediumFont);

        double[] rowKeys;
        String[] formattedRowKeys;
        double step, interval;
        step = interval = 0;

        //calculate the number of keys on the Y-scale, so we have one key per 20 pixels
        step = Math.ceil(20.0 / scale);
        int numberOfRows = (int)((maxValue - minValue) / step);

        double[] rowDataPoint;
        Color[] rowColorPoint;
        String[] rowFormattedDataPointRow = null;

        // draw right y-scale labels
        if (numberOfRows > 0) {
            rowKeys = new double[numberOfRows];
            rowDataPoint = new double[1];
            rowColorPoint = new Color[1];
            int i = 0;
            interval = step;
            // The first key is the first multiple of step strictly above minValue. For minValue
            // 500 and step 2000, (int)(2500 / 2000) = 1, so the keys run 2000, 4000 and so on
            // while below maxValue.
            for (double y = (double)((int)((minValue + interval) / interval)) * interval;
                    y < maxValue; y += step) {
                rowKeys[i] = y;
                i++;
            }
            formattedRowKeys = formatLabels(rowKeys, 0);
            // The highlighted axis value is the volume of the last visible bar, lastIndex - 1,
            // colored by the same open/close rule as the bars.
            rowDataPoint[0] = dataSource.getBar(lastIndex - 1).getVolume();

            if(dataSource.getBar(lastIndex - 1).getOpen() >= dataSource.getBar(lastIndex - 1).getClose())
                rowColorPoint[0] = seriesColors[0];
            else 
                rowColorPoint[0] = seriesColors[1];
            
            rowFormattedDataPointRow = formatLabels(rowDataPoint, 0);

            super.drawPriceAxis(g2d, rowKeys, formattedRowKeys, rowDataPoint, rowFormattedDataPointRow, rowColorPoint);
        }
    }


    protected void drawMinuteLabels(Graphics2D g2d) {

        int barY1, barY2, barWidth, shadowWidth, barInd = 0;
        // Every bar shares this bottom edge, so its height is proportional to volume alone.
        barY2 = topY + plotBounds.height;
        double barX_double = plotLeft + 1;

        //shadow color
        Color c2 = chart.getColor((short) 4);
        GradientPaint gradientShadow = null;

        //count the drawn bars before the visible range
        int position = 0;
        // position indexes the data source and counts only indices where isGap is true, so it
        // starts at the number of such indices before the visible range.
        for (int i = 0 ; i < startIndex ; i++) {
            if (chart.isGap(i)) {
                position++;
            }
        }

        // The x position advances by item width plus padding for every index, including skipped
        // ones, so skipped slots keep their space.
        for (int i = startIndex; i < endIndex; barX_double += (chart.getItemWidth(i)+ chart.getPadding()), i++) {
            // Only indices where chart.isGap returns true draw a bar and consume a data-source
            // position.
            if (!chart.isGap(i)) {
                continue;
            }
            
            Quote bar = dataSource.getBar(position);
            
            if(bar.getOpen() >= bar.getClose())
                g2d.setColor(seriesColors[0]);
            else
                g2d.setColor(seriesColors[1]);
            

            // For volume 50000 at scale 0.001 the bar rises 50 pixels above the plot bottom.
            barY1 = topY + plotBounds.height - (int)(bar.getVolume() * scale);

            barWidth = (int) chart.getItemWidth(i);
            // A width of at least one pixel keeps very narrow bars visible.
            if (barWidth < 1) {
                barWidth = 1;
            }
            // For a bar 11 pixels wide, shadowWidth is 12 / 6 = 2.
            shadowWidth = (barWidth + 1) / 6;
            Rectangle2D r2D = new Rectangle((int)barX_double, (int)barY1, barWidth, barY2 - barY1);
            // Style 1 fades from the shade color at the left edge to the bar color at the middle.
            // Style 2 fades from the bar color at the middle to the shade color past the right
            // edge. Style 3 is style 1 made cyclic, so it repeats across the bar.
            switch(barGradientStyle){
            case 1:
                gradientShadow = new GradientPaint((int)barX_double-shadowWidth-1,(int)barY1,c2,(int)barX_double + barWidth/2 + 1,(int)barY1,g2d.getColor());
                break;
            case 2:
                gradientShadow = new GradientPaint((int)barX_double + barWidth/2 + 1,(int)barY1,g2d.getColor(),(int)barX_double + barWidth + shadowWidth,(int)barY1,c2);
                break;
            case 3:
                gradientShadow = new GradientPaint((int)barX_double-shadowWidth-1,(int)barY1,c2,(int)barX_double + barWidth/2+1,(int)barY1,g2d.getColor(),true);
                break;
            }
            fillBar(g2d,r2D,gradientShadow);
            position++;
        }
    }

    protected void fillBar(Graphics2D g2d, Rectangle2D r2D, GradientPaint gradientShadow)
    {
        // The previous paint is restored after the fill, so the bar color set by the caller is
        // still in force for the next bar's gradient.
        Paint tempPaint = g2d.getPaint();
        g2d.setPaint(gradientShadow);
        g2d.fill(r2D);
        g2d.setPaint(tempPaint);
    }

    @Override
    public void initColors() {

        // Index 0 is the open >= close color and index 1 the other. getSubItems and setData use
        // the same order.
        seriesColors = new Color[] {
                chart.getColor((short) 56),
                chart.getColor((short) 57)
            };
        if (popupWindow != null) {
            popupWindow.refresh();
        }
    }

    @Override
    public void setData(Vector data) {
        // Values are taken off the front of the Vector in the order getSubItems lists them:
        // gradient style, then the two colors. The reset then rebuilds the dataset with the new
        // settings.
        barGradientStyle = ParamDescriptor.removeInt(data, 0);
        seriesColors[0] = ParamDescriptor.removeColor(data, 0);
        seriesColors[1] = ParamDescriptor.removeColor(data, 0);
        onChanged(Series.EVENT_RESET);
    }

    @Override
    public Vector getSubItems() {

        Vector params = new Vector();
        params.addElement(new ParamDescriptor(
                formatter.getText(LabelKeys.POPUP_PERIOD),
                new CsvIntValue(0),
                new CsvIntValue(barGradientStyle)
                ));
        params.addElement(new ParamDescriptor(
                formatter.getText(LabelKeys.POPUP_UP_COLOR),
                new ColorProperty(chart.getColor((short) 56), true),
                new ColorProperty(seriesColors[0], true)
                ));
        params.addElement(new ParamDescriptor(
                formatter.getText(LabelKeys.POPUP_DOWN_COLOR),
                new ColorProperty(chart.getColor((short) 57), true),
                new ColorProperty(seriesColors[1], true)
                ));
        return params;
    }

    @Override
    protected HashMap buildState() {
        HashMap state = new HashMap();
        // restoreState reads these same keys back and expects the gradient style as a Byte.
        state.put(ChartKeys.settingCode20000, Arrays.asList(seriesColors));
        state.put(ChartKeys.settingCode20001, new Byte((byte)barGradientStyle));
        return state;
    }

    @Override
    protected void restoreState(HashMap state) {
        // Unlike setData, this raises no reset, so the data is not reloaded.
        seriesColors = toColorArray(state.get(ChartKeys.settingCode20000));
        barGradientStyle = ((Byte)state.get(ChartKeys.settingCode20001)).intValue();
    }

    @Override
    public PlotPoint getRowAt(int index) {

        // Returns no row while data is being updated; otherwise a row with the volume label and no
        // values.
        if (empty)
            return null;

        String label = formatter.getText(LabelKeys.LABEL_VOLUME);
        String[] ma_labels = new String[0];
        double[] ma_values = new double[0];
        Color[] ma_color = new Color[1];

        ma_color[0] = chart.getColor((short) 1);
        return new PlotPoint(label, ma_labels, formatLabels(ma_values, 0), ma_color);
    }

    @Override
    public double[] getDataRange() {

        // The minimum is fixed at zero so bars always start from the baseline. If firstIndex is
        // not below lastIndex, the maximum stays negative infinity.
        double[] range = {0.0D, Double.NEGATIVE_INFINITY};

        for (int i = firstIndex; i < lastIndex; i++) {

            if (range[1] < volumeDataset.get(i)) {
                range[1] = volumeDataset.get(i);
            }
        }
        return range;
    }

    @Override
    protected void onDataChanged() {
        // Nothing reaches the overlay until the chart has data. The overlay gets the whole volume
        // column and the source size.
        if (!chart.hasData())
            return;
        if (overlay != null) {
            overlay.setData(volumeDataset, null, dataSource.getSize());
        }
    }

    public void init() {
    }

}
