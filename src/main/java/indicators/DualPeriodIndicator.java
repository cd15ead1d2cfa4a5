/*
 * Plots one series as vertical bars drawn from the zero line. The series comes from a
 * DirectionalOscillator over the open, high, low and close datasets, using a period and an offset
 * that default to 20 and 5. onChanged builds, resets or extends the calculator from data source
 * events, while setData and restoreState apply new settings. Painting, grid, legend and tooltip
 * all read the calculator's first dataset, where index 0 belongs to bar offset + period - 1 (bar
 * 24 with the defaults).
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;

public class DualPeriodIndicator extends BaseIndicator {
    /**
     * Length given to the oscillator; together with offset it sets how many leading bars carry no
     * value.
     */
    private int period;
    /**
     * Second length given to the oscillator; it adds to period in every index shift in this class.
     */
    private int offset;

    @Override
    public PlotPoint getRowAt(int y) {
        if (this.empty) return null;

        String name = this.formatter.getText(LabelKeys.dualPeriodTitle);
        String[] labels = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];

        colors[0] = this.chart.getColor((short) 1);
        labels[0] = xorDecode("");
        // Example: with period 20 and offset 5, bar 30 reads calculator index 30 - 24 = 6.
        values[0] = this.calculators[0].getData()[0].get(y - (this.offset + this.period - 1));
        colors[1] = this.seriesColors[0];

        if (y < this.offset + this.period - 1) {
            values[0] = Double.NaN;
        }

        return new PlotPoint(name, labels, formatLabels(values, 3), colors);
    }

    @Override
    public java.util.Vector getSubItems() {
        java.util.Vector v = new java.util.Vector();
        v.addElement(new ParamDescriptor(
                this.formatter.getText(LabelKeys.dualPeriodColor),
                new ColorProperty(this.chart.getColor((short) 255), true),
                new ColorProperty(this.seriesColors[0], true)));

        v.addAll(this.calculators[0].getParameters());
        return v;
    }

    @Override
    protected void paintData(Graphics2D g) {

        // Drawing starts at offset + period - 1 so that each series value lands on the bar it
        // belongs to.
        Dataset ds = this.calculators[0].getData()[0];
        drawBars(g, this.offset + this.period - 1, ds);
    }

    /**
     * Draws one vertical line, from the zero line to the series value, for each visible position
     * where chart.isGap is true. idx counts those positions from the start of the chart, and idx
     * minus offset is the series index.
     */
    private void drawBars(Graphics2D g, int offset, Dataset series) {
        int xAxis;
        int i;

        g.setColor(this.seriesColors[0]);
        // Pixel row of the value zero: topY maps to maxValue, so zero lies maxValue * scale pixels
        // below it.
        xAxis = topY + (int) Math.round((maxValue) * scale);

        // count the bars that lie before the first visible one
        i = 0;
        // Starting idx at the number of earlier matching positions keeps series indices aligned
        // after the chart is scrolled.
        int idx = 0;
        while (i < startIndex) {
            if (chart.isGap(i)) {
                idx++;
            }
            i++;
        }

        i = startIndex;
        while (i < endIndex) {
            if (chart.isGap(i)) {
                // Counted positions below offset are skipped. With offset 24, for example, the
                // 25th counted position draws series value 0.
                if (idx >= offset) {
                    int y = topY + (int) Math.round((maxValue - series.get(idx - offset)) * scale);
                    g.drawLine(getPixelX(i), xAxis, getPixelX(i), y);
                }
                idx++;
            }
            i++;
        }
    }

    @Override
    public void initColors() {
        // A single color slot, defaulting to chart color 255, the same default that getSubItems
        // offers.
        this.seriesColors = new Color[1];
        this.seriesColors[0] = this.chart.getColor((short) 255);
    }

    /**
     * Rebuilds or resets the calculator with the current period and offset by sending a full reset
     * event.
     */
    public void reset() {
        onChanged(Series.EVENT_RESET);
    }

    /**
     * @param vector The parameters of the indicator.
     */
    @Override
    public void setData(java.util.Vector vector) {
        // The color, period and offset are read in that order, and the vector is then passed to
        // the calculator as it stands after removeColor.
        this.seriesColors[0] = ParamDescriptor.removeColor(vector, 0);
        this.period = ParamDescriptor.getInt(vector, 0);
        this.offset = ParamDescriptor.getInt(vector, 1);

        this.calculators[0].configure(vector);

        // The indicator counts as empty until the calculator reports that it is ready.
        this.empty = !this.calculators[0].isReady();

        onDataChanged();
    }

    @Override
    protected void onChanged(Object action) {

        if (action == null) {
            this.empty = false;
            return;
        }

        // Kept empty while the calculator changes; the flag is recomputed from isReady once the
        // branch below has run.
        this.empty = true;

        if (!allDatasetsReady()) {
            Dataset open = this.dataSource.getDataset(0);
            Dataset high = this.dataSource.getDataset(1);
            Dataset low = this.dataSource.getDataset(2);
            Dataset close = this.dataSource.getDataset(3);

            this.calculators = new Calculator[1];
            this.calculators[0] = new DirectionalOscillator(new Dataset[]{open, high, low, close},
                    this.period, this.offset);
        } else if (action.equals(Series.EVENT_RESET)) {
            Dataset open = this.dataSource.getDataset(0);
            Dataset high = this.dataSource.getDataset(1);
            Dataset low = this.dataSource.getDataset(2);
            Dataset close = this.dataSource.getDataset(3);
            this.calculators[0].reset(new Dataset[]{open, high, low, close});
        } else if (action.equals(Series.EVENT_NEW_BAR)) {
            // Columns 0 to 3 of the newest row are read in the same order as datasets 0 to 3 were
            // given to the calculator.
            this.calculators[0].add(new double[]{this.dataSource.getValue(this.dataSource.getSize() - 1, 0),
                    this.dataSource.getValue(this.dataSource.getSize() - 1, 1)
                    , this.dataSource.getValue(this.dataSource.getSize() - 1, 2),
                    this.dataSource.getValue(this.dataSource.getSize() - 1, 3)});
        } else if (action.equals(Series.EVENT_UPDATE)) {
            this.calculators[0].replaceLast(new double[]{this.dataSource.getValue(this.dataSource.getSize() - 1, 0),
                    this.dataSource.getValue(this.dataSource.getSize() - 1, 1)
                    , this.dataSource.getValue(this.dataSource.getSize() - 1, 2),
                    this.dataSource.getValue(this.dataSource.getSize() - 1, 3)});
        }

        this.empty = !this.calculators[0].isReady();

        onDataChanged();
    }

    @Override
    protected void drawGrid(Graphics2D g) {
        if (lastIndex == 0) return;
        if (this.offset + this.period > lastIndex) return;

        g.setFont(Util.mediumFont);
        double[] prices = new double[3];
        prices[0] = this.minValue;
        prices[1] = 0;
        prices[2] = this.maxValue;
        String[] labels = formatLabels(prices, 3);

        double[] capitalAndPortfolioValue = new double[1];
        capitalAndPortfolioValue[0] = this.calculators[0].getData()[0].get(lastIndex - (this.offset + this.period));

        super.drawPriceAxis(g, prices, labels, capitalAndPortfolioValue,
                formatLabels(capitalAndPortfolioValue, 3), this.seriesColors);
    }

    @Override
    protected int[] measureRow(Graphics2D g, int y, int pixelsPerCharacter, int labelNo) {
        String name = this.formatter.getText(LabelKeys.dualPeriodTitle);
        String[] labels = new String[1];
        double[] values = new double[1];
        Color[] colors = new Color[2];

        if (y >= this.offset + this.period - 1) {
            colors[0] = this.chart.getColor((short) 1);
            labels[0] = xorDecode("");
            values[0] = this.calculators[0].getData()[0].get(y - (this.offset + this.period - 1));
            colors[1] = this.seriesColors[0];
        }

        int[] length = new int[1];
        length[0] = drawSeriesLabel(g, pixelsPerCharacter, labelNo, name, labels, values, colors, 3);
        return length;
    }

    @Override
    protected void restoreState(HashMap configurationClone) {
        this.seriesColors = toColorArray(configurationClone.get(ConfigKeys.firstSetting));
        this.period = ((Integer) configurationClone.get(ConfigKeys.secondSetting)).intValue();
        this.offset = ((Integer) configurationClone.get(ConfigKeys.thirdSetting)).intValue();

        this.calculators = null;
        onChanged(Series.EVENT_RESET);
    }

    @Override
    protected HashMap buildState() {
        HashMap configurationClone = new HashMap();
        configurationClone.put(ConfigKeys.firstSetting, Arrays.asList(this.seriesColors));
        configurationClone.put(ConfigKeys.secondSetting, new Integer(this.period));
        configurationClone.put(ConfigKeys.thirdSetting, new Integer(this.offset));

        return configurationClone;
    }

    @Override
    protected void onDataChanged() {
        if (!this.chart.hasData()) return;

        if (this.overlay != null) {
            this.overlay.setData(this.calculators[0].getData()[0], null, this.dataSource.getSize());
        }
    }

    @Override
    public double[] getDataRange() {
        double[] minMax = super.getDataRange();

        // make sure the chart's zero line is always visible
        if (minMax[1] < 0 && minMax[0] < 0)
            minMax[1] = 0;
        else if (minMax[1] > 0 && minMax[0] > 0) minMax[0] = 0;

        return minMax;
    }

    /**
     * The default period and offset are set before reset, because reset builds the calculator from
     * them.
     */
    public DualPeriodIndicator(ChartContext chart) {
        super(chart, 217);

        this.period = 20;
        this.offset = 5;

        initColors();
        reset();
    }

    /**
     * XORs each character with the five-entry key, cycling by position; running the result through
     * again gives back the input.
     */
    private static String xorDecode(String encoded) {
        char[] key = {70, 70, 28, 58, 46};
        char[] res = encoded.toCharArray();
        int len = res.length;
        for (int i = 0; i < len; i++) {
            res[i] = (char) (res[i] ^ key[i % key.length]);
        }
        return new String(res);
    }
}
