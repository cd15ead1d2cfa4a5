/*
 * Plots the output of a HilbertCyclePeriod calculator fed with the high and low datasets. The
 * lead-in period is the sum of five HilbertCyclePeriod static values, and only the line color can
 * be edited. onChanged builds, resets or extends the calculator from data source events. The
 * paint, grid, legend and tooltip methods read its first dataset, whose index 0 belongs to bar
 * period.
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

public class RangeIndicator extends BaseIndicator {
    /**
     * Number of leading bars without a value; only reset assigns it.
     */
    private int period;

    @Override
    public PlotPoint getRowAt(int y) {
        if (this.empty) return null;

        String name = this.formatter.getText(LabelKeys.rangeTitle);
        String[] labels = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];

        colors[0] = this.chart.getColor((short) 1);
        labels[0] = xorDecode("");
        values[0] = this.calculators[0].getData()[0].get(y - this.period);
        colors[1] = this.seriesColors[0];

        if (y < this.period) {
            values[0] = Double.NaN;
        }

        return new PlotPoint(name, labels, formatLabels(values, 3), colors);
    }

    @Override
    public java.util.Vector getSubItems() {
        java.util.Vector v = new java.util.Vector();
        v.addElement(new ParamDescriptor(
                this.formatter.getText(LabelKeys.rangeColor),
                new ColorProperty(this.chart.getColor((short) 207), true),
                new ColorProperty(this.seriesColors[0], true)));

        return v;
    }

    @Override
    protected void paintData(Graphics2D g) {

        Dataset ds = this.calculators[0].getData()[0];
        drawLineSeriesOffset(g, ds, this.period, 0, this.minValue, this.maxValue, new Color[]{this.seriesColors[0]});
    }

    @Override
    public void initColors() {
        this.seriesColors = new Color[1];
        this.seriesColors[0] = this.chart.getColor((short) 218);

        if (this.popupWindow != null)
            this.popupWindow.refresh();
    }

    /**
     * The period is the sum of five static values of HilbertCyclePeriod, so it does not depend on
     * any user setting.
     */
    public void reset() {
        period = HilbertCyclePeriod.maxCycleWindow + HilbertCyclePeriod.smoothPeriod + HilbertCyclePeriod.detrendPeriod + HilbertCyclePeriod.minCycle + HilbertCyclePeriod.phaseLag;

        onChanged(Series.EVENT_RESET);
    }

    /**
     * @param vector The parameters of the indicator.
     */
    @Override
    public void setData(java.util.Vector vector) {
        this.seriesColors[0] = ParamDescriptor.removeColor(vector, 0);
        this.calculators[0].configure(vector);
        this.empty = !this.calculators[0].isReady();
        onDataChanged();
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

            this.calculators = new Calculator[1];
            this.calculators[0] = new HilbertCyclePeriod(new Dataset[]{high, low});
        } else if (action.equals(Series.EVENT_RESET)) {
            Dataset high = this.dataSource.getDataset(1);
            Dataset low = this.dataSource.getDataset(2);
            this.calculators[0].reset(new Dataset[]{high, low});
        } else if (action.equals(Series.EVENT_NEW_BAR)) {
            Quote quote = this.dataSource.getLatestQuote();
            this.calculators[0].add(new double[]{quote.getHigh(), quote.getLow()});
        } else if (action.equals(Series.EVENT_UPDATE)) {
            Quote quote = this.dataSource.getLatestQuote();
            this.calculators[0].replaceLast(new double[]{quote.getHigh(), quote.getLow()});
        }

        this.empty = !this.calculators[0].isReady();

        onDataChanged();
    }

    @Override
    protected void drawGrid(Graphics2D g) {
        if (this.period + 1 > lastIndex) return;

        g.setFont(Util.mediumFont);
        double[] prices = new double[2];
        prices[0] = this.minValue;
        prices[1] = this.maxValue;
        String[] labels = formatLabels(prices, 3);

        double[] values = new double[1];
        values[0] = this.calculators[0].getData()[0].get(lastIndex - this.period - 1);

        super.drawPriceAxis(g, prices, labels, values, formatLabels(values, 3), this.seriesColors);
    }

    @Override
    protected int[] measureRow(Graphics2D g, int y, int pixelsPerCharacter, int labelNo) {
        String name = this.formatter.getText(LabelKeys.rangeTitle);
        String[] labels = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];

        if (y >= this.period) {
            colors[0] = this.chart.getColor((short) 1);
            labels[0] = xorDecode("");
            values[0] = this.calculators[0].getData()[0].get(y - this.period);
            colors[1] = this.seriesColors[0];
        }

        int[] length = new int[1];
        length[0] = drawSeriesLabel(g, pixelsPerCharacter, labelNo, name, labels, values, colors, 3);
        return length;
    }

    @Override
    protected void restoreState(HashMap configurationClone) {
        this.seriesColors = toColorArray(configurationClone.get(ConfigKeys.firstSetting));

        this.calculators = null;
        onChanged(Series.EVENT_RESET);
    }

    @Override
    protected HashMap buildState() {
        HashMap configurationClone = new HashMap();
        configurationClone.put(ConfigKeys.firstSetting, Arrays.asList(this.seriesColors));

        return configurationClone;
    }

    @Override
    protected void onDataChanged() {
        if (!this.chart.hasData()) return;

        if (this.overlay != null) {
            this.overlay.setData(this.calculators[0].getData()[0], null, this.dataSource.getSize());
        }
    }

    /**
     * Colors are set first; reset then computes the period and builds the calculator.
     */
    public RangeIndicator(ChartContext chart) {
        super(chart, 218);

        initColors();
        reset();
    }

    /**
     * XORs each character with the five-entry key, cycling by position; running the result through
     * again gives back the input.
     */
    private static String xorDecode(String encoded) {
        char[] key = {62, 9, 20, 66, 86};
        char[] res = encoded.toCharArray();
        int len = res.length;
        for (int i = 0; i < len; i++) {
            res[i] = (char) (res[i] ^ key[i % key.length]);
        }
        return new String(res);
    }
}
