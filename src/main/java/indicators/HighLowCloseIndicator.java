/*
 * Plots a line computed by a CommodityChannelIndex over the high, low and close datasets with one
 * period, which defaults to 20. onChanged creates, resets or extends the calculator from data
 * source events using the latest quote, while setData and restoreState apply new settings. The
 * paint, grid, legend and tooltip methods read the calculator's first dataset, whose index 0
 * belongs to bar period - 1, so bar 19 holds the first value at the default period.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import com.ixrilio.bean.data.Quote;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;

public class HighLowCloseIndicator extends BaseIndicator {
    private int period;

    /**
     * Sets up the colors first; reset then installs period 20 and builds the calculator.
     */
    public HighLowCloseIndicator(ChartContext chart) {
        super(chart, 1);

        initColors();
        reset();
    }

    /**
     * Puts the period back to 20 on every call, discarding any value from setData or restoreState,
     * then rebuilds through a reset event.
     */
    public void reset() {
        this.period = 20;

        onChanged(Series.EVENT_RESET);
    }

    @Override
    public double[] getDataRange() {
        double[] minMax = super.getDataRange();
        return minMax;
    }

    @Override
    protected void onDataChanged() {
        if (!this.chart.hasData()) return;

        if (this.overlay != null)
            this.overlay.setData(this.calculators[0].getData()[0], null, this.dataSource.getSize());
    }

    @Override
    protected int[] measureRow(Graphics2D g, int y, int pixelsPerCharacter, int labelNo) {
        String name = this.formatter.getText(LabelKeys.highLowCloseTitle);
        String[] labels = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];

        colors[0] = this.chart.getColor((short) 1);

        if (y >= this.period - 1) {
            labels[0] = "";
            // Example: with period 20, bar 25 reads calculator index 25 - 20 + 1 = 6.
            values[0] = this.calculators[0].getData()[0].get(y - this.period + 1);
            colors[1] = this.seriesColors[0];
        }

        int[] length = new int[1];
        length[0] = drawSeriesLabel(g, pixelsPerCharacter, labelNo, name, labels, values, colors, 3);
        return length;
    }

    @Override
    protected void paintData(Graphics2D g) {

        Dataset ds = this.calculators[0].getData()[0];
        // The line starts at bar period - 1 so each value sits on the bar it was computed for.
        drawLineSeries(g, ds, this.period - 1, this.minValue, this.maxValue, this.seriesColors);
    }

    @Override
    protected void drawGrid(Graphics2D g) {
        if (this.period > lastIndex) return;

        g.setFont(Util.mediumFont);
        double[] prices = new double[3];
        prices[0] = this.minValue;
        prices[1] = 0;
        prices[2] = this.maxValue;
        String[] labels = formatLabels(prices, 3);

        double[] values = new double[1];
        values[0] = this.calculators[0].getData()[0].get(lastIndex - this.period);

        super.drawPriceAxis(g, prices, labels, values, formatLabels(values, 3), this.seriesColors);
    }

    @Override
    protected void onChanged(Object action) {

        if (action == null) {
            this.empty = false;
            return;
        }

        this.empty = true;

        if (!allDatasetsReady()) {
            Dataset high = this.dataSource.getDataset(1);
            Dataset low = this.dataSource.getDataset(2);
            Dataset close = this.dataSource.getDataset(3);

            this.calculators = new Calculator[1];
            this.calculators[0] = new CommodityChannelIndex(new Dataset[]{high, low, close}, this.period);
        } else if (action.equals(Series.EVENT_RESET)) {
            Dataset high = this.dataSource.getDataset(1);
            Dataset low = this.dataSource.getDataset(2);
            Dataset close = this.dataSource.getDataset(3);
            this.calculators[0].reset(new Dataset[]{high, low, close});
        } else if (action.equals(Series.EVENT_NEW_BAR)) {
            // A new bar appends the latest quote's high, low and close; an update replaces the
            // last entry with the same three values.
            Quote quote = this.dataSource.getLatestQuote();
            this.calculators[0].add(new double[]{quote.getHigh(), quote.getLow(), quote.getClose()});
        } else if (action.equals(Series.EVENT_UPDATE)) {
            Quote quote = this.dataSource.getLatestQuote();
            this.calculators[0].replaceLast(new double[]{quote.getHigh(), quote.getLow(), quote.getClose()});
        }

        this.empty = !this.calculators[0].isReady();

        onDataChanged();
    }

    @Override
    protected void restoreState(HashMap configurationClone) {
        this.period = ((Integer) configurationClone.get(ConfigKeys.firstSetting)).intValue();
        this.seriesColors = toColorArray(configurationClone.get(ConfigKeys.secondSetting));

        this.calculators = null;
        onChanged(Series.EVENT_RESET);
    }

    @Override
    protected HashMap buildState() {
        HashMap configurationClone = new HashMap();
        configurationClone.put(ConfigKeys.firstSetting, new Integer(this.period));
        configurationClone.put(ConfigKeys.secondSetting, Arrays.asList(this.seriesColors));

        return configurationClone;
    }

    @Override
    public void initColors() {
        this.seriesColors = new Color[1];
        this.seriesColors[0] = this.chart.getColor((short) 20);

        if (this.popupWindow != null)
            this.popupWindow.refresh();
    }

    /**
     * @param vector The parameters of the indicator.
     */
    @Override
    public void setData(java.util.Vector vector) {
        // Reads the period from position 0 and the color from position 1, then passes the vector
        // to the calculator.
        this.period = ParamDescriptor.getInt(vector, 0);
        this.seriesColors[0] = ParamDescriptor.removeColor(vector, 1);
        this.calculators[0].configure(vector);
        this.empty = !this.calculators[0].isReady();
        onDataChanged();
    }

    @Override
    public java.util.Vector getSubItems() {
        java.util.Vector v = new java.util.Vector();

        v.addElement(new ParamDescriptor(
                this.formatter.getText(LabelKeys.periodLabel),
                new IntRange(20, 2, Integer.MAX_VALUE),
                new IntRange(this.period, 2, Integer.MAX_VALUE)));

        v.addElement(new ParamDescriptor(
                this.formatter.getText(LabelKeys.highLowCloseColor),
                new ColorProperty(this.chart.getColor((short) 20), true),
                new ColorProperty(this.seriesColors[0], true)));

        return v;
    }

    @Override
    public PlotPoint getRowAt(int y) {
        if (this.empty) return null;

        String name = this.formatter.getText(LabelKeys.highLowCloseTitle);
        String[] labels = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];

        colors[0] = this.chart.getColor((short) 1);
        colors[1] = this.seriesColors[0];
        labels[0] = xorDecode("");
        if (y >= this.period - 1) {
            values[0] = this.calculators[0].getData()[0].get(y - this.period + 1);
        } else {
            values[0] = Double.NaN;
        }

        return new PlotPoint(name, labels, formatLabels(values, 3), colors);
    }

    /**
     * XORs each character with the five-entry key, cycling by position; running the result through
     * again gives back the input.
     */
    private static String xorDecode(String encoded) {
        char[] key = {34, 52, 76, 91, 71};
        char[] res = encoded.toCharArray();
        int len = res.length;
        for (int i = 0; i < len; i++) {
            res[i] = (char) (res[i] ^ key[i % key.length]);
        }
        return new String(res);
    }
}
