/*
 * Draws two dot series from the first two outputs of a PriceChannelCalculator, which is built on
 * datasets 1, 2 and 3 of the data source with a period and a multiplier. onChanged creates or
 * updates the calculator on each series event. paintData, measureRow and getRowAt read the outputs
 * with an offset of period - 1, so dataset index 0 belongs to bar period - 1. Dots are placed by
 * toPixelY, which takes the logarithm of values except in MODE_ALL; getDataRange likewise takes
 * logs of the base range in MODE_NONE. Period, multiplier and both colors are saved and restored
 * under three setting keys.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class MultiplierDotIndicator extends BaseIndicator {
    /**
     * Look-back length, and also the lag between bar number and dataset index. The editor keeps it
     * at 2 or more, so the offset period - 1 is at least 1.
     */
    private int period;
    /**
     * Factor handed to the calculator when it is created. The default is 3.05, and the editor
     * range starts at negative infinity.
     */
    private double multiplier;

    public MultiplierDotIndicator(ChartContext context) {
        super(context, 215);
        initColors();
        resetDefaults();
    }

    /**
     * Takes the base class range and, in MODE_NONE, turns both ends into natural logarithms. An
     * end of zero becomes -Infinity and a negative end becomes NaN.
     */
    @Override
    public double[] getDataRange() {
        double[] ad24 = super.getDataRange();
        if (chart.getMode() == ChartContext.MODE_NONE) {
            ad24[0] = Math.log(ad24[0]);
            ad24[1] = Math.log(ad24[1]);
        }
        return ad24;
    }

    /**
     * Sets period 21 and multiplier 3.05, the same defaults getSubItems offers, then sends a reset
     * event.
     */
    public void resetDefaults() {
        period = 21;
        multiplier = 3.05D;
        onChanged(Series.EVENT_RESET);
    }

    /**
     * Intentionally empty: this indicator passes nothing to an overlay, so the call at the end of
     * onChanged does nothing here.
     */
    @Override
    protected void onDataChanged() {
    }

    /**
     * Null clears empty and returns. If allDatasetsReady() is false, a calculator is built from
     * datasets 1 to 3 with the current period and multiplier. Otherwise reset refeeds it, and
     * new-bar and update events append or replace the last bar. The new values are read straight
     * from the data source at row getSize() - 1, fields 1, 2 and 3, which are the same fields as
     * the datasets.
     */
    @Override
    protected void onChanged(Object obj) {
        if (obj == null) {
            empty = false;
            return;
        }
        empty = true;
        if (!allDatasetsReady()) {
            Dataset dataset = dataSource.getDataset(1);
            Dataset dataset1 = dataSource.getDataset(2);
            Dataset dataset2 = dataSource.getDataset(3);
            calculators = new Calculator[1];
            calculators[0] = new PriceChannelCalculator(new Dataset[]{
                    dataset, dataset1, dataset2
            }, period, multiplier);
        } else if (obj.equals(Series.EVENT_RESET)) {
            Dataset dataset3 = dataSource.getDataset(1);
            Dataset dataset4 = dataSource.getDataset(2);
            Dataset dataset5 = dataSource.getDataset(3);
            calculators[0].reset(new Dataset[]{
                    dataset3, dataset4, dataset5
            });
        } else if (obj.equals(Series.EVENT_NEW_BAR)) {
            calculators[0].add(new double[]{
                    dataSource.getValue(dataSource.getSize() - 1, 1), dataSource.getValue(dataSource.getSize() - 1, 2), dataSource.getValue(dataSource.getSize() - 1, 3)
            });
        } else if (obj.equals(Series.EVENT_UPDATE)) {
            calculators[0].replaceLast(new double[]{
                    dataSource.getValue(dataSource.getSize() - 1, 1), dataSource.getValue(dataSource.getSize() - 1, 2), dataSource.getValue(dataSource.getSize() - 1, 3)
            });
        }
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    @Override
    protected void drawGrid(Graphics2D graphics2d) {
    }

    /**
     * Fills both labels, values and colors only from bar period - 1 on, reading dataset index i -
     * (period - 1). Example: with period 21, bar 20 reads index 0 and bar 25 reads index 5.
     * Earlier bars leave everything except the title and first color unset.
     */
    @Override
    protected int[] measureRow(Graphics2D graphics2d, int i, int j, int k) {
        String s10 = formatter.getText(LabelKeys.multiplierDotTitle);
        String as[] = new String[2];
        double ad[] = new double[2];
        Color acolor[] = new Color[3];
        acolor[0] = chart.getColor((short) 1);
        if (i >= period - 1) {
            String s3 = unscramble("");
            as[0] = s3;
            Dataset adataset[] = calculators[0].getData();
            Dataset dataset = adataset[0];
            ad[0] = dataset.get(i - (period - 1));
            acolor[1] = seriesColors[0];
            String s4 = unscramble("");
            as[1] = s4;
            Dataset adataset1[] = calculators[0].getData();
            Dataset dataset1 = adataset1[1];
            ad[1] = dataset1.get(i - (period - 1));
            acolor[2] = seriesColors[1];
        }
        int l = drawSeriesLabel(graphics2d, j,
                k, s10, as, ad, acolor, 3);
        return new int[]{l};
    }

    /**
     * Draws each of the two outputs as dots with the same period - 1 lag, and skips an output
     * whose dataset is null.
     */
    @Override
    protected void paintData(Graphics2D graphics2d) {
        Dataset adataset[] = calculators[0].getData();
        Dataset dataset = adataset[0];
        if (dataset != null)
            drawDots(graphics2d, dataset, period - 1, seriesColors[0]);
        Dataset adataset1[] = calculators[0].getData();
        Dataset dataset1 = adataset1[1];
        if (dataset1 != null)
            drawDots(graphics2d, dataset1, period - 1, seriesColors[1]);
    }

    // Maps a value to a y coordinate, using its logarithm unless the chart is linear.
    private int toPixelY(double value) {
        // Only MODE_ALL maps the raw value. In every other mode, a value at or below zero becomes
        // -Infinity or NaN before it reaches valueToY.
        if (chart.getMode() == ChartContext.MODE_ALL)
            return valueToY(value);
        else
            return valueToY(Math.log(value));
    }

    /**
     * Plots a 3-pixel dot for each bar from startIndex up to endIndex for which chart.isGap is
     * true, and uses k to track the matching dataset position. Index k - i is read only once k has
     * reached the lag i, so the first i counted bars draw nothing; NaN values are skipped as well.
     * Returns at once when endIndex is at or before the lag, or when the dataset is null.
     */
    private void drawDots(Graphics2D graphics2d, Dataset dataset, int i, Color color) {
        if (endIndex <= i || dataset == null)
            return;
        graphics2d.setColor(color);
        int j = 0;
        int k = 0;
        // count the data bars before the visible range to find the first dataset index
        for (j = 0; j < startIndex; j++)
            if (chart.isGap(j))
                k++;
        j = startIndex;
        while (j < endIndex) {
            if (chart.isGap(j)) {
                if (k >= i && !Double.isNaN(dataset.get(k - i))) {
                    int l = toPixelY(dataset.get(k - i));
                    // The oval starts one pixel left of the bar's x, so the 3-pixel dot is centred
                    // on it; its top edge sits at the mapped y.
                    graphics2d.fillOval(getPixelX(j) - 1, l, 3, 3);
                }
                k++;
            }
            j++;
        }
    }

    /**
     * Two colors, from chart colors 152 and 153, one for each dot series; an open popup is
     * refreshed to show them.
     */
    @Override
    public void initColors() {
        seriesColors = (new Color[]{
                chart.getColor((short) 152), chart.getColor((short) 153)
        });
        if (popupWindow != null)
            popupWindow.refresh();
    }

    /**
     * Reads period and multiplier from positions 0 and 1, then both colors through position 2, in
     * the order getSubItems lists its four entries. The reset event comes before configure, so the
     * calculator is refed from the data source's datasets first and only then given the edited
     * vector.
     */
    @Override
    public void setData(Vector v) {
        period = ParamDescriptor.getInt(v, 0);
        multiplier = ParamDescriptor.getDouble(v, 1);
        seriesColors[0] = ParamDescriptor.removeColor(v, 2);
        seriesColors[1] = ParamDescriptor.removeColor(v, 2);
        onChanged(Series.EVENT_RESET);
        calculators[0].configure(v);
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    /**
     * Four settings, each with a default and a current value: the period, bounded below by 2; the
     * multiplier; and the two dot colors.
     */
    @Override
    public Vector getSubItems() {
        Vector descriptors = new Vector();
        descriptors.addElement(new ParamDescriptor(formatter.getText(LabelKeys.dotPeriodLabel),
                new IntRange(21, 2, Integer.MAX_VALUE), new IntRange(period,
                2, Integer.MAX_VALUE)));
        descriptors.addElement(new ParamDescriptor(formatter.getText(LabelKeys.multiplierLabel),
                new DoubleRange(3.05D, Double.NEGATIVE_INFINITY, Double.MAX_VALUE),
                new DoubleRange(multiplier, Double.NEGATIVE_INFINITY,
                        Double.MAX_VALUE)));
        descriptors.addElement(new ParamDescriptor(formatter.getText(LabelKeys.firstDotColorLabel),
                new ColorProperty(chart.getColor((short) 152), true),
                new ColorProperty(seriesColors[0], true)));
        descriptors.addElement(new ParamDescriptor(formatter.getText(LabelKeys.secondDotColorLabel),
                new ColorProperty(chart.getColor((short) 153), true),
                new ColorProperty(seriesColors[1],
                        true)));
        return descriptors;
    }

    /**
     * Stores period, multiplier and the color list under three keys; restoreState reads them back
     * with casts to Integer and Double.
     */
    @Override
    protected HashMap buildState() {
        HashMap map = new HashMap();
        map.put(ChartKeys.settingCode20000, new Integer(period));
        map.put(ChartKeys.settingCode20001, new Double(multiplier));
        map.put(ChartKeys.settingCode20002, Arrays.asList(seriesColors));
        return map;
    }

    /**
     * A missing key, or a value of another type, makes the unboxing casts throw. The calculator
     * array is dropped before the reset so the restored period and multiplier do not meet a
     * calculator built with the old ones.
     */
    @Override
    protected void restoreState(HashMap map) {
        period = ((Integer) map.get(ChartKeys.settingCode20000)).intValue();
        multiplier = ((Double) map.get(ChartKeys.settingCode20001)).doubleValue();
        seriesColors = toColorArray(map.get(ChartKeys.settingCode20002));
        calculators = null;
        onChanged(Series.EVENT_RESET);
    }

    /**
     * Returns null while not ready. Otherwise both labels and colors are set for every bar, and
     * values come from index i - (period - 1), or NaN before bar period - 1.
     */
    @Override
    public PlotPoint getRowAt(int i) {
        if (empty)
            return null;
        String s10 = formatter.getText(LabelKeys.multiplierDotTitle);
        String as[] = new String[2];
        double ad[] = new double[2];
        Color acolor[] = new Color[3];
        acolor[0] = chart.getColor((short) 1);
        String s3 = unscramble("");
        as[0] = s3;
        acolor[1] = seriesColors[0];
        String s4 = unscramble("");
        as[1] = s4;
        acolor[2] = seriesColors[1];
        if (i >= period - 1) {
            Dataset adataset[] = calculators[0].getData();
            Dataset dataset = adataset[0];
            ad[0] = dataset.get(i - (period - 1));
            Dataset adataset1[] = calculators[0].getData();
            Dataset dataset1 = adataset1[1];
            ad[1] = dataset1.get(i - (period - 1));
        } else {
            ad[0] = (0.0D / 0.0D);
            ad[1] = (0.0D / 0.0D);
        }
        return new PlotPoint(s10, as, (formatLabels(ad, 3)), acolor);
    }

    // XORs each character with a repeating five-value key.
    private static String unscramble(String raw) {

        char[] chars = raw.toCharArray();
        int len = chars.length;

        for (int i = 0; i < len; i++) {

            int mod = i % 5;

            int key;
            switch (mod) {
                case 0: key = 0x77; break;
                case 1: key = 0x14; break;
                case 2: key = 0x26; break;
                case 3: key = 0x7B; break;
                default: key = 0x62; break;
            }

            // XOR is its own inverse, so unscrambling the result again gives back the input.
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars);
    }

}
